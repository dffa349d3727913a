package com.hp.systinet.platform.lifecycle.ui_api;

import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.List;

/**
 * A stage an artifact went through, with its outcome and the history records that tell it.
 */
public class StageData {

    private final List<Long> historyRecordIds;
    private final LifecycleStatus status;
    private final Category stage;

    /**
     * Stage data of the history records.
     */
    public StageData(List<Long> historyRecordIds, LifecycleStatus status, Category stage) {
        this.historyRecordIds = historyRecordIds;
        this.status = status;
        this.stage = stage;
    }

    /** Ids of the history records of the stage. */
    public List<Long> getHistoryRecordIds() {
        return historyRecordIds;
    }

    /** The outcome of the stage. */
    public LifecycleStatus getStatus() {
        return status;
    }

    /** The stage. */
    public Category getStage() {
        return stage;
    }
}
