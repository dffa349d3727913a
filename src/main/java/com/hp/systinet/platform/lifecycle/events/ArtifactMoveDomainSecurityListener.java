/*
 * After a move-to-domain, rewrites the moved artifact's ACL so its role entries refer to the new
 * domain. For a governed artifact every role entry is retargeted and the whole list is written
 * back. Otherwise non-default role entries that carry a domain are retargeted, the default entries
 * are removed, and the default ACL is applied again for the artifact.
 */
package com.hp.systinet.platform.lifecycle.events;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.events.EventListenerAbstract;
import com.hp.systinet.repository.events.EventListenerDescriptor;
import com.hp.systinet.repository.events.EventPlacement;
import com.hp.systinet.repository.events.EventType;
import com.hp.systinet.repository.events.RepositoryEvent;
import com.hp.systinet.repository.events.SdmModelType;
import com.hp.systinet.repository.exceptions.RepositoryException;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.security.acl.PrincipalCategory;
import com.hp.systinet.security.acl.PrincipalWithActions;

import java.util.Arrays;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * POST placement runs this listener after the move, so targetDomain is the domain the artifact now
 * belongs to.
 */
@EventListenerDescriptor(types = {EventType.MOVE_TO_DOMAIN}, placement = EventPlacement.POST, sdmModels = {SdmModelType.PUBLIC, SdmModelType.SYSTEM})
/**
 * Updating roles with respect to new domain id of moved artifact
 */
public class ArtifactMoveDomainSecurityListener extends EventListenerAbstract {
    @Autowired
    private GovernancePrivateApi governanceApi;

    @Autowired
    private RepositoryService repositoryService;

    public RepositoryEvent onEvent(RepositoryEvent event) throws RepositoryException {
        ArtifactBase artifact = event.getStoredArtifact();
        Uuid artifactUuid = artifact.get_uuid();
        String targetDomain = event.getDomainId();
        GovernanceRecord gr = governanceApi.getGovernanceRecord(artifactUuid);
        // Governed artifacts keep their whole ACL with only role domains changed; other artifacts
        // have their defaults rebuilt instead.
        if (gr != null && gr.isGoverned()) {
            List<PrincipalWithActions> acl = repositoryService.getAcl(artifactUuid);
            for (PrincipalWithActions pwa : acl) {
                // Only ROLE principals are retargeted, and this branch does so even when the entry
                // has no role domain set.
                if (PrincipalCategory.ROLE.equals(pwa.getPrincipalCategory())) {
                    pwa.setRoleDomainId(targetDomain);
                }
            }
            // The full list, including unchanged non-role entries, is written back for this one
            // artifact.
            repositoryService.updateAcl(Arrays.asList(artifactUuid), acl);
        } else {
            Pair<List<PrincipalWithActions>, List<PrincipalWithActions>> aclPair = repositoryService.getDefaultNonDefaultAcl(artifactUuid);
            // update nondefault roles
            for (PrincipalWithActions pwa : aclPair.getSecond()) {
                // Role entries with a null domain id are left as they are; only domain-bound roles
                // follow the artifact.
                if (PrincipalCategory.ROLE.equals(pwa.getPrincipalCategory()) && pwa.getRoleDomainId() != null) {
                    pwa.setRoleDomainId(targetDomain);
                }
            }
            repositoryService.updateAcl(Arrays.asList(artifactUuid), aclPair.getSecond());
            // remove default roles
            List<PrincipalWithActions> defaultAces = aclPair.getFirst();
            // The default entries are removed first and then the default ACL is applied again, so
            // the defaults come from applyDefaultAcl rather than from the old entries.
            repositoryService.removeAcl(Arrays.asList(artifactUuid), defaultAces);
            repositoryService.applyDefaultAcl(artifactUuid, false);
        }
        return event;
    }
}
