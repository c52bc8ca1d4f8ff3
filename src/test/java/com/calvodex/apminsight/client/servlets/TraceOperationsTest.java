/*
 * Uploads DATA, TRACE, SPAN_DATA, THREAD_DUMP and both thread profiler operations for one
 * application and instance, then reads them back through the trace, exception, transaction and
 * thread profile APIs and the traces screen helper. @BeforeAll creates the application and
 * instance directly, gives the application an agent config, and posts one database metric plus two
 * traces around a time ct five minutes back: a slow "/orders" with nested spans and an error
 * "/pay" answered 500. The static fields carry the ids, ct and the name into the tests. send
 * always adds the instance's mapped key, so every upload lands on the same instance.
 */
package com.calvodex.apminsight.client.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.apminsight.client.struts.actionhelpers.TraceActionHelper;
import com.calvodex.apminsight.collector.operation.Operation;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightBaseAPI;
import com.me.apminsight.client.api.ExceptionAPI;
import com.me.apminsight.client.api.ThreadProfileAPI;
import com.me.apminsight.client.api.TracesAPI;
import com.me.apminsight.client.api.TxnAPI;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The agents' trace, span, thread dump and thread profile uploads (behind the licence check) read back by the APIs and traces.do. */
class TraceOperationsTest {

    /**
     * Application id the list calls build their /apminsight/app/ paths from.
     */
    private static long appId;
    private static long insId;
    /**
     * A whole second 300 s before setup; the traces sit at ct and ct + 1000, the span upload at ct
     * + 5000, and the first thread profile's id ends in ct.
     */
    private static long ct;
    /**
     * Reused as application_name in the span upload so those spans are filed under this
     * application.
     */
    private static String name;

    @BeforeAll
    static void application() throws Exception {
        System.setProperty("db.schema", "apminsight_test");
        name = "traces-" + System.nanoTime();
        // One map serves as both application and instance details, host web-01 on port 8080.
        Map info = (Map) new JSONParser().parse("{\"application.name\":\"" + name + "\",\"application.type\":\"JAVA\",\"hostname\":\"web-01\",\"port\":8080}");
        appId = ApmInsightMOCreater.checkAndCreateApplication(info);
        insId = ApmInsightMOCreater.checkAndCreateInstance(appId, info, -1L, false, false);
        // Turns on transaction tracing and SQL capture, which the trace and span uploads below are
        // recorded under.
        APMInsightUtil.createAgentConfig(appId, (Map) new JSONParser().parse("{\"transaction.trace.enabled\":true,\"sql.capture.enabled\":true,"
                + "\"transaction.trace.sql.parametrize\":true}"), (Map) new JSONParser().parse("{\"transaction.skip.listening\":\"*.css\","
                + "\"transaction.skip.patterns\":\"/health\",\"transaction.grouping\":\"\",\"http.errors.ignore\":\"404\",\"capture.http.network.bytes\":true,"
                + "\"webtransaction.record.cputime.enabled\":true,\"webtransaction.record.memory.allocation.enabled\":true,"
                + "\"webtransaction.trace.input.params.record\":false,\"webtransaction.trace.input.params.ignore\":\"\",\"webtransaction.trace.request.headers.record\":false,"
                + "\"webtransaction.trace.request.headers.ignore\":\"\",\"webtransaction.trace.response.headers.record\":false,\"webtransaction.trace.response.headers.ignore\":\"\","
                + "\"webtransaction.trace.ext.request.headers.record\":false,\"webtransaction.trace.ext.request.headers.ignore\":\"\","
                + "\"webtransaction.trace.ext.response.headers.record\":false,\"webtransaction.trace.ext.response.headers.ignore\":\"\"}"), true);
        // At 1_000_123_456 ms, /1000 gives 1_000_123, minus 300 gives 999_823, times 1000 gives
        // 999_823_000.
        ct = (System.currentTimeMillis() / 1000L - 300) * 1000L;
        // Span 1 is the /orders root, 800 ms total with 500 exclusive; span 2 is its MYSQL child
        // of 300 ms. The four lists, null and empty object fill the remaining trace_data
        // positions.
        String spans = "[[{\"id\":1,\"parent\":0,\"component\":\"\",\"metric\":\"/orders\",\"total\":800,\"exclusive\":500,\"time\":0},"
                + "{\"id\":2,\"parent\":1,\"component\":\"MYSQL\",\"metric\":\"SELECT orders\",\"total\":300,\"exclusive\":300,\"time\":100}],[],[],[],null,{}]";
        // The db metric records a SELECT on orders, which the operation test below finds by id.
        send(Operation.DATA, null, "[" + (ct - 60000) + "," + ct + ",[{\"type\":\"db\",\"operation\":\"SELECT\",\"table\":\"orders\",\"component\":\"MYSQL\","
                + "\"txn\":\"/orders\",\"requestcount\":1,\"responsetime\":300}]]");
        // The window ct - 60000 to ct + 60000 holds both collection times; /pay is the only error
        // trace, so the ERRORS list has one row.
        send(Operation.TRACE, null, "[" + (ct - 60000) + "," + (ct + 60000) + ",[{\"transactionname\":\"/orders\",\"collectiontime\":" + ct
                + ",\"responsetime\":800,\"iserrortrace\":false,\"sqlcount\":1,\"operations\":[\"SELECT-orders\"],\"trace_data\":" + spans + "},{\"transactionname\":\"/pay\",\"collectiontime\":" + (ct + 1000)
                + ",\"responsetime\":900,\"iserrortrace\":true,\"httpstatuscode\":500}]]");
    }

