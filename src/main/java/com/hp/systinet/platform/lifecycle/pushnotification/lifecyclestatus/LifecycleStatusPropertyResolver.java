/*
 * Builds a LifecycleStatus bean for push notification templates from the governance record and the
 * lifecycle detail of the artifact carried by the message context. getScLifecycleStatus reads that
 * artifact and fetches both records through GovernanceApi. createLifecycleStatus then fills the
 * bean in a fixed order: event description, stage name, status flags, stage status caption,
 * formatted lifecycle status, and finally dates and requester. The order matters because the
 * caption is derived from the flags, and the formatted status is read back from the stage name and
 * caption already stored on the bean. accept limits this resolver to governed artifacts.
 */
package com.hp.systinet.platform.lifecycle.pushnotification.lifecyclestatus;

import com.hp.systinet.platform.l10n.L10nVariableBundle;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.history.NextStateHistoryRecord;
import com.hp.systinet.platform.lifecycle.promotion.ApprovalPrivateApi;
import com.hp.systinet.platform.lifecycle.pushnotification.AbstractLifecyclePropertyResolver;
import com.hp.systinet.platform.lifecycle.ui_api.LifecycleDetail;
import com.hp.systinet.pushnotification.api.MessageContext;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;

import java.util.List;
import java.util.ListIterator;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Resolver for lifecycle status push notifications.
 */
public class LifecycleStatusPropertyResolver extends AbstractLifecyclePropertyResolver {
	@Autowired
	private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;
	@Autowired
	private GovernanceApi governanceApi;
    @Autowired
    private ApprovalPrivateApi approvalPrivateApi;

	/**
	 * Only governed artifacts are accepted, so the governance lookups below can expect a record to
	 * exist.
	 */
	public boolean accept(ArtifactBase data) {
		return lifecycleCommonPrivateApi.isArtifactGoverned(data.get_uuid());
	}

	/**
	 * Returns null when the message context has no data object. The cast requires the data object
	 * to be an ArtifactBase, or a ClassCastException is thrown.
	 */
	public LifecycleStatus getScLifecycleStatus(MessageContext messageContext) {
		LifecycleStatus result = null;
		ArtifactBase data = (ArtifactBase)messageContext.getDataObject();
		if(data != null ) {
			GovernanceRecord governanceRecord = governanceApi.getGovernanceRecord(data.get_uuid());
			LifecycleDetail lifecycleDetail = governanceApi.getLifecycleDetail(data.get_uuid());
			result = createLifecycleStatus(messageContext, governanceRecord, lifecycleDetail);
		}
		return result;
	}

	/**
	 * Builds bean which holds lifecycle status and automatic action related information.
	 * @param context
	 * @param governanceRecord
	 * @param lifecycleDetail
	 * @return
	 */
	private LifecycleStatus createLifecycleStatus(MessageContext context, GovernanceRecord governanceRecord,
            LifecycleDetail lifecycleDetail) {
		LifecycleStatus result = new LifecycleStatus();
		// The event may be null; the description then stays unset, and getStageName falls back to
		// the current state's name.
		AutomaticActionEvent event = getEventFromMessageContext(context);

		if(event != null) {
			String description = event.getDescription(context.getLocale());
			result.setAutomaticActionEventDescription(description);
		}
		// Must run before formatLifecycleStatus, which reads the stage name back from the bean.
		result.setStageName(getStageName(governanceRecord.getArtifactUuid(), governanceRecord.getState(), event, approvalPrivateApi));
		// Flags must be set before the two following calls, which derive the caption and the
		// formatted text from them.
		setStatusFlags(lifecycleDetail, result);
		result.setStageStatus(getStageStatus(result));
		result.setLifecycleStatus(formatLifecycleStatus(result));
		result.setStageStartDate(lifecycleDetail.getStageStartDate());
        result.setApprovalRequestedBy(lifecycleDetail.getApprovalRequestedBy());
        result.setApprovalStartDate(lifecycleDetail.getApprovalStartDate());
		return result;
	}
	/**
	 * Resets all flags first so the result never carries stale values, then sets at most one. The
	 * constant-first equals keeps a null status from throwing and leaves every flag false.
	 */
	private void setStatusFlags(LifecycleDetail lifecycleDetail, LifecycleStatus result) {
		result.setInProgress(false);
		result.setVoting(false);
		result.setApproved(false);
		result.setRejected(false);
		result.setFailed(false);
		com.hp.systinet.platform.lifecycle.governance.LifecycleStatus lfcStatus = lifecycleDetail.getStatus();
		if( com.hp.systinet.platform.lifecycle.governance.LifecycleStatus.APPROVED.equals(lfcStatus)) {
			result.setApproved(true);
		}
		else if( com.hp.systinet.platform.lifecycle.governance.LifecycleStatus.FAILED.equals(lfcStatus)) {
			result.setFailed(true);
		}
		else if( com.hp.systinet.platform.lifecycle.governance.LifecycleStatus.INPROGRESS.equals(lfcStatus)) {
			result.setInProgress(true);
		}
		else if( com.hp.systinet.platform.lifecycle.governance.LifecycleStatus.REJECTED.equals(lfcStatus)) {
			result.setRejected(true);
		}
		else if( com.hp.systinet.platform.lifecycle.governance.LifecycleStatus.VOTING.equals(lfcStatus)) {
			result.setVoting(true);
		}
	}
	 
