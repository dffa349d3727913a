package com.systinet.platform;

/**
 * Document of the legacy repository, as read by {@link Session#getDocument(String)}.
 */
public class Document {

    private final Meta meta;

    /**
     * Creates the document with its metadata.
     */
    public Document(Meta meta) {
        this.meta = meta;
    }

    /**
     * Returns the metadata of the document.
     */
    public Meta getMeta() {
        return meta;
    }
}
