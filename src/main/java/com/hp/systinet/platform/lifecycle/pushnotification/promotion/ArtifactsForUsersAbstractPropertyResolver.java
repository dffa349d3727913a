/*
 * Base for property resolvers that list, for the recipient currently being mailed, the artifacts
 * that recipient was resolved for. The list is ordered as in the governance forest of the
 * message's root artifact. getArtifactsForCurrentUser keeps the context's resolved recipients that
 * match the current recipient, and optionally those created by one recipient resolver.
 * sortByGovernanceOrder then orders the matching artifacts by the forest's uuid list. That list is
 * computed once and cached as a runtime property of the message context, so later calls for other
 * recipients of the same message reuse it.
 */
package com.hp.systinet.platform.lifecycle.pushnotification.promotion;

import com.hp.systinet.notification.email.MailAddress;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.pushnotification.api.MessageContext;
import com.hp.systinet.pushnotification.api.resolver.property.AbstractPropertyResolver;
import com.hp.systinet.pushnotification.api.resolver.recipient.MailRecipient;
import com.hp.systinet.pushnotification.api.resolver.recipient.RecipientResolver;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Abstract class for property resolvers which returns artifacts for particular user.
 */
public abstract class ArtifactsForUsersAbstractPropertyResolver<T extends ArtifactBase> extends
		AbstractPropertyResolver<T> {
	@Autowired
	private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;
	@Autowired
	private GovernancePrivateApi governanceApi;
	
	/**
	 * Cache key shared by every subclass using the same message context; the value stored is a
	 * List of Uuid.
	 */
	private static final String GOVERNANCE_TREE_UUIDS_KEY = "governanceTreeUuidList";

	/**
	 * Finds all artifacts for which the currently processed user is eligible approver
	 * @param messageContext
	 * @return
	 */
	public List<ArtifactBase> getArtifactsForCurrentUser(MessageContext messageContext) {
        // A null resolver disables the resolver id filter, so recipients from any resolver count.
        return getArtifactsForCurrentUser(messageContext, null);
    }

    public List<ArtifactBase> getArtifactsForCurrentUser(MessageContext messageContext,
                                                            RecipientResolver<T> recipientResolver) {

        // Collecting into a set merges an artifact reached through several matching recipients.
        Set<ArtifactBase> artifacts = new HashSet<ArtifactBase>();

        if(messageContext.getDataObject() != null) {
            MailAddress currentRecipient = messageContext.getCurrentRecipient();
            Set<MailRecipient<ArtifactBase>> recipients = messageContext.getResolvedRecipients();

            for(MailRecipient<ArtifactBase> mailRecipient : recipients) {
                if (recipientResolver != null) {
                    // The id check runs before the recipient match, so recipients from other
                    // resolvers are skipped even if they match the current recipient.
                    if (! recipientResolver.getId().equals(mailRecipient.getResolverId())) {
                        continue;
                    }
                }
                if (mailRecipient.isSameRecipient(currentRecipient)) {
                    artifacts.add(mailRecipient.getData());
                }
            }
        }

        // The result is always sorted, which also drops artifacts whose uuid is not in the
        // governance forest.
        return sortByGovernanceOrder(messageContext, artifacts);
    }

	/**
	 * Returns the artifacts of the governance forest, loaded as admin without relations.
	 * @param artifactUuid
	 * @return
	 */
	protected List<ArtifactBase> getArtifactsForForest(Uuid artifactUuid) {
		// The flat forest's list order defines the order of the returned artifacts.
		List<GovernanceRecord> flatForest = governanceApi.getGovernanceFlatForest(artifactUuid);
		List<Uuid> uuids = new ArrayList<Uuid>();
		for(GovernanceRecord record : flatForest) {
			uuids.add(record.getArtifactUuid());
		}
		List<ArtifactBase> treeArtifacts = new ArrayList<ArtifactBase>();
		// All forest artifacts are loaded in one admin call without relations. Iterating the uuid
		// list, rather than the map, keeps the forest order.
		Map<Uuid, ArtifactBase> artifactsMap = lifecycleCommonPrivateApi.getArtifactsAsAdmin(uuids, ArtifactPartSelector.NO_RELATIONS);
		for(Uuid uuid : uuids) {
			treeArtifacts.add(artifactsMap.get(uuid));
		}
		return treeArtifacts;
	}
	
	protected List<Uuid> getUuidsForForest(Uuid rootArtifactUuid) {
		List<GovernanceRecord> flatForest = governanceApi.getGovernanceFlatForest(rootArtifactUuid);
		List<Uuid> result = new ArrayList<Uuid>();
		for(GovernanceRecord record : flatForest) {
			result.add(record.getArtifactUuid());
		}
		return result;	
	}
	
	/**
	 * Sorts the artifacts by the order of the governance tree; the tree uuids are cached
	 * in the message context.
	 * @param messageContext
	 * @param unsortedList
	 * @return
	 */
	protected List<ArtifactBase> sortByGovernanceOrder(MessageContext messageContext, final Collection<ArtifactBase> unsortedList) {
		List<ArtifactBase> result  = new ArrayList<ArtifactBase>();
		
		// On the first call for a message the value is absent and is computed from the root
		// artifact; later calls reuse the cached list.
		List<Uuid> governanceTreeUuids =  (List<Uuid>)messageContext.getRuntimeProperty(GOVERNANCE_TREE_UUIDS_KEY); 
		if(governanceTreeUuids == null) {
			ArtifactBase rootArtifact = (ArtifactBase)messageContext.getDataObject();
			// Without a root artifact, an empty list is returned and nothing is cached.
			if(rootArtifact == null) {
				return result;
			}
			governanceTreeUuids = getUuidsForForest(rootArtifact.get_uuid());
			messageContext.putRuntimeProperty(GOVERNANCE_TREE_UUIDS_KEY, governanceTreeUuids);
		}
		// The outer loop follows the tree order, and the break adds at most one artifact per uuid.
		// For example, forest [A, B, C] with unsorted {C, A} yields [A, C].
		for(Uuid uuid : governanceTreeUuids) {
			for(ArtifactBase artifactBase : unsortedList) {
				if(uuid.equals(artifactBase.get_uuid())) {
					result.add(artifactBase);
					break;
				}
			}
		}
		
		return result;	
	}
}
