/*
 * Lets Hibernate store ApprovalHistoryRecord.ApprovalStatus values as a column type, with
 * conversion done entirely by the generic enum user type base.
 */
package com.hp.systinet.platform.lifecycle.approval.dao;

import com.hp.systinet.persistence.dao.hibernate.type.EnumUserType;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;

public class HistoryRecordStatusHibernateType extends EnumUserType<ApprovalHistoryRecord.ApprovalStatus>{

    /**
     * The enum class passed up is what the base converts column values into and out of.
     */
    public HistoryRecordStatusHibernateType() {
        super(ApprovalHistoryRecord.ApprovalStatus.class);
    }
}
