/*
 * Builds one governed service, gets it approved, then changes it twice: a new description, and a
 * relation to a service created after approval. The tests then check that each reader gives the
 * revision and relations as they were at approval, not the current ones. Those readers are the
 * slice resolver, the revision resolver, the query decorator and the slices API. The fixture lives
 * in static fields, so all test methods share it. The timestamps taken between the setup steps let
 * the tests ask about the time before governance and the time before approval.
 */
package com.hp.systinet.platform.lifecycle.slices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.systinet.platform.lifecycle.GovernedTestSupport;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceProcessHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceSlicesApi;
import com.hp.systinet.repository.command.UpdateCommand;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.slices.LifecycleSliceResolver;
import com.hp.systinet.security.auth.SecurityContext;
import com.hp.systinet.security.auth.SecurityContextImpl;
import com.systinet.platform.RevisionHolder;
import com.systinet.platform.rdbms.runtime.impl.AclManager;
import com.systinet.platform.search.query.FilteredGeneratedSqlQuery;
import com.systinet.platform.security.Permission;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * The last approved revision of artifacts and their relations, now or as of a time (job 43).
 * One tree is approved at revision 2 and changed afterwards (a new description, a new relation).
 */
public class GovernanceSlicesTest extends GovernedTestSupport {

    @Autowired
    private GovernanceSlicesApi slicesApi;
    @Autowired
    private LifecycleSliceResolver sliceResolver;
    @Autowired
    private ApprovalRevisionResolver revisionResolver;
    @Autowired
    private ApprovalQueryDecorator decorator;
    @Autowired
    private DataSource dataSource;
    @Autowired
    private SessionFactory sessionFactory;

    /**
     * Static so the values outlive each test instance, since JUnit 4 builds a new instance for
     * every test method. Each date falls strictly between two setup steps because of pause.
     */
    private static Date beforeGovernance, beforeApproval;
    /**
     * approved is the governed tree's root. lateService is the target of the relation added only
     * after approval, so approved-revision queries must leave it out.
     */
    private static Uuid approved, lateService;
    /**
     * Revision reported as last approved when approval was requested. The later updates push the
     * current revision past it.
     */
    private static int approvedRevision;

    @Before
    public void approvedThenChanged() throws Exception {
        // Builds the fixture only on the first test. Later tests find approved already set and
        // reuse the same artifacts and dates.
        if (approved != null) {
            return;
        }
        // Taken before the service is governed, so queries at this time expect no approval
        // revision at all (null).
        beforeGovernance = pause();
        approved = governedService("Approved", publish(newProcess("Slices", "development", "testing")));
        // Falls after governing but before approval, where the resolver is expected to answer -1
        // (governed, nothing approved yet).
        beforeApproval = pause();
        approvedRevision = requestApproval("alice", approved).getLastApprovedRevision();
        login("alice");
        // Re-reads the artifact so the update starts from the approved revision. Saving the new
        // description makes a revision newer than approvedRevision.
        ArtifactBase a = repositoryService.getArtifact(approved);
        a.setDescription("changed after approval");
        repositoryService.updateArtifact(new UpdateCommand(a, false));
        lateService = create("webServiceArtifact", "Late WS");
        // Fetched again because the previous update made a newer revision. The added relation
        // lands in yet another revision after the approved one.
        a = repositoryService.getArtifact(approved);
        a.addRelation("services", lateService);
        repositoryService.updateArtifact(new UpdateCommand(a, false));
        logout();
    }

    /**
     * Sleeps 10 ms on both sides of taking the time, so the returned date differs from the
     * timestamps of whatever happens just before and just after.
     */
    private static Date pause() throws InterruptedException {
        Thread.sleep(10);
        Date now = new Date();
        Thread.sleep(10);
        return now;
    }

    private ArtifactBase current() {
        return repositoryService.getArtifact(approved);
    }

