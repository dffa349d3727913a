/*
 * Builds the message text of one notification from a definition's templates. The constructor
 * keeps, in definition order, the property resolvers and mail sections that accept the data.
 * renderBody fills the body and appends each kept section. render replaces each {{name.path}}
 * placeholder: it resolves the first segment, reads the remaining segments as properties and
 * formats the result. Related data is resolved on first use and cached in the context's runtime
 * properties, so contexts sharing one map compute it once.
 */
package com.hp.systinet.pushnotification.impl;

import com.hp.systinet.pushnotification.api.MessageContext;
import com.hp.systinet.pushnotification.api.resolver.property.AbstractPropertyResolver;
import com.hp.systinet.pushnotification.api.resolver.related.AbstractRelatedDataResolver;
import com.hp.systinet.pushnotification.impl.mailsection.DefaultTemplateMailSection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanWrapperImpl;

/**
 * Fills the templates of a notification definition for one notification's data. The resolvers
 * and sections that accept the data are chosen once; the placeholders are filled per message.
 */
class MessageRenderer<T> {

    private static final Log log = LogFactory.getLog(MessageRenderer.class);

    /**
     * Matches {{ name }} or {{ a.b.c }}, with whitespace allowed inside the braces; group 1 is the
     * dotted path of word characters and dots.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\{\\s*([\\w.]+)\\s*\\}\\}");

    private static final String RELATED_DATA = "relatedData";

    private final NotificationDefinition<T> definition;
    private final T data;
    private final List<AbstractPropertyResolver<T>> propertyResolvers = new ArrayList<AbstractPropertyResolver<T>>();
    private final List<DefaultTemplateMailSection<T>> sections = new ArrayList<DefaultTemplateMailSection<T>>();

    MessageRenderer(NotificationDefinition<T> definition, T data) {
        this.definition = definition;
        this.data = data;
        for (AbstractPropertyResolver<T> resolver : definition.getPropertyResolvers()) {
            // With null data nothing is kept. A ClassCastException from accept is treated as the
            // resolver being typed for another data class: it is logged at debug level and the
            // resolver is skipped.
            try {
                if (data != null && resolver.accept(data)) {
                    propertyResolvers.add(resolver);
                }
            } catch (ClassCastException e) {
                log.debug("Property resolver " + resolver + " does not take " + data.getClass());
            }
        }
        for (DefaultTemplateMailSection<T> section : definition.getMailSections()) {
            try {
                if (data != null && section.accept(data)) {
                    sections.add(section);
                }
            } catch (ClassCastException e) {
                log.debug("Mail section " + section + " does not take " + data.getClass());
            }
        }
    }

    /**
     * The body template followed by the accepting sections, filled for the message.
     */
    String renderBody(MessageContext context) {
        // Each kept section follows the body after two newlines, so a body "A" and one section "B"
        // give A, a blank line, then B.
        StringBuilder body = new StringBuilder(render(definition.getBody(), context));
        for (DefaultTemplateMailSection<T> section : sections) {
            body.append("\n\n").append(render(section.getTemplate(), context));
        }
        return body.toString();
    }

    /**
     * Replaces each placeholder of the template with its formatted value.
     */
    String render(String template, MessageContext context) {
        // A missing template renders as an empty string, so a definition without a body still
        // yields its sections.
        if (template == null) {
            return "";
        }
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer out = new StringBuffer();
        while (matcher.find()) {
            // For example, {{data.owner.name}} gives the path [data, owner, name]: data is
            // resolved, then owner and name are read in turn.
            String[] path = matcher.group(1).split("\\.");
            Object value = resolve(path[0], context);
            for (int i = 1; i < path.length; i++) {
                value = readProperty(value, path[i]);
            }
            // quoteReplacement keeps $ and backslashes in values literal; appendReplacement would
            // otherwise read them as group references.
            matcher.appendReplacement(out, Matcher.quoteReplacement(format(value, context)));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    /**
     * The reserved names are checked first, so a resolver getter named getData, getRecipient or
     * getRelatedData is never reached. Otherwise the first kept resolver with a public
     * getXxx(MessageContext) wins; for example, the name owner looks for getOwner.
     */
    private Object resolve(String name, MessageContext context) {
        if ("data".equals(name)) {
            return context.getDataObject();
        }
        if ("recipient".equals(name)) {
            // Needs a current recipient in the context; a null one throws here.
            return context.getCurrentRecipient().getRecepientName();
        }
        if (RELATED_DATA.equals(name)) {
            return relatedData(context);
        }
        String getter = "get" + StringUtils.capitalize(name);
        for (AbstractPropertyResolver<T> resolver : propertyResolvers) {
            Method method;
            try {
                method = resolver.getClass().getMethod(getter, MessageContext.class);
            } catch (NoSuchMethodException e) {
                continue;
            }
            try {
                return method.invoke(resolver, context);
            } catch (InvocationTargetException e) {
                // The getter's own exception becomes the cause, so the trace shows its failure
                // rather than the reflection wrapper.
                throw new IllegalStateException("Property " + name + " failed in " + definition.getId(), e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Property " + name + " is not readable in " + definition.getId(), e);
            }
        }
        // An unknown name is not an error: it is logged, and the null renders as an empty string.
        log.warn("No resolver of " + definition.getId() + " supplies property " + name);
        return null;
    }

    private List<T> relatedData(MessageContext context) {
        @SuppressWarnings("unchecked")
        List<T> related = (List<T>) context.getRuntimeProperty(RELATED_DATA);
        // Null means not yet computed. The list is then built from every accepting related-data
        // resolver in order and stored under relatedData, so later placeholders, and messages
        // sharing the map, reuse it.
        if (related == null) {
            related = new ArrayList<T>();
            for (AbstractRelatedDataResolver<T> resolver : definition.getRelatedDataResolvers()) {
                try {
                    if (data != null && resolver.accept(data)) {
                        related.addAll(resolver.resolveRelatedData(context));
                    }
                } catch (ClassCastException e) {
                    log.debug("Related data resolver " + resolver + " does not take " + data.getClass());
                }
            }
            context.putRuntimeProperty(RELATED_DATA, related);
        }
        return related;
    }

    /**
     * Null stays null along the rest of the path.
     */
    private static Object readProperty(Object value, String name) {
        if (value == null) {
            return null;
        }
        // A collection maps the segment over its elements, so {{relatedData.name}} gives one value
        // per related object.
        if (value instanceof Collection) {
            List<Object> values = new ArrayList<Object>();
            for (Object element : (Collection<?>) value) {
                values.add(readProperty(element, name));
            }
            return values;
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).get(name);
        }
        // Anything that is neither a collection nor a map is read as a bean property through
        // Spring's BeanWrapperImpl, which throws when no readable property has that name.
        return new BeanWrapperImpl(value).getPropertyValue(name);
    }

    private static String format(Object value, MessageContext context) {
        if (value == null) {
            return "";
        }
        // Elements are formatted recursively and joined with a comma and a space; for example, [a,
        // null, b] gives "a, , b".
        if (value instanceof Collection) {
            List<String> parts = new ArrayList<String>();
            for (Object element : (Collection<?>) value) {
                parts.add(format(element, context));
            }
            return StringUtils.join(parts, ", ");
        }
        if (value instanceof Date) {
            // Dates use the context locale, with a medium date and a short time.
            return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, context.getLocale()).format((Date) value);
        }
        return value.toString();
    }
}
