/*
 * Tests the mails sent to a stage's voters when a promotion of a governance tree changes state,
 * read from the test mail server of LifecycleEventsTestSupport by recipient. Each test starts with
 * empty mailboxes, publishes a process with voters, requests approval as alice and compares the
 * subjects and bodies of the mails. It also covers cases where nothing is sent: no voters,
 * notifications disabled in the call context, or the notifier's notifyApprovers field switched
 * off. Further cases are a stopped mail server, promotions held by a pending policy validation,
 * and the promotion and requirements property resolvers, queried through a proxy MessageContext.
 */
package com.hp.systinet.platform.lifecycle.pushnotification.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordGroup;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.callcontext.CallContext;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListener;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListenerManager;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventType;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventsTestSupport;
import com.hp.systinet.platform.lifecycle.pushnotification.NotificationConstants;
import com.hp.systinet.platform.lifecycle.pushnotification.lifecyclerequirements.LifecycleRequirements;
import com.hp.systinet.platform.lifecycle.pushnotification.lifecyclerequirements.LifecycleRequirementsPropertyResolver;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEvent;
import com.hp.systinet.platform.lifecycle.validation.ValidationDefinitionData;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.pushnotification.api.MessageContext;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.repository.util.PropertiesUtil;
import com.icegreen.greenmail.util.GreenMailUtil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang.StringUtils;
import org.junit.Before;
import org.junit.Test;
import org.springframework.aop.framework.Advised;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.util.ReflectionTestUtils;
import org.systinet.policy.client.model.ResultCode;

/**
 * Job 39: mails about promotions of governance trees, to the voters of the stage.
 */
public class PromotionNotificationTest extends LifecycleEventsTestSupport {

    /**
     * bob's mailbox as a user voter. Mails for the group architects arrive at carol's address.
     */
    private static final String BOB = "bob@example.com";

    @Autowired
    private LifecycleEventListenerManager eventListenerManager;
    @Autowired
    private CallContext callContext;
    /**
     * The Spring bean sending the promotion mails. One test unwraps its AOP proxy to toggle the
     * notifyApprovers field.
     */
    @Autowired
    @Qualifier("lifecycle.notifyPromotionStateChangeEvent")
    private LifecycleEventListener notifier;
    @Autowired
    private PromotionPropertyResolver promotionResolver;
    @Autowired
    private LifecycleRequirementsPropertyResolver requirementsResolver;

    /**
     * Also called in the middle of tests, so later checks see only the mails caused by the next
     * action.
     */
    @Before
    public void noMails() throws Exception {
        mailServer.purgeEmailFromAllMailboxes();
    }

    @Test
    public void approvalRequestMailsTheVotersAboutTheTree() throws Exception {
        // Both kinds of voter are tested: a user and a group.
        GovernanceProcess process = publishProcess(voter(new ApprovalStateDataRecordUser(), "bob"),
                voter(new ApprovalStateDataRecordGroup(), "architects"));
        login("alice");
        // A business service with a web service below it, which the mails list as "Other artifacts
        // of the tree".
        ArtifactBase service = governedService(process, "Billing", "Billing WS");

        manageApprovalApi.startApproval(record(service));

        // Each voter receives the status mail first and then the request mail, joined by " | ".
        for (String voter : new String[]{BOB, "carol@example.com"}) {
            assertEquals("Approval of Billing in stage Development: Voting | Approval requested: Billing in stage Development",
                    subjects(voter));
        }
        // Two mails per voter.
        assertEquals(4, mailServer.getReceivedMessages().length);
        // Index 0 is the status mail. Voters waiting are listed in name order: architects, then
        // bob.
        String status = body("carol@example.com", 0);
        assertTrue(status, status.startsWith("Dear architects,\nthe approval of Billing in stage Development, requested by alice on "));
        assertTrue(status, status.contains(", is Voting.\nArtifacts: Billing\nOther artifacts of the tree: Billing WS\n"
                + "Approved by: \nWaiting for: architects, bob\n"));
        // Index 1 is the request mail, ending with a link to the artifact's lifecycle page.
        String request = body(BOB, 1);
        assertTrue(request, request.startsWith("Dear bob,\nalice asks you on "));
        assertTrue(request, request.contains(" to approve Billing in stage Development.\nArtifacts to approve: Billing\n"
                + "Other artifacts of the tree: Billing WS\nWaiting for: architects, bob\n\n"
                + "Stage details: http://localhost:8080/ui/artifact/" + service.get_uuid() + "/lifecycle"));
    }

