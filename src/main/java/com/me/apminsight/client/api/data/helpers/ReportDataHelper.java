/*
 * Defines the columns of the transaction, database operation and raw data CSV exports, and turns
 * positional query rows into JSON rows keyed by those same column keys. The header builders and
 * the row formatters must agree on keys: headers come from the static key/label tables, and
 * formatters put values under the same keys. Rows are read by fixed column positions that differ
 * between web and background transactions. Names for transaction and operation ids come from one
 * look-up query per export.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * The CSV exports of the transaction and database operation lists and of their raw data. Headers
 * are a list of {"key": column key, "label": column title}; each detail row is a JSON object keyed
 * by the same keys. The rows to format are those of the templates get.allmetrics.transactions,
 * get.allmetrics.bgtransactions, get.allmetrics.dboperations and the *.rawdata.byresid templates,
 * read by their column positions.
 */
public class ReportDataHelper {

    /**
     * Key/label pairs in CSV column order; each key must match a key the formatter puts on the
     * row, or that column is left blank.
     */
    private static final String[][] TXN_COLUMNS = { { "transaction_name", "Transaction" }, { "count", "Requests" },
            { "error_count", "Errors" }, { "error_rate", "Error %" }, { "avgrt", "Avg. Response Time (ms)" }, { "min_rt", "Min. Response Time (ms)" },
            { "max_rt", "Max. Response Time (ms)" }, { "total_rt", "Total Response Time (ms)" }, { "cputime", "Avg. CPU Time (ms)" },
            { "apdex", "Apdex" }, { "fatal_count", "Fatal Exceptions" }, { "httpbytesin", "Avg. Bytes In" }, { "totalbytesin", "Total Bytes In" },
            { "httpbytesout", "Avg. Bytes Out" }, { "totalbytesout", "Total Bytes Out" }, { "minbytesin", "Min. Bytes In" },
            { "maxbytesin", "Max. Bytes In" }, { "minbytesout", "Min. Bytes Out" }, { "maxbytesout", "Max. Bytes Out" } };
    private static final String[][] DBO_COLUMNS = { { "db_operation", "Database Operation" }, { "count", "Calls" }, { "error_count", "Errors" },
            { "error_rate", "Error %" }, { "avgrt", "Avg. Response Time (ms)" }, { "min_rt", "Min. Response Time (ms)" },
            { "max_rt", "Max. Response Time (ms)" }, { "total_rt", "Total Response Time (ms)" } };
    /**
     * Appended after the base columns only when the list comes from logs.
     */
    private static final String[][] PERCENTILE_COLUMNS = { { "_90thpercentile", "90th Percentile (ms)" }, { "_95thpercentile", "95th Percentile (ms)" },
            { "_99thpercentile", "99th Percentile (ms)" } };

    /** Raw data columns in the order of get.apdex.rawdata.byresid (web), get.rt.rawdata.byresid (background: the first 12). */
    private static final String[][] RAW_TXN_COLUMNS = { { "collection_time", "Collection Time" }, { "transaction_id", "Transaction Id" },
            { "instance_id", "Instance Id" }, { "count", "Requests" }, { "error_count", "Errors" }, { "avgrt", "Avg. Response Time (ms)" },
            { "min_rt", "Min. Response Time (ms)" }, { "max_rt", "Max. Response Time (ms)" }, { "total_rt", "Total Response Time (ms)" },
            { "cputime", "CPU Time (ms)" }, { "warning_count", "Warnings" }, { "fatal_count", "Fatal Exceptions" }, { "apdex", "Apdex" },
            { "satisfied", "Satisfied" }, { "tolerating", "Tolerating" }, { "frustrated", "Frustrated" }, { "totalbytesin", "Bytes In" },
            { "totalbytesout", "Bytes Out" } };
    /** Raw data columns in the order of get.dbo.rawdata.byresid. */
    private static final String[][] RAW_DBO_COLUMNS = { { "collection_time", "Collection Time" }, { "operation_id", "Operation Id" },
            { "transaction_id", "Transaction Id" }, { "instance_id", "Instance Id" }, { "count", "Calls" }, { "error_count", "Errors" },
            { "avgrt", "Avg. Response Time (ms)" }, { "min_rt", "Min. Response Time (ms)" }, { "max_rt", "Max. Response Time (ms)" },
            { "total_rt", "Total Response Time (ms)" } };

    private ReportDataHelper() {
    }

    /**
     * Columns of the transaction list export; fromLogs adds the response time percentiles that the
     * log store computes, and customPercentile (e.g. "75") one more.
     */
    public static JSONArray getTxnCSVheaders(boolean fromLogs, String customPercentile) {
        // The same column list serves web and background transactions, so background exports carry
        // empty apdex and bytes columns.
        return headers(TXN_COLUMNS, fromLogs, customPercentile);
    }

