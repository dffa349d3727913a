/*
 * Provides Hibernate data access for manual tasks tied to artifact governance records, and for the
 * per-state task definitions (ManualTaskStateData) of a governance process. Simple lookups use
 * Criteria inside HibernateTemplate callbacks. The user-facing list and count methods instead
 * build HQL strings from three parts: a state and promotion filter, an assignee filter built from
 * the current SecurityContext (user name, groups, roles per domain), and the authorizer's
 * write-access filter on the joined artifact. The list methods then keep only tasks without a
 * promotionUuid when any exist, and fall back to all matches otherwise. The count methods return a
 * map with an entry for every requested root, defaulting to zero.
 */
package com.hp.systinet.platform.lifecycle.manualtask.dao;

import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.dao.selection.impl.PaginatedResultImpl;
import com.hp.systinet.persistence.spring.dao.hibernate.BasicHibernateDao;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskStateData;
import com.hp.systinet.platform.lifecycle.manualtask.TaskState;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.security.acl.Action;
import com.hp.systinet.security.acl.Authorizer;
import com.hp.systinet.security.acl.PrincipalCategory;
import com.hp.systinet.security.auth.SecurityContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateCallback;

/**
 * Implementation of the ManualTaskDao interface
 */
public class ManualTaskDaoImpl extends BasicHibernateDao implements ManualTaskDao {

    /**
     * Supplies the HQL fragment that limits joined artifacts to those the current user may WRITE;
     * every HQL query here appends it as its last condition.
     */
    @Autowired
    private Authorizer authorizer;

