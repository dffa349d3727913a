package com.hp.systinet.platform.lifecycle.extensibility.defaultprocess;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.LifecycleCommonPrivateApi;
import com.hp.systinet.platform.lifecycle.process.dao.ProcessDao;
import com.hp.systinet.platform.lifecycle.utils.InheritanceResolver;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Default selection of default governance process for an artifact.
 *
 */
public class AssignDefaultProcessByTypeAndTaxonomySelector implements DefaultProcessSelectorForArtifact {

    private static final int PRIORITY = 10;

    @Autowired
    private LifecycleCommonPrivateApi lifecycleCommonPrivateApi;

    @Autowired
    private ProcessDao processDao;

    @Autowired
    private InheritanceResolver inheritanceResolver;

    /**
     * Searches for the most appropriate matching process that can be defaulted
     * for the provided artifact.
     *
     * @param artifact an artifact for which a default process is suggested.
     * @return the most suited default process or <code>null</code> if no process must be configured.
     */
    public GovernanceProcess findDefaultGovernanceProcessForArtifact(ArtifactBase artifact) {
        Set<Category> artifactTaxonomies = lifecycleCommonPrivateApi.getAllCategoriesValues(artifact, true);
        /*
           Select the default process of the most specific artifact type that has
           a matching process. If there is more than one process, select the
           process with the most precise match between the artifact taxonomies
           and the process taxonomies.
         */
        final ArtifactType artifactType = new ArtifactType(artifact.get_artifactSdmName(), null);
        // Processes are searched for this single artifact type.
        List<GovernanceProcess> processes = processDao.findGovernanceProcessForPrimaryArtifacts(new ArrayList<ArtifactType>() {{ add(artifactType);}}, true);

        /*
         * Group processes by the hierarchy of their primary artifact type,
         * following the parents of the type of the artifact whose default process is searched
         */
        List<Set<GovernanceProcess>> sortedProcesses = sortProcessesByPrimaryTypeHierarchy(processes, artifactType);
        return getDefaultProcess(artifactTaxonomies, sortedProcesses);
    }

    /**
     * Calls sorting of processes with matching artifact taxonomy and negative and positive taxonomy requirements.
     * @param categories artifact taxonomies values
     * @param groupedProcesses grouped processes, those with lower index are checked first
     * @return the most specific process
     */
    private GovernanceProcess getDefaultProcess(Set<Category> categories, List<Set<GovernanceProcess>> groupedProcesses) {
        // Each artifact category is mapped to the category list returned by getAllTaxonomyParents,
        // which isProcessForbiddenByCategoryOrParents scans in list order.
        Map<Category, List<Category>> categoriesAndParents = getCategoriesAndParents(categories);

        // Groups are checked in the resolver's type order. The first group with any matching
        // process decides, and later groups are never considered.
        for (Set<GovernanceProcess> processes: groupedProcesses) {
           List<GovernanceProcess> matchedProcessesForArtifactType = new ArrayList<>();
            for (GovernanceProcess process: processes) {
                if (isProcessMatching(process, categoriesAndParents)) {
                    matchedProcessesForArtifactType.add(process);
                }
            }
            if (!matchedProcessesForArtifactType.isEmpty()) {
                // The comparator sorts the best process last. For example, if A has 1 positive
                // requirement, B has 2, and C has 2 positive and 1 negative, the order is A, B, C
                // and C is returned.
                Collections.sort(matchedProcessesForArtifactType, new DefaultProcessComparator());
                return matchedProcessesForArtifactType.get(matchedProcessesForArtifactType.size() - 1);
            }
        }
        return null;
    }

    private Map<Category, List<Category>> getCategoriesAndParents(Set<Category> categories) {
        Map<Category, List<Category>> parents = new HashMap<Category, List<Category>>();
        for (Category taxonomy : categories) {
            parents.put(taxonomy, lifecycleCommonPrivateApi.getAllTaxonomyParents(taxonomy));
        }
        return parents;
    }


    /**
     * Compares artifact and process taxonomies values.
     * @param process the process whose taxonomy requirements are checked
     * @param taxonomiesParents taxonomies to check
     * @return <code>true</code> when the given parents and process taxonomies match
     */
    private boolean isProcessMatching(GovernanceProcess process, Map<Category, List<Category>> taxonomiesParents) {
        Map<String, Set<Category>> positiveRequirementsTaxonomyUris = getTaxonomyUrisAndCategories(process.getPositiveRequirements());
        Set<Category> foundPositiveRequirements = new HashSet<Category>();

        // A negative requirement found in any category's list rejects the process.
        for (Map.Entry<Category, List<Category>> entry: taxonomiesParents.entrySet()) {
            if (isProcessForbiddenByCategoryOrParents(entry.getValue(), positiveRequirementsTaxonomyUris, process.getNegativeRequirements(), foundPositiveRequirements)) {
                return false;
            }
        }

        // With no positive requirements, containsAll is true, so such a process matches any
        // artifact not rejected by a negative requirement, including one with no categories.
        return foundPositiveRequirements.containsAll(process.getPositiveRequirements());
    }

