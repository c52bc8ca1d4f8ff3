/*
 * Seeds one new application with one minute of transaction, external component and exception
 * metrics, stored at a recent minute and again exactly a day earlier with half the response time.
 * Then checks what the graph API builds from those rows. The static app path and time window, set
 * once before all tests, are joined into each request URI. Each test walks the chart JSON down to
 * one graph's chart_data rows.
 */
package com.me.apminsight.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.server.APMInsightOperationHandler;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The graph API over metric rows the collector's code stored today and one day before. */
class GraphsAPITest {

    /**
     * Milliseconds in a day, 24 × 60 × 60 × 1000, used to place the second copy of the metrics one
     * day back.
     */
    private static final long DAY = 86400000L;
    private static String app;
    private static String window;

    @BeforeAll
    static void application() throws Exception {
        System.setProperty("db.schema", "apminsight_test");
        // The name carries System.nanoTime, so every run makes a new application whose rows do not
        // mix with those of earlier runs.
        Map info = (Map) new JSONParser().parse("{\"application.name\":\"graphs-" + System.nanoTime() + "\",\"application.type\":\"JAVA\","
                + "\"hostname\":\"web-01\",\"port\":8080,\"agent.version\":\"6.4\"}");
        long appId = ApmInsightMOCreater.checkAndCreateApplication(info);
        long insId = ApmInsightMOCreater.checkAndCreateInstance(appId, info, -1L, false, false);
        // Start of the minute ten minutes ago: the division floors the clock to whole minutes, so
        // 12:34:56 gives 12:24:00.
        long minute = (System.currentTimeMillis() / 60000L - 10) * 60000L;
        app = "/apminsight/app/" + appId;
        // The window runs from 30 minutes before that minute to 5 minutes after it, so it holds
        // today's rows but not those stored a day earlier.
        window = "/ST=" + (minute - 30 * 60000L) + "/ET=" + (minute + 5 * 60000L);
        for (long day : new long[] { 0, DAY }) {
            // Day 0 stores 400 ms over 4 requests and the earlier day stores 200 ms over 4, each
            // in a one-minute context that starts at minute minus the offset.
            new APMInsightOperationHandler().handleMetricData(new JSONParser().parse("[{\"type\":\"txn\",\"name\":\"/pay\",\"requestcount\":4,"
                    + "\"errorcount\":1,\"responsetime\":" + (day == 0 ? 400 : 200) + ",\"satisfied\":4},{\"type\":\"component\",\"name\":\"HTTP\","
                    + "\"host\":\"bank\",\"port\":443,\"external\":true,\"txn\":\"/pay\",\"requestcount\":2,\"responsetime\":90},"
                    + "{\"type\":\"exception\",\"name\":\"java.io.IOException\",\"txn\":\"/pay\",\"errorcount\":1},"
                    + "{\"type\":\"exception\",\"httpcode\":503,\"txn\":\"/pay\",\"errorcount\":2}]"),
                    new OperationContext(minute - day, minute - day + 60000L, insId));
        }
    }

    /**
     * Follows chart.0.<graph>.chart_data; a missing level throws instead of yielding an empty
     * list.
     */
    private static List<?> rows(Object chart, String graph) {
        return (List<?>) ((Map<?, ?>) ((Map<?, ?>) ((Map<?, ?>) chart).get("0")).get(graph)).get("chart_data");
    }

    @Test
    void comparedDayIsTheDayBefore() throws Exception {
        // The average times are 400 / 4 = 100 ms today and 200 / 4 = 50 ms the day before, held in
        // cells 1 and 2 of the first row.
        JSONObject chart = GraphsAPI.getResponseTimeGraphData(app + window, true, 1);
        assertEquals("[100.0, 50.0]", ((List<?>) rows(chart, "responsetimegraph").get(0)).subList(1, 3).toString(), chart.toJSONString());
    }

    @Test
    void componentSplitupSumsTheCallsTimeByKind() throws Exception {
        JSONObject chart = GraphsAPI.getComponentsSplitupGraph(app + window);
        // Only today's HTTP component falls in the window: 90 ms of call time, which is 100
        // percent of the component time.
        assertEquals("[[HTTP, 90.0, 100.0]]", rows(chart, "spilitupgraph").toString(), chart.toJSONString());
    }

    @Test
    void exceptionRateOfTheExceptionsViewIsTheErrorShareOfRequests() throws Exception {
        Object chart = GraphsAPI.getExceptionRateLineChart(app + "/exc" + window, false, null);
        assertEquals(20.0, ((Number) ((List<?>) rows(chart, "rategraph").get(0)).get(1)).doubleValue(), String.valueOf(chart)); // 1 of 5
    }

    @Test
    void errorsSplitupOfTheWholeApplicationFromTheMetricTables() throws Exception {
        JSONObject chart = GraphsAPI.getErrorsSplitupGraph(app + "/http" + window, "{\"applogs_data\":false}");
        // Of the exception rows, only the one with httpcode 503 appears, with its error count of 2
        // and the whole share.
        assertEquals("[[503, 2.0, 100.0]]", rows(chart, "spilitupgraph").toString(), chart.toJSONString());
    }

    @Test
    void failedCallRateOfAllTracesPairsTheSameMinutes() throws Exception {
        // Reads the ST number: window begins with the four characters "/ST=" and the number ends
        // where "/ET" starts.
        long t = Long.parseLong(window.substring(4, window.indexOf("/ET")));
        JSONArray spans = new JSONArray();
        for (long[] call : new long[][] { { 60000L, 0 }, { 120000L, 1 }, { 120000L, 0 } }) { // errors in the second minute only
            JSONObject span = new JSONObject();
            span.put("app_id", Long.valueOf(app.substring(app.lastIndexOf('/') + 1)));
            span.put("knd", "external");
            span.put("comp", "HTTP");
            span.put("exp_cnt", call[1]);
            span.put("_zl_timestamp", t + call[0]);
            spans.add(span);
        }
        InsightUtilApi.insertDataToAppLogs("s247apmtracedata", spans);
        JSONObject chart = GraphsAPI.getAllfailedCntGraph(app + window); // all calls of the minutes paired with their failed ones
        // The second minute has one failed call of two, which is 50 percent; the first minute has
        // no failure and gives no row, so there is a single row.
        assertEquals(List.of(50.0), ((List<?>) rows(chart, "rategraph").get(0)).subList(1, 2), chart.toJSONString());
        assertEquals(1, rows(chart, "rategraph").size());
    }
}
