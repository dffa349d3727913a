package com.hp.systinet.platform.lifecycle.pushnotification.lifecyclerequirements;

import java.util.Date;

/**
 * A user who approved, with his comment.
 */
public class VoterEntry {

    private String name;
    private String response;
    private Date processed;

    /** The user name. */
    public String getName() {
        return name;
    }

    /** Sets the user name. */
    public void setName(String name) {
        this.name = name;
    }

    /** The comment of the vote. */
    public String getResponse() {
        return response;
    }

    /** Sets the comment of the vote. */
    public void setResponse(String response) {
        this.response = response;
    }

    /** When he voted. */
    public Date getProcessed() {
        return processed;
    }

    /** Sets when he voted. */
    public void setProcessed(Date processed) {
        this.processed = processed;
    }
}
