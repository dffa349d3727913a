package com.hp.systinet.platform.lifecycle;

import java.util.concurrent.atomic.AtomicInteger;

import com.hp.systinet.security.SecurityManagerImpl;
import com.hp.systinet.security.account.AccountService;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;

/**
 * Base of the tests: the application context of the start, on a fresh in-memory database for each
 * test class, and logins as the users of the accounts data.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration("classpath:applicationContext.xml")
@DirtiesContext(classMode = DirtiesContext.ClassMode.AFTER_CLASS)
public abstract class LifecycleTestSupport {

    private static final AtomicInteger DATABASES = new AtomicInteger();

    @Autowired
    protected AccountService accountService;

    private int pushed;

    /** Each test class gets its own database, created by the context it starts. */
    @BeforeClass
    public static void freshDatabase() {
        System.setProperty("jdbc.url", "jdbc:h2:mem:test" + DATABASES.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
    }

    /** Acts as the given user (with his groups and roles) until the test ends or {@link #logout()}. */
    protected void login(String loginName) {
        SecurityManagerImpl.instance().pushSecurityContext(accountService.createSecurityContext(loginName));
        pushed++;
    }

    /** Acts as the administrator. */
    protected void loginAsAdmin() {
        login("systinet:admin");
    }

    /** Ends the last login. */
    protected void logout() {
        SecurityManagerImpl.instance().popSecurityContext();
        pushed--;
    }

    @After
    public void logoutAll() {
        while (pushed > 0) {
            logout();
        }
    }
}
