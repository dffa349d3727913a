/*
 * Turns lifecycle events into user events. NEXT_STAGE_SELECTED becomes an ARTIFACT_PROMOTED
 * artifact change event for a governed record, with a message naming the previous and new stage;
 * the four promotion events become lifecycle user events, but only for root records. Artifacts are
 * loaded as admin with all properties before events are built. Runtime failures while creating an
 * event are logged and do not propagate out of onEvent.
 */
package com.hp.systinet.platform.lifecycle.eventing;

import com.hp.systinet.annotation.NotNull;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.approval.ApprovalApi;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionInfoApi;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblem;
import com.hp.systinet.platform.lifecycle.info.promotion.PromotionProblemType;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.platform.lifecycle.process.ProcessPrivateApi;
import com.hp.systinet.platform.lifecycle.ui_api.StageData;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEvent;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEventFactory;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEventType;
import com.hp.systinet.platform.userevent.EventSource;
import com.hp.systinet.platform.userevent.afchange.ArtifactChangeEvent;
import com.hp.systinet.platform.userevent.afchange.ArtifactChangeEventType;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.sc.userevent.afchange.ArtifactChangeEventFactory;
import com.hp.systinet.userevent.UserEventService;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * The manager calls onEvent only for the types listed here.
 */
@LifecycleEventListenerDescriptor(types = {
        LifecycleEventType.PROMOTION_STARTED,
        LifecycleEventType.PROMOTION_FINISHED,
        LifecycleEventType.PROMOTION_CANCELLED,
        LifecycleEventType.PROMOTION_FAILED,
        LifecycleEventType.NEXT_STAGE_SELECTED
        })
@Transactional(readOnly = false, propagation = Propagation.REQUIRED)
public class GenerateUserEvent implements LifecycleEventListener {

    private static final Log log = LogFactory.getLog(GenerateUserEvent.class);

    @Autowired
    private LifecycleUserEventFactory lifecycleUserEventFactory;
    @Autowired
    private PromotionInfoApi promotionInfoApi;
    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;
    @Autowired
    private ProcessPrivateApi processPrivateApi;
    @Autowired
    private ArtifactChangeEventFactory artifactChangeEventFactory;
    @Autowired
    private UserEventService userEventService;
    @Autowired
    private ApprovalApi approvalApi;
    @Autowired
    private GovernanceApi governanceApi;

    public void onEvent(LifecycleEventType eventType, GovernanceRecord governanceRecord) {
        if (LifecycleEventType.NEXT_STAGE_SELECTED.equals(eventType)) {
            // For NEXT_STAGE_SELECTED the root check below is skipped, so root and non-root
            // records alike may yield an artifact event.
            ArtifactBase artifact = lifecycleCommonPrivateApi.getArtifactAsAdmin(governanceRecord.getArtifactUuid(), ArtifactPartSelector.ALL_PROPERTIES);
            createArtifactPromotedEvent(artifact, governanceRecord);

        } else {
            // Only root records produce promotion user events; for other records nothing happens.
            if (governanceRecord.isRoot()) {
                ArtifactBase rootArtifact = lifecycleCommonPrivateApi.getArtifactAsAdmin(governanceRecord.getArtifactUuid(), ArtifactPartSelector.ALL_PROPERTIES);
                createLifecycleUserEvent(eventType, rootArtifact);
            }
        }
    }

    // The source stage is taken from the visited-stage history, not from the governance record.
    private void createArtifactPromotedEvent(@NotNull ArtifactBase artifact, @NotNull GovernanceRecord governanceRecord) {
        if (!governanceRecord.isGoverned()) {
            return;
        }

        List<StageData> stageDatas = governanceApi.getVisitedStages(artifact.get_uuid());
        // A null or single-entry list leaves no earlier stage to name as the source.
        if (stageDatas == null || stageDatas.size() <= 1) {
            return; // there was promotion to the first stage, therefore there cannot be artifact user event
        }


        // The last entry is the stage just entered, so the one before it is the source: with
        // visited stages A, B, C the size is 3 and index 1 gives B.
        StageData stageData = stageDatas.get(stageDatas.size() - 2);
        Category fromStageCategory = stageData.getStage();

        try {
            ArtifactChangeEvent event = artifactChangeEventFactory.newEvent(ArtifactChangeEventType.ARTIFACT_PROMOTED, artifact);
            // With no current state the event is stored with whatever message the factory set.
            if (governanceRecord.getState() != null) {
                String toStage = governanceRecord.getState().getName();
                String fromStage = fromStageCategory.getName();
                String message = L10nLifecycle.getMessage("eventMessage.artifact.ARTIFACT_PROMOTED.verbose", new Object[]{event.getArtifactTypeName(), event.getArtifactName(), fromStage, toStage}).getString();
                // A verbose message over 255 characters is dropped rather than truncated, leaving
                // the factory message in place.
                if (message.length() <= 255) {
                    event.setMessage(message);
                }
            }
            userEventService.createEvent(event);

        } catch (RuntimeException e) {
            log.error(new L10nLifecycle("lifecycle.failed-to-create-user-event")
                    .arg(EventSource.ARTIFACT)
                    .arg(ArtifactChangeEventType.ARTIFACT_PROMOTED),
                    e);
        }
    }

    // NEXT_STAGE_SELECTED never reaches here; any type left unmapped keeps type null, so no event
    // is created.
    private void createLifecycleUserEvent(@NotNull LifecycleEventType eventType, @NotNull ArtifactBase rootArtifact) {
        LifecycleUserEventType type = null;
        if (LifecycleEventType.PROMOTION_STARTED.equals(eventType)) {
            type = LifecycleUserEventType.APPROVAL_REQUEST_CREATED;
        } else if (LifecycleEventType.PROMOTION_FINISHED.equals(eventType)) {
            type = LifecycleUserEventType.APPROVAL_REQUEST_APPROVED;
        } else if (LifecycleEventType.PROMOTION_CANCELLED.equals(eventType)) {
            type = LifecycleUserEventType.APPROVAL_REQUEST_CANCELLED;
        } else if (LifecycleEventType.PROMOTION_FAILED.equals(eventType)) {
            // A failed promotion is reported only when at least one fail reason is a validation
            // failure; other failures create no event.
            if (isValidationFailed(rootArtifact.get_uuid())) {
                type = LifecycleUserEventType.APPROVAL_REQUEST_VALIDATION_FAILED;
            }
        }
        if (type != null) {
            try {
                // The third factory argument is passed as null.
                LifecycleUserEvent event = lifecycleUserEventFactory.newEvent(type, rootArtifact, null);
                userEventService.createEvent(event);
            } catch (RuntimeException e) {
                log.error(new L10nLifecycle("lifecycle.failed-to-create-user-event")
                        .arg(EventSource.LIFECYCLE)
                        .arg(eventType),
                        e);
            }
        }
    }

    // Stops at the first VALIDATION_FAILED reason; an empty list returns false.
    private boolean isValidationFailed(@NotNull Uuid rootArtifactUuid) {
        boolean validationFailed = false;
        List<PromotionProblem> failReasons = promotionInfoApi.getFailedPromotionReasons(rootArtifactUuid);
        for (PromotionProblem failReason : failReasons) {
            if (PromotionProblemType.VALIDATION_FAILED == failReason.getType()) {
                validationFailed = true;
                break;
            }
        }
        return validationFailed;
    }
}
