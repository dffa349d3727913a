package com.hp.systinet.persistence.dao.selection;

/**
 * Sort order of a query: the property (or select alias) to sort by and its direction.
 */
public class Order {

    private final String property;

    private final boolean desc;

    /**
     * @param property property or select alias to sort by
     * @param desc true for descending, false for ascending
     */
    public Order(String property, boolean desc) {
        this.property = property;
        this.desc = desc;
    }

    /**
     * @return the property or select alias to sort by
     */
    public String getProperty() {
        return property;
    }

    /**
     * @return true when descending
     */
    public boolean isDesc() {
        return desc;
    }

    /**
     * @return this order as a Hibernate criteria order on the property
     */
    public org.hibernate.criterion.Order hibernateOrder() {
        return desc ? org.hibernate.criterion.Order.desc(property) : org.hibernate.criterion.Order.asc(property);
    }
}
