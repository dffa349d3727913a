/*
 * Reads governance history for resources at a given moment through the slices DAO.
 */
package com.hp.systinet.platform.lifecycle.slices;

import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceSlicesApi;
import com.hp.systinet.platform.lifecycle.slices.dao.SlicesDao;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Implementation of {@link GovernanceSlicesApi}
 */
public class GovernanceSlicesApiImpl implements GovernanceSlicesApi
{
    @Autowired
    SlicesDao slicesDao;

    public Map<Uuid,GovernanceHistoryRecord> getGovernanceHistoryRecords(List<Uuid> uuids, Date timeSlice, String recordEntity)
    {
        Map<Uuid,GovernanceHistoryRecord> ghrMap = new HashMap<Uuid,GovernanceHistoryRecord>();
        for (Uuid uuid : uuids) {
            // Duplicate uuids collapse into one entry; a missing record is stored as a null value.
            ghrMap.put(uuid, slicesDao.getHistoryRecord(timeSlice, uuid, recordEntity));
        }
        return ghrMap;

    }

    public boolean isGovernedInTime(Uuid uuid, Date timeSlice) {
        // Governed at that moment means an approval or a next-state record exists; the second
        // lookup runs only when the first finds none.
        return (slicesDao.getHistoryRecord(timeSlice, uuid, "ApprovalHistoryRecord") != null
                || slicesDao.getHistoryRecord(timeSlice, uuid, "NextStateHistoryRecord") != null);
    }


}
