package com.systinet.platform;

import com.systinet.platform.utils.XMLUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.systinet.platform.ClientExceptionCodes;

/**
 * Revision selector of a legacy search or read: a revision number, a point in time, and extra
 * parameters (for instance "lastApproved").
 */
public class RevisionHolder {

    /** Extra parameters of the selector; never null. */
    public Map<String, Object> additionalParams = new HashMap<String, Object>();

    /** Revision number, 0 when not given. */
    public int numberInt;

    /** Point in time as an XML dateTime, null when not given. */
    public String datetime;

    /** Point in time parsed from {@link #datetime}. */
    public Date datetimeDate;

    /**
     * Creates an empty selector (latest revision).
     */
    public RevisionHolder() {
    }

    /**
     * Creates a selector of the revision valid at the given XML dateTime.
     *
     * @throws RepositoryException when the text is not an XML dateTime
     */
    public RevisionHolder(String xmlDateTime) throws RepositoryException {
        try {
            this.datetimeDate = XMLUtils.stringXMLToDate(xmlDateTime);
        } catch (RuntimeException e) {
            throw new RepositoryException(ClientExceptionCodes.INVALID_DATA, "Invalid dateTime [" + xmlDateTime + "]", e);
        }
        this.datetime = xmlDateTime;
    }
}
