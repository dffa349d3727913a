/*
 * Looks up lifecycle history records, revisions and approval filters for artifacts, keyed by
 * repository path, local resource id or UUID. Each history lookup matches records whose validFrom
 * to validTo interval, inclusive at both ends, contains the given time. It returns the single
 * match, returns null when there is none, and throws LifecycleException with key
 * "more_than_one_hr" when there are several. The two static getHistoryRecordShared methods take
 * the HibernateTemplate as a parameter so that NewSlicesDaoImpl can reuse them. The approved-query
 * methods only build native-SQL text for an enclosing query.
 */
package com.hp.systinet.platform.lifecycle.slices.dao;

import com.hp.systinet.persistence.spring.dao.hibernate.BasicHibernateDao;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hp.systinet.localization.L10n;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.HibernateTemplate;

public class SlicesDaoImpl extends BasicHibernateDao implements SlicesDao {
    public GovernanceProcessHistoryRecord getProcessHistoryRecord(Date dateTime,
                                                                  String path) {
        return (GovernanceProcessHistoryRecord) getHistoryRecord(dateTime, path,
                "GovernanceProcessHistoryRecord");
    }

    /**
     * Joins the record entity to artifactBase on UUID to find the artifact by _path. recordEntity
     * is concatenated into the HQL as an entity name, so it must be a mapped one such as
     * "ApprovalHistoryRecord".
     */
    private GovernanceHistoryRecord getHistoryRecord(Date dateTime, String path,
                                                     String recordEntity) {
        List lst = getHibernateTemplate().findByNamedParam(
                "select grhr from " + recordEntity
                        + " grhr, artifactBase afb "
                        + "where grhr.artifactUuid=afb._uuid and afb._path=:path "
                        + "and grhr.validFrom<=:dateTime and grhr.validTo>=:dateTime",
                new String[] { "dateTime", "path" },
                new Object[] { dateTime, path });
        // Several records covering the same instant are not narrowed down to one. The call fails,
        // and the message carries the entity name, path and time.
        if (lst.size() == 1) {
            return (GovernanceHistoryRecord) lst.get(0);
        } else if (lst.size() > 1) {
            L10n l10n = new L10nLifecycle("more_than_one_hr").arg(recordEntity)
                    .arg(path).arg(dateTime);
            throw new LifecycleException(l10n);
        } else {
            return null;
        }
    }

    public ApprovalHistoryRecord getApprovalHistoryRecord(Date dateTime, String path) {
        return (ApprovalHistoryRecord) getHistoryRecord(dateTime, path,
                "ApprovalHistoryRecord");
    }

