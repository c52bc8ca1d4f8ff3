package com.me.apminsight.client.api.graphs;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.metric.MetricConstants;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

/**
 * Time series of the JVM graphs, read from the JVM metric tables (JVM_METRIC_DATA, JVM_GC_DATA,
 * JVM_MEMORY_METRIC_DATA) of the request's instances (the scope instance, else the sub resources or
 * the application's instances) over its time pair. Points are keyed by the bucket start formatted
 * like the other graph data (I18NHandlerApi.getISOFormatter()), one bucket per render interval.
 * Gauges (cpu, memory, threads, classes) are summed over the instances of a minute (cpu averaged) and
 * averaged over the minutes of a bucket; counters (collections, times) are summed. Memory is in MB.
 */
public class JVMGraphsDataHelper {

    /**
     * Bytes per MB: 268435456 bytes shows as 256.0.
     */
    private static final double MB = 1024d * 1024d;

    private JVMGraphsDataHelper() {
    }

    /** Average cpu usage (percent) of the instances. */
    public static Map<String, Double> getJvmCpuUtil(RequestInfo requestInfo) throws Exception {
        // Cpu is averaged over the instances of a minute, then over the minutes of a bucket.
        // series returns one map per inner value, so get(0) is the only one.
        return series(requestInfo, APMDataTableType.JVM_METRIC_DATA, "AVG(cpuutil)", "AVG(v)", "", Collections.emptyList()).get(0);
    }

    /** Heap split-up at the last poll of the window, in MB: used and free (committed minus used) heap. */
    public static Map<String, Double> getJvmRuntimeMemoryInfo(RequestInfo requestInfo) throws Exception {
        Map<String, Double> split = new LinkedHashMap<>();
        List<Long> instances = instanceIds(requestInfo);
        if (instances.isEmpty()) {
            return split;
        }
        String table = APMDataTableType.JVM_METRIC_DATA.getLookupInfo(DataType.RAW, requestInfo.getApplicationId());
        String in = placeholders(instances.size());
        // Each instance's own latest poll in the window is taken, and those are summed. Instances
        // that poll at different moments are all counted.
        String sql = "SELECT SUM(heapused), SUM(heapcommitted) FROM " + table + " t WHERE instanceid IN (" + in
                + ") AND collectiontime = (SELECT MAX(collectiontime) FROM " + table + " m WHERE m.instanceid = t.instanceid AND m.collectiontime BETWEEN ? AND ?)";
        // Instance ids come before the window bounds, matching the placeholder order in the SQL.
        List<Object> params = new ArrayList<>(instances);
        params.add(requestInfo.getTimePair()[0]);
        params.add(requestInfo.getTimePair()[1]);
        try (Connection conn = SQLQueryAPI.getConnection(); PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
            // SUM over no rows gives one row of NULLs. Checking column 1 leaves the split empty
            // instead of showing 0 MB.
            if (rs.next() && rs.getObject(1) != null) {
                double used = rs.getDouble(1);
                double committed = rs.getDouble(2);
                split.put("Used", round(used / MB));
                // Free is never negative; committed below used shows 0.
                split.put("Free", round(Math.max(committed - used, 0) / MB));
            }
        }
        return split;
    }

    /** Time spent by the JIT compiler (ms) in each bucket. */
    public static Map<String, Double> getJitCompilerTime(RequestInfo requestInfo) throws Exception {
        return series(requestInfo, APMDataTableType.JVM_METRIC_DATA, "SUM(jitcompiletime)", "SUM(v)", "", Collections.emptyList()).get(0);
    }

    /** Loaded and unloaded classes (GraphInterface.CLASS_SERIES order). */
    public static List<Map<String, Double>> getClassesInfo(RequestInfo requestInfo) throws Exception {
        // Gauges, so each bucket holds the average over its minutes.
        return series(requestInfo, APMDataTableType.JVM_METRIC_DATA, "SUM(classesloaded), SUM(classesunloaded)", "AVG(v), AVG(v2)", "",
                Collections.emptyList());
    }