    /** Columns of the database operation list export (percentiles as for transactions). */
    public static JSONArray getDBOCSVHeaders(boolean fromLogs, String customPercentile) {
        return headers(DBO_COLUMNS, fromLogs, customPercentile);
    }

    /** Columns of the raw data export of the resource type (database operation, web or background transaction). */
    public static JSONArray getRawDataCSVHeaders(ResourceType resourceType) {
        // Raw data exports never carry percentile columns.
        return headers(rawColumns(resourceType), false, null);
    }

    /** One export row per row of get.allmetrics.transactions (web) or get.allmetrics.bgtransactions. */
    public static List<JSONObject> formatTxnInfoForExport(RequestInfo requestInfo, List<Object[]> rows) {
        List<JSONObject> result = new ArrayList<>();
        if (rows == null || rows.isEmpty()) {
            return result;
        }
        // Web rows have apdex at position 1, which shifts every later column by one compared with
        // background rows.
        boolean web = !isBackground(requestInfo.getResourceType());
        // One query maps every transaction id of the application to its name. An id with no name
        // is exported as its number.
        Map<Long, String> names = names(requestInfo.getApplicationId(),
                "SELECT TRANSACTIONID, TRANSACTIONNAME FROM APM_TRANSACTION WHERE APPLICATIONID = ?");
        for (Object[] row : rows) {
            JSONObject line = new JSONObject();
            long id = StringUtils.getAsLong(row[0]);
            line.put("transaction_name", names.containsKey(id) ? names.get(id) : String.valueOf(id));
            if (web) {
                // Web layout: 0 id, 1 apdex, 2 requests, 3 errors, 4-7 times, 8 cpu, 9 fatal,
                // 10-13 bytes, 20-23 min/max bytes; positions 14-19 are not read.
                putCounts(line, row[2], row[3]);
                putTimes(line, row, 4);
                line.put("cputime", value(row, 8));
                line.put("apdex", value(row, 1));
                line.put("fatal_count", value(row, 9));
                line.put("httpbytesin", value(row, 10));
                line.put("totalbytesin", value(row, 11));
                line.put("httpbytesout", value(row, 12));
                line.put("totalbytesout", value(row, 13));
                line.put("minbytesin", value(row, 20));
                line.put("maxbytesin", value(row, 21));
                line.put("minbytesout", value(row, 22));
                line.put("maxbytesout", value(row, 23));
            } else {
                // Background layout: 0 id, 1 requests, 2 errors, 3-6 times, 7 cpu, 8 fatal. Apdex
                // and bytes keys stay off the line.
                putCounts(line, row[1], row[2]);
                putTimes(line, row, 3);
                line.put("cputime", value(row, 7));
                line.put("fatal_count", value(row, 8));
            }
            result.add(line);
        }
        return result;
    }

    /** One export row per row of get.allmetrics.dboperations. */
    public static List<JSONObject> formatDBOInfoForExport(RequestInfo requestInfo, List<Object[]> rows) {
        List<JSONObject> result = new ArrayList<>();
        if (rows == null || rows.isEmpty()) {
            return result;
        }
        // Each label is the operation name, plus a space and the table name when one is set, for
        // example an operation with table "orders" becomes "<operation> orders".
        Map<Long, String> names = names(requestInfo.getApplicationId(),
                "SELECT DBOPERATIONID, CONCAT(OPERATIONNAME, CASE WHEN TABLENAME IS NULL OR TABLENAME = '' THEN '' ELSE CONCAT(' ', TABLENAME) END)"
                        + " FROM APM_DBOPERATION WHERE APPLICATIONID = ?");
        for (Object[] row : rows) {
            JSONObject line = new JSONObject();
            long id = StringUtils.getAsLong(row[0]);
            line.put("db_operation", names.containsKey(id) ? names.get(id) : String.valueOf(id));
            putCounts(line, row[1], row[2]);
            putTimes(line, row, 3);
            result.add(line);
        }
        return result;
    }

