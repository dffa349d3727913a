/*
 * Applies a configured change of access-control entries to a governed artifact, or to each
 * artifact in its governance tree, when lifecycle events fire. Each event hook wraps its raw
 * configuration in a ChangeAclConfiguration and hands it to changeAcl. changeAcl resolves the
 * target uuids and the artifact's domain, then removes, replaces or adds entries through the
 * repository service, in that order. Role entries carrying the "<working-domainId>" placeholder
 * get the artifact's domain id before they are sent. On entering a stage, a restoration
 * configuration can also be saved as governance data under this action's id.
 */
package com.hp.systinet.platform.lifecycle.automaticactionkinds.changeacl;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionCodeCommonAbstract;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionRuntimeData;
import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.platform.lifecycle.impl.GovernanceTreeRecord;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.security.acl.Action;
import com.hp.systinet.security.acl.PrincipalCategory;
import com.hp.systinet.security.acl.PrincipalWithActions;
import com.hp.systinet.security.role.Principal;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class AutomaticActionChangeAcl extends AutomaticActionCodeCommonAbstract {

    @Autowired
    private RepositoryService repositoryService;

    @Autowired
    private GovernancePrivateApi governanceApi;

    @Autowired
    private GovernancePrivateApi governancePrivateApi;

    /**
     * Applies the change first. Then, if the configuration asks for it, it persists a second
     * action definition built from createLeavingStageRestoration. That runtime data is created
     * with a null first argument and attached to the governance record re-read by the artifact
     * uuid.
     */
    protected void onEnteringStage(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {

        ChangeAclConfiguration configData = new ChangeAclConfiguration(configuration);
        changeAcl(configData, currentGr);

        if (configData.isCreateLeavingStageRestoration()) {
            AutomaticActionConfiguration restorationConfiguration = new AutomaticActionConfiguration();
            ChangeAclConfiguration restorationAclConfiguration = configData.createLeavingStageRestoration();
            restorationAclConfiguration.storeToConfiguration(restorationConfiguration);

            AutomaticActionDefinitionData definitionData = new AutomaticActionDefinitionData();
            definitionData.setAutomaticActionConfiguration(restorationConfiguration);
            definitionData.setAutomaticActionId(AutomaticActionChangeAclMetadata.AA_CHANGEACL_ACTIONID);

            // The record is fetched again through the API by uuid rather than passing currentGr
            // straight to createData.
            GovernanceRecord record = governanceApi.getGovernanceRecord(currentGr.getArtifactUuid());
            AutomaticActionRuntimeData runtimeData = definitionData.createData(null, record);
            governancePrivateApi.saveOrUpdateGovernanceData(runtimeData);
        }
    }

    protected void onLeavingStage(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
        ChangeAclConfiguration configData = new ChangeAclConfiguration(configuration);
        changeAcl(configData, currentGr);
    }

    @Override
    protected void onPostPromotionSucceeded(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
        ChangeAclConfiguration configData = new ChangeAclConfiguration(configuration);
        changeAcl(configData, currentGr);
    }

    @Override
    protected void onPrePromotionSucceeded(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
        ChangeAclConfiguration configData = new ChangeAclConfiguration(configuration);
        changeAcl(configData, currentGr);
    }

    /**
     * Order matters: removals run first, so a following add or replace is not undone by them. With
     * replace entries, a single updateAcl call receives the update entries plus the replace
     * entries, and the add step is skipped. Otherwise, when isRemoveArtifactAcl is set, updateAcl
     * gets an empty list, and any update entries are then added with addAcl. Example: one update
     * entry and one replace entry give a single updateAcl call with two entries and no addAcl
     * call.
     */
    private void changeAcl(ChangeAclConfiguration configData, GovernanceRecord currentGr) {

        List<Uuid> subTreeUuids = new ArrayList<>();

        // With subartifacts, the uuid list is taken from the flat governance forest for the
        // current artifact; otherwise it holds only the current artifact's uuid.
        if (configData.isIncludeSubartifacts()) {
            List<GovernanceTreeRecord> subTree = governanceApi.getGovernanceTreeFlatForest(currentGr.getArtifactUuid());
            for (GovernanceTreeRecord governanceTreeRecord : subTree) {
                subTreeUuids.add(governanceTreeRecord.getArtifactUuid());
            }
        } else {
            subTreeUuids.add(currentGr.getArtifactUuid());
        }

        // The domain is read once here and used for the remove, replace and add steps below.
        String workingDomain = getWorkingDomain(currentGr);

        if (!configData.getPermissionsToRemove().isEmpty()) {
            repositoryService.removeAcl(subTreeUuids, addWorkingDomainToRolePrincipals(configData.getPermissionsToRemove(), workingDomain));
        }

        boolean updateProcessed = false;

        List<PrincipalWithActions> permissionsToUpdate = getPermissionsToUpdate(configData);

        if (!configData.getPermissionsToReplace().isEmpty()) {
            List<PrincipalWithActions> permissionsToReplace = addWorkingDomainToRolePrincipals(configData.getPermissionsToReplace(), workingDomain);
            // perms is the same list object as permissionsToUpdate, so addAll appends the replace
            // entries to it.
            List<PrincipalWithActions> perms = addWorkingDomainToRolePrincipals(permissionsToUpdate, workingDomain);
            perms.addAll(permissionsToReplace);
            repositoryService.updateAcl(subTreeUuids, perms);
            updateProcessed = true;
        } else if (configData.isRemoveArtifactAcl()) {
            // this should remove all artifact related permissions
            repositoryService.updateAcl(subTreeUuids, new LinkedList<>());
        }

        // no replace was done, so the permissions to update are only added
        if (!updateProcessed && !permissionsToUpdate.isEmpty()) {
            repositoryService.addAcl(subTreeUuids, addWorkingDomainToRolePrincipals(permissionsToUpdate, workingDomain));
        }
    }

    /**
     * Returns configured list of permissions with eventual addition of shared
     * permission.
     */
    private List<PrincipalWithActions> getPermissionsToUpdate(ChangeAclConfiguration configData) {
        // Copies the configured entries into a new list, so adding the shared entry does not grow
        // the configuration's own list.
        List<PrincipalWithActions> permissionsToUpdate = new LinkedList<>(configData.getPermissionsToUpdate());
        if (configData.isShared()) {
            // The shared entry grants READ to the "Shared" role and carries the domain
            // placeholder, which is resolved later in addWorkingDomainToRolePrincipals.
            PrincipalWithActions pwa =
                new PrincipalWithActions(Principal.getRolePrincipal("Shared"), "<working-domainId>",
                    Action.READ);
            permissionsToUpdate.add(pwa);
        }
        return permissionsToUpdate;
    }

    /**
     * Rewrites matching entries in place, changing the element objects themselves, and returns the
     * very list it was given. Only role entries whose domain id equals the placeholder are
     * changed; entries of other categories and roles with other domains pass through untouched.
     */
    private List<PrincipalWithActions> addWorkingDomainToRolePrincipals(List<PrincipalWithActions> principals,
                                                                        String workingDomain) {
        for (PrincipalWithActions pwa : principals) {
            if (PrincipalCategory.ROLE.equals(pwa.getPrincipalCategory())
                && "<working-domainId>".equals(pwa.getRoleDomainId())) {
                pwa.setRoleDomainId(workingDomain);
            }
        }
        return principals;
    }

    private String getWorkingDomain(GovernanceRecord currentGr) {
        return repositoryService.getArtifact(currentGr.getArtifactUuid(), ArtifactPartSelector.NO_RELATIONS)
            .get_domainId();
    }
}
