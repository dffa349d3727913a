/*
 * Finds, through a Hibernate criteria query run inside the template callback, an approval history
 * record of one artifact whose approval period contains the given date; both arguments must be
 * non-null.
 */
package com.hp.systinet.platform.lifecycle.snapshot.dao;

import com.hp.systinet.persistence.spring.dao.hibernate.BasicHibernateDao;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.repository.sdm.properties.Uuid;

import java.sql.SQLException;
import java.util.Date;

import org.apache.commons.lang.Validate;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.HibernateCallback;

/**
 * Implementation of {@link SnapshotDao}.
 *
 */
public class SnapshotDaoImpl extends BasicHibernateDao implements SnapshotDao {

	public ApprovalHistoryRecord getApprovalHistoryRecord(final Uuid artifactUuid, final Date promotionDate) {
		Validate.notNull(artifactUuid);
		Validate.notNull(promotionDate);

		return (ApprovalHistoryRecord)getHibernateTemplate().execute(new HibernateCallback() {
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				// The period is half-open, started <= date < finished. Example: an approval from
				// 10:00 to 12:00 matches 10:00 and 11:59 but not 12:00. Rows with a null
				// approvalFinished fail the SQL > comparison and never match.
				Criteria criteria = session.createCriteria(ApprovalHistoryRecord.class).
						  add(
									 Restrictions.eq("artifactUuid", artifactUuid)).
						  add(Restrictions.le("approvalStarted", promotionDate)).
						  add(Restrictions.gt("approvalFinished", promotionDate));

				// Limiting to one row makes uniqueResult return it instead of throwing when
				// several periods overlap; no order is set, so which one comes back is
				// unspecified. No match gives null.
				criteria.setMaxResults(1);

				return criteria.uniqueResult();
			}
		});
	}
}