    private static JSONObject send(Operation operation, String actionId, String body) throws Exception {
        ServletStubs.Response response = new ServletStubs.Response();
        // action.id may be null; the stub then answers getParameter("action.id") with null.
        new APMInsightConnectionServlet().handleOperation(operation, new ServletStubs.Request().uri("/arh/" + operation.name().toLowerCase()).body(body)
                .param("instance_id", InsightUtilApi.getMappedKeyForInstanceId(insId)).param("action.id", actionId).build(), response.stub);
        return (JSONObject) new JSONParser().parse(response.text());
    }

    @Test
    void uploadedTraceIsListedAndItsStoredSpansNest() throws Exception {
        List<?> traces = (List<?>) TracesAPI.getSlowTxnTraces("/apminsight/app/" + appId, null);
        assertEquals(2, traces.size(), traces.toString());
        assertEquals(List.of(), TracesAPI.getSlowTxnTraces("/apminsight/app/" + appId + "/txn", "no-such-txn")); // an empty id list, not an SQL error
        // In these rows index 15 holds the transaction name and index 2 the trace info id.
        String traceInfoId = (String) traces.stream().map(t -> (Object[]) t).filter(t -> "/orders".equals(t[15])).findFirst().get()[2];
        JSONObject nested = TracesAPI.getNestedJSONTraceFormat("/apminsight/ins/" + insId + "/tr/" + traceInfoId, null, null);
        JSONObject root = (JSONObject) nested.get("nested_trace");
        assertEquals("/orders SELECT orders", root.get("name") + " " + ((Map) ((List<?>) root.get("children")).get(0)).get("name"), nested.toJSONString());
    }

    @Test
    void withAppLogsOffADatabaseOperationsTracesAreFoundByItsIdWithTheirSqlCount() throws Exception {
        // Id of the first database operation, the one recorded by the setup's DATA upload.
        Object operationId = APMInsightDBUtil.getAllDBOperationsByApp(appId, null).keySet().iterator().next();
        // Switched off only around this query; finally clears it so other tests run with the
        // property unset.
        System.setProperty("applogs.enabled", "false");
        try {
            List<?> traces = (List<?>) TracesAPI.getTracesByOpn("/apminsight/app/" + appId + "/dbo/" + operationId, null, null, null);
            assertEquals(1, traces.size(), traces.toString());
            // Index 21 holds the transaction name and index 10 the SQL count: /orders with its one
            // SQL call.
            assertEquals("/orders 1", ((Object[]) traces.get(0))[21] + " " + ((Object[]) traces.get(0))[10]);
        } finally {
            System.clearProperty("applogs.enabled");
        }
    }

