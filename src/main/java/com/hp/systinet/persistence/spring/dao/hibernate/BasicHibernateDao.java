package com.hp.systinet.persistence.spring.dao.hibernate;

import com.hp.systinet.persistence.dao.WildcardUtils;
import com.hp.systinet.persistence.dao.selection.Order;
import com.hp.systinet.persistence.dao.selection.PaginatedResult;
import com.hp.systinet.persistence.dao.selection.Pagination;
import com.hp.systinet.persistence.dao.selection.impl.PaginatedResultImpl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.Projections;
import org.hibernate.impl.CriteriaImpl;
import org.hibernate.transform.ResultTransformer;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateCallback;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Base of the Hibernate DAOs: paging of HQL, native SQL and criteria queries, filtering and
 * ordering by select aliases, eviction and the quoting of literals. A null {@link Pagination}
 * means all rows.
 */
public abstract class BasicHibernateDao extends HibernateDaoSupport {

    /**
     * Name of the query parameter that holds the value of a {@link HibernateQueryFilter}.
     */
    private static final String FILTER_PARAM = "filterValue";

    /**
     * Largest number of values in one SQL IN list.
     */
    private static final int IN_LIST_SIZE = 1000;

    private static final Pattern WHERE = Pattern.compile("\\bwhere\\b", Pattern.CASE_INSENSITIVE);

    private static final Pattern FROM = Pattern.compile("\\bfrom\\b", Pattern.CASE_INSENSITIVE);

    private static final Pattern ORDER_BY = Pattern.compile("\\border\\s+by\\b", Pattern.CASE_INSENSITIVE);

    /**
     * Maps the select alias that a caller filters or sorts by to the query expression behind it.
     */
    public interface AliasCallback {

        /**
         * @param alias a select alias
         * @return the query expression of the alias
         */
        String getExpression(String alias);
    }

    /**
     * Uses the application's session factory unless another one is set.
     */
    @Autowired(required = false)
    public void setDefaultSessionFactory(SessionFactory sessionFactory) {
        if (getSessionFactory() == null) {
            setSessionFactory(sessionFactory);
        }
    }

    /**
     * Appends the filter as a condition on the expression of its column: a text value is matched
     * case-insensitively with <code>like</code> anywhere in the column (wildcards as in
     * {@link WildcardUtils}), any other value by equality. The value is added to the parameters.
     *
     * @param query the query, with or without a WHERE clause
     * @param filter the filter; with null (or a null value) the query is returned as it is
     * @param params the query parameters, to which the filter value is added
     * @param aliasCallback resolves the filter's column
     * @return the filtered query
     */
    protected String addFilterToQuery(String query, HibernateQueryFilter filter, List<Object> params,
                                      AliasCallback aliasCallback) {
        if (filter == null || filter.getColumnValue() == null) {
            return query;
        }
        String expression = aliasCallback.getExpression(filter.getColumnName());
        Object value = filter.getColumnValue();
        String condition;
        if (value instanceof String) {
            condition = "lower(" + expression + ") like lower(:" + FILTER_PARAM + ")";
            value = WildcardUtils.getFilterValue((String) value, true);
        } else {
            condition = expression + " = :" + FILTER_PARAM;
        }
        params.add(new HQLSetNamedParam(FILTER_PARAM, value));
        return query + (WHERE.matcher(query).find() ? " AND " : " WHERE ") + condition;
    }

    /**
     * Appends an ORDER BY on the expression of the order's alias.
     *
     * @param order the order; with null (or a null property) the query is returned as it is
     * @param query the query, not yet ordered
     * @param aliasCallback resolves the order's property
     * @return the ordered query
     */
    protected String addOrderToQuery(Order order, String query, AliasCallback aliasCallback) {
        if (order == null || order.getProperty() == null) {
            return query;
        }
        return query + " ORDER BY " + aliasCallback.getExpression(order.getProperty()) + (order.isDesc() ? " DESC" : " ASC");
    }

    /**
     * Runs a page of an HQL query; the count query is derived from it.
     *
     * @param hql the query
     * @param pagination the page, null for all rows
     * @param params {@link HQLSetNamedParam}s and {@link HQLSetNamedCollection}s
     * @return the page and the total count
     */
    protected <T> PaginatedResult<T> paginatedResultForHqlQueryWithParams(String hql, Pagination pagination, Object[] params) {
        return page(hql, null, false, pagination, params);
    }

