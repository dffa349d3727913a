package com.hp.systinet.userevent;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.SessionFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stores user events with their recipients, each in a transaction of its own: a failure to store
 * one is thrown to the caller (who may only log it) without undoing the caller's work.
 */
@Transactional(propagation = Propagation.REQUIRES_NEW)
public class UserEventService {

    private static final Log log = LogFactory.getLog(UserEventService.class);

    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Stores the event.
     */
    public void createEvent(UserEvent event) {
        sessionFactory.getCurrentSession().save(event);
        if (log.isDebugEnabled()) {
            log.debug("Stored user event " + event.getId() + " " + event.getEventTypeCode() + " for " + event.getRecipients());
        }
    }
}
