/*
 * Serves application views through the API servlet over data that the collector stored. A one-time
 * setup creates an application with one instance and an agent config, plus a second application
 * that the first calls, then hands one minute of metric data to the operation handler. Each test
 * sends a path and parameters through stubbed servlet objects, requires status 200, and checks the
 * parsed JSON. The static fields are written only by the setup and read by every test. The
 * application name gets a nanoTime suffix, so views that list all applications find only this
 * run's data under it.
 */
package com.me.apminsight.client.api;

import static org.junit.jupiter.api.Assertions.*;

import com.calvodex.apminsight.client.servlets.APMInsightAPIServlet;
import com.calvodex.apminsight.client.servlets.ServletStubs;
import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.server.APMInsightOperationHandler;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.util.APMInsightUtil;

import java.util.*;

import org.json.simple.*;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.*;

/** Application views of the client API, as the API servlet serves them, over data the collector stored. */
class ApplicationViewsAPITest {

    /**
     * Fields set by applicationWithData before any test runs.
     */
    private static String appName;
    private static String calledAppName;
    private static long appId;
    private static long insId;

    @BeforeAll
    static void applicationWithData() throws Exception {
        System.setProperty("db.schema", "apminsight_test");
        appName = "views-" + System.nanoTime();
        Map info = (Map) new JSONParser().parse("{\"application.name\":\"" + appName + "\",\"application.type\":\"JAVA\","
                + "\"hostname\":\"web-04\",\"port\":8080,\"agent.version\":\"6.4\"}");
        // The application is created first because creating the instance needs its id.
        appId = ApmInsightMOCreater.checkAndCreateApplication(info);
        insId = ApmInsightMOCreater.checkAndCreateInstance(appId, info, -1L, false, false);
        APMInsightUtil.createAgentConfig(appId, new JSONObject(), new JSONObject(), true);
        // a monitored application that this one calls at its instance's host and port
        calledAppName = appName + "-api";
        // The hostname equals the application name and the port is 9000, matching the host and
        // port of the third metric entry below, so that call links to this monitored application.
        Map called = (Map) new JSONParser().parse("{\"application.name\":\"" + calledAppName + "\",\"application.type\":\"JAVA\",\"hostname\":\"" + calledAppName + "\",\"port\":9000}");
        ApmInsightMOCreater.checkAndCreateInstance(ApmInsightMOCreater.checkAndCreateApplication(called), called, -1L, false, false);
        // The start of the minute five minutes back: 1,000,000,000 ms gives 16666 minutes, minus 5
        // gives 16661, times 60000 gives 999,660,000 ms.
        long minute = (System.currentTimeMillis() / 60000L - 5) * 60000L;
        // One transaction /pay with 4 requests, 1 error and a total response time of 400 (an
        // average of 100 ms), with 3 satisfied, 1 tolerating and none frustrated. It also has two
        // external HTTP calls, one to bank.example:443 and one to the called application.
        new APMInsightOperationHandler().handleMetricData(new JSONParser().parse("[{\"type\":\"txn\",\"name\":\"/pay\",\"requestcount\":4,\"errorcount\":1,"
                + "\"responsetime\":400,\"minresponsetime\":50,\"maxresponsetime\":200,\"satisfied\":3,\"tolerating\":1},{\"type\":\"component\",\"name\":\"HTTP\","
                + "\"host\":\"bank.example\",\"port\":443,\"external\":true,\"txn\":\"/pay\",\"requestcount\":2,\"responsetime\":60},{\"type\":\"component\",\"name\":\"HTTP\",\"host\":\"" + calledAppName
                + "\",\"port\":9000,\"external\":true,\"txn\":\"/pay\",\"requestcount\":1,\"responsetime\":30}]"),
                new OperationContext(minute, minute + 60000L, insId));
    }

    /**
     * Sends the request through the servlet, fails with the response body as the message unless
     * the status is 200, and returns the parsed JSON.
     */
    private static Object call(String path, Map<String, String> params) throws Exception {
        ServletStubs.Response response = new ServletStubs.Response();
        new APMInsightAPIServlet().service((javax.servlet.ServletRequest) new ServletStubs.Request().pathInfo(path).params(params).build(), response.stub);
        assertEquals(200, response.status, response.text());
        return new JSONParser().parse(response.text());
    }

    /** A page past the last one lists no instances. */
    @Test
    void aPageBeyondTheLastListsNoInstances() throws Exception {
        // Page 1000 lies far past the single instance, so the list is empty.
        assertEquals(List.of(), call("/InstanceAPI/getAllInstancesData/apminsight/app/" + appId, Map.of("page_no", "1000")));
    }

