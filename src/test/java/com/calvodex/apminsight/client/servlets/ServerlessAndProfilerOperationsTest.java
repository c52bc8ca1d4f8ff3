/*
 * Covers the serverless operations, memory-leak uploads, the auto-profiler servlet and the service
 * map JSON. post sends both kinds of request: register and process discovery go to the
 * auto-profiler servlet's doPost and the whole answer comes back, while every other operation goes
 * to the connection servlet's handleOperation and only its "data" object comes back. count runs a
 * parameterised query and reads the first column of the first row, so the rows stored by each
 * upload can be checked. Because serverless connect is refused, the serverless test creates the
 * application and its child instance directly and uploads against the child's mapped key.
 */
package com.calvodex.apminsight.client.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.apminsight.collector.operation.Operation;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.mo.ApmInsightAgentManagerAPI;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.util.InsightAutoProfilerUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMAutoProfilerAPI;
import com.me.apminsight.client.api.S247ServerlessApplogsAPI;
import com.me.apminsight.client.api.data.helpers.APMAutoProfilerHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerlessAndProfilerOperationsTest {

    @BeforeAll
    static void useTestSchema() {
        System.setProperty("db.schema", "apminsight_test");
        // Done once for the class, before either auto-profiler request is posted.
        APMAutoProfilerHelper.init(new InsightAutoProfilerUtil());
    }

    private static JSONObject post(Operation op, String path, Map<String, String> params, String body) throws Exception {
        ServletStubs.Response response = new ServletStubs.Response();
        HttpServletRequest request = new ServletStubs.Request().uri("/arh/" + path).params(params).body(body).build();
        // The two auto-profiler operations are answered by a different servlet, and their answers
        // are returned whole because their codes sit at the top level rather than under "data".
        if (op == Operation.AUTOPROFILER_REGISTER || op == Operation.PROCESS_DISCOVERY) {
            new APMInsightAutoProfilerServlet().doPost(request, response.stub);
            return (JSONObject) new JSONParser().parse(response.text());
        }
        new APMInsightConnectionServlet().handleOperation(op, request, response.stub);
        return (JSONObject) ((JSONObject) new JSONParser().parse(response.text())).get("data");
    }

    private static long count(String sql, Object... params) throws Exception {
        // try-with-resources closes the statement and connection even when the query throws.
        try (Connection c = SQLQueryAPI.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                // JDBC parameters are numbered from 1, hence i + 1.
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                // -1 only when the query yields no row; an aggregate over no matching rows still
                // yields a row, and getLong reads its SQL NULL as 0.
                return rs.next() ? rs.getLong(1) : -1;
            }
        }
    }

    @Test
    void serverlessConnectIsRefusedAndDataTraceAndLeaksAreStoredBehindIt() throws Exception {
        String name = "lambda-" + System.nanoTime();
        String connect = "{\"agent_info\":{\"application.name\":\"" + name + "\",\"application.type\":\"AWS_LAMBDA\"}}";
        // The same 903 is expected with an unrecognised key here and with no key on the next line.
        assertEquals(903L, post(Operation.SERVERLESSCONNECT, "serverless/connect", Map.of("license.key", "no-account"), connect).get("response-code"));
        assertEquals(903L, post(Operation.SERVERLESSCONNECT, "serverless/connect", new HashMap<>(), connect).get("response-code"));

        Map info = (Map) ((JSONObject) new JSONParser().parse(connect)).get("agent_info");
        // With connect refused, the application and its serverless child are made directly, and
        // the child's mapped key becomes the instance_id for every upload below.
        long app = ApmInsightMOCreater.checkAndCreateApplication(info);
        long child = ApmInsightAgentManagerAPI.createServerlessChild(app, info);
        Map<String, String> key = Map.of("instance_id", InsightUtilApi.getMappedKeyForInstanceId(child));
        long now = System.currentTimeMillis();
        // One transaction with 4 requests over the minute that ends now; the TRANSACTIONS rows for
        // this child and application must sum to 4.
        String data = "[" + (now - 60000) + "," + now + ",[{\"type\":\"txn\",\"name\":\"/checkout\",\"requestcount\":4,\"errorcount\":1,\"responsetime\":400}]]";
        assertEquals(900L, post(Operation.SERVERLESSDATA, "serverless/data", key, data).get("response-code"));
        assertEquals(4L, count("SELECT SUM(requestcount) FROM s247metricsapmdata WHERE instanceid = ? AND applicationid = ? AND entitytype = 'TRANSACTIONS'", child, app));
        String trace = "[" + (now - 60000) + "," + now + ",[{\"transactionname\":\"/checkout\",\"collectiontime\":" + now + ",\"responsetime\":180}]]";
        assertEquals(900L, post(Operation.SERVERLESSTRACE, "serverless/trace", key, trace).get("response-code"));
        // The child is new in this run, so exactly the one uploaded trace is counted.
        assertEquals(1L, count("SELECT COUNT(*) FROM s247apmtraces WHERE instanceid = ? AND applicationid = ?", child, app));

        // A value that is not a mapped key gets 903 even with an empty list as body.
        assertEquals(903L, post(Operation.MEMORY_LEAK_DATA, "memory_leak_data", Map.of("instance_id", "not-a-key"), "[]").get("response-code"));
        assertEquals(900L, post(Operation.MEMORY_LEAK_DATA, "memory_leak_data", key, "[{\"objectid\":7,\"elementscount\":1200}]").get("response-code"));
        // The largest element count stored for object 7 must be the uploaded 1200.
        assertEquals(1200L, count("SELECT MAX(elementscount) FROM s247apmleakobjgrowth WHERE instanceid = ? AND objectid = 7", child));
    }

    @Test
    void profilerRegisterIsRefusedWithAKeyAndProcessDiscoveryStoresTheServersProcesses() throws Exception {
        String host = "{\"host_info\":{\"host_os\":\"linux\",\"host_architecture\":\"x64\"}}";
        assertEquals(903L, post(Operation.AUTOPROFILER_REGISTER, "autoprofiler_register", Map.of("license.key", "no-account"), host).get("response-code"));
        // Without a key, register answers with an agents map that must list java for this linux
        // x64 host.
        JSONObject registered = post(Operation.AUTOPROFILER_REGISTER, "autoprofiler_register", new HashMap<>(), host);
        assertTrue(((Map) registered.get("agents")).containsKey("java"), registered.toString());

        // Server id between 5_000_000_000 and 5_999_999_999: a nanoTime ending in 123456789 gives
        // 5_123_456_789.
        long server = System.nanoTime() % 1_000_000_000L + 5_000_000_000L;
        // Process discovery reads the server from a server.key parameter rather than instance_id.
        Map<String, String> serverKey = Map.of("server.key", InsightUtilApi.getMappedKeyForInstanceId(server));
        JSONObject found = post(Operation.PROCESS_DISCOVERY, "process_discovery", serverKey, "{\"processes\":[{\"pid\":31,\"process_uid\":\"u-" + server + "\"}]}");
        assertEquals(900L, found.get("response-code"));
        boolean listed = false;
        for (Object each : (JSONArray) APMAutoProfilerAPI.getAPMAutoProfilerProcessList(false).get("process_list")) {
            // equals compares against a boxed Long, so the listed server_id must be a Long of the
            // same value, and its entry must hold exactly the one posted process; |= keeps any
            // earlier match.
            listed |= ((Map) each).get("server_id").equals(server) && ((JSONArray) ((Map) each).get("processes")).size() == 1;
        }
        assertTrue(listed);
    }

    /** The API servlet writes the flow map's node and link beans as JSON objects. */
    @Test
    void serviceMapNodesAndLinksAreJsonObjects() throws Exception {
        // The same text serves as service name and trace id, so only this run's rows match.
        String svc = "svc-" + System.nanoTime();
        long now = System.currentTimeMillis();
        JSONArray rows = new JSONArray();
        // Root span 1 of the service; the next row is span 2 under it, a MYSQL client call to host
        // db9.
        rows.add(new JSONObject(Map.of("_zl_timestamp", now - 1000, "svc", svc, "trace_id", svc, "sid", "1", "root", "true", "dur", 20)));
        rows.add(new JSONObject(Map.of("_zl_timestamp", now - 1000, "svc", svc, "trace_id", svc, "sid", "2", "psid", "1", "root", "false",
                "dur", 5, "comp", "MYSQL", "p_host", "db9", "knd", "client")));
        InsightUtilApi.insertDataToAppLogs("s247apmtracedata", rows);
        // The service map is turned into text by the API servlet's toJSON and parsed back, so the
        // test sees the objects that servlet writes.
        JSONObject map = (JSONObject) new JSONParser().parse(APMInsightAPIServlet.toJSON(S247ServerlessApplogsAPI.getV2ServiceMappingDetails("/apminsight/ot", svc)));
        JSONObject link = (JSONObject) ((JSONArray) map.get("links")).get(0);
        // The link's target joins the child span's component and host with "|::|".
        assertEquals("MYSQL|::|db9", link.get("target"));
        assertEquals(2, ((JSONArray) map.get("nodes")).size());
        // The first node must be the service itself; the second is the database target.
        assertEquals(svc, ((JSONObject) ((JSONArray) map.get("nodes")).get(0)).get("name"));
    }
}