    @Test
    public void finishedPromotionMailsTheStatusWithTheComments() throws Exception {
        GovernanceProcess process = publishProcess(voter(new ApprovalStateDataRecordUser(), "bob"));
        login("alice");
        ArtifactBase service = governedService(process, "Orders");
        manageApprovalApi.startApproval(record(service));
        // Drops the request mails so only the mail caused by the vote is checked.
        noMails();

        vote("bob", service, true, "Looks good");

        assertEquals("Approval of Orders in stage Development: Approved", subjects(BOB));
        String body = body(BOB, 0);
        assertTrue(body, body.contains(", is Approved.\n"));
        // Approvals show as (voter, comment). An empty rejection leaves an empty name and comment
        // with a space between them, hence the two spaces.
        assertTrue(body, body.contains("Approved by: (bob, Looks good)\nWaiting for: \nRejected by:  \nCancelled by: \n"));
    }

    @Test
    public void stoppedPromotionsNameWhoStoppedThem() throws Exception {
        GovernanceProcess process = publishProcess(voter(new ApprovalStateDataRecordUser(), "bob"));
        login("alice");
        ArtifactBase service = governedService(process, "Payments");
        manageApprovalApi.startApproval(record(service));
        noMails();

        // A rejecting vote ends the promotion, and the mail names the voter and the comment.
        vote("bob", service, false, "Not ready");
        assertEquals("Approval of Payments in stage Development: Rejected", subjects(BOB));
        assertTrue(body(BOB, 0), body(BOB, 0).contains("\nRejected by: bob Not ready\nCancelled by: \n"));

        // Requesting again and then cancelling produces an "In Progress" status mail naming alice
        // as the canceller.
        manageApprovalApi.startApproval(record(service));
        noMails();
        manageApprovalApi.cancelApproval(record(service));
        assertEquals("Approval of Payments in stage Development: In Progress", subjects(BOB));
        assertTrue(body(BOB, 0), body(BOB, 0).contains("\nRejected by:  \nCancelled by: alice\n"));
    }

    /** Nothing is sent for a promotion that needs no vote, nor while notifications are switched off. */
    @Test
    public void noMailWithoutApprovalOrWhenSwitchedOff() throws Exception {
        login("alice");
        // A process with no voters approves at once, which is confirmed by the last approved
        // stage, and sends no mail.
        ArtifactBase atOnce = governedService(publishProcess(), "Instant");
        manageApprovalApi.startApproval(record(atOnce));
        assertEquals(DEVELOPMENT, record(atOnce).getLastApprovedState());

        ArtifactBase silent = governedService(publishProcess(voter(new ApprovalStateDataRecordUser(), "bob")), "Silent");
        // The call context flag silences the request. It is removed in finally so later calls
        // notify again.
        callContext.put("callcontext.lifecycle.notification.disabled", Boolean.TRUE);
        try {
            manageApprovalApi.startApproval(record(silent));
        } finally {
            callContext.remove("callcontext.lifecycle.notification.disabled");
        }
        // Silencing the mails does not stop the promotion.
        assertTrue(record(silent).getInTransition());
        assertEquals(0, mailServer.getReceivedMessages().length);

        // The field lives on the bean behind the Spring proxy, so the proxy is unwrapped. The
        // field is reset in finally because the bean is shared by later tests.
        Object target = ((Advised) notifier).getTargetSource().getTarget();
        ReflectionTestUtils.setField(target, "notifyApprovers", Boolean.FALSE);
        try {
            manageApprovalApi.cancelApproval(record(silent));
            // Clears the mails of the cancel so only those of the new request are counted.
            noMails();
            manageApprovalApi.startApproval(record(silent));
        } finally {
            ReflectionTestUtils.setField(target, "notifyApprovers", Boolean.TRUE);
        }
        // With notifyApprovers off, the "Approval requested" mail is dropped while the status mail
        // is still sent.
        assertEquals("Approval of Silent in stage Development: Voting", subjects(BOB));
    }

