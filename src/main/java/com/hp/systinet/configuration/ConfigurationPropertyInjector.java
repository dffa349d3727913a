package com.hp.systinet.configuration;

import com.hp.systinet.configuration.annotation.ConfigurationPropertyNameAware;

import java.lang.reflect.Field;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.SimpleTypeConverter;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.util.ReflectionUtils;

/**
 * Fills the {@link ConfigurationPropertyNameAware} fields of each bean as it is created, before
 * its initialisation and before any proxy wraps it. A value comes from the JVM system property of
 * the key if set, else from the settings; the text is converted to the field's type. A field whose
 * key is set nowhere keeps its value.
 */
public class ConfigurationPropertyInjector implements BeanPostProcessor {

    private static final Log log = LogFactory.getLog(ConfigurationPropertyInjector.class);

    private Properties settings = new Properties();

    /**
     * Sets the settings the values are read from.
     */
    public void setSettings(Properties settings) {
        this.settings = settings;
    }

    /**
     * Fills the annotated fields of the bean.
     */
    public Object postProcessBeforeInitialization(final Object bean, String beanName) throws BeansException {
        ReflectionUtils.doWithFields(bean.getClass(), new ReflectionUtils.FieldCallback() {
            public void doWith(Field field) throws IllegalAccessException {
                String key = field.getAnnotation(ConfigurationPropertyNameAware.class).value();
                String value = System.getProperty(key, settings.getProperty(key));
                if (value != null) {
                    ReflectionUtils.makeAccessible(field);
                    field.set(bean, new SimpleTypeConverter().convertIfNecessary(value.trim(), field.getType()));
                    if (log.isDebugEnabled()) {
                        log.debug("Set " + field + " to " + key + "=" + value);
                    }
                }
            }
        }, new ReflectionUtils.FieldFilter() {
            public boolean matches(Field field) {
                return field.isAnnotationPresent(ConfigurationPropertyNameAware.class);
            }
        });
        return bean;
    }

    /**
     * Returns the bean as it is.
     */
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }
}
