/*
 * Stores and queries governance processes through Hibernate, mostly by running Criteria queries
 * inside HibernateTemplate callbacks. Lookups either load whole GovernanceProcess entities or
 * project only id, name, description and baseUuid and rebuild light objects from those rows.
 * Searches by primary artifact type share one SQL exists-restriction built from the artifact type
 * ids that the injected InheritanceResolver returns. getSameDefaultProcess then filters
 * default-process candidates in memory, comparing category requirements grouped by taxonomy URI.
 * mergeProcess replaces the stored states by clearing and flushing the loaded copy, then
 * re-attaching the caller's detached copy with the stored version.
 */
package com.hp.systinet.platform.lifecycle.process.dao;

import com.hp.systinet.persistence.dao.WildcardUtils;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.dao.selection.StringPropertyFilter;
import com.hp.systinet.persistence.dao.selection.impl.PaginatedResultImpl;
import com.hp.systinet.persistence.spring.dao.hibernate.BasicHibernateDao;
import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.utils.InheritanceResolver;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Property;
import org.hibernate.criterion.Restrictions;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateCallback;

/**
 * Dao for persisting process descriptions into database.
 */
public class ProcessDaoImpl extends BasicHibernateDao
		implements ProcessDao {
    private static final Log logger = LogFactory.getLog(ProcessDaoImpl.class);

	/**
	 * Turns artifact types into the collection used by every primary-artifact restriction; the
	 * search methods throw NullPointerException if it was never injected.
	 */
	@Autowired
	private InheritanceResolver inheritanceResolver;

	public void saveOrUpdateProcess(GovernanceProcess process) {
        // The saved object is then passed to the inherited evict helper, the same step the
        // getProcess methods take after loading.
        getHibernateTemplate().saveOrUpdate(process);
        evict(process, true);
    }

    public boolean isAssociated(final Long processId) {
        // The HQL count of GovernanceRecord rows for the id comes back as a Number, so any count
        // above zero, such as 3, gives true and 0 gives false.
        Number recordsAssociated = (Number)getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
	            return
                    session.createQuery("select count(*) from GovernanceRecord govRec where govRec.processId=:processId")
	                .setParameter("processId", processId).uniqueResult();
            }
        });
        return recordsAssociated.longValue() > 0;
    }

    public void deleteProcess(final Long processId) {
        // Loads the entity first because HibernateTemplate.delete takes an object rather than an
        // id.
        GovernanceProcess proc = getProcess(processId);
        getHibernateTemplate().delete(proc);
    }

	public List<GovernanceProcess> findGovernanceProcessForPrimaryArtifacts(final Collection<ArtifactType> artifactTypes,
			final boolean isDefault)
			throws IllegalStateException {
		return (List<GovernanceProcess>) getHibernateTemplate().execute(new HibernateCallback() {
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				// Keeps only available, non-deprecated processes whose primary artifact type
				// matches one of the resolved types, sorted by name ascending; isDefault further
				// narrows to default processes.
				Criteria criteria = session.createCriteria(GovernanceProcess.class)
						.add(Restrictions.eq("available", Boolean.TRUE))
						.add(Restrictions.eq("deprecated", Boolean.FALSE))
						.add(primaryArtifactsRestriction(artifactTypes));
				if (isDefault) {
					criteria.add(Restrictions.eq("defaultProcess", Boolean.TRUE));
				}
				criteria.addOrder(Order.asc("name"));
				return criteria.list();
			}
		});
	}

	public GovernanceProcess getProcess (Long processId) {
		// Primary-key load, which gives null when no row has this id.
		GovernanceProcess governanceProcess = (GovernanceProcess) getHibernateTemplate().get(GovernanceProcess.class,
				processId);
		evict(governanceProcess, true);
		return governanceProcess;

	}

	public GovernanceProcess getProcess(final Uuid processUuid) {
		GovernanceProcess governanceProcess = (GovernanceProcess) getHibernateTemplate().execute(new HibernateCallback() {
			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				// Matches on baseUuid; uniqueResult throws if several rows match, and setCacheable
				// lets Hibernate's query cache serve repeated lookups of the same uuid.
				Criteria criteria =
						session.createCriteria(GovernanceProcess.class)
								.add(Restrictions.eq("baseUuid", processUuid))
								.setCacheable(true);
				return criteria.uniqueResult();				
			}
		});
		evict(governanceProcess, true);
		return governanceProcess;
	}

	public Uuid getGovernanceProcessUuid(final Long id) {
		return (Uuid) getHibernateTemplate().execute(new HibernateCallback() {

			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				// The projection reads only the baseUuid column, so no entity is loaded; the
				// result is null when no process has this id.
				return session.createCriteria(GovernanceProcess.class)
						.setProjection(Projections.projectionList().add(Projections.property("baseUuid")))
						.add(Restrictions.eq("id", id)).uniqueResult();
			}
		});
	}

	public List<GovernanceProcess> getAllProcesses() {
		return (List<GovernanceProcess>) getHibernateTemplate().execute(new HibernateCallback() {
			public Object doInHibernate(Session session) throws HibernateException {
				// No restrictions here, so unavailable and deprecated processes are returned too,
				// unlike the search methods.
				return session.createCriteria(GovernanceProcess.class).list();
			}
		});
	}

	public GovernanceProcess getProcessInfo(final Uuid processUuid) {

		return (GovernanceProcess) getHibernateTemplate().execute(new HibernateCallback() {

			public Object doInHibernate(Session session) throws HibernateException, SQLException {

				// Projects four columns instead of loading the entity, so the result is a fresh
				// object with only those fields set, or null when nothing matches.
				Criteria crit = session.createCriteria(GovernanceProcess.class)
						.add(Restrictions.eq("baseUuid", processUuid))
						.setProjection(processProjections())
						.setCacheable(true);

				Object[] row = (Object[])crit.uniqueResult();
				if (row != null) {
                    return objectArrayToProcess(row);
                }
                return null;
			}

		});
	}

    public GovernanceProcess getProcessInfo(final Long processId) {
        return (GovernanceProcess) getHibernateTemplate().execute(new HibernateCallback() {
            public Object doInHibernate(Session session) throws HibernateException, SQLException {

                // Same projection as the uuid variant, selected by primary key instead.
                Criteria crit = session.createCriteria(GovernanceProcess.class)
                        .add(Restrictions.eq("id", processId))
                        .setProjection(processProjections())
						.setCacheable(true);

				Object[] row = (Object[])crit.uniqueResult();
				if (row != null) {
                    return objectArrayToProcess(row);
                }
                return null;
            }

        });
    }

    /**
     * Indexes must follow the column order in processProjections: 0 id, 1 name, 2 description, 3
     * baseUuid; reordering one without the other breaks these casts.
     */
    private GovernanceProcess objectArrayToProcess(Object[] row) {
		GovernanceProcess process = new GovernanceProcess();
        process.setId((Long)row[0]);
        process.setName((String)row[1]);
        process.setDescription((String)row[2]);
        process.setBaseUuid((Uuid)row[3]);
        return process;
    }

    public PaginatedResult<GovernanceProcess> findGovernanceProcessForPrimaryArtifactType(
            ArtifactType artifactType,
            StringPropertyFilter filter,
            com.hp.systinet.persistence.dao.selection.Order orderProperty,
            Pagination pagination) {

        // Every criterion after the availability and deprecation checks is optional: a null
        // filter, artifact type or order simply skips that clause.
        final DetachedCriteria detachedCriteria = DetachedCriteria.forClass(GovernanceProcess.class)
                .setProjection(processProjections());
        detachedCriteria.add(Restrictions.eq("available", Boolean.TRUE));
	    detachedCriteria.add(Restrictions.eq("deprecated", Boolean.FALSE));
        if (filter != null) {
            // ilike is case-insensitive and MatchMode.ANYWHERE puts a wildcard on both sides of
            // the value that WildcardUtils.getFilterValue returns.
            detachedCriteria.add(
                    Restrictions.ilike(filter.getPropertyName(),
                            WildcardUtils.getFilterValue(filter.getSearchString(), false),
                            MatchMode.ANYWHERE));
        }

        if (artifactType != null) {
            detachedCriteria.add(primaryArtifactRestriction(artifactType));
        }

        if (orderProperty != null) {
            detachedCriteria.addOrder(orderProperty.hibernateOrder());
        }

        // Paging runs in the inherited helper with "id" as its key argument; the total count comes
        // from its result, so it can exceed the number of records on this page.
        PaginatedResult<Object[]> result = paginatedResultForCriteria(detachedCriteria, pagination, "id");

        List<Object[]> records = result.getRecords();

        // Each projected row becomes a light GovernanceProcess; the page keeps the row order the
        // query returned.
        List<GovernanceProcess> processes = new ArrayList<GovernanceProcess>(records.size());
        for (Object[] row : records) {
            processes.add(objectArrayToProcess(row));
        }

        return new PaginatedResultImpl<GovernanceProcess>(processes, result.getTotalCount(), pagination);
    }

    private ProjectionList processProjections() {

		return Projections.projectionList()
		.add(Property.forName("id"))
		.add(Property.forName("name"))
		.add(Property.forName("description"))
        .add(Property.forName("baseUuid"));
	}

	private Criterion primaryArtifactRestriction(ArtifactType artifactType) {
		// Single-type form: restricts to the types returned by getAllParents for this type.
		return primaryArtifactRestriction(inheritanceResolver.getAllParents(artifactType));
	}

	private Criterion primaryArtifactsRestriction(Collection<ArtifactType> artifactTypes) {
		// Multi-type form: restricts to the types returned by getAllParentsForAll for the whole
		// collection.
		return primaryArtifactRestriction(inheritanceResolver.getAllParentsForAll(artifactTypes));
	}

	private Criterion primaryArtifactRestriction(Collection<ArtifactType> artifactTypes) {
		// create a set of artifacttypes for use in the in clause
		Set<String> artifactTypesString = new HashSet<String>();
		for (ArtifactType type : artifactTypes) {
			artifactTypesString.add(type.getId());
		}
		// Hibernate replaces {alias} with the root entity's SQL alias, so the subquery is tied to
		// the current process row through rylf_process.id; the in-clause text comes from the
		// inherited getInClause.
		return Restrictions.sqlRestriction("exists (SELECT primaryArtifactType FROM rylf_process WHERE rylf_process.id={alias}.id AND " + getInClause("primaryArtifactType", artifactTypesString, true) + ")");
	}

    public List<GovernanceProcess> getSameDefaultProcess(final ArtifactType primaryArtifactType, final Set<Category> positiveRequirements, final Set<Category> negativeRequirements) {
        List<GovernanceProcess> processes = new ArrayList<GovernanceProcess>();
        @SuppressWarnings("unchecked")
        final List<GovernanceProcess> processForPrimaryArtifacts = (List<GovernanceProcess>) getHibernateTemplate().execute(new HibernateCallback() {         
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // Candidates are the available, non-deprecated default processes for the artifact
                // type; each is then checked against the requested requirements.
                Criteria criteria = session.createCriteria(GovernanceProcess.class)
                    .add(Restrictions.eq("available", Boolean.TRUE))
                    .add(Restrictions.eq("deprecated", Boolean.FALSE))
                    .add(Restrictions.eq("defaultProcess", Boolean.TRUE))
                    .add(primaryArtifactRestriction(primaryArtifactType));
                return criteria.list();
            }
        });
        // Grouped once before the loop because the requested requirements are the same for every
        // candidate.
        Map<String, Set<Category>> positiveTaxonomyUrisAndCategories = getTaxonomyUrisAndCategories(positiveRequirements);
        for (GovernanceProcess process : processForPrimaryArtifacts) {
            if (isDefaultProcessSame(positiveTaxonomyUrisAndCategories, negativeRequirements, process)) {
               processes.add(process);
            } else {
                // Rejected candidates are removed from the session, while matching ones are
                // returned still attached.
                getHibernateTemplate().evict(process);
            }
        }
        return processes;
    }

    /**
     * Negative requirements must be equal as sets, and the positive requirements of both sides
     * must cover the same taxonomy URIs. Within each requested URI group at least one category
     * must also be in the process. Example: requested {A1, B1} and process {A1, A2, B2}; the URIs
     * {A, B} match and A1 is shared, but B1 is absent, so false. With B1 instead of B2 the result
     * is true.
     */
    private boolean isDefaultProcessSame(Map<String, Set<Category>> positiveTaxonomyUrisAndCategories,
            Set<Category> negativeRequirements, GovernanceProcess process) {
        
        if (!negativeRequirements.equals(process.getNegativeRequirements())) {
            return false;
        }
        Map<String, Set<Category>> processTaxonomyUrisAndCategories = getTaxonomyUrisAndCategories(process.getPositiveRequirements());
        if (!positiveTaxonomyUrisAndCategories.keySet().equals(processTaxonomyUrisAndCategories.keySet())) {
            return false;
        }
        for (Set<Category> categoriesForTaxonomyUri : positiveTaxonomyUrisAndCategories.values()) {
            if (!CollectionUtils.containsAny(categoriesForTaxonomyUri, process.getPositiveRequirements())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Groups categories by taxonomy URI, e.g. {A1, A2, B1} gives {A: {A1, A2}, B: {B1}}; an empty
     * set gives an empty map.
     */
    private Map<String, Set<Category>> getTaxonomyUrisAndCategories(
            Set<Category> categories) {
        Map<String, Set<Category>> urisAndCategories = new HashMap<String, Set<Category>>();
        for (Category category : categories) {
            Set<Category> categoriesForUri = urisAndCategories.get(category.getTaxonomyURI());
            if (categoriesForUri == null) {
                categoriesForUri = new HashSet<Category>();
                urisAndCategories.put(category.getTaxonomyURI(), categoriesForUri);
            }
            categoriesForUri.add(category);
        }
        return urisAndCategories;
    }

    public GovernanceState getGovernanceState(final Long processId, final Category stateCategory) {
        return (GovernanceState) getHibernateTemplate().execute(new HibernateCallback() {         
            public Object doInHibernate(Session session) throws HibernateException, SQLException {
                // Joins through the process association so the state must both match the category
                // and belong to the given process; null if none, exception if several match.
                Criteria criteria = session.createCriteria(GovernanceState.class)
                                           .add(Restrictions.eq("state", stateCategory)).createCriteria("process")
                                           .add(Restrictions.eq("id", processId));
                return criteria.uniqueResult();
            }
        });
    }


	public void mergeProcess(final GovernanceProcess process) {
		getHibernateTemplate().execute(new HibernateCallback(){

			public Object doInHibernate(Session session) throws HibernateException, SQLException {
				// The id must belong to a stored process, otherwise get returns null and the next
				// line throws.
				GovernanceProcess persistentProcess = (GovernanceProcess) session.get(GovernanceProcess.class,
						process.getId());
				// first delete all old/current states.
				persistentProcess.getStates().clear();
				// The flush writes out the cleared collection before eviction; evicting first
				// would drop the pending state removals.
				session.flush();
				// Eviction is needed because session.update fails when the session already holds
				// another instance with the same id.
				session.evict(persistentProcess);
				// persistent process / session has generated a new version
				process.setVersion(persistentProcess.getVersion());
				// this will result in a commit of the states
				session.update(process);
				return null;
			}
		});

	}
}
