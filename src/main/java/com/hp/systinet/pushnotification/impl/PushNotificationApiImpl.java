/*
 * Builds mail notifications from Spring-registered definition beans and either sends them at once,
 * after the caller's commit, or stores them as DelayedNotification rows for a later run. Every
 * path goes through buildMessages, which resolves the recipients, merges duplicate addresses and
 * renders one message for each address. A delayed notification is keyed by type and unique id.
 * Storing one removes any pending row with the same key, and its data is kept as a string from a
 * serializer bean. sendDueNotifications runs outside any caller transaction. It reads the due ids
 * once, then reloads, deletes and sends each row in a transaction of its own under the
 * administrator context.
 */
package com.hp.systinet.pushnotification.impl;

import com.hp.systinet.notification.email.MailAddress;
import com.hp.systinet.notification.email.MailRecipientType;
import com.hp.systinet.pushnotification.api.NotificationCommand;
import com.hp.systinet.pushnotification.api.NotificationDataSerializer;
import com.hp.systinet.pushnotification.api.NotificationDescriptor;
import com.hp.systinet.pushnotification.api.PushNotificationApi;
import com.hp.systinet.pushnotification.api.dao.NotificationKey;
import com.hp.systinet.pushnotification.api.resolver.recipient.MailRecipient;
import com.hp.systinet.pushnotification.api.resolver.recipient.RecipientResolver;
import com.hp.systinet.pushnotification.impl.dao.DelayedNotification;
import com.hp.systinet.security.SecurityManagerImpl;
import com.hp.systinet.security.account.AccountService;
import com.hp.systinet.security.account.UserAccount;
import com.hp.systinet.security.auth.SecurityContext;

import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hp.systinet.localization.L10n;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionCallback;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.ClassUtils;

/**
 * Sends notifications as mail over SMTP. The recipients are those of the definition's recipient
 * resolvers that accept the data, plus the descriptor's additional ones; each gets a message of
 * his own, sent to the mail addresses of the user, or of the group's or role's members, from the
 * accounts. Delayed notifications are stored in a table until {@link #sendDueNotifications()}.
 * A mail server failure does not doom the caller's transaction.
 */
@Transactional(noRollbackFor = MailException.class)
public class PushNotificationApiImpl implements PushNotificationApi, ApplicationContextAware {

    private static final Log log = LogFactory.getLog(PushNotificationApiImpl.class);

    /**
     * The mapped class's full name, used as the entity name in the HQL queries below.
     */
    private static final String DELAYED = DelayedNotification.class.getName();

    @Autowired
    private SessionFactory sessionFactory;

    @Autowired
    private JavaMailSender mailSender;

    @Autowired
    private AccountService accountService;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Autowired
    @Qualifier("security.adminContext")
    private SecurityContext adminContext;

    @Value("${mail.from}")
    private String defaultSender;

    /**
     * Set by Spring through setApplicationContext; definitions are looked up in it by bean id and
     * serializers by class.
     */
    private ApplicationContext applicationContext;

    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Copies the definition's subject and sender so the caller can override them before sending;
     * an unknown id fails in getDefinition with IllegalArgumentException.
     */
    public <T> NotificationDescriptor<T> createDescriptor(String definitionId, T data, boolean useDefinitionRecipients) {
        NotificationDefinition<T> definition = getDefinition(definitionId);
        NotificationDescriptor<T> descriptor = new NotificationDescriptor<T>(definitionId);
        descriptor.setSubject(definition.getSubject());
        descriptor.setSender(definition.getSender());
        descriptor.setUseDefinitionRecipients(useDefinitionRecipients);
        return descriptor;
    }

    public <T> void sendNotification(NotificationCommand<T> command) {
        sendNotification(command, false);
    }

