/*
 * Collects the places where a taxonomy is used by governance processes, so they can be reported as
 * affected results. One loop turns each governance state that refers to the taxonomy into a
 * result. A second loop does the same for each process whose positive or negative requirement
 * categories come from that taxonomy. Every result is labelled with the governance process type
 * and carries a link to the process designer view, built from the process id.
 */
package com.hp.systinet.platform.lifecycle.utils;

import com.hp.systinet.platform.lifecycle.GovernanceProcess;
import com.hp.systinet.platform.lifecycle.process.GovernanceState;
import com.hp.systinet.platform.lifecycle.process.ProcessPrivateApi;
import com.hp.systinet.repository.sdm.propertytypes.Category;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.rest.resource.taxonomy.AffectedResult;
import com.systinet.platform.rest.resource.taxonomy.TaxonomyUsageProvider;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;

public class LifecycleTaxonomyUsageProvider implements TaxonomyUsageProvider {

    private static final String GOVERNANCE_PROCESS_TAXONOMY_TYPE = "Governance Process";
    private static final String VIEW_GOVERNANCE_PROCESS_URL = "/web/service-catalog/lc/designer/viewGovernanceProcess?processId=";

    @Autowired
    private ProcessPrivateApi processPrivateApi;

    /**
     * The result set is left empty for callers without taxonomy write permission. Otherwise it
     * holds one entry per affected state and one per matching requirement category.
     */
    public Set<AffectedResult> searchTaxonomyUsages(String taxonomyID, boolean currentUserHasTaxonomyWritePermission) throws RepositoryException {

        List<GovernanceState> states = processPrivateApi.findAffectedStates(taxonomyID);
        Set<AffectedResult> resultSet = new HashSet<AffectedResult>();

        if (!currentUserHasTaxonomyWritePermission) {
            //user does not have permison to edit taxonomy -> no results of state definitions
            return resultSet;
        } 

        // Each result is keyed by the state's name and value. Its path appends the process id to
        // the view URL, so process id "p1" gives ".../viewGovernanceProcess?processId=p1".
        for (GovernanceState state : states) {
            String name = state.getProcess().getName();
            String type = GOVERNANCE_PROCESS_TAXONOMY_TYPE;
            String path = VIEW_GOVERNANCE_PROCESS_URL + state.getProcess().getId();
            String keyName = state.getState().getName();
            String keyValue = state.getState().getVal();

            AffectedResult nonartifact = new AffectedResult(name, type, path, keyName, keyValue, true);
            resultSet.add(nonartifact);
        }

        List<GovernanceProcess> governanceProcesses = processPrivateApi.findAffectedProcessRequirements(taxonomyID);

        // Positive and negative requirements go into one HashSet, so a category found in both
        // lists is checked once per process.
        for (GovernanceProcess process : governanceProcesses) {
            Set<Category> requirements = new HashSet<Category>();
            requirements.addAll(process.getPositiveRequirements());
            requirements.addAll(process.getNegativeRequirements());
            for (Category oneCat : requirements) {
                // A process can hold requirements from several taxonomies. Only categories whose
                // taxonomy URI equals the requested id are reported.
                if (oneCat.getTaxonomyURI().equals(taxonomyID)) {
                    String name = process.getName();
                    String type = GOVERNANCE_PROCESS_TAXONOMY_TYPE;
                    String path = VIEW_GOVERNANCE_PROCESS_URL + process.getId();
                    String keyName = oneCat.getName();
                    String keyValue = oneCat.getVal();

                    AffectedResult nonartifact = new AffectedResult(name, type, path, keyName, keyValue, true);
                    resultSet.add(nonartifact);
                }
            }
        }
        
        return resultSet;
    }

    
}
