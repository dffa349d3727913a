/*
 * Builds an artifact change event from an artifact and an event type in one call, stamping it with
 * the current time, the artifact event source, the acting user and the artifact's name, type label
 * and domain. The message is localized from the key "eventMessage." plus the enum constant name,
 * filled with the type label and artifact name. Recipients are the actor and, when the artifact
 * has a decodable owner, that owner.
 */
package com.hp.systinet.sc.userevent.afchange;

import com.hp.systinet.platform.l10n.L10nVariableBundle;
import com.hp.systinet.platform.userevent.EventSource;
import com.hp.systinet.platform.userevent.afchange.ArtifactChangeEvent;
import com.hp.systinet.platform.userevent.afchange.ArtifactChangeEventType;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.SdmUiLabelResolver;
import com.hp.systinet.sc.userevent.factory.EventFactoryBaseImpl;
import com.hp.systinet.security.role.Principal;
import com.hp.systinet.userevent.PrincipalType;
import com.hp.systinet.userevent.Recipient;

import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds artifact change events. The recipients are the acting user and the artifact's owner (a
 * role owner in the artifact's domain, others in the top-level domain).
 */
public class ArtifactChangeEventFactory extends EventFactoryBaseImpl {

    /**
     * Domain used for the actor and for owners that are not roles, so only role owners are scoped
     * to the artifact's own domain.
     */
    private static final String TOP_LEVEL_DOMAIN = "topLevelDomain";

    @Autowired
    private SdmUiLabelResolver sdmUiLabelResolver;

    /**
     * Creates an event of the type about the artifact, with a default message.
     */
    public ArtifactChangeEvent newEvent(ArtifactChangeEventType type, ArtifactBase artifact) {
        ArtifactChangeEvent event = new ArtifactChangeEvent();
        event.setEventDate(new Date());
        event.setSourceId(EventSource.ARTIFACT.getId());
        event.setSourceName(EventSource.ARTIFACT.getLabel());
        event.setEventTypeCode(type.getCode());
        event.setEventTypeName(type.getLabel());
        event.setActor(createActor());
        String uuid = artifact.get_uuid().toString();
        event.setArtifactUuid(uuid);
        event.setArtifactName(artifact.getName());
        event.setArtifactTypeId(artifact.get_artifactSdmName());
        event.setArtifactTypeName(sdmUiLabelResolver.getArtifactLabel(artifact.get_artifactSdmName()).getString());
        event.setLinkParam1(uuid);
        event.getArtifactUuids().add(uuid);
        event.getDomainIds().add(artifact.get_domainId());
        // The arguments read the type name and artifact name back from the event, so both setters
        // must run before this line.
        event.setMessage(new L10nVariableBundle(EventSource.BUNDLE, "eventMessage." + type.name(),
                new Object[]{event.getArtifactTypeName(), event.getArtifactName()}).getString());
        event.getRecipients().add(new Recipient(event.getActor().getId(), PrincipalType.USER, TOP_LEVEL_DOMAIN));
        // A null owner adds no owner recipient, leaving the actor as the only one.
        Principal owner = Principal.getPrincipalFromEncodedId(artifact.get_owner());
        if (owner != null) {
            // Enum valueOf throws IllegalArgumentException when the principal category is not
            // exactly the name of a PrincipalType constant.
            PrincipalType ownerType = PrincipalType.valueOf(owner.getPrincipalCategory());
            event.getRecipients().add(new Recipient(owner.getPrincipalName(), ownerType,
                    ownerType == PrincipalType.ROLE ? artifact.get_domainId() : TOP_LEVEL_DOMAIN));
        }
        return event;
    }
}
