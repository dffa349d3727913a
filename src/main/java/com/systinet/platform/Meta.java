package com.systinet.platform;

/**
 * Metadata of a legacy document: identity, path, relations (incoming and outgoing), whether the
 * operation keeps the revision, and the extensions (for an SDM artifact its content, an
 * {@link org.systinet.platform.sdm.xsd.artifact.Artifact}; null for other documents).
 */
public class Meta {

    private final String uuid;
    private final String path;
    private final Relation[] relations;
    private final boolean inplace;
    private final Object extensions;

    /**
     * Creates the metadata.
     */
    public Meta(String uuid, String path, Relation[] relations, boolean inplace, Object extensions) {
        this.uuid = uuid;
        this.path = path;
        this.relations = relations;
        this.inplace = inplace;
        this.extensions = extensions;
    }

    /**
     * Returns the uuid of the document.
     */
    public String getUuid() {
        return uuid;
    }

    /**
     * Returns the path of the document.
     */
    public String getPath() {
        return path;
    }

    /**
     * Returns the relations from and to the document.
     */
    public Relation[] getRelations() {
        return relations;
    }

    /**
     * Tells whether the operation changes the document without a new revision.
     */
    public boolean isInplace() {
        return inplace;
    }

    /**
     * Returns the extensions; the artifact content for an SDM artifact.
     */
    public Object getExtensions() {
        return extensions;
    }
}
