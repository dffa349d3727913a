/*
 * Marker interface that adds no members to ManageApprovalApi; ManageApprovalApiImpl implements it.
 */
package com.hp.systinet.platform.lifecycle.promotion;

import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;

public interface ManageApprovalPrivateApi extends ManageApprovalApi {
}