    /**
     * A holder carrying the "lastApproved" flag in its extra parameters. A bare RevisionHolder has
     * no flag and is used as the contrast case.
     */
    private static RevisionHolder lastApproved() {
        RevisionHolder holder = new RevisionHolder();
        holder.additionalParams.put("lastApproved", Boolean.TRUE);
        return holder;
    }

    @Test
    public void lastApprovedRevisionStaysWhileTheArtifactChanges() {
        login("alice");
        ArtifactBase a = current();
        // Two updates after approval guarantee the current revision is above the approved one.
        assertTrue(a.get_revision() > approvedRevision);
        // Null revision and null time mean "now", which should still give the approved revision
        // despite the later changes.
        assertEquals(Integer.valueOf(approvedRevision), sliceResolver.resolveApprovalRevision(approved, null, null));
        assertEquals(approvedRevision, revisionResolver.resolveRevision(lastApproved(), a.get_path()));
        // Without the lastApproved flag the revision resolver answers 0 instead of a revision.
        assertEquals(0, revisionResolver.resolveRevision(new RevisionHolder(), a.get_path()));
    }

    @Test
    public void revisionAsOfTimeOrRevision() {
        login("alice");
        Uuid never = governedService("Never approved", publish(newProcess("Other", "development")));
        Uuid free = create("webServiceArtifact", "Free");
        // A governed artifact that was never approved gives -1, and an ungoverned artifact created
        // once gives revision 1.
        assertEquals(Integer.valueOf(-1), sliceResolver.resolveApprovalRevision(never, null, null));
        assertEquals(Integer.valueOf(1), sliceResolver.resolveApprovalRevision(free, null, null));
        assertNull(sliceResolver.resolveApprovalRevision(approved, null, beforeGovernance));
        assertEquals(Integer.valueOf(-1), sliceResolver.resolveApprovalRevision(approved, null, beforeApproval));
        // a revision stands for the time it was valid until
        assertEquals(Integer.valueOf(-1), sliceResolver.resolveApprovalRevision(approved, 1, null));
        // The current revision is valid until now, so it maps back to the revision approved before
        // it.
        assertEquals(Integer.valueOf(approvedRevision),
                sliceResolver.resolveApprovalRevision(approved, current().get_revision(), null));
    }

    @Test
    public void relationsOfTheApprovedRevisionLeaveOutLaterOnes() {
        login("alice");
        ArtifactBase a = current();
        // Restricts the relation entity to the relations of the approved revision, then projects
        // only targetUuid. Exactly one target is expected, and it is not the late service.
        DetachedCriteria criteria = sliceResolver.getAllRelationsApproval(DetachedCriteria.forEntityName("daoRelation"),
                a.get_localId(), a.get_revision(), null);
        List<?> targets = new HibernateTemplate(sessionFactory).findByCriteria(
                criteria.setProjection(Projections.property("targetUuid")));
        assertEquals(1, targets.size());
        assertFalse(lateService.equals(targets.get(0)));

        // The plain SQL from the revision resolver must agree with the Hibernate criteria. The
        // column comes back as TARGETUUID, upper-cased as in the row map.
        List<Map<String, Object>> rows = new JdbcTemplate(dataSource).queryForList(
                revisionResolver.getAllRelationsQuery(a.get_localId(), a.get_revision(), lastApproved()));
        assertEquals(1, rows.size());
        assertEquals(targets.get(0).toString(), rows.get(0).get("TARGETUUID"));
        // A holder without the lastApproved flag yields no query at all.
        assertNull(revisionResolver.getAllRelationsQuery(a.get_localId(), a.get_revision(), new RevisionHolder()));
    }

