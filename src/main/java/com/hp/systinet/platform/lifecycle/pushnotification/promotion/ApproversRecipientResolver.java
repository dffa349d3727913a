/*
 * Resolves the mail recipients who vote on an artifact's approval. resolveRecipients first picks
 * the governance state whose approval data applies. During a transition, that is the last approved
 * state for a rollback or the current state otherwise. Outside a transition, it is the approved
 * state in the root artifact's last approval history record. Each voter of every ApprovalStateData
 * entry in that state then becomes a TO recipient, typed as group members, role members or a
 * single user. Voters are added only when includePromotionApprovers has been set to true.
 */
package com.hp.systinet.platform.lifecycle.pushnotification.promotion;

import com.hp.systinet.notification.email.MailAddressType;
import com.hp.systinet.notification.email.MailRecipientType;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordGroup;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordRole;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.ProcessApi;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.platform.lifecycle.promotion.ApprovalPrivateApi;
import com.hp.systinet.pushnotification.api.resolver.recipient.AbstractRecipientResolver;
import com.hp.systinet.pushnotification.api.resolver.recipient.MailRecipient;
import com.hp.systinet.repository.sdm.ArtifactBase;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ApproversRecipientResolver extends AbstractRecipientResolver<ArtifactBase> {
    protected final Log log = LogFactory.getLog(this.getClass());

    /**
     * Defaults to false. Until the setter passes true, resolveRecipients still looks up the state
     * and logs, but it returns an empty set.
     */
    private boolean includePromotionApprovers;

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;
    @Autowired
    private GovernanceApi governanceApi;
    @Autowired
    private ApprovalPrivateApi approvalPrivateApi;
    @Autowired
    private ProcessApi processApi;

    /**
     * Accepts an artifact only if the approval API knows a current or last promotion for it.
     */
    public boolean accept(ArtifactBase data) {
		return null != approvalPrivateApi.getCurrentOrLastPromotionUuid(data.get_uuid());
    }

    /**
     * A null artifact yields an empty set. Collecting into sets merges voters listed by several
     * approval entries.
     */
    public Set<MailRecipient<ArtifactBase>> resolveRecipients(ArtifactBase artifact) {
        Set<MailRecipient<ArtifactBase>> addresses =  new HashSet<MailRecipient<ArtifactBase>>();

        if (artifact != null) {
        	if (log.isDebugEnabled()) {
        		log.debug("Resolving approver addresses for artifact [" + artifact.get_uuid() + "]");
        	}

        	GovernanceRecord record = governanceApi.getGovernanceRecord(artifact.get_uuid());
            GovernanceProcess process = processApi.getProcess(record.getProcessId());
            GovernanceState currentState = null;
            // During a rollback the record's state is not used; the last approved state supplies
            // the voter definitions.
            if (record.getInTransition()) {
                if (record.isStartRollback()) {
                    currentState = process.getState(record.getLastApprovedState());
                } else {
                    currentState = process.getState(record.getState());
                }
            } else {
                // Outside a transition, the lookup uses the root artifact's uuid, not this
                // artifact's. It yields no state when there is no history record or the record has
                // no approved state.
                ApprovalHistoryRecord historyRecord = approvalPrivateApi.getLastApprovalHistoryRecord(record.getRootArtifactUuid());
                if (historyRecord != null && historyRecord.getApprovedState() != null) {
                    currentState = process.getState(historyRecord.getApprovedState());
                }
            }
            // With no state found, an error is logged and the empty set is returned.
            if (currentState != null) {
            	// Only ApprovalStateData entries contribute voters; other state data types are
            	// skipped.
            	for(StateDefinitionData data : currentState.getStateData()) {
            		if (data instanceof ApprovalStateData) {
            			ApprovalStateData approvalStateData = (ApprovalStateData)data;
                        if (includePromotionApprovers ) {
                            addresses.addAll(getMailAddressesForVoters(approvalStateData.getVoters(), artifact));
                        }
            		}
            	}
            }
            else if (log.isErrorEnabled()) {
            	log.error("Unable to find either running approval or approval history record! [" + artifact + "]");
            }

            if (log.isDebugEnabled()) {
            	log.debug("Resolved following [" + ToStringBuilder.reflectionToString(addresses) + "] addresses.");
            }
        }

        return addresses;
    }

    /**
     * Group is tested before role, and any other record type is treated as a single user name.
     * Every recipient is addressed as TO and carries the artifact as its data.
     */
    private Collection<MailRecipient<ArtifactBase>> getMailAddressesForVoters(Set<ApprovalStateDataRecord> voters, ArtifactBase artifactBase) {
    	Set<MailRecipient<ArtifactBase>> addresses = new HashSet<MailRecipient<ArtifactBase>>();
		for ( ApprovalStateDataRecord dataRecord : voters) {
			if (dataRecord instanceof ApprovalStateDataRecordGroup){
				addresses.add(createResolvedRecipient(dataRecord.getName(), MailRecipientType.GROUP_MEMBERS, MailAddressType.TO, artifactBase));
			}
			else if (dataRecord instanceof ApprovalStateDataRecordRole){
				addresses.add(createResolvedRecipient(dataRecord.getName(), MailRecipientType.ROLE_MEMBERS, MailAddressType.TO, artifactBase));
			}
			else{
				addresses.add(createResolvedRecipient(dataRecord.getName(), MailRecipientType.USER, MailAddressType.TO, artifactBase));
			}
		}
		return addresses;
	}

	public void setIncludePromotionApprovers(boolean includePromotionApprovers) {
        this.includePromotionApprovers = includePromotionApprovers;
    }

}
