/*
 * Reads approval requests and promotion history through Hibernate HQL. User-name comparisons are
 * delegated to the lifecycle DAO, which builds both the column side and the parameter side of each
 * comparison. The authorizer contributes an HQL fragment that limits artifacts to those the
 * current user may read. The paginated methods share one pattern: build the HQL, collect named
 * parameters, map filter and sort names to HQL paths, let the base class append filter and order
 * clauses, then run the query with pagination. Map rows come either from "new map(...)" inside the
 * HQL or, for history, from Object[] rows converted afterwards.
 */
package com.hp.systinet.platform.lifecycle.approval.dao;

import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.dao.selection.impl.PaginatedResultImpl;
import com.hp.systinet.persistence.spring.dao.hibernate.AliasCallbackMapImpl;
import com.hp.systinet.persistence.spring.dao.hibernate.BasicHibernateDao;
import com.hp.systinet.persistence.spring.dao.hibernate.HQLSetNamedCollection;
import com.hp.systinet.persistence.spring.dao.hibernate.HQLSetNamedParam;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalData;
import com.hp.systinet.platform.lifecycle.dao.LifecycleDao;
import com.hp.systinet.platform.lifecycle.utils.PersistenceConstants;
import com.hp.systinet.security.acl.Action;
import com.hp.systinet.security.acl.Authorizer;
import com.hp.systinet.security.auth.SecurityContext;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateCallback;

public class ApprovalDaoImpl extends BasicHibernateDao implements ApprovalDao {
    /**
     * Supplies both halves of every user-name comparison, userNamesColumnHQL for the column and
     * userNamesValueHQL for the bound value, so the two sides are built by the same code and must
     * stay paired.
     */
    @Autowired
    private LifecycleDao lifecycleDao;

    /**
     * Produces the HQL access-control fragment that addAclRestriction appends to queries over
     * artifacts.
     */
    @Autowired
    private Authorizer authorizer;

    /**
     * Returns approvals that can already promote (canPromote=true) and have a response from the
     * given user. The EXISTS subquery is correlated on approvalData = aData, so each approval
     * appears once even when it holds several matching responses.
     */
    public List<ApprovalData> findApprovedRequests(String userName) {
        return getHibernateTemplate()
                .findByNamedParam(
                        "select approvalData from ApprovalData approvalData where approvalData.canPromote=true and exists " +
                                "(select 1 from ApprovalData aData join aData.responses response where approvalData = aData and " +
                                  lifecycleDao.userNamesColumnHQL("response.userName") + "=:userName)",
                           "userName", lifecycleDao.userNamesValueHQL(userName));
    }

    /**
     * Pending here means canPromote=false while the governance record is in transition. The
     * promotionUuid equality drops approvals whose promotionUuid differs from the record's current
     * one.
     */
    public List<ApprovalData> findAllPendingRequests() {
        return getHibernateTemplate().find(
                "select approvalData from ApprovalData approvalData where " +
                "approvalData.canPromote=false and approvalData.governanceRecord.inTransition=true" +
                " and approvalData.governanceRecord.promotionUuid=approvalData.promotionUuid ");
    }

    /**
     * Runs the map query and keeps only the "aData" entity from each row. It passes on the total
     * count and pagination unchanged, so callers page exactly as with the map variant.
     */
    public PaginatedResult<ApprovalData> findPendingRequestsForUser(Pagination pagination, Order order,
                                                                    HibernateQueryFilter hibernateQueryFilter) {
        PaginatedResult<Map<String, Object>> result = findPendingRequestsForUserMap(pagination, order, hibernateQueryFilter);
        List<ApprovalData> list = new ArrayList<ApprovalData>();
        for (Map<String, Object> resultRow : result.getRecords()) {
            list.add((ApprovalData) resultRow.get("aData"));
        }
        return new PaginatedResultImpl<ApprovalData>(list, result.getTotalCount(), result.getPagination());
    }