	/**
	 * Static so other callers can reuse it. It uses the == comparison on the event constant, and a
	 * null event takes the current-state branch. It returns an empty string when the history has
	 * too few records.
	 */
	public static String getStageName(Uuid artifactUuid, Category currentState, AutomaticActionEvent event, ApprovalPrivateApi approvalPrivateApi) {
		String stageName = "";
		if (AutomaticActionEvent.LEAVING_STAGE == event) {
			List<NextStateHistoryRecord> historyRecords = approvalPrivateApi.getHistoryData(
                    artifactUuid, false, NextStateHistoryRecord.class);

			// get the previous status
			ListIterator<NextStateHistoryRecord> iterator = historyRecords.listIterator(Math.max(historyRecords.size() - 1, 0));
			if (iterator.hasPrevious()) {
				NextStateHistoryRecord current = iterator.previous();
				stageName = current.getState().getName();
			}
		}
		else {
			// For every event other than leaving a stage, the name comes directly from the
			// governance record's current state.
			stageName = currentState.getName();
		}
		return stageName;
	}

	/**
	 * Creates "Lifecycle Status formatted message + , in progress"
	 * @return
	 */
	private String formatLifecycleStatus(LifecycleStatus status) {
		// Both values are read from the bean, so the stage name and the caption must already be
		// set. A null caption is passed through to the message as is.
		String stageName = status.getStageName();
		String stageStatus = status.getStageStatus(); 
		return getMessageFromBundle("status_lifecycle_status", stageName, stageStatus);
	}

	/**
	 * Creates l10 message based on passed code and parameters.
	 * @param messageCode
	 * @param objects
	 * @return
	 */
	private String getMessageFromBundle(String messageCode, Object... objects) {
		// A new bundle object is created on every call. The message code selects the pattern, and
		// the arguments fill its variables in order.
		return new L10nVariableBundle(
				"com.hp.systinet.platform.lifecycle.l10n.lifecyclepushnotificationmessages",
				messageCode, objects).getString();
	}

	/**
	 * Returns one of: In Progress, Voting, Approved, Rejected or Failed based on current status.
	 * @param result
	 * @return
	 */
	private String getStageStatus(LifecycleStatus result) {
		// Checks the flags in a fixed priority: approved, failed, in progress, rejected, voting.
		// It returns null when none is set, for example for a governance status none of the five
		// constants match.
		String caption = null;
		if(result.isApproved()) {
			caption = getMessageFromBundle("status_approved");
		}
		else if(result.isFailed()) {
			caption = getMessageFromBundle("status_failed");
		}
		else if(result.isInProgress()) {
			caption = getMessageFromBundle("status_inprogress");
		}
		else if(result.isRejected()) {
			caption = getMessageFromBundle("status_rejected");
		}
		else if(result.isVoting()) {
			caption = getMessageFromBundle("status_voting");
		}
		return caption;
	}
}
