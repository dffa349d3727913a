package com.hp.systinet.platform.lifecycle.history;

import com.hp.systinet.repository.sdm.propertytypes.Category;

/**
 * A period during which an artifact was in one stage.
 */
public class NextStateHistoryRecord extends GovernanceHistoryRecord {

    private static final long serialVersionUID = 1L;

    private Category state;

    public Category getState() {
        return state;
    }

    public void setState(Category state) {
        this.state = state;
    }
}
