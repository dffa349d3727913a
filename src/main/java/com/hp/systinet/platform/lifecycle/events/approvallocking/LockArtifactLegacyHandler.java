/*
 * Blocks updates and removals of documents whose artifact is locked by the lifecycle, through the
 * older event mechanism that covers every collection. Registration happens in init with precedence
 * 80. Each event's path is resolved to an artifact UUID, and the lifecycle is then asked whether
 * that artifact is locked.
 */
package com.hp.systinet.platform.lifecycle.events.approvallocking;

import com.hp.systinet.platform.lifecycle.LifecycleCommonApi;
import com.hp.systinet.platform.lifecycle.events.AllCollectionsEventHandler;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.repository.IdentifierResolver;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.handlers.Event;

import org.springframework.beans.factory.annotation.Autowired;
import org.systinet.platform.ClientExceptionCodes;

public class LockArtifactLegacyHandler extends AllCollectionsEventHandler {

	private static final Integer PRECEDENCE = 80;

	@Autowired
	private IdentifierResolver identifierResolver;

	@Autowired
	private LifecycleCommonApi lifecycleCommonApi;

	@Override
	public void init() throws RepositoryException {
		super.registerOnAllCollections(PRECEDENCE);
	}

	public void onEvent(Event event) throws RepositoryException {
		Event.Type type = event.getEventType();

		if (Event.Type.BEFORE_UPDATE_DOCUMENT.equals(type) || Event.Type.BEFORE_REMOVE_DOCUMENT.equals(type)) {
			Uuid artifactUuid = identifierResolver.getArtifactUuid(event.getPath());
			// Paths that resolve to no artifact pass through unchecked.
			if (artifactUuid != null) {
				boolean inTransition = lifecycleCommonApi.isArtifactLocked(artifactUuid);
				// Any lock is enough to deny access, and no further permission check is made here.
				if (inTransition) throw new RepositoryException(ClientExceptionCodes.ACCESS_DENIED, new L10nLifecycle(
						"artifact_locked", artifactUuid).toString());
			}
		}
	}
}
