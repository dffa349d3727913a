/*
 * Keeps a per-thread map of named values: each thread calling get, put or remove sees only its own
 * map, which init creates on first use.
 */
package com.hp.systinet.platform.lifecycle.callcontext;

import java.util.HashMap;
import java.util.Map;

public class CallContextImpl implements CallContext {

    private ThreadLocal<Map<String, Object>> lifecycleCallContextData = new ThreadLocal<Map<String, Object>>();

    private void init() {

        // Creating the map lazily lets get and remove return null for absent keys instead of
        // failing on a missing map.
        if (lifecycleCallContextData.get() == null)
            lifecycleCallContextData.set(new HashMap<String, Object>());

    }

    public Object get(String key) {
        init();
        return lifecycleCallContextData.get().get(key);
    }

    public Object put(String key, Object value) {
        init();
        return lifecycleCallContextData.get().put(key, value);
    }

    public Object remove(String key) {
        init();
        return lifecycleCallContextData.get().remove(key);
    }


}
