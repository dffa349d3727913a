package com.hp.systinet.platform.lifecycle.approval;

/**
 * A voter that is a group.
 */
public class ApprovalStateDataRecordGroup extends ApprovalStateDataRecord {

    private static final long serialVersionUID = 1L;
}
