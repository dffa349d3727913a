/*
 * Builds lifecycle user events for an artifact. newEvent stamps the common fields, then loads the
 * governance forest around the root artifact. From that forest it fills in the artifact UUIDs, the
 * root artifact details, a localized message capped at 255 characters, and the recipient set.
 * Recipients are the actor, the owner of every governed artifact, and the voters in the approval
 * data of the root record's current stage. The four collaborators arrive through setters and must
 * all be set before newEvent runs.
 */
package com.hp.systinet.platform.lifecycle.userevent.impl;

import com.hp.systinet.annotation.NotNull;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordGroup;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordRole;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.ProcessApi;
import com.hp.systinet.platform.lifecycle.process.StateDefinitionData;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEvent;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEventFactory;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEventType;
import com.hp.systinet.platform.userevent.EventSource;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.SdmUiLabelResolver;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.sc.userevent.factory.EventFactoryBaseImpl;
import com.hp.systinet.security.role.Principal;
import com.hp.systinet.userevent.PrincipalType;
import com.hp.systinet.userevent.Recipient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hp.systinet.localization.LocalizedRuntimeException;
import org.springframework.beans.factory.annotation.Required;

public class LifecycleUserEventFactoryImpl extends EventFactoryBaseImpl implements LifecycleUserEventFactory {
    private static final Log log = LogFactory.getLog(LifecycleUserEventFactory.class);

    private SdmUiLabelResolver sdmUiLabelResolver;
    private RepositoryService repositoryService;
    private GovernanceApi governanceApi;
    private ProcessApi processApi;

    @Required
    public void setSdmUiLabelResolver(SdmUiLabelResolver sdmUiLabelResolver) {
        this.sdmUiLabelResolver = sdmUiLabelResolver;
    }

    @Required
    public void setGovernanceApi(GovernanceApi governanceApi) {
        this.governanceApi = governanceApi;
    }

