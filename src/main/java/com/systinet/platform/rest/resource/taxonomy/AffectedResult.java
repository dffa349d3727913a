package com.systinet.platform.rest.resource.taxonomy;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * One usage of a taxonomy value; equal when all fields are equal.
 */
public class AffectedResult {

    private final String name;
    private final String type;
    private final String path;
    private final String keyName;
    private final String keyValue;
    private final boolean nonArtifact;

    /**
     * Creates the result.
     *
     * @param name name of the user of the value
     * @param type kind of the user
     * @param path link to the user
     * @param keyName name of the used value
     * @param keyValue the used value
     * @param nonArtifact true when the user is not an artifact
     */
    public AffectedResult(String name, String type, String path, String keyName, String keyValue, boolean nonArtifact) {
        this.name = name;
        this.type = type;
        this.path = path;
        this.keyName = keyName;
        this.keyValue = keyValue;
        this.nonArtifact = nonArtifact;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AffectedResult)) {
            return false;
        }
        AffectedResult that = (AffectedResult) o;
        return new EqualsBuilder().append(name, that.name).append(type, that.type).append(path, that.path)
                .append(keyName, that.keyName).append(keyValue, that.keyValue).append(nonArtifact, that.nonArtifact)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(name).append(type).append(path).append(keyName).append(keyValue)
                .append(nonArtifact).toHashCode();
    }

    @Override
    public String toString() {
        return type + " " + name + " (" + keyName + "=" + keyValue + ")";
    }
}
