package com.systinet.platform.search.query;

import com.hp.systinet.security.auth.SecurityContext;
import com.systinet.platform.RepositoryException;
import com.systinet.utils.rdbms.RdbmsCoreException;

import java.util.Map;

/**
 * Plug-in of the legacy search that adds tables and conditions to a generated query and rewrites it.
 */
public interface QueryDecorator {

    /**
     * Adds tables (alias to table name) the query needs.
     */
    void addTables(Map<String, String> tables, FilteredGeneratedSqlQuery query);

    /**
     * Returns an extra condition of the query, or null.
     */
    String getCondition(FilteredGeneratedSqlQuery query);

    /**
     * Returns the query text after rewriting.
     */
    String postProcessQuery(String sql, FilteredGeneratedSqlQuery query);

    /**
     * Returns the access check on the given resource table, or null to keep the standard one.
     */
    String createAclCheck(String resourceTable, SecurityContext securityContext, FilteredGeneratedSqlQuery query)
            throws RdbmsCoreException, RepositoryException;
}
