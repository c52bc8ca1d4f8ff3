/*
 * Seeds the trace log table with root spans of one service named uniquely per run. Then checks the
 * serverless log API's transaction list, average-duration donut and grouped error counts over
 * those spans. The @BeforeAll seed is shared by all tests, and each assertion picks out this run's
 * rows by the tag in the service, resource and url values.
 */
package com.me.apminsight.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class S247ServerlessApplogsAPITest {

    /**
     * Unique per run, so the service, url and resource names, and the checks on them, never meet
     * rows left by other runs.
     */
    static final String TAG = "t" + System.nanoTime();
    static final String SVC = "svc-" + TAG;

    /** Root spans of one service: two web requests of /cart (one failed, 3 s), one background job. */
    @BeforeAll
    static void seed() {
        System.setProperty("db.schema", "apminsight_test");
        long now = System.currentTimeMillis();
        JSONArray rows = new JSONArray();
        rows.add(span(now - 3000, "transaction/http//cart-" + TAG, 100, "false"));
        rows.add(span(now - 2000, "transaction/http//cart-" + TAG, 3000, "true"));
        rows.add(span(now - 1000, "transaction/bckgrnd//job-" + TAG, 900, "false"));
        // Its 7 ms stays out of the fn- resource's mean and out of the url groups.
        rows.add(new JSONObject(Map.of("_zl_timestamp", now, "svc", SVC, "root", "true", "dur", 7))); // no url, resource or origin
        InsightUtilApi.insertDataToAppLogs("s247apmtracedata", rows);
    }

    private static JSONObject span(long ts, String org, double dur, String err) {
        JSONObject s = new JSONObject();
        // url is the text after the last slash of org, so transaction/http//cart-TAG gives
        // cart-TAG; the trace id adds the timestamp so that each span differs.
        s.putAll(Map.of("_zl_timestamp", ts, "svc", SVC, "trace_id", TAG + ts, "sid", "1", "root", "true", "org", org,
                "url", org.substring(org.lastIndexOf('/') + 1), "dur", dur, "err", err, "resource_name", "fn-" + TAG));
        return s;
    }

    private static Map info(Object entry, String part) {
        return (Map) ((Map) entry).get(part);
    }

    /** A service's web and background transactions, each with its figures and apdex (threshold 2000 ms). */
    @Test
    void listsTheTransactionsOfAServiceByType() throws Exception {
        JSONArray web = S247ServerlessApplogsAPI.getOtelTxnList("/apminsight/ot", SVC, "txn");
        assertEquals(1, web.size());
        assertEquals("transaction/http//cart-" + TAG, info(web.get(0), "info").get("name"));
        Map figures = info(web.get(0), "response_time_data");
        assertEquals(2.0, figures.get("request_count"));
        // 1550 is (100 + 3000) / 2 ms; only the second request has err true.
        assertEquals(1550.0, figures.get("response_time"));
        assertEquals(1.0, figures.get("err_count"));
        // 0.75 = (1 satisfied + 1 tolerating / 2) / 2, since 100 ms is under 2000 ms and 3000 ms
        // lies between 2000 and 8000 ms.
        assertEquals(0.75, figures.get("apdex"));
        JSONArray background = S247ServerlessApplogsAPI.getOtelTxnList("/apminsight/ot", SVC, "bgtxn");
        assertEquals("transaction/bckgrnd//job-" + TAG, info(background.get(0), "info").get("name"));
    }

    /** The average-duration donut gives the resource's mean duration over all its requests. */
    @Test
    void donutAverageIsTheMeanDurationOfTheResource() throws Exception {
        JSONArray charts = (JSONArray) S247ServerlessApplogsAPI.getErrorCountByTxnChart("/apminsight/ot", "svc CONTAINS \"" + SVC + "\"");
        java.util.List<?> points = (java.util.List<?>) ((Map) ((Map) ((Map) charts.get(0)).get("0")).get("avgrtdonutgraph")).get("chart_data");
        double mine = -1;
        for (Object point : points) {
            // Keeps the value of the fn- point; if there is none, -1 remains and the check fails.
            mine = ("fn-" + TAG).equals(((java.util.List<?>) point).get(0)) ? (Double) ((java.util.List<?>) point).get(1) : mine;
        }
        // (100 + 3000 + 900) / 3 = 1333.33 ms.
        assertEquals(4000.0 / 3, mine, 0.01);
    }

    /** A "groupby" condition adds no filter (the templates group themselves) instead of breaking the query. */
    @Test
    void groupByConditionKeepsTheAnswer() throws Exception {
        Map<String, Map> byUrl = S247ServerlessApplogsAPI.getErrorCountByTxn("/apminsight/ot", "groupby url");
        // Both cart requests share the url and one of them failed: 2 in all, and 50 percent as an
        // integer.
        assertEquals(2L, byUrl.get("cart-" + TAG).get("totalcount"));
        assertEquals(50, byUrl.get("cart-" + TAG).get("errorPercentage"));
    }
}
