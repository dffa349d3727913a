/*
 * Checks the wiring of the application context in two ways. The first test gathers the real class
 * of every bean built from a non-abstract definition, plus the action class held by each automatic
 * action's metadata. It then scans the module's packages and lists each class of the main code
 * that has an @Autowired member, or belongs to a role looked up by type, but has no bean. The
 * second test fetches each bean id named in the code with the type the code expects, and checks
 * that automatic action metadata reports its own bean id as its id.
 */
package com.hp.systinet.platform.lifecycle;

import static org.junit.Assert.*;

import java.lang.reflect.AccessibleObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionMetadata;
import com.hp.systinet.platform.lifecycle.eventing.LifecycleEventListener;
import com.hp.systinet.platform.lifecycle.governance.evaluation.GovernanceEvaluator;
import com.hp.systinet.pushnotification.impl.NotificationDefinition;
import com.hp.systinet.pushnotification.api.resolver.recipient.RecipientResolver;
import com.hp.systinet.repository.events.EventListenerAbstract;
import com.hp.systinet.security.auth.SecurityContext;
import com.systinet.platform.handlers.EventHandler;

import org.junit.Test;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AssignableTypeFilter;

/**
 * The start: every class of the module that is wired or found by type is a bean of the context, and
 * the bean ids that the code names exist with the types it casts them to.
 */
public class LifecycleContextTest extends LifecycleTestSupport {

    /** Types whose beans the code finds by type (listeners, handlers, evaluators, automatic actions). */
    private static final List<Class<?>> FOUND_BY_TYPE = Arrays.<Class<?>>asList(EventListenerAbstract.class,
            EventHandler.class, LifecycleEventListener.class, GovernanceEvaluator.class,
            AutomaticActionMetadata.class);

    @Autowired
    private ConfigurableApplicationContext context;

    @Test
    public void everyWiredClassOfTheModuleIsABean() throws Exception {
        ConfigurableListableBeanFactory factory = context.getBeanFactory();
        Set<Class<?>> beanClasses = new HashSet<Class<?>>();
        for (String name : factory.getBeanDefinitionNames()) {
            // Abstract definitions are only templates for other beans; asking the factory for one
            // would fail.
            if (!factory.getBeanDefinition(name).isAbstract()) {
                Object bean = factory.getBean(name);
                // getTargetClass looks through AOP proxies, so a proxied bean is recorded under
                // its own class, the class the scan finds.
                beanClasses.add(AopUtils.getTargetClass(bean));
                // Inner beans have no name of their own and are absent from
                // getBeanDefinitionNames, so the action class is only reached through its metadata
                // bean.
                if (bean instanceof AutomaticActionMetadata) { // the action's code is an inner bean
                    beanClasses.add(AopUtils.getTargetClass(((AutomaticActionMetadata) bean).getAutomaticAction()));
                }
            }
        }
        // Passing false drops the default @Component filters; the Object filter then accepts every
        // class the scanner treats as a candidate, which excludes interfaces and abstract classes.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AssignableTypeFilter(Object.class));
        List<String> missing = new ArrayList<String>();
        for (BeanDefinition candidate : scanner.findCandidateComponents("com.hp.systinet.platform.lifecycle")) {
            Class<?> type = Class.forName(candidate.getBeanClassName());
            // Only classes loaded from the same code source as GovernanceRecord count as main
            // code, so test classes scanned in the same packages are left out.
            boolean mainCode = type.getProtectionDomain().getCodeSource().equals(
                    GovernanceRecord.class.getProtectionDomain().getCodeSource());
            if (mainCode && (isWired(type) || isFoundByType(type)) && !beanClasses.contains(type)) {
                missing.add(type.getName());
            }
        }
        // Comparing against an empty list makes a failure print the names of the classes that have
        // no bean.
        assertEquals("classes with no bean", new ArrayList<String>(), missing);
    }

    @Test
    public void beanIdsNamedByTheCodeResolve() {
        assertNotNull(context.getBean("security.adminContext", SecurityContext.class));
        for (String id : Arrays.asList("promotionNotification", "promotionWoApproversNotification",
                "promotionApprovalRequest", "rollbackApprovalRequest", "notification.automaticActionChangeOwner")) {
            // getBean with a type throws when the id is missing or its bean has another type; for
            // example "promotionNotification" is looked up as
            // "sc-lifecycle.pushnotification.promotionNotification".
            assertNotNull(context.getBean("sc-lifecycle.pushnotification." + id, NotificationDefinition.class));
        }
        for (String id : Arrays.asList("promotionApprovers", "rollbackApprovers")) {
            assertNotNull(context.getBean("sc-lifecycle.recipientResolver." + id, RecipientResolver.class));
        }
        for (String id : Arrays.asList("ChangeAcl", "ChangeOwner", "Notification", "RequestApproval")) {
            String beanId = "platform.lifecycle.automaticAction" + id + "Metadata";
            // For example "ChangeAcl" gives "platform.lifecycle.automaticActionChangeAclMetadata",
            // and the metadata's getId must return that same string.
            assertEquals(beanId, context.getBean(beanId, AutomaticActionMetadata.class).getId());
        }
    }

    private static boolean isFoundByType(Class<?> type) {
        for (Class<?> role : FOUND_BY_TYPE) {
            // isAssignableFrom is true both for the role type itself and for any class
            // implementing or extending it.
            if (role.isAssignableFrom(type)) {
                return true;
            }
        }
        return false;
    }

    /** Has an @Autowired field or method, declared in it or in a superclass. */
    private static boolean isWired(Class<?> type) {
        // getDeclaredFields and getDeclaredMethods return only the members a class declares
        // itself, private ones included, so each superclass is checked in turn up to Object.
        // Constructors are not examined.
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            List<AccessibleObject> members = new ArrayList<AccessibleObject>(Arrays.asList(c.getDeclaredFields()));
            members.addAll(Arrays.asList(c.getDeclaredMethods()));
            for (AccessibleObject member : members) {
                if (member.isAnnotationPresent(Autowired.class)) {
                    return true;
                }
            }
        }
        return false;
    }
}
