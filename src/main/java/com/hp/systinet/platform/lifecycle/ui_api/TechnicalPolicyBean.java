package com.hp.systinet.platform.lifecycle.ui_api;

import com.hp.systinet.repository.sdm.properties.Uuid;

/**
 * A technical policy as displayed.
 */
public class TechnicalPolicyBean {

    private final Uuid uuid;
    private final String name;
    private final String description;
    private final String url;

    /**
     * The policy with its name, description and the URL of its detail (may be null).
     */
    public TechnicalPolicyBean(Uuid uuid, String name, String description, String url) {
        this.uuid = uuid;
        this.name = name;
        this.description = description;
        this.url = url;
    }

    /** The policy uuid. */
    public Uuid getUuid() {
        return uuid;
    }

    /** The policy name. */
    public String getName() {
        return name;
    }

    /** The policy description. */
    public String getDescription() {
        return description;
    }

    /** The URL of the policy's detail, or null. */
    public String getUrl() {
        return url;
    }
}
