package com.hp.systinet.security.role;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.hibernate.usertype.UserType;

/**
 * Hibernate type that stores a {@link Principal} as its encoded id in a VARCHAR column.
 */
public class PrincipalUserType implements UserType {

    private static final int[] SQL_TYPES = {Types.VARCHAR};

    public int[] sqlTypes() {
        return SQL_TYPES;
    }

    public Class returnedClass() {
        return Principal.class;
    }

    public boolean equals(Object x, Object y) {
        return x == null ? y == null : x.equals(y);
    }

    public int hashCode(Object x) {
        return x.hashCode();
    }

    /**
     * Reads the encoded id and decodes it; SQL NULL gives null.
     */
    public Object nullSafeGet(ResultSet rs, String[] names, Object owner) throws SQLException {
        String value = rs.getString(names[0]);
        return rs.wasNull() ? null : Principal.getPrincipalFromEncodedId(value);
    }

    /**
     * Writes the encoded id, or SQL NULL for null.
     */
    public void nullSafeSet(PreparedStatement st, Object value, int index) throws SQLException {
        if (value == null) {
            st.setNull(index, Types.VARCHAR);
        } else {
            st.setString(index, ((Principal) value).getEncodedId());
        }
    }

    public Object deepCopy(Object value) {
        return value;
    }

    public boolean isMutable() {
        return false;
    }

    public Serializable disassemble(Object value) {
        return (Serializable) value;
    }

    public Object assemble(Serializable cached, Object owner) {
        return cached;
    }

    public Object replace(Object original, Object target, Object owner) {
        return original;
    }
}
