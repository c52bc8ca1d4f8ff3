package com.calvodex.apminsight.server;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.metric.MetricConstants;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Stores what the agents upload (the data part of [start time, end time, data] that the connection
 * servlet hands over with an OperationContext).
 *
 * <p>Metric data (operation "data") is a list of records, one per measured thing and minute; "type"
 * says what it measures and the other keys are named like the columns of its metric table
 * (apminsight-schema.sql, section "metrics"), so a record carries e.g. requestcount, errorcount,
 * responsetime, minresponsetime, maxresponsetime, cputime, satisfied, tolerating, frustrated ... :
 * <ul>
 * <li>"txn": a transaction, "name" (and "bg": true for a background one) -> WT_APDEX_DATA / BGT_TIME_DATA,
 * a web one also summed per minute into the instance's INS_APDEX_DATA row;</li>
 * <li>"db": a database operation, "operation" (SELECT, ...), "table", "component" (database kind), "txn"
 * (calling transaction), "bg" -> DBO_TIME_DATA, summed per operation into INS_DB_TIME_DATA;</li>
 * <li>"component": a call to a component, "name" (its kind, e.g. HTTP, MYSQL), "host", "port", "external",
 * "txn", "bg" -> COMPONENTDETAILS_DATA (at the host and port of a known instance it is mapped to that instance);</li>
 * <li>"exception": "name" (the exception class) or "httpcode" (an http error status), "txn", "bg",
 * "errorcount" -> ERRORS_RAW (with app logs on also a row of the exception log s247apmexceptions);</li>
 * <li>"param": a custom parameter, "name", "paramtype" (1 sum, 2 average) -> INS_PARAM_DATA;</li>
 * <li>"jvm", "gc", "memory" ("pool": the pool name), "dlt" (a deadlocked thread) -> the JVM_* tables.</li>
 * </ul>
 * A record's minute is its "collectiontime" (epoch ms), else the start of the report. Transactions,
 * operations, components, exceptions and parameters are created in their entity table when first seen.
 * With app logs on, the same minute figures also go to the metric log s247metricsapmdata, one row per
 * entity (entitytype TRANSACTIONS / BG_TRANSACTION, DBO_TIME_DATA, COMPONENT, APPPARAM; Instances: the instance's
 * minute sums with its 4xx / 5xx error counts; PATH: a transaction record that carries "path", the
 * ';'-joined base-36 ids of its calling applications, and "isasync").
 *
 * <p>Traces (operation "trace") are a list of trace objects keyed like the s247apmtraces columns
 * (transactionname, responsetime, cputime, ...; "bg" for background; "sqlcount" its SQL calls; "operations" the
 * database operations it ran, as "SELECT-orders"); thread profiles the same with
 * their "thread_dump". Each becomes a row of the trace log table, a TRACE_INFO_META row and a stored
 * file (TransactionTraceFileAPI's layout). Memory-leak data is a list of object-growth rows for
 * s247apmleakobjgrowth.
 */
public class APMInsightOperationHandler {

    public static final String TRACE_LOG_TYPE = "s247apmtraces";
    public static final String MEMORY_LEAK_LOG_TYPE = "s247apmleakobjgrowth";
    public static final String METRIC_LOG_TYPE = "s247metricsapmdata";
    public static final String EXCEPTION_LOG_TYPE = "s247apmexceptions";

    static final int TRACE_TYPE_SLOW = 0;
    static final int TRACE_TYPE_ERROR = 1;
    static final int TRACE_TYPE_THREAD_PROFILE = 2;
    /** Keys of an uploaded trace that hold its content (stored file), not log columns. */
    private static final Set<String> STORED_CONTENT_KEYS = Set.of("trace_data", "threadDump", "profiledTrace");

    private static final long MINUTE = 60_000L;
    private static final String[] SUM_COLUMNS = { "requestcount", "errorcount", "responsetime", "cputime", "satisfied", "tolerating",
            "frustrated", "warningcount", "fatalcount", "bytesin", "bytesout" };
    private static final String[] MIN_COLUMNS = { "minresponsetime", "minbytesin", "minbytesout" };
    private static final String[] MAX_COLUMNS = { "maxresponsetime", "maxbytesin", "maxbytesout" };
    /** the record / sum columns the readers of the metric log read, under the same name */
    private static final String[] LOG_COLUMNS = { "applicationid", "instanceid", "requestcount", "errorcount", "responsetime",
            "errorresponsetime", "minresponsetime", "maxresponsetime", "cputime", "bytesin", "bytesout", "satisfied", "tolerating",
            "frustrated", "fourxxcount", "fivexxcount" };

    /** schema.table -> its lower-case column names */
    private static final Map<String, Set<String>> TABLE_COLUMNS = new ConcurrentHashMap<>();

    /** Writes one metric upload; a record that cannot be stored is logged and skipped. */
    public void handleMetricData(Object data, Object context) {
        OperationContext ctx = (OperationContext) context;
        // Anything but a list is treated as an empty upload.
        List<?> records = data instanceof List ? (List<?>) data : new ArrayList<>();
        try (Connection conn = SQLQueryAPI.getConnection()) {
            long appId = applicationIdOf(conn, ctx);
            // Without an application the whole upload is dropped.
            if (appId <= 0) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Metric data of an unknown instance dropped: {0}", ctx);
                return;
            }
            Map<Long, Map<String, Object>> instanceTotals = new LinkedHashMap<>();
            Map<String, Map<String, Object>> dbTotals = new LinkedHashMap<>();
            Map<Long, Map<String, Object>> instanceLog = new LinkedHashMap<>();
            JSONArray logRows = new JSONArray();
            for (Object each : records) {
                if (!(each instanceof Map)) {
                    continue;
                }
                Map<?, ?> record = (Map<?, ?>) each;
                try {
                    // One failing record (e.g. a missing name, which throws) is skipped; the
                    // others are still stored. A record fails before its totals are added, since
                    // insertRow comes first.
                    storeMetricRecord(conn, appId, ctx, record, instanceTotals, dbTotals, instanceLog, logRows);
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.WARNING, "Unable to store metric record " + record + " of " + ctx, e);
                }
            }
            // The totals are inserted only after every record is processed, so each row holds the
            // whole upload's sum for its minute or operation.
            for (Map<String, Object> row : instanceTotals.values()) {
                insertRow(conn, table(APMDataTableType.INS_APDEX_DATA, appId), row);
            }
            for (Map<String, Object> row : dbTotals.values()) {
                insertRow(conn, table(APMDataTableType.INS_DB_TIME_DATA, appId), row);
            }
            if (InsightUtilApi.isAppLogsEnabled()) {
                // Instance rows are added last, after all records of the upload have been summed
                // into them.
                for (Map<String, Object> row : instanceLog.values()) {
                    logRows.add(metricLogRow(row, "Instances", null, null));
                }
                InsightUtilApi.insertDataToAppLogs(METRIC_LOG_TYPE, logRows);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to store the metric data of " + ctx, e);
        }
    }

    private void storeMetricRecord(Connection conn, long appId, OperationContext ctx, Map<?, ?> record,
            Map<Long, Map<String, Object>> instanceTotals, Map<String, Map<String, Object>> dbTotals, Map<Long, Map<String, Object>> instanceLog,
            JSONArray logRows) throws SQLException {
        // Case-insensitive; a missing or empty type becomes "" and falls to the default branch.
        String type = StringUtils.isEmptyString(str(record.get("type"))) ? "" : str(record.get("type")).toLowerCase(Locale.ROOT);
        Map<String, Object> row = baseRow(appId, ctx, record);
        // baseRow always puts a long here.
        long minute = (Long) row.get("collectiontime");
        boolean bg = StringUtils.getAsBoolean(record.get("bg"));
        switch (type) {
        case "txn": {
            long txnId = transactionId(conn, appId, str(record.get("name")), bg);
            row.put("transactionid", txnId);
            insertRow(conn, table(bg ? APMDataTableType.BGT_TIME_DATA : APMDataTableType.WT_APDEX_DATA, appId), row);
            if (!bg) { // the instance's apdex figures are those of its web transactions
                // Two separate maps: both get the same sums, but only instanceLog also takes the
                // 4xx / 5xx counts, which belong to the log row alone.
                addTotals(instanceTotals.computeIfAbsent(minute, m -> totalsRow(appId, ctx, m)), row);
                addTotals(instanceLog.computeIfAbsent(minute, m -> totalsRow(appId, ctx, m)), row);
            }
            logRows.add(metricLogRow(row, bg ? "BG_TRANSACTION" : "TRANSACTIONS", txnId, str(record.get("name"))));
            // Trailing ';' are stripped so the last element is a real application id: "1a;2b;" →
            // "1a;2b", parentapp "2b". Without any ';', lastIndexOf gives -1 and parentapp is the
            // whole path.
            String path = record.get("path") == null ? "" : str(record.get("path")).replaceAll(";+$", "");
            if (!path.isEmpty()) {
                JSONObject pathRow = metricLogRow(row, "PATH", txnId, str(record.get("name")));
                pathRow.put("path", path);
                pathRow.put("parentapp", path.substring(path.lastIndexOf(';') + 1));
                pathRow.put("isasync", StringUtils.getAsBoolean(record.get("isasync")));
                logRows.add(pathRow);
            }
            break;
        }
        case "db": {
            long operationId = operationId(conn, appId, str(record.get("operation")), str(record.get("table")),
                    str(record.get("component")), str(record.get("host")), record.get("port"));
            row.put("operationid", operationId);
            putCallingTransaction(conn, appId, record, row, bg);
            insertRow(conn, table(APMDataTableType.DBO_TIME_DATA, appId), row);
            String tableName = str(record.get("table"));
            // The name reads "SELECT - orders", or just "SELECT" without a table.
            logRows.add(metricLogRow(row, APMDataTableType.DBO_TIME_DATA.name(), operationId, str(record.get("operation")).toUpperCase(Locale.ROOT)
                    + (StringUtils.isEmptyString(tableName) ? "" : " - " + tableName)));
            // One total per operation and minute, summed over every calling transaction of this
            // upload.
            Map<String, Object> total = dbTotals.computeIfAbsent(minute + "_" + operationId, k -> {
                Map<String, Object> t = totalsRow(appId, ctx, minute);
                t.put("operationid", operationId);
                return t;
            });
            addTotals(total, row);
            break;
        }
        case "component": {
            long componentId = componentId(conn, appId, str(record.get("name")), str(record.get("host")), record.get("port"),
                    StringUtils.getAsBoolean(record.get("external")));
            row.put("componentid", componentId);
            putCallingTransaction(conn, appId, record, row, bg);
            insertRow(conn, table(APMDataTableType.COMPONENTDETAILS_DATA, appId), row);
            logRows.add(metricLogRow(row, "COMPONENT", componentId, str(record.get("name"))));
            break;
        }
        case "exception": {
            if (record.get("httpcode") != null) {
                // An http error is stored with the status code itself as exceptionid and httpcode
                // 1. A named exception gets the APM_EXCEPTION id and httpcode 0.
                long code = StringUtils.getAsLong(record.get("httpcode"));
                row.put("exceptionid", code);
                row.put("httpcode", 1);
                if (code >= 400 && code < 600) {
                    // Only 400–599 are counted, and only into the instance's log row, not into
                    // INS_APDEX_DATA. Merge adds to a count an earlier record of the same minute
                    // left.
                    instanceLog.computeIfAbsent(minute, m -> totalsRow(appId, ctx, m)).merge(code < 500 ? "fourxxcount" : "fivexxcount",
                            StringUtils.getAsLong(record.get("errorcount"), 0L), (a, b) -> (Long) a + (Long) b);
                }
            } else {
                row.put("exceptionid", exceptionId(conn, appId, str(record.get("name"))));
                row.put("httpcode", 0);
            }
            putCallingTransaction(conn, appId, record, row, bg);
            insertRow(conn, table(APMDataTableType.ERRORS_RAW, appId), row);
            // Sent one row at a time to its own log type, not with the metric log rows.
            if (InsightUtilApi.isAppLogsEnabled()) { // the exception log, which the exception / error lists read with app logs on
                String txn = str(record.get("txn"));
                JSONObject excRow = new JSONObject();
                for (String c : new String[] { "applicationid", "instanceid", "transactionid", "collectiontime", "exceptionid" }) {
                    excRow.put(c, row.get(c));
                }
                excRow.put("_zl_timestamp", minute);
                // Both "orders" and "/orders" give "transaction/http//orders" (or
                // "transaction/bckgrnd//orders" for a background one). No txn gives null.
                excRow.put("transactionname", StringUtils.isEmptyString(txn) ? null : (bg ? "transaction/bckgrnd/" : "transaction/http/") + (txn.startsWith("/") ? "" : "/") + txn); // all-traces form (TxnInfoProcessor)
                excRow.put("exacttransactionname", txn);
                excRow.put("exceptionname", record.get("httpcode") != null ? String.valueOf(row.get("exceptionid")) : str(record.get("name")));
                excRow.put("exceptioncount", StringUtils.getAsLong(record.get("errorcount"), 0L));
                excRow.put("ishttperror", row.get("httpcode"));
                excRow.put("httpstatuscode", record.get("httpcode") != null ? row.get("exceptionid") : null);
                excRow.put("iserrortrace", 0);
                JSONArray excRows = new JSONArray();
                excRows.add(excRow);
                InsightUtilApi.insertDataToAppLogs(EXCEPTION_LOG_TYPE, excRows);
            }
            break;
        }
        case "param": {
            long parameterId = parameterId(conn, appId, str(record.get("name")), record.get("paramtype"));
            row.put("parameterkey", parameterId);
            insertRow(conn, table(APMDataTableType.INS_PARAM_DATA, appId), row);
            JSONObject paramRow = metricLogRow(row, ResourceType.APPPARAM.name(), parameterId, str(record.get("name")));
            // Parameter log rows carry the record's paramcount and paramvalue under their log
            // names.
            paramRow.put("valuecount", row.get("paramcount"));
            paramRow.put("totalvalue", row.get("paramvalue"));
            logRows.add(paramRow);
            break;
        }
        case "jvm":
            insertRow(conn, table(APMDataTableType.JVM_METRIC_DATA, appId), row);
            break;
        case "gc":
            insertRow(conn, table(APMDataTableType.JVM_GC_DATA, appId), row);
            break;
        case "memory": {
            if (record.get("pool") != null) {
                row.put("poolid", MetricConstants.MemoryPool.getValueForPoolName(str(record.get("pool"))));
            }
            insertRow(conn, table(APMDataTableType.JVM_MEMORY_METRIC_DATA, appId), row);
            break;
        }
        case "dlt":
            insertRow(conn, table(APMDataTableType.JVM_DLT_DATA, appId), row);
            break;
        default:
            APMInsightLogger.getLogger().log(Level.FINE, "Metric record of unknown type skipped: {0}", record);
        }
    }

    /** Writes one trace upload: each trace as a trace log row, a TRACE_INFO_META row and a stored file. */
    public void handleTraceData(Object data, Object context) {
        // -1: no forced trace type.
        storeTraces((OperationContext) context, data, -1);
    }

    /**
     * Writes one thread profiler upload (type 1: thread profiles), stored like traces with trace type
     * "thread profile".
     */
    public void handleProfilerData(Object data, Object context, int type) {
        // Only type 1 is stored.
        if (type != 1) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Profiler data of unknown type {0} dropped", type);
            return;
        }
        storeTraces((OperationContext) context, data, TRACE_TYPE_THREAD_PROFILE);
    }

    @SuppressWarnings("unchecked")
    private void storeTraces(OperationContext ctx, Object data, int forcedTraceType) {
        List<?> traces = data instanceof List ? (List<?>) data : new ArrayList<>();
        // An empty upload returns before a connection is opened.
        if (traces.isEmpty()) {
            return;
        }
        try (Connection conn = SQLQueryAPI.getConnection()) {
            long appId = applicationIdOf(conn, ctx);
            if (appId <= 0) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Traces of an unknown instance dropped: {0}", ctx);
                return;
            }
            String appName = applicationName(conn, appId);
            JSONArray logRows = new JSONArray();
            for (Object each : traces) {
                if (!(each instanceof Map)) {
                    continue;
                }
                Map<?, ?> trace = (Map<?, ?>) each;
                try {
                    long ct = StringUtils.getAsLong(trace.get("collectiontime"));
                    // Falls back to the report's end time and, unlike metric records, is not
                    // floored to the minute.
                    ct = ct > 0 ? ct : ctx.getEndTime();
                    String txnName = str(trace.get("transactionname"));
                    boolean bg = StringUtils.getAsBoolean(trace.get("bg"));
                    // a thread profile belongs to no transaction: transactionid -1 (as logs.get.thread.profiles reads it)
                    long txnId = forcedTraceType == TRACE_TYPE_THREAD_PROFILE ? -1L : transactionId(conn, appId, txnName, bg);
                    // instance_transaction_time, e.g. 12_345_60000. The stored file name uses the
                    // same three parts.
                    String traceInfoId = ctx.getInstanceId() + "_" + txnId + "_" + ct;
                    boolean error = StringUtils.getAsBoolean(trace.get("iserrortrace"));
                    // A forced type (thread profile) wins. -1 means slow or error, decided by
                    // iserrortrace.
                    int traceType = forcedTraceType >= 0 ? forcedTraceType : (error ? TRACE_TYPE_ERROR : TRACE_TYPE_SLOW);

                    JSONObject logRow = new JSONObject();
                    for (Map.Entry<?, ?> e : trace.entrySet()) {
                        if (!STORED_CONTENT_KEYS.contains(String.valueOf(e.getKey()))) { // kept in the stored file only
                            logRow.put(String.valueOf(e.getKey()), e.getValue());
                        }
                    }
                    // Written after the copy, so these server values replace any the agent sent
                    // under the same keys.
                    logRow.put("applicationid", appId);
                    logRow.put("applicationname", appName);
                    logRow.put("instanceid", ctx.getInstanceId());
                    logRow.put("transactionid", txnId);
                    logRow.put("collectiontime", ct);
                    logRow.put("datacollectiontime", ct);
                    logRow.put("_zl_timestamp", ct);
                    // An agent-sent traceid is kept; the meta row takes whichever id ends up here.
                    logRow.putIfAbsent("traceid", traceInfoId);
                    // the numeric flags of the trace table hold 1 / 0
                    logRow.put("iserrortrace", error ? 1 : 0);
                    if (trace.get("ishttperror") != null) {
                        logRow.put("ishttperror", StringUtils.getAsBoolean(trace.get("ishttperror")) ? 1 : 0);
                    }
                    if (traceType == TRACE_TYPE_THREAD_PROFILE) {
                        logRow.putIfAbsent("childtype", "threadprofile");
                    }
                    // The log row is collected before the file and meta row are written, so a
                    // trace that fails after this point still gets its log row.
                    logRows.add(logRow);

                    String filePath = storeTraceFile(ctx.getInstanceId(), txnId, ct, trace);
                    Map<String, Object> meta = new LinkedHashMap<>();
                    meta.put("applicationid", appId);
                    meta.put("instanceid", ctx.getInstanceId());
                    meta.put("transactionid", txnId);
                    meta.put("collectiontime", ct);
                    // traceinfoid is a generated column (instance_transaction_time, = traceInfoId)
                    meta.put("traceid", logRow.get("traceid"));
                    meta.put("tracetype", traceType);
                    meta.put("transactionname", txnName);
                    meta.put("url", trace.get("exacttransactionname") != null ? trace.get("exacttransactionname") : txnName);
                    meta.put("responsetime", trace.get("responsetime"));
                    meta.put("cputime", trace.get("cputime"));
                    meta.put("sqltime", trace.get("sqltime"));
                    meta.put("exccount", trace.get("exceptioncount"));
                    meta.put("sqlcount", trace.get("sqlcount"));
                    meta.put("extcompcount", trace.get("externalcomponentcount"));
                    meta.put("distributedtracecount", trace.get("distributedtracecount"));
                    meta.put("httpcode", trace.get("httpstatuscode"));
                    meta.put("bytesin", trace.get("bytesin"));
                    meta.put("bytesout", trace.get("bytesout"));
                    meta.put("memalloc", trace.get("memoryallocated"));
                    meta.put("threadname", trace.get("threadname"));
                    meta.put("threadid", trace.get("threadid"));
                    meta.put("params", trace.get("parameters"));
                    meta.put("exceptionids", exceptionIds(conn, appId, trace.get("exceptions")));
                    meta.put("operationids", operationIds(conn, appId, trace.get("operations")));
                    // Block "0" is the directory storeTraceFile writes under.
                    meta.put("blockid", "0");
                    meta.put("filepath", filePath);
                    // Null values are left out of the insert rather than written as NULL.
                    meta.values().removeIf(v -> v == null);
                    insertRow(conn, APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, appId), meta);
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.WARNING, "Unable to store trace of " + ctx, e);
                }
            }
            if (!logRows.isEmpty()) {
                // Written regardless of the app-logs setting, unlike the metric log.
                ApplogsQueryAPI.insertLogs(TRACE_LOG_TYPE, logRows);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to store the traces of " + ctx, e);
        }
    }

    /**
     * Writes one memory-leak upload: a list of object-growth rows (objectid, elementscount, ...) for
     * the memory-leak log, each stamped with the instance, its application and the time.
     */
    @SuppressWarnings("unchecked")
    public void handleMemoryLeakData(Object payload, OperationContext context) {
        // Either a list of rows, or a map whose "data" is that list; anything else is empty.
        List<?> rows = payload instanceof List ? (List<?>) payload
                : payload instanceof Map && ((Map<?, ?>) payload).get("data") instanceof List ? (List<?>) ((Map<?, ?>) payload).get("data")
                : new ArrayList<>();
        try (Connection conn = SQLQueryAPI.getConnection()) {
            long appId = applicationIdOf(conn, context);
            if (appId <= 0) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Memory leak data of an unknown instance dropped: {0}", context);
                return;
            }
            JSONArray logRows = new JSONArray();
            for (Object each : rows) {
                if (!(each instanceof Map)) {
                    continue;
                }
                JSONObject row = new JSONObject();
                // Copied, so the uploaded map is not changed. The server fields below replace any
                // uploaded ones.
                row.putAll((Map<?, ?>) each);
                long ct = StringUtils.getAsLong(row.get("datacollectiontime"));
                ct = ct > 0 ? ct : context.getEndTime();
                row.put("applicationid", appId);
                row.put("instanceid", context.getInstanceId());
                row.put("datacollectiontime", ct);
                row.put("_zl_timestamp", ct);
                logRows.add(row);
            }
            if (!logRows.isEmpty()) {
                ApplogsQueryAPI.insertLogs(MEMORY_LEAK_LOG_TYPE, logRows);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to store the memory leak data of " + context, e);
        }
    }

    /**
     * Counts a data request of an instance in the minute of time under the key (per account and
     * minute): the total in "&lt;key&gt;_&lt;user&gt;_&lt;minute&gt;", the instance's own count in the map
     * "&lt;key&gt;_&lt;user&gt;_&lt;minute&gt;_INSTANCES". Both expire after five minutes.
     */
    public static void incrementDataRequestCount(String key, long instanceId, long time) {
        // Floored to its minute: 125,000 → 120,000.
        long minute = (time / MINUTE) * MINUTE;
        String countKey = APMInsightCacheAPI.getCacheKeyWithId(APMInsightCacheAPI.getCacheKeyWithUserId(key), minute);
        APMInsightCacheAPI.incrementValue(countKey);
        // The 300 s expiry is reset on each request, so the key lives five minutes after the last
        // request of that minute.
        APMInsightCacheAPI.setExpire(countKey, 5 * 60);
        String instancesKey = countKey + "_INSTANCES";
        Map<String, String> perInstance = APMInsightCacheAPI.getMap(instancesKey);
        long current = perInstance == null ? 0 : StringUtils.getAsLong(perInstance.get(String.valueOf(instanceId)));
        // A stored negative count is treated as 0.
        APMInsightCacheAPI.addToMap(instancesKey, String.valueOf(instanceId), String.valueOf(Math.max(current, 0) + 1));
        APMInsightCacheAPI.setExpire(instancesKey, 5 * 60);
    }

    // ---- rows

    private static Map<String, Object> baseRow(long appId, OperationContext ctx, Map<?, ?> record) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : record.entrySet()) {
            // Keys are lower-cased here so they match column names and the lower-case lookups
            // below.
            row.put(String.valueOf(e.getKey()).toLowerCase(Locale.ROOT), e.getValue());
        }
        long ct = StringUtils.getAsLong(record.get("collectiontime"));
        // Floored to the start of its minute, e.g. 125,400 → 120,000. A missing or non-positive
        // collectiontime falls back to the report's start time, so every key of the totals maps
        // below is a whole minute.
        row.put("collectiontime", ((ct > 0 ? ct : ctx.getStartTime()) / MINUTE) * MINUTE);
        row.put("applicationid", appId);
        row.put("instanceid", ctx.getInstanceId());
        return row;
    }

    private static Map<String, Object> totalsRow(long appId, OperationContext ctx, long minute) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("applicationid", appId);
        row.put("instanceid", ctx.getInstanceId());
        row.put("collectiontime", minute);
        return row;
    }

    /** Sums the sum columns of row into total, and keeps the smallest minimum / largest maximum seen. */
    private static void addTotals(Map<String, Object> total, Map<String, Object> row) {
        // Each value is rounded before summing: 10.4 + 3.6 → 10 + 4 = 14. A column missing from
        // the record leaves the total unchanged.
        for (String c : SUM_COLUMNS) {
            if (row.get(c) != null) {
                total.put(c, StringUtils.getAsLong(total.get(c), 0L) + Math.round(StringUtils.getAsDouble(row.get(c))));
            }
        }
        for (String c : MIN_COLUMNS) {
            if (row.get(c) != null) {
                long v = Math.round(StringUtils.getAsDouble(row.get(c)));
                // The first value seen is taken as is; later ones only lower it. The max columns
                // below are handled the same way in reverse.
                total.put(c, total.get(c) == null ? v : Math.min(StringUtils.getAsLong(total.get(c)), v));
            }
        }
        for (String c : MAX_COLUMNS) {
            if (row.get(c) != null) {
                long v = Math.round(StringUtils.getAsDouble(row.get(c)));
                total.put(c, total.get(c) == null ? v : Math.max(StringUtils.getAsLong(total.get(c)), v));
            }
        }
    }

    /**
     * The s247metricsapmdata row of an entity's minute figures (row: a stored metric row or a sum row);
     * null values are left out when the row is written.
     */
    @SuppressWarnings("unchecked")
    private static JSONObject metricLogRow(Map<String, Object> row, String entityType, Object entityId, String entityName) {
        JSONObject log = new JSONObject();
        // Every log column is set, null when the row lacks it.
        for (String c : LOG_COLUMNS) {
            log.put(c, row.get(c));
        }
        // The warning and fatal counts go to the log under shorter names.
        log.put("warning", row.get("warningcount"));
        log.put("fatal", row.get("fatalcount"));
        log.put("entitytype", entityType);
        log.put("entityid", entityId);
        log.put("entityname", entityName);
        log.put("_zl_timestamp", row.get("collectiontime"));
        return log;
    }

    /**
     * The "_id_id_" list (trace_info_meta.exceptionids, matched as '%\_id\_%') of the exceptions a trace
     * names: its "exceptions" is {exception name: [occurrences]} (or that JSON text); "_" when none.
     */
    private static String exceptionIds(Connection conn, long appId, Object exceptions) throws SQLException {
        Object parsed = exceptions instanceof String ? JSONValue.parse((String) exceptions) : exceptions;
        // Starting with "_" and ending each id with "_" wraps every id in underscores, e.g. ids 7
        // and 9 → "_7_9_", so '%\_7\_%' matches 7 but not 17. No exceptions gives "_".
        StringBuilder ids = new StringBuilder("_");
        if (parsed instanceof Map) {
            for (Object name : ((Map<?, ?>) parsed).keySet()) {
                // Unknown exception names are created here. An empty name throws, which drops the
                // whole trace in storeTraces.
                ids.append(exceptionId(conn, appId, str(name))).append('_');
            }
        }
        return ids.toString();
    }

    /**
     * The "_id_id_" list (trace_info_meta.operationids, matched as '%\_id\_%') of the database operations a
     * trace names: its "operations" is a list of "OPERATION-table" (or that JSON text); "_" when none is known.
     */
    private static String operationIds(Connection conn, long appId, Object operations) throws SQLException {
        Object parsed = operations instanceof String ? JSONValue.parse((String) operations) : operations;
        StringBuilder ids = new StringBuilder("_");
        if (parsed instanceof List) {
            for (Object operation : (List<?>) parsed) {
                // Split at the first '-' only: "SELECT-order-items" → operation SELECT, table
                // "order-items". Without a '-' the table is "".
                String[] opAndTable = str(operation).split("-", 2);
                // Lookup only: unknown operations are not created and are left out. The component
                // id is not part of the match, so the same operation and table under any component
                // all match.
                Object id = firstValue(conn, "SELECT DBOPERATIONID FROM APM_DBOPERATION WHERE APPLICATIONID = ? AND OPERATIONNAME = ? AND TABLENAME = ?",
                        appId, opAndTable[0].toUpperCase(Locale.ROOT), opAndTable.length > 1 ? opAndTable[1] : "");
                if (id != null) {
                    ids.append(id).append('_');
                }
            }
        }
        return ids.toString();
    }

    private void putCallingTransaction(Connection conn, long appId, Map<?, ?> record, Map<String, Object> row, boolean bg) throws SQLException {
        String txn = str(record.get("txn"));
        // Without a calling transaction the id is 0. txntype is -1 for background, 0 for web.
        row.put("transactionid", StringUtils.isEmptyString(txn) ? 0L : transactionId(conn, appId, txn, bg));
        row.put("txntype", bg ? -1 : 0);
    }

    private static String table(DataTableType type, long appId) {
        return type.getLookupInfo(DataType.RAW, appId);
    }

    /**
     * Inserts the values of row whose keys name a column of table (case ignored); other keys are left
     * out. Booleans are stored as 1/0, maps and lists as JSON text.
     */
    static int insertRow(Connection conn, String table, Map<String, Object> row) throws SQLException {
        Set<String> columns = columnsOf(conn, table);
        List<String> names = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : row.entrySet()) {
            String column = e.getKey().toLowerCase(Locale.ROOT);
            // Matching is case-insensitive. The first key for a column wins, and keys that name no
            // column are dropped. Only column names read from the table itself reach the statement
            // text; values are bound as parameters.
            if (columns.contains(column) && !names.contains(column)) {
                names.add(column);
                values.add(sqlValue(e.getValue()));
            }
        }
        // No matching column: nothing is executed and 0 rows are reported.
        if (names.isEmpty()) {
            return 0;
        }
        StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (").append(String.join(", ", names)).append(") VALUES (");
        for (int i = 0; i < names.size(); i++) {
            sql.append(i == 0 ? "?" : ", ?");
        }
        sql.append(')');
        return execute(conn, sql.toString(), values.toArray());
    }

    private static Object sqlValue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Map || value instanceof List) {
            return JSONValue.toJSONString(value);
        }
        return value;
    }

    private static Set<String> columnsOf(Connection conn, String table) throws SQLException {
        // Keyed by catalog and table, so the same table name in another database is looked up
        // separately. Entries are never removed, so columns added after the first lookup are not
        // seen until restart.
        String key = conn.getCatalog() + "." + table;
        Set<String> columns = TABLE_COLUMNS.get(key);
        if (columns == null) {
            columns = new HashSet<>();
            // WHERE 1 = 0 returns no rows, only the result metadata with the column names.
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) {
                ResultSetMetaData md = rs.getMetaData();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    columns.add(md.getColumnName(i).toLowerCase(Locale.ROOT));
                }
            }
            TABLE_COLUMNS.put(key, columns);
        }
        return columns;
    }

    // ---- entities

    private static long applicationIdOf(Connection conn, OperationContext ctx) throws SQLException {
        // Only a positive cached id is reused. An unknown instance caches -1 and is looked up
        // again on the next call.
        if (ctx.getApplicationId() != null && ctx.getApplicationId() > 0) {
            return ctx.getApplicationId();
        }
        Object appId = firstValue(conn, "SELECT APPLICATIONID FROM APM_INSTANCE WHERE INSTANCEID = ?", ctx.getInstanceId());
        long id = appId == null ? -1 : StringUtils.getAsLong(appId);
        ctx.setApplicationId(id);
        return id;
    }

    private static String applicationName(Connection conn, long appId) throws SQLException {
        Object name = firstValue(conn, "SELECT APPLICATIONNAME FROM APM_APPLICATION WHERE APPLICATIONID = ?", appId);
        return name == null ? null : name.toString();
    }

    private static long transactionId(Connection conn, long appId, String name, boolean bg) throws SQLException {
        if (StringUtils.isEmptyString(name)) {
            throw new IllegalArgumentException("transaction without name");
        }
        // A web and a background transaction of the same name are separate entities.
        String type = bg ? "BGT" : "HTTP";
        return findOrCreate(conn, "SELECT TRANSACTIONID FROM APM_TRANSACTION WHERE APPLICATIONID = ? AND TRANSACTIONNAME = ? AND TYPE = ?",
                "INSERT INTO APM_TRANSACTION (APPLICATIONID, TRANSACTIONNAME, TYPE, CREATEDTIME) VALUES (?, ?, ?, ?)",
                new Object[] { appId, name, type }, new Object[] { appId, name, type, System.currentTimeMillis() });
    }

    private static long operationId(Connection conn, long appId, String operation, String tableName, String component, String host,
            Object port) throws SQLException {
        if (StringUtils.isEmptyString(operation)) {
            throw new IllegalArgumentException("database operation without name");
        }
        String op = operation.toUpperCase(Locale.ROOT);
        String tbl = tableName == null ? "" : tableName;
        // No component kind gives -1. A new one is created as not external.
        long componentId = StringUtils.isEmptyString(component) ? -1L : componentId(conn, appId, component, host, port, false);
        return findOrCreate(conn,
                "SELECT DBOPERATIONID FROM APM_DBOPERATION WHERE APPLICATIONID = ? AND OPERATIONNAME = ? AND TABLENAME = ? AND COMPONENTID = ?",
                "INSERT INTO APM_DBOPERATION (APPLICATIONID, OPERATIONNAME, TABLENAME, COMPONENTID, CREATEDTIME) VALUES (?, ?, ?, ?, ?)",
                new Object[] { appId, op, tbl, componentId }, new Object[] { appId, op, tbl, componentId, System.currentTimeMillis() });
    }

    private static long componentId(Connection conn, long appId, String name, String host, Object port, boolean external) throws SQLException {
        if (StringUtils.isEmptyString(name)) {
            throw new IllegalArgumentException("component without name");
        }
        String kind = name.toUpperCase(Locale.ROOT);
        String h = host == null ? "" : host;
        // No port gives -1, which is also what the instance mapping compares against.
        int p = port == null ? -1 : StringUtils.getAsLong(port).intValue();
        long id = findOrCreate(conn, "SELECT COMPONENTID FROM APM_COMPONENT WHERE APPLICATIONID = ? AND COMPONENTNAME = ? AND HOST = ? AND PORT = ?",
                "INSERT INTO APM_COMPONENT (APPLICATIONID, COMPONENTNAME, HOST, PORT, ISEXTERNAL, CREATEDTIME) VALUES (?, ?, ?, ?, ?, ?)",
                new Object[] { appId, kind, h, p }, new Object[] { appId, kind, h, p, external ? 1 : 0, System.currentTimeMillis() });
        // at the host and port of a known instance, the flow and service maps draw the call into that instance's application
        execute(conn, "UPDATE APM_COMPONENT SET MAPPEDINSTANCEID = COALESCE((SELECT MIN(INSTANCEID) FROM APM_INSTANCE WHERE HOST = ? AND PORT = ?), -1) WHERE COMPONENTID = ?",
                h, p, id);
        return id;
    }

    private static long exceptionId(Connection conn, long appId, String name) throws SQLException {
        if (StringUtils.isEmptyString(name)) {
            throw new IllegalArgumentException("exception without name");
        }
        return findOrCreate(conn, "SELECT EXCEPTIONID FROM APM_EXCEPTION WHERE APPLICATIONID = ? AND EXCEPTIONNAME = ?",
                "INSERT INTO APM_EXCEPTION (APPLICATIONID, EXCEPTIONNAME, CREATEDTIME) VALUES (?, ?, ?)",
                new Object[] { appId, name }, new Object[] { appId, name, System.currentTimeMillis() });
    }

    private static long parameterId(Connection conn, long appId, String name, Object paramType) throws SQLException {
        if (StringUtils.isEmptyString(name)) {
            throw new IllegalArgumentException("parameter without name");
        }
        // Defaults to 1 (sum). The type is used only when the parameter is created; an existing
        // parameter keeps its type.
        int type = paramType == null ? 1 : StringUtils.getAsLong(paramType).intValue();
        return findOrCreate(conn, "SELECT PARAMETERID FROM APM_APP_PARAMETER WHERE APPLICATIONID = ? AND PARAMETERNAME = ?",
                "INSERT INTO APM_APP_PARAMETER (APPLICATIONID, PARAMETERNAME, PARAMETERTYPE, CREATEDTIME) VALUES (?, ?, ?, ?)",
                new Object[] { appId, name }, new Object[] { appId, name, type, System.currentTimeMillis() });
    }

    /** The id the select finds, else the id the insert gave (the entity id sequence's last value). */
    private static synchronized long findOrCreate(Connection conn, String select, String insert, Object[] selectParams, Object[] insertParams)
            throws SQLException {
        Object id = firstValue(conn, select, selectParams);
        if (id != null) {
            return StringUtils.getAsLong(id);
        }
        execute(conn, insert, insertParams);
        // The new id is read back as the last value of APM_ID_SEQ, so every entity insert above
        // must draw its id from that sequence on this connection.
        return StringUtils.getAsLong(firstValue(conn, "SELECT PREVIOUS VALUE FOR APM_ID_SEQ"));
    }

    private static int execute(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        }
    }

    private static Object firstValue(Connection conn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /**
     * Stores the trace's content (its "trace_data" list, else the trace as a one-element JSON array) in the trace store (TransactionTraceFileAPI's
     * layout: block "0", TRACE_DIR_FMT(collection time)/&lt;instance&gt;_&lt;transaction&gt;_&lt;time&gt;.json) and
     * returns that file path.
     */
    private static String storeTraceFile(long instanceId, long txnId, long ct, Map<?, ?> trace) throws Exception {
        String filePath = APMInsightConstants.TRACE_DIR_FMT.format(new Date(ct)) + File.separator + instanceId + "_" + txnId + "_" + ct + ".json";
        String root = SQLQueryAPI.getProperty("trace.store.dir");
        if (StringUtils.isEmptyString(root)) {
            // Without a configured store directory, files go under the JVM temp directory.
            root = System.getProperty("java.io.tmpdir") + File.separator + "apminsight-store";
        }
        // Under <root>/0/, matching blockid "0" of the meta row.
        Path file = Paths.get(root, "0", filePath);
        Files.createDirectories(file.getParent());
        // a transaction trace carries its content as "trace_data": the list TracesDataHelper.getTraceDetails reads
        // ([spans, sqls, slowest components, components breakup, stack trace, http args, ...]); a profile is stored whole
        Object content = trace.get("trace_data") instanceof List ? trace.get("trace_data") : new JSONArray();
        // Without a "trace_data" list, the whole trace is stored, including its log keys.
        if (!(trace.get("trace_data") instanceof List)) {
            ((JSONArray) content).add(trace);
        }
        // Files.write replaces an existing file of the same path.
        Files.write(file, JSONValue.toJSONString(content).getBytes(StandardCharsets.UTF_8));
        return filePath;
    }

    private static String str(Object value) {
        return value == null ? null : value.toString();
    }
}
