/*
 * Answers lifecycle history, revision and relation questions for an artifact identified by UUID or
 * local resource id, and builds native-SQL text for callers to embed. History lookups go through
 * SlicesDaoImpl.getHistoryRecordShared with this DAO's own HibernateTemplate, so both DAOs follow
 * one rule: a single match is returned, none gives null, and several throw LifecycleException. The
 * other queries run inside HibernateTemplate.execute callbacks on the session it supplies, and
 * existsGpQuery only returns a string.
 */
package com.hp.systinet.platform.lifecycle.slices.dao;

import com.hp.systinet.persistence.spring.dao.hibernate.BasicHibernateDao;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateCallback;

public class NewSlicesDaoImpl extends BasicHibernateDao implements NewSlicesDao {
    public GovernanceProcessHistoryRecord getProcessHistoryRecord(Date dateTime,
                                                                  Uuid artifactUuid) {
        return (GovernanceProcessHistoryRecord) getHistoryRecord(dateTime,
                artifactUuid, "GovernanceProcessHistoryRecord");
    }

    /**
     * recordEntity is spliced into the HQL as an entity name, so it must be a mapped entity; the
     * callers cast the result to the type matching the name they pass.
     */
    private GovernanceHistoryRecord getHistoryRecord(Date dateTime,
                                                     Uuid artifactUuid, String recordEntity) {
        return SlicesDaoImpl.getHistoryRecordShared(dateTime, artifactUuid, recordEntity,
                getHibernateTemplate());
    }

    public ApprovalHistoryRecord getApprovalHistoryRecord(Date dateTime,
                                                          Uuid uuid) {
        return (ApprovalHistoryRecord) getHistoryRecord(dateTime, uuid,
                "ApprovalHistoryRecord");
    }

    public Number getLastRevision(final Uuid uuid) {
        return (Number) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException,
                    SQLException {
                // uniqueResult gives null when no artifact has this UUID, and Hibernate throws if
                // more than one row matches.
                return session.createQuery(
                        "select a._revision from artifactBase a where  a._uuid=:uuid")
                        .setParameter("uuid", uuid).uniqueResult();
            }
        });
    }

    public GovernanceProcessHistoryRecord getProcessHistoryRecord(Date dateTime,
                                                                  Long resourceId) {
        return (GovernanceProcessHistoryRecord) getHistoryRecord(dateTime,
                resourceId, "GovernanceProcessHistoryRecord");
    }

    private GovernanceHistoryRecord getHistoryRecord(Date dateTime,
                                                     Long resourceId, String recordEntity) {

        return SlicesDaoImpl.getHistoryRecordShared(dateTime, resourceId, recordEntity,
                getHibernateTemplate());
    }

    public ApprovalHistoryRecord getApprovalHistoryRecord(Date dateTime,
                                                          Long resourceId) {
        return (ApprovalHistoryRecord) getHistoryRecord(dateTime, resourceId,
                "ApprovalHistoryRecord");
    }

    public Date getRevisionValidToDate(final Uuid uuid, final Integer revision) {
        return (Date) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException,
                    SQLException {
                // Reads when revision + 1 was created, since that moment ends the requested
                // revision's validity.
                Date date = (Date) session
                        .createQuery(
                                "select _revisionTimestamp from artifactBaseHistory where _revision=:revision and _uuid=:uuid")
                        .setParameter("revision", revision.intValue() + 1).setParameter(
                                "uuid", uuid).uniqueResult();
                // There is no next revision, for example when the requested one is the latest, so
                // validity runs until now.
                if (date == null)
                    date = new Date();
                // Subtracting one millisecond keeps ranges from touching: if revision 4 was
                // stamped at 1000 ms, revision 3 is reported valid until 999 ms.
                return new Date(date.getTime() - 1);
            }
        });
    }

    public List getRelationsId(final long id, final long validFrom,
                               final long validTo, final String queryDateString) {
        return (List) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException,
                    SQLException {

                // The first branch keeps relations with id as source, created on or before
                // validFrom, and not obsolete or obsoleted after it. The second keeps relations
                // with id as target, created and still live at queryDateString, which is inserted
                // as raw SQL text, and either not in state 'exact' or with targetRevision equal to
                // validTo. UNION ALL keeps duplicates.
                String query = "SELECT id " + "FROM ry_docRel " + "WHERE sourceId=" + id +
                        " AND ( " +
                        "createdOn <=" + validFrom + " AND (" +
                        "obsolete='0' OR obsoletedOn>" + validFrom + ")" +
                        ") " +
                        "UNION ALL " +
                        "SELECT " +
                        	" id " + 
                        "FROM ry_docRel " +
                        "WHERE targetId=" + id +
                        " AND createdOn <=" + queryDateString +
                        " AND (NOT state='exact' " +
                        " OR targetRevision = " + validTo +
                        ")" +
                        " AND (" +
                        "obsolete='0' OR obsoletedOn>" + queryDateString + 
                        " )"
                        ;
                return session
                        .createSQLQuery(query)
                        .list();
            }
        });
    }

	
    /**
     * The fragment refers to alias rs, so the enclosing query must define rs with a uuid column.
     * It is true when a process history record covers timeMillis, with both bounds inclusive. The
     * leading space lets callers append it directly.
     */
    public String existsGpQuery(long timeMillis) {
		return " exists(" +
				"select gp.id from rylf_governanceHistory gp " +
				"where discriminator='process' and gp.validFrom<=" + timeMillis +
				" and gp.validTo>=" + timeMillis +
				" and gp.artifactUuid=rs.uuid)";
	}

}
