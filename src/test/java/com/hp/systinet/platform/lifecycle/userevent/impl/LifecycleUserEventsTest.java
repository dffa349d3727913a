/*
 * Builds lifecycle user events about governance trees and reads them back through the
 * activity-feed data source. Each test publishes its own process with voters of user, group or
 * role kind and governs services under it. It then triggers approval actions or calls the event
 * factory directly. The tests check who receives an event, which artifacts and domains it names,
 * and how its message is built and cut to 255 characters. They also check what the feed shows each
 * logged-in user, and how the feed lists columns, filters and sorts.
 */
package com.hp.systinet.platform.lifecycle.userevent.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordGroup;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordRole;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventsTestSupport;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEvent;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEventFactory;
import com.hp.systinet.platform.lifecycle.userevent.LifecycleUserEventType;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.sc.datasource.ColumnMetadata;
import com.hp.systinet.sc.datasource.ColumnValue;
import com.hp.systinet.sc.datasource.Order;
import com.hp.systinet.sc.datasource.ResultRow;
import com.hp.systinet.sc.datasource.filter.PropertyFilterDescriptor;
import com.hp.systinet.security.role.Principal;
import com.hp.systinet.userevent.PrincipalType;
import com.hp.systinet.userevent.Recipient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.hp.systinet.localization.LocalizedRuntimeException;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Job 40: lifecycle user events about a governance tree, and the activity feed that lists them.
 */
public class LifecycleUserEventsTest extends LifecycleEventsTestSupport {

    /**
     * Domain ids the recipients are expected to carry: users and groups sit in the top-level
     * domain, roles in the default domain.
     */
    private static final String TOP = "topLevelDomain";
    private static final String DEFAULT = "defaultDomain";

    @Autowired
    private LifecycleUserEventFactory factory;
    @Autowired
    private LifecycleUserEventDataSourceImpl feed;

    @Test
    public void approvalRequestReachesTheFeedOfItsRecipients() {
        // A process whose stage has one user voter, so that user should see the approval request
        // in the feed.
        GovernanceProcess process = publishProcess(voter(new ApprovalStateDataRecordUser(), "bob"));
        login("alice");
        ArtifactBase service = governedService(process, "Feed service", "Feed WS");

        // Starting the approval produces the APPROVAL_REQUEST_CREATED event that the voter's feed
        // then lists.
        manageApprovalApi.startApproval(record(service));

        login("bob");
        // Filters the feed by root artifact name with no ordering. One row is expected, carrying
        // codes, display names and the composed message.
        List<ResultRow> rows = feed.getData(byName("Feed service"), null, 0, 0);
        assertEquals(1, rows.size());
        Map<String, Object> row = rows.get(0).getValues();
        assertEquals("APPROVAL_REQUEST_CREATED", row.get("eventTypeCode"));
        assertEquals("Approval requested", row.get("eventTypeName"));
        assertEquals("Alice Archer", row.get("actorName"));
        assertEquals("Alice Archer requested approval of Feed service.", row.get("message"));
        assertEquals(service.get_uuid().toString(), row.get("rootArtifactUuid"));
        assertEquals("businessServiceArtifact", row.get("rootArtifactTypeId"));
        assertEquals("Business Service", row.get("rootArtifactTypeName"));
        // A user who is neither actor, owner nor voter gets an empty count for the same filter.
        login("dave");
        assertEquals(0, feed.getCount(byName("Feed service")));
    }

