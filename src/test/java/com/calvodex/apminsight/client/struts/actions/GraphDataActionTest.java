/*
 * Stores one minute of transaction and database-operation metrics once for the whole class. Each
 * test then calls the graph data action with class and method parameters and parses the response
 * text it writes. The shared window reaches from 30 minutes before the stored minute to 5 minutes
 * after it, so every graph covers that single stored minute.
 */
package com.calvodex.apminsight.client.struts.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.apminsight.client.servlets.ServletStubs;
import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.server.APMInsightOperationHandler;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;

import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** graphdata.do: the screens' graph retrievers over metric rows stored by the collector's code. */
class GraphDataActionTest {

    private static long appId;
    /**
     * Path suffix of 35 minutes in all, appended to each request uri.
     */
    private static String window;

    @BeforeAll
    static void application() throws Exception {
        System.setProperty("db.schema", "apminsight_test");
        Map info = (Map) new JSONParser().parse("{\"application.name\":\"graphdata-" + System.nanoTime() + "\",\"application.type\":\"JAVA\","
                + "\"hostname\":\"web-01\",\"port\":8080,\"agent.version\":\"6.4\"}");
        appId = ApmInsightMOCreater.checkAndCreateApplication(info);
        long insId = ApmInsightMOCreater.checkAndCreateInstance(appId, info, -1L, false, false);
        // Ten whole minutes back, so the stored minute lies inside the window.
        long minute = (System.currentTimeMillis() / 60000L - 10) * 60000L;
        window = "/ST=" + (minute - 30 * 60000L) + "/ET=" + (minute + 5 * 60000L);
        // The transaction /pay has 4 requests, 2 errors, 3 satisfied and 1 tolerating; the
        // database SELECT on orders is called 35 times from /pay.
        new APMInsightOperationHandler().handleMetricData(new JSONParser().parse("[{\"type\":\"txn\",\"name\":\"/pay\",\"requestcount\":4,"
                + "\"errorcount\":2,\"responsetime\":400,\"satisfied\":3,\"tolerating\":1},{\"type\":\"db\",\"operation\":\"SELECT\",\"table\":\"orders\","
                + "\"component\":\"MYSQL\",\"txn\":\"/pay\",\"requestcount\":35,\"responsetime\":70}]"), new OperationContext(minute, minute + 60000L, insId));
    }

    /**
     * Arguments must come as name/value pairs, because each step reads params[i + 1]; the action
     * runs with null mapping and form, and its body is returned as text.
     */
    private static String get(String... params) throws Exception {
        ServletStubs.Request request = new ServletStubs.Request();
        for (int i = 0; i < params.length; i += 2) {
            request.param(params[i], params[i + 1]);
        }
        ServletStubs.Response response = new ServletStubs.Response();
        new GraphDataAction().execute(null, null, request.build(), response.stub);
        return response.text();
    }

    @Test
    void applicationGraphsFillTheirOwnTemplateLayout() throws Exception {
        JSONObject apdex = (JSONObject) new JSONParser().parse(get("class", "GraphDataRetreiver", "method", "getApdex", "uri", "/apminsight/app/" + appId + window));
        // 3.5 over 4 is 0.875, which appears with two decimals; the data map has one entry because
        // only one minute was stored.
        assertEquals("[0.88]", ((Map<?, ?>) apdex.get("data")).values().toString(), apdex.toJSONString()); // (3 + 1/2) / 4
        JSONObject throughput = (JSONObject) new JSONParser().parse(get("class", "GraphDataRetreiver", "method", "getThroughput", "uri", "/apminsight/app/" + appId + window));
        assertEquals("[6.0]", throughput.values().toString()); // 4 requests + 2 errors in the minute
    }

    @Test
    void operationByCallerTakesTheViewAsParentOfTheGivenId() throws Exception {
        // Only one database operation was stored for this application, so the first key is its id.
        Object operationId = APMInsightDBUtil.getAllDBOperationsByApp(appId, null).keySet().iterator().next();
        String callers = get("class", "DBGraphsDataRetreiver", "method", "getDBOpnThroughputByCaller", "uri", "/apminsight/app/" + appId + window,
                "resId", String.valueOf(operationId));
        // The body is a JSON array of [caller, rate] pairs, and the JSON writer escapes the slash
        // in /pay as \/.
        assertEquals("[[\"\\/pay\",1.00]]", callers); // 35 calls over the 35 minutes of the window
    }
}
