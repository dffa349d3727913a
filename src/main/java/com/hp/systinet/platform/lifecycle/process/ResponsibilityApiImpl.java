/*
 * Stores the responsibility settings of a governance state (owner, read-only and read-write
 * principals, voters, and when the artifact is shared) as entries in the state's definition data
 * set. The entries are change-owner and change-ACL automatic action definitions plus one approval
 * state data entry. Getters scan that set for entries bound to the process's primary artifact
 * type, including subartifacts and applied on entering the stage. Setters change the set in place:
 * they remove the old entries of a kind and add a rebuilt one. Any change to read, read-write or
 * voter principals rebuilds one combined change-ACL entry and then reapplies the share event.
 */
package com.hp.systinet.platform.lifecycle.process;

import com.hp.systinet.lang.Pair;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateData;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecord;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordGroup;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordRole;
import com.hp.systinet.platform.lifecycle.approval.ApprovalStateDataRecordUser;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.domain.AutomaticActionDefinitionData;
import com.hp.systinet.platform.lifecycle.automaticactionkinds.changeacl.ChangeAclConfiguration;
import com.hp.systinet.platform.lifecycle.automaticactionkinds.changeowner.ChangeOwnerConfiguration;
import com.hp.systinet.repository.structures.ArtifactType;
import com.hp.systinet.security.acl.Action;
import com.hp.systinet.security.acl.PrincipalWithActions;
import com.hp.systinet.security.role.Principal;
import com.systinet.platform.utils.Validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ResponsibilityApiImpl implements ResponsibilityApi {
	/**
	 * Action lists are matched with List.equals, which compares elements in order, so a permission
	 * stored as [WRITE, READ] matches neither this nor READ_WRITE.
	 */
	private static final List<Action> READ = Arrays.asList(Action.READ);

	private static final List<Action> READ_WRITE = Arrays.asList(Action.READ, Action.WRITE);

	/**
	 * Returns the new owner of the first change-owner action, in the set's iteration order, that
	 * includes subartifacts, runs on entering the stage and targets exactly the primary artifact
	 * type; returns null when none qualifies.
	 */
	public Principal getPrincipalOwner(GovernanceState governanceState) {
		Validator.notNull(governanceState, "Unspecified governance state");

		// A one-element set, so an action that also lists other artifact types fails the equals
		// check below.
		HashSet<ArtifactType> rootArtifactType = new HashSet<ArtifactType>(Arrays.asList(governanceState.getProcess()
				.getPrimaryArtifactType()));

		for (StateDefinitionData sdd : governanceState.getStateData()) {
			if (sdd instanceof AutomaticActionDefinitionData) {
				AutomaticActionDefinitionData aadd = (AutomaticActionDefinitionData) sdd;
				if ("platform.lifecycle.automaticActionChangeOwnerMetadata".equals(aadd.getAutomaticActionId())) {
					AutomaticActionConfiguration aaConf = aadd.getAutomaticActionConfiguration();
					ChangeOwnerConfiguration changeOwnerConf = new ChangeOwnerConfiguration(aaConf);
					if (rootArtifactType.equals(aadd.getArtifactTypes()) && changeOwnerConf.isIncludeSubartifacts()
							&& AutomaticActionEvent.ENTERING_STAGE.equals(aaConf.getApplyWhen())) {
						return new Principal(changeOwnerConf.getNewOwnerType(), changeOwnerConf.getNewOwner());
					}
				}
			}
		}

		return null;
	}

	/**
	 * Removes every change-owner action whatever its configuration, so a null owner just clears
	 * ownership. A non-null owner adds one action built to pass the checks in getPrincipalOwner.
	 */
	public void setPrincipalOwner(Principal owner, GovernanceState governanceState) {
		Validator.notNull(governanceState, "Unspecified governance state");
		Set<StateDefinitionData> stateData = governanceState.getStateData();

		// Removal goes through the iterator because removing from the set inside a for-each loop
		// would throw ConcurrentModificationException.
		Iterator<StateDefinitionData> it = stateData.iterator();
		while (it.hasNext()) {
			StateDefinitionData sdd = it.next();
			if (sdd instanceof AutomaticActionDefinitionData) {
				AutomaticActionDefinitionData aadd = (AutomaticActionDefinitionData) sdd;
				if ("platform.lifecycle.automaticActionChangeOwnerMetadata".equals(aadd.getAutomaticActionId())) {
					it.remove();
				}
			}
		}

		if (owner != null) {
			ChangeOwnerConfiguration changeOwnerConfiguration = new ChangeOwnerConfiguration();
			changeOwnerConfiguration.setIncludeSubartifacts(true);
			changeOwnerConfiguration.setSendNotificationEmails(false);
			changeOwnerConfiguration.setNewOwner(owner.getPrincipalName());
			changeOwnerConfiguration.setNewOwnerType(owner.getPrincipalCategory());

			AutomaticActionConfiguration configuration = new AutomaticActionConfiguration();

			//auto-action upon entering the state
			configuration.setApplyWhen(AutomaticActionEvent.ENTERING_STAGE);

			changeOwnerConfiguration.storeToConfiguration(configuration);

			AutomaticActionDefinitionData aadd = new AutomaticActionDefinitionData();
			aadd.setAutomaticActionConfiguration(configuration);
			aadd.setIsPromotionBound(Boolean.FALSE);
			aadd.setAutomaticActionId("platform.lifecycle.automaticActionChangeOwnerMetadata");
			// Same single-type set as in getPrincipalOwner, so this action is found again by that
			// getter.
			aadd.setArtifactTypes(new HashSet<ArtifactType>(Arrays.asList(governanceState.getProcess()
					.getPrimaryArtifactType())));

			stateData.add(aadd);
		}
	}

	/**
	 * Only principals whose replace permission is exactly [READ] count; those stored with
	 * READ_WRITE are not included here.
	 */
	public Set<Principal> getPrincipalsWithReadOnlyAccess(GovernanceState governanceState) {
		Validator.notNull(governanceState, "Unspecified governance state");

		return getPrincipalsOfAccess(READ, governanceState);
	}

	public void setPrincipalsWithReadOnlyAccess(Set<Principal> principals, GovernanceState governanceState) {
		Validator.notNull(governanceState, "Unspecified governance state");

		setPrincipalsOfAccess(principals, READ, governanceState);
	}

	public Set<Principal> getPrincipalsWithReadWriteAccess(GovernanceState governanceState) {
		Validator.notNull(governanceState, "Unspecified governance state");

		return getPrincipalsOfAccess(READ_WRITE, governanceState);
	}

	public void setPrincipalsWithReadWriteAccess(Set<Principal> principals, GovernanceState governanceState) {
		Validator.notNull(governanceState, "Unspecified governance state");

		setPrincipalsOfAccess(principals, READ_WRITE, governanceState);
	}

	/**
	 * Maps each voter record to a user, group or role principal by its subtype; a record of any
	 * other subtype is skipped.
	 */
	private Set<Principal> getVotingPrincipals(GovernanceState governanceState) {
		Set<Principal> principals = new HashSet<Principal>();

		for (ApprovalStateDataRecord voter : getVoters(governanceState)) {
			if (voter instanceof ApprovalStateDataRecordUser) {
				principals.add(Principal.getUserPrincipal(voter.getName()));
			} else if (voter instanceof ApprovalStateDataRecordGroup) {
				principals.add(Principal.getGroupPrincipal(voter.getName()));
			} else if (voter instanceof ApprovalStateDataRecordRole) {
				principals.add(Principal.getRolePrincipal(voter.getName()));
			}
		}

		return principals;
	}

	/**
	 * Returns the voter set of the first approval state data found, as ApprovalStateData.getVoters
	 * gives it, with no copy made here; without approval data it returns a new empty set.
	 */
	public Set<ApprovalStateDataRecord> getVoters(GovernanceState governanceState) {
		Validator.notNull(governanceState, "Unspecified governance state");

		Set<ApprovalStateDataRecord> retVal = new HashSet<ApprovalStateDataRecord>();

		for (StateDefinitionData sdd : governanceState.getStateData()) {
			if (sdd instanceof ApprovalStateData) {
				return ((ApprovalStateData) sdd).getVoters();
			}
		}

		return retVal;
	}

	public void setVoters(Set<ApprovalStateDataRecord> voters, GovernanceState governanceState) {
		Validator.notNull(governanceState, "Unspecified governance state");
		Validator.notNull(voters, "Voters must not be null");

		// Stores clones instead of the caller's records. A record whose clone throws
		// CloneNotSupportedException is dropped without notice, so fewer voters than passed in may
		// be stored.
		Set<ApprovalStateDataRecord> tmpVoters = voters;
		voters = new HashSet<ApprovalStateDataRecord>();
		for (ApprovalStateDataRecord asdr : tmpVoters) {
			try {
				voters.add((ApprovalStateDataRecord) asdr.clone());
			} catch (CloneNotSupportedException e) {
				//ignore, the record is left out
			}
		}
		ApprovalStateData approvalStateData = null;
		for (StateDefinitionData sdd : governanceState.getStateData()) {
			if (sdd instanceof ApprovalStateData) {
				approvalStateData = (ApprovalStateData) sdd;
				break;
			}
		}

		// The approval entry is created on first use so the voters always have somewhere to go.
		if (approvalStateData == null) {
			approvalStateData = new ApprovalStateData();
			governanceState.getStateData().add(approvalStateData);
		}

		// Required votes are summed over the stored voters, and a null count adds nothing. For
		// example, a user needing 1 vote, a group needing 2 and a role with null give 3.
		int requiredVotes = 0;
		for (ApprovalStateDataRecord asdr : voters) {
			if (asdr.getRequiredVotes() != null) {
				requiredVotes += asdr.getRequiredVotes().intValue();
			}
		}

		approvalStateData.setRequiredVotes(requiredVotes);

		// Replaces the voter contents in place rather than setting a new set.
		approvalStateData.getVoters().clear();
		approvalStateData.getVoters().addAll(voters);

		// A null action list tells setPrincipalsOfAccess to replace the voting principals. They
		// are read back from the voters just stored, so the ACL matches them.
		setPrincipalsOfAccess(getVotingPrincipals(governanceState), null, governanceState);
	}

	/**
	 * ENTERING_STAGE takes precedence. POST_PROMOTION_SUCCEEDED is returned only when no matching
	 * entering-stage configuration is shared, and null when neither is.
	 */
	public AutomaticActionEvent getShare(GovernanceState governanceState) {
		Validator.notNull(governanceState, "Unspecified governance state");

		List<Pair<AutomaticActionConfiguration, ChangeAclConfiguration>> enterStageConfs = getAAChangeAclConfigurations(
				AutomaticActionEvent.ENTERING_STAGE, governanceState);

		for (Pair<AutomaticActionConfiguration, ChangeAclConfiguration> conf : enterStageConfs) {
			if (conf.getSecond().isShared()) {
				return AutomaticActionEvent.ENTERING_STAGE;
			}
		}

		List<Pair<AutomaticActionConfiguration, ChangeAclConfiguration>> postPromotionSuccStageConfs = getAAChangeAclConfigurations(
				AutomaticActionEvent.POST_PROMOTION_SUCCEEDED, governanceState);

		for (Pair<AutomaticActionConfiguration, ChangeAclConfiguration> conf : postPromotionSuccStageConfs) {
			if (conf.getSecond().isShared()) {
				return AutomaticActionEvent.POST_PROMOTION_SUCCEEDED;
			}
		}

		return null;
	}

	/**
	 * Sets the shared flag on every change-ACL action, true only where its trigger equals when. A
	 * null when unshares all of them. If no action exists for the requested event, a new shared
	 * one is added.
	 */
	public void setShare(AutomaticActionEvent when, GovernanceState governanceState) {
		LinkedList<AutomaticActionEvent> supportedEvents = new LinkedList<AutomaticActionEvent>(Arrays.asList(
				AutomaticActionEvent.ENTERING_STAGE, AutomaticActionEvent.POST_PROMOTION_SUCCEEDED));

		Validator.notNull(governanceState, "Unspecified governance state");
		if (when != null) {
			// indexOf gives -1 for an event not in the list, so 1 + index is 0 and fails the
			// positive check. The two supported events give 1 and 2.
			Validator.positive(1 + supportedEvents.indexOf(when), "Unsupported value for when (" + when + ")");
		}
		Set<StateDefinitionData> stateData = governanceState.getStateData();

		Set<AutomaticActionEvent> eventsHandled = new HashSet<AutomaticActionEvent>();

		Iterator<StateDefinitionData> it = stateData.iterator();
		while (it.hasNext()) {
			StateDefinitionData sdd = it.next();
			if (sdd instanceof AutomaticActionDefinitionData) {
				AutomaticActionDefinitionData aadd = (AutomaticActionDefinitionData) sdd;
				// Unlike getAAChangeAclConfigurations, this does not filter on artifact types,
				// subartifacts or permissions, so every change-ACL action is updated.
				if ("platform.lifecycle.automaticActionChangeAclMetadata".equals(aadd.getAutomaticActionId())) {
					AutomaticActionEvent whenEvent = aadd.getAutomaticActionConfiguration().getApplyWhen();
					AutomaticActionConfiguration aaConf = aadd.getAutomaticActionConfiguration();
					ChangeAclConfiguration changeAclConf = new ChangeAclConfiguration(aaConf);
					changeAclConf.setShared(whenEvent.equals(when));
					// Properties are cleared before storing, so keys from the old configuration
					// that changeAclConf does not write again do not remain.
					aaConf.getProperties().clear();
					changeAclConf.storeToConfiguration(aaConf);
					aadd.setAutomaticActionConfiguration(aaConf);
					// Records which triggers already have an action, so the block below adds one
					// only for an event that has none.
					eventsHandled.add(whenEvent);
				}
			}
		}

		if (when != null && !eventsHandled.contains(when)) {
			AutomaticActionConfiguration configuration = new AutomaticActionConfiguration();
			ChangeAclConfiguration changeAclConfiguration = new ChangeAclConfiguration();
			changeAclConfiguration.setIncludeSubartifacts(true);
			changeAclConfiguration.setEvent(when);
			changeAclConfiguration.setCreateLeavingStageRestoration(false);
			changeAclConfiguration.setShared(true);
			changeAclConfiguration.storeToConfiguration(configuration);

			AutomaticActionDefinitionData aadd = new AutomaticActionDefinitionData();
			aadd.setAutomaticActionId("platform.lifecycle.automaticActionChangeAclMetadata");
			aadd.setArtifactTypes(new HashSet<ArtifactType>(Arrays.asList(governanceState.getProcess()
					.getPrimaryArtifactType())));
			aadd.setIsPromotionBound(Boolean.FALSE);
			aadd.setAutomaticActionConfiguration(configuration);

			stateData.add(aadd);
		}
	}

	/**
	 * Returns each change-ACL action that includes subartifacts, runs on the given event, targets
	 * exactly the primary artifact type, removes no permissions and is not a leaving-stage
	 * restoration. Each is paired with its raw configuration and its parsed view.
	 */
	private List<Pair<AutomaticActionConfiguration, ChangeAclConfiguration>> getAAChangeAclConfigurations(
			AutomaticActionEvent aaEvent, GovernanceState governanceState) {
		LinkedList<Pair<AutomaticActionConfiguration, ChangeAclConfiguration>> retVal = new LinkedList<Pair<AutomaticActionConfiguration, ChangeAclConfiguration>>();

		HashSet<ArtifactType> rootArtifactType = new HashSet<ArtifactType>(Arrays.asList(governanceState.getProcess()
				.getPrimaryArtifactType()));

		for (StateDefinitionData sdd : governanceState.getStateData()) {
			if (sdd instanceof AutomaticActionDefinitionData) {
				AutomaticActionDefinitionData aadd = (AutomaticActionDefinitionData) sdd;
				if ("platform.lifecycle.automaticActionChangeAclMetadata".equals(aadd.getAutomaticActionId())) {
					AutomaticActionConfiguration aaConf = aadd.getAutomaticActionConfiguration();
					ChangeAclConfiguration changeAclConf = new ChangeAclConfiguration(aaConf);
					if (changeAclConf.isIncludeSubartifacts() && aaEvent.equals(aaConf.getApplyWhen())
							&& rootArtifactType.equals(aadd.getArtifactTypes())
							&& changeAclConf.getPermissionsToRemove().isEmpty() && !changeAclConf.isLeavingStageRestoration()) {
						retVal.add(new Pair<AutomaticActionConfiguration, ChangeAclConfiguration>(aaConf,
								changeAclConf));
					}
				}
			}
		}

		return retVal;
	}

	/**
	 * The actions argument picks which of three principal sets the caller replaces: READ for
	 * read-only, READ_WRITE for read-write, and null for voters. The other two are kept as they
	 * are stored now.
	 */
	private void setPrincipalsOfAccess(Set<Principal> principals, List<Action> actions, GovernanceState governanceState) {
		Validator.notNull(principals, "Principals is null");

		// The two sets not being replaced, and the share event below, must be read before the
		// removal loop. After that loop the getters would find no change-ACL action and return
		// empty sets.
		Set<Principal> readPrincipals = (READ.equals(actions)) ? principals : getPrincipalsOfAccess(READ, governanceState);
		Set<Principal> readWritePrincipals = (READ_WRITE.equals(actions)) ? principals : getPrincipalsOfAccess(READ_WRITE,
				governanceState);
		Set<Principal> votingPrincipals = (actions == null) ? principals : getVotingPrincipals(governanceState);

		AutomaticActionEvent shareEvent = getShare(governanceState);

		Set<StateDefinitionData> stateData = governanceState.getStateData();

		// Removes every change-ACL action, including ones the getters' filter ignores, such as
		// post-promotion or permission-removing actions.
		Iterator<StateDefinitionData> it = stateData.iterator();
		while (it.hasNext()) {
			StateDefinitionData sdd = it.next();
			if (sdd instanceof AutomaticActionDefinitionData) {
				AutomaticActionDefinitionData aadd = (AutomaticActionDefinitionData) sdd;
				if ("platform.lifecycle.automaticActionChangeAclMetadata".equals(aadd.getAutomaticActionId())) {
					it.remove();
				}
			}
		}

		AutomaticActionConfiguration configuration = new AutomaticActionConfiguration();
		ChangeAclConfiguration changeAclConfiguration = new ChangeAclConfiguration();
		changeAclConfiguration.setIncludeSubartifacts(true);
		// The rebuilt action runs on entering the stage and replaces the artifact's ACL with the
		// lists filled in below.
		changeAclConfiguration.setRemoveArtifactAcl(true);
		changeAclConfiguration.setEvent(AutomaticActionEvent.ENTERING_STAGE);
		changeAclConfiguration.setCreateLeavingStageRestoration(false);

		List<PrincipalWithActions> perms = changeAclConfiguration.getPermissionsToReplace();

		for (Principal principal : readPrincipals) {
			PrincipalWithActions pwa = new PrincipalWithActions(principal, "<working-domainId>", READ);
			perms.add(pwa);
		}

		for (Principal principal : readWritePrincipals) {
			PrincipalWithActions pwa = new PrincipalWithActions(principal, "<working-domainId>",
					READ_WRITE);
			perms.add(pwa);
		}

		// Voters go into the update list, not the replace list, so getPrincipalsOfAccess never
		// reports them as read-only principals.
		List<PrincipalWithActions> votingPerms = changeAclConfiguration.getPermissionsToUpdate();

		for (Principal principal : votingPrincipals) {
			PrincipalWithActions pwa = new PrincipalWithActions(principal, "<working-domainId>",
					READ);
			votingPerms.add(pwa);
		}
		
		changeAclConfiguration.storeToConfiguration(configuration);

		AutomaticActionDefinitionData aadd = new AutomaticActionDefinitionData();
		aadd.setAutomaticActionId("platform.lifecycle.automaticActionChangeAclMetadata");
		aadd.setArtifactTypes(new HashSet<ArtifactType>(Arrays.asList(governanceState.getProcess().getPrimaryArtifactType())));
		aadd.setIsPromotionBound(Boolean.FALSE);
		aadd.setAutomaticActionConfiguration(configuration);

		stateData.add(aadd);

		// The new action is created without the shared flag. Reapplying the earlier share event
		// restores sharing, or adds a separate post-promotion action when that was the stored
		// event.
		setShare(shareEvent, governanceState);
	}

	/**
	 * Collects principals from the replace lists of matching entering-stage configurations whose
	 * action list equals actionList exactly. For example, a principal stored with [READ, WRITE] is
	 * returned for READ_WRITE but not for READ.
	 */
	private HashSet<Principal> getPrincipalsOfAccess(List<Action> actionList, GovernanceState governanceState) {
		HashSet<Principal> principals = new HashSet<Principal>();

		List<Pair<AutomaticActionConfiguration, ChangeAclConfiguration>> confs = getAAChangeAclConfigurations(
				AutomaticActionEvent.ENTERING_STAGE, governanceState);

		for (Pair<AutomaticActionConfiguration, ChangeAclConfiguration> conf : confs) {
			ChangeAclConfiguration changeAclConf = conf.getSecond();
			for (PrincipalWithActions pwa : changeAclConf.getPermissionsToReplace()) {
				if (pwa.getActions().equals(actionList)) {
					principals.add(new Principal(pwa.getPrincipalCategory(), pwa.getPrincipal()));
				}
			}
		}

		return principals;
	}
}