    /** The actor, the owners of the tree (a role in the artifact's domain) and the root stage's voters. */
    @Test
    public void recipientsAreActorOwnersAndVoters() {
        // One voter of each principal kind, so the recipient set must hold a user, a group and a
        // role taken from the stage.
        GovernanceProcess process = publishProcess(voter(new ApprovalStateDataRecordUser(), "bob"),
                voter(new ApprovalStateDataRecordGroup(), "architects"), voter(new ApprovalStateDataRecordRole(), "Shared"));
        // One tree member is owned by the admin, and another has its ownership moved to the
        // Provider role. Both owners should then be recipients of events on the root.
        loginAsAdmin();
        ArtifactBase adminService = artifact("webServiceArtifact", "Admin WS", null);
        logout();
        login("alice");
        ArtifactBase roleService = artifact("webServiceArtifact", "Role WS", null);
        // The root relates to both services under "services", so they form the governed tree with
        // it.
        ArtifactBase root = artifact("businessServiceArtifact", "Owned", "services", adminService, roleService);
        manageGovernanceApi.governArtifact(root.get_uuid(), process.getId());
        repositoryService.changeDataOwnership(Arrays.asList(roleService.get_uuid()),
                Principal.getRolePrincipal("Provider").getEncodedId());
        // The event is built while another user is logged in, which makes that user the actor and
        // a recipient.
        login("carol");

        LifecycleUserEvent event = factory.newEvent(LifecycleUserEventType.APPROVAL_REQUEST_PROCESSED, root, "Fine");

        // Seven recipients: the actor, the owners (root creator, admin, Provider role) and the
        // three voters. A set is compared, so order does not matter.
        assertEquals(new HashSet<Recipient>(Arrays.asList(
                new Recipient("carol", PrincipalType.USER, TOP), new Recipient("alice", PrincipalType.USER, TOP),
                new Recipient("systinet:admin", PrincipalType.USER, TOP), new Recipient("Provider", PrincipalType.ROLE, DEFAULT),
                new Recipient("bob", PrincipalType.USER, TOP), new Recipient("architects", PrincipalType.GROUP, TOP),
                new Recipient("Shared", PrincipalType.ROLE, DEFAULT))), event.getRecipients());
        // The event lists the uuids of every artifact in the tree, not just the root.
        assertEquals(new HashSet<String>(Arrays.asList(root.get_uuid().toString(), adminService.get_uuid().toString(),
                roleService.get_uuid().toString())), event.getArtifactUuids());
        assertEquals(Collections.singleton(DEFAULT), event.getDomainIds());
        assertEquals(root.get_uuid().toString(), event.getLinkParam1());
        assertEquals("lifecycle", event.getSourceId());
        // The message joins actor, action, root name and, after ". ", the comment.
        assertEquals("Carol Carter approved the approval request of Owned. Fine", event.getMessage());
    }

    /** Over 255 characters, name and comment (if any) are cut alike and marked with an ellipsis; no name is a blank. */
    @Test
    public void messagesFitIn255Characters() {
        GovernanceProcess process = publishProcess();
        login("alice");
        String name = StringUtils.repeat("n", 300);
        String comment = StringUtils.repeat("c", 300);
        ArtifactBase longName = governedService(process, name);
        ArtifactBase noName = governedService(process, null);
        login("carol");

        String message = factory.newEvent(LifecycleUserEventType.APPROVAL_REQUEST_DENIED, longName, comment).getMessage();
        LifecycleUserEvent nameless = factory.newEvent(LifecycleUserEventType.APPROVAL_REQUEST_DENIED, noName, null);

        // The message text with an empty name and no comment, 46 characters long.
        String fixed = "Carol Carter denied the approval request of . ";
        // Space left after the fixed text and two three-character ellipses is split evenly between
        // name and comment. Worked number: (255 - 46 - 6) / 2 = 101 characters each, giving a
        // 254-character message.
        int kept = (255 - fixed.length() - 2 * "...".length()) / 2;
        assertEquals("Carol Carter denied the approval request of " + name.substring(0, kept) + "..." + ". "
                + comment.substring(0, kept) + "...", message);
        assertTrue(message.length() <= 255);
        // Without a comment, the message ends right after ". " and the name is cut to the same
        // length as before.
        assertEquals(message.substring(0, message.indexOf(". ") + 2),
                factory.newEvent(LifecycleUserEventType.APPROVAL_REQUEST_DENIED, longName, null).getMessage());
        // An artifact with no name is shown as a single blank, and its message equals the fixed
        // text.
        assertEquals(" ", nameless.getRootArtifactName());
        assertEquals(fixed, nameless.getMessage());
    }