    public <T> void sendNotification(NotificationCommand<T> command, boolean afterCommit) {
        // Messages are rendered now, in the caller's thread and transaction, even when sending
        // waits for the commit, so a build failure reaches the caller at once.
        final List<MimeMessage> messages = buildMessages(command, new Date());
        // When afterCommit is set but no transaction synchronization is active, the messages are
        // sent immediately instead.
        if (afterCommit && TransactionSynchronizationManager.isSynchronizationActive()) {
            TransactionSynchronizationManager.registerSynchronization(new TransactionSynchronizationAdapter() {
                public void afterCommit() {
                    try {
                        send(messages);
                    } catch (MailException e) {
                        // The transaction has already committed here, so a mail failure is only
                        // logged and the messages are lost.
                        log.error("Notification not sent after commit", e);
                    }
                }
            });
        } else {
            send(messages);
        }
    }

    public <T> void sendDelayedNotification(NotificationCommand<T> command, Long delayMillis, NotificationKey key) {
        // Clearing the key first makes a new delayed notification replace a pending one with the
        // same type and unique id.
        cancelDelayedNotification(key);
        NotificationDescriptor<T> descriptor = command.getNotificationDescriptor();
        DelayedNotification notification = new DelayedNotification();
        notification.setNotificationType(key.getType().name());
        notification.setUniqueId(key.getUniqueId());
        notification.setDescriptorXml(toXml(descriptor));
        if (command.getData() != null) {
            NotificationDataSerializer<T> serializer = descriptor.getSerializer();
            if (serializer == null) {
                throw new IllegalArgumentException("A delayed notification with data needs a serializer: " + key);
            }
            // getUserClass strips a CGLIB proxy subclass, so the stored name is the serializer's
            // own class, which getSerializer later looks up as a bean type.
            notification.setSerializerClass(ClassUtils.getUserClass(serializer).getName());
            notification.setSerializedData(serializer.serialize(command.getData()));
        }
        long now = System.currentTimeMillis();
        notification.setCreatedTime(now);
        // A null or negative delay means due now: delay null or -500 gives dueTime = now, and
        // 60000 gives now + 60000.
        notification.setDueTime(now + (delayMillis == null ? 0 : Math.max(0, delayMillis)));
        sessionFactory.getCurrentSession().save(notification);
    }

    public void cancelDelayedNotification(NotificationKey key) {
        // A bulk HQL delete; nothing happens when no row has the key.
        sessionFactory.getCurrentSession()
                .createQuery("delete from " + DELAYED + " n where n.notificationType = :type and n.uniqueId = :id")
                .setParameter("type", key.getType().name()).setParameter("id", key.getUniqueId()).executeUpdate();
    }

    /**
     * Each notification is sent in a transaction of its own, as the administrator.
     */
    @Transactional(propagation = Propagation.NOT_SUPPORTED)
    public int sendDueNotifications() {
        // The method suspends any caller transaction, so the template opens fresh transactions on
        // the same manager.
        TransactionTemplate tx = new TransactionTemplate(transactionManager);
        // Only ids are read in this short transaction; each row is loaded again later, so one
        // cancelled or sent by another run in between is skipped.
        List<?> ids = tx.execute(new TransactionCallback<List<?>>() {
            public List<?> doInTransaction(TransactionStatus status) {
                return sessionFactory.getCurrentSession()
                        .createQuery("select n.id from " + DELAYED + " n where n.dueTime <= :now order by n.dueTime, n.id")
                        .setParameter("now", System.currentTimeMillis()).list();
            }
        });
        int sent = 0;
        // The admin context lets account lookups and deserialization through the repository read
        // everything; it is popped in the finally block on every exit.
        SecurityManagerImpl.instance().pushSecurityContext(adminContext);
        try {
            for (final Object id : ids) {
                try {
                    // TransactionTemplate rolls back on any RuntimeException, mail failures
                    // included, so the row's delete is undone and it is retried on the next run.
                    if (tx.execute(new TransactionCallback<Boolean>() {
                        public Boolean doInTransaction(TransactionStatus status) {
                            return sendDelayed((Long) id);
                        }
                    })) {
                        // Counts only rows whose messages were handed to the mail sender; rows
                        // skipped as missing or dataless are not counted.
                        sent++;
                    }
                } catch (RuntimeException e) {
                    log.error("Delayed notification " + id + " not sent, it stays for the next run", e);
                }
            }
        } finally {
            SecurityManagerImpl.instance().popSecurityContext();
        }
        return sent;
    }

