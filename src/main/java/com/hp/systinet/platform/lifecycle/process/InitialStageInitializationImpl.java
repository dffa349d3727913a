/*
 * Decides which principals get read-only and which get read-write access in a governance process's
 * initial state, based on the default access control entries of the default domain and its parent
 * domains. init returns early unless there is an initial state without an automatic action whose
 * id is "platform.lifecycle.automaticActionChangeAclMetadata". Otherwise it gathers the default
 * entries and keeps those whose conditions fit the process's primary artifact type chain and
 * category requirements. It sorts their principals into the two sets and writes both sets back
 * onto the initial state. The private helpers build the domain id list, the type chain and the
 * rebuilt category sets that these comparisons use.
 */
package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.domain.Domain;
import com.hp.systinet.repository.domain.service.DomainService;
import com.hp.systinet.repository.sdm.ArtifactRegistry;
import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.security.acl.Action;
import com.hp.systinet.security.acl.DefaultAce;
import com.hp.systinet.security.acl.DefaultAceCondition;
import com.hp.systinet.security.role.Principal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.Validate;
import org.springframework.beans.factory.annotation.Autowired;

public class InitialStageInitializationImpl implements InitialStageInitialization {

    @Autowired
    protected RepositoryService repositoryService;

    @Autowired
    protected DomainService domainService;

    @Autowired
    private ArtifactRegistry artifactRegistry;


    /**
     * Validate.notNull throws IllegalArgumentException for a null process; a process without an
     * initial state is left unchanged.
     */
    public void init(GovernanceProcess governanceProcess) {

        Validate.notNull(governanceProcess);

        GovernanceState initialState = governanceProcess.getInitialState();
        if (initialState != null) {

            boolean alreadyInitialized = false;

            // The access sets are only computed once: an initial state that already holds the
            // ACL-metadata automatic action is treated as set up and left as it is.
            for (StateDefinitionData sdd : initialState.getStateData()) {

                if (!(sdd instanceof AutomaticActionDefinitionData)) {
                    continue;
                }

                AutomaticActionDefinitionData aadd = (AutomaticActionDefinitionData) sdd;

                if ("platform.lifecycle.automaticActionChangeAclMetadata".equals(aadd.getAutomaticActionId())) {
                    alreadyInitialized = true;
                    break;
                }
            }
            if (!alreadyInitialized) {
                List<String> domainIds = findParentDomainIds("defaultDomain");
                // Entries are fetched for the default domain chain built by findParentDomainIds,
                // with an empty list as the first argument.
                List<DefaultAce> defaultAceList = repositoryService.getDefaultAcl(Collections.<String>emptyList(), domainIds);

                // The process categories are rebuilt the same way as the ACE conditions below, so
                // the set operations further down compare like with like.
                Set<Category> processPositiveRequirements = convertGPCategories(governanceProcess.getPositiveRequirements());
                Set<Category> processNegativeRequirements = convertGPCategories(governanceProcess.getNegativeRequirements());

                Set<String> typeHierarchy = getArtifactTypeParents(governanceProcess.getPrimaryArtifactType());

                HashSet<Principal> readOnlyPrincipals = new HashSet<>();
                HashSet<Principal> readWritePrincipals = new HashSet<>();

                for (DefaultAce da : defaultAceList) {
                    // Entries without conditions are skipped, so they never contribute a principal
                    // here.
                    if (da.getConditions() == null || da.getConditions().isEmpty()) {
                        continue;
                    }
                    boolean matches = true;
                    Set<Category> acePositiveConditions = new HashSet<>();
                    Set<Category> aceNegativeConditions = new HashSet<>();

                    for (DefaultAceCondition cnd : da.getConditions()) {
                        if (DefaultAceCondition.ConditionCategory.RESOURCE_TYPE.equals(cnd.getCategory())) {
                            // A resource-type condition holds only if its value is the SDM name of
                            // the primary type or of a type it extends, as collected by
                            // getArtifactTypeParents.
                            matches &= typeHierarchy.contains(cnd.getValue());

                        } else if (DefaultAceCondition.ConditionCategory.CATEGORY.equals(cnd.getCategory())) {
                            Category cat = new Category(cnd.getTaxUri(), "", cnd.getValue());
                            if (DefaultAceCondition.Operator.IS.equals(cnd.getOperator())) {
                                acePositiveConditions.add(cat);
                            } else {
                                aceNegativeConditions.add(cat);
                            }
                        } else {    // ACEs with other conditions are not taken into consideration
                            matches = false;
                        }
                    }
                    // Positive conditions need only be a subset, but negative ones must match
                    // exactly. Example: the process requires {A, B} and excludes {C}. An entry
                    // with IS A and one other operator on C matches. An entry with IS A alone
                    // fails because {} differs from {C}.
                    matches &=  processPositiveRequirements.containsAll(acePositiveConditions) &&  processNegativeRequirements.equals(aceNegativeConditions);

                    if (matches) {
                            Principal principal = new Principal(da.getCategory(),da.getName());
                            Action action = da.getAction();
                         // WRITE wins whatever the order: a READ seen after WRITE is not added,
                         // and a WRITE seen after READ moves the principal. Other actions are
                         // ignored.
                         if (Action.READ.equals(action)) {
                             if (!readWritePrincipals.contains(principal)) {
                                 readOnlyPrincipals.add(principal);
                             }
                         } else if (Action.WRITE.equals(action)) {
                             readOnlyPrincipals.remove(principal);
                             readWritePrincipals.add(principal);
                         }
                    }


                }

                // When no entry matched, the Provider role gets read-write access so the state is
                // never left without any principal.
                if (readOnlyPrincipals.isEmpty() && readWritePrincipals.isEmpty()) {
                    readWritePrincipals.add(Principal.getRolePrincipal("Provider"));
                }

                initialState.setPrincipalsWithReadOnlyAccess(readOnlyPrincipals);
                initialState.setPrincipalsWithReadWriteAccess(readWritePrincipals);

            }
        }
    }