    /** A root gone from the repository gives an event with only its actor; one without a type none. */
    @Test
    public void deletedOrUntypedRoots() {
        login("alice");
        ArtifactBase deleted = governedService(publishProcess(), "Deleted");
        // Once the root is deleted, the event still records its actor and type code. It has no
        // message, no root uuid and no recipients.
        repositoryService.deleteArtifact(deleted.get_uuid());
        LifecycleUserEvent event = factory.newEvent(LifecycleUserEventType.APPROVAL_REQUEST_CREATED, deleted, null);
        assertEquals("alice", event.getActor().getId());
        assertEquals("APPROVAL_REQUEST_CREATED", event.getEventTypeCode());
        assertNull(event.getMessage());
        assertNull(event.getRootArtifactUuid());
        assertTrue(event.getRecipients().isEmpty());

        ArtifactBase untyped = governedService(publishProcess(), "Untyped");
        // Clearing the artifact's type makes the factory refuse to build the event, throwing a
        // LocalizedRuntimeException.
        untyped.set_artifactSdmName(null);
        try {
            factory.newEvent(LifecycleUserEventType.APPROVAL_REQUEST_CREATED, untyped, null);
            fail();
        } catch (LocalizedRuntimeException e) {
            assertEquals("The lifecycle user event cannot be created: the root artifact has no type.", e.getMessage());
        }
    }

    /** The feed offers the event types and the concrete artifact types, filters and sorts by them. */
    @Test
    public void feedFiltersAndSortsByTypeAndRootName() {
        GovernanceProcess process = publishProcess(voter(new ApprovalStateDataRecordUser(), "bob"));
        login("alice");
        ArtifactBase beta = governedService(process, "Sorted beta");
        ArtifactBase alpha = governedService(process, "Sorted alpha");
        // Two approval requests and one cancellation give three events, of which two are requests
        // and one is a cancellation.
        manageApprovalApi.startApproval(record(beta));
        manageApprovalApi.startApproval(record(alpha));
        manageApprovalApi.cancelApproval(record(alpha));

        // A TreeMap keeps the column ids sorted, so the key set prints alphabetically for the
        // comparison.
        Map<String, List<ColumnValue>> columns = new TreeMap<String, List<ColumnValue>>();
        for (ColumnMetadata column : feed.getColumnMetadata()) {
            columns.put(column.getColumnId(), column.getPossibleValues());
        }
        assertEquals("[actorName, eventDate, eventTypeCode, eventTypeName, message, rootArtifactName, "
                + "rootArtifactTypeId, rootArtifactTypeName, sourceName]", columns.keySet().toString());
        assertEquals("[Approval requested, Approval granted, Approval request cancelled, Approval denied, Approval vote, "
                + "Approval failed on validation]", labels(columns.get("eventTypeCode")));
        assertEquals("[Business Service, Documentation, Endpoint, Taxonomy, Web Service]", labels(columns.get("rootArtifactTypeId")));

        // The lower-case name value is expected to match both "Sorted" roots. The type and
        // event-code filters are added to it.
        List<PropertyFilterDescriptor> filters = new ArrayList<PropertyFilterDescriptor>(byName("sorted"));
        filters.add(new PropertyFilterDescriptor("rootArtifactTypeId", "businessServiceArtifact"));
        filters.add(new PropertyFilterDescriptor("eventTypeCode", "APPROVAL_REQUEST_CREATED"));
        // Ascending by root name puts alpha before beta, even though beta's request was made
        // first.
        List<ResultRow> rows = feed.getData(filters, new Order("rootArtifactName", Order.Direction.ASCENDING), 0, 0);
        assertEquals("Sorted alpha", rows.get(0).getValue("rootArtifactName"));
        assertEquals("Sorted beta", rows.get(1).getValue("rootArtifactName"));
        assertEquals(2, rows.size());
        // Index 2 is the event-code filter. Switching it to cancellation leaves only the one
        // cancelled request.
        filters.set(2, new PropertyFilterDescriptor("eventTypeCode", "APPROVAL_REQUEST_CANCELLED"));
        assertEquals(1, feed.getCount(filters));
    }

    private static List<PropertyFilterDescriptor> byName(String name) {
        return Collections.singletonList(new PropertyFilterDescriptor("rootArtifactName", name));
    }

    /**
     * Collects the labels in the order the column offers them. The list's toString gives the
     * bracketed form the assertions compare against.
     */
    private static String labels(List<ColumnValue> values) {
        List<String> labels = new ArrayList<String>();
        for (ColumnValue value : values) {
            labels.add(value.getLabel());
        }
        return labels.toString();
    }
}