    /** Live, daemon, peak and sleeping (waiting or timed waiting) threads (GraphInterface.THREAD_APP_SERIES order). */
    public static List<Map<String, Double>> getLiveandDaemonThreads(RequestInfo requestInfo) throws Exception {
        return series(requestInfo, APMDataTableType.JVM_METRIC_DATA,
                "SUM(threadcount), SUM(daemonthreadcount), SUM(peakthreadcount), SUM(waitingthreads + timedwaitingthreads)",
                "AVG(v), AVG(v2), AVG(v3), AVG(v4)", "", Collections.emptyList());
    }

    /** Cpu time and user time of the JVM's threads (ms, GraphInterface.THREAD_DEV_SERIES order). */
    public static List<Map<String, Double>> getCpuandUserTime(RequestInfo requestInfo) throws Exception {
        // Counters, so each bucket holds the sum over its minutes.
        return series(requestInfo, APMDataTableType.JVM_METRIC_DATA, "SUM(threadcputime), SUM(threadusertime)", "SUM(v), SUM(v2)", "",
                Collections.emptyList());
    }

    /** {"series_names": heap pool names, "graph_data": used MB of each pool}. */
    public static Map<String, List> getHeapMemoryDetails(RequestInfo requestInfo) throws Exception {
        // isheap is 1 for heap pools and 0 for non-heap pools.
        return poolDetails(requestInfo, 1);
    }

    /** {"series_names": non-heap pool names, "graph_data": used MB of each pool}. */
    public static Map<String, List> getNonHeapMemoryDetails(RequestInfo requestInfo) throws Exception {
        return poolDetails(requestInfo, 0);
    }

    /** Collections of the named garbage collector, per instance name. */
    public static Map<String, HashMap<String, Double>> getObjCollectionCount(String gcToLoad, RequestInfo requestInfo) throws Exception {
        return perInstance(requestInfo, "collectioncount", gcToLoad);
    }

    /** Collection time (ms) of the named garbage collector, per instance name. */
    public static Map<String, HashMap<String, Double>> getObjCollectionTime(String gcToLoad, RequestInfo requestInfo) throws Exception {
        return perInstance(requestInfo, "collectiontimems", gcToLoad);
    }

    /** Collections of all garbage collectors together, per instance name. */
    public static Map<String, HashMap<String, Double>> getOverallObjCollectionCount(RequestInfo requestInfo) throws Exception {
        return perInstance(requestInfo, "collectioncount", null);
    }

    /** Collection time (ms) of all garbage collectors together, per instance name. */
    public static Map<String, HashMap<String, Double>> getOverallObjCollectionTime(RequestInfo requestInfo) throws Exception {
        return perInstance(requestInfo, "collectiontimems", null);
    }

    /**
     * The series of the map as a list, their names written into names (same order, sorted by name);
     * names must have room for every series.
     */
    public static List<Map<String, Double>> getMapList(Map<String, HashMap<String, Double>> dataMap, String[] names) {
        List<Map<String, Double>> list = new ArrayList<>();
        int i = 0;
        // The TreeMap sorts by name, so names and list come out in the same order.
        for (Map.Entry<String, HashMap<String, Double>> entry : new TreeMap<>(dataMap).entrySet()) {
            // A series past the end of names is still listed, without a name.
            if (i < names.length) {
                names[i] = entry.getKey();
            }
            list.add(entry.getValue());
            i++;
        }
        return list;
    }

    // ---- queries

