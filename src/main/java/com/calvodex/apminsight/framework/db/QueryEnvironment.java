package com.calvodex.apminsight.framework.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The database the queries run on: its type and the adapters that the callers hand back to
 * SQLQueryAPI. This installation keeps configuration and raw data in one MariaDB schema, so every
 * adapter opens connections to that schema.
 */
public class QueryEnvironment {

    public enum DBType {
        MYSQL, MSSQL
    }

    /** Opens connections for one kind of data (configuration, raw data, raw data replica). */
    public static class DBAdapter {
        private final String name;

        DBAdapter(String name) {
            this.name = name;
        }

        /**
         * Opens a new connection on each call; the caller has to close it.
         */
        public Connection getConnection() throws SQLException {
            return SQLQueryAPI.getConnection();
        }

        @Override
        public String toString() {
            return "DBAdapter[" + name + "]";
        }
    }

    /**
     * All three adapters open the same schema through SQLQueryAPI; the name only shows in
     * toString.
     */
    private final DBAdapter defaultAdapter = new DBAdapter("default");
    private final DBAdapter rawDataAdapter = new DBAdapter("rawdata");
    private final DBAdapter rawDataSlaveAdapter = new DBAdapter("rawdata-slave");

    /**
     * Only code in this package can create one; SQLQueryAPI keeps a single instance.
     */
    QueryEnvironment() {
    }

    /** MariaDB speaks the MySQL dialect (LIMIT, INSERT IGNORE). */
    public DBType getDBType() {
        return DBType.MYSQL;
    }

    public DBAdapter getDefaultAdapter() {
        return defaultAdapter;
    }

    public DBAdapter getRawDataDBAdapter() {
        return rawDataAdapter;
    }

    public DBAdapter getRawDataSlaveAdapter() {
        return rawDataSlaveAdapter;
    }
}
