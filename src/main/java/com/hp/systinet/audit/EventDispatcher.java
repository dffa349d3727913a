package com.hp.systinet.audit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionCallbackWithoutResult;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Stores audit records. Declared as a bean, it serves the static {@link #fire(Event)}. Each record
 * is stored in a transaction of its own, so the audit of a failed operation survives its
 * rollback.
 */
public class EventDispatcher implements InitializingBean {

    private static final Log log = LogFactory.getLog(EventDispatcher.class);

    private static volatile EventDispatcher instance;

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private PlatformTransactionManager transactionManager;

    private TransactionTemplate transactionTemplate;

    public void afterPropertiesSet() {
        transactionTemplate = new TransactionTemplate(transactionManager);
        transactionTemplate.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
        instance = this;
    }

    /**
     * Stores the audit record; without a started dispatcher bean it is only logged.
     */
    public static void fire(Event event) {
        EventDispatcher dispatcher = instance;
        if (dispatcher == null) {
            log.warn("No audit store, event not stored: " + event);
            return;
        }
        dispatcher.store(event);
    }

    private void store(final Event event) {
        if (log.isDebugEnabled()) {
            log.debug("Audit: " + event);
        }
        transactionTemplate.execute(new TransactionCallbackWithoutResult() {
            protected void doInTransactionWithoutResult(TransactionStatus status) {
                sessionFactory.getCurrentSession().save(event);
            }
        });
    }
}
