package com.hp.systinet.repository.structures;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * The stored content document of an artifact (e.g. the XML of a taxonomy).
 */
public class ArtifactData {

    private final byte[] content;

    /**
     * Wraps the stored bytes.
     */
    public ArtifactData(byte[] content) {
        this.content = content;
    }

    /**
     * A new stream over the content.
     */
    public InputStream getInputStream() {
        return new ByteArrayInputStream(content);
    }
}
