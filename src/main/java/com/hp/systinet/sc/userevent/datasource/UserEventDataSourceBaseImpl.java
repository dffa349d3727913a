package com.hp.systinet.sc.userevent.datasource;

import com.hp.systinet.sc.datasource.ColumnMetadata;
import com.hp.systinet.sc.datasource.ColumnValue;
import com.hp.systinet.sc.datasource.Filter;
import com.hp.systinet.sc.datasource.Order;
import com.hp.systinet.sc.datasource.ResultRow;
import com.hp.systinet.sc.datasource.filter.PropertyFilterDescriptor;
import com.hp.systinet.sc.datasource.filter.StringOperator;
import com.hp.systinet.security.auth.SecurityContext;
import com.hp.systinet.userevent.PrincipalType;
import com.hp.systinet.userevent.UserEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.type.StringType;
import org.hibernate.type.Type;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.orm.hibernate3.HibernateTemplate;

/**
 * The activity feed of one user-event class as rows of columns, filtered, sorted and paged. A
 * user sees the events addressed to him, to one of his groups or to one of his roles in its
 * domain; the administrator sees all. The base columns are eventDate, sourceName, actorName and
 * message; subclasses add theirs. Each parameter whose name is a column id filters that column
 * by its value.
 */
public abstract class UserEventDataSourceBaseImpl<E extends UserEvent> {

    @Autowired
    private SessionFactory sessionFactory;

    private final Class<E> eventClass;
    private final Map<String, Object> params;
    private List<ColumnStrategy<E>> columnStrategies;

    protected UserEventDataSourceBaseImpl(Class<E> eventClass, Map<String, Object> params) {
        this.eventClass = eventClass;
        this.params = params;
    }

    /**
     * The columns the subclass adds to the base ones.
     */
    protected abstract List<ColumnStrategy<E>> createExtraColumnStrategies();

    /**
     * Completes the rows of a page after the column values are read.
     */
    protected abstract void performExtraComputations(List<ResultRow> data);

    /**
     * Describes the displayed columns.
     */
    public List<ColumnMetadata> getColumnMetadata() {
        List<ColumnMetadata> result = new ArrayList<ColumnMetadata>();
        for (ColumnStrategy<E> strategy : getColumnStrategies()) {
            ColumnMetadata metadata = strategy.createColumnMetadata();
            if (metadata != null) {
                result.add(metadata);
            }
        }
        return result;
    }

    /**
     * Returns a page of the events the current user sees, newest first unless an order is given.
     * @param filters filters by column id, may be null
     * @param order may be null
     * @param count the page size; 0 or less for all
     */
    public List<ResultRow> getData(List<PropertyFilterDescriptor> filters, Order order, int first, int count) {
        DetachedCriteria criteria = createCriteria(filters);
        if (order != null) {
            getColumnStrategy(order.getColumnId()).applySorting(order.getDirection(), criteria);
        } else {
            criteria.addOrder(org.hibernate.criterion.Order.desc("eventDate"));
        }
        criteria.addOrder(org.hibernate.criterion.Order.desc("id"));
        List<?> events = new HibernateTemplate(sessionFactory).findByCriteria(criteria, first, count > 0 ? count : -1);
        List<ResultRow> rows = new ArrayList<ResultRow>();
        for (Object o : events) {
            E event = eventClass.cast(o);
            ResultRow row = new ResultRow(event.getId());
            for (ColumnStrategy<E> strategy : getColumnStrategies()) {
                row.setValue(strategy.getColumnId(), strategy.getColumnValue(event));
            }
            rows.add(row);
        }
        performExtraComputations(rows);
        return rows;
    }

    /**
     * Counts the events the current user sees that pass the filters.
     */
    public int getCount(List<PropertyFilterDescriptor> filters) {
        DetachedCriteria criteria = createCriteria(filters).setProjection(Projections.rowCount());
        return ((Number) new HibernateTemplate(sessionFactory).findByCriteria(criteria).get(0)).intValue();
    }