    private Map<String, Set<Category>> getTaxonomyUrisAndCategories(Set<Category> categories) {
        Map<String, Set<Category>> urisAndCategories = new HashMap<String, Set<Category>>();
        for (Category category: categories) {
            Set<Category> categoriesForUri = urisAndCategories.get(category.getTaxonomyURI());
            if (categoriesForUri == null) {
                categoriesForUri = new HashSet<Category>();
                urisAndCategories.put(category.getTaxonomyURI(), categoriesForUri);
            }
            categoriesForUri.add(category);
        }
        return urisAndCategories;
    }

    /**
     * Each list is scanned in order only up to the first entry that is itself a positive
     * requirement. Entries after it are not checked against the negative requirements.
     */
    private boolean isProcessForbiddenByCategoryOrParents(List<Category> parents, Map<String, Set<Category>> positiveCategoryUriAndChildren, Set<Category> negativeRequirements, Set<Category> foundPositiveRequirements) {
        for (Category category: parents) {
            if (negativeRequirements.contains(category)) {
                return true;
            }

            // as soon as we get to positive requirement, all children are also in the list of parents, so we don't have to check more for this taxonomy
            Set<Category> foundPositivesForParent = findAllCategoriesByTaxonomyUri(category, positiveCategoryUriAndChildren);
            if (!foundPositivesForParent.isEmpty()) {
                // Adds the matched entry and every entry after it in the list.
                foundPositivesForParent.addAll(getCategorySublist(category, parents));
                foundPositiveRequirements.addAll(foundPositivesForParent);
                return false;
            }
        }

        return false;
    }

    /**
     * Returns every positive requirement of the category's taxonomy URI, but only when the
     * category itself is one of them. Values of one taxonomy therefore act as alternatives, while
     * all taxonomies must be met. For example, with positives {A1, A2, B1}, an artifact with A2
     * and B1 matches, but one with only A2 does not.
     */
    private Set<Category> findAllCategoriesByTaxonomyUri(Category category, Map<String, Set<Category>> uriAndCategories) {
        Set<Category> found = new HashSet<Category>();
        if (uriAndCategories.containsKey(category.getTaxonomyURI())) {
            Set<Category> children = uriAndCategories.get(category.getTaxonomyURI());
            if (children.contains(category)) {
                found.addAll(children);
            }
        }

        return found;
    }

    private Set<Category> getCategorySublist(Category category, List<Category> categories) {
        Set<Category> parents = new HashSet<Category>();
        if (categories.contains(category)) {
            int index = categories.indexOf(category);
            if (index > -1) {
                parents.addAll(categories.subList(index, categories.size()));
            }
        }

        return parents;
    }

    /**
     * Groups processes by their primary artifact type, in the order of the parents
     * of the given artifact type as returned by the inheritance resolver.
     * @param processes processes to group
     * @param artifactType - type of searched process
     * @return list of groupped processes; empty groups are left out
     */
    private List<Set<GovernanceProcess>> sortProcessesByPrimaryTypeHierarchy(List<GovernanceProcess> processes, ArtifactType artifactType) {
        List<Set<GovernanceProcess>> result = new ArrayList<Set<GovernanceProcess>>();
        // Processes whose primary type is not in this list are dropped.
        List<ArtifactType> parents = inheritanceResolver.getAllParents(artifactType);

        for (ArtifactType parent: parents) {
            Set<GovernanceProcess> processesForParent = new HashSet<GovernanceProcess>();
            for (GovernanceProcess process: processes) {
                if (process.getPrimaryArtifactType().equals(parent)) {
                    processesForParent.add(process);
                }
            }

            if (!processesForParent.isEmpty()) {
                result.add(processesForParent);
            }
        }
        return result;
    }


    public Integer getPriority() {
        return PRIORITY;
    }

    private class DefaultProcessComparator implements Comparator<GovernanceProcess> {

        /**
         * Compares two processes in order to find the appropriate default process,
         * which is the last one in the sorted order.
         * First it compares the number of positive requirements, then the number
         * of negative requirements; a process with more requirements sorts later.
         * Otherwise the natural order of the processes is reversed.
         *
         * @param o1 a process to compare
         * @param o2 another process to compare
         * @return a negative number, zero or a positive number as o1 sorts before, equal to or after o2
         */
        public int compare(GovernanceProcess o1, GovernanceProcess o2) {
            if (o1.getPositiveRequirements().size() != o2.getPositiveRequirements().size()) {
                return Integer.valueOf(o1.getPositiveRequirements().size()).compareTo(o2.getPositiveRequirements().size());
            }

            if (o1.getNegativeRequirements().size() != o2.getNegativeRequirements().size()) {
                return Integer.valueOf(o1.getNegativeRequirements().size()).compareTo(o2.getNegativeRequirements().size());
            }

            // On equal counts the natural order is reversed, so the process lowest in natural
            // order ends up last and is chosen.
            return -o1.compareTo(o2);
        }

    }
}