    /** A failing mail server does not stop the promotion. */
    @Test
    public void mailServerFailureIsOnlyLogged() throws Exception {
        GovernanceProcess process = publishProcess(voter(new ApprovalStateDataRecordUser(), "bob"));
        login("alice");
        ArtifactBase service = governedService(process, "Unsent");
        // The server is started again in finally so later tests have one.
        mailServer.stop();
        try {
            manageApprovalApi.startApproval(record(service));
        } finally {
            startMailServer();
        }
        // The failed send leaves the promotion waiting for votes.
        assertTrue(record(service).getInTransition());
    }

    /** While a validation is pending, the approval request waits for the policy manager's result. */
    @Test
    public void approvalRequestFollowsPassedValidation() throws Exception {
        // The policy result is reported, but canPromote is not yet set, so the request is held.
        ArtifactBase service = serviceWithValidation("Validated", ResultCode.COMPLIANT);
        manageApprovalApi.startApproval(record(service));
        // Nothing is mailed while the validation is pending.
        assertEquals(0, mailServer.getReceivedMessages().length);

        ValidationRuntimeData validation = validationOf(service);
        validation.setCanPromote(true);
        governanceApi.saveOrUpdateGovernanceData(validation);
        // Marking the validation promotable and firing PROMOTION_POLICIES_VALIDATED releases the
        // request, and both usual mails follow.
        eventListenerManager.callEventListeners(LifecycleEventType.PROMOTION_POLICIES_VALIDATED, record(service));

        assertEquals("Approval of Validated in stage Development: Voting | Approval requested: Validated in stage Development",
                subjects(BOB));
    }

    /** A promotion failed by validation mails the failed policies (and says so as a user event). */
    @Test
    public void failedValidationMailsTheFailedPolicies() throws Exception {
        ArtifactBase service = serviceWithValidation("Invalid", ResultCode.NOT_COMPLIANT);
        manageApprovalApi.startApproval(record(service));

        // Failing the promotion while the policy result is NOT_COMPLIANT produces the
        // validation-failed mail.
        manageApprovalApi.approvalFailed(record(service));

        assertEquals("Approval of Invalid in stage Development: validation failed", subjects(BOB));
        // The definition's policy uuid was freshly generated and names no stored policy, so the
        // mail lists it as "(deleted policy)".
        assertTrue(body(BOB, 0), body(BOB, 0).contains(", did not pass its validations.\n"
                + "Failed validations: (deleted policy)\nArtifacts: Invalid\n"));
        List<LifecycleUserEvent> events = userEvents(LifecycleUserEvent.class, service);
        // The newest user event about the service records the validation failure.
        assertEquals("APPROVAL_REQUEST_VALIDATION_FAILED", events.get(events.size() - 1).getEventTypeCode());
    }

    /** Requirements as of a time during a promotion name the vote that rejected it. */
    @Test
    public void requirementsDuringARejectedPromotionNameTheRejection() throws Exception {
        login("alice");
        ArtifactBase service = governedService(publishProcess(voter(new ApprovalStateDataRecordUser(), "bob")), "Refused");
        manageApprovalApi.startApproval(record(service));
        // The two sleeps put the sampled millisecond time strictly after the request and before
        // the vote, so it falls inside the promotion.
        Thread.sleep(10);
        String during = String.valueOf(System.currentTimeMillis());
        Thread.sleep(10);
        vote("bob", service, false, "Not ready");
        // LIFECYCLE_DATE is passed as the time in milliseconds, as a string.
        LifecycleRequirements requirements = (LifecycleRequirements) requirementsResolver.getScLifecycleRequirements(
                context(service, Collections.singletonMap(NotificationConstants.LIFECYCLE_DATE, during)));
        assertEquals("Not ready", requirements.getApproval().getResponseDescription());
    }

