/*
 * Gives the request-approval action a typed view of an automatic action configuration's property
 * map, holding the parent artifact type and stage under the keys parentType and parentStage. The
 * constructor copies both values in, with a missing key giving null. storeToConfiguration writes
 * them back into the map from getProperties, replacing existing entries.
 */
package com.hp.systinet.platform.lifecycle.automaticactionkinds.requestapproval;

import com.hp.systinet.platform.lifecycle.automaticaction.AutomaticActionConfiguration;

import java.util.Map;

public class RequestApprovalConfiguration {
    private static final String PARENT_TYPE = "parentType";
    private static final String PARENT_STAGE = "parentStage";

    public RequestApprovalConfiguration(AutomaticActionConfiguration aaConfig) {
        Map<String, String> properties = aaConfig.getProperties();

        setParentArtifactType(properties.get(PARENT_TYPE));
        setParentStage(properties.get(PARENT_STAGE));
    }

    public void storeToConfiguration(AutomaticActionConfiguration configuration) {
        Map<String, String> properties = configuration.getProperties();
        // Null fields are put as null values rather than left out.
        properties.put(PARENT_TYPE, parentArtifactType);
        properties.put(PARENT_STAGE, parentStage);
    }

    private String parentArtifactType;
    private String parentStage;

    public String getParentArtifactType() {
        return parentArtifactType;
    }

    public void setParentArtifactType(String parentArtifactType) {
        this.parentArtifactType = parentArtifactType;
    }

    public String getParentStage() {
        return parentStage;
    }

    public void setParentStage(String parentStage) {
        this.parentStage = parentStage;
    }
}
