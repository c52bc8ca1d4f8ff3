/*
 * Integration test that stores four root-span rows in the trace log table once, then reads them
 * back through the trace-list, paged, counted, apdex and log-form query paths. Every test reads
 * the rows stored by storeTraces, filtered to this run's app id and time window. Only t-1 and t-2
 * fall inside the window: t-old lies before it and t-other belongs to another app, so most
 * assertions expect just those two.
 */
package com.calvodex.apminsight.framework.applogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightConstants.ALLTRACES_APPLOGS_KEYS;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import java.util.ArrayList;
import java.util.List;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApplogsQueryAPITest {

    /**
     * The base time shifts by up to 999,999 minutes from the nanosecond clock, so repeated runs
     * against one schema land in different time ranges.
     */
    private static final long T0 = 1_700_000_000_000L + (System.nanoTime() % 1_000_000L) * 60_000L;
    /**
     * A per-run app id lets the filter app_id = APP match only rows stored by this run.
     */
    private static final long APP = 900_000_000L + System.nanoTime() % 1_000_000L;
    /**
     * Ten-minute window from T0 to T0 + 600,000 ms, covering t-1 at +60 s and t-2 at +120 s.
     */
    private static final Long[] WINDOW = {T0, T0 + 10 * 60_000L};

    @BeforeAll
    static void storeTraces() {
        // Set before the first insert, so it is in place for every later store and query call.
        System.setProperty("db.schema", "apminsight_test");
        JSONArray rows = new JSONArray();
        // At T0 - 3,600,000 this row lies outside WINDOW and is read back only by the earlier
        // window in the first test.
        rows.add(rootSpan(APP, "t-old", T0 - 3_600_000L, 5.0, "transaction/http//checkout", 200));
        rows.add(rootSpan(APP, "t-1", T0 + 60_000L, 120.0, "transaction/http//checkout", 200));
        rows.add(rootSpan(APP, "t-2", T0 + 120_000L, 3000.0, "transaction/http//search", 500));
        // Inside the window at T0 + 90 s, so only the app filter keeps this row out of results.
        rows.add(rootSpan(APP + 1, "t-other", T0 + 90_000L, 10.0, "transaction/http//checkout", 200));
        // the collector's span upload hands its rows on like this (SpanDataProcessor)
        InsightUtilApi.insertDataToAppLogs("s247apmtracedata", rows);
    }

    /** A root span row as TraceSpanProcessor builds it. */
    private static JSONObject rootSpan(long app, String traceId, long time, double duration, String origin, int status) {
        JSONObject row = new JSONObject();
        row.put(ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue(), app);
        row.put(ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue(), app + 7);
        row.put(ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue(), traceId);
        row.put(ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue(), origin);
        // For "transaction/http//checkout", "//" starts at index 16, so substring(17) stores
        // "/checkout".
        row.put(ALLTRACES_APPLOGS_KEYS.URL.getValue(), origin.substring(origin.indexOf("//") + 1));
        row.put(ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue(), time);
        row.put(ALLTRACES_APPLOGS_KEYS.ZLOGS_TIME_STAMP.getValue(), time);
        row.put(ALLTRACES_APPLOGS_KEYS.ROOT.getValue(), true);
        row.put(ALLTRACES_APPLOGS_KEYS.DURATION.getValue(), duration);
        row.put(ALLTRACES_APPLOGS_KEYS.TXN_DURATION.getValue(), duration);
        row.put(ALLTRACES_APPLOGS_KEYS.STATUS.getValue(), status);
        if (status >= 400) {
            row.put(ALLTRACES_APPLOGS_KEYS.ERROR_COUNT.getValue(), 1);
        }
        JSONArray exceptions = new JSONArray();
        JSONObject entry = new JSONObject();
        // Every row gets exactly one exception entry, so an exception filter has to match on the
        // key text rather than on whether an entry exists.
        entry.put("Key", status >= 400 ? "java.io.IOException" : "none");
        entry.put("Value", 1);
        exceptions.add(entry);
        row.put(ALLTRACES_APPLOGS_KEYS.EXCEPTION_VS_COUNT.getValue(), exceptions);
        return row;
    }

    private static String traceList(String condition) {
        // The caller's condition is passed as its own argument, with an empty string or a leading
        // " and", next to dur as the sort key and the arguments 0 and 50.
        return SQLQueryAPI.getSQLString("logs.get.alltraces.trace.list",
                new Object[]{"s247apmtracedata", "app_id = " + APP, condition, "dur", 0, 50}).trim();
    }

    private static List<Object> traceIds(JSONArray rows) {
        List<Object> ids = new ArrayList<>();
        for (Object row : rows) {
            ids.add(((JSONObject) row).get(ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue()));
        }
        return ids;
    }

    @Test
    void storedTracesReadBackInOrderAndTimeRange() throws Exception {
        String query = traceList("");
        // Sorted on dur: t-2 at 3000 ms comes before t-1 at 120 ms.
        assertEquals(List.of("t-2", "t-1"), traceIds(ApplogsQueryAPI.executeTraceQuery(query, WINDOW)));
        assertEquals(List.of("t-1", "t-2"), traceIds(InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", WINDOW, "ASC", "1-10", query)));
        // The "1-1" range in descending order keeps only the first row, t-2.
        assertEquals(List.of("t-2"), traceIds(InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", WINDOW, "DESC", "1-1", query)));
        // The window T0 - 2 h to T0 - 1 ms holds only t-old at T0 - 1 h.
        assertEquals(List.of("t-old"), traceIds(InsightUtilApi.queryDataFromAppLogs("s247apmtracedata",
                new Long[]{T0 - 7_200_000L, T0 - 1}, "DESC", query)));
    }

    @Test
    void callerConditionsAreRewrittenToSql() {
        // t-other also has the checkout origin, but the app filter excludes it.
        assertEquals(List.of("t-1"), traceIds(ApplogsQueryAPI.executeTraceQuery(traceList(" and org CONTAINS \"//checkout\""), WINDOW)));
        assertEquals(List.of("t-2"), traceIds(ApplogsQueryAPI.executeTraceQuery(traceList(" and exps.key CONTAINS \"IOException\""), WINDOW)));
        assertEquals(List.of("t-2", "t-1"), traceIds(ApplogsQueryAPI.executeTraceQuery(traceList(" and trace_id NOT IN ()"), WINDOW))); // an empty id list excludes nothing
        JSONObject counted = InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247apmtracedata", WINDOW, "DESC", "2-2", traceList(""));
        // The count covers both matches, while the "2-2" page returns only the second row.
        assertEquals(2L, counted.get("matched_count"));
        assertEquals(List.of("t-1"), traceIds((JSONArray) counted.get("values")));
    }

    @Test
    void apdexBucketsNestPerTimeBucket() {
        // With thresholds of 500 and 2000 ms, t-1 at 120 ms counts as satisfied and t-2 at 3000 ms
        // as frustrated.
        String query = SQLQueryAPI.getSQLString("logs.get.graph.apdex.by.resid", new Object[]{"s247apmtracedata", "app_id = " + APP, 500, 500, 2000, 2000});
        JSONArray buckets = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", WINDOW, "DESC", query);
        long satisfied = 0, frustrated = 0;
        for (Object each : buckets) {
            JSONArray values = (JSONArray) ((JSONObject) each).get("Value(s)");
            // Each bucket has three counts; index 0 is satisfied and index 2 frustrated, summed
            // across buckets because the two traces may share a bucket or not.
            assertEquals(3, values.size());
            satisfied += (Long) ((JSONObject) values.get(0)).get("count");
            frustrated += (Long) ((JSONObject) values.get(2)).get("count");
        }
        assertEquals(1L, satisfied);
        assertEquals(1L, frustrated);
    }

    @Test
    void logFormFilterAcceptsOnlyFieldsAndValues() {
        JSONArray rows = ApplogsQueryAPI.queryLogs(null, WINDOW, "DESC", null,
                "logtype=\"s247apmtracedata\" and app_id = " + APP + " and (status >= 400 or dur > 1000)");
        assertEquals(List.of("t-2"), traceIds(rows));
        // A subquery in a value position is rejected instead of being run.
        assertThrows(IllegalArgumentException.class, () -> ApplogsQueryAPI.queryLogs(null, WINDOW, "DESC", null,
                "logtype=\"s247apmtracedata\" and app_id = (SELECT MAX(RESOURCEID) FROM APM_MO)"));
        // "0-5" splits into start 0 and end 5.
        assertTrue(ApplogsQueryAPI.parseRange("0-5")[0] == 0 && ApplogsQueryAPI.parseRange("0-5")[1] == 5);
    }
}
