/*
 * Resolves which revision of a resource counts as its last approved one, and builds the relation
 * SQL for that view, when the revision holder carries the lastApproved parameter. resolveRevision
 * turns a bare revision number into the date on which that revision stopped being valid and then
 * consults governance history. If a governance process was running at that time, the approval
 * record decides; otherwise the current governance record or the latest revision does.
 * getAllRelationsQuery applies the same process/approval lookup to pick the time and revision used
 * to filter relations.
 */
package com.hp.systinet.platform.lifecycle.slices;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;
import com.hp.systinet.platform.lifecycle.slices.dao.SlicesDao;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.RevisionHolder;
import com.systinet.platform.impl.RevisionResolver;
import com.systinet.platform.rdbms.runtime.impl.Relation;
import com.systinet.platform.utils.XMLUtils;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Public methods run in a read-write transaction, joining one that is already active.
 */
@Transactional(
        readOnly = false,
        propagation = Propagation.REQUIRED)
public class ApprovalRevisionResolver implements RevisionResolver {

    private static final Log logger = LogFactory.getLog(ApprovalRevisionResolver.class);

    @Autowired
    SlicesDao slicesDao;

    @Autowired
    LifecycleDao lifecycleDao;

    /**
     * @see com.systinet.platform.impl.RevisionResolver#resolveRevision(com.systinet.platform.RevisionHolder, String)
     */
    public int resolveRevision(RevisionHolder revisionHolder, String path)
    {
        // Holders without lastApproved yield 0 and no DAO lookup is made.
        if (shallProcess(revisionHolder))
        {
            // if we need approved revision related to a revision number we need to look up the date of that revision

            if (revisionHolder.numberInt != 0 && revisionHolder.datetime == null) {
                // we have only a revision number in revisionHolder

                int rev = revisionHolder.numberInt;

                // The revision's valid-to date, formatted as an XML date string, replaces the
                // holder; if the lookup fails the error is only logged and the original holder is
                // used.
                try {
                    Date date = slicesDao.getRevisionValidToDate(path, rev);
                    String datetime = XMLUtils.dateToStringXML(date);
                    revisionHolder = new RevisionHolder(datetime);
                } catch (RepositoryException e) {
                    logger.error(e.getMessage(), e);
                }
            }

            return resolveRevisionInternal(revisionHolder, path);
        } else {
            return 0;
        }
    }

    private boolean shallProcess(RevisionHolder revisionHolder)
    {
        // Unlike the query decorator, a null holder is accepted here and treated as not an
        // approval request.
        return revisionHolder != null && revisionHolder.additionalParams.containsKey("lastApproved");
    }

    /**
     * Time and revision values are concatenated straight into the SQL. The first branch returns
     * outgoing relations created at or before sourceTime and not obsoleted by then. The second
     * returns incoming ones created at or before srcApprovalTime, which is a subquery evaluated
     * per row for each source, keeping exact-state relations only when their targetRevision equals
     * afRevision. Both branches add the source path via a subselect.
     */
    public String relationsQuery(long resourceId, long sourceTime, long afRevision, String srcApprovalTime) {
        return "SELECT " + "id, sourceId, sourceRevision, sourceRevisionTo, targetPath, targetRevision, targetRevisionTo, rtype, useType, state, deleted, targetDeleted, obsolete, createdOn, obsoletedOn,targetUuid, extensions"
                + ", (SELECT " + "m_path" + " FROM " + "ry_resource" + " WHERE "
                + "id" + " = " + "sourceId" + ")"
                + " FROM "
                + "ry_docRel"
                + " WHERE " + "sourceId" + "=" + resourceId
                + " AND ("
                // source
                + "createdOn" + "<=" + sourceTime + " AND ("
                + "obsolete"   + "='0'"
                + " OR "
                + "obsoletedOn" + ">" + sourceTime
                + ")"
                + ")"
                + " UNION ALL SELECT "
                + "id, sourceId, sourceRevision, sourceRevisionTo, targetPath, targetRevision, targetRevisionTo, rtype, useType, state, deleted, targetDeleted, obsolete, createdOn, obsoletedOn,targetUuid, extensions"
                + ", " + "(SELECT " + "m_path" + " FROM " + "ry_resource" + " WHERE " + "id" + " = " + "sourceId" + ")"
                + " FROM "
                + "ry_docRel"
                + " WHERE " + "targetId" + "=" + resourceId
                + " AND "
                // target
                + "createdOn" + "<=" + srcApprovalTime
                + " AND ("
                + "NOT " + "state" + " = " + Relation.getExactStateQuoted()
                + " OR " + "targetRevision" + " = "
                + afRevision
                + ")"
                + " AND ("
                + "obsolete"   + "='0'"
                + " OR "
                + "obsoletedOn" + ">" + srcApprovalTime + " )" ;
    }