    private boolean sendDelayed(Long id) {
        Session session = sessionFactory.getCurrentSession();
        DelayedNotification notification = (DelayedNotification) session.get(DelayedNotification.class, id);
        if (notification == null) {
            return false;
        }
        // The delete shares the send's transaction: it commits only if building and sending
        // succeed, or when the method returns false.
        session.delete(notification);
        NotificationDescriptor<Object> descriptor = fromXml(new StringReader(notification.getDescriptorXml()));
        Object data = null;
        if (notification.getSerializerClass() != null) {
            data = getSerializer(notification.getSerializerClass()).deserialize(notification.getSerializedData());
            // A serializer returns null when the data is gone, as ArtifactBaseSerializer does for
            // an unknown or unreadable artifact; the row is then dropped unsent.
            if (data == null) {
                log.warn("Data of delayed notification " + notification.getUniqueId() + " is gone, not sent");
                return false;
            }
        }
        // The stored creation time, not the send time, becomes the date the messages are rendered
        // with.
        send(buildMessages(new NotificationCommand<Object>(data, descriptor), new Date(notification.getCreatedTime())));
        return true;
    }

    @SuppressWarnings("unchecked")
    private NotificationDataSerializer<Object> getSerializer(String className) {
        try {
            // getBean by type needs exactly one bean of the stored class in the context, or Spring
            // throws.
            return (NotificationDataSerializer<Object>) applicationContext.getBean(
                    ClassUtils.forName(className, getClass().getClassLoader()));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("No serializer class " + className, e);
        }
    }

    public <T> NotificationDescriptor<T> fromXml(Reader reader) {
        return NotificationXml.fromXml(reader);
    }

    public String toXml(NotificationDescriptor<?> descriptor) {
        return NotificationXml.toXml(descriptor);
    }

    @SuppressWarnings("unchecked")
    private <T> NotificationDefinition<T> getDefinition(String definitionId) {
        // A null or unknown id gives an IllegalArgumentException naming the id instead of Spring's
        // bean lookup error.
        if (definitionId == null || !applicationContext.containsBean(definitionId)) {
            throw new IllegalArgumentException("No notification definition " + definitionId);
        }
        return applicationContext.getBean(definitionId, NotificationDefinition.class);
    }