    public Number getLastRevision(final String path) {
        return (Number) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException,
                    SQLException {
                // Returns null when no artifact has this path, and Hibernate throws if more than
                // one row matches.
                return session.createQuery(
                        "select a._revision from artifactBase a where  a._path=:path")
                        .setParameter("path", path).uniqueResult();
            }
        });
    }

	/**
	 * @return Query for selecting:
	 * "( RS.REVISION_NUMBER={last_approved_revision} OR (RS.REVISION_NUMBER={current_revision} AND no-approved) )"
	 */
	public String getApprovedQueryFragment(String resourceAlias) {
		 // With alias rs, a row passes if its revision equals the lastApprovedRevision of the
		 // rylf_record row for rs.uuid that has a process. If that subquery finds nothing, the
		 // comparison is not true and the second branch decides. That branch uses the ry_resource
		 // revision for the same uuid, but only while no such process record exists, so an
		 // artifact without one passes at its current revision. If a process record exists but its
		 // lastApprovedRevision is null, neither branch matches.
		 String rev_equality = resourceAlias + ".m_revision_number="; 
                 String ry_res_uuid = resourceAlias + ".uuid";
		// select lastApprovedRevision from rylf_record where artifactUuid={ry_res_uuid}
		// and process is not null
		 String gr_last = "(select lastApprovedRevision from rylf_record lfc_1 where lfc_1.artifactUuid="+ry_res_uuid+" and lfc_1.process is not null)";
		 // select m_revision_number from ry_resource lfc_2 where lfc_2.uuid={ry_res_uuid} and not exists{gr_last}
		 String not_ex  = "(select m_revision_number from ry_resource lfc_2 where lfc_2.uuid="+ry_res_uuid+" and not exists"+gr_last+")";
                 
                 return "( " +rev_equality + gr_last + " OR " + rev_equality + not_ex + ")";
	}

	/**
	 * @return Query for selecting:
	 * "( RS.REVISION_NUMBER={last_approved_revision})"
	 */
	public String getApprovedOnlyQueryFragment(String resourceAlias) {
		 	// Keeps only the first branch of getApprovedQueryFragment, so artifacts with no
		 	// process record in rylf_record, or with a null lastApprovedRevision, match no row.
		 	String rev_equality = resourceAlias + ".m_revision_number="; 
            String ry_res_uuid = resourceAlias + ".uuid";
		// select lastApprovedRevision from rylf_record where artifactUuid={ry_res_uuid}
		// and process is not null
		 String gr_last = "(select lastApprovedRevision from rylf_record lfc_1 where lfc_1.artifactUuid="+ry_res_uuid+" and lfc_1.process is not null)";
                 return "( " +rev_equality + gr_last + ")";
	}

    public GovernanceProcessHistoryRecord getProcessHistoryRecord(Date dateTime,
                                                                  Long resourceId) {
        return (GovernanceProcessHistoryRecord) getHistoryRecord(dateTime,
                resourceId, "GovernanceProcessHistoryRecord");
    }

    public GovernanceHistoryRecord getHistoryRecord(Date dateTime,
                                                    Uuid artifactUuid, String recordEntity) {

        return getHistoryRecordShared(dateTime, artifactUuid, recordEntity,
                getHibernateTemplate());
    }

    /**
     * Unlike the path and resource-id queries, this one filters on the record's own artifactUuid
     * with no join to artifactBase.
     */
    static GovernanceHistoryRecord getHistoryRecordShared(Date dateTime,
                                                          Uuid artifactUuid, String recordEntity, HibernateTemplate template) {
        List lst = template.findByNamedParam(
                new StringBuilder().append("select grhr from ").append(recordEntity)
                        .append(" grhr").append(" where grhr.artifactUuid=:artifactUuid")
                        .append(
                                " and grhr.validFrom<=:dateTime"
                                        + " and grhr.validTo>=:dateTime").toString(),
                new String[] { "dateTime", "artifactUuid" },
                new Object[] { dateTime, artifactUuid });
        if (lst.size() == 1) {
            return (GovernanceHistoryRecord) lst.get(0);
        } else if (lst.size() > 1) {
            L10n l10n = new L10nLifecycle("more_than_one_hr").arg(recordEntity)
                    .arg(artifactUuid).arg(dateTime);
            throw new LifecycleException(l10n);
        } else {
            return null;
        }
    }

    private GovernanceHistoryRecord getHistoryRecord(Date dateTime,
                                                     Long resourceId, String recordEntity) {

        return getHistoryRecordShared(dateTime, resourceId, recordEntity,
                getHibernateTemplate());
    }

    /**
     * Resolves resourceId through artifactBase._localId, joined to the record by UUID. Because
     * both bounds are inclusive, a record ending exactly at dateTime and another starting then
     * both match and cause the exception.
     */
    static GovernanceHistoryRecord getHistoryRecordShared(Date dateTime,
            Long resourceId, String recordEntity, HibernateTemplate template) {
        List lst = template.findByNamedParam(
                new StringBuilder().append("select grhr from ").append(recordEntity)
                        .append(" grhr, artifactBase afb")
                        .append(
                                " where grhr.artifactUuid=afb._uuid"
                                        + " and afb._localId=:resourceId"
                                        + " and grhr.validFrom<=:dateTime"
                                        + " and grhr.validTo>=:dateTime").toString(),
                new String[] { "dateTime", "resourceId" },
                new Object[] { dateTime, resourceId });
        if (lst.size() == 1) {
            return (GovernanceHistoryRecord) lst.get(0);
        } else if (lst.size() > 1) {
            L10n l10n = new L10nLifecycle("more_than_one_hr").arg(recordEntity)
                    .arg(resourceId).arg(dateTime);
            throw new LifecycleException(l10n);
        } else {
            return null;
        }
    }

    public ApprovalHistoryRecord getApprovalHistoryRecord(Date dateTime,
                                                          Long resourceId) {
        return (ApprovalHistoryRecord) getHistoryRecord(dateTime, resourceId,
                "ApprovalHistoryRecord");
    }

    public Date getRevisionValidToDate(final String path, final Integer revision) {
        return (Date) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException,
                    SQLException {
                // Reads when revision + 1 was created, looking the artifact up by _path in the
                // history table.
                Date date = (Date) session
                        .createQuery(
                                "select _revisionTimestamp from artifactBaseHistory where _revision=:revision and _path=:path")
                        .setParameter("revision", revision.intValue() + 1).setParameter(
                                "path", path).uniqueResult();
                // There is no later revision, so the requested one is treated as valid until now.
                if (date == null)
                    date = new Date();
                // One millisecond is subtracted so ranges don't overlap: if revision 3 was stamped
                // at 5000 ms, revision 2 is reported valid until 4999 ms.
                return new Date(date.getTime() - 1);
            }
        });
    }

}