    /**
     * Lists approvals waiting on the current user. Each must be pending as in
     * findAllPendingRequests and have no response from the user yet. The user must be a voter in
     * one of three ways: directly by name, through a group from the security context, or through a
     * role assignment whose domain matches the artifact's domain. The READ ACL fragment is
     * appended after the trailing "AND", so it must yield a complete boolean condition.
     */
    public PaginatedResult<Map<String,Object>> findPendingRequestsForUserMap(Pagination pagination, Order order,
                                                       HibernateQueryFilter hibernateQueryFilter) {
        // the "aData" alias is read back by findPendingRequestsForUser
        String hqlString = "SELECT new map(artifact.name as name," +
                            " data.baseUuid as id," +
                            " process.name as processName," +
                            " process.id as processId," +
                            " data.state.name as stateName," +
                            " data.governanceRecord.requestedBy as requestedBy," +
                            " data.governanceRecord.artifactUuid as governanceRecordUuid," +
                            " data as aData," +
                            " data.governanceRecord.promotionStarted as requestedOn)" +
                            " FROM ApprovalData data, GovernanceProcess process, artifactBase artifact WHERE" +
                             " process.id = data.governanceRecord.processId " +
                            "AND artifact._uuid = data.governanceRecord.artifactUuid AND data IN" +
                            " (SELECT approval FROM ApprovalData approval WHERE approval.canPromote=false AND " +
                            "approval.governanceRecord.inTransition=true " +
                            "AND approval.governanceRecord.promotionUuid=approval.promotionUuid AND" +
                            "  NOT EXISTS (SELECT response FROM approval.responses response WHERE " +
                              lifecycleDao.userNamesColumnHQL("response.userName") + "=:userName) " +
                            " AND EXISTS " +
                            "(SELECT voter FROM approval.voters voter WHERE " +
                            "(voter.class = ApprovalStateDataRecordUser AND " + lifecycleDao.userNamesColumnHQL("voter.name") + "=:userName) " +
                            "OR (voter.class = ApprovalStateDataRecordGroup AND voter.name IN (:groups))" +
                            "OR (voter.class = ApprovalStateDataRecordRole AND exists( from  SecCtxAssignments sec join sec.principalMappings pm where " + lifecycleDao.userNamesColumnHQL("sec.name") + " = :userName and voter.name=pm.name and pm.domainId=artifact._domainId and pm.category='ROLE'))" +
                            ")" +
                            ") AND" + addAclRestriction(SecurityContext.current(), "artifact", Action.READ);


        // Parameters are wrapped so the base class can bind them by name. userName uses the
        // lifecycle DAO's value form to match userNamesColumnHQL on the column side, and groups
        // binds the context's group collection to IN (:groups).
        List<Object> params = new ArrayList<Object>();
        params.add(new HQLSetNamedParam("userName", lifecycleDao.userNamesValueHQL(SecurityContext.current().getName())));
        params.add(new HQLSetNamedCollection("groups", SecurityContext.current().getGroups()));

        // and the select list aliases. This seems a little obscure in this place :)
        // this seems quite weak and vulnerable to breaking when select list gets changed
        Map<String,String> aliasMap = new HashMap<String, String>();
        // Keys are the names callers use in filters and orders; values are the HQL paths
        // substituted for them. artifactUuid filters on the same path the select list exposes as
        // governanceRecordUuid, while id, processId and aData have no entry.
        aliasMap.put("name", "artifact.name");
        aliasMap.put("processName", "process.name");
        aliasMap.put("stateName", "data.state.name");
        aliasMap.put("requestedBy", "data.governanceRecord.requestedBy");
        aliasMap.put("requestedOn", "data.governanceRecord.promotionStarted");
        aliasMap.put("artifactUuid", "data.governanceRecord.artifactUuid");
        final AliasCallback aliasCallback = new AliasCallbackMapImpl(aliasMap);

        // apply filter
        hqlString = addFilterToQuery(hqlString, hibernateQueryFilter, params, aliasCallback);

        // apply order
        if (order == null || order.getProperty() == null) {
            // Without an order property, rows sort by requestedOn, which the alias map resolves to
            // the promotion start time.
            order = new Order("requestedOn", true);
        }
        // Ordering is appended after the filter so that ORDER BY comes last, behind any added
        // filter conditions.
        hqlString = addOrderToQuery(order, hqlString, aliasCallback);

        // The base class binds the collected parameters and applies the requested page to this
        // query.
        return paginatedResultForHqlQueryWithParams(hqlString, pagination, params.toArray());
    }

