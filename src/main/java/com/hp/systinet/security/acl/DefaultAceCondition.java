package com.hp.systinet.security.acl;

/**
 * A condition of a {@link DefaultAce}: the artifact is (or is not) of a resource type, or is (or is
 * not) classified with a category value of a taxonomy.
 */
public class DefaultAceCondition {

    /** What the condition tests. */
    public enum ConditionCategory {
        RESOURCE_TYPE,
        CATEGORY
    }

    /** Whether the condition must hold or must not hold. */
    public enum Operator {
        IS,
        IS_NOT
    }

    private final ConditionCategory category;
    private final Operator operator;
    private final String taxUri;
    private final String value;

    /**
     * Creates a condition; taxUri is null for a resource type condition.
     */
    public DefaultAceCondition(ConditionCategory category, Operator operator, String taxUri, String value) {
        this.category = category;
        this.operator = operator;
        this.taxUri = taxUri;
        this.value = value;
    }

    public ConditionCategory getCategory() {
        return category;
    }

    public Operator getOperator() {
        return operator;
    }

    /**
     * The taxonomy URI of a category condition.
     */
    public String getTaxUri() {
        return taxUri;
    }

    /**
     * The artifact type id, or the category value.
     */
    public String getValue() {
        return value;
    }
}
