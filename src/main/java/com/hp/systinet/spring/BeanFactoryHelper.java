package com.hp.systinet.spring;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * Static access to the beans of the running application context, for objects that Spring does
 * not create. Declared as a bean, it learns the context when the context starts.
 */
public class BeanFactoryHelper implements ApplicationContextAware {

    private static volatile ApplicationContext context;

    /**
     * Remembers the application context.
     */
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    /**
     * @return the bean of the given name
     */
    public static Object getBean(String name) {
        return context().getBean(name);
    }

    /**
     * @return the only bean of the given type
     */
    public static <T> T getBean(Class<T> type) {
        return context().getBean(type);
    }

    private static ApplicationContext context() {
        ApplicationContext ctx = context;
        if (ctx == null) {
            throw new IllegalStateException("The application context has not been started");
        }
        return ctx;
    }
}
