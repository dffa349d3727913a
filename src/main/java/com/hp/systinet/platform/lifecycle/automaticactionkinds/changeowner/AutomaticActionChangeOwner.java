/*
 * Changes the owner of a governed artifact when a lifecycle stage is entered, optionally covering
 * its whole governance subtree, and can then push a notification about the change. onEnteringStage
 * turns the raw configuration into a ChangeOwnerConfiguration and passes it to changeOwner.
 * changeOwner collects the target UUIDs, records each artifact's current owner, encodes the new
 * owner name by principal type and changes ownership in a single repository call. A failed status
 * aborts with an AutomaticActionRuntimeException before any notification is built. When emails are
 * enabled, the recorded operations become notification data sent to the new owner and every
 * previous owner that has a mail address.
 */
package com.hp.systinet.platform.lifecycle.automaticactionkinds.changeowner;

import com.hp.systinet.notification.email.MailAddress;
import com.hp.systinet.platform.l10n.L10nVariableBundle;
import com.hp.systinet.platform.lifecycle.GovernanceRecord;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionCodeCommonAbstract;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionEvent;
import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionRuntimeException;
import com.hp.systinet.platform.lifecycle.governance.GovernancePrivateApi;
import com.hp.systinet.platform.lifecycle.impl.GovernanceTreeRecord;
import com.hp.systinet.platform.lifecycle.pushnotification.ChangeOwnerNotificationData;
import com.hp.systinet.platform.notification.NotificationHelper;
import com.hp.systinet.pushnotification.api.NotificationCommand;
import com.hp.systinet.pushnotification.api.NotificationDescriptor;
import com.hp.systinet.pushnotification.api.PushNotificationApi;
import com.hp.systinet.repository.RepositoryService;
import com.hp.systinet.repository.sdm.ArtifactBase;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.structures.ArtifactPartSelector;
import com.hp.systinet.repository.structures.ResultStatus;
import com.hp.systinet.security.acl.OwnerNameCodec;
import com.hp.systinet.security.acl.PrincipalCategory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import org.hp.systinet.localization.L10n;
import org.springframework.beans.factory.annotation.Autowired;

class AutomaticActionChangeOwner extends AutomaticActionCodeCommonAbstract {

	/**
	 * The four collaborators are field-injected by Spring, so an instance created outside the
	 * container has null services and fails on first use.
	 */
	@Autowired
	private RepositoryService repositoryService;
	@Autowired
	private NotificationHelper notificationHelper;
	@Autowired
	private PushNotificationApi pushNotificationApi;
	@Autowired
	private GovernancePrivateApi governanceApi;

	/**
	 * The configured apply-when event is passed through so the notification subject and body can
	 * describe what triggered the change.
	 */
	@Override
	protected void onEnteringStage(AutomaticActionConfiguration configuration,
			GovernanceRecord currentGr) {
		ChangeOwnerConfiguration chownConfig = new ChangeOwnerConfiguration(configuration);
		changeOwner(chownConfig, currentGr, configuration.getApplyWhen());
	}

	private void changeOwner(ChangeOwnerConfiguration chownConfig, 
			GovernanceRecord currentGr, AutomaticActionEvent event) {
		List<Uuid> subTreeUuids = getModifiedArtifacts(chownConfig.isIncludeSubartifacts(), currentGr);
		// previous owners are captured before the ownership changes
		List<ChangeOwnerNotificationData.ChangeOwnerOperation> changeOwnerOperations = prepareChangeOwnerOperation(subTreeUuids);
		String newOwner = newOwnerSpecification(chownConfig);
		// All targets are changed in one call; a non-OK status is turned into the exception
		// message, and the notification step below is never reached.
		ResultStatus resultStatus = repositoryService.changeDataOwnership(subTreeUuids, newOwner);
		if (!resultStatus.isOk()) {
			throw new AutomaticActionRuntimeException(resultStatus.toString());
		}
		
		// Notifications run only after a successful ownership change, so they never report a
		// change that failed.
		if (chownConfig.isSendNotificationEmails()) {
			ChangeOwnerNotificationData notificationData = createNotificationData(newOwner, currentGr, event, changeOwnerOperations);
			sendNotifications(event, currentGr, notificationData);
		}
	}
	
	
	/**
	 * Loads the targets with the NAME_DESCRIPTION part selector, which is enough to name them in
	 * the notification, and pairs each artifact with its current owner. The list follows the
	 * artifacts the repository returns, not the order of the UUID list.
	 */
	private List<ChangeOwnerNotificationData.ChangeOwnerOperation> prepareChangeOwnerOperation(List<Uuid> targetArtifactUuids) {
        List<ChangeOwnerNotificationData.ChangeOwnerOperation> result = new ArrayList<ChangeOwnerNotificationData.ChangeOwnerOperation>();
        List<ArtifactBase> artifacts = repositoryService.getArtifacts(targetArtifactUuids, ArtifactPartSelector.NAME_DESCRIPTION);
        for (ArtifactBase artifact : artifacts) {
			ChangeOwnerNotificationData.ChangeOwnerOperation changeOwnerOperation = new ChangeOwnerNotificationData.ChangeOwnerOperation();
			changeOwnerOperation.setArtifact(artifact);
			changeOwnerOperation.setPreviousOwnerName(artifact.get_owner());
			result.add(changeOwnerOperation);
		}
        return result;
	}
	
