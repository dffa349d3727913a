package org.systinet.platform.sdm.xsd.group;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class of the property groups of legacy artifact content. A multiple property "foo" is held
 * in the group "FooGroup", whose class (made by {@link com.systinet.platform.sdm.SdmHelper}) has
 * the getter getFoo().
 */
public abstract class PropertyGroup {

    private final Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Returns the value of the property with the given capitalised name.
     */
    protected Object getValue(String name) {
        return values.get(name);
    }

    /**
     * Sets the value of the property with the given capitalised name.
     */
    public void setValue(String name, Object value) {
        values.put(name, value);
    }
}
