package com.hp.systinet.platform.lifecycle.userevent;

import com.hp.systinet.repository.sdm.ArtifactBase;

/**
 * Creates lifecycle user events.
 */
public interface LifecycleUserEventFactory {

    /**
     * A new event of the type about the governance tree of the root artifact, addressed to the
     * acting user, the owners of the tree's artifacts and the voters of the root's stage.
     *
     * @param responseDescription the approver's comment, or null
     */
    public LifecycleUserEvent newEvent(LifecycleUserEventType eventType, ArtifactBase rootArtifact,
            String responseDescription);
}
