package com.hp.systinet.pushnotification.api;

import com.hp.systinet.notification.email.MailAddress;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One notification to send, made from a notification definition (a bean found by its id): the
 * subject, the sender, recipients on top of those the definition resolves, and message properties
 * that are copied into each message context. It is written to XML and read back by
 * {@link PushNotificationApi#toXml} and {@link PushNotificationApi#fromXml}.
 */
public class NotificationDescriptor<T> {

    private String definitionId;
    private String subject;
    private MailAddress sender;
    private boolean useDefinitionRecipients = true;
    private List<MailAddress> additionalRecipients = new ArrayList<MailAddress>();
    private final Map<String, String> messageProperties = new LinkedHashMap<String, String>();
    private NotificationDataSerializer<T> serializer;

    public NotificationDescriptor(String definitionId) {
        this.definitionId = definitionId;
    }

    /**
     * The bean id of the notification definition.
     */
    public String getDefinitionId() {
        return definitionId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * The sender; null means the definition's sender, or the configured default.
     */
    public MailAddress getSender() {
        return sender;
    }

    public void setSender(MailAddress sender) {
        this.sender = sender;
    }

    /**
     * Whether the definition's recipient resolvers add recipients.
     */
    public boolean isUseDefinitionRecipients() {
        return useDefinitionRecipients;
    }

    public void setUseDefinitionRecipients(boolean useDefinitionRecipients) {
        this.useDefinitionRecipients = useDefinitionRecipients;
    }

    /**
     * The mutable list of recipients given besides the definition's resolvers.
     */
    public List<MailAddress> getAdditionalRecipients() {
        return additionalRecipients;
    }

    /**
     * Copies the given addresses, so a lazy view may be passed.
     */
    public void setAdditionalRecipients(List<MailAddress> additionalRecipients) {
        this.additionalRecipients = new ArrayList<MailAddress>(additionalRecipients);
    }

    /**
     * The mutable message properties; they seed the runtime properties of every message context.
     */
    public Map<String, String> getMessageProperties() {
        return messageProperties;
    }

    public NotificationDataSerializer<T> getSerializer() {
        return serializer;
    }

    /**
     * Sets the serializer that stores the data of a delayed notification.
     */
    public void setSerializer(NotificationDataSerializer<T> serializer) {
        this.serializer = serializer;
    }
}
