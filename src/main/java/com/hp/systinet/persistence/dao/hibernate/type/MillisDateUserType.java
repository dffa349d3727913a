/*
 * Maps a java.util.Date to a single BIGINT column of epoch milliseconds, with SQL NULL read back
 * as null. Because Date is mutable, every copy path (deepCopy, disassemble, assemble, replace)
 * creates a fresh Date with the same millisecond. Hibernate can then compare a snapshot against
 * the entity's value without either being changed through a shared instance. Equality and hashing
 * use only getTime(), so two distinct Date objects for the same instant count as unchanged.
 */
package com.hp.systinet.persistence.dao.hibernate.type;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

import org.hibernate.usertype.UserType;

/**
 * Hibernate type that stores a {@link Date} as epoch milliseconds in a BIGINT column, so native
 * SQL can compare it with a number.
 */
public class MillisDateUserType implements UserType {

    /**
     * {@inheritDoc}
     */
    public int[] sqlTypes() {
        // A single column holds the value as a long.
        return new int[] {Types.BIGINT};
    }

    /**
     * {@inheritDoc}
     */
    public Class returnedClass() {
        return Date.class;
    }

    /**
     * Dates are equal when they denote the same millisecond.
     */
    public boolean equals(Object x, Object y) {
        if (x == y) {
            return true;
        }
        // A null and a non-null value are unequal. Two dates both at 1000 ms are equal even when
        // they are distinct objects.
        return x != null && y != null && ((Date) x).getTime() == ((Date) y).getTime();
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode(Object x) {
        // Hashes the millisecond value, matching equals, so equal dates give equal hashes.
        return Long.valueOf(((Date) x).getTime()).hashCode();
    }

    /**
     * {@inheritDoc}
     */
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        // getLong returns 0 for SQL NULL, so wasNull is what tells a null column apart from the
        // epoch itself.
        long millis = rs.getLong(names[0]);
        return rs.wasNull() ? null : new Date(millis);
    }

    /**
     * {@inheritDoc}
     */
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.BIGINT);
        } else {
            st.setLong(index, ((Date) value).getTime());
        }
    }

    /**
     * {@inheritDoc}
     */
    public Object deepCopy(Object value) {
        // A fresh Date stops later changes to the entity's value from also changing Hibernate's
        // copy.
        return value == null ? null : new Date(((Date) value).getTime());
    }

    /**
     * {@inheritDoc}
     */
    public boolean isMutable() {
        // True makes Hibernate use deepCopy for snapshots instead of sharing the instance.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    public Serializable disassemble(Object value) {
        // The cached form is a copy, so cache entries are independent of entity instances.
        return (Serializable) deepCopy(value);
    }

    /**
     * {@inheritDoc}
     */
    public Object assemble(Serializable cached, Object owner) {
        return deepCopy(cached);
    }

    /**
     * {@inheritDoc}
     */
    public Object replace(Object original, Object target, Object owner) {
        // On merge the target receives its own copy of the original date.
        return deepCopy(original);
    }
}
