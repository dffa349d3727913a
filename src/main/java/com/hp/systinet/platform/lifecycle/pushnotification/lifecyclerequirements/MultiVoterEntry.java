/*
 * Pairs a group or role name with the list of its members' positive votes, which the lifecycle
 * requirements resolver fills sorted by voter name.
 */
package com.hp.systinet.platform.lifecycle.pushnotification.lifecyclerequirements;

import java.util.List;

public class MultiVoterEntry {

    private String name;

    private List<VoterEntry> userVotersEntries;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<VoterEntry> getUserVotersEntries() {
        return userVotersEntries;
    }

    public void setUserVotersEntries(List<VoterEntry> userVotersEntries) {
        this.userVotersEntries = userVotersEntries;
    }
}