    /**
     * Keeps only taxonomy URI and value, with the second constructor argument empty, matching how
     * conditions are turned into Category objects in init, so equals and containsAll compare on
     * the same fields.
     */
    private Set<Category> convertGPCategories(Set<Category> categories) {
        Set<Category> converted = new HashSet<>();
        for (Category c : categories) {
            converted.add(new Category(c.getTaxonomyURI(), "", c.getVal()));
        }
        return converted;
    }

    /**
     * Finds parent domains of the specified domain
     *
     * @param domainId specified domain ID
     * @return list of domain IDs including parents of specified domain and specified domain ID
     */
    private List<String> findParentDomainIds(String domainId) {
        // The given domain comes first, followed by its parents in the order DomainService returns
        // them.
        List<String> domainIds = new LinkedList<>();
        domainIds.add(domainId);
        domainIds.addAll(convertToDomainIds(domainService.getParentDomains(domainId)));
        return domainIds;
    }

    /**
     * Converts list of domains to list of domain IDs
     *
     * @param domainList list of domains
     * @return list of domain IDs
     */
    private Collection<String> convertToDomainIds(Iterable<Domain> domainList) {
        Collection<String> domainIds = new ArrayList<>();
        // Order of the input is kept in the result.
        for (Domain domain : domainList) {
            domainIds.add(domain.getDomainId());
        }
        return domainIds;
    }

    /**
     * Get full hierarchy of parent artifact type
     *
     * @param artifactType type of the artifact
     * @return Full list of parent artifact type
     */
    private Set<String> getArtifactTypeParents(ArtifactType artifactType) {

        Set<String> artifactTypeList = new HashSet<>();
        // Walks up the extension chain from the given type, including the type itself. If the
        // registry returns null the set is empty, so every resource-type condition fails.
        ArtifactDescriptor descriptor = artifactRegistry.getArtifactDescriptor(artifactType.getId());

        while (descriptor != null) {
            artifactTypeList.add(descriptor.getSdmName());
            descriptor = descriptor.getExtendedArtifactDescriptor();
        }

        return artifactTypeList;
    }

}
