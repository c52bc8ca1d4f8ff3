package com.calvodex.apminsight.server.db;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

/**
 * Finds the tables that hold the rows of a table type. The store keeps one table per table type
 * and data type for all applications and all times (rows carry APPLICATIONID and COLLECTIONTIME),
 * so a time window never adds tables; a table type whose table is not in the schema has none.
 */
public class DefaultPartitionHandler {

    /**
     * Zero length, so sharing one instance across callers is harmless.
     */
    private static final String[] NO_TABLES = new String[0];

    /** Tables known to exist, per schema. */
    private static final Map<String, Set<String>> EXISTING_TABLES = new ConcurrentHashMap<>();

    /** The tables of the context's table type and data type for the time window. */
    public static String[] getTables(PartitionContext context, Long startTime, Long endTime) {
        if (context == null || context.getDataTableType() == null) {
            return NO_TABLES;
        }
        return getTables(context.getDataTableType(), context.getDataType(), context.getApplicationId(), startTime, endTime);
    }

    /** The tables of that table type and data type that hold the application's rows of the time window. */
    public static String[] getTables(DataTableType dtType, DataType dataType, long applicationId, Long startTime, Long endTime) {
        // A null data type reads as RAW. The time window does not change the result.
        String table = dtType.getLookupInfo(dataType == null ? DataType.RAW : dataType, applicationId);
        return tableExists(table) ? new String[]{table} : NO_TABLES;
    }

    /**
     * The tables that hold only this application's rows of that type and data type, so that they
     * can be dropped as a whole: none, since every table is shared by all applications. Use
     * swapPartition to clear one application's rows.
     */
    public static String[] getTables(DataTableType dtType, DataType dataType, long applicationId) {
        // Always empty, so callers never drop a whole table.
        return NO_TABLES;
    }

    /**
     * Gives the application a fresh, empty partition of the table type: its rows are removed from
     * every table of that type (all data types); other applications' rows stay.
     */
    public static void swapPartition(DataTableType dtType, long applicationId) throws SQLException {
        try (Connection con = SQLQueryAPI.getConnection()) {
            for (DataType dataType : DataType.values()) {
                String table = dtType.getLookupInfo(dataType, applicationId);
                // A table missing from the schema is skipped rather than failing the DELETE.
                if (tableExists(table)) {
                    // The table name is put into the SQL text; only the application id is bound.
                    try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE applicationid = ?")) {
                        ps.setLong(1, applicationId);
                        int removed = ps.executeUpdate();
                        APMInsightLogger.getLogger().log(Level.INFO, "Cleared " + removed + " rows of application " + applicationId + " from " + table);
                    }
                }
            }
        }
    }

    /**
     * For each application, the tables of its context (the one with its application id) for the
     * time window; an application with no context, or whose table is not in the schema, gets an
     * empty list.
     */
    public static Map<Long, List<String>> getPartitionTablesForAllApps(List<Long> applicationIds, List<PartitionContext> contexts, Long startTime, Long endTime) {
        Map<Long, List<String>> tables = new LinkedHashMap<>();
        Map<Long, PartitionContext> byApp = new HashMap<>();
        if (contexts != null) {
            for (PartitionContext context : contexts) {
                if (context != null) {
                    // When several contexts share an application id, the first one wins.
                    byApp.putIfAbsent(context.getApplicationId(), context);
                }
            }
        }
        // Result order follows applicationIds; a repeated id keeps a single entry.
        for (Long appId : applicationIds) {
            PartitionContext context = byApp.get(appId);
            List<String> appTables = new ArrayList<>();
            if (context != null) {
                Collections.addAll(appTables, getTables(context, startTime, endTime));
            }
            tables.put(appId, appTables);
        }
        return tables;
    }

    static boolean tableExists(String table) {
        String schema = SQLQueryAPI.getProperty("db.schema");
        // db.schema must be set, since ConcurrentHashMap refuses a null key.
        Set<String> known = EXISTING_TABLES.computeIfAbsent(schema, s -> ConcurrentHashMap.newKeySet());
        // A cache hit needs no query. A miss reloads the whole schema listing, so a table that is
        // absent causes a query on every call.
        if (known.contains(table)) {
            return true;
        }
        try (Connection con = SQLQueryAPI.getConnection();
             PreparedStatement ps = con.prepareStatement("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = ?")) {
            ps.setString(1, schema);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Every table of the schema is added, so one miss fills the cache for all the
                    // others.
                    known.add(rs.getString(1));
                }
            }
        } catch (SQLException e) {
            // On failure the answer comes from what is already known, so an unlisted table reads
            // as missing and callers get no tables.
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to list the tables of schema " + schema, e);
        }
        return known.contains(table);
    }
}
