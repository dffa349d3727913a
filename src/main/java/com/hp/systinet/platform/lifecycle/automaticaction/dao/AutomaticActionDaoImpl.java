/*
 * Reads automatic action definitions through Hibernate criteria queries and fetches their runtime
 * data through the lifecycle DAO. The two definition queries run inside HibernateTemplate
 * callbacks, so the template supplies the session. Runtime data is looked up per governance
 * record, keyed by its promotion when it has one and by its state otherwise.
 */
package com.hp.systinet.platform.lifecycle.automaticaction.dao;

import com.hp.systinet.persistence.spring.dao.hibernate.BasicHibernateDao;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;

import java.sql.SQLException;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateCallback;

public class AutomaticActionDaoImpl extends BasicHibernateDao implements AutomaticActionDao {

    /**
     * Injected by Spring and used only to load runtime data.
     */
    @Autowired
    private LifecycleDao lifecycleDao;

    public AutomaticActionDefinitionData getAutomaticActionDefinitionData(final Long stateAutomaticActionDataId) {
        return (AutomaticActionDefinitionData)getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException{
                // Filters on the primary key, so at most one row should match.
                Criteria crit = session.createCriteria(AutomaticActionDefinitionData.class).add(
                    Restrictions.eq("id", stateAutomaticActionDataId));
                // Returns null when no definition has the given id.
                return crit.uniqueResult();
            }
        });
    }

    public List<Long> getAutomaticActionDefinitionDataForState(final Long governanceStateId) {
        // executeFind is used because the callback returns a list.
        return (List<Long>)getHibernateTemplate().executeFind(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException{
                // Projecting only the id property makes each list element an id rather than a
                // loaded entity, and the filter on state.id reaches through the state association.
                Criteria crit = session
                        .createCriteria(AutomaticActionDefinitionData.class)
                        .setProjection(Projections.property("id"))
                        .add(Restrictions.eq("state.id", governanceStateId));
                return crit.list();
            }
        });
    }

    /**
     * The cast is unchecked because the lifecycle DAO is given the class token
     * AutomaticActionRuntimeData.
     */
    @SuppressWarnings("unchecked")
    public List<AutomaticActionRuntimeData> getAutomaticActionRuntimeData(GovernanceRecord record) {
        // The record must not be null. A promotion UUID takes precedence over the state when
        // choosing the lookup key.
        if (record.getPromotionUuid() != null) {
            return lifecycleDao.getRuntimeData(record.getArtifactUuid(), record.getPromotionUuid(),
                    AutomaticActionRuntimeData.class);
        } else {
            // Without a promotion, runtime data is keyed by the record's state instead.
            return lifecycleDao.getRuntimeData(record.getArtifactUuid(), record.getState(),
                    AutomaticActionRuntimeData.class);
        }
    }
}