    /** The raw rows keyed by getRawDataCSVHeaders' keys; the collection time as ISO text. */
    public static List<JSONObject> formatRawDataForExport(RequestInfo requestInfo, List<Object[]> rows) {
        List<JSONObject> result = new ArrayList<>();
        if (rows == null) {
            return result;
        }
        // Chosen by the same rule as the raw headers, so the keys line up with
        // getRawDataCSVHeaders.
        String[][] columns = rawColumns(requestInfo.getResourceType());
        SimpleDateFormat format = I18NHandlerApi.getISOFormatter();
        for (Object[] row : rows) {
            JSONObject line = new JSONObject();
            // Stops at whichever is shorter, the columns or the row. Extra row values are dropped,
            // and columns past the row's end are left off the line.
            for (int i = 0; i < columns.length && i < row.length; i++) {
                Object v = row[i];
                // Position 0 holds the collection time in milliseconds, written as ISO text; a
                // null time stays empty.
                if (i == 0 && v != null) {
                    v = format.format(StringUtils.getAsLong(v));
                } else if (v instanceof BigDecimal) {
                    // BigDecimal becomes double so the JSON writer emits a plain number.
                    v = ((BigDecimal) v).doubleValue();
                }
                // Null cells become "" so the CSV shows an empty cell rather than the word null.
                line.put(columns[i][0], v == null ? "" : v);
            }
            result.add(line);
        }
        return result;
    }

    // ---- helpers

    private static JSONArray headers(String[][] columns, boolean percentiles, String customPercentile) {
        JSONArray headers = new JSONArray();
        for (String[] c : columns) {
            headers.add(header(c[0], c[1]));
        }
        if (percentiles) {
            for (String[] c : PERCENTILE_COLUMNS) {
                headers.add(header(c[0], c[1]));
            }
        }
        // The custom percentile column is added whenever a value is given, even when fromLogs is
        // false. For example "75" gives the label "75th Percentile (ms)" under the key
        // "Nthpercentile".
        if (!StringUtils.isEmptyString(customPercentile)) {
            headers.add(header("Nthpercentile", customPercentile + "th Percentile (ms)"));
        }
        return headers;
    }

    private static JSONObject header(String key, String label) {
        JSONObject header = new JSONObject();
        header.put("key", key);
        header.put("label", label);
        return header;
    }

    private static String[][] rawColumns(ResourceType resourceType) {
        if (ResourceType.DBOPERATION.equals(resourceType)) {
            return RAW_DBO_COLUMNS;
        }
        if (isBackground(resourceType)) {
            // A new 12-element array holding the first pairs of RAW_TXN_COLUMNS (collection_time
            // through fatal_count). The pairs themselves are shared with the static table.
            String[][] bg = new String[12][];
            System.arraycopy(RAW_TXN_COLUMNS, 0, bg, 0, 12);
            return bg;
        }
        return RAW_TXN_COLUMNS;
    }

    private static boolean isBackground(ResourceType resourceType) {
        // Both plain and grouped background transactions use the background column layout.
        return ResourceType.BG_TRANSACTION.equals(resourceType) || ResourceType.BGT_GROUP_TRANSACTION.equals(resourceType);
    }

    /** count = all requests (ended with or without error), error_count, error_rate in percent. */
    private static void putCounts(JSONObject line, Object requests, Object errors) {
        // Missing or unreadable counts become 0, and negative ones are clamped to 0.
        long ok = Math.max(StringUtils.getAsLong(requests, 0L), 0);
        long failed = Math.max(StringUtils.getAsLong(errors, 0L), 0);
        long total = ok + failed;
        line.put("count", total);
        line.put("error_count", failed);
        // Percent rounded to two decimals: 3 failed out of 7 gives round(30000/7 = 4285.71) =
        // 4286, then 42.86.
        line.put("error_rate", total == 0 ? 0.0 : Math.round(failed * 10000.0 / total) / 100.0);
    }

    /** avgrt, min_rt, max_rt, total_rt from four consecutive columns starting at from. */
    private static void putTimes(JSONObject line, Object[] row, int from) {
        line.put("avgrt", value(row, from));
        line.put("min_rt", value(row, from + 1));
        line.put("max_rt", value(row, from + 2));
        line.put("total_rt", value(row, from + 3));
    }

    private static Object value(Object[] row, int index) {
        // A missing position or a null cell gives "", so a short row exports blank cells instead
        // of failing.
        if (index >= row.length || row[index] == null) {
            return "";
        }
        Object v = row[index];
        return v instanceof BigDecimal ? (Object) ((BigDecimal) v).doubleValue() : v;
    }

    /**
     * Reads id-to-name pairs for the application. A later row with the same id overwrites the
     * earlier one.
     */
    private static Map<Long, String> names(long applicationId, String sql) {
        Map<Long, String> names = new HashMap<>();
        try (Connection conn = SQLQueryAPI.getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            ps.setLong(1, applicationId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    names.put(rs.getLong(1), rs.getString(2));
                }
            }
        } catch (Exception e) {
            // The failure is only logged; the map read so far is returned, and the ids without
            // names fall back to their numbers.
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to read the names for the export of application " + applicationId, e);
        }
        return names;
    }
}