    /**
     * Returns tasks whose state equals their governance record's current state, with both
     * taxonomyURI and val compared, for records under the given root, ordered by task id.
     */
    public List<ManualTaskData> findManualTasksForTree(final Uuid rootArtifactUuid) {
        return (List<ManualTaskData>) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // The second createCriteria returns the governanceRecord subcriteria, so the
                // unqualified "rootArtifactUuid" and "state.*" below resolve against the record,
                // while the "task." prefix reaches back to the task alias.
                Criteria c = session.createCriteria(ManualTaskData.class, "task").createCriteria("governanceRecord")
                                .add(Restrictions.eq("rootArtifactUuid", rootArtifactUuid))
                                .add(Restrictions.eqProperty("state.taxonomyURI", "task.state.taxonomyURI"))
                                .add(Restrictions.eqProperty("state.val", "task.state.val"))
                                .addOrder(Order.asc("task.id"));
                return c.list();
            }
        });
    }

    /**
     * Finds tasks for one exact artifact (not a whole root tree) whose record is in the given
     * state and whose canStartPromotion and canPromote flags are both false and promotionUuid is
     * unset; results are sorted by task name.
     */
    public List<ManualTaskData> findNonApprovedTrackedManualTasks(final Uuid artifactUuid, final Category state) {
        return (List<ManualTaskData>) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // The flag, order and null checks come before createCriteria, so they apply to the
                // task; the two restrictions after it apply to the governance record.
                Criteria c = session.createCriteria(ManualTaskData.class, "task")
                                .add(Restrictions.eq("canStartPromotion", Boolean.FALSE))
                                .add(Restrictions.eq("canPromote", Boolean.FALSE))
                                .addOrder(Order.asc("name"))
                                .add(Restrictions.isNull("promotionUuid"))
                                .createCriteria("governanceRecord")
                                .add(Restrictions.eq("artifactUuid", artifactUuid))
                                .add(Restrictions.eq("state", state));
                return c.list();
            }
        });
    }

    /**
     * Unlike the one-argument overload, this compares the task's own state with the given category
     * rather than with the record's current state; state must be non-null because its getters are
     * called here.
     */
    public List<ManualTaskData> findManualTasksForTree(final Uuid rootArtifactUuid, final Category state) {
        return (List<ManualTaskData>) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria c = session.createCriteria(ManualTaskData.class, "task")
                                    .add(Restrictions.eq("state.taxonomyURI", state.getTaxonomyURI()))
                                    .add(Restrictions.eq("state.val", state.getVal()))
                                    .createCriteria("governanceRecord")
                                    .add(Restrictions.eq("rootArtifactUuid", rootArtifactUuid))
                                    .addOrder(Order.asc("task.order"));

                return c.list();
            }
        });
    }

    /**
     * HQL overload that adds assignee and write-access checks to the state, promotion and root
     * filters and returns results ordered by task.order. The left join keeps unassigned tasks, and
     * DISTINCT collapses the extra row the join yields for each assignee.
     */
    public List<ManualTaskData> findManualTasksForTree(final Uuid rootArtifactUuid, final TaskState state) {
        return (List<ManualTaskData>) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                StringBuilder builder = new StringBuilder();
                builder.append("SELECT DISTINCT task FROM ManualTaskData task left join task.assigneeSet assignee, artifactBase artifact  WHERE ");
                builder.append("artifact._uuid = task.governanceRecord.artifactUuid and ");
                builder.append("task.state = task.governanceRecord.state  AND ");
                // The promotion condition keeps a task in three cases: it has no promotionUuid; it
                // belongs to the record's current promotion; or the record has no current
                // promotion and the task belongs to the promotion of the artifact's most recent
                // ApprovalHistoryRecord (the one with the latest approvalStarted).
                builder.append("(task.promotionUuid is null OR task.governanceRecord.promotionUuid is not null AND task.promotionUuid = task.governanceRecord.promotionUuid OR ");
                builder.append("task.governanceRecord.promotionUuid is null AND  task.promotionUuid in");
                builder.append("(SELECT h.promotionUuid FROM ApprovalHistoryRecord h WHERE h.artifactUuid = artifact._uuid and h.approvalStarted = ");
                builder.append("(SELECT MAX(h.approvalStarted) FROM ApprovalHistoryRecord h WHERE h.artifactUuid = artifact._uuid))) and ");

                // TaskState.ALL adds no flag test. COMPLETED appends "canStartPromotion = true",
                // and any other state appends "= false", since the appended boolean is the result
                // of the equals check.
                if (!state.equals(TaskState.ALL)) {
                    builder.append("task.canStartPromotion = ").append(state.equals(TaskState.COMPLETED)).append(" and ");
                }
                // The root uuid goes into the query as its string form between single quotes.
                builder.append("task.governanceRecord.rootArtifactUuid = '").append(rootArtifactUuid).append("' and (");
                // Unassigned tasks pass. A task with assignees passes only if at least one
                // assignee matches the current user, one of the user's groups, or a role the user
                // holds in the artifact's domain.
                builder.append("task.assigneeSet is empty or task.assigneeSet is not empty and (").
                            append(generateAssigneeBoundQueryPart("assignee", "artifact")).append(")) and ");

                // Every earlier fragment ends in "and", so the access filter closes the WHERE
                // clause before the ORDER BY.
                builder.append(authorizer.createResourceAccessFilterInHql(SecurityContext.current(), "artifact._owner", "artifact._ownerLowerCase", "artifact._localId", "artifact._domainId", Action.WRITE));                
                builder.append(" Order by task.order ");
                List<ManualTaskData> list = session.createQuery(builder.toString()).list();

                // Prefers tasks without a promotionUuid. For example, three matches with
                // promotionUuid A, null and B return only the null one; if all three carry a uuid,
                // all three are returned.
                List<ManualTaskData> retainlist = new ArrayList<ManualTaskData>();
                for (ManualTaskData m : list) {
                    if (m.getPromotionUuid() == null) {
                        retainlist.add(m);
                    }
                }
                if (retainlist.size() == 0) {
                    retainlist = list;
                }
                return retainlist;
            }
        });
    }

    /**
     * Builds three OR-ed, parenthesized alternatives: a USER principal equal to the context's
     * name, a GROUP principal among the context's groups, and a ROLE principal matched per domain.
     * The caller wraps the whole result in its own parentheses.
     */
    private String generateAssigneeBoundQueryPart(String assigneeAlias, String artifactBaseAlias) {
        SecurityContext ctx = SecurityContext.current();
        StringBuilder sb = new StringBuilder("(").append(assigneeAlias);
        sb.append(".principalCategory='").append(PrincipalCategory.USER).append("' and ").append(assigneeAlias);
        sb.append(".principalName=").append(quote(ctx.getName(), true)).append(") or (");
        sb.append(assigneeAlias).append(".principalCategory='").append(PrincipalCategory.GROUP).append("' and ").append(assigneeAlias);
        sb.append(".principalName in ").append(collection2SelectList(ctx.getGroups())).append(") or (");
        sb.append(assigneeAlias).append(".principalCategory='").append(PrincipalCategory.ROLE).append("' and (");
        sb.append(generateDomainRoleQueryPart(ctx, artifactBaseAlias, assigneeAlias)).append("))");
        return sb.toString();
    }

    /**
     * Adds one "domain and role list" disjunct for each domain in the context's role map, joined
     * with "or"; a context without roles gets a condition that never holds.
     */
    private String generateDomainRoleQueryPart(SecurityContext ctx, String artifactBaseAlias, String assigneeAlias) {
        Map<String, Collection<String>> map = ctx.getAllRoles();
        // Starting with "1=0" keeps the caller's "(...)" around this part from being empty, which
        // would not parse as HQL.
        StringBuilder sb = new StringBuilder(map.isEmpty() ? "1=0" : "");
        boolean first = true;
        for (String domain : map.keySet()) {
            if (!first) {
                sb.append(" or ");
            }
            // Since "and" binds tighter than "or", each domain forms its own pair. For example,
            // roles {d1:[r1], d2:[r2,r3]} give "artifact._domainId = <d1> and
            // assignee.principalName in <r1> or artifact._domainId = <d2> and
            // assignee.principalName in <r2,r3>".
            sb.append(artifactBaseAlias).append("._domainId = ").append(quote(domain, true)).append(" and ").append(assigneeAlias);
            sb.append(".principalName in ").append(collection2SelectList(map.get(domain)));
            first = false;
        }
        return sb.toString();
    }

    /**
     * Runs the same HQL as the TaskState overload, but across all roots, ordered by task.id, on
     * getSession() rather than in a callback. It then applies the null-promotion preference
     * separately for each root and pages the result in memory.
     */
    public PaginatedResult<ManualTaskData> findAllManualTasks(TaskState state, Pagination pagination) {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT DISTINCT task FROM ManualTaskData task left join task.assigneeSet assignee, artifactBase artifact  WHERE ");
        builder.append("artifact._uuid = task.governanceRecord.artifactUuid and ");
        builder.append("task.state = task.governanceRecord.state AND ");
        builder.append("(task.promotionUuid is null OR task.governanceRecord.promotionUuid is not null AND task.promotionUuid = task.governanceRecord.promotionUuid OR ");
        builder.append("task.governanceRecord.promotionUuid is null AND  task.promotionUuid in");
        builder.append("(SELECT h.promotionUuid FROM ApprovalHistoryRecord h WHERE h.artifactUuid = artifact._uuid and h.approvalStarted = ");
        builder.append("(SELECT MAX(h.approvalStarted) FROM ApprovalHistoryRecord h WHERE h.artifactUuid = artifact._uuid))) and ");
        if (!state.equals(TaskState.ALL)) {
            builder.append("task.canStartPromotion = ").append(state.equals(TaskState.COMPLETED)).append(" and ");
        }
        builder.append("(task.assigneeSet is empty or task.assigneeSet is not empty and (").append(generateAssigneeBoundQueryPart("assignee", "artifact")).append(")) and ");
        builder.append(authorizer.createResourceAccessFilterInHql(SecurityContext.current(), "artifact._owner", "artifact._ownerLowerCase", "artifact._localId", "artifact._domainId", Action.WRITE));
        builder.append(" Order by task.id ");
        List<ManualTaskData> list = getSession().createQuery(builder.toString()).list();

        // Grouping by root applies the null-promotion preference per root tree. A root whose tasks
        // all carry a promotionUuid still contributes all of its tasks, even when other roots have
        // tasks without one.
        Map<Uuid, List<ManualTaskData>> map = new HashMap<Uuid, List<ManualTaskData>>();

        for (ManualTaskData manualTaskData : list) {
            List<ManualTaskData> mtd = map.get(manualTaskData.getGovernanceRecord().getRootArtifactUuid());
            if (mtd == null) {
                mtd = new ArrayList<ManualTaskData>();
                map.put(manualTaskData.getGovernanceRecord().getRootArtifactUuid(), mtd);
            }
            mtd.add(manualTaskData);
        }



        List<ManualTaskData> allRecs = new ArrayList<ManualTaskData>();
        List<ManualTaskData> records = new ArrayList<ManualTaskData>();
        // allRecs follows the HashMap's key iteration order, so the task.id ordering from the
        // query holds only within each root's group.
        for (Uuid uuid : map.keySet()) {
            List<ManualTaskData> tasks = map.get(uuid);
            List retainList = new ArrayList<ManualTaskData>();

            for (ManualTaskData task : tasks) {
                if (task.getPromotionUuid() == null) {
                    retainList.add(task);
                }
            }
            if (retainList.size() > 0) {
                map.put(uuid, retainList);
                allRecs.addAll(retainList);
            } else {
                allRecs.addAll(tasks);
            }
        }

        // total counts the tasks that remain after the per-root filtering, not the rows the query
        // returned. For example, first=10, count=5 and total=12 copy indexes 10 and 11; when first
        // is at or past total, records stays empty.
        int total = allRecs.size();
        if (pagination.getFirst() < total) {
            for (int i = pagination.getFirst(); i < total && i < pagination.getFirst() + pagination.getCount(); i++) {
                records.add(allRecs.get(i));
            }
        }
        return new PaginatedResultImpl<ManualTaskData>(records, total, pagination);
    }

    /**
     * Counts pending ApprovalData requests per root: requests in their record's current promotion
     * whose canStartPromotion is false, on artifacts the user may write. An empty set returns an
     * empty map without querying.
     */
    public Map<Uuid, Long> getPendingRequestsCount(final Set<Uuid> rootArtifactUuids) {
        return (Map<Uuid, Long>) getHibernateTemplate().execute(new HibernateCallback<Object>() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Map<Uuid, Long> retval = new HashMap<Uuid, Long>();

                if (rootArtifactUuids.size() > 0) {
                    StringBuilder builder= new StringBuilder();
                    builder.append("SELECT request.governanceRecord.rootArtifactUuid, count(request.governanceRecord.rootArtifactUuid) FROM ApprovalData request, artifactBase artifact WHERE ");
                    builder.append("artifact._uuid = request.governanceRecord.artifactUuid and ");
                    builder.append("request.promotionUuid = request.governanceRecord.promotionUuid and ");
                    builder.append("request.canStartPromotion = false and ");
                    builder.append("request.governanceRecord.rootArtifactUuid in ").
                            append(collection2SelectList(rootArtifactUuids)).append(" and ");
                    builder.append(authorizer.createResourceAccessFilterInHql(SecurityContext.current(), "artifact._owner", "artifact._ownerLowerCase", "artifact._localId", "artifact._domainId", Action.WRITE));
                    builder.append("GROUP BY request.governanceRecord.rootArtifactUuid");
                    List list = session.createQuery(builder.toString()).list();

                    // Seeding with zero gives every requested root an entry; roots that had rows
                    // in the query result are then overwritten by the loop below.
                    for (Uuid rootArtifactUuid :  rootArtifactUuids) {
                        retval.put(rootArtifactUuid, new Long(0));
                    }
                    
                    for (Object o: list) {
                        // Each row is an Object[] holding the root uuid at index 0 and its Long
                        // count at index 1, in the order of the SELECT clause.
                        retval.put(((Uuid)((Object[])o)[0]), (Long)((Object[])o)[1]);
                    }
                }
                return retval;
            }
        });
    }

    /**
     * Counts open manual tasks per root: no promotionUuid, canStartPromotion false, and visible to
     * the current user through the assignee and write-access filters. An empty set returns an
     * empty map without querying.
     */
    public Map<Uuid, Long> getPendingManualTasksCount(final Set<Uuid> rootArtifactUuids) {
        return (Map<Uuid, Long>) getHibernateTemplate().execute(new HibernateCallback<Object>() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Map<Uuid, Long> retval = new HashMap<Uuid, Long>();

                if (rootArtifactUuids.size() > 0) {
                    StringBuilder builder= new StringBuilder();
                   // count(distinct task.id) stops the assignee left join from counting a task
                   // once for each of its assignees.
                   builder.append("SELECT task.governanceRecord.rootArtifactUuid, count(distinct task.id) FROM ManualTaskData task left join task.assigneeSet assignee, artifactBase artifact WHERE ");
                    builder.append("artifact._uuid = task.governanceRecord.artifactUuid and ");
                    builder.append("task.promotionUuid is null and ");
                    builder.append("task.canStartPromotion = false and ");
                    builder.append("task.governanceRecord.rootArtifactUuid in ").
                            append(collection2SelectList(rootArtifactUuids)).append(" and ");
                    builder.append("(task.assigneeSet is empty or task.assigneeSet is not empty and (").append(generateAssigneeBoundQueryPart("assignee", "artifact")).append(")) and ");
                    builder.append(authorizer.createResourceAccessFilterInHql(SecurityContext.current(), "artifact._owner", "artifact._ownerLowerCase", "artifact._localId", "artifact._domainId", Action.WRITE));                    
                    builder.append("GROUP BY task.governanceRecord.rootArtifactUuid");

                    // Zero defaults are seeded before the query runs; the result rows then replace
                    // them for roots that have matching tasks.
                    for (Uuid rootArtifactUuid :  rootArtifactUuids) {
                        retval.put(rootArtifactUuid, new Long(0));
                    }

                    List list = session.createQuery(builder.toString()).list();
                    for (Object o: list) {
                        retval.put(((Uuid)((Object[])o)[0]), (Long)((Object[])o)[1]);
                    }                    
                }
                return retval;
            }
        });
    }


    /**
     * Returns the task definitions of a process for one state, compared by taxonomyURI and val.
     * The restrictions after createCriteria("state") apply to the state entity, and "task.order"
     * reaches back to the root alias. A null order returns every position, sorted ascending.
     */
    public List<ManualTaskStateData> getTasks(final GovernanceProcess process, final Category state, final Integer order) {
        return (List<ManualTaskStateData>) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria criteria = session.createCriteria(ManualTaskStateData.class, "task").createCriteria("state").
                        add(Restrictions.eq("state.taxonomyURI", state.getTaxonomyURI())).add(Restrictions.eq("state.val", state.getVal())).
                        add(Restrictions.eq("process", process));

                if (order != null) {
                    criteria.add(Restrictions.eq("task.order", order));
                }
                criteria.addOrder(Order.asc("task.order"));

                return criteria.list();
            }
        });
    }

    /**
     * HibernateTemplate.get returns null when no row has this id.
     */
    public ManualTaskStateData getTask(Long taskId) {
        return getHibernateTemplate().get(ManualTaskStateData.class, taskId);
    }

    /**
     * Removes the task from its state's stateData collection before deleting it, so the parent's
     * in-memory collection no longer holds the deleted entity.
     */
    public void removeTask(ManualTaskStateData task) {
        task.getState().getStateData().remove(task);
        getHibernateTemplate().delete(task);
    }

    /**
     * An unknown id makes getTask return null, so removeTask then fails with a
     * NullPointerException on task.getState().
     */
    public void removeTask(Long taskId) {
        removeTask(getTask(taskId));
    }

    /**
     * Persists a new task definition through HibernateTemplate.save, which assigns its identifier.
     */
    public void addTask(ManualTaskStateData task) {
        getHibernateTemplate().save(task);
    }

    /**
     * Performs the same lookup as getTask, returning null for an unknown id.
     */
    public ManualTaskStateData getManualTask(Long taskId) {
        return getHibernateTemplate().get(ManualTaskStateData.class, taskId);
    }



}
