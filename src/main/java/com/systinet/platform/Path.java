package com.systinet.platform;

/**
 * Path of a document or collection in the legacy repository. Two paths are equal when their
 * normalized forms are equal.
 */
public class Path {

    private final String path;

    /**
     * Creates a path; the text is normalized.
     */
    public Path(String path) {
        this.path = normalize(path);
    }

    /**
     * Normalizes a path: one leading slash, no empty or "." segments, ".." removes the segment
     * before it, no trailing slash. Null stays null.
     */
    public static String normalize(String path) {
        if (path == null) {
            return null;
        }
        java.util.LinkedList<String> segments = new java.util.LinkedList<String>();
        for (String segment : path.split("/")) {
            if (segment.length() == 0 || ".".equals(segment)) {
                continue;
            }
            if ("..".equals(segment)) {
                if (!segments.isEmpty()) {
                    segments.removeLast();
                }
            } else {
                segments.add(segment);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (String segment : segments) {
            sb.append('/').append(segment);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    /**
     * Returns the normalized path of the parent collection, null for the root.
     */
    public String getParent() {
        if (path == null || "/".equals(path)) {
            return null;
        }
        int i = path.lastIndexOf('/');
        return i == 0 ? "/" : path.substring(0, i);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Path && (path == null ? ((Path) o).path == null : path.equals(((Path) o).path));
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }

    @Override
    public String toString() {
        return path;
    }
}
