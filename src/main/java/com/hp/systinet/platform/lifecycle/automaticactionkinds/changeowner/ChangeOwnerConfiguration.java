/*
 * Typed view of the change-owner action's string properties. The constructor parses the three
 * property keys from an AutomaticActionConfiguration, and storeToConfiguration writes them back in
 * the same prefixed format. Values in the "u-", "g-" or "r-" form therefore come back unchanged
 * after a parse and a store.
 */
package com.hp.systinet.platform.lifecycle.automaticactionkinds.changeowner;

import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.security.acl.PrincipalCategory;

import java.util.Map;

public class ChangeOwnerConfiguration {
	private static final String INCLUDE_SUBARTIFACTS = "includeSubartifacts";
	private static final String SEND_NOTIFICATION_EMAILS = "sendNotificationEmails";
	private static final String OWNER = "owner";
	
	private boolean includeSubartifacts;
	private boolean sendNotificationEmails;
	private String newOwner;
	private PrincipalCategory newOwnerType;
	
	/**
	 * Leaves both flags false and the owner fields null, so a caller can set values and then store
	 * them.
	 */
	public ChangeOwnerConfiguration() {
	}
	
	public ChangeOwnerConfiguration(AutomaticActionConfiguration aaConfig) {
		Map<String, String> properties = aaConfig.getProperties();
		// Boolean.parseBoolean yields false for a missing key or any text other than "true"
		// ignoring case, so absent flags mean no subtree and no emails.
		setIncludeSubartifacts(Boolean.parseBoolean(properties.get(INCLUDE_SUBARTIFACTS)));
		setSendNotificationEmails(Boolean.parseBoolean(properties.get(SEND_NOTIFICATION_EMAILS)));
		// the owner is stored with a principal type prefix: "u-" user, "g-" group, otherwise role
		String ownerValue = properties.get(OWNER);
		// Example: "g-reviewers" becomes GROUP with name "reviewers". Any other prefix, such as
		// "r-architect", is treated as a role, and its first two characters are still stripped,
		// giving "architect".
		if (ownerValue.startsWith("u-")) {
			setNewOwnerType(PrincipalCategory.USER);
			setNewOwner(ownerValue.substring(2));
		} else if (ownerValue.startsWith("g-")) {
			setNewOwnerType(PrincipalCategory.GROUP);
			setNewOwner(ownerValue.substring(2));
		} else {
			setNewOwnerType(PrincipalCategory.ROLE);
			setNewOwner(ownerValue.substring(2));
		}		
		
	}

	/**
	 * Overwrites only the three keys in the map returned by getProperties and leaves other
	 * properties untouched. Any type other than USER or GROUP, including null, is written with the
	 * "r-" prefix, which the constructor reads back as a role.
	 */
	public void storeToConfiguration(AutomaticActionConfiguration configuration) {
		String encodedOwner;
		if (PrincipalCategory.USER.equals(newOwnerType)) {
			encodedOwner = "u-" + newOwner;
		} else if (PrincipalCategory.GROUP.equals(newOwnerType)) {
			encodedOwner = "g-" + newOwner;
		} else {
			encodedOwner = "r-" + newOwner;
		}
		Map<String, String> properties = configuration.getProperties();
		properties.put(INCLUDE_SUBARTIFACTS, Boolean.toString(includeSubartifacts));
		properties.put(SEND_NOTIFICATION_EMAILS, Boolean.toString(sendNotificationEmails));
		properties.put(OWNER, encodedOwner);
		
	}
	
	public boolean isIncludeSubartifacts() {
		return includeSubartifacts;
	}

	public void setIncludeSubartifacts(boolean includeSubartifacts) {
		this.includeSubartifacts = includeSubartifacts;
	}

	public PrincipalCategory getNewOwnerType() {
		return newOwnerType;
	}

	public void setNewOwnerType(PrincipalCategory newOwnerType) {
		this.newOwnerType = newOwnerType;
	}

	public String getNewOwner() {
		return newOwner;
	}

	public void setNewOwner(String newOwner) {
		this.newOwner = newOwner;
	}

	public boolean isSendNotificationEmails() {
		return sendNotificationEmails;
	}

	public void setSendNotificationEmails(boolean sendNotificationEmails) {
		this.sendNotificationEmails = sendNotificationEmails;
	}

	
}
