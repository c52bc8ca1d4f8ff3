package com.calvodex.apminsight.framework.db;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

/**
 * Turns a result set into the forms that the callers read.
 */
public class DefaultRSHandlers {

    /** Reads a whole result set into one value. */
    public interface ResultSetHandler {
        Object handle(ResultSet rs) throws SQLException;
    }

    /**
     * Each row as an Object[] of arraySize slots (-1: one per column; a bigger size leaves the extra
     * slots null for the caller to fill, a smaller one reads only the first columns). With fill set,
     * a SQL NULL in a numeric column is given as 0 of the column's type.
     */
    public static class ListOfFillableArrayHandler implements ResultSetHandler {
        private final int arraySize;
        private final boolean fill;

        public ListOfFillableArrayHandler(int arraySize, boolean fill) {
            this.arraySize = arraySize;
            this.fill = fill;
        }

        @Override
        public ArrayList<Object[]> handle(ResultSet rs) throws SQLException {
            ResultSetMetaData md = rs.getMetaData();
            int columns = md.getColumnCount();
            int size = arraySize < 0 ? columns : arraySize;
            int read = Math.min(size, columns);
            ArrayList<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[size];
                for (int i = 0; i < read; i++) {
                    Object value = rs.getObject(i + 1);
                    if (value == null && fill) {
                        value = zeroOf(md.getColumnType(i + 1));
                    }
                    row[i] = value;
                }
                rows.add(row);
            }
            return rows;
        }

        private static Object zeroOf(int sqlType) {
            switch (sqlType) {
                case Types.TINYINT:
                case Types.SMALLINT:
                case Types.INTEGER:
                    return 0;
                case Types.BIGINT:
                    return 0L;
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                    return 0.0d;
                case Types.DECIMAL:
                case Types.NUMERIC:
                    return BigDecimal.ZERO;
                default:
                    return null;
            }
        }
    }
}
