/*
 * Base Hibernate type for an immutable value held in one VARCHAR column. Subclasses pass the value
 * class and convert in both directions through fromString and toString. Nulls are handled here, so
 * the conversions only ever see non-null input. Because values are treated as immutable, the copy,
 * cache and merge methods all hand back the same instance.
 */
package com.hp.systinet.persistence.dao.hibernate.type;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.usertype.UserType;

/**
 * Hibernate type of an immutable value stored as a string in a VARCHAR column; SQL NULL is null.
 */
public abstract class StringValueUserType<T extends Serializable> implements UserType {

    /**
     * The same array is returned on every sqlTypes call.
     */
    private static final int[] SQL_TYPES = {Types.VARCHAR};

    private final Class<T> valueClass;

    protected StringValueUserType(Class<T> valueClass) {
        this.valueClass = valueClass;
    }

    /** The value of a stored string. */
    protected abstract T fromString(String value);

    /** The stored string of a value. */
    protected abstract String toString(T value);

    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    public Class returnedClass() {
        return valueClass;
    }

    public boolean equals(Object x, Object y) {
        // Two nulls are equal; otherwise the value's own equals decides.
        return x == null ? y == null : x.equals(y);
    }

    public int hashCode(Object x) {
        return x.hashCode();
    }

    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        String value = rs.getString(names[0]);
        // fromString is reached only for a non-null column.
        return value == null ? null : fromString(value);
    }

    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.VARCHAR);
        } else {
            // The cast throws ClassCastException if the value is not of the declared class.
            st.setString(index, toString(valueClass.cast(value)));
        }
    }

    public Object deepCopy(Object value) {
        // Immutable values need no copy, so the instance itself serves as the snapshot.
        return value;
    }

    public boolean isMutable() {
        return false;
    }

    public Serializable disassemble(Object value) {
        // The cast holds for any T, since T extends Serializable.
        return (Serializable) value;
    }

    public Object assemble(Serializable cached, Object owner) {
        return cached;
    }

    public Object replace(Object original, Object target, Object owner) {
        return original;
    }
}
