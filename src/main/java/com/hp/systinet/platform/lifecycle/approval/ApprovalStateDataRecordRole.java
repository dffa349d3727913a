package com.hp.systinet.platform.lifecycle.approval;

/**
 * A voter that is a role.
 */
public class ApprovalStateDataRecordRole extends ApprovalStateDataRecord {

    private static final long serialVersionUID = 1L;
}
