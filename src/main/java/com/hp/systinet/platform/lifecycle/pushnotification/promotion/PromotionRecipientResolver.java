/*
 * Gathers the mail recipients for an artifact by running each configured RecipientResolver in list
 * order and merging their results into one set, so a recipient returned twice is kept once. When
 * resolveAsAdmin is set, the admin security context is pushed before delegating and popped in
 * finally, so the caller's context comes back even if a delegate throws. The delegate list has to
 * be supplied through setRecipientResolvers.
 */
package com.hp.systinet.platform.lifecycle.pushnotification.promotion;

import com.hp.systinet.pushnotification.api.resolver.recipient.AbstractRecipientResolver;
import com.hp.systinet.pushnotification.api.resolver.recipient.MailRecipient;
import com.hp.systinet.pushnotification.api.resolver.recipient.RecipientResolver;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.security.SecurityManagerImpl;
import com.hp.systinet.security.auth.SecurityContext;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Required;

public class PromotionRecipientResolver extends AbstractRecipientResolver<ArtifactBase> {

    protected final Log log = LogFactory.getLog(getClass());

	/**
	 * Off by default, so delegates run under the caller's security context unless configured
	 * otherwise.
	 */
	private boolean resolveAsAdmin =false;

	@Autowired
	@Qualifier("security.adminContext")
	private SecurityContext ADMIN_SECURITY_CONTEXT;

	private  List<RecipientResolver<ArtifactBase>> recipientResolvers = new ArrayList();

	/**
	 * Every artifact is accepted; filtering is left to the delegates.
	 */
	public boolean accept(ArtifactBase data) {
		return true;
	}

	/**
	 * Resolves addresses from data.
	 */
	public Set<MailRecipient<ArtifactBase>> resolveRecipients(ArtifactBase artifactBase) {
		final Set<MailRecipient<ArtifactBase>> addresses = new HashSet<MailRecipient<ArtifactBase>>();


		if (log.isDebugEnabled(  )) {
								log.debug("Resolving addresses for promotion notification for artifact ["+artifactBase.get_uuid()+"]");
		}


		// This push and the pop in finally are guarded by the same flag, so each push is matched
		// by exactly one pop.
		if (resolveAsAdmin) SecurityManagerImpl.instance().pushSecurityContext(ADMIN_SECURITY_CONTEXT);

		try {




			// With an empty resolver list the result is an empty set.
			for(RecipientResolver<ArtifactBase> recipientResolver :recipientResolvers ) {
				addresses.addAll(delegateToRecipientResolver(recipientResolver, artifactBase));
			}

		} finally {
			 if (resolveAsAdmin) SecurityManagerImpl.instance().popSecurityContext();
		}

		if (log.isDebugEnabled(  )) {
						log.debug("Resolved "+addresses.size()+" addresses.");
		}


		return addresses;

	}

	@Required
	public void setRecipientResolvers(List<RecipientResolver<ArtifactBase>> recipientResolvers) {
		this.recipientResolvers = recipientResolvers;
	}

	public void setResolveAsAdmin(boolean resolveAsAdmin) {
		this.resolveAsAdmin = resolveAsAdmin;
	}
}
