/*
 * Hibernate-backed data access for governance lifecycle data: governance records keyed by artifact
 * uuid, runtime data attached to those records per state or per promotion, history and approval
 * history records, and paginated listings of governed artifacts and processes. Most methods run
 * one query through the Spring HibernateTemplate, either directly or inside a HibernateCallback
 * that builds a Criteria or HQL query against the current session. A static map shared by all
 * instances caches artifact uuid to governance record id, so repeat lookups by uuid become
 * primary-key loads. Several methods build on others: removal, the governed check and root locking
 * go through the cached uuid lookup, and saving a record with history first closes the earlier
 * history interval and then saves.
 */
package com.hp.systinet.platform.lifecycle.dao;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.license.limits.ApplicationLimitsHolder;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.dao.selection.impl.PaginatedResultImpl;
import com.hp.systinet.persistence.spring.dao.hibernate.AliasCallbackMapImpl;
import com.hp.systinet.persistence.spring.dao.hibernate.BasicHibernateDao;
import com.hp.systinet.persistence.spring.dao.hibernate.HQLSetNamedParam;
import com.hp.systinet.persistence.spring.dao.hibernate.HibernateQueryFilter;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.RuntimeData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalResponse;
import com.hp.systinet.platform.lifecycle.history.ApprovalHistoryRecord;
import com.hp.systinet.platform.lifecycle.history.GovernanceHistoryRecord;
import com.hp.systinet.platform.lifecycle.manualtask.ManualTaskData;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.validation.ValidationRuntimeData;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.repository.util.PropertiesUtil;
import com.hp.systinet.security.acl.Authorizer;
import com.hp.systinet.security.auth.SecurityContext;
import com.systinet.uddi.account.config.AccountConfiguration;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.Validate;
import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.OptimisticLockingFailureException;
import org.springframework.orm.hibernate3.HibernateCallback;

/**
 * Governance related persistent layer implementation.
 * <p/>
 * Detailed javadoc for each method regarding document domain layer can be found in
 * {@link LifecycleDao}.
 */
public class LifecycleDaoImpl extends BasicHibernateDao implements LifecycleDao {

   /**
    * Optional dependency that stays null when no such bean exists, so any code reading it has to
    * check for null first.
    */
   @Autowired(required = false)
   private ApplicationLimitsHolder applicationLimitsHolder;

   /**
    * Used only by the listing across all processes, where it supplies an owner-based access
    * condition appended to the SQL text.
    */
   @Autowired
   private Authorizer authorizer;

   /**
    * Cache of the mapping between artifact uuid and id of <code>GovernanceRecord</code>.
    * <code>ConcurrentHashMap</code> is used as the cache is shared by multiple threads.
    */
   private static final Map<Uuid, Long> grUuidIdCache = new ConcurrentHashMap<Uuid, Long>();

   /**
    * {@inheritDoc}
    */
   public void saveOrUpdateGovernanceRecord(GovernanceRecord govRecord) {
      // saveOrUpdate chooses insert or update from the entity's identifier state. The uuid cache
      // is not touched here; a new record enters it on its first lookup by uuid.
      getHibernateTemplate().saveOrUpdate(govRecord);
   }


   /**
    * {@inheritDoc}
    */
   public void saveOrUpdateGovernanceHistoryRecord(GovernanceHistoryRecord aHistoryRecord) {
      getHibernateTemplate().saveOrUpdate(aHistoryRecord);
   }

   /**
    * {@inheritDoc}
    */
   public GovernanceHistoryRecord loadApprovalHistoryRecord(Long recordId) {
      // get returns null when no row has this id. Because it loads through the base history class,
      // the instance returned can be any mapped subclass.
      return (GovernanceHistoryRecord)getHibernateTemplate().get(GovernanceHistoryRecord.class, recordId);
   }

   /**
    * {@inheritDoc}
    */
   public GovernanceRecord getGovernanceRecord(final Uuid artifactUuid) {
      // A cache hit turns the lookup into a primary-key load, which the session can answer without
      // running the uuid query.
      Long id = grUuidIdCache.get(artifactUuid);
      if (id != null) {
         GovernanceRecord gr = (GovernanceRecord)getHibernateTemplate().get(GovernanceRecord.class, id);
         // A null here means the cached id no longer has a row, for example after the record was
         // deleted, so the entry is dropped and the query below runs.
         if (gr != null) {
            return gr;
         }
         else {
            //cached id is old, not valid anymore, remove it from cache
            grUuidIdCache.remove(artifactUuid);
         }
      }
      // uniqueResult throws if more than one record matches, so this relies on at most one
      // governance record per artifact uuid. setCacheable only marks the query for the query cache
      // when that cache is enabled.
      GovernanceRecord gr = (GovernanceRecord)getHibernateTemplate().execute(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException, SQLException {
            return session.createCriteria(GovernanceRecord.class).add(Restrictions.eq("artifactUuid", artifactUuid)).setCacheable(true).uniqueResult();
         }
      });
      if (gr != null) {  //governance record was found, put it into cache
         // The entry is keyed by the record's own artifact uuid, which equals the argument because
         // the query matched on it.
         grUuidIdCache.put(gr.getArtifactUuid(), gr.getId());
      }

