package com.hp.systinet.pushnotification.impl.mailsection;

/**
 * A part of a notification's body, appended after the definition's body template when it accepts
 * the data. The template uses the same placeholders as the body.
 */
public class DefaultTemplateMailSection<T> {

    private String template;

    public String getTemplate() {
        return template;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    /**
     * Whether the section is included for the data; all data by default.
     */
    public boolean accept(T data) {
        return true;
    }
}