    /**
     * Resolves the recipients and builds one message for each that has a mail address.
     */
    private <T> List<MimeMessage> buildMessages(NotificationCommand<T> command, Date created) {
        NotificationDescriptor<T> descriptor = command.getNotificationDescriptor();
        NotificationDefinition<T> definition = getDefinition(descriptor.getDefinitionId());
        T data = command.getData();
        // The insertion-ordered set keeps resolver order and merges recipients that are equal.
        Set<MailRecipient<T>> resolved = new LinkedHashSet<MailRecipient<T>>();
        // Definition resolvers run only when the descriptor asks for them and there is data to
        // resolve against; additional recipients are always added.
        if (descriptor.isUseDefinitionRecipients() && data != null) {
            for (RecipientResolver<T> resolver : definition.getRecipientResolvers()) {
                try {
                    if (resolver.accept(data)) {
                        resolved.addAll(resolver.resolveRecipients(data));
                    }
                } catch (ClassCastException e) {
                    log.debug("Recipient resolver " + resolver.getId() + " does not take " + data.getClass());
                }
            }
        }
        for (MailAddress address : descriptor.getAdditionalRecipients()) {
            resolved.add(new MailRecipient<T>(address, data, null));
        }
        // Several recipients may share one mail address; collecting addresses in a set gives each
        // address a single message.
        Set<MailAddress> addresses = new LinkedHashSet<MailAddress>();
        for (MailRecipient<T> recipient : resolved) {
            addresses.add(recipient.getMailAddress());
        }
        // One copy of the descriptor's properties is shared by every message context of this call.
        Map<String, Object> runtimeProperties = new HashMap<String, Object>(descriptor.getMessageProperties());
        MessageRenderer<T> renderer = new MessageRenderer<T>(definition, data);
        // The descriptor's sender and subject take precedence over the definition's.
        InternetAddress from = senderAddress(descriptor.getSender() != null ? descriptor.getSender() : definition.getSender());
        String subject = descriptor.getSubject() != null ? descriptor.getSubject() : definition.getSubject();
        List<MimeMessage> messages = new ArrayList<MimeMessage>();
        for (MailAddress address : addresses) {
            List<String> mails = mailAddresses(address);
            if (mails.isEmpty()) {
                log.warn("No mail address for " + address + ", notification " + definition.getId() + " not sent to it");
                continue;
            }
            // Each context gets the current address together with the whole resolved set, in the
            // thread's current locale.
            MessageContextImpl context = new MessageContextImpl(data, runtimeProperties, created,
                    L10n.getContextLocale(), address, resolved);
            try {
                MimeMessageHelper message = new MimeMessageHelper(mailSender.createMimeMessage(), "UTF-8");
                message.setFrom(from);
                message.setSubject(renderer.render(subject, context));
                message.setText(renderer.renderBody(context));
                for (String mail : mails) {
                    // The address type puts every mail of a group's or role's members in the same
                    // To, Cc or Bcc field of one message.
                    switch (address.getMailAddressType()) {
                        case CC:
                            message.addCc(mail);
                            break;
                        case BCC:
                            message.addBcc(mail);
                            break;
                        default:
                            message.addTo(mail);
                    }
                }
                messages.add(message.getMimeMessage());
            } catch (MessagingException e) {
                // One bad address aborts the whole build, so no message of this notification is
                // sent.
                throw new IllegalStateException("Cannot build notification " + definition.getId() + " for " + address, e);
            }
        }
        return messages;
    }

    private void send(List<MimeMessage> messages) {
        // The list is empty when no recipient had a mail address; the sender is then not called at
        // all.
        if (!messages.isEmpty()) {
            mailSender.send(messages.toArray(new MimeMessage[messages.size()]));
        }
    }

    /**
     * The mail addresses of the user, or of the group's or role's members (in any domain).
     */
    private List<String> mailAddresses(MailAddress address) {
        Set<String> logins;
        // Group and role addresses expand to member logins; any other type is taken as one user
        // login.
        if (address.getRecipientType() == MailRecipientType.GROUP_MEMBERS) {
            logins = accountService.getGroupMembers(address.getRecepientName());
        } else if (address.getRecipientType() == MailRecipientType.ROLE_MEMBERS) {
            logins = accountService.getRoleMembers(address.getRecepientName(), null);
        } else {
            logins = Collections.singleton(address.getRecepientName());
        }
        List<String> mails = new ArrayList<String>();
        for (String login : logins) {
            UserAccount account = accountService.findUser(login);
            // Logins without an account or without an email are skipped; an empty result makes
            // buildMessages warn and skip the address.
            if (account != null && account.getEmail() != null) {
                mails.add(account.getEmail());
            }
        }
        return mails;
    }

    /**
     * The sender user's address, or the configured default sender.
     */
    private InternetAddress senderAddress(MailAddress sender) {
        try {
            // Only a USER sender with an email is used, shown with the account's full name; any
            // other sender falls back to the default.
            if (sender != null && sender.getRecipientType() == MailRecipientType.USER) {
                UserAccount account = accountService.findUser(sender.getRecepientName());
                if (account != null && account.getEmail() != null) {
                    return new InternetAddress(account.getEmail(), account.getFullName(), "UTF-8");
                }
            }
            // The configured mail.from value is parsed here, so a malformed value surfaces as an
            // IllegalStateException for every notification.
            return new InternetAddress(defaultSender);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        } catch (MessagingException e) {
            throw new IllegalStateException("Bad sender address " + defaultSender, e);
        }
    }
}
