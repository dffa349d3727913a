package com.systinet.platform;

/**
 * Relation between two documents of the legacy repository, given by their paths.
 */
public class Relation {

    private final String source;
    private final String target;

    /**
     * Creates the relation from the source path to the target path.
     */
    public Relation(String source, String target) {
        this.source = source;
        this.target = target;
    }

    /**
     * Returns the path of the source document.
     */
    public String getSource() {
        return source;
    }

    /**
     * Returns the path of the target document.
     */
    public String getTarget() {
        return target;
    }

    @Override
    public String toString() {
        return source + " -> " + target;
    }
}
