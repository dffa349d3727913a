/*
 * Supplies approval artifact lists to approval email templates. For the recipient currently being
 * mailed, it keeps only the resolved recipients produced by either the promotion-approvers or the
 * rollback-approvers recipient resolver, and the base class returns their artifacts in governance
 * tree order. accept passes only governed artifacts whose governance record is in transition.
 * getScLifecycleCurrentApprovalArtifacts picks the rollback or the promotion list from the data
 * object's governance record.
 */
package com.hp.systinet.platform.lifecycle.pushnotification.promotion;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.pushnotification.api.MessageContext;
import com.hp.systinet.pushnotification.api.resolver.recipient.RecipientResolver;
import com.hp.systinet.repository.sdm.ArtifactBase;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Property resolver used in approvals email notification template.
 */
public class ApprovalsPropertyResolver extends ArtifactsForUsersAbstractPropertyResolver<ArtifactBase> {
    /**
     * The base class compares this resolver's id with each resolved recipient's resolver id, so
     * only recipients created by the promotion approvers resolver are counted.
     */
    @Autowired
    @Qualifier("sc-lifecycle.recipientResolver.promotionApprovers")
    private RecipientResolver<ArtifactBase> promotionApproversRecipientResolver;
    @Autowired
    @Qualifier("sc-lifecycle.recipientResolver.rollbackApprovers")
    private RecipientResolver<ArtifactBase> rollbackApproversRecipientResolver;
    @Autowired
	private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;
	@Autowired
	private GovernanceApi governanceApi;

	/**
	 * The governed check comes first, so getGovernanceRecord is only asked about governed
	 * artifacts.
	 */
	public boolean accept(ArtifactBase data) {
		if (!lifecycleCommonPrivateApi.isArtifactGoverned(data.get_uuid())) {
			return false;
		}
		GovernanceRecord record = governanceApi.getGovernanceRecord(data.get_uuid());
		return record.getInTransition();
	}

	/**
	 * The debug line assumes the context has a current recipient, because it dereferences it.
	 */
	public List<ArtifactBase> getScLifecyclePromotionApprovalArtifacts(MessageContext messageContext) {
		if (log.isDebugEnabled()) {
			log.debug("Resolving approvals for user " + messageContext.getCurrentRecipient().getRecepientName() + ".");
		}

		return getArtifactsForCurrentUser(messageContext, promotionApproversRecipientResolver);
	}

	public List<ArtifactBase> getScLifecycleRollbackApprovalArtifacts(MessageContext messageContext) {
		if (log.isDebugEnabled()) {
			log.debug("Resolving approvals for user " + messageContext.getCurrentRecipient().getRecepientName() + ".");
		}

		return getArtifactsForCurrentUser(messageContext, rollbackApproversRecipientResolver);
	}

    /**
	 * Returns artifacts which are currently waiting for approval by currently processed mail address.
	 * @param messageContext
	 * @return
	 */
	public Set<ArtifactBase> getScLifecycleCurrentApprovalArtifacts(MessageContext messageContext) {
		// Stays empty when the context has no data object or its record is not in transition.
		Set<ArtifactBase> result = new HashSet<ArtifactBase>();
		ArtifactBase data = (ArtifactBase)messageContext.getDataObject();
		if(data != null ) {
            GovernanceRecord record = governanceApi.getGovernanceRecord(data.get_uuid());
            if (record.getInTransition()) {
                // A record in rollback selects the rollback approvers' artifacts; any other
                // transition selects the promotion approvers'.
                if (record.getStartRollback()) {
                    result.addAll(getScLifecycleRollbackApprovalArtifacts(messageContext));
                } else {
                    result.addAll(getScLifecyclePromotionApprovalArtifacts(messageContext));
                }
            }
        }

		return result;
	}
}
