package com.hp.systinet.platform.notification;

import com.hp.systinet.notification.email.MailAddress;
import com.hp.systinet.notification.email.MailAddressType;
import com.hp.systinet.notification.email.MailRecipientType;
import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.security.account.AccountService;
import com.hp.systinet.security.account.UserAccount;
import com.hp.systinet.security.acl.PrincipalCategory;
import com.hp.systinet.security.role.Principal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

/**
 * Helps notifications: owners' mail addresses and links into the UI, built from the UI base URL
 * of the settings (<code>ui.baseUrl</code>).
 */
public class NotificationHelper {

    @Autowired
    private AccountService accountService;

    @Value("${ui.baseUrl}")
    private String baseUrl;

    /**
     * The mail address of an owner (a login name, or an encoded group or role): the members of
     * a group or role, or the user. Null for no owner, or a user without a mail address.
     */
    public MailAddress getOwnerMailAddress(String encodedOwner) {
        Principal owner = Principal.getPrincipalFromEncodedId(encodedOwner);
        if (owner == null) {
            return null;
        }
        if (owner.getPrincipalCategory() == PrincipalCategory.GROUP) {
            return new MailAddress(owner.getPrincipalName(), MailRecipientType.GROUP_MEMBERS, MailAddressType.TO);
        }
        if (owner.getPrincipalCategory() == PrincipalCategory.ROLE) {
            return new MailAddress(owner.getPrincipalName(), MailRecipientType.ROLE_MEMBERS, MailAddressType.TO);
        }
        UserAccount account = accountService.findUser(owner.getPrincipalName());
        if (account == null || account.getEmail() == null) {
            return null;
        }
        return new MailAddress(owner.getPrincipalName(), MailRecipientType.USER, MailAddressType.TO);
    }

    /**
     * The link to the lifecycle stage detail of the artifact.
     */
    public String getUrlForViewStageDetail(Uuid artifactUuid) {
        return base() + "/artifact/" + artifactUuid + "/lifecycle";
    }

    /**
     * The link to a promotion (approval request) of the artifact.
     */
    public String getUrlForPromotionRequest(Uuid artifactUuid, Uuid promotionUuid) {
        return base() + "/artifact/" + artifactUuid + "/promotion/" + promotionUuid;
    }

    private String base() {
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }
}
