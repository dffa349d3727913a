package com.hp.systinet.persistence.spring.dao.hibernate;

import java.util.Map;

/**
 * Resolves select aliases through a map from alias to query expression. An alias missing from the
 * map is rejected, so no caller-given name reaches the query text.
 */
public class AliasCallbackMapImpl implements BasicHibernateDao.AliasCallback {

    private final Map<String, String> aliases;

    /**
     * @param aliases map from select alias to the expression behind it
     */
    public AliasCallbackMapImpl(Map<String, String> aliases) {
        this.aliases = aliases;
    }

    /**
     * {@inheritDoc}
     */
    public String getExpression(String alias) {
        String expression = aliases.get(alias);
        if (expression == null) {
            throw new IllegalArgumentException("Unknown column: " + alias);
        }
        return expression;
    }
}
