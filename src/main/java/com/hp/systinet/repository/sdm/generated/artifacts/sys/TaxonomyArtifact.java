package com.hp.systinet.repository.sdm.generated.artifacts.sys;

import com.hp.systinet.repository.sdm.ArtifactBase;

/**
 * A taxonomy (type {@code taxonomyArtifact}); its content is the taxonomy XML document.
 */
public class TaxonomyArtifact extends ArtifactBase {

    private static final long serialVersionUID = 1L;

    private byte[] content;

    /**
     * The XML document; null when not loaded or set.
     */
    public byte[] getContent() {
        return content;
    }

    /**
     * Sets the XML document; it is stored on create and update.
     */
    public void setContent(byte[] content) {
        this.content = content;
    }
}
