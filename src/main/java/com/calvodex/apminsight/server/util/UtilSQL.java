package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.framework.db.SQLQueryAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Plain JDBC over {@link SQLQueryAPI#getConnection()} for the server utilities: every value goes
 * in as a {@code ?} parameter, every connection is closed after its statement.
 */
public final class UtilSQL {

    private UtilSQL() {
    }

    /**
     * Reads the whole result into memory before the connection closes. Element 0 of a row is
     * column 1, and an empty result gives an empty list.
     */
    public static List<Object[]> rows(String sql, Object... params) throws SQLException {
        try (Connection con = SQLQueryAPI.getConnection(); PreparedStatement ps = prepare(con, sql, params);
                ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            int columns = md.getColumnCount();
            List<Object[]> result = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    // JDBC columns are 1-based, the row array is 0-based.
                    row[i] = rs.getObject(i + 1);
                }
                result.add(row);
            }
            return result;
        }
    }

    /** First column of the first row, null when there is no row. */
    public static Object first(String sql, Object... params) throws SQLException {
        List<Object[]> rows = rows(sql, params);
        return rows.isEmpty() ? null : rows.get(0)[0];
    }

    /** First column of every row as Long (null values left out). */
    public static List<Long> longs(String sql, Object... params) throws SQLException {
        List<Long> ids = new ArrayList<>();
        for (Object[] row : rows(sql, params)) {
            if (row[0] != null) {
                // The first column must hold a Number, or the cast fails with ClassCastException.
                ids.add(((Number) row[0]).longValue());
            }
        }
        return ids;
    }

    public static int update(String sql, Object... params) throws SQLException {
        try (Connection con = SQLQueryAPI.getConnection(); PreparedStatement ps = prepare(con, sql, params)) {
            // The count of rows the statement changed.
            return ps.executeUpdate();
        }
    }

    /** The next id of the one id sequence of all entities (APM_ID_SEQ). */
    public static long nextId() throws SQLException {
        // The query gives one row with one column, the next sequence value.
        Object id = first("SELECT NEXT VALUE FOR APM_ID_SEQ");
        if (id == null) {
            throw new SQLException("APM_ID_SEQ gave no value");
        }
        return ((Number) id).longValue();
    }

    /** "?,?,?" for n values (at least one, so an empty list still gives valid SQL matching nothing with a null). */
    public static String marks(int n) {
        // For n <= 0 the text has no "?", so the matching params must be empty; values(null) gives
        // exactly that. For n = 3 the text is "?,?,?".
        return n <= 0 ? "NULL" : String.join(",", Collections.nCopies(n, "?"));
    }

    public static Object[] values(Collection<?> values) {
        return values == null ? new Object[0] : values.toArray();
    }

    /** first, then the values of rest: the params of "... = ? AND id IN (?, ?, ...)". */
    public static Object[] concat(Object first, List<Long> rest) {
        // E.g. first 7 and rest [3, 4] give [7, 3, 4], to pair with "= ? AND id IN (" + marks(2) +
        // ")".
        Object[] params = new Object[rest.size() + 1];
        params[0] = first;
        for (int i = 0; i < rest.size(); i++) {
            params[i + 1] = rest.get(i);
        }
        return params;
    }

    private static PreparedStatement prepare(Connection con, String sql, Object... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        // Null params bind nothing. Parameter i goes to placeholder i + 1.
        for (int i = 0; params != null && i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
