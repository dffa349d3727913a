/*
 * Maps the nested ExecutionStatus enum of the runtime data to a Hibernate column type by handing
 * the enum class to EnumUserType.
 */
package com.hp.systinet.platform.lifecycle.automaticaction.dao;

import com.hp.systinet.persistence.dao.hibernate.type.EnumUserType;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData;

public class ActionExecutionStatusHibernateType extends EnumUserType<AutomaticActionRuntimeData.ExecutionStatus> {

    public ActionExecutionStatusHibernateType() {
        super(AutomaticActionRuntimeData.ExecutionStatus.class);
    }
}
