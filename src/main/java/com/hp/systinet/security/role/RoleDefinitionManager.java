package com.hp.systinet.security.role;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.core.io.Resource;

/**
 * The role definitions, read from a properties file of {@code <role id>=<display name>} lines.
 */
public class RoleDefinitionManager {

    private static final Log log = LogFactory.getLog(RoleDefinitionManager.class);

    private final Map<String, Role> roles = new LinkedHashMap<String, Role>();

    /**
     * Loads the role definitions from the resource.
     */
    public void setRoles(Resource resource) throws IOException {
        Properties props = new Properties();
        InputStream in = resource.getInputStream();
        try {
            props.load(in);
        } finally {
            in.close();
        }
        roles.clear();
        for (String id : props.stringPropertyNames()) {
            roles.put(id, new Role(id, props.getProperty(id).trim()));
        }
        log.debug("Loaded " + roles.size() + " role definitions from " + resource);
    }

    /**
     * Returns the role with the id, or null if there is none.
     */
    public Role findRole(String id) {
        return roles.get(id);
    }
}
