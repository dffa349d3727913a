package com.hp.systinet.pushnotification.impl;

import com.hp.systinet.notification.email.MailAddress;
import com.hp.systinet.pushnotification.api.resolver.property.AbstractPropertyResolver;
import com.hp.systinet.pushnotification.api.resolver.recipient.RecipientResolver;
import com.hp.systinet.pushnotification.api.resolver.related.AbstractRelatedDataResolver;
import com.hp.systinet.pushnotification.impl.mailsection.DefaultTemplateMailSection;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.BeanNameAware;

/**
 * A notification definition, declared as a bean whose id names it: subject and body templates,
 * sender, recipient resolvers, property resolvers, related-data resolvers and mail sections.
 * A template placeholder <code>{{name.path}}</code> names a property: <code>data</code> (the
 * notification's data), <code>recipient</code> (the current recipient's name),
 * <code>relatedData</code>, or a property of an accepting property resolver; each further
 * segment reads a bean property (of every element, for a collection).
 */
public class NotificationDefinition<T> implements BeanNameAware {

    private String id;
    private String subject;
    private String body;
    private MailAddress sender;
    private List<RecipientResolver<T>> recipientResolvers = new ArrayList<RecipientResolver<T>>();
    private List<AbstractPropertyResolver<T>> propertyResolvers = new ArrayList<AbstractPropertyResolver<T>>();
    private List<AbstractRelatedDataResolver<T>> relatedDataResolvers = new ArrayList<AbstractRelatedDataResolver<T>>();
    private List<DefaultTemplateMailSection<T>> mailSections = new ArrayList<DefaultTemplateMailSection<T>>();

    public String getId() {
        return id;
    }

    public void setBeanName(String name) {
        id = name;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    /**
     * The sender; null means the configured default sender.
     */
    public MailAddress getSender() {
        return sender;
    }

    public void setSender(MailAddress sender) {
        this.sender = sender;
    }

    public List<RecipientResolver<T>> getRecipientResolvers() {
        return recipientResolvers;
    }

    public void setRecipientResolvers(List<RecipientResolver<T>> recipientResolvers) {
        this.recipientResolvers = recipientResolvers;
    }

    public List<AbstractPropertyResolver<T>> getPropertyResolvers() {
        return propertyResolvers;
    }

    public void setPropertyResolvers(List<AbstractPropertyResolver<T>> propertyResolvers) {
        this.propertyResolvers = propertyResolvers;
    }

    public List<AbstractRelatedDataResolver<T>> getRelatedDataResolvers() {
        return relatedDataResolvers;
    }

    public void setRelatedDataResolvers(List<AbstractRelatedDataResolver<T>> relatedDataResolvers) {
        this.relatedDataResolvers = relatedDataResolvers;
    }

    public List<DefaultTemplateMailSection<T>> getMailSections() {
        return mailSections;
    }

    public void setMailSections(List<DefaultTemplateMailSection<T>> mailSections) {
        this.mailSections = mailSections;
    }
}