	/**
	 * The stage name is the record's current state name, and the event description is localized to
	 * the context locale. finishedAt is the time the data is built, which is after the ownership
	 * change.
	 */
	private ChangeOwnerNotificationData createNotificationData(String newOwner, GovernanceRecord governanceRecord, 
			AutomaticActionEvent event, List<ChangeOwnerNotificationData.ChangeOwnerOperation> operations) {
		
		ChangeOwnerNotificationData notificationData = new ChangeOwnerNotificationData();
		notificationData.setNewOwnerName(newOwner);
		notificationData.setOperations(operations);
		notificationData.setFinishedAt(new Date());
		notificationData.setStageName(governanceRecord.getState().getName());
		notificationData.setAutomaticActionEventDescription(event.getDescription(L10n.getContextLocale()));
		return notificationData;
	}
	
	/**
	 * User names pass through unchanged, while group and role names go through OwnerNameCodec so
	 * the repository receives an owner name marking the principal kind.
	 */
	private String newOwnerSpecification(ChangeOwnerConfiguration chownConfig) {
		String owner = chownConfig.getNewOwner();
		if (PrincipalCategory.GROUP.equals(chownConfig.getNewOwnerType())) {
			owner = OwnerNameCodec.encodeGroupAsOwnerName(owner);
		} else if (PrincipalCategory.ROLE.equals(chownConfig.getNewOwnerType())) {
			owner = OwnerNameCodec.encodeRoleAsOwnerName(owner);
		}
		return owner;
	}
	

	/**
	 * With subartifacts, every record in the flat forest that governanceApi returns for the
	 * current artifact's UUID is a target. Otherwise the record's own artifact is the only target.
	 */
	private List<Uuid> getModifiedArtifacts(boolean includeSubartifacts, GovernanceRecord currentGr) {
		List<Uuid> subTreeUuids = new ArrayList<Uuid>();

		if (includeSubartifacts) {
			List<GovernanceTreeRecord> subTree = governanceApi.getGovernanceTreeFlatForest(currentGr.getArtifactUuid());
			for (GovernanceTreeRecord governanceTreeRecord : subTree) {
				subTreeUuids.add(governanceTreeRecord.getArtifactUuid());
			}
		} else {
			subTreeUuids.add(currentGr.getArtifactUuid());
		}
		return subTreeUuids;
	}
	
	/**
	 * A HashSet drops repeated addresses, for example when one person owned several artifacts or
	 * is both the old and new owner, as far as MailAddress equality allows. Owners with no
	 * resolvable address return null and are skipped.
	 */
	private Collection<MailAddress> getAllRecipients(ChangeOwnerNotificationData data) {
		Collection<MailAddress> addresses = new HashSet<MailAddress>();
		MailAddress newOwner = notificationHelper.getOwnerMailAddress(data.getNewOwnerName());
		if (null != newOwner) {
			addresses.add(newOwner);
		}
		
		for (ChangeOwnerNotificationData.ChangeOwnerOperation operation : data.getOperations()) {
			MailAddress oldOwner = notificationHelper.getOwnerMailAddress(operation.getPreviousOwnerName());
			if (null != oldOwner) {
				addresses.add(oldOwner);
			}
		}
		return addresses;
	}

	/**
	 * The descriptor's additional recipients receive the old and new owners, and the subject is
	 * replaced with the localized text from formatSubject.
	 */
	private void sendNotifications(AutomaticActionEvent event, GovernanceRecord governanceRecord, ChangeOwnerNotificationData data) {
		NotificationDescriptor<ChangeOwnerNotificationData> notificationDescriptor = pushNotificationApi
			.createDescriptor("sc-lifecycle.pushnotification.notification.automaticActionChangeOwner", data, true);
		notificationDescriptor.getAdditionalRecipients().addAll(getAllRecipients(data));
		notificationDescriptor.setSubject(formatSubject(event, governanceRecord));

		NotificationCommand<ChangeOwnerNotificationData> command = new NotificationCommand<ChangeOwnerNotificationData>(data,
				notificationDescriptor);

		pushNotificationApi.sendNotification(command);
	}
	
	/**
	 * The subject comes from the change_owner_subject key in the lifecycle push-notification
	 * bundle, filled with the localized event description and the stage name, in that order.
	 */
	private String formatSubject(AutomaticActionEvent event, GovernanceRecord governanceRecord) {
		return new L10nVariableBundle(
				"com.hp.systinet.platform.lifecycle.l10n.lifecyclepushnotificationmessages",
				"change_owner_subject",
				new Object[] {event.getDescription(L10n.getContextLocale()),
						governanceRecord.getState().getName()
						}).getString();
	}
}