    @Required
    public void setRepositoryService(RepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Required
    public void setProcessApi(ProcessApi processApi) {
        this.processApi = processApi;
    }

    @NotNull
    private void fillBasicProperties(@NotNull LifecycleUserEvent event, @NotNull LifecycleUserEventType eventType) {
        // The date is when the event object is built, not when the lifecycle change happened.
        event.setEventDate(new Date());
        event.setSourceId(EventSource.LIFECYCLE.getId());
        event.setSourceName(EventSource.LIFECYCLE.getLabel());
        event.setEventTypeCode(eventType.getCode());
        event.setEventTypeName(eventType.getLabel());
        // createActor comes from the base class; the actor is read again for the message text and
        // as the first recipient.
        event.setActor(createActor());
    }

    public LifecycleUserEvent newEvent(@NotNull LifecycleUserEventType eventType, @NotNull ArtifactBase rootArtifact,
                                       String responseDescription) {
        LifecycleUserEvent event = new LifecycleUserEvent();
        // Basic properties come first because the message and the recipients below both read
        // event.getActor().
        fillBasicProperties(event, eventType);

        Uuid rootArtifactUuid = rootArtifact.get_uuid();
        List<GovernanceRecord> allGovernanceRecords = governanceApi.getGovernanceFlatForest(rootArtifactUuid);
        // An artifact with no governance records gets an event carrying only the basic properties:
        // no message, no artifact UUIDs and no recipients.
        if (allGovernanceRecords.isEmpty()) {
            return event;
        }
        List<Uuid> allArtifactUuids = new ArrayList<Uuid>();
        // Fills allArtifactUuids and the event's UUID list as a side effect, and returns the
        // record of the root artifact or, failing that, the first record.
        GovernanceRecord rootRecord = resolveArtifactUuidsAndRootRecord(event, rootArtifactUuid, allGovernanceRecords, allArtifactUuids);
        setRootArtifactInfoOnEvent(rootArtifact, event, rootArtifactUuid);
        // The actor's name is passed in the voter-name slot of the message template.
        event.setMessage(createMessage(eventType, rootArtifact.getName(), responseDescription, event.getActor().getName()));
        event.getDomainIds().add(rootArtifact.get_domainId());

        // Runs last because it needs the UUID list and root record gathered above.
        addAllRecipientsToEvent(rootArtifact, event, rootArtifactUuid, allArtifactUuids, rootRecord);

        return event;
    }

    private void setRootArtifactInfoOnEvent(ArtifactBase rootArtifact, LifecycleUserEvent event, Uuid rootArtifactUuid) {
        event.setRootArtifactUuid(rootArtifactUuid.toString());
        event.setLinkParam1(event.getRootArtifactUuid());
        event.setRootArtifactName(rootArtifact.getName());
        if (event.getRootArtifactName() == null || event.getRootArtifactName().length() == 0) { //null or empty name is replaced by a single space
            event.setRootArtifactName(" ");
        }
        event.setRootArtifactTypeId(rootArtifact.get_artifactSdmName());
        // A null type id aborts the whole event with a localized exception rather than producing
        // an event without a type.
        if (event.getRootArtifactTypeId() == null) {
            throw new LocalizedRuntimeException(new L10nLifecycle("eventFactory.lifecycle.create-error.null-rootArtifactTypeId"));
        }
        // Stores the human-readable label of the SDM type next to its id.
        event.setRootArtifactTypeName(sdmUiLabelResolver.getArtifactLabel(event.getRootArtifactTypeId()).getString());
    }

    private void addAllRecipientsToEvent(@NotNull ArtifactBase rootArtifact, @NotNull LifecycleUserEvent event, @NotNull Uuid rootArtifactUuid,
                                         @NotNull List<Uuid> allArtifactUuids, @NotNull GovernanceRecord rootRecord) {
        Set<Recipient> recipientSet = event.getRecipients();

        // The acting user is always a recipient, scoped to the top-level domain.
        recipientSet.add(new Recipient(event.getActor().getId(), PrincipalType.USER, "topLevelDomain"));

        Long processId = rootRecord.getProcessId();
        // The root record's process decides which stage, and therefore which voters, are used.
        GovernanceProcess process = processApi.getProcess(processId);

        ArtifactBase artifact;
        for (Uuid artifactUuid : allArtifactUuids) {
            // The root artifact object is reused; every other governed artifact is loaded from the
            // repository to read its owner and domain.
            if (rootArtifactUuid.equals(artifactUuid)) {
                artifact = rootArtifact;
            } else {
                artifact  = repositoryService.getArtifact(artifactUuid);
            }
            recipientSet.add(createRecipientFromOwner(artifact));
        }

        addAllVotersAsRecipients(recipientSet, process, rootRecord, rootArtifact);
    }

    private GovernanceRecord resolveArtifactUuidsAndRootRecord(@NotNull LifecycleUserEvent event, @NotNull Uuid rootArtifactUuid, @NotNull List<GovernanceRecord> allGovernanceRecords, @NotNull List<Uuid> allArtifactUuids) {
        GovernanceRecord rootRecord = null;
        // Records are taken in forest order, and every record's UUID is added to both lists,
        // including duplicates.
        for (GovernanceRecord governanceRecord : allGovernanceRecords) {
            Uuid artifactUuid = governanceRecord.getArtifactUuid();
            allArtifactUuids.add(artifactUuid);

            event.getArtifactUuids().add(artifactUuid.toString());     //list of artifactuuids

            if (rootArtifactUuid.equals(artifactUuid)) {
                rootRecord = governanceRecord;
            }

        }
        // When the root artifact has no record of its own, the first record stands in. The caller
        // has already checked that the list is not empty.
        if (rootRecord == null) {
            rootRecord = allGovernanceRecords.get(0);
        }
        return rootRecord;
    }

    private void addAllVotersAsRecipients(@NotNull Set<Recipient> recipientSet, @NotNull GovernanceProcess process, @NotNull GovernanceRecord rootRecord, @NotNull ArtifactBase rootArtifact) {
        // Looks up the definition of the root record's current state; only ApprovalStateData
        // entries of that stage contribute voters.
        GovernanceState stage = process.getState(rootRecord.getState());
        for (StateDefinitionData data : stage.getStateData()) {
            if (data instanceof ApprovalStateData) {
                ApprovalStateData approval = (ApprovalStateData) data;
                PrincipalType principalType;
                for (ApprovalStateDataRecord voter : approval.getVoters()) {
                    // Reset per voter. A voter of any other subclass keeps a null type, and
                    // createRecipient then scopes it to the top-level domain because null is not
                    // ROLE.
                    principalType = null;
                    if (voter instanceof ApprovalStateDataRecordUser) {
                        principalType = PrincipalType.USER;
                    } else if (voter instanceof ApprovalStateDataRecordGroup) {
                        principalType = PrincipalType.GROUP;
                    } else if (voter instanceof ApprovalStateDataRecordRole) {
                        principalType = PrincipalType.ROLE;
                    }
                    recipientSet.add(createRecipient(voter.getName(), principalType, rootArtifact.get_domainId()));
                }
            }
        }
    }

    @NotNull
    private Recipient createRecipientFromOwner(ArtifactBase artifact) {
        String owner = artifact.get_owner();
        // The built-in admin id is used as a user recipient as-is, without decoding it as a
        // principal.
        if ("systinet:admin".equals(owner)) {
            return new Recipient(owner, PrincipalType.USER, "topLevelDomain");
        }
        // Any other owner is an encoded principal id. Its category must match a PrincipalType
        // constant name, or valueOf throws IllegalArgumentException.
        Principal principal = Principal.getPrincipalFromEncodedId(owner);
        PrincipalType principalType = PrincipalType.valueOf(principal.getPrincipalCategory());
        return createRecipient(principal.getPrincipalName(), principalType, artifact.get_domainId());
    }

    private Recipient createRecipient(String name, PrincipalType principalType, String artifactDomainId) {
        //role defined in domain of artifact
        return new Recipient(name, principalType, principalType == PrincipalType.ROLE ? artifactDomainId : "topLevelDomain");
    }

    @NotNull
    static String createMessage(@NotNull LifecycleUserEventType eventType, String name, String responseDescription, String voterName) {
        name = name == null ? "" : name; // a null name or description (no vote comment) renders empty
        responseDescription = responseDescription == null ? "" : responseDescription;
        String message = L10nLifecycle.getMessage("eventMessage.lifecycle." + eventType.name(),
                new Object[]{name, responseDescription, voterName}).getString();

        if (message.length() <= 255) {
            return message;
        }

        // Rendering with empty name and description measures the fixed text, including the voter
        // name, which is never shortened.
        String messageWithEmptyNameAndDesc = L10nLifecycle.getMessage("eventMessage.lifecycle." + eventType.name(),
                new Object[]{"", "", voterName}).getString();
        String ellipsis = new L10nLifecycle("eventMessage.ellipsis").getString();

        // If even the fixed text plus two ellipses exceeds 255, shortening cannot help, so the
        // full over-long message is returned.
        if (messageWithEmptyNameAndDesc.length() + 2 * ellipsis.length() > 255) {
            return message;
        }

        // Example: fixed text 60 and ellipsis 3 give (255 - 60 - 6) / 2 = 94, so each field is cut
        // to 94 characters plus the ellipsis, totalling at most 254. Room one field leaves unused
        // is not passed to the other.
        int textSizeLimit = (255 - messageWithEmptyNameAndDesc.length() - (2 * ellipsis.length())) / 2;
        return L10nLifecycle.getMessage("eventMessage.lifecycle." + eventType.name(),
                new Object[]{truncate(name, textSizeLimit, ellipsis),
                truncate(responseDescription, textSizeLimit, ellipsis),
                voterName}).getString();
    }

    private static String truncate(@NotNull String input, int limit, @NotNull String ellipsis) {
        // The check above keeps limit at zero or more; with limit 0, a non-empty input becomes
        // just the ellipsis.
        if (input.length() <= limit) {
            return input;
        } else {
            return input.substring(0, limit) + ellipsis;
        }
    }
}