    /**
     * Lists top-level promotions, those with no parent artifact, that are still in transition and
     * were requested by the current user. Rows come straight from GovernanceRecord, so id and
     * governanceRecordUuid both carry the artifact UUID.
     */
    public PaginatedResult<Map<String,Object>> findMyPendingPromotionRequestsMap(Pagination pagination, Order order,
                                                          HibernateQueryFilter hibernateQueryFilter) {

        String hqlString = "SELECT new map(artifact.name as name," +
                            " governanceRecord.artifactUuid as id," +
                            " process.name as processName," +
                            " process.id as processId," +
                            " governanceRecord.state.name as stateName," +
                            " governanceRecord.artifactUuid as governanceRecordUuid," +
                            " governanceRecord.promotionStarted as requestedOn)" +
                            " FROM GovernanceRecord governanceRecord, GovernanceProcess process, artifactBase artifact WHERE" +
                             " process.id = governanceRecord.processId " +
                            "AND artifact._uuid = governanceRecord.artifactUuid AND governanceRecord.parentArtifactUuid IS NULL AND governanceRecord.inTransition = true AND " +
                            lifecycleDao.userNamesColumnHQL("governanceRecord.requestedBy") +
                            " = :userName";


        List<Object> params = new ArrayList<Object>();
        // Only the requester name is bound. Voters and groups play no part in this query, so no
        // collection parameter is needed.
        params.add(new HQLSetNamedParam("userName", lifecycleDao.userNamesValueHQL(SecurityContext.current().getName())));

        // and the select list aliases. This seems a little obscure in this place :)
        // this seems quite weak and vulnerable to breaking when select list gets changed
        Map<String,String> aliasMap = new HashMap<String, String>();
        // requestedBy can be filtered and sorted on here even though it is not one of the selected
        // columns.
        aliasMap.put("name", "artifact.name");
        aliasMap.put("processName", "process.name");
        aliasMap.put("stateName", "governanceRecord.state.name");
        aliasMap.put("requestedBy", "governanceRecord.requestedBy");
        aliasMap.put("requestedOn", "governanceRecord.promotionStarted");
        final AliasCallback aliasCallback = new AliasCallbackMapImpl(aliasMap);

        // apply filter
        hqlString = addFilterToQuery(hqlString, hibernateQueryFilter, params, aliasCallback);

        // apply order
        if (order == null || order.getProperty() == null) {
            // Uses the same default as the pending-approval query: promotion start time through
            // the requestedOn alias.
            order = new Order("requestedOn", true);
        }
        hqlString = addOrderToQuery(order, hqlString, aliasCallback);

        return paginatedResultForHqlQueryWithParams(hqlString, pagination, params.toArray());
    }

    /**
     * Arguments are checked first, so a non-positive maxResults or a null date or user name throws
     * IllegalArgumentException before any query runs. Records are ordered by promotionStarted
     * descending and setMaxResults keeps only the first maxResults. For example, with three
     * matching records and maxResults 2, the two latest starts at or before endingDate are
     * returned.
     */
    public List<GovernanceRecord> findRunningPromotionRequests(String currentUserName, final Date endingDate, int maxResults) {
        Validate.isTrue(maxResults > 0);
        Validate.notNull(endingDate);
        Validate.notNull(currentUserName);

        String hqlString = "SELECT governanceRecord FROM GovernanceRecord governanceRecord " +
                "WHERE governanceRecord.parentArtifactUuid IS NULL " +
                "AND governanceRecord.inTransition = true " +
                "AND " +
                lifecycleDao.userNamesColumnHQL("governanceRecord.requestedBy") +
                " = :userName " +
                "AND governanceRecord.promotionStarted <= :endingDate " +
                "ORDER BY governanceRecord.promotionStarted DESC";

        // Converted once outside the callback into the value form that userNamesColumnHQL expects
        // on the column side.
        final String hqlUserName = lifecycleDao.userNamesValueHQL(currentUserName);

        // executeFind runs the callback in a session managed by the Hibernate template and returns
        // the query's list; the cast to GovernanceRecord is unchecked.
        List<GovernanceRecord> governanceRecords = (List<GovernanceRecord>)
                getHibernateTemplate().executeFind(new HibernateCallback() {
                    public Object doInHibernate(Session session) throws HibernateException, SQLException {
                        return session.createQuery(hqlString).
                                setParameter("userName", hqlUserName).
                                setParameter("endingDate", endingDate).
                                setMaxResults(maxResults).
                                list();
                    }
                });

        return governanceRecords;
    }

