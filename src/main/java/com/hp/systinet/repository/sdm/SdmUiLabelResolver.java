package com.hp.systinet.repository.sdm;

import com.hp.systinet.repository.sdm.desc.ArtifactDescriptor;
import com.hp.systinet.repository.sdm.desc.PropertyDescriptor;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * UI labels of artifact types and properties, from the artifact-types data file.
 */
public class SdmUiLabelResolver {

    @Autowired
    private ArtifactRegistry artifactRegistry;

    /**
     * The label of the type; the SDM name when the type is unknown.
     */
    public UiLabel getArtifactLabel(String sdmName) {
        ArtifactDescriptor descriptor = artifactRegistry.getArtifactDescriptor(sdmName);
        return new UiLabel(descriptor == null ? sdmName : descriptor.getLabel());
    }

    /**
     * The label of the first type's property of that name; the name when no type has it.
     */
    public UiLabel getPropertyLabel(String propertyName) {
        for (ArtifactDescriptor descriptor : artifactRegistry.enumerateArtifactDescriptors()) {
            PropertyDescriptor pd = descriptor.getPropertyDescriptor(propertyName);
            if (pd != null) {
                return new UiLabel(pd.getLabel());
            }
        }
        return new UiLabel(propertyName);
    }
}
