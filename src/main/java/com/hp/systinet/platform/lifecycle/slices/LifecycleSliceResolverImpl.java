/*
 * Criteria-based counterpart of the approval revision logic, working on uuids and resource ids
 * through the new slices DAO. getAllRelationsApproval picks the time and revision used for
 * relations from the governance history at the requested moment, fetches the matching relation ids
 * and narrows the caller's criteria to them. resolveApprovalRevision turns a revision number into
 * a slice date and then asks the governance history or the current governance record.
 */
package com.hp.systinet.platform.lifecycle.slices;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;
import com.hp.systinet.platform.lifecycle.slices.dao.NewSlicesDao;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.slices.LifecycleSliceResolver;

import java.util.Date;
import java.util.List;

import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Implementation of {@link LifecycleSliceResolver}
 */
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class LifecycleSliceResolverImpl implements LifecycleSliceResolver {

    @Autowired
    NewSlicesDao newSlicesDao;

    @Autowired
    private LifecycleDao lifecycleDao;


    /**
     * A null slice means now, in milliseconds.
     */
    long resolveTime(Date timeSlice)
    {
        long time;
        if (timeSlice != null) {
            time = timeSlice.getTime();
        } else {
            time = new Date().getTime();
        }
        return time;
    }

    public DetachedCriteria getAllRelationsApproval(DetachedCriteria detachedCriteria, Long resourceId, Integer revision, Date timeSlice)
    {
            long time = resolveTime(timeSlice);

            long sourceTime = time;
            // revision is unboxed here, so it must not be null.
            long afRevision = revision;

            // A process running at that time switches to the approval start and approved revision,
            // or to -1 for both when no approval exists.
            GovernanceProcessHistoryRecord processHistoryRecord = newSlicesDao.getProcessHistoryRecord(new Date(time), resourceId);
            if (processHistoryRecord != null) {
                ApprovalHistoryRecord approvalHistoryRecord = newSlicesDao.getApprovalHistoryRecord(new Date(time), resourceId);
                if (approvalHistoryRecord == null) {
                    sourceTime = -1;
                    afRevision = -1;
                } else {
                    sourceTime = approvalHistoryRecord.getApprovalStarted().getTime();
                    afRevision = approvalHistoryRecord.getApprovedRevision();
                }
            }

            String existsGp = newSlicesDao.existsGpQuery(time);

            // need to use ry_resource
            String srcApprovalTime = "(select ap.approvalStarted from rylf_governanceHistory ap join ry_resource rs on rs.uuid=ap.artifactUuid where discriminator='approval' "
                    + " and rs.id=" + "sourceId" + " and ap.validFrom<=" + time + " and ap.validTo>=" + time + " and " + existsGp +
                    " UNION SELECT " + time + " from ry_resource rs where rs.id=" + "sourceId" + " and not " + existsGp + ")";

            List list = newSlicesDao.getRelationsId(resourceId, sourceTime, afRevision, srcApprovalTime);
            // With no matching relation ids the criteria is discarded and null returned, so
            // callers must handle a null result.
            if (list == null || list.size() == 0) {
                detachedCriteria = null;
            } else {
                Disjunction disjunction = createIdDisjunction(list);
                detachedCriteria.add(disjunction);
            }

        return detachedCriteria;
    }

    private Disjunction createIdDisjunction(List list) {
        Disjunction disjunction = Restrictions.disjunction();
        for (Object o : list) {
            // Each id is parsed from its string form, so any numeric result type works; for
            // example a value printing as 42 becomes id = 42L, and all ids are joined by OR.
            Long id = Long.valueOf(o.toString());
            disjunction.add(Restrictions.eq("id", id));
        }
        return disjunction;
    }

    public Integer resolveApprovalRevision(Uuid uuid, Integer revision, Date sliceTime) {

        // Only a non-zero revision without an explicit slice time is converted to the date its
        // validity ended; otherwise the given time, possibly null, is used.
        if (revision==null || revision == 0 || sliceTime!=null) {
            // we're OK
        } else {
            // we have revision related date
            sliceTime = newSlicesDao.getRevisionValidToDate(uuid, revision);
        }

        return resolveApprovalRevisionInternal(uuid, sliceTime);
    }


    Integer resolveApprovalRevisionInternal(Uuid uuid, Date sliceTime)
    {
        // A slice with no governance process returns null rather than a revision; with a process,
        // the approved revision or -1 is returned.
        if (sliceTime != null) {
            // we have an history slice
            GovernanceProcessHistoryRecord processHistoryRecord = newSlicesDao.getProcessHistoryRecord(sliceTime, uuid);
            if (processHistoryRecord != null) {
                ApprovalHistoryRecord approvalHistoryRecord = newSlicesDao.getApprovalHistoryRecord(sliceTime, uuid);
                if (approvalHistoryRecord == null) return -1; // asked for approved revision and none available
                return approvalHistoryRecord.getApprovedRevision();
            }
            // no governance process at that time
            return null;
        } else {
            // no history slice, i.e. consult lifecycle dao
            GovernanceRecord gr = lifecycleDao.getGovernanceRecord(uuid);
            // A governed resource with last approved revision 0 yields -1, meaning nothing
            // approved yet.
            if (gr != null && gr.isGoverned()) {
                int rev = gr.getLastApprovedRevision();
                if (rev == 0) return -1; // asked for approved revision and none available
                return rev;
            }
        }
        // Ungoverned resources fall back to the latest revision, or null when the DAO has none.
        Number revision = newSlicesDao.getLastRevision(uuid);
        return null == revision ? null : revision.intValue();
    }

}
