/*
 * Vetoes update, delete, purge, property, ownership, ACL and domain-move operations on artifacts
 * that the lifecycle reports as locked, and runs before the operation takes effect. Each UUID in
 * the event is checked against the lifecycle lock, and the approval-locking controller can still
 * allow the operation for the whole event. A multi-artifact event loses only its locked UUIDs,
 * each recorded as a failure, while a single-artifact event is rejected outright.
 */
package com.hp.systinet.platform.lifecycle.events.approvallocking;

import com.hp.systinet.platform.lifecycle.LifecycleCommonApi;
import com.hp.systinet.platform.lifecycle.events.UnifiedGetArtifactEventListenerAbstract;
import com.hp.systinet.platform.lifecycle.impl.ApprovalLockingController;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.repository.events.EventListenerDescriptor;
import com.hp.systinet.repository.events.EventPlacement;
import com.hp.systinet.repository.events.EventType;
import com.hp.systinet.repository.events.RepositoryEvent;
import com.hp.systinet.repository.exceptions.EventVetoException;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.FailInfo;

import java.util.Iterator;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 
 * This event will lock artifact, so it can not be removed nor modified.
 * 
 */
@EventListenerDescriptor(types = {EventType.UPDATE, EventType.DELETE, EventType.PURGE, EventType.SET_PROPERTY,
		EventType.CHANGE_OWNERSHIP, EventType.ADD_ACL, EventType.REMOVE_ACL, EventType.UPDATE_ACL,
		EventType.MOVE_TO_DOMAIN}, placement = EventPlacement.PRE)
public class LockArtifactHandler extends UnifiedGetArtifactEventListenerAbstract {

	private static final Log logger = LogFactory.getLog(LockArtifactHandler.class);

	@Autowired
	private LifecycleCommonApi lifecycleCommonApi;
	@Autowired
	private ApprovalLockingController approvalLockingController;

	/** {@inheritDoc} */
	public RepositoryEvent onEvent(final RepositoryEvent event) throws EventVetoException {
		Set<Uuid> allArtifacts = getUuids(event);

		Iterator<Uuid> i = allArtifacts.iterator();
		while (i.hasNext()) {
			Uuid uuid = i.next();

			boolean inTransition = lifecycleCommonApi.isArtifactLocked(uuid);

			// Both conditions must hold to block an artifact: an unlocked artifact always passes,
			// and a locked one passes when the controller allows this event's operation.
			if (inTransition && !approvalLockingController.isOperationAllowed(event)) {
				if (event.isMultiEvent()) {
					if (logger.isDebugEnabled()) logger.debug("Locking artifact with uuid " + uuid + ".");
					FailInfo info = new FailInfo(uuid, null, null, new L10nLifecycle("artifact_locked").arg(uuid)
							.getString());
					// The failure goes into the event's result status and the UUID is dropped from
					// the event, so the rest of the batch still proceeds.
					event.getResultStatus().getFailInfos().add(info);
					event.getUuids().remove(uuid);
				} else {
					// A single-artifact event has nothing left to continue with, so the veto
					// aborts the whole operation.
					throw new EventVetoException(new L10nLifecycle("artifact_uuid_locked").arg(uuid));
				}
			}

		}
		return event;
	}

}
