/*
 * Holds the settings of an ACL-changing automatic action: the event it runs on, five flags, and
 * three lists of principals whose rights are to be updated, removed or replaced. It converts these
 * to and from the string properties of an AutomaticActionConfiguration. Reading parses the boolean
 * flags and every key starting with ACL_, whose suffix is the principal name and whose value is a
 * comma-separated list of entries parsed by Acl; writing reverses this through Acl.formatToString.
 * createLeavingStageRestoration derives a second configuration that undoes this one's updates and
 * restores its removed write rights when the stage is left.
 */
package com.hp.systinet.platform.lifecycle.automaticactionkinds.changeacl;

import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticactionkinds.changeacl.Acl.Owner;
import com.hp.systinet.platform.lifecycle.automaticactionkinds.changeacl.Acl.Rights;
import com.hp.systinet.security.acl.Action;
import com.hp.systinet.security.acl.PrincipalCategory;
import com.hp.systinet.security.acl.PrincipalWithActions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class ChangeAclConfiguration {

	/**
	 * These shared action lists go into every entry this class builds and serve as the probes in
	 * createRights; Arrays.asList makes them fixed-size.
	 */
	private final static List<Action> READ = Arrays.asList(Action.READ);
	private final static List<Action> WRITE = Arrays.asList(Action.WRITE);
	private final static List<Action> READ_WRITE = Arrays.asList(Action.READ, Action.WRITE);

	private AutomaticActionEvent event;
	private boolean includeSubartifacts;
	private boolean leavingStageRestoration;
	private boolean createLeavingStageRestoration;
	private boolean removeArtifactAcl;
	private boolean isShared;
	/**
	 * The three lists are filled by initializeFromConfiguration or by callers through the getters,
	 * and storeToConfiguration writes each one back under its own Acl.Action.
	 */
	private List<PrincipalWithActions> permissionsToUpdate = new ArrayList<PrincipalWithActions>();
    private List<PrincipalWithActions> permissionsToRemove = new ArrayList<PrincipalWithActions>();
    private List<PrincipalWithActions> permissionsToReplace = new ArrayList<PrincipalWithActions>();

	/**
	 * Property keys for the flags; a missing key reads as false because Boolean.parseBoolean
	 * returns false for null.
	 */
	private static final String LEAVING_STAGE_RESTORATION = "leavingStageRestoration";
	private static final String CREATE_LEAVING_STAGE_RESTORATION = "createLeavingStageRestoration";
	private static final String INCLUDE_SUBARTIFACTS = "includeSubartifacts";
	private static final String REMOVE_ARTIFACT_ACL = "removeArtifactAcl";
	private static final String IS_SHARED = "isShared";
	/**
	 * Each principal's entries are stored under ACL_ plus its name, joined by commas. A user,
	 * group and role with the same name share one key and are told apart by the owner inside each
	 * entry.
	 */
	private static final String ACL_PREFIX = "ACL_";
	private static final String ACL_SEPARATOR = ",";

    /**
     * Passed as the second argument when a role entry is parsed, where user and group entries get
     * a PrincipalCategory instead.
     */
    public final static String UNSET_ROLE_DOMAIN = "<working-domainId>";

	/**
	 * Copies the event and flags, and copies the list contents into this object's own lists.
	 * Adding to or clearing a list on the copy therefore leaves the source's lists unchanged,
	 * while the PrincipalWithActions elements themselves are shared.
	 */
	public ChangeAclConfiguration(ChangeAclConfiguration that) {
	    event = that.getEvent();
        includeSubartifacts = that.isIncludeSubartifacts();
        leavingStageRestoration = that.leavingStageRestoration;
        createLeavingStageRestoration = that.createLeavingStageRestoration;
        removeArtifactAcl = that.removeArtifactAcl;
        isShared = that.isShared;
        permissionsToRemove.addAll(that.getPermissionsToRemove());
        permissionsToReplace.addAll(that.getPermissionsToReplace());
        permissionsToUpdate.addAll(that.getPermissionsToUpdate());
	}

    public ChangeAclConfiguration() {

    }

    /**
     * Every field comes from the configuration's apply-when event and properties map.
     */
    public ChangeAclConfiguration(AutomaticActionConfiguration configuration) {
        initializeFromConfiguration(configuration);
    }

    public boolean isIncludeSubartifacts() {
        return includeSubartifacts;
    }

    public AutomaticActionEvent getEvent() {
        return event;
    }

    public boolean isLeavingStageRestoration() {
		return leavingStageRestoration;
    }

    public boolean isRemoveArtifactAcl() {
		return removeArtifactAcl;
    }

    public boolean isShared() {
        return isShared;
    }

	public void setEvent(AutomaticActionEvent event) {
        this.event = event;
}

    public void setIncludeSubartifacts(boolean includeSubartifacts) {
        this.includeSubartifacts = includeSubartifacts;
    }

    /**
     * The getters return the live lists, so callers fill or change them in place.
     */
    public List<PrincipalWithActions> getPermissionsToUpdate() {
        return permissionsToUpdate;
    }

    public List<PrincipalWithActions> getPermissionsToRemove() {
        return permissionsToRemove;
    }

    public List<PrincipalWithActions> getPermissionsToReplace() {
        return permissionsToReplace;
    }

    public boolean isCreateLeavingStageRestoration() {
		return createLeavingStageRestoration;
    }

    public void setCreateLeavingStageRestoration(boolean createLeavingStageRestoration) {
		this.createLeavingStageRestoration = createLeavingStageRestoration;
    }

    public void setRemoveArtifactAcl(boolean removeArtifactAcl) {
		this.removeArtifactAcl = removeArtifactAcl;
    }

    public void setShared(boolean isShared) {
        this.isShared = isShared;
    }

	/**
	 * Builds the inverse action for leaving the stage. The copy runs on LEAVING_STAGE, marks
	 * itself as a restoration that creates no further restoration, clears removeArtifactAcl and
	 * isShared, and does no replace; includeSubartifacts is kept. What this configuration updated
	 * is removed, and what it removed is restored through createLeavingStageRestorationFor.
	 */
	public ChangeAclConfiguration createLeavingStageRestoration() {
		ChangeAclConfiguration newConfiguration = new ChangeAclConfiguration(this);
		newConfiguration.leavingStageRestoration = true;
		newConfiguration.createLeavingStageRestoration = false;
		newConfiguration.removeArtifactAcl = false;
		newConfiguration.isShared = false;
		newConfiguration.setEvent(AutomaticActionEvent.LEAVING_STAGE);
		newConfiguration.permissionsToReplace.clear();
		// Must run before the next line overwrites permissionsToRemove. Example: update holds user
		// U with READ, and remove holds user V with WRITE and user W with READ. The result removes
		// U's READ, updates V to READ and WRITE, and leaves W's READ removed.
		List<PrincipalWithActions> restoredPermissions = createLeavingStageRestorationFor(newConfiguration.permissionsToRemove);
		newConfiguration.permissionsToRemove = newConfiguration.permissionsToUpdate;
		newConfiguration.permissionsToUpdate = restoredPermissions;
		return newConfiguration;
	}

	/**
	 * Only WRITE and READWRITE entries are restored; a removed READ-only right yields nothing and
	 * stays removed. Each is restored in its own category.
	 */
	private List<PrincipalWithActions> createLeavingStageRestorationFor(List<PrincipalWithActions> participants) {
		List<PrincipalWithActions> restored = new ArrayList<PrincipalWithActions>();
		for (PrincipalWithActions principal : participants) {
			// An empty actions list reads as WRITE here, just as it does in createRights.
			Acl.Rights rights = createRights(principal);
			Acl.Owner owner = createOwner(principal);
			if (rights == Acl.Rights.WRITE) {
				// Removed write rights are restored as read-write
				PrincipalCategory pc = owner == Acl.Owner.USER ? PrincipalCategory.USER
						: owner == Acl.Owner.GROUP ? PrincipalCategory.GROUP : PrincipalCategory.ROLE;
				// The entry is rebuilt with READ_WRITE and a category taken from createOwner, so
				// any category other than user or group becomes ROLE.
				restored.add(new PrincipalWithActions(principal.getPrincipal(), pc, READ_WRITE));
			} else if (rights == Acl.Rights.READWRITE) {
				// Restore these rights as they were before
				restored.add(principal);
			}
		}
		return restored;
	}

    /**
     * Flags are read first. Each ACL_ key then adds one PrincipalWithActions per comma-separated
     * entry to the list chosen by that entry's action, in the map's iteration order.
     */
    private void initializeFromConfiguration(AutomaticActionConfiguration configuration) {
        event = configuration.getApplyWhen();

        Map<String, String> properties = configuration.getProperties();
        includeSubartifacts = Boolean.parseBoolean(properties.get(INCLUDE_SUBARTIFACTS));
		createLeavingStageRestoration = Boolean.parseBoolean(properties.get(CREATE_LEAVING_STAGE_RESTORATION));
		leavingStageRestoration = Boolean.parseBoolean(properties.get(LEAVING_STAGE_RESTORATION));
		removeArtifactAcl = Boolean.parseBoolean(properties.get(REMOVE_ARTIFACT_ACL));
        isShared = Boolean.parseBoolean(properties.get(IS_SHARED));

        for (Entry<String, String> mapEntry : properties.entrySet()) {
            if (mapEntry.getKey().startsWith(ACL_PREFIX)) {
                String encodedAcls = mapEntry.getValue();
                String userGroupRoleName = mapEntry.getKey().substring(ACL_PREFIX.length());
                // Example: key ACL_X holding two entries gives two entries for principal X, which
                // may differ in owner, rights or action.
                for (String encodedAcl : encodedAcls.split(ACL_SEPARATOR)) {
                    Acl acl = Acl.parseAcl(encodedAcl);
                    PrincipalWithActions principalWithActions;
                    if (acl.getOwner().equals(Owner.USER)) {
                        if (acl.getRights().equals(Rights.READ)) {
                            principalWithActions = new PrincipalWithActions(userGroupRoleName, PrincipalCategory.USER, READ);

                        } else if (acl.getRights().equals(Rights.WRITE)) {
                            principalWithActions = new PrincipalWithActions(userGroupRoleName, PrincipalCategory.USER, WRITE);
                        } else {
                            principalWithActions = new PrincipalWithActions(userGroupRoleName, PrincipalCategory.USER, READ_WRITE);
                        }
                    } else if (acl.getOwner().equals(Owner.GROUP)) {
                        if (acl.getRights().equals(Rights.READ)) {
                            principalWithActions = new PrincipalWithActions(userGroupRoleName, PrincipalCategory.GROUP, READ);
                        } else if (acl.getRights().equals(Rights.WRITE)) {
                            principalWithActions = new PrincipalWithActions(userGroupRoleName, PrincipalCategory.GROUP, WRITE);
                        } else {
                            principalWithActions = new PrincipalWithActions(userGroupRoleName, PrincipalCategory.GROUP, READ_WRITE);
                        }
                    } else {
                        // Role entries take UNSET_ROLE_DOMAIN where user and group entries take a
                        // category.
                        if (acl.getRights().equals(Rights.READ)) {
                            principalWithActions = new PrincipalWithActions(userGroupRoleName, UNSET_ROLE_DOMAIN, READ);
                        } else if (acl.getRights().equals(Rights.WRITE)) {
                            principalWithActions = new PrincipalWithActions(userGroupRoleName, UNSET_ROLE_DOMAIN, WRITE);
                        } else {
                            principalWithActions = new PrincipalWithActions(userGroupRoleName, UNSET_ROLE_DOMAIN, READ_WRITE);
                        }
                    }
                    // Actions other than UPDATE, REMOVE and REPLACE drop the entry.
                    switch (acl.getAction()) {
                    case UPDATE:
                        permissionsToUpdate.add(principalWithActions);
                        break;
                    case REMOVE:
                        permissionsToRemove.add(principalWithActions);
                        break;
                    case REPLACE:
                        permissionsToReplace.add(principalWithActions);
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Overwrites the flag keys but appends to ACL_ keys. If the map already holds ACL_ entries for
     * these principals, those entries stay and the new ones are joined after them. Updates are
     * written first, then removes, then replaces, which fixes the entry order under each key.
     */
    public void storeToConfiguration(AutomaticActionConfiguration configuration) {
        configuration.setApplyWhen(event);
        Map<String, String> properties = configuration.getProperties();

        properties.put(INCLUDE_SUBARTIFACTS, Boolean.toString(includeSubartifacts));
		properties.put(CREATE_LEAVING_STAGE_RESTORATION, Boolean.toString(createLeavingStageRestoration));
		properties.put(LEAVING_STAGE_RESTORATION, Boolean.toString(leavingStageRestoration));
		properties.put(REMOVE_ARTIFACT_ACL, Boolean.toString(removeArtifactAcl));
        properties.put(IS_SHARED, Boolean.toString(isShared));
        for (PrincipalWithActions principalWithActions : permissionsToUpdate) {
            storePrincipalWithActions(properties, principalWithActions, Acl.Action.UPDATE);
        }
        for (PrincipalWithActions principalWithActions : permissionsToRemove) {
            storePrincipalWithActions(properties, principalWithActions, Acl.Action.REMOVE);
        }
        for (PrincipalWithActions principalWithActions : permissionsToReplace) {
            storePrincipalWithActions(properties, principalWithActions, Acl.Action.REPLACE);
        }
    }

    private void storePrincipalWithActions(Map<String, String> properties, PrincipalWithActions principalWithActions,
            Acl.Action action) {
        Owner owner = createOwner(principalWithActions);
        Rights rights = createRights(principalWithActions);
        String loginGroupNameKey = encodeLoginGroupName(principalWithActions);
        String formattedAcl = Acl.formatToString(owner, action, rights);
        // A second entry for the same name, for example from another list or with another owner,
        // is joined to the earlier ones with a comma.
        if (properties.containsKey(loginGroupNameKey)) {
            formattedAcl = properties.get(loginGroupNameKey) + ACL_SEPARATOR + formattedAcl;
        }
        properties.put(loginGroupNameKey, formattedAcl);
    }

    private Rights createRights(PrincipalWithActions principalWithActions) {
        Rights result;
        // Checked from widest to narrowest: READ and WRITE give READWRITE, READ alone gives READ,
        // and anything else, including an empty list, gives WRITE.
        if (principalWithActions.getActions().containsAll(READ_WRITE)) {
            result = Rights.READWRITE;
        } else if (principalWithActions.getActions().containsAll(READ)) {
            result = Rights.READ;
        } else {
            result = Rights.WRITE;
        }
        return result;
    }

    private Owner createOwner(PrincipalWithActions principalWithActions) {
        Owner result;
        // Compared from the constant's side, so a null category falls through to ROLE.
        if (PrincipalCategory.USER.equals(principalWithActions.getPrincipalCategory())) {
            result = Owner.USER;
        } else if (PrincipalCategory.GROUP.equals(principalWithActions.getPrincipalCategory())) {
            result = Owner.GROUP;
        } else {
            result = Owner.ROLE;
        }
        return result;
    }

    private String encodeLoginGroupName(PrincipalWithActions principalWithActions) {
        // Only the name goes into the key; owner, rights and action are encoded in the value.
        return ACL_PREFIX + principalWithActions.getPrincipal();
    }
}
