package com.hp.systinet.pushnotification.impl.dao;

import com.hp.systinet.pushnotification.api.NotificationDataSerializer;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stores an artifact of a delayed notification as its uuid and reloads it, with all its
 * properties, when the notification is sent.
 */
public class ArtifactBaseSerializer implements NotificationDataSerializer<ArtifactBase> {

    @Autowired
    private RepositoryService repositoryService;

    public String serialize(ArtifactBase data) {
        return data.get_uuid().toString();
    }

    /**
     * Returns null when the artifact no longer exists.
     */
    public ArtifactBase deserialize(String value) {
        return repositoryService.getArtifact(new Uuid(value), ArtifactPartSelector.ALL_PROPERTIES);
    }
}
