/*
 * Lets Hibernate persist NextStage.StageTransition values as a column type, with all conversion to
 * and from the column done by the generic EnumUserType base.
 */
package com.hp.systinet.platform.lifecycle.approval.dao;

import com.hp.systinet.persistence.dao.hibernate.type.EnumUserType;
import com.hp.systinet.platform.lifecycle.process.NextStage;

/**
 * Hibernate EnumUserType for StageTransition enum.
 */
public class GovernanceStateTransitionHibernateType extends EnumUserType<NextStage.StageTransition> {
    /**
     * The enum class token tells the base type which enum's values to convert.
     */
    public GovernanceStateTransitionHibernateType() {
        super(NextStage.StageTransition.class);
    }
}