    /**
     * Runs a page of an HQL query, counting with the given count query. Each parameter is bound to
     * each query that names it.
     */
    protected <T> PaginatedResult<T> paginatedResultForHqlQueryWithParams(String hql, String countHql,
                                                                          Pagination pagination, Object[] params) {
        return page(hql, countHql, false, pagination, params);
    }

    /**
     * Runs a page of an HQL query without parameters, counting with the given count query.
     */
    protected <T> PaginatedResult<T> paginatedResultForQuery(String hql, String countHql, Pagination pagination) {
        return page(hql, countHql, false, pagination, null);
    }

    /**
     * Runs a page of a native SQL query; rows are <code>Object[]</code>. The count query is derived
     * from it.
     */
    protected <T> PaginatedResult<T> paginatedResultForSqlQueryWithParams(String sql, Pagination pagination, Object[] params) {
        return page(sql, null, true, pagination, params);
    }

    /**
     * Runs a page of a criteria query, counting the distinct values of the id property.
     *
     * @param criteria the query, possibly with a projection and orders
     * @param pagination the page, null for all rows
     * @param idProperty the identifier property counted
     * @return the page and the total count
     */
    protected <T> PaginatedResult<T> paginatedResultForCriteria(final DetachedCriteria criteria, final Pagination pagination,
                                                                final String idProperty) {
        return getHibernateTemplate().execute(new HibernateCallback<PaginatedResult<T>>() {
            public PaginatedResult<T> doInHibernate(Session session) throws HibernateException, SQLException {
                Criteria select = criteria.getExecutableCriteria(session);
                if (pagination == null) {
                    List<T> records = select.list();
                    return new PaginatedResultImpl<T>(records, records.size(), null);
                }
                int total = count((CriteriaImpl) select, idProperty);
                List<T> records = new ArrayList<T>();
                if (pagination.getCount() > 0 && pagination.getFirst() < total) {
                    records = select.setFirstResult(pagination.getFirst()).setMaxResults(pagination.getCount()).list();
                }
                return new PaginatedResultImpl<T>(records, total, pagination);
            }
        });
    }

    /**
     * Detaches the entity from the session; null is ignored.
     *
     * @param entity the entity
     * @param flush true to flush the session first, so pending changes of the entity are written
     */
    protected void evict(Object entity, boolean flush) {
        if (entity == null) {
            return;
        }
        if (flush) {
            getHibernateTemplate().flush();
        }
        getHibernateTemplate().evict(entity);
    }

    /**
     * Makes a string literal of the value, doubling its quotes.
     *
     * @param value the value; null gives <code>null</code>
     * @param enclose true to enclose the result in quotes
     * @return the literal
     */
    protected String quote(String value, boolean enclose) {
        if (value == null) {
            return "null";
        }
        String escaped = value.replace("'", "''");
        return enclose ? "'" + escaped + "'" : escaped;
    }

