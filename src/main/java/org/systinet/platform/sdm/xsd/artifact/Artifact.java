package org.systinet.platform.sdm.xsd.artifact;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class of legacy artifact content. Each artifact type has its own subclass (made by
 * {@link com.systinet.platform.sdm.SdmHelper}); properties are held by capitalised name, multiple
 * properties in their group ("FooGroup"), the category bag as "CategoryBag".
 */
public abstract class Artifact {

    private String href;

    private final Map<String, Object> properties = new HashMap<String, Object>();

    /**
     * Returns the path of the document holding this content.
     */
    public String getHref() {
        return href;
    }

    /**
     * Sets the path of the document holding this content.
     */
    public void setHref(String href) {
        this.href = href;
    }

    /**
     * Returns the value of the property with the given capitalised name, null when absent.
     */
    public Object getPropertyValue(String name) {
        return properties.get(name);
    }

    /**
     * Sets the value of the property with the given capitalised name.
     */
    public void setPropertyValue(String name, Object value) {
        properties.put(name, value);
    }
}