    public String getAllRelationsQuery(long resourceId, long revision, RevisionHolder revisionHolder)
    {
        if (shallProcess(revisionHolder))
        {
            long time = resolveTime(revisionHolder);

            long sourceTime = time;
            long afRevision = revision;

            // While a governance process is recorded at that time, relations are read as of the
            // approval start and approved revision. With no approval record both become -1, so
            // outgoing relations need createdOn at or below -1 and incoming exact-state ones need
            // targetRevision -1.
            GovernanceProcessHistoryRecord processHistoryRecord = slicesDao.getProcessHistoryRecord(new Date(time), resourceId);
            if (processHistoryRecord != null) {
                ApprovalHistoryRecord approvalHistoryRecord = slicesDao.getApprovalHistoryRecord(new Date(time), resourceId);
                if (approvalHistoryRecord == null) {
                    sourceTime = -1;
                    afRevision = -1;
                } else {
                    sourceTime = approvalHistoryRecord.getApprovalStarted().getTime();
                    afRevision = approvalHistoryRecord.getApprovedRevision();
                }
            }

            // The exists clause refers to alias rs, which both halves of the subquery below
            // define.
            String existsGp = existsGpQuery(time);

            // need to use ry_resource
            String srcApprovalTime = "(select ap.approvalStarted from rylf_governanceHistory ap join ry_resource rs on rs.uuid=ap.artifactUuid where discriminator='approval' "
                    + " and rs.id=" + "sourceId" + " and ap.validFrom<=" + time + " and ap.validTo>=" + time + " and " + existsGp +
                    " UNION SELECT " + time + " from ry_resource rs where rs.id=" + "sourceId" + " and not " + existsGp + ")";

            return relationsQuery(resourceId, sourceTime, afRevision, srcApprovalTime);
        } else {
            return null;
        }
    }

    /**
     * Milliseconds of the holder's date, or of the current moment when the holder has none.
     */
    public long resolveTime(RevisionHolder revisionHolder) {
        long time;
        if (revisionHolder.datetimeDate != null) {
            time = revisionHolder.datetimeDate.getTime();
        } else {
            time = new Date().getTime();
        }
        return time;
    }

    public String existsGpQuery(long time) {
        return " exists(select gp.id from rylf_governanceHistory gp where discriminator='process' and gp.validFrom<="
                + time + " and gp.validTo>=" + time +
                " and gp.artifactUuid=rs.uuid)";
    }

    /**
     * With a date, a process record at that date decides: its approved revision, or -1 when
     * nothing was approved. Without a date, a governed resource gives its last approved revision,
     * with 0 mapped to -1. Every other case falls through to the latest revision of the path.
     */
    public int resolveRevisionInternal(RevisionHolder revisionHolder, String path)
    {
        if (revisionHolder.datetimeDate != null) {
            GovernanceProcessHistoryRecord processHistoryRecord = slicesDao.getProcessHistoryRecord(revisionHolder.datetimeDate, path);
            if (processHistoryRecord != null) {
                ApprovalHistoryRecord approvalHistoryRecord = slicesDao.getApprovalHistoryRecord(revisionHolder.datetimeDate, path);
                if (approvalHistoryRecord == null) return -1; // asked for approved revision and none available
                return approvalHistoryRecord.getApprovedRevision();
            }
        } else {
            GovernanceRecord gr = lifecycleDao.getGovernanceRecord(path);
            if (gr != null && gr.isGoverned()) {
                int rev = gr.getLastApprovedRevision();
                if (rev == 0) return -1; // asked for approved revision and none available
                return rev;
            }
        }
        return slicesDao.getLastRevision(path).intValue();
    }

}
