package com.hp.systinet.persistence.dao.hibernate.type;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.usertype.UserType;

/**
 * Hibernate type that stores an enum constant by its name in a VARCHAR column. Subclasses give
 * the enum class in a public no-argument constructor.
 *
 * @param <E> the enum type
 */
public class EnumUserType<E extends Enum<E>> implements UserType {

    private final Class<E> enumClass;

    /**
     * @param enumClass the enum class stored by this type
     */
    public EnumUserType(Class<E> enumClass) {
        this.enumClass = enumClass;
    }

    /**
     * {@inheritDoc}
     */
    public int[] sqlTypes() {
        return new int[] {Types.VARCHAR};
    }

    /**
     * {@inheritDoc}
     */
    public Class returnedClass() {
        return enumClass;
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals(Object x, Object y) {
        return x == y;
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode(Object x) {
        return x.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        String name = rs.getString(names[0]);
        return name == null ? null : Enum.valueOf(enumClass, name);
    }

    /**
     * {@inheritDoc}
     */
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.VARCHAR);
        } else {
            st.setString(index, ((Enum<?>) value).name());
        }
    }

    /**
     * {@inheritDoc}
     */
    public Object deepCopy(Object value) {
        return value;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isMutable() {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public Serializable disassemble(Object value) {
        return (Serializable) value;
    }

    /**
     * {@inheritDoc}
     */
    public Object assemble(Serializable cached, Object owner) {
        return cached;
    }

    /**
     * {@inheritDoc}
     */
    public Object replace(Object original, Object target, Object owner) {
        return original;
    }
}
