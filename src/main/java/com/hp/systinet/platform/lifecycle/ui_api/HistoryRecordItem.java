package com.hp.systinet.platform.lifecycle.ui_api;

import com.hp.systinet.platform.lifecycle.governance.LifecycleStatus;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.Date;

/**
 * One line of an artifact's lifecycle history.
 */
public class HistoryRecordItem {

    private final Category stage;
    private final String summary;
    private final Date date;
    private final Long historyRecordId;
    private final LifecycleStatus status;

    /**
     * An item; the record id and status are null for stage changes.
     */
    public HistoryRecordItem(Category stage, String summary, Date date, Long historyRecordId, LifecycleStatus status) {
        this.stage = stage;
        this.summary = summary;
        this.date = date;
        this.historyRecordId = historyRecordId;
        this.status = status;
    }

    /** The stage the item belongs to. */
    public Category getStage() {
        return stage;
    }

    /** The localized summary. */
    public String getSummary() {
        return summary;
    }

    /** When it happened. */
    public Date getDate() {
        return date;
    }

    /** The id of the approval history record, or null. */
    public Long getHistoryRecordId() {
        return historyRecordId;
    }

    /** The outcome of the approval, or null. */
    public LifecycleStatus getStatus() {
        return status;
    }
}