    private static Map<String, List> poolDetails(RequestInfo requestInfo, int heap) throws Exception {
        Map<String, List> result = new HashMap<>();
        List<String> names = new ArrayList<>();
        List<Map<String, Double>> data = new ArrayList<>();
        result.put("series_names", names);
        result.put("graph_data", data);
        List<Long> instances = instanceIds(requestInfo);
        if (instances.isEmpty()) {
            return result;
        }
        long bucket = bucketMillis(requestInfo);
        String table = APMDataTableType.JVM_MEMORY_METRIC_DATA.getLookupInfo(DataType.RAW, requestInfo.getApplicationId());
        // The inner query sums used over the instances per pool and minute; the outer query
        // averages those per bucket. FLOOR(t / b) * b is the bucket start: with b = 300000 (5
        // minutes), 10:07 falls in the 10:05 bucket.
        String sql = "SELECT poolid, FLOOR(collectiontime / ?) * ? AS bucket, AVG(v) FROM (SELECT poolid, collectiontime, SUM(used) AS v FROM "
                + table + " WHERE isheap = ? AND instanceid IN (" + placeholders(instances.size())
                + ") AND collectiontime BETWEEN ? AND ? GROUP BY poolid, collectiontime) s GROUP BY poolid, bucket ORDER BY poolid, bucket";
        List<Object> params = new ArrayList<>();
        // Bound in SQL order: the bucket twice, isheap, the instance ids, then window start and
        // end.
        params.add(bucket);
        params.add(bucket);
        params.add(heap);
        params.addAll(instances);
        params.add(requestInfo.getTimePair()[0]);
        params.add(requestInfo.getTimePair()[1]);
        SimpleDateFormat format = I18NHandlerApi.getISOFormatter();
        Map<String, Map<String, Double>> byPool = new LinkedHashMap<>();
        try (Connection conn = SQLQueryAPI.getConnection(); PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String pool = MetricConstants.MemoryPool.getPoolNameForValue(rs.getInt(1));
                // The bucket start is formatted like the other graph data so that the time keys
                // line up.
                byPool.computeIfAbsent(pool, p -> new HashMap<>()).put(format.format(rs.getLong(2)), round(rs.getDouble(3) / MB));
            }
        }
        for (Map.Entry<String, Map<String, Double>> e : byPool.entrySet()) {
            names.add(e.getKey());
            data.add(e.getValue());
        }
        return result;
    }

    private static Map<String, HashMap<String, Double>> perInstance(RequestInfo requestInfo, String column, String gcName) throws Exception {
        Map<String, HashMap<String, Double>> result = new LinkedHashMap<>();
        List<Long> instances = instanceIds(requestInfo);
        if (instances.isEmpty()) {
            return result;
        }
        long bucket = bucketMillis(requestInfo);
        String table = APMDataTableType.JVM_GC_DATA.getLookupInfo(DataType.RAW, requestInfo.getApplicationId());
        // Counters are summed per instance and bucket. An instance without an APM_INSTANCE row is
        // keyed by its id.
        String sql = "SELECT g.instanceid, i.INSTANCENAME, FLOOR(g.collectiontime / ?) * ? AS bucket, SUM(g." + column + ") FROM " + table
                + " g LEFT JOIN APM_INSTANCE i ON i.INSTANCEID = g.instanceid WHERE g.instanceid IN (" + placeholders(instances.size())
                + ") AND g.collectiontime BETWEEN ? AND ?" + (gcName != null ? " AND g.gcname = ?" : "")
                + " GROUP BY g.instanceid, i.INSTANCENAME, bucket ORDER BY bucket";
        List<Object> params = new ArrayList<>();
        params.add(bucket);
        params.add(bucket);
        params.addAll(instances);
        params.add(requestInfo.getTimePair()[0]);
        params.add(requestInfo.getTimePair()[1]);
        // The gc name's placeholder is last in the SQL, so it is bound last.
        if (gcName != null) {
            params.add(gcName);
        }
        SimpleDateFormat format = I18NHandlerApi.getISOFormatter();
        try (Connection conn = SQLQueryAPI.getConnection(); PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String name = rs.getString(2) != null ? rs.getString(2) : String.valueOf(rs.getLong(1));
                result.computeIfAbsent(name, n -> new HashMap<>()).put(format.format(rs.getLong(3)), rs.getDouble(4));
            }
        }
        return result;
    }

    /**
     * One map per value of innerValues (comma separated aggregate expressions over the rows of one
     * minute, named v, v2, v3 ...), each bucket holding outerValues' aggregate of them.
     */
    private static List<Map<String, Double>> series(RequestInfo requestInfo, DataTableType type, String innerValues, String outerValues,
            String extraCondition, List<Object> extraParams) throws Exception {
        // Splits only on commas outside parentheses. "SUM(a), SUM(b)" gives two expressions, while
        // a comma inside one function call stays in place.
        String[] inner = innerValues.split(",\\s*(?![^()]*\\))");
        List<Map<String, Double>> result = new ArrayList<>();
        for (int i = 0; i < inner.length; i++) {
            result.add(new HashMap<>());
        }
        List<Long> instances = instanceIds(requestInfo);
        if (instances.isEmpty()) {
            return result;
        }
        StringBuilder innerSelect = new StringBuilder();
        for (int i = 0; i < inner.length; i++) {
            // outerValues refers to these aliases: v for the first, then v2, v3 and so on.
            innerSelect.append(", ").append(inner[i]).append(" AS v").append(i == 0 ? "" : String.valueOf(i + 1));
        }
        long bucket = bucketMillis(requestInfo);
        String table = type.getLookupInfo(DataType.RAW, requestInfo.getApplicationId());
        String sql = "SELECT FLOOR(collectiontime / ?) * ? AS bucket, " + outerValues + " FROM (SELECT collectiontime" + innerSelect + " FROM "
                + table + " WHERE instanceid IN (" + placeholders(instances.size()) + ") AND collectiontime BETWEEN ? AND ?" + extraCondition
                + " GROUP BY collectiontime) s GROUP BY bucket ORDER BY bucket";
        List<Object> params = new ArrayList<>();
        params.add(bucket);
        params.add(bucket);
        params.addAll(instances);
        params.add(requestInfo.getTimePair()[0]);
        params.add(requestInfo.getTimePair()[1]);
        // Extra values are bound after the window because extraCondition follows the BETWEEN in
        // the SQL.
        params.addAll(extraParams);
        SimpleDateFormat format = I18NHandlerApi.getISOFormatter();
        try (Connection conn = SQLQueryAPI.getConnection(); PreparedStatement ps = prepare(conn, sql, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                String time = format.format(rs.getLong(1));
                for (int i = 0; i < inner.length; i++) {
                    // A NULL aggregate leaves the bucket out of that series instead of showing 0.
                    if (rs.getObject(i + 2) != null) {
                        result.get(i).put(time, round(rs.getDouble(i + 2)));
                    }
                }
            }
        } catch (SQLException e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to read JVM graph data of " + requestInfo, e);
            throw e;
        }
        return result;
    }

    /** The instances the request is about: its instance scope or resource, else its sub resources or its application's instances. */
    static List<Long> instanceIds(RequestInfo requestInfo) {
        // Checked in order: the scope instance, then the resource instance, then the sub
        // resources.
        if (ResourceType.INSTANCE.equals(requestInfo.getScope()) && requestInfo.getScopeId() > 0) {
            return Collections.singletonList(requestInfo.getScopeId());
        }
        if (ResourceType.INSTANCE.equals(requestInfo.getResourceType()) && requestInfo.getResourceId() > 0) {
            return Collections.singletonList(requestInfo.getResourceId());
        }
        List<Long> ids = requestInfo.checkAndGetSubResourceIds();
        // A null list becomes an empty one, which callers treat as no data.
        return ids == null ? new ArrayList<>() : ids;
    }

    private static long bucketMillis(RequestInfo requestInfo) {
        Long interval = requestInfo.getRenderInterval();
        // The render interval is in minutes; a missing or non-positive one means one minute. An
        // interval of 5 gives 300000 ms.
        return (interval == null || interval <= 0 ? 1 : interval) * 60_000L;
    }

    private static String placeholders(int count) {
        return String.join(", ", Collections.nCopies(count, "?"));
    }

    private static PreparedStatement prepare(Connection conn, String sql, List<Object> params) throws SQLException {
        PreparedStatement ps = conn.prepareStatement(sql);
        for (int i = 0; i < params.size(); i++) {
            ps.setObject(i + 1, params.get(i));
        }
        return ps;
    }

    private static double round(double value) {
        return Math.round(value * 100.0) / 100.0;
    }
}
