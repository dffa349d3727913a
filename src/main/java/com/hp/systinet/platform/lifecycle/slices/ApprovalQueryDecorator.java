/*
 * Rewrites generated search SQL so that queries carrying the lastApproved revision parameter read
 * revision tables (with the _Rev suffix) instead of current resource tables; all other queries
 * pass through unchanged. getCondition adds the approval fragment for the resource alias.
 * postProcessQuery then hides the ry_resource references inside that fragment behind a
 * placeholder, suffixes the remaining repository tables, restores ry_resource and swaps each READ
 * access filter for its revision form.
 */
package com.hp.systinet.platform.lifecycle.slices;

import com.hp.systinet.platform.lifecycle.slices.dao.SlicesDao;
import com.hp.systinet.security.auth.SecurityContext;
import com.systinet.platform.RepositoryException;
import com.systinet.platform.RevisionHolder;
import com.systinet.platform.rdbms.runtime.impl.AclManager;
import com.systinet.platform.search.query.FilteredGeneratedSqlQuery;
import com.systinet.platform.search.query.QueryDecorator;
import com.systinet.platform.security.Permission;
import com.systinet.utils.rdbms.RdbmsCoreException;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.idoox.util.RuntimeWrappedException;

/**
 * Query decorator for queries on last approved revisions. The generated query is post-processed
 * to replace the resource tables by their revision tables (for instance ry_resource -> ry_resource_Rev)
 * and to adjust the ACL checks accordingly.
 */
public class ApprovalQueryDecorator implements QueryDecorator
{
    /**
     * Whole-word, case-insensitive match on names starting with ryga_ or rygt_ plus four fixed
     * tables; since _ is a word character, ry_resource_Rev does not match ry_resource.
     */
    private static final Pattern PATTERN_RY_TABLES = Pattern.compile("\\b((ryga_|rygt_)\\w+|ry_resource|ry_providerProperties|ry_dataAttachment|ry_resource_desc_segments)\\b", Pattern.CASE_INSENSITIVE);

    private SlicesDao slicesDao;

    public void setSlicesDao(SlicesDao slicesDao) {
        this.slicesDao = slicesDao;
    }

    /**
     * The revision holder is dereferenced without a null check; only the presence of the
     * lastApproved key counts, not its value.
     */
    private boolean isApprovalQuery(FilteredGeneratedSqlQuery query)
    {
       RevisionHolder holder = query.getRevisions();
       return holder.additionalParams.containsKey("lastApproved");
    }

    public void addTables(Map<String,String> tables, FilteredGeneratedSqlQuery query)
    {
        if (!isApprovalQuery(query))
            return;

        // no additional tables
    }

    public String getCondition(FilteredGeneratedSqlQuery query)
    {
        if (!isApprovalQuery(query))
            return null;

        // postProcessQuery requests the same fragment for the placeholder alias to find it again
        // in the finished SQL, so both rely on the DAO producing matching text.
        return slicesDao.getApprovedQueryFragment(query.getResourceTableAlias());
    }

    private static final String TABLE_NAME_PLACEHOLDER = "bublifukac";
    private static final String TABLE_NAME_REV_SUFFIX = "_Rev";