    /**
     * Reads finished approvals from the approval history rather than live approvals. Artifacts
     * must be non-deleted, top-level and readable by the current user. The select part is kept
     * separate so the count query can reuse the same FROM/WHERE. Rows come back as Object[]
     * because correlated subqueries fetch the process name and id; they are converted to maps at
     * the end.
     */
    public PaginatedResult<Map<String,Object>> findAllPromotionRequests(Pagination pagination, Order order,
                                                          HibernateQueryFilter hibernateQueryFilter) {
        // if you make changes to the select list, please review the extraction code below

        String hqlStringSelect = "SELECT artifact.name as name," +
                                             " artifact._uuid as id," +
                                             " artifact._uuid as governanceRecordUuid," +
                                        " (SELECT process.name FROM GovernanceProcess as process" +
                                         " WHERE process.baseUuid = historyRecord.processUuid) as processName," +
                                        " (SELECT process.id FROM GovernanceProcess as process" +
                                        " WHERE process.baseUuid = historyRecord.processUuid) as processId," +
                                         " historyRecord.approvedState.name as stateName," +
                                         " historyRecord.status as status," +
                                         " historyRecord.approvalFinished as finishDate," +
                                         " historyRecord.id as historyRecord ";
        String hqlString = "FROM ApprovalHistoryRecord historyRecord, artifactBase artifact WHERE " +
                             "artifact._uuid = historyRecord.artifactUuid AND artifact._deleted = false " +
                             "AND historyRecord.parentArtifactUuid IS NULL AND " +
                             addAclRestriction(SecurityContext.current(), "artifact", Action.READ);

        // Built from the same FROM/WHERE body so the total count covers the same rows as the main
        // query before pagination.
        String hqlCountQuery = "SELECT count(*) " + hqlString;

        List<Object> params = new ArrayList<Object>();

        // and the select list aliases. This seems a little obscure in this place :)
        // this seems quite weak and vulnerable to breaking when select list gets changed
        Map<String,String> aliasMap = new HashMap<String, String>();
        aliasMap.put("name", "artifact.name");
        aliasMap.put("stateName", "historyRecord.approvedState.name");
        aliasMap.put("finishDate", "historyRecord.approvalFinished");
        final AliasCallback aliasCallback = new AliasCallbackMapImpl(aliasMap);

        // apply filter
        hqlString = addFilterToQuery(hqlString, hibernateQueryFilter, params, aliasCallback);
        // The filter is applied to both queries so the total reflects filtered rows. Ordering goes
        // only onto the main query, since it does not change a count.
        hqlCountQuery = addFilterToQuery(hqlCountQuery, hibernateQueryFilter, params, aliasCallback);

        // apply order
        if (order == null || order.getProperty() == null) {
            // Without an order property, history rows sort by approval finish time through the
            // finishDate alias.
            order = new Order("finishDate", true);
        }
        hqlString = addOrderToQuery(order, hqlString, aliasCallback);

        // The select clause is joined to the body only here, after the filter and order have been
        // appended to the body.
        PaginatedResult<Object[]> results = paginatedResultForHqlQueryWithParams(hqlStringSelect + hqlString, hqlCountQuery, pagination, params.toArray());
        // Aliases must follow the select list's column order exactly. For example, element 7 of
        // each row is approvalFinished and becomes "finishDate", and element 3 is the first
        // subquery's result, "processName".
        return transformRecordsArrayToMap(results, new Object[] {"name", "id", "governanceRecordUuid", "processName", "processId", "stateName", "status", "finishDate", "historyRecord"} );
    }

    /**
     * Pairs each row element with the alias at the same index. A row longer than columnAliases
     * throws ArrayIndexOutOfBoundsException, and surplus aliases are ignored. The converted result
     * keeps the input's total count and pagination.
     */
    private PaginatedResult<Map<String,Object>> transformRecordsArrayToMap(PaginatedResult<Object[]> oldPaginatedResult, Object[] columnAliases) {
        List<Map<String,Object>> newResults = new ArrayList<Map<String,Object>>(oldPaginatedResult.getTotalCount());
        for (Object[] records : oldPaginatedResult.getRecords()) {
            Map<String,Object> newMap = new HashMap<String,Object>(records.length);
            for (int i = 0;  i < records.length; i++) {
                newMap.put((String)columnAliases[i], records[i]);
            }
            newResults.add(newMap);
        }
        return new PaginatedResultImpl<Map<String,Object>>(newResults, oldPaginatedResult.getTotalCount(), oldPaginatedResult.getPagination());
    }

    /**
     * Qualifies the owner, lowercase-owner and id column constants with the query alias, e.g.
     * "artifact." plus each constant. The authorizer's fragment then refers to the artifact row of
     * the surrounding query and checks the given action.
     */
    private String addAclRestriction(SecurityContext context, String artifactQueryAlias, Action action) {
        return authorizer.createResourceAccessFilterInHql(
                context,
                artifactQueryAlias + "." + PersistenceConstants.ARTIFACT_OWNER_COLUMN_HIBERNATE,
                artifactQueryAlias + "." + PersistenceConstants.ARTIFACT_OWNER_LOWERCASE_COLUMN_HIBERNATE,
                artifactQueryAlias + "." + PersistenceConstants.ARTIFACT_ID_COLUMN_HIBERNATE,
                action);
    }
}