    /** The bubble chart's "!=" filter on the response time (100 ms here) leaves out only the equal one. */
    @Test
    void bubbleChartNotEqualFilter() throws Exception {
        // The average is 400 / 4 = 100 ms, so "!= 100" drops this application and "!= 99" keeps
        // it.
        assertFalse(((Map) call("/ApplicationAPI/getApplicationDataForBubbleChart/apminsight/app", Map.of("query", "Response Time != 100", "sort", "rt", "limit", "500"))).containsKey(appName));
        assertTrue(((Map) call("/ApplicationAPI/getApplicationDataForBubbleChart/apminsight/app", Map.of("query", "Response Time != 99", "sort", "rt", "limit", "500"))).containsKey(appName));
    }

    @Test
    void applicationDataAndItsInstanceSplitUpCarryTheApdexAndResponseTime() throws Exception {
        JSONObject data = (JSONObject) call("/ApplicationAPI/getApplicationData/apminsight/app/" + appId, Map.of());
        JSONObject apdex = (JSONObject) data.get("apdex_data");
        // The three counts are joined into one string so that a single assertion shows them all.
        assertEquals("3 1 0", apdex.get("satisfied") + " " + apdex.get("tolerating") + " " + apdex.get("frustrated"));
        assertEquals(4L, ((Map) data.get("response_time_data")).get("request_count"));
        List splitUp = (List) call("/ApplicationAPI/getInstanceWiseSplitUp/apminsight/app/" + appId, Map.of());
        Map instance = (Map) splitUp.get(0);
        // The apdex is (3 + 1/2) / 4 = 0.875, shown as 0.88; the split-up has one entry because
        // the application has one instance.
        assertEquals(insId + " 0.88 1", ((Map) instance.get("instance_info")).get("instance_id") + " " + ((Map) instance.get("apdex_data")).get("apdex") + " " + splitUp.size());
    }

    /** A Java agent reports no service version. */
    @Test
    void instanceDataOfAnAgentWithoutServiceVersion() throws Exception {
        JSONObject data = (JSONObject) call("/InstanceAPI/getInstanceData/apminsight/ins/" + insId, Map.of());
        assertEquals(insId, ((Map) data.get("instance_info")).get("instance_id"));
        assertEquals(4L, ((Map) data.get("response_time_data")).get("request_count"));
    }

    @Test
    void monitorDataAvailabilityTellsWebFromBackground() throws Exception {
        JSONObject data = (JSONObject) call("/MonitorDataAvailabilityAPI/getMonitorDataAvailability/apminsight/ins/" + insId, Map.of());
        // Only a web transaction was posted, so has_web is true and has_background is false.
        assertEquals("true false", data.get("has_web") + " " + data.get("has_background"));
    }

    @Test
    void flowMapLinksTheApplicationToTheExternalHostAndTheMonitoredApplicationItCalls() throws Exception {
        // Both values of the logs parameter must give the same two links.
        for (String logs : List.of("false", "true")) {
            JSONObject map = (JSONObject) call("/ApplicationFlowMapAPI/getApplicationFlowMap/apminsight/app/" + appId, Map.of("defaultFilter", "false", "logs", logs));
            List<Map> links = (List) ((Map) map.get("graph_data")).get("links");
            for (String target : List.of("bank.example:443", calledAppName)) {
                // An external call is named host:port, and the monitored application is named by
                // its application name.
                assertTrue(links.stream().anyMatch(l -> appName.equals(l.get("source")) && target.equals(l.get("target"))), logs + " " + links);
            }
        }
    }

    @Test
    void serviceMapShowsTheInstanceTheExternalComponentAndTheMonitoredApplication() throws Exception {
        JSONObject map = (JSONObject) call("/ServiceMapAPI/getServiceMap/apminsight/app/" + appId, Map.of());
        Set<String> components = new HashSet<>();
        for (Map type : (List<Map>) map.get("components")) {
            // Each entry is the component type plus the host_name of its first component.
            components.add(type.get("component_type") + " " + ((Map) ((List) type.get("components")).get(0)).get("host_name"));
        }
        assertEquals(insId, ((Map) ((List) map.get("instances")).get(0)).get("instance_id"));
        // The monitored application appears as host:port followed by its name in parentheses.
        assertEquals(Set.of("APPLICATION " + calledAppName + ":9000 (" + calledAppName + ")", "HTTP bank.example:443"), components);
    }
}
