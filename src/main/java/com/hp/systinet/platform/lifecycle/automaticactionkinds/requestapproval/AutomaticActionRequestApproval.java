/*
 * Starts approval on the parents of an artifact after its promotion succeeds. The parent type and
 * stage come from the configuration properties. From the child, one level of incoming artifact
 * relationships is traversed, and artifacts of the configured type other than the child are kept.
 * Their governance records are loaded, and approval starts on each record whose state name or
 * value equals the configured stage. A failure to start approval ends the loop with a localized
 * LifecycleException naming that parent.
 */
package com.hp.systinet.platform.lifecycle.automaticactionkinds.requestapproval;

import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.approval.ManageApprovalApi;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionCodeCommonAbstract;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.exceptions.LifecycleException;
import com.hp.systinet.platform.lifecycle.governance.GovernanceApi;
import com.hp.systinet.platform.lifecycle.l10n.L10nLifecycle;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.traversal.graph.DirectedGraph;
import com.hp.systinet.repository.traversal.graph.DirectedGraphNode;
import com.hp.systinet.repository.traversal.rule.AtomicTraversalRule;
import com.hp.systinet.repository.traversal.rule.NamedTraversalRuleSet;
import com.hp.systinet.repository.traversal.rule.RelationshipDirection;
import com.hp.systinet.repository.traversal.rule.factory.AtomicTraversalRuleFactory;
import com.hp.systinet.repository.traversal.rule.factory.NamedTraversalRuleSetFactory;
import com.hp.systinet.repository.traversal.service.ArtifactTraversalService;
import com.hp.systinet.repository.traversal.service.TraversalCommand;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class AutomaticActionRequestApproval extends AutomaticActionCodeCommonAbstract {

    @Autowired
    ManageApprovalApi manageApprovalApi;
    @Autowired
    GovernanceApi governanceApi;
    @Autowired
    private ArtifactTraversalService traversalService;
    @Autowired
    private NamedTraversalRuleSetFactory namedSetFactory;
    @Autowired
    private AtomicTraversalRuleFactory atomFactory;
    @Autowired
    private RepositoryService repositoryService;

    protected void onPostPromotionSucceeded(AutomaticActionConfiguration configuration, GovernanceRecord currentGr) {
        // Wraps the generic configuration to read the parent type and parent stage properties.
        RequestApprovalConfiguration raConfig = new RequestApprovalConfiguration(configuration);
        requestApproval(raConfig, currentGr);
    }

    protected void requestApproval(RequestApprovalConfiguration raConfig, GovernanceRecord currentGr) {
        List<GovernanceRecord> parentRecords = getParentArtifactRecords(currentGr, raConfig.getParentArtifactType());
        for (GovernanceRecord gr : parentRecords) {
            // The stage may be configured as either the state's name or its value; a null
            // configured stage matches neither, so no approval is started.
            if (gr.getState().getName().equals(raConfig.getParentStage()) || gr.getState().getVal().equals(raConfig.getParentStage())) {
                try {
                    manageApprovalApi.startApproval(gr);
                } catch (LifecycleException le) {
                    // Parents after the failing one are not processed; the message names the
                    // action "Request Approval" and the failing parent's uuid.
                    throw new LifecycleException(
                            new L10nLifecycle("automatic_action_failed").arg("Request Approval").arg(gr.getArtifactUuid()));
                }
            }

        }
    }

    protected List<GovernanceRecord> getParentArtifactRecords(GovernanceRecord currentGr, String parentArtifactType) {
        List<Uuid> parentArtifacts = getParentArtifacts(currentGr.getArtifactUuid(), parentArtifactType);
        return governanceApi.getGovernanceRecords(parentArtifacts);
    }

    protected List<Uuid> getParentArtifacts(Uuid childArtifact, String parentArtifactType) {
        // A single rule that follows incoming relationships of the artifactBase type, so it
        // reaches artifacts pointing at the child.
        NamedTraversalRuleSet rules = namedSetFactory.create("ParentArtifactRuleSet",
                new AtomicTraversalRule[]{
                        atomFactory.createArtifactRule("artifactBase", RelationshipDirection.INCOMING)
                });
        TraversalCommand tc = new TraversalCommand(rules, repositoryService.getArtifact(childArtifact));
        // Depth 1 limits the result to direct neighbours of the child.
        tc.setMaximalDepth(1);
        DirectedGraph<ArtifactBase> graph = traversalService.traverseRepository(tc);
        List<Uuid> parentUuids = new ArrayList<Uuid>();
        // When no neighbours are found, the list stays empty and no governance records match.
        for (DirectedGraphNode<ArtifactBase> artifactNode : graph.getNodes(null)) {
            ArtifactBase artifact = artifactNode.getNodeContent();
            // The type must equal the artifact's SDM name exactly, so a null parentArtifactType
            // matches nothing; the child is excluded by uuid in case it appears among the nodes.
            if (artifact.get_artifactSdmName().equals(parentArtifactType) && !artifact.get_uuid().equals(childArtifact)) {
                parentUuids.add(artifact.get_uuid());
            }
        }
        return parentUuids;
    }
}