    /** A recorded vote whose response is still unset neither approves nor rejects, nor stops a cancel. */
    @Test
    public void unsetVoteNeitherApprovesNorRejects() throws Exception {
        login("alice");
        ArtifactBase service = governedService(publishProcess(voter(new ApprovalStateDataRecordUser(), "bob")), "Unset");
        manageApprovalApi.startApproval(record(service));
        ApprovalData approval = votingApi.getApprovalData(service.get_uuid(), record(service).getPromotionUuid()).get(0);
        // A response carrying only a user name, with no yes or no and no date.
        ApprovalResponse unset = new ApprovalResponse();
        unset.setUserName("bob");
        approval.getResponses().add(unset);
        governanceApi.saveOrUpdateGovernanceData(approval);
        LifecycleRequirements requirements = (LifecycleRequirements) requirementsResolver.getScLifecycleRequirements(
                context(service, Collections.<String, Object>emptyMap()));
        // The unset response is not listed as a user vote, and it names no rejecting voter.
        assertTrue(requirements.getUserVotersEntries().isEmpty());
        assertNull(requirements.getRejectingVoter().getUserName());

        noMails();
        // The unset response does not block the cancel, and its status mail is still sent.
        manageApprovalApi.cancelApproval(record(service));
        assertEquals("Approval of Unset in stage Development: In Progress", subjects(BOB));
    }

    /** Without data, no artifacts are the current user's. */
    @Test
    public void noArtifactsForTheUserWithoutData() {
        // A context with null data.
        assertTrue(promotionResolver.getArtifactsForCurrentUser(context(null, Collections.<String, Object>emptyMap())).isEmpty());
    }

    /** A message context about the data with the runtime properties, created now. */
    private MessageContext context(Object data, Map<String, ?> properties) {
        // Only the four methods the resolvers need are answered. Every other method of the proxy
        // returns null, and the creation date is the time of the call.
        return (MessageContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MessageContext.class},
                (proxy, method, args) -> method.getName().equals("getDataObject") ? data
                        : method.getName().equals("containsRuntimeProperty") ? properties.containsKey(args[0])
                        : method.getName().equals("getRuntimeProperty") ? properties.get(args[0])
                        : method.getName().equals("getNotificationCreatedDate") ? new Date() : null);
    }

    /**
     * A service (of alice, who stays logged in) in a stage with voter bob and a required policy
     * validation whose result the policy manager has reported.
     */
    private ArtifactBase serviceWithValidation(String name, ResultCode result) {
        ValidationDefinitionData definition = new ValidationDefinitionData();
        // A freshly generated policy uuid, applied to business services.
        definition.setTechnicalPolicyUuid(PropertiesUtil.newUuid());
        definition.getArtifactTypes().add(new ArtifactType("businessServiceArtifact", null));
        GovernanceProcess process = publishProcess(
                Collections.singletonList(voter(new ApprovalStateDataRecordUser(), "bob")), definition);
        login("alice");
        ArtifactBase service = governedService(process, name);
        ValidationRuntimeData validation = validationOf(service);
        // Lets the promotion start, with the policy manager's result stored as the ordinal of the
        // ResultCode.
        validation.setCanStartPromotion(true);
        validation.setLastValidationStatus(result.ordinal());
        governanceApi.saveOrUpdateGovernanceData(validation);
        return service;
    }

    /**
     * Before a promotion the runtime data is looked up by stage (Development), and once one runs,
     * by its promotion uuid. The first entry is taken.
     */
    private ValidationRuntimeData validationOf(ArtifactBase artifact) {
        Uuid promotion = record(artifact).getPromotionUuid();
        return (promotion == null
                ? governanceApi.getRuntimeData(artifact.get_uuid(), DEVELOPMENT, ValidationRuntimeData.class)
                : governanceApi.getRuntimeData(artifact.get_uuid(), promotion, ValidationRuntimeData.class)).get(0);
    }

    /**
     * Subjects in the order received, joined by " | ". The result is an empty string when no mail
     * has arrived.
     */
    private String subjects(String address) throws MessagingException {
        List<String> subjects = new ArrayList<String>();
        for (MimeMessage mail : mailServer.getReceivedMessagesForDomain(address)) {
            subjects.add(mail.getSubject());
        }
        return StringUtils.join(subjects, " | ");
    }

    private String body(String address, int index) {
        // Line ends are normalised so the expected bodies can use "\n".
        return GreenMailUtil.getBody(mailServer.getReceivedMessagesForDomain(address)[index]).replace("\r\n", "\n");
    }
}