    @Test
    public void decoratedQueryReadsTheApprovedRevisionRows() throws Exception {
        login("alice");
        SecurityContext ctx = SecurityContext.current();
        FilteredGeneratedSqlQuery query = new FilteredGeneratedSqlQuery(lastApproved(), "rs", ctx);
        // Combines the decorator's condition with the ACL read filter. postProcessQuery must then
        // make the query read the row of the approved revision.
        String sql = "SELECT rs.m_revision_number, rs.d_description FROM ry_resource rs WHERE rs.uuid = '" + approved
                + "' AND " + decorator.getCondition(query) + " AND "
                + AclManager.createResourceAccessFilter("rs", ctx, Permission.READ);
        List<Map<String, Object>> rows = new JdbcTemplate(dataSource).queryForList(decorator.postProcessQuery(sql, query));
        assertEquals(1, rows.size());
        assertEquals(approvedRevision, ((Number) rows.get(0).get("M_REVISION_NUMBER")).intValue());
        // The description was set only after approval, so the approved revision's row has none.
        assertNull(rows.get(0).get("D_DESCRIPTION"));

        // Without the flag the decorator adds no condition and returns the very same SQL string
        // instance.
        FilteredGeneratedSqlQuery plain = new FilteredGeneratedSqlQuery(new RevisionHolder(), "rs", ctx);
        assertNull(decorator.getCondition(plain));
        assertSame(sql, decorator.postProcessQuery(sql, plain));
    }

    /** The read filter of a user without roles is replaced whole, and the text after it stays. */
    @Test
    public void aclFilterOfAUserWithoutRolesIsReplacedWhole() throws Exception {
        // A context built straight from the user id, not through login, whose read filter is the
        // one the decorator has to replace.
        SecurityContext ctx = new SecurityContextImpl("alice");
        FilteredGeneratedSqlQuery query = new FilteredGeneratedSqlQuery(lastApproved(), "rs", ctx);
        // The ACL filter is glued to WHERE and to the following AND with no added spaces. The test
        // expects the rewritten query to still run and keep the trailing uuid condition.
        String sql = "SELECT rs.m_revision_number FROM ry_resource rs WHERE"
                + AclManager.createResourceAccessFilter("rs", ctx, Permission.READ) + "AND " + decorator.getCondition(query)
                + " AND rs.uuid = '" + approved + "'";
        List<Map<String, Object>> rows = new JdbcTemplate(dataSource).queryForList(decorator.postProcessQuery(sql, query));
        assertEquals(1, rows.size());
        assertEquals(approvedRevision, ((Number) rows.get(0).get("M_REVISION_NUMBER")).intValue());
    }

    @Test
    public void historyRecordsAsOfTime() {
        login("alice");
        Uuid free = create("webServiceArtifact", "Free");
        Date now = new Date();
        // Governed at the present time but not at the moment captured before governing.
        assertTrue(slicesApi.isGovernedInTime(approved, now));
        assertFalse(slicesApi.isGovernedInTime(approved, beforeGovernance));
        // Both uuids appear as keys (size 2), but the ungoverned artifact maps to null.
        Map<Uuid, GovernanceHistoryRecord> records = slicesApi.getGovernanceHistoryRecords(Arrays.asList(approved, free),
                now, "ApprovalHistoryRecord");
        assertEquals(2, records.size());
        assertEquals(approved, records.get(approved).getArtifactUuid());
        assertNull(records.get(free));

        // a second process record valid at the same time
        GovernanceProcessHistoryRecord overlap = new GovernanceProcessHistoryRecord();
        overlap.setArtifactUuid(approved);
        overlap.setValidFrom(beforeApproval);
        overlap.setValidTo(new Date(now.getTime() + 60000));
        manageGovernanceApi.saveOrUpdateGovernanceHistoryRecord(overlap);
        // With two process records valid at the same instant, the lookup must fail with a
        // LifecycleException naming the record type.
        try {
            slicesApi.getGovernanceHistoryRecords(Arrays.asList(approved), now, "GovernanceProcessHistoryRecord");
            fail();
        } catch (LifecycleException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("More than one GovernanceProcessHistoryRecord"));
        }
    }
}
