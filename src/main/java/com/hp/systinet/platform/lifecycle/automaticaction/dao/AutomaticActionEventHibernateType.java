/*
 * Lets Hibernate persist AutomaticActionEvent values by passing the enum class to the generic
 * EnumUserType base.
 */
package com.hp.systinet.platform.lifecycle.automaticaction.dao;

import com.hp.systinet.persistence.dao.hibernate.type.EnumUserType;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;

/**
 * Custom {@link org.hibernate.usertype.UserType} for persistence automatic action events.
 */
public class AutomaticActionEventHibernateType extends EnumUserType<AutomaticActionEvent> {

    public AutomaticActionEventHibernateType() {
        // The enum class passed here fixes which type this mapping reads and writes.
        super(AutomaticActionEvent.class);
    }
}