    private DetachedCriteria createCriteria(List<PropertyFilterDescriptor> filters) {
        DetachedCriteria criteria = DetachedCriteria.forClass(eventClass);
        CriteriaWrapper wrapper = new CriteriaWrapper(criteria);
        List<PropertyFilterDescriptor> all = new ArrayList<PropertyFilterDescriptor>();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                all.add(new PropertyFilterDescriptor(param.getKey(), String.valueOf(param.getValue())));
            }
        }
        if (filters != null) {
            all.addAll(filters);
        }
        for (PropertyFilterDescriptor descriptor : all) {
            ColumnStrategy<E> strategy = getColumnStrategy(descriptor.getPropertyName());
            Filter<?> filter = strategy.createFilter(descriptor);
            if (filter == null) {
                throw new IllegalArgumentException("Column " + descriptor.getPropertyName() + " cannot be filtered");
            }
            strategy.applyFilter(filter, wrapper);
        }
        addRecipientRestriction(criteria, SecurityContext.current());
        return criteria;
    }

    private void addRecipientRestriction(DetachedCriteria criteria, SecurityContext context) {
        if (context.isAdministrator()) {
            return;
        }
        StringBuilder sql = new StringBuilder("{alias}.id in (select r.eventId from ue_recipient r where"
                + " (r.principalType = ? and r.name = ?)");
        List<String> values = new ArrayList<String>();
        values.add(PrincipalType.USER.name());
        values.add(context.getName());
        for (String group : context.getGroups()) {
            sql.append(" or (r.principalType = ? and r.name = ?)");
            values.add(PrincipalType.GROUP.name());
            values.add(group);
        }
        for (Map.Entry<String, Collection<String>> domainRoles : context.getAllRoles().entrySet()) {
            for (String role : domainRoles.getValue()) {
                sql.append(" or (r.principalType = ? and r.name = ? and r.domainId = ?)");
                values.add(PrincipalType.ROLE.name());
                values.add(role);
                values.add(domainRoles.getKey());
            }
        }
        sql.append(")");
        Type[] types = new Type[values.size()];
        Arrays.fill(types, StringType.INSTANCE);
        criteria.add(Restrictions.sqlRestriction(sql.toString(), values.toArray(), types));
    }

    private ColumnStrategy<E> getColumnStrategy(String columnId) {
        for (ColumnStrategy<E> strategy : getColumnStrategies()) {
            if (strategy.getColumnId().equals(columnId)) {
                return strategy;
            }
        }
        throw new IllegalArgumentException("No column " + columnId);
    }

    private synchronized List<ColumnStrategy<E>> getColumnStrategies() {
        if (columnStrategies == null) {
            List<ColumnStrategy<E>> strategies = new ArrayList<ColumnStrategy<E>>();
            strategies.add(new DisplayedColumnStrategy("eventDate", "eventDate", null));
            strategies.add(new DisplayedColumnStrategy("sourceName", "sourceName", StringOperator.LIKE));
            strategies.add(new DisplayedColumnStrategy("actorName", "actor.name", StringOperator.LIKE));
            strategies.add(new DisplayedColumnStrategy("message", "message", StringOperator.LIKE));
            strategies.addAll(createExtraColumnStrategies());
            columnStrategies = strategies;
        }
        return columnStrategies;
    }

    /**
     * A displayed, sortable base column, filtered with the given operator (not at all for null).
     */
    private class DisplayedColumnStrategy extends ColumnStrategyBase<E> {
        private final StringOperator operator;

        DisplayedColumnStrategy(String columnId, String propertyName, StringOperator operator) {
            super(columnId, propertyName);
            this.operator = operator;
        }

        public Filter<?> createFilter(PropertyFilterDescriptor filterDescriptor) {
            return operator == null ? null : createValueFilter(filterDescriptor, String.class, operator);
        }

        public ColumnMetadata createColumnMetadata() {
            return createDefaultColumnMetadata();
        }

        public void applyFilter(Filter<?> filter, CriteriaWrapper criteriaWrapper) {
            applyEqualsFilter(filter, criteriaWrapper, operator);
        }
    }

    /**
     * The event type code column: displayed with the given possible values, filtered exactly.
     */
    protected abstract static class EventTypeCodeColumnStrategy<X> extends ColumnStrategyBase<X> {
        public EventTypeCodeColumnStrategy() {
            super("eventTypeCode", "eventTypeCode");
        }

        protected abstract List<ColumnValue> createPossibleColumnValues();

        public Filter<?> createFilter(PropertyFilterDescriptor filterDescriptor) {
            return createValueFilter(filterDescriptor, String.class, StringOperator.EQUALS);
        }

        public ColumnMetadata createColumnMetadata() {
            return createDefaultColumnMetadata();
        }
    }

    /**
     * The event type name column: displayed, filtered as text, sortable.
     */
    protected class EventTypeNameColumnStrategy extends DisplayedColumnStrategy {
        public EventTypeNameColumnStrategy() {
            super("eventTypeName", "eventTypeName", StringOperator.LIKE);
        }
    }
}
