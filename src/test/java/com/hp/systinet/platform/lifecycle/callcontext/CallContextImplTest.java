/*
 * Checks that a value put into the call context is seen only by the thread that stored it: a
 * single-thread executor reads the same key and gets null, while the calling thread still reads
 * the value and then removes it.
 */
package com.hp.systinet.platform.lifecycle.callcontext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.hp.systinet.platform.lifecycle.LifecycleTestSupport;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Values that travel with the current call (job 45): they stay on the thread that put them.
 */
public class CallContextImplTest extends LifecycleTestSupport {

    @Autowired
    private CallContext callContext;

    @Test
    public void valuesBelongToTheCallingThread() throws Exception {
        final String key = "callcontext.lifecycle.notification.disabled";
        // put returns the previous value, so null shows the key was unset before the test.
        assertNull(callContext.put(key, Boolean.TRUE));
        ExecutorService other = Executors.newSingleThreadExecutor();
        try {
            // The Callable runs on the executor's own thread, and get() waits for its result, so
            // null means the value did not cross threads.
            assertNull(other.submit(new Callable<Object>() {
                public Object call() {
                    return callContext.get(key);
                }
            }).get());
        } finally {
            // Shutting down in finally ends the worker thread even when the assertion fails.
            other.shutdown();
        }
        assertEquals(Boolean.TRUE, callContext.get(key));
        // remove returns the value it removed, and the last get shows the key is cleared, so later
        // tests on this thread start without it.
        assertEquals(Boolean.TRUE, callContext.remove(key));
        assertNull(callContext.get(key));
    }
}
