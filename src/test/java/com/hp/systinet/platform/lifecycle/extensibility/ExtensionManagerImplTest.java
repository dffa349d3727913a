/*
 * Checks that the extension manager returns the bean named by an entry point's bean id when that
 * bean is of the requested extension kind. The test registers one query extension and one UI table
 * extension as singletons in the running Spring context, then looks them up with the kind-specific
 * getters. A bean of the wrong kind and an unknown id both yield null.
 */
package com.hp.systinet.platform.lifecycle.extensibility;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.hp.systinet.platform.lifecycle.LifecycleTestSupport;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Extensions plugged in as beans of the context (job 45).
 */
public class ExtensionManagerImplTest extends LifecycleTestSupport {

    @Autowired
    private ExtensionManager extensionManager;
    @Autowired
    private ApplicationContext context;

    /**
     * Builds an entry point whose only behaviour is returning the given bean id; the parameter is
     * final so the anonymous class can capture it.
     */
    private static ExtensionEntryPoint point(final String beanId) {
        return new ExtensionEntryPoint() {
            public String getBeanId() {
                return beanId;
            }
        };
    }

    @Test
    public void extensionBeanOfTheEntryPointOrNull() {
        // Empty anonymous implementations are enough; assertSame then proves that the manager
        // returns the registered object itself.
        QueryExtension query = new QueryExtension() { };
        UITableExtension table = new UITableExtension() { };
        ((ConfigurableApplicationContext) context).getBeanFactory().registerSingleton("test.queryExtension", query);
        ((ConfigurableApplicationContext) context).getBeanFactory().registerSingleton("test.tableExtension", table);

        assertSame(query, extensionManager.getQueryExtension(point("test.queryExtension")));
        assertSame(table, extensionManager.getUITableExtension(point("test.tableExtension")));
        // a bean of another kind, and no bean at all
        assertNull(extensionManager.getUITableExtension(point("test.queryExtension")));
        assertNull(extensionManager.getQueryExtension(point("test.noSuchExtension")));
    }
}
