package com.hp.systinet.platform.lifecycle.automaticaction;

import com.hp.systinet.repository.sdm.properties.Uuid;
import com.hp.systinet.repository.util.PropertiesUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The configuration of an automatic action: the event it runs on, its properties and an opaque
 * content (e.g. a notification definition). Each runtime copy of an action keeps the base uuid
 * of the configuration it was copied from.
 */
public class AutomaticActionConfiguration implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Uuid baseUuid = PropertiesUtil.newUuid();
    private AutomaticActionEvent applyWhen;
    private byte[] bytes;
    private Map<String, String> properties = new HashMap<String, String>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Uuid getBaseUuid() {
        return baseUuid;
    }

    public void setBaseUuid(Uuid baseUuid) {
        this.baseUuid = baseUuid;
    }

    /**
     * The event the action runs on.
     */
    public AutomaticActionEvent getApplyWhen() {
        return applyWhen;
    }

    public void setApplyWhen(AutomaticActionEvent applyWhen) {
        this.applyWhen = applyWhen;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * The properties of the action (mutable).
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
