/*
 * Holds one report line as an immutable value, assembled in two steps. builder() returns an empty
 * Builder, its chained setters fill the fields, and build() hands the builder to the private
 * constructor, which copies each field. Fields never set stay null, and none are validated.
 * Setting more values on a builder afterwards does not change items already built from it.
 */
package com.hp.systinet.security.bulk.report;

/**
 * One line of the report of a bulk security operation (e.g. replacing a principal): what was
 * touched, in which domain, and a localized name and description.
 */
public final class BulkSecurityReportItem {

    private final Category category;
    private final String domain;
    private final String resourceId;
    private final Severity severity;
    private final String name;
    private final String description;

    /**
     * Private, so Builder.build is the only way to create an item.
     */
    private BulkSecurityReportItem(Builder b) {
        category = b.category;
        domain = b.domain;
        resourceId = b.resourceId;
        severity = b.severity;
        name = b.name;
        description = b.description;
    }

    /**
     * Returns a new builder.
     */
    public static Builder builder() {
        return new Builder();
    }

    public Category getCategory() {
        return category;
    }

    public String getDomain() {
        return domain;
    }

    public String getResourceId() {
        return resourceId;
    }

    public Severity getSeverity() {
        return severity;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        // Example: severity INFO, category ARTIFACT, resourceId r1, domain d, name n and
        // description x give "INFO ARTIFACT r1 in d: n - x". A null domain drops the " in d" part,
        // while other null fields print as "null".
        return severity + " " + category + " " + resourceId + (domain == null ? "" : " in " + domain) + ": " + name + " - " + description;
    }

    /**
     * Collects the fields of a report item.
     */
    public static final class Builder {
        private Category category;
        private String domain;
        private String resourceId;
        private Severity severity;
        private String name;
        private String description;

        private Builder() {
        }

        public Builder category(Category category) {
            this.category = category;
            return this;
        }

        public Builder domain(String domain) {
            this.domain = domain;
            return this;
        }

        public Builder resourceId(String resourceId) {
            this.resourceId = resourceId;
            return this;
        }

        public Builder severity(Severity severity) {
            this.severity = severity;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        /**
         * Returns the item.
         */
        public BulkSecurityReportItem build() {
            // Each call creates a new item from the builder's current values, so one builder can
            // yield several items that reflect the setters called so far.
            return new BulkSecurityReportItem(this);
        }
    }
}