    @Test
    void tracesScreenListsSlowAndErrorTracesForAll() throws Exception {
        // View built for the application path, as the traces screen would see it.
        RequestInfo view = APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, "/apminsight/app/" + appId, null);
        assertEquals(2, TraceActionHelper.getTraces(appId, view, 50, TraceActionHelper.TraceType.ALL).size());
        List<Object[]> errors = TraceActionHelper.getTraces(appId, view, 50, TraceActionHelper.TraceType.ERRORS);
        assertEquals(1, errors.size());
        // Column 0 of the /pay row is its trace id.
        long payId = ((Number) errors.get(0)[0]).longValue();
        // For the /pay trace, the ALL view must list exactly one other trace.
        assertEquals(1, TraceActionHelper.getOtherTraces(payId, appId, view, TraceActionHelper.TraceType.ALL).size());
    }

    @Test
    void spanUploadIsListedAsAllTracesAndNests() throws Exception {
        // Five seconds after ct so the span trace does not share a start time with the setup's
        // traces.
        long st = ct + 5000;
        // Built from insId so each run's trace id is new.
        String traceId = "tr-" + insId;
        // Span s1 is the JAVA root of 800 ms; s2 under it is a MYSQL call of 300 ms carrying one
        // IOException.
        JSONObject answer = send(Operation.SPAN_DATA, null, "[{\"apm\":{\"application_info\":{\"instance_id\":\"x\",\"application_name\":\"" + name + "\",\"application_type\":\"JAVA\"},"
                + "\"transaction_info\":{\"t_name\":\"/orders/42\",\"transaction_type\":1,\"httpcode\":200,\"s_time\":" + st + ",\"e_time\":" + (st + 800) + ",\"trace_id\":\"" + traceId + "\",\"custom_params\":{\"cart\":\"7\"}},"
                + "\"method_info\":{\"span_info\":[{\"si\":\"s1\",\"st\":" + st + ",\"et\":" + (st + 800) + ",\"pr\":1,\"cn\":\"JAVA\",\"fn\":\"OrderServlet.doGet\"},"
                + "{\"si\":\"s2\",\"psi\":\"s1\",\"st\":" + (st + 100) + ",\"et\":" + (st + 400) + ",\"pr\":1,\"cn\":\"MYSQL\",\"fn\":\"mysql-query\",\"qs\":\"SELECT 1\",\"ei\":[{\"err_clz\":\"java.io.IOException\",\"str\":\"disk full\"}]}]}}}]");
        assertEquals(900L, ((Map) answer.get("data")).get("response-code"));
        // With true in the fifth argument the list must hold only the span trace.
        List<?> rows = (List<?>) TracesAPI.getSlowTxnTraces("/apminsight/app/" + appId, null, null, null, true, null, null);
        assertEquals(1, rows.size(), rows.toString());
        String traceInfo = (String) ((Object[]) rows.get(0))[2];
        // The id joins instance, trace id and start time: insId 12 gives "12_tr-12_" followed by
        // st.
        assertEquals(insId + "_" + traceId + "_" + st, traceInfo);
        // key/value lists are stored as {"Key","Value"} but read back as key/value: params and per-exception counts
        assertEquals("cart=7", ((Map) ((Object[]) rows.get(0))[19]).get("appcode_params"));
        List<?> byExc = (List<?>) ExceptionAPI.getTransactionByExceptionCount("/apminsight/app/" + appId + "/exc", 3, null, true, "java.io.IOException");
        // Index 8 of the trace under IOException must count one exception.
        assertEquals(1L, ((Object[]) ((List<?>) ((Map) byExc.get(0)).get("traces")).get(0))[8], byExc.toString());
        JSONObject root = (JSONObject) TracesAPI.getNestedJSONTraceFormat("/apminsight/app/" + appId, traceInfo, false).get("nested_trace");
        // The root's exclusive time is its 800 ms less the 300 ms MYSQL child, so 500.
        assertEquals("JAVA 500 MYSQL", root.get("component") + " " + root.get("exclusive") + " " + ((Map) ((List<?>) root.get("children")).get(0)).get("component"));
        // the slowest traces of the named trace keep its successful ones
        JSONObject others = (JSONObject) TracesAPI.getOtherSlowTraces("/apminsight/app/" + appId, null, null, "/orders/42", null);
        assertEquals(1, ((List<?>) others.get("slowest_traces")).size(), others.toJSONString());
        // the all-traces transaction list rates the 800 ms trace against the application's apdex threshold (0.5 s): tolerating
        List<?> txns = (List<?>) TxnAPI.getTxnsDataList("/apminsight/app/" + appId + "/txn/AT=responsetime", null, null, "DESC", null, true);
        assertEquals(0.5, ((Map) txns.get(0)).get("apdex"), txns.toString());
    }

    @Test
    void threadDumpIsListedAndAnalysed() throws Exception {
        // Each thread is blocked on the lock the other holds, so the analysis must group 31 and 32
        // as deadlocked; the action id 77 is stored with the dump.
        send(Operation.THREAD_DUMP, "77", "\"exec-1\" Id=31 BLOCKED on java.lang.Object@1a owned by \"exec-2\" Id=32\n\tat a.B.c(B.java:1)\n\t-  locked java.lang.String@2b\n\n"
                + "\"exec-2\" Id=32 BLOCKED on java.lang.String@2b owned by \"exec-1\" Id=31\n\tat a.B.d(B.java:2)\n\t-  locked java.lang.Object@1a\n\n");
        // First dump listed for the instance; index 3 holds the action id and index 0 the dump's
        // id.
        List<?> dump = (List<?>) ThreadProfileAPI.getThreadDumpList("/apminsight/ins/" + insId).get(0);
        assertEquals("77", dump.get(3));
        JSONObject analysed = ThreadProfileAPI.getAnalysedThreadDumpFile("/apminsight/ins/" + insId, (Long) dump.get(0));
        assertEquals(List.of("31", "32"), ((Map) analysed.get("deadlock_grouping")).get("deadlock_threads"));
    }

    @Test
    void threadProfilesOfBothVersionsAreListedAndRead() throws Exception {
        // Version 1 profile collected at ct with a Count of 12.
        send(Operation.THREAD_PROFILER, null, "[" + ct + "," + ct + ",[{\"collectiontime\":" + ct + ",\"cputime\":450,\"parameters\":{\"Count\":12},"
                + "\"threadDump\":[{\"name\":\"exec-1\"}],\"profiledTrace\":{\"name\":\"a.B.c\",\"children\":[]}}]]");
        // The version 2 body carries no collection time, only the dump and the profiled trace.
        send(Operation.THREAD_PROFILER_V2, null, "[{\"threadDump\":[{\"name\":\"worker-1\"}],\"profiledTrace\":{\"name\":\"a.Job.run\",\"children\":[]}}]");
        List<?> profiles = (List<?>) ((Map) ThreadProfileAPI.getThreadProfileDetails("/apminsight/ins/" + insId)).get("threadList");
        assertEquals(2, profiles.size(), profiles.toString());
        // Version 1 ids join instance, -1 and ct: insId 12 and ct 999_823_000 give
        // "12_-1_999823000".
        String v1 = insId + "_-1_" + ct;
        // Index 1 holds the profile id and index 5 the Count, read back as a Long.
        assertTrue(profiles.stream().anyMatch(p -> v1.equals(((List<?>) p).get(1)) && Long.valueOf(12).equals(((List<?>) p).get(5))), profiles.toString());
        // The profile that is not version 1 must be the version 2 upload, so its id is taken from
        // index 1.
        String v2 = (String) ((List<?>) profiles.stream().filter(p -> !v1.equals(((List<?>) p).get(1))).findFirst().get()).get(1);
        // A version 2 profile is read by its id under /tr/ and must return the uploaded profiled
        // trace.
        JSONObject dump = (JSONObject) ThreadProfileAPI.getThreadDump("/apminsight/ins/" + insId + "/tr/" + v2, null);
        assertEquals("a.Job.run", ((Map) dump.get("thread_profile_trace")).get("name"), dump.toJSONString());
    }
}
