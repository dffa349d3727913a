package com.hp.systinet.security.acl;

import java.util.Collection;

/**
 * A default access control entry of a domain: the principal and action it grants to new artifacts
 * that meet all of its conditions.
 */
public class DefaultAce {

    private final PrincipalCategory category;
    private final String name;
    private final Action action;
    private final Collection<DefaultAceCondition> conditions;

    /**
     * Creates an entry granting the action to the principal; conditions may be null.
     */
    public DefaultAce(PrincipalCategory category, String name, Action action, Collection<DefaultAceCondition> conditions) {
        this.category = category;
        this.name = name;
        this.action = action;
        this.conditions = conditions;
    }

    public PrincipalCategory getCategory() {
        return category;
    }

    public String getName() {
        return name;
    }

    public Action getAction() {
        return action;
    }

    /**
     * The conditions an artifact must meet; may be null or empty.
     */
    public Collection<DefaultAceCondition> getConditions() {
        return conditions;
    }
}