      // Misses are not cached, so looking up an ungoverned artifact repeats the query on each call
      // and returns null.
      return gr;
   }

   /**
    * {@inheritDoc}
    */
   public void saveOrUpdateGovernanceData(RuntimeData stateData) {
      getHibernateTemplate().saveOrUpdate(stateData);
   }

   /**
    * {@inheritDoc}
    */
   public void saveOrUpdateApprovalResponse(ApprovalResponse approvalResponse) {
      // The explicit entity name selects the mapping registered as ApprovalResponse, whatever the
      // runtime class of the object is.
      getHibernateTemplate().saveOrUpdate("ApprovalResponse", approvalResponse);
   }

   /**
    * {@inheritDoc}
    */
   public List<GovernanceRecord> getGovernanceRecords(Uuid rootArtifactUuid) {
      // Returns every record whose root is the given uuid, that is, one governance tree; the list
      // is empty when nothing matches.
      return (List<GovernanceRecord>)getHibernateTemplate()
         .findByNamedParam("select govRec from GovernanceRecord govRec where rootArtifactUuid=:rootUuid", "rootUuid",
            rootArtifactUuid);

   }

   /**
    * {@inheritDoc}
    */
   public List<GovernanceRecord> getGovernanceRecordsForTree(Uuid artifactUuid) {
      // The correlated EXISTS finds the tree of any member: it keeps records whose root equals the
      // root of the record for artifactUuid. With A as root of A, B and C, passing B returns A, B
      // and C; an artifact without a record gives an empty list.
      return (List<GovernanceRecord>)getHibernateTemplate()
         .findByNamedParam(
            "SELECT govRec FROM GovernanceRecord govRec "
            + "WHERE EXISTS("
            + "SELECT gr.id FROM GovernanceRecord gr "
            + "WHERE gr.artifactUuid=:artifactUuid "
            + "AND gr.rootArtifactUuid=govRec.rootArtifactUuid)", "artifactUuid", artifactUuid);
   }

   /**
    * {@inheritDoc}
    */
   public <T extends RuntimeData> List<T> getRuntimeData(Uuid artifactUuid, Category state, Class<T> clazz) {
      // Passing a null promotion uuid lets the state branch apply: data for that state recorded
      // outside any promotion, and only rows with a stage data uuid.
      return getRuntimeData(artifactUuid, state, null, clazz);
   }

   /**
    * {@inheritDoc}
    */
   public <T extends RuntimeData> List<T> getRuntimeData(Uuid artifactUuid, Uuid promotionUuid, Class<T> clazz) {
      // The state is null, so the promotion uuid alone selects rows. If the promotion uuid is also
      // null, neither a state nor a promotion filter is added and all stage data of the type for
      // the artifact is returned.
      return getRuntimeData(artifactUuid, null, promotionUuid, clazz);
   }

   /**
    * {@inheritDoc}
    */
   public <T extends RuntimeData> List<T> getRuntimeData(Uuid artifactUuid, Uuid promotionUuid, Class<T> clazz, boolean taskValidations) {
      // Same selection as the three-argument promotion variant, but with taskValidations set to
      // true the stage data uuid restriction is dropped.
      return getRuntimeData(artifactUuid, null, promotionUuid, clazz, taskValidations);
   }

   /**
    * Fixes taskValidations to false, so only rows with a non-null stage data uuid are returned.
    */
   private <T extends RuntimeData> List<T> getRuntimeData(final Uuid artifactUuid, final Category state, final Uuid promotionUuid, final Class<T> clazz) {
      return getRuntimeData(artifactUuid, state, promotionUuid, clazz, false);
   }

   /**
    * The filters combine as follows: a promotion uuid takes precedence over a state, and the state
    * is ignored whenever a promotion uuid is given. The artifact restriction always applies
    * through the join to the owning record.
    */
   private <T extends RuntimeData> List<T> getRuntimeData(final Uuid artifactUuid, final Category state, final Uuid promotionUuid, final Class<T> clazz, final boolean taskValidations) {
      return getHibernateTemplate().executeFind(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException, SQLException {
            Criteria crit = session.createCriteria(clazz, "data");
            if (promotionUuid != null) {
               crit.add(Restrictions.eq("promotionUuid", promotionUuid));
            }
            else if (state != null) {
               crit.add(Restrictions.eq("state", state));
               // Requiring a null promotion uuid keeps data created during a promotion out of the
               // state results, even when its state value matches.
               crit.add(Restrictions.isNull("promotionUuid"));
            }
            // With taskValidations true, rows without a stage data uuid are included as well.
            if (!taskValidations) {
               crit.add(Restrictions.isNotNull("stageDataUuid"));
            }
            // Joins to the owning governance record under the alias record; the artifact uuid is
            // matched on the record, not on the data row.
            crit.createCriteria("governanceRecord", "record").add(Restrictions.eq("record.artifactUuid", artifactUuid));
            // The class must equal ManualTaskData exactly, not a subclass, for the ordering to
            // apply; all other types come back in database order.
            if (ManualTaskData.class.equals(clazz)) {
               crit.addOrder(Order.asc("data.order"));
            }
            return crit.list();
         }
      });
   }

   /**
    * {@inheritDoc}
    */
   public List<RuntimeData> getBreakingPromotionStart(GovernanceRecord rootGovernanceRecord) {
      // Finds data that blocks starting a promotion: canStartPromotion is false, the owning record
      // belongs to the same tree, and the data was recorded for that record's current state
      // outside any promotion. Both state parts, taxonomy URI and value, must match. Any record of
      // the tree can be passed because its root uuid is used.
      return (List<RuntimeData>)getHibernateTemplate().findByNamedParam(
         "select govData from RuntimeData govData join govData.governanceRecord govRecord "
         + "where govData.canStartPromotion=false "
         + "  and govRecord.rootArtifactUuid=:rootUuid "
         + "and (govData.state.taxonomyURI=govRecord.state.taxonomyURI "
         + " and  govData.state.val=govRecord.state.val "
         + "and govData.promotionUuid is null)", new String[]{"rootUuid"},
         new Object[]{rootGovernanceRecord.getRootArtifactUuid()});
   }

   /**
    * {@inheritDoc}
    */
   public List<RuntimeData> getStageData(GovernanceRecord rootGovernanceRecord) {
      // Same tree and current-state join as above, but it returns stage data: rows with a stage
      // data uuid and no promotion uuid, whatever their promotion flags are.
      return (List<RuntimeData>)getHibernateTemplate().findByNamedParam(
         "select govData from RuntimeData govData join govData.governanceRecord govRecord "
         + "where govRecord.rootArtifactUuid=:rootUuid "
         + "and (govData.state.taxonomyURI=govRecord.state.taxonomyURI "
         + " and  govData.state.val=govRecord.state.val "
         + "and govData.promotionUuid is null "
         + "and govData.stageDataUuid is not null)", new String[]{"rootUuid"},
         new Object[]{rootGovernanceRecord.getRootArtifactUuid()});
   }

   /**
    * {@inheritDoc}
    */
   public List<RuntimeData> getBreakingPromotion(final GovernanceRecord rootGovernanceRecord) {
      // The argument must be the root record itself, since its own artifact uuid is compared with
      // rootArtifactUuid of the joined records.
      return (List<RuntimeData>)getHibernateTemplate().executeFind(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException, SQLException {
            // A row with canPromote false blocks when it belongs to the record's current promotion
            // (equal promotion uuids) or when it was recorded for the record's current state with
            // no promotion uuid. Both state parts must match in the second case.
            Criteria crit = session.createCriteria(RuntimeData.class, "rd").add(Restrictions.eq("canPromote", Boolean.FALSE)).createCriteria("governanceRecord", "gr").add(Restrictions.eq("gr.rootArtifactUuid", rootGovernanceRecord.getArtifactUuid())).add(Restrictions.disjunction().add(Restrictions.eqProperty("gr.promotionUuid", "rd.promotionUuid"))
               .add(Restrictions.conjunction().add(Restrictions.eqProperty("gr.state.taxonomyURI", "rd.state.taxonomyURI")).add(Restrictions.isNull("rd.promotionUuid")).add(Restrictions.eqProperty("gr.state.val", "rd.state.val"))));
            return crit.list();
         }
      });
   }

   /**
    * In case Policy Manager license is missing, do not return ValidationRuntimeData in the criteria.
    *
    * @param crit criteria
    */
   private void handlePolicyManagerLicensing(Criteria crit) {
      if (applicationLimitsHolder != null && !applicationLimitsHolder.isPolicyManagementEnabled()) {
         crit.add(Restrictions.ne("rd.class", ValidationRuntimeData.class));
      }
   }

   /**
    * {@inheritDoc}
    */
   public List<RuntimeData> getHistoricalFailedValidationRuntimeData(final GovernanceRecord record) {
      // Returns the stage data of this one record that belongs to its current promotion. When the
      // record has no promotion uuid, the SQL equality with null matches nothing and the list is
      // empty.
      return (List<RuntimeData>)getHibernateTemplate().executeFind(new HibernateCallback() {
         public Object doInHibernate(Session session) {
            return getHibernateTemplate().findByNamedParam(
               "select govData from RuntimeData govData join govData.governanceRecord govRecord "
               + "where govData.governanceRecord=govRecord "
               + "and govRecord=:rootGovRecord "
               + "and (govData.promotionUuid=govRecord.promotionUuid) "
               + "and govData.stageDataUuid is not null ", new String[]{"rootGovRecord"},
               new Object[]{record});
         }
      });
   }

   /**
    * {@inheritDoc}
    */
   public List<GovernanceRecord> getRelatedGoverned(final Uuid artifactUuid) {
      // Returns records of artifacts that are sources of live relations, neither obsolete nor
      // deleted, whose target is the given artifact. The inner join to a process drops records
      // without a process. Results come oldest relation first, and a source linked by two
      // relations appears twice.
      return (List<GovernanceRecord>)getHibernateTemplate().findByNamedParam(
            "select govRecord from GovernanceRecord govRecord, GovernanceProcess govProcess, daoRelation relation, artifactBase artifactTo, artifactBase artifactFrom "
            + "where govProcess.id=govRecord.processId "
            + "and artifactTo._uuid=:artifactToUuid "
            + "and relation.targetId=artifactTo._localId "
            + "and relation.sourceId=artifactFrom._localId "
            + "and relation.obsolete=false "
            + " and relation.deleted=false "
            + " and govRecord.artifactUuid=artifactFrom._uuid "
            + "order by relation.createdOn", new String[]{"artifactToUuid"}, new Object[]{artifactUuid});
   }

   /**
    * {@inheritDoc}
    */
   public void lock(Object object, LockMode lockMode) {
      // The lock mode decides what Hibernate does, such as a version check or a database row lock.
      getHibernateTemplate().lock(object, lockMode);
   }

   /**
    * {@inheritDoc}
    */
   public void flush() {
      // Pushes pending inserts and updates to the database so that later queries and bulk updates
      // in the same transaction see them.
      getHibernateTemplate().flush();
   }

   /**
    * {@inheritDoc}
    */
   public List<GovernanceRecord> findRelation(GovernanceRecord joinedTreeRoot, Uuid rootArtifactUuid) {
      // The guard avoids building the message string when debug output is off.
      if (logger.isDebugEnabled()) {
         logger.debug("Finding relations between governance record " + joinedTreeRoot.getId()
            + " and tree defined by root" + " artifact " + rootArtifactUuid + ".");
      }

      // Finds records of the tree rooted at rootArtifactUuid whose artifacts are sources of live
      // relations pointing at the artifact of joinedTreeRoot, one row per matching relation.
      return getHibernateTemplate().findByNamedParam(
         "SELECT record FROM GovernanceRecord record, daoRelation relation,artifactBase artifactTo, artifactBase artifactFrom"
         + " WHERE record.rootArtifactUuid=:rootArtifactUuid"
         + " AND relation.targetId=artifactTo._localId"
         + " AND relation.sourceId=artifactFrom._localId"
         + " AND artifactTo._uuid=:targetArtifactUuid"
         + " AND artifactFrom._uuid=record.artifactUuid"
         + " AND relation.obsolete=false"
         + " AND relation.deleted=false", new String[]{"rootArtifactUuid", "targetArtifactUuid"},
         new Object[]{rootArtifactUuid, joinedTreeRoot.getArtifactUuid()});
   }

   /**
    * {@inheritDoc}
    */
   public GovernanceRecord getRecordAndCheckConcurrency(GovernanceRecord governanceRecord) {
      // Reloads the record by id and compares versions; equal versions mean the stored row has not
      // changed since the caller's copy was read.
      final GovernanceRecord inDbRecord = (GovernanceRecord)getHibernateTemplate().get(GovernanceRecord.class,
         governanceRecord.getId());
      if (inDbRecord.getVersion().equals(governanceRecord.getVersion())) {
         return inDbRecord;
      }
      else {
         // Uses Spring's exception type so callers can treat this the same way as other optimistic
         // locking conflicts.
         throw new OptimisticLockingFailureException("Optimistic locking on GR failed.");
      }
   }

   /**
    * {@inheritDoc}
    */
   public void removeRuntimeData(final RuntimeData rd) {
      // The delete runs inside a callback on the current session; the TRUE return value only
      // satisfies the callback signature.
      getHibernateTemplate().execute(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException, SQLException {
            session.delete(rd);
            return Boolean.TRUE;
         }
      });

   }

   /**
    * {@inheritDoc}
    */
   public void finishAndSaveHistoryRecord(GovernanceHistoryRecord historyRecord) {
      // Earlier records are closed only when the new record has both bounds set; they end 1 ms
      // before its validFrom, so 10:00:00.000 closes them at 09:59:59.999. Closing first means the
      // bulk update cannot touch the new record, which is not yet saved.
      if (historyRecord.getValidTo() != null && historyRecord.getValidFrom() != null) {
         finishLastHistoryRecord(historyRecord.getArtifactUuid(), historyRecord.getClass(),
            new Date(historyRecord.getValidFrom().getTime()));
      }
      
      getHibernateTemplate().save(historyRecord);
   }

   /**
    * {@inheritDoc}
    */
   public void finishLastHistoryRecord(final Uuid artifactUuid, final Class<? extends GovernanceHistoryRecord> clazz,
                                       final Date validTo) {
      // Bulk HQL update on the entity named by the class's simple name, so that name must be the
      // mapped entity name. It bypasses the session, so history objects already loaded there keep
      // their old validTo.
      getHibernateTemplate().execute(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException, SQLException {
            // The cutoff is validTo minus 1 ms, and rows ending at or after the cutoff are
            // shortened to it. Rows whose validTo is null do not satisfy the comparison in SQL and
            // are left unchanged.
            final Date updateDate = new Date();
            // copy the time and subtract 1 ms
            updateDate.setTime(validTo.getTime() - 1);

            // executeUpdate returns the number of rows changed; the void method drops it.
            return session.createQuery("UPDATE " + clazz.getSimpleName() + " ahr "
               + "SET ahr.validTo=:validTo "
               + "WHERE ahr.artifactUuid=:artifactUuid AND ahr.validTo>=:validTo")
               .setParameter("artifactUuid", artifactUuid).setParameter("validTo", updateDate).executeUpdate();
         }
      });
   }

   /**
    * {@inheritDoc}
    */
   public void removeGovernanceRecord(Uuid artifactUuid) {
      // The lookup goes through the uuid cache. Its entry is not removed here, but the next
      // getGovernanceRecord call finds no row for the cached id and drops it then.
      GovernanceRecord record = getGovernanceRecord(artifactUuid);
      getHibernateTemplate().delete(record);
   }

   /**
    * {@inheritDoc}
    */
   public List<GovernanceRecord> getAllGovernanceRecords() {
      return (List<GovernanceRecord>)getHibernateTemplate().execute(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException {
            // Loads every governance record, with no ordering and no paging.
            return session.createCriteria(GovernanceRecord.class).list();
         }
      });
   }

   /**
    * {@inheritDoc}
    */
   public List<RuntimeData> getAllRuntimeData(Uuid artifactUuid) {
      // Null state and null promotion mean no state or promotion filter, so this returns all
      // RuntimeData subtypes of the artifact. The stage data uuid restriction still applies.
      return getRuntimeData(artifactUuid, null, null, RuntimeData.class);
   }

   /**
    * {@inheritDoc}
    */
   public <T extends GovernanceHistoryRecord> List<T> getHistoryData(final Uuid artifactUuid, final boolean finished, final Class<T> clazz, final String sortedBy, final boolean asc) {
      // With finished set, only closed records that have a validTo are returned. The sort defaults
      // to validFrom, so a null sortedBy with asc false gives the newest validFrom first.
      return getHibernateTemplate().executeFind(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException, SQLException {
            Criteria criteria = session.createCriteria(clazz).add(Restrictions.eq("artifactUuid", artifactUuid));
            if (finished) {
               criteria.add(Restrictions.isNotNull("validTo"));
            }
            String sortedByAttribute = sortedBy != null ? sortedBy : "validFrom";
            if (asc) {
               criteria.addOrder(Order.asc(sortedByAttribute));
            }
            else {
               criteria.addOrder(Order.desc(sortedByAttribute));
            }
            return criteria.list();
         }
      });
   }

   /**
    * {@inheritDoc}
    */

   public ApprovalHistoryRecord getLastRevisionHistory(final Uuid artifactUuid, final int revision) {
      // A revision of -1 means any revision. Sorting by newest validFrom and limiting to one row
      // makes uniqueResult return the latest record instead of throwing on several matches.
      return (ApprovalHistoryRecord)getHibernateTemplate().execute(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException, SQLException {
            Criteria criteria = session.createCriteria(ApprovalHistoryRecord.class).add(Restrictions.eq("artifactUuid", artifactUuid));
            if (revision != -1) {
               criteria.add(Restrictions.eq("approvedRevision", revision));
            }
            criteria.addOrder(Order.desc("validFrom")).setMaxResults(1);
            return criteria.uniqueResult();
         }
      });
   }

   /**
    * {@inheritDoc}
    */
   public <T extends GovernanceHistoryRecord> T getHistoryData(final Long id, final Class<T> clazz) {
      // Queries through the given class, so an id that belongs to a different history subtype
      // gives null, as a missing id does.
      return (T)getHibernateTemplate().execute(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException, SQLException {
            return session.createCriteria(clazz).add(Restrictions.eq("id", id)).uniqueResult();
         }
      });
   }

   /**
    * {@inheritDoc}
    */
   public GovernanceRecord getGovernanceRecord(final String path) {
      // Joins the record to the artifact row with the given path; uniqueResult throws if more than
      // one record matches.
      return (GovernanceRecord)getHibernateTemplate().execute(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException, SQLException {
            return session.createQuery(
               "select gr from GovernanceRecord gr, artifactBase afb where gr.artifactUuid=afb._uuid and afb._path=:path").setParameter(
               "path", path).uniqueResult();
         }
      });
   }

   /**
    * {@inheritDoc}
    */
   public GovernanceRecord getGovernanceRecord(final Long resourceId) {
      // The resource id is matched against the artifact's local id, not the governance record id.
      return (GovernanceRecord)getHibernateTemplate().execute(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException, SQLException {
            return session.createQuery(
               "select gr from GovernanceRecord gr, artifactBase afb where gr.artifactUuid=afb._uuid and afb._localId=:localId").setParameter(
               "localId", resourceId).uniqueResult();
         }
      });
   }

   /**
    * {@inheritDoc}
    */
   public <T extends RuntimeData> T getRuntimeData(final Uuid baseUuid, final Class<T> clazz) {
      // uniqueResult throws when more than one row of the type has this base uuid, and it returns
      // null when none has.
      return (T)getHibernateTemplate().execute(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException {
            return session.createCriteria(clazz).add(Restrictions.eq("baseUuid", baseUuid)).uniqueResult();
         }
      });
   }

   /**
    * {@inheritDoc}
    */
   public <T extends RuntimeData> List<T> getRuntimeData(final List<Long> ids, final Class<T> clazz) {
      // The IN restriction returns matching rows in database order, not in the order of the ids
      // list.
      return (List<T>)getHibernateTemplate().execute(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException {
            return session.createCriteria(clazz).add(Restrictions.in("id", ids)).list();
         }
      });
   }


   /**
    * {@inheritDoc}
    */
   public <T extends RuntimeData> T getRuntimeData(final Long id, final Class<T> clazz) {
      // A primary-key load that returns null when the id does not exist for this type.
      return (T)getHibernateTemplate().get(clazz, id);

   }

   /**
    * {@inheritDoc}
    */
   public <T extends GovernanceHistoryRecord> T getHistoryData(final Uuid baseUuid, final Class<T> clazz) {
      // Same base-uuid lookup as for runtime data, applied to history records of the given class.
      return (T)getHibernateTemplate().execute(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException {
            return session.createCriteria(clazz).add(Restrictions.eq("baseUuid", baseUuid)).uniqueResult();
         }
      });
   }

   /**
    * {@inheritDoc}
    */
   public GovernanceRecord getGovernanceRecordById(Long id) {
      // Loads by primary key without reading or filling the uuid cache.
      return (GovernanceRecord)getHibernateTemplate().get(GovernanceRecord.class, id);
   }

   /**
    * {@inheritDoc}
    */
   public Map<Uuid, ArtifactBase> getArtifactBase(final Collection<Uuid> uuids) {
      // Queries the artifactBase entity name and returns a map keyed by uuid. Uuids without an
      // artifact are simply absent from the map.
      final List<ArtifactBase> list = (List<ArtifactBase>)getHibernateTemplate().executeFind(
         new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
               List<ArtifactBase> list = session.createCriteria("artifactBase").add(Restrictions.in("_uuid", uuids)).list();
               for (ArtifactBase af : list) {
                  // Evicting each artifact means changes made to the returned objects are never
                  // flushed and the session stops holding them.
                  session.evict(af);
               }
               return list;
            }
         });
      Map<Uuid, ArtifactBase> map = new HashMap<Uuid, ArtifactBase>();
      for (ArtifactBase afBase : list) {
         map.put(afBase.get_uuid(), afBase);
      }
      return map;
   }

   /**
    * {@inheritDoc}
    */
   public void evictEntityFromHibernateSession(Object entity) {
      // After eviction the object is detached, and changes to it are no longer tracked or flushed.
      getHibernateTemplate().evict(entity);
   }

   /**
    * {@inheritDoc}
    */
   public void clearHibernateSession() {
      // Clearing detaches every entity in the session and discards unflushed changes.
      getHibernateTemplate().clear();
   }

   /**
    * {@inheritDoc}
    */
   public ArtifactType getArtifactType(final Uuid artifactUuid) {
      // Reads only the artifact's SDM name column; it is null when no artifact has this uuid.
      final String artifactType = (String)getHibernateTemplate().execute(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException, SQLException {
            return session.createQuery(
               "select artifactBase._artifactSdmName from artifactBase artifactBase where _uuid=:uuid").setParameter("uuid",
               artifactUuid).uniqueResult();
         }
      });

      // ArtifactType is built from the name alone, with a null second argument; a missing artifact
      // yields null rather than a type.
      if (artifactType != null) {
         return new ArtifactType(artifactType, null);
      }

      return null;
   }

   /**
    * {@inheritDoc}
    */
   public List<ApprovalHistoryRecord> getApprovalHistoryDataForTree(Uuid rootArtifactUuid, Date finished) {
      // approvalFinished must equal the given date exactly, so only records finished at that
      // instant are returned.
      return (List<ApprovalHistoryRecord>)getHibernateTemplate()
         .findByNamedParam(
            "select ahr from ApprovalHistoryRecord ahr where ahr.rootArtifactUuid=:rootArtifactUuid and ahr.approvalFinished=:approvalFinished",
            new String[]{"rootArtifactUuid", "approvalFinished"}, new Object[]{rootArtifactUuid, finished});
   }

   /**
    * {@inheritDoc}
    */
   public PaginatedResult<Map<String, Object>> findMyGovernedArtifacts(Pagination pagination, com.hp.systinet.persistence.dao.selection.Order order, HibernateQueryFilter hibernateQueryFilter) {
       // No process id means the owner-based access filter is used instead of a process filter.
       return findGovernedArtifacts(pagination, order, hibernateQueryFilter, null);
   }

   /**
    * {@inheritDoc}
    */
   public PaginatedResult<Map<String, Object>> findGovernedArtifactsForProcess(Pagination pagination, com.hp.systinet.persistence.dao.selection.Order order, HibernateQueryFilter hibernateQueryFilter, Long processId) {
      // A process id limits the list to that process and replaces the owner filter.
      return findGovernedArtifacts(pagination, order, hibernateQueryFilter, processId);
   }
    
   private PaginatedResult<Map<String, Object>> findGovernedArtifacts(Pagination pagination, com.hp.systinet.persistence.dao.selection.Order order, HibernateQueryFilter hibernateQueryFilter, Long processId) {

       // Despite the variable name this is native SQL, run through the SQL paging helper. obsolete
       // is 1 when last_time is older than the change timestamp. approved is 0 if any governed
       // record in the tree rooted here has a revision other than its last approved one, is in
       // transition, or has state fields that differ from their last-approved copies; otherwise it
       // is 1. Only root records, those without a parent, are listed.
       String hqlString = "SELECT record.id as id, artifact.d_name as name, artifact.d_description as description, process.name as processName, process.id as processId, record.name as stateName, "
          + "record.inTransition as promotionInProgress, "
          + "record.artifactUuid as governanceRecordUuid, "
          + "record.nextStateStarted as sinceDate, "
          + "complianceStatus.compliance as compliance, "
          + "(CASE WHEN last_time < m_change_timestamp THEN 1 ELSE 0 END) as obsolete, "
          + "(CASE WHEN "
          + "(SELECT COUNT (*) FROM rylf_record approvedRecord, ry_resource approvedArtifact "
          + "WHERE approvedRecord.artifactUuid=approvedArtifact.uuid AND "
          + "approvedRecord.rootArtifactUuid=record.artifactUuid AND "
          + "approvedRecord.process IS NOT NULL AND "
          + "(approvedRecord.lastApprovedRevision<>approvedArtifact.m_revision_number OR approvedRecord.inTransition=:inTransition OR "
          + "(approvedRecord.taxUriL<>approvedRecord.taxUri OR approvedRecord.nameL<>approvedRecord.name OR approvedRecord.valL<>approvedRecord.val) )"
          + ") > 0 THEN 0 ELSE 1 END) as approved " +
          " FROM ry_resource artifact LEFT OUTER JOIN pm_compStatusCurrent complianceStatus ON (artifact.uuid = complianceStatus.artifact), " +
          "rylf_process process, rylf_record record " +
          " WHERE process.id = record.process AND artifact.uuid = record.artifactUuid " +
          "AND record.parentArtifactUuid IS NULL";

       // Room for the two possible named parameters, inTransition and processId.
       List<Object> params = new ArrayList<Object>(2);
       // The native query compares the inTransition column with the integer 1.
       params.add(new HQLSetNamedParam("inTransition", Integer.valueOf(1)));
       if (processId != null) {
           hqlString += " AND  process.id=:processId";
           params.add(new HQLSetNamedParam("processId", processId));
       } else {
           // The authorizer returns SQL text that is appended as is; the arguments name the owner,
           // lowercase owner and id columns of the artifact alias.
           hqlString += authorizer.createResourceAccessByOwnerFilter(
                  SecurityContext.current(), "artifact.m_owner", "artifact.m_ownerLowerCase", "artifact.id", false, true);
       }
       // Filters and orders refer to result names; this map lets them be rewritten against the
       // underlying columns. id, processId and the three computed columns are not mapped.
       Map<String, String> aliasMap = new HashMap<String,String>();
       aliasMap.put("name", "artifact.d_name");
       aliasMap.put("description", "artifact.d_description");
       aliasMap.put("processName", "process.name");
       aliasMap.put("stateName", "record.name");
       aliasMap.put("promotionInProgress", "record.inTransition");
       aliasMap.put("sinceDate", "record.nextStateStarted");
       aliasMap.put("compliance", "complianceStatus.compliance");
       
       AliasCallback aliasCallback = new AliasCallbackMapImpl(aliasMap);
       hqlString = addFilterToQuery(hqlString, hibernateQueryFilter, params, aliasCallback);
       // Without an order property the listing sorts by sinceDate.
       if (order == null || order.getProperty() == null) {
           order = new com.hp.systinet.persistence.dao.selection.Order("sinceDate", true);
       }
       hqlString = addOrderToQuery(order, hqlString, aliasCallback);

      // Each record is a raw Object array in SELECT order.
      PaginatedResult result = paginatedResultForSqlQueryWithParams(hqlString, pagination, params.toArray(new Object[params.size()]));
      List<Map<String, Object>> newPaginatedResultList = new ArrayList<Map<String, Object>>();

       // Columns follow the SELECT list: 0 id, 1 name, 2 description, 3 processName, 4 processId,
       // 5 stateName, 6 promotionInProgress, 7 uuid, 8 sinceDate, 9 compliance, 10 obsolete, 11
       // approved. For the row [7, 42, "Svc", ...], the offset is 1 and id is 42.
       for (Object[] resultArray : (List<Object[]>) result.getRecords()) {
         int offset = 0;
         if (!(resultArray[1] instanceof CharSequence)) { //an extra leading column shifts the other columns by one
            offset = 1;
         }
         Map<String, Object> resultMap = new HashMap<String, Object>();
         resultMap.put("id", resultArray[offset + 0]);
         resultMap.put("name", resultArray[offset + 1]);
         // A per-process listing returns the description, since every row shares one process; the
         // other listing returns process name and id instead.
         if (processId != null) {
            resultMap.put("description", resultArray[offset + 2]);
         } else {
            resultMap.put("processName", resultArray[offset + 3]);
            resultMap.put("processId", resultArray[offset + 4]);
         }
         resultMap.put("stateName", resultArray[offset + 5]);
         resultMap.put("promotionInProgress", convertToBoolean(resultArray[offset + 6]));
         // The uuid is stored as a string column and converted back to a Uuid value.
         resultMap.put("governanceRecordUuid", PropertiesUtil.toUuid((String)resultArray[offset + 7]));
         // sinceDate is stored as epoch milliseconds, so 0 becomes 1970-01-01T00:00:00Z.
         resultMap.put("sinceDate", new Date(((Number)resultArray[offset + 8]).longValue()));
         // The compliance column comes from an outer join and is null when an artifact has no
         // status row; the map then holds an empty string instead of a number.
         if (resultArray[offset + 9] != null) {
            resultMap.put("compliance", ((Number)resultArray[offset + 9]).intValue());
         } else {
            resultMap.put("compliance", "");
         }      
         // The flag columns come back as Boolean, String, Character or Number depending on the
         // database and driver, so they are normalized here.
         resultMap.put("obsolete", convertToBoolean(resultArray[offset + 10]));
         resultMap.put("approved", convertToBoolean(resultArray[offset + 11]));
         newPaginatedResultList.add(resultMap);
      }

      // The total count and pagination come from the raw result; only the rows are replaced by
      // maps.
      return new PaginatedResultImpl(newPaginatedResultList, result.getTotalCount(), result.getPagination());
   }

   /**
    * {@inheritDoc}
    */
   public PaginatedResult<Map<String, Object>> findGovernanceProcesses(Pagination pagination, com.hp.systinet.persistence.dao.selection.Order order, HibernateQueryFilter hibernateQueryFilter) {
       // This count is replaced below by one derived from the final query text.
       String countQuery = "select count(*) from GovernanceProcess process";
       // procCount counts the governance records that reference each process through a correlated
       // subquery; id and processId both carry the process id.
       String hql = "select new map(process.id as id, process.id as processId, process.name as processName, process.available as available, process.deprecated as deprecated, process.description as description, (select count(record.id) from GovernanceRecord record where record.processId=process.id) as procCount) from GovernanceProcess process";
       // The filter value is cast to String. "*" becomes "%", and a value without "%" is wrapped
       // in wildcards, so "order" becomes "%order%". A column other than processName or
       // description adds no condition.
       if (hibernateQueryFilter != null) {
        String value = (String) hibernateQueryFilter.getColumnValue();
        if ("*".equals(value)) {
            value = "%";
        }
        if (!value.contains("%")) {
            value = "%" + value + "%";
        }
        // escape quotes so the value stays inside the string literal
        value = value.replace("'", "''");
        // Both sides are lowercased, so the match ignores case.
        if (hibernateQueryFilter.getColumnName().equals("processName")) {
            hql += " where lower(process.name) like lower('" + value + "')";
        } else if (hibernateQueryFilter.getColumnName().equals("description")) {
            hql += " where lower(process.description) like lower('" + value + "')";

        }
       }
       // the total counts the filtered processes only
       countQuery = "select count(*)" + hql.substring(hql.indexOf(" from GovernanceProcess process"));
       // The default order is the lowercased name, ascending. Any order property other than
       // processName sorts by the lowercased description.
       if (order == null || order.getProperty() == null || order.getProperty().length() <=0 ) {
           hql += " order by lower(process.name) asc";
       } else {
          if (order.getProperty().equals("processName")) {
              hql += " order by lower(process.name)";
          } else {
              hql += " order by lower(process.description)";
          }
          hql += order.isDesc() ? " desc" : " asc";
       }

       // The helper runs the listing with paging and the count query for the total.
       return paginatedResultForQuery(hql, countQuery, pagination);
   }

    /**
     * Boolean values pass through unchanged. String or Character "1" is true and any other text is
     * false. For a Number, intValue must be 1, so 2 is false and a BigDecimal 1.0 is true. Any
     * other type throws IllegalStateException.
     */
    private Boolean convertToBoolean(Object obj) {
      Boolean result;
      if (obj instanceof Boolean) {
         result = ((Boolean)obj);
      } else if (obj instanceof String) {
         result = "1".equals(obj) ? Boolean.TRUE : Boolean.FALSE;
      } else if (obj instanceof Character) {
         result =  "1".equals(obj.toString()) ? Boolean.TRUE : Boolean.FALSE;
      } else if (obj instanceof Number) {
         int value = ((Number)obj).intValue();
         result = value == 1 ? Boolean.TRUE : Boolean.FALSE;
      } else {
         throw new IllegalStateException("Unexpected type of parameter [" + obj.getClass() + "]");
      }
      return result;
   }

    /**
     * Pairs with userNamesValueHQL: when login names are case-insensitive, the column is wrapped
     * in lower() and the value is lowercased, so the comparison ignores case.
     */
    public String userNamesColumnHQL(String firstColumn) {
        if (AccountConfiguration.isCaseInsensitiveLoginName()) {
            return "lower("+firstColumn+")";
        } else {
            return firstColumn;
        }
    }

    /**
     * Lowercases the value only in the case-insensitive mode, to match the lower() applied to the
     * column.
     */
    public String userNamesValueHQL(String userName) {
        if (AccountConfiguration.isCaseInsensitiveLoginName()) {
            return userName.toLowerCase();
        } else {
            return userName;
        }
    }

    /**
    * {@inheritDoc}
    */
   public boolean isArtifactGoverned(Uuid artifactUuid) {
      // An artifact without a record counts as not governed, just like one whose record reports it
      // is not governed.
      GovernanceRecord record =getGovernanceRecord(artifactUuid);
      return record!=null && record.isGoverned();
   }


   /**
    * {@inheritDoc}
    */
   public List<GovernanceRecord> getGovernanceRecord(final List<Uuid> uuidList) {
      // A null input returns null and an empty input returns an empty list without querying.
      // Otherwise the result runs parallel to the input, with null where an artifact has no
      // record; duplicate uuids repeat the same record.
      List<GovernanceRecord> recordOrderedList = null;
      if (uuidList != null) {
         recordOrderedList = new ArrayList<GovernanceRecord>(uuidList.size());
         if (uuidList.size() > 0) {
            List<GovernanceRecord> recordList =
               (List<GovernanceRecord>)getHibernateTemplate().executeFind(new HibernateCallback() {
                  public Object doInHibernate(Session session) throws HibernateException, SQLException {
                     return session.createCriteria(GovernanceRecord.class).add(Restrictions.in("artifactUuid", uuidList)).
                        list();
                  }
               });

            // The query returns rows in database order, so a map by uuid is used to restore the
            // caller's order.
            Map<Uuid, GovernanceRecord> map = new HashMap<Uuid, GovernanceRecord>();
            for (GovernanceRecord record : recordList) {
               map.put(record.getArtifactUuid(), record);
            }

            // For the input [A, B, C] where only A and C have records, the result is [recA, null,
            // recC].
            for (Uuid uuid : uuidList) {
               recordOrderedList.add(map.get(uuid));
            }
         }
      }

      return recordOrderedList;
   }

    /**
    * {@inheritDoc}
    */
    public ApprovalHistoryRecord getApprovalHistoryRecord(final Uuid artifactUuid, final Uuid promotionUuid) {
        // Both the artifact and the promotion uuid must match; uniqueResult throws when more than
        // one record matches.
        return (ApprovalHistoryRecord)getHibernateTemplate().execute(new HibernateCallback() {
                    public Object doInHibernate(Session session) throws HibernateException {
                        Criteria criteria = session.createCriteria(ApprovalHistoryRecord.class).add(
                            Restrictions.eq("artifactUuid", artifactUuid));

                        criteria.add(Restrictions.eq("promotionUuid", promotionUuid));

                        return criteria.uniqueResult();
                    }
                });
    }
    
    /**
    * {@inheritDoc}
    */
   public ApprovalHistoryRecord getLastApprovalHistoryData(final Uuid artifactUuid, final ApprovalHistoryRecord.ApprovalStatus status) {
      // Newest by approvalStarted, optionally limited to one status; limiting to one row keeps
      // uniqueResult from throwing.
      return (ApprovalHistoryRecord)getHibernateTemplate().execute(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException, SQLException {
            Criteria criteria = session.createCriteria(ApprovalHistoryRecord.class).add(Restrictions.eq("artifactUuid", artifactUuid));

            if (status != null) {
               criteria.add(Restrictions.eq("status", status));
            }

            criteria.addOrder(Order.desc("approvalStarted"));
            return criteria.setMaxResults(1).uniqueResult();
         }
      });
   }

   /**
    * {@inheritDoc}
    */
   public List<ApprovalHistoryRecord> getLastApprovalHistoryData(final List<Uuid> artifactUuids, final ApprovalHistoryRecord.ApprovalStatus status) {

      // Batch form of the single lookup, with the same contract as the list lookup of records:
      // null in gives null out, empty in gives an empty list, and the output runs parallel to the
      // input with null where nothing matches.
      List<ApprovalHistoryRecord> recordOrderedList = null;
      if (artifactUuids != null) {
         recordOrderedList = new ArrayList<ApprovalHistoryRecord>(artifactUuids.size());
         if (artifactUuids.size() > 0) {
            List<ApprovalHistoryRecord> histList =
               (List<ApprovalHistoryRecord>)getHibernateTemplate().executeFind(new HibernateCallback() {
                  public Object doInHibernate(Session session) throws HibernateException, SQLException {
                     Criteria criteria = session.createCriteria(ApprovalHistoryRecord.class).add(Restrictions.in("artifactUuid", artifactUuids));

                     if (status != null) {
                        criteria.add(Restrictions.eq("status", status));
                     }

                     criteria.addOrder(Order.desc("approvalStarted"));

                     return criteria.list();
                  }
               });

            Map<Uuid, ApprovalHistoryRecord> map = new HashMap<Uuid, ApprovalHistoryRecord>();
            for (ApprovalHistoryRecord record : histList) {
               // Rows arrive newest approvalStarted first, so the first record seen for each
               // artifact is its latest one and later ones are ignored.
               if (map.get(record.getArtifactUuid()) == null) {
                  map.put(record.getArtifactUuid(), record);
               }
            }

            for (Uuid uuid : artifactUuids) {
               recordOrderedList.add(map.get(uuid));
            }
         }
      }

      return recordOrderedList;
   }

   /**
    * Finds the most recent approval for this artifact whose approved state equals the given state,
    * skipping MANAGED records; it returns null when none matches.
    */
   public ApprovalHistoryRecord getRollbackTargetStage(final Uuid artifactUuid, final Category state) {
      List<ApprovalHistoryRecord> retVal = ((List<ApprovalHistoryRecord>)getHibernateTemplate().executeFind(new HibernateCallback() {
         public Object doInHibernate(Session session)
            throws HibernateException, SQLException {
            return session.createCriteria(ApprovalHistoryRecord.class).add(
               Restrictions.eq("artifactUuid", artifactUuid)).add(
               Restrictions.eq("approvedState", state)).add(
               Restrictions.ne("status", ApprovalHistoryRecord.ApprovalStatus.MANAGED)).addOrder(
               Order.desc("approvalStarted")).setMaxResults(1).list();
         }
      }));

      return (retVal != null && !retVal.isEmpty() ? retVal.get(0) : null);
   }

   public Map<Uuid, Pair<Category, Category>> getCurrentAndLastApprovedStageForArtifacts(final List<Uuid> artifactUuids) {
      // Validate throws IllegalArgumentException on a null list. An empty list returns an empty
      // map without querying.
      Validate.notNull(artifactUuids);
      final Map<Uuid, Pair<Category, Category>> categories = new HashMap<Uuid, Pair<Category, Category>>();

      if (!artifactUuids.isEmpty()) {
         final List<Map> resultList = (List<Map>)getHibernateTemplate()
            .execute(new HibernateCallback() {
                  public Object doInHibernate(Session session)
                     throws HibernateException, SQLException {
                     // Each row becomes a map holding the uuid, the current state and the last
                     // approved state of one record.
                     return session
                          .createQuery(    "SELECT NEW MAP(record.artifactUuid as artifactUuid, record.state as state, record.lastApprovedState as lastApprovedState) "
                                        + "FROM GovernanceRecord record "
                                        + "WHERE record.artifactUuid IN(:artifactUuids)")
                          .setParameterList("artifactUuids", artifactUuids)
                          .list();

                  }
               });

         // The pair holds the current state first and the last approved state second; uuids
         // without a record are absent from the result.
         for (Map result : resultList) {
            Pair<Category, Category> categoriesForArtifact =
               new Pair<Category, Category>((Category)result.get("state"), (Category)result.get("lastApprovedState"));

            categories.put((Uuid)result.get("artifactUuid"), categoriesForArtifact);
         }

      }

      return categories;
   }

   /**
    * {@inheritDoc}
    */
   public void saveHistoryAndGovernanceRecord(GovernanceRecord governanceRecord, GovernanceHistoryRecord historyRecord) {
      // The history is closed and saved before the record is saved, all in the same session. A
      // null history saves only the record.
      if (historyRecord != null) {
         finishAndSaveHistoryRecord(historyRecord);
      }
      saveOrUpdateGovernanceRecord(governanceRecord);
   }

   /**
    * {@inheritDoc}
    */
   public List<Uuid> getArtifactsChildren(final Uuid artifactUuid) {
      // Returns the artifact uuids of direct children only, meaning records whose parent is this
      // artifact and that have a process.
      return getHibernateTemplate().executeFind(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException, SQLException {
            return session.createCriteria(GovernanceRecord.class).setProjection(Projections.property("artifactUuid")).add(Restrictions.eq("parentArtifactUuid", artifactUuid)).add(Restrictions.isNotNull("processId")).list();

         }
      });
   }

   /**
    * {@inheritDoc}
    */
   public Uuid getPromotionUuid(final Uuid artifactUuid) {
      // Returns a promotion uuid only while the record is in transition and has a process;
      // otherwise it returns null.
      return (Uuid)getHibernateTemplate().execute(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException, SQLException {
            return session.createCriteria(GovernanceRecord.class).setProjection(Projections.property("promotionUuid")).add(Restrictions.eq("artifactUuid", artifactUuid)).add(Restrictions.eq("inTransition", Boolean.TRUE)).add(Restrictions.isNotNull("processId")).uniqueResult();

         }
      });
   }

   /**
    * Matches states by the taxonomy URI of their state category only, ignoring its value.
    */
   public List<GovernanceState> findAffectedStates(final String taxID) {
      return (List<GovernanceState>)getHibernateTemplate().executeFind(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException, SQLException {
            return session.createCriteria(GovernanceState.class)
               .add(Restrictions.eq("state.taxonomyURI", taxID))
               .list();
         }
      });
   }

   /**
    * A process is affected when the taxonomy appears in either its positive or its negative
    * requirement table.
    */
   public List<GovernanceProcess> findAffectedProcessRequirements(final String taxID) {
      return (List<GovernanceProcess>)getHibernateTemplate().execute(new HibernateCallback() {
         public Object doInHibernate(Session session) throws HibernateException, SQLException {
            Criteria criteria = session.createCriteria(GovernanceProcess.class)
               .add(Restrictions.or(requirementsPositiveRestriction(taxID), requirementsNegativeRestriction(taxID)));
            return criteria.list();
         }
      });
   }

	/**
	 * Hibernate replaces {alias} with the SQL alias of the process table; the ? is bound to taxID
	 * as a string.
	 */
	private Criterion requirementsPositiveRestriction(String taxID) {
      return Restrictions.sqlRestriction(
         "exists (SELECT taxUri FROM rylf_processPosRequirements " +
          "WHERE fk_rylf_process={alias}.id AND taxUri = ?)", taxID, Hibernate.STRING);
	}

	private Criterion requirementsNegativeRestriction(String taxID) {
      return Restrictions.sqlRestriction(
         "exists (SELECT taxUri FROM rylf_processNegRequirements " +
          "WHERE fk_rylf_process={alias}.id AND taxUri = ?)", taxID, Hibernate.STRING);
   }

   /**
    * Returns at most maxResults root approvals, those without a parent artifact, started at or
    * before endingDate by this user, newest first. All three arguments are checked, and a failed
    * check throws IllegalArgumentException.
    */
   public List<ApprovalHistoryRecord> getApprovalHistoryRecords(String userName, final Date endingDate, final int maxResults) {
      Validate.notNull(userName);
      Validate.notNull(endingDate);
      Validate.isTrue(maxResults > 0);

      final String hqlString = new StringBuilder()
           .append("SELECT approvalHistory")
           .append(" FROM ApprovalHistoryRecord approvalHistory")
           .append(" WHERE approvalHistory.approvalStarted <= :endingDate")
           .append(" AND approvalHistory.parentArtifactUuid IS NULL")
           .append(" AND " + userNamesColumnHQL("approvalHistory.requestedBy")+" = :userName")
           .append(" ORDER BY approvalHistory.approvalStarted DESC")
           .toString();
      // In case-insensitive mode, "Admin" is bound as "admin" and compared with
      // lower(requestedBy).
      final String hqlUserName = userNamesValueHQL(userName);
      List<ApprovalHistoryRecord> result = (List<ApprovalHistoryRecord>) getHibernateTemplate().executeFind(
            new HibernateCallback() {
               public Object doInHibernate(Session session) throws HibernateException, SQLException {
                  return session.createQuery(hqlString)
                        .setParameter("endingDate", endingDate)
                        .setParameter("userName", hqlUserName)
                        .setMaxResults(maxResults)
                        .list();
               }
            }
      );

      return result;
   }

   /**
    * Finds the record whose interval contains validIn, with validFrom inclusive and validTo
    * exclusive, so a record valid from 10:00 to 11:00 matches 10:00 but not 11:00. Records with a
    * null validTo do not satisfy the comparison.
    */
   public <T extends GovernanceHistoryRecord> T getValidHistoryRecord(final Uuid artifactUuid, final Date validIn, final Class<T> clazz) {
      Validate.notNull(artifactUuid);
      Validate.notNull(validIn);

      return (T) getHibernateTemplate().execute(
            new HibernateCallback() {
               public Object doInHibernate(Session session) throws HibernateException, SQLException {
                   Criteria criteria = session.createCriteria(clazz)
                         .add(Restrictions.eq("artifactUuid", artifactUuid))
                         .add(Restrictions.le("validFrom", validIn))
                         .add(Restrictions.gt("validTo", validIn));
                  // Limiting to one row keeps uniqueResult from throwing if intervals overlap.
                  criteria.setMaxResults(1);
                  return criteria.uniqueResult();
               }
            }
      );
   }

   public Map<Uuid, Set<RuntimeData>> getRuntimeDataForGovernanceTree(Uuid rootArtifactUuid, Uuid promotionUuid) {
      // Uses RuntimeData as the class, so every runtime data subtype of the tree is included.
      return getRuntimeDataForGovernanceTree(rootArtifactUuid, promotionUuid, RuntimeData.class);
   }

   /**
    * Loads stage data for the whole tree in one query and groups it by the artifact uuid of each
    * owning record. Artifacts without data do not appear in the map.
    */
   public <T extends RuntimeData> Map<Uuid, Set<T>> getRuntimeDataForGovernanceTree(final Uuid rootArtifactUuid, final Uuid promotionUuid, final Class<T> clazz) {
      Validate.notNull(rootArtifactUuid);

      Map<Uuid, Set<T>> result = new HashMap<Uuid, Set<T>>();

      List<T> allRuntimeDataForTree = (List<T>) getHibernateTemplate().executeFind(
            new HibernateCallback() {
               public Object doInHibernate(Session session) throws HibernateException, SQLException {
                  Criteria crit = session.createCriteria(clazz, "data");

                  crit.add(Restrictions.isNotNull("stageDataUuid"));

                  if (promotionUuid != null) { // if in transition -> get runtime data for promotion
                     crit.add(Restrictions.eq("promotionUuid", promotionUuid))
                           .createCriteria("governanceRecord", "record")
                             .add(Restrictions.eq("record.rootArtifactUuid", rootArtifactUuid));
                  } else { // not in transition -> get runtime data for current state
                     // The state must equal the owning record's current state, so only data for
                     // each artifact's present state is returned.
                     crit.add(Restrictions.isNull("promotionUuid"))
                           .add(Restrictions.eqProperty("state", "record.state"))
                           .createCriteria("governanceRecord", "record")
                             .add(Restrictions.eq("record.rootArtifactUuid", rootArtifactUuid));
                  }

                  return crit.list();
               }
            }
      );

      // Rows for artifacts A, A and B produce {A: two entries, B: one entry}; a set is created the
      // first time an artifact is seen.
      for (T data : allRuntimeDataForTree) {
         Set<T> allRuntimeDataForArtifact =  result.get(data.getGovernanceRecord().getArtifactUuid());
         if (allRuntimeDataForArtifact == null) {
            allRuntimeDataForArtifact = new HashSet<T>();
            result.put(data.getGovernanceRecord().getArtifactUuid(), allRuntimeDataForArtifact);
         }
         allRuntimeDataForArtifact.add(data);
      }

      return result;
   }

   /**
    * Collects the uuids of governed artifacts in the tree, meaning records with a process; the set
    * removes duplicates.
    */
   public Set<Uuid> getArtifactUuidsForTree(final Uuid rootArtifactUuid) {
      Validate.notNull(rootArtifactUuid);
      List<Uuid> uuids = getHibernateTemplate().executeFind(
                  new HibernateCallback() {
                    public Object doInHibernate(Session session) throws HibernateException, SQLException {
                        return session.createCriteria(GovernanceRecord.class).
                                    add(Restrictions.eq("rootArtifactUuid", rootArtifactUuid)).
                                    add(Restrictions.isNotNull("processId")).
                                    setProjection(Projections.property("artifactUuid")).list();
                    }
                  }
                );
      return new HashSet<Uuid>(uuids);
   }

   /**
    * Counts governed records of the tree whose last approved revision differs from the artifact's
    * current revision; any such record means the tree changed.
    */
   public boolean hasTreeChangedSinceLastApprove(final Uuid rootArtifactUuid) {
      Long count = (Long)getHibernateTemplate().execute(
                  new HibernateCallback() {
                    public Object doInHibernate(Session session) throws HibernateException, SQLException {
                       final String query =
                             "SELECT COUNT (*) FROM GovernanceRecord record, artifactBase artifact"
                           + " WHERE record.artifactUuid=artifact._uuid"
                           + " AND record.rootArtifactUuid=:rootArtifactUuid"
                           + " AND record.processId IS NOT NULL"
                           + " AND record.lastApprovedRevision<>artifact._revision";

                       return session.createQuery(query)
                             .setParameter("rootArtifactUuid", rootArtifactUuid)
                             .uniqueResult(); /* the query returns count so it is never null */
                    }
                  }
                );
      return count > 0;
   }

    /**
     * Uses approval history instead of governance records: for each artifact it takes the approval
     * with the latest approvalStarted and compares its approved revision with the current
     * revision.
     */
    public boolean treeChangedSinceLastApprove(final Uuid rootArtifactUuid) {
      Long count = (Long)getHibernateTemplate().execute(
                  new HibernateCallback() {
                    public Object doInHibernate(Session session) throws HibernateException, SQLException {
                       final String query =
                             "SELECT COUNT (*) FROM ApprovalHistoryRecord record, artifactBase artifact"
                           + " WHERE record.artifactUuid=artifact._uuid"
                           + " AND record.rootArtifactUuid=:rootArtifactUuid"
                           + " AND record.processUuid IS NOT NULL"
                           + " AND record.approvalStarted = (SELECT max(record.approvalStarted) from ApprovalHistoryRecord record WHERE record.artifactUuid=artifact._uuid) "
                           + " AND record.approvedRevision<>artifact._revision";

                       return session.createQuery(query)
                             .setParameter("rootArtifactUuid", rootArtifactUuid)
                             .uniqueResult(); /* the query returns count so it is never null */
                    }
                  }
                );
      return count > 0;
	}

   /**
    * Batch form of the history-based check; it returns each root, once thanks to distinct, whose
    * tree has at least one artifact changed since its latest approval.
    */
   public List<Uuid> treeChangedSinceLastApprove(final Set<Uuid> rootArtifactUuids) {
      if (rootArtifactUuids.size() == 0) {
         return Collections.emptyList(); //no need to make query to DB
      }
      List<Uuid> list = (List<Uuid>) getHibernateTemplate().execute(
                  new HibernateCallback() {
                    public Object doInHibernate(Session session) throws HibernateException, SQLException {
                       final String query =
                             "SELECT distinct record.rootArtifactUuid FROM ApprovalHistoryRecord record, artifactBase artifact"
                           + " WHERE record.artifactUuid=artifact._uuid"
                           + " AND record.rootArtifactUuid in (:rootArtifactUuids)"
                           + " AND record.processUuid IS NOT NULL"
                           + " AND record.approvalStarted = (SELECT max(record.approvalStarted) from ApprovalHistoryRecord record WHERE record.artifactUuid=artifact._uuid) "
                           + " AND record.approvedRevision<>artifact._revision";

                       return session.createQuery(query)
                             .setParameterList("rootArtifactUuids", rootArtifactUuids)
                             .list();
                    }
                  }
      );
      return list;
	}

   /**
    * A null argument returns null. Otherwise the root is found through the uuid cache and reloaded
    * with LockMode.FORCE, which for versioned entities also forces a version increment.
    */
   public GovernanceRecord getAndLockRootGovernanceRecord(GovernanceRecord governanceRecord) {
      GovernanceRecord rootGovernanceRecord = null;
      if (governanceRecord != null) {
         //select root governanceRecord
         rootGovernanceRecord = getGovernanceRecord(governanceRecord.getRootArtifactUuid());

         //lock root governance record
         rootGovernanceRecord = (GovernanceRecord)getHibernateTemplate().get(GovernanceRecord.class, rootGovernanceRecord.getId(), LockMode.FORCE);

      }
      return rootGovernanceRecord;
   }

    /**
     * Reads only the inTransition flag; an artifact without a record is reported as not locked.
     */
    public Boolean isArtifactLocked(final Uuid artifactUuid) {
        Validate.notNull(artifactUuid);
        Boolean result = (Boolean) getHibernateTemplate().execute(
                    new HibernateCallback() {
                      public Object doInHibernate(Session session) throws HibernateException, SQLException {
                          return session.createCriteria(GovernanceRecord.class).
                                      add(Restrictions.eq("artifactUuid", artifactUuid)).
                                      setProjection(Projections.property("inTransition")).
                                      uniqueResult();
                      }
                    }
        );
        return (result!=null)?result:false;
    }

    /**
    * {@inheritDoc}
    */
   public List<ApprovalHistoryRecord> getApprovedOrRollbackedHistoryRecords(final Uuid artifactUuid) {
      // The latest MANAGED record marks a boundary: only approvals started after it count. When
      // there is none, all finished approved or rolled-back records are returned.
      final ApprovalHistoryRecord lastManagedRecord = getLastApprovalHistoryData(artifactUuid, ApprovalHistoryRecord.ApprovalStatus.MANAGED);
      return (List<ApprovalHistoryRecord>) getHibernateTemplate().executeFind(
            new HibernateCallback() {
               public Object doInHibernate(Session session) throws HibernateException, SQLException {
                  // Only finished records, those with validTo set, and only APPROVED or ROLLEDBACK
                  // statuses are kept, newest first.
                  Criteria criteria = session.createCriteria(ApprovalHistoryRecord.class)
                       .add(Restrictions.eq("artifactUuid", artifactUuid))
                       .add(Restrictions.isNotNull("validTo"))
                       .add(Restrictions.disjunction()
                           .add(Restrictions.eq("status", ApprovalHistoryRecord.ApprovalStatus.APPROVED))
                           .add(Restrictions.eq("status", ApprovalHistoryRecord.ApprovalStatus.ROLLEDBACK)));
                  if (lastManagedRecord != null) {
                     criteria.add(Restrictions.gt("approvalStarted", lastManagedRecord.getApprovalStarted()));
                  }
                  criteria.addOrder(Order.desc("approvalStarted"));
                  return criteria.list();
               }
            }
      );
   }

    /**
     * The state must not be null because both of its parts are read. All matching approvals are
     * returned regardless of status, newest first.
     */
    public List<ApprovalHistoryRecord> getAllApprovalHistoryRecords(final Uuid artifactUuid, final Category state) {
        return (List<ApprovalHistoryRecord>)getHibernateTemplate().executeFind(
                new HibernateCallback() {
                    public Object doInHibernate(Session session) throws HibernateException, SQLException {
                        Criteria criteria = session.createCriteria(ApprovalHistoryRecord.class).add(
                                Restrictions.eq("artifactUuid", artifactUuid)).add(
                                Restrictions.eq("approvedState.taxonomyURI", state.getTaxonomyURI())).add(
                                Restrictions.eq("approvedState.val", state.getVal()));
                       criteria.addOrder(Order.desc("approvalStarted"));
                        return criteria.list();
                    }
                }
        );
   }

 }
