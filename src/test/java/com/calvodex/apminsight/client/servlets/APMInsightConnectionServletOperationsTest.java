/*
 * Creates one application and instance the way the connect path does once the licence lets an
 * agent in, then drives the other agent operations through handleOperation with that instance's
 * mapped key. Each test checks what its operation left in the database, in the cache or in the
 * answer. The @BeforeAll method calls the private createInstanceForApplication by reflection and
 * keeps the instance id and key in static fields that every test reads. All tests share that
 * instance, so a test that changes it, as the port test does, sets it back for the others.
 */
package com.calvodex.apminsight.client.servlets;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.apminsight.collector.operation.Operation;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.util.*;
import com.me.apminsight.client.api.ThreadProfileAPI;

import java.lang.reflect.Method;
import java.util.*;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.*;

/** The agents' operations for an application and instance made by the code behind the licence check. */
class APMInsightConnectionServletOperationsTest {

    private static String appName;
    /**
     * Instance id returned by the reflective create call; the database, cache and profile lookups
     * all use it.
     */
    private static long insId;
    /**
     * Key mapped to insId; sent as the instance_id parameter, it is how the servlet finds the
     * instance.
     */
    private static String key;

    @BeforeAll
    static void connectedAgent() throws Exception {
        System.setProperty("db.schema", "apminsight_test");
        appName = "ops-" + System.nanoTime();
        JSONObject payload = (JSONObject) new JSONParser().parse("{\"agent_info\":{\"application.name\":\"" + appName + "\",\"application.type\":\"JAVA\","
                + "\"hostname\":\"web-03\",\"port\":8080,\"agent.version\":\"6.4\"},\"environment\":{\"OS\":\"Linux\"},\"custom_config_info\":{\"apdex.threshold\":0.7}}");
        // what handleConnect runs for a new agent once the licence lets it in
        long appId = ApmInsightMOCreater.checkAndCreateApplication((Map) payload.get("agent_info"));
        // The method is private, so it is looked up by its exact parameter types and made
        // accessible; if its signature changes, getDeclaredMethod throws and every test in the
        // class fails in setup.
        Method create = APMInsightConnectionServlet.class.getDeclaredMethod("createInstanceForApplication", long.class, Map.class, Map.class, long.class, boolean.class);
        create.setAccessible(true);
        Map response = new HashMap();
        // The whole payload goes in, not just agent_info, and the response map is filled by the
        // call so its instance and config parts can be checked below.
        insId = (Long) create.invoke(new APMInsightConnectionServlet(), appId, payload, response, -1L, false);
        APMInsightUtil.createAgentConfig(appId, (Map) payload.get("custom_config_info"), null, true);
        key = InsightUtilApi.getMappedKeyForInstanceId(insId);
        // Both values are compared as one string so a failure shows them together: the answer must
        // carry the mapped key and the custom 0.7 apdex threshold.
        assertEquals(key + " 0.7", ((Map) response.get("instance-info")).get("instanceid") + " " + ((Map) response.get("config_info")).get("apdex.threshold"));
    }

    private static JSONObject send(Operation operation, String instanceKey, String body) throws Exception {
        ServletStubs.Response response = new ServletStubs.Response();
        new APMInsightConnectionServlet().handleOperation(operation, new ServletStubs.Request().uri("/arh/" + operation.name().toLowerCase())
                .param("instance_id", instanceKey).body(body).build(), response.stub);
        // An empty answer gives null instead of a parse error, so operations that write nothing
        // can still be sent.
        return response.text().isEmpty() ? null : (JSONObject) new JSONParser().parse(response.text());
    }

    private static Object code(JSONObject answer) {
        return ((Map) answer.get("data")).get("response-code");
    }

