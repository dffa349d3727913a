package com.hp.systinet.pushnotification.api.resolver.recipient;

import com.hp.systinet.notification.email.MailAddress;
import com.hp.systinet.notification.email.MailAddressType;
import com.hp.systinet.notification.email.MailRecipientType;

import java.util.Collection;
import java.util.Collections;

import org.springframework.beans.factory.BeanNameAware;

/**
 * Base of recipient resolvers. The id is the bean name unless set explicitly.
 */
public abstract class AbstractRecipientResolver<T> implements RecipientResolver<T>, BeanNameAware {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setBeanName(String name) {
        if (id == null) {
            id = name;
        }
    }

    /**
     * Creates a recipient stamped with this resolver's id.
     */
    protected MailRecipient<T> createResolvedRecipient(String principalName, MailRecipientType recipientType,
                                                       MailAddressType addressType, T data) {
        return new MailRecipient<T>(new MailAddress(principalName, recipientType, addressType), data, getId());
    }

    /**
     * Returns what the delegate resolves, or nothing when it does not accept the data.
     */
    protected Collection<MailRecipient<T>> delegateToRecipientResolver(RecipientResolver<T> resolver, T data) {
        if (!resolver.accept(data)) {
            return Collections.emptySet();
        }
        return resolver.resolveRecipients(data);
    }
}