    public String postProcessQuery(String sql, FilteredGeneratedSqlQuery query) {
        if (!isApprovalQuery(query))
            return sql;

        // The fragment becomes a regex: punctuation is escaped, the placeholder alias becomes a
        // non-capturing \w+ and each literal ry_resource a capturing group, so group i marks the
        // i-th ry_resource reference inside the fragment as it appears in the SQL.
        String sliceQuery = slicesDao.getApprovedQueryFragment(TABLE_NAME_PLACEHOLDER);
        String sliceRegex = escapePunctuation(sliceQuery); // quote punctuation with backslash
        sliceRegex = sliceRegex.replaceAll(TABLE_NAME_PLACEHOLDER, "(?:\\\\w+)" );
        // deal with ry_resource outer joins
        sliceRegex = sliceRegex.replaceAll("ry_resource", "(\\\\w+)" );

        // match ry_resource table in sql query
        int last = 0;
        Matcher m = Pattern.compile(sliceRegex).matcher(sql);
        StringBuffer buf = new StringBuffer();
        // For each match, the text up to every captured name is copied and the name replaced by
        // the placeholder; last moves past it so the next search starts after this match.
        while (m.find(last)) {
            for (int i = 1; i < m.groupCount() + 1; i++) {
                buf.append(sql, last, m.start(i));
                buf.append(TABLE_NAME_PLACEHOLDER);
                last = m.end(i);
            }
        }
        // An empty buffer means the fragment was never found; the SQL is then left as generated
        // and the later switch back is skipped.
        if (buf.length() > 0) {
            buf.append(sql.substring(last));
            sql = buf.toString();
        }

        // replace ry_* tables on select and where clauses
        sql = PATTERN_RY_TABLES.matcher(sql).replaceAll("$1" + TABLE_NAME_REV_SUFFIX);

        // switch back to ry_resource table
        if (buf.length() > 0) {
            // The hidden references come back as ry_resource, so the approval condition still
            // reads the current table while all other repository tables now read _Rev tables.
            sql = sql.replaceAll(TABLE_NAME_PLACEHOLDER, "ry_resource");
        }

        try {
            sql = replaceAclChecks(sql, query);
            return sql;
        } catch (RepositoryException e) {
            throw new RuntimeWrappedException(e);
        } catch (RdbmsCoreException e) {
            throw new RuntimeWrappedException(e);
        }
    }

    /**
     * Escapes punctuation characters except '_' with backslash, the character is used to denote
     * tables names
     */
    private String escapePunctuation(String regexTemplate) {
        // Example: a.id=b becomes a\.id\=b, while underscores stay, so literal table names such as
        // ry_resource can still be replaced inside the escaped template.
        return regexTemplate.replaceAll("([\\p{Punct}&&[^_]])", "\\\\$1");
    }

    private String replaceAclChecks(String sql, FilteredGeneratedSqlQuery query) throws RepositoryException, RdbmsCoreException
    {
        // The READ filter built for the placeholder table becomes a regex that captures the table
        // name, so each filter emitted for a real table can be recognised and rebuilt as a
        // revision filter.
        String aclTemplate = AclManager.createResourceAccessFilter(TABLE_NAME_PLACEHOLDER, query.getSecurityContext(), Permission.READ);
        String aclRegex = escapePunctuation(aclTemplate).replace(TABLE_NAME_PLACEHOLDER, "\\b(\\w+)\\b");
        Matcher aclMatcher = Pattern.compile(aclRegex).matcher(sql);
        int last = 0;
        StringBuffer buf = new StringBuffer();
        while (aclMatcher.find() && aclMatcher.groupCount() >= 1 && aclMatcher.start(1) != -1) {
            String tableName = aclMatcher.group(1);
            buf.append(sql, last, aclMatcher.start());
            buf.append(AclManager.createResourceRevAccessFilter(createRevTableName(tableName), query.getSecurityContext(), Permission.READ));
            last = aclMatcher.end();
        }
        // last stays 0 only when no filter matched, so the SQL is returned unchanged.
        if (last == 0) {
            return sql;
        }
        buf.append(sql, last, sql.length());
        sql = buf.toString();
        return sql;
    }

    private String createRevTableName(String tableName)
    {
        // Only a full repository table name gets the suffix; aliases pass through. Example:
        // ry_resource becomes ry_resource_Rev, r1 stays r1.
        Matcher m = PATTERN_RY_TABLES.matcher(tableName);
        if (m.matches()) {
            return tableName + TABLE_NAME_REV_SUFFIX;
        }
        return tableName;
    }

   public String createAclCheck(String resourceTable, SecurityContext securityContext, FilteredGeneratedSqlQuery query) throws RdbmsCoreException, RepositoryException
    {
        if (!isApprovalQuery(query))
           return null;

        return AclManager.createResourceRevAccessFilter(createRevTableName(resourceTable), securityContext, Permission.READ);
    }
}