    @Test
    void dataIsStoredForTheInstanceOfTheKeyAndAnUnknownKeyIsRefused() throws Exception {
        // Rounds down to a whole minute and steps back two minutes: at 3_785_000 ms, 3_785_000 /
        // 60000 is 63, minus 2 is 61, times 60000 is 3_660_000, and the window ends at 3_720_000.
        long minute = (System.currentTimeMillis() / 60000L - 2) * 60000L;
        assertEquals(900L, code(send(Operation.DATA, key, "[" + minute + "," + (minute + 60000L) + ",[{\"type\":\"txn\",\"name\":\"/c\",\"requestcount\":6}]]")));
        assertEquals("6", String.valueOf(SQLQueryAPI.getFirstValue("SELECT SUM(requestcount) FROM wt_apdex_data_raw WHERE instanceid = " + insId,
                SQLQueryAPI.getQueryEnvironment().getDefaultAdapter())));
        // A key that no instance was mapped to gets 903 instead of 900, even with a well-formed
        // body.
        assertEquals(903L, code(send(Operation.DATA, "0123456789abcdef0123456789abcdef", "[1,2,[]]")));
    }

    @Test
    void healthCheckOfADownApplicationMarksTheInstanceDown() throws Exception {
        // Status 930 in the health check body must set the instance's APM_INS_DOWN cache entry to
        // true.
        assertEquals(900L, code(send(Operation.HEALTH_CHECK, key, "{\"status\":930}")));
        assertEquals(true, APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("APM_INS_DOWN", insId)));
    }

    @Test
    void envUpdateStoresTheNewEnvironmentOfTheAgentItNames() throws Exception {
        send(Operation.ENV_UPDATE, key, "{\"agent_info\":{\"application.name\":\"" + appName + "\",\"application.type\":\"JAVA\",\"hostname\":\"web-03\",\"port\":8080},"
                + "\"environment\":{\"OS\":\"Linux\",\"java.version\":\"21\"}}");
        // The stored environment is compared as text, so it must match the sent environment
        // object, including the new java.version entry.
        assertEquals("{\"OS\":\"Linux\",\"java.version\":\"21\"}", APMInsightUtil.getAgentEnvironment(insId));
    }

    @Test
    void agentConfigUpdateIsAnsweredAsAManagedAgent() throws Exception {
        assertEquals(900L, code(send(Operation.AGENT_CONFIG_UPDATE, key, "{\"custom_config_info\":{\"apdex.threshold\":0.9}}")));
    }

    @Test
    void agentServerPortRenamesTheInstance() throws Exception {
        // This operation answers with a top-level "result" rather than a "data" object, and the
        // instance name becomes host:port.
        assertEquals(true, send(Operation.agent_server_port, key, "{\"agent_port_info\":9090}").get("result"));
        assertEquals("web-03:9090", APMInsightDBUtil.getInstanceInfoForInsId(insId).getInstanceName());
        send(Operation.agent_server_port, key, "{\"agent_port_info\":8080}"); // the port the other tests' agent info names
    }

    @Test
    void profileRequestGoesOutWithTheAgentsNextAnswerAndShowsInProgress() throws Exception {
        // The profile request is queued for the instance path first; the agent's next health check
        // answer must carry its duration and n_value.
        ThreadProfileAPI.sendProfilerRequest("/apminsight/ins/" + insId, "{\"duration\":5,\"n_value\":3}");
        Map data = (Map) send(Operation.HEALTH_CHECK, key, "{\"status\":200}").get("data");
        // The third argument prints the whole data map if the check fails.
        assertEquals("5 3", data.get("thread.profile.duration") + " " + data.get("n_value"), data.toString());
        assertEquals(true, ((Map) ThreadProfileAPI.getThreadProfileDetails("/apminsight/ins/" + insId)).get("profilingInProgress"));
    }

    @Test
    void downloadUpdateGivesTheAgentItsDownloadAndKeepsTheSchedule() throws Exception {
        // An AGENT_REQUEST status must be answered with a download_url.
        assertNotNull(((Map) send(Operation.DOWNLOADUPDATE, key, "{\"status-code\":\"AGENT_REQUEST\",\"type\":\"JAVA\"}").get("data")).get("download_url"));
        send(Operation.DOWNLOADUPDATE, key, "{\"status-code\":\"UPDATE_SCHEDULED\",\"status-message\":\"2026-01-02 03:00\",\"type\":\"JAVA\"}");
        // An UPDATE_SCHEDULED status must store its status-message as the instance's schedule
        // time, read back from the cache.
        assertEquals("2026-01-02 03:00", APMInsightUtil.getUpdateScheduleTimeFromCache(insId));
    }
}