    /**
     * Makes the list of string literals for an IN: <code>('a','b')</code>. An empty collection
     * gives <code>(null)</code>, which matches nothing.
     */
    protected String collection2SelectList(Collection<?> values) {
        if (values == null || values.isEmpty()) {
            return "(null)";
        }
        StringBuilder sb = new StringBuilder("(");
        for (Object value : values) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(quote(value == null ? null : value.toString(), true));
        }
        return sb.append(')').toString();
    }

    /**
     * Makes the SQL condition "column in values", split into OR-ed IN lists of at most 1000
     * values. No values give a condition that is false.
     *
     * @param column the column
     * @param values the values
     * @param quoteValues true to write the values as string literals, false to write them as they are
     * @return the condition, in parentheses
     */
    protected String getInClause(String column, Set<String> values, boolean quoteValues) {
        if (values.isEmpty()) {
            return "(1=0)";
        }
        StringBuilder sb = new StringBuilder("(");
        int i = 0;
        for (String value : values) {
            if (i % IN_LIST_SIZE == 0) {
                sb.append(i == 0 ? "" : ") OR ").append(column).append(" IN (");
            } else {
                sb.append(',');
            }
            sb.append(quoteValues ? quote(value, true) : value);
            i++;
        }
        return sb.append("))").toString();
    }

    private <T> PaginatedResult<T> page(final String query, final String countQuery, final boolean sql,
                                        final Pagination pagination, final Object[] params) {
        return getHibernateTemplate().execute(new HibernateCallback<PaginatedResult<T>>() {
            public PaginatedResult<T> doInHibernate(Session session) throws HibernateException, SQLException {
                Query select = bind(sql ? session.createSQLQuery(query) : session.createQuery(query), params);
                if (pagination == null) {
                    List<T> records = select.list();
                    return new PaginatedResultImpl<T>(records, records.size(), null);
                }
                String counting = countQuery != null ? countQuery : sql ? sqlCountQuery(query) : hqlCountQuery(query);
                Query count = bind(sql ? session.createSQLQuery(counting) : session.createQuery(counting), params);
                int total = ((Number) count.uniqueResult()).intValue();
                List<T> records = new ArrayList<T>();
                if (pagination.getCount() > 0 && pagination.getFirst() < total) {
                    records = select.setFirstResult(pagination.getFirst()).setMaxResults(pagination.getCount()).list();
                }
                return new PaginatedResultImpl<T>(records, total, pagination);
            }
        });
    }

    /**
     * Binds to the query each parameter whose name it uses.
     */
    private static Query bind(Query query, Object[] params) {
        if (params == null) {
            return query;
        }
        List<String> names = Arrays.asList(query.getNamedParameters());
        for (Object param : params) {
            if (param instanceof HQLSetNamedParam) {
                if (names.contains(((HQLSetNamedParam) param).getName())) {
                    ((HQLSetNamedParam) param).apply(query);
                }
            } else if (param instanceof HQLSetNamedCollection) {
                if (names.contains(((HQLSetNamedCollection) param).getName())) {
                    ((HQLSetNamedCollection) param).apply(query);
                }
            } else {
                throw new IllegalArgumentException("Not a named query parameter: " + param);
            }
        }
        return query;
    }

    /**
     * Counts the rows of the criteria by the distinct values of the id property, then restores its
     * projection, result transformer and orders.
     */
    private static int count(CriteriaImpl criteria, String idProperty) {
        Projection projection = criteria.getProjection();
        ResultTransformer transformer = criteria.getResultTransformer();
        List<CriteriaImpl.OrderEntry> orders = new ArrayList<CriteriaImpl.OrderEntry>();
        for (Iterator<?> it = criteria.iterateOrderings(); it.hasNext();) {
            orders.add((CriteriaImpl.OrderEntry) it.next());
            it.remove();
        }
        try {
            criteria.setProjection(idProperty == null ? Projections.rowCount() : Projections.countDistinct(idProperty));
            return ((Number) criteria.uniqueResult()).intValue();
        } finally {
            criteria.setProjection(projection);
            criteria.setResultTransformer(transformer);
            for (CriteriaImpl.OrderEntry order : orders) {
                order.getCriteria().addOrder(order.getOrder());
            }
        }
    }

    /**
     * "select count(*)" followed by the query from its top-level FROM, without its ORDER BY.
     */
    private static String hqlCountQuery(String hql) {
        int from = topLevelIndex(FROM, hql, false);
        if (from < 0) {
            throw new IllegalArgumentException("No FROM clause in " + hql);
        }
        return "select count(*) " + withoutOrderBy(hql).substring(from);
    }

    /**
     * The query without its ORDER BY, wrapped in a count.
     */
    private static String sqlCountQuery(String sql) {
        return "select count(*) from (" + withoutOrderBy(sql) + ") counted";
    }

    private static String withoutOrderBy(String query) {
        int orderBy = topLevelIndex(ORDER_BY, query, true);
        return orderBy < 0 ? query : query.substring(0, orderBy);
    }

    /**
     * Index of the first or last match outside parentheses and string literals, or -1.
     */
    private static int topLevelIndex(Pattern pattern, String query, boolean last) {
        int found = -1;
        Matcher matcher = pattern.matcher(query);
        while (matcher.find()) {
            if (isTopLevel(query, matcher.start())) {
                if (!last) {
                    return matcher.start();
                }
                found = matcher.start();
            }
        }
        return found;
    }

    private static boolean isTopLevel(String query, int end) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < end; i++) {
            char c = query.charAt(i);
            if (c == '\'') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')') {
                depth--;
            }
        }
        return depth == 0 && !quoted;
    }
}
