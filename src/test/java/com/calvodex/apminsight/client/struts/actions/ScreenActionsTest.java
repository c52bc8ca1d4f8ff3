/*
 * Runs Struts actions by path, taking each action's class and forwards from struts-config.xml and
 * executing it with a stub request and response. Each test checks the forward path, the request
 * attributes, the status or the body against one minute of metrics stored in @BeforeAll. The
 * varargs run turns name/value pairs into a map and calls the full run with GET. Every forward's
 * JSP must exist under src/main/webapp, or run fails before the action executes. The agent
 * settings test stores an instance config, and the apdex graph called within that same test reads
 * the change back.
 */
package com.calvodex.apminsight.client.struts.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.apminsight.client.servlets.ServletStubs;
import com.calvodex.apminsight.client.struts.bean.ApdexInfo;
import com.calvodex.apminsight.client.struts.bean.RTInfo;
import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.server.APMInsightOperationHandler;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The screens as struts-config.xml declares them, run against data stored by the collector's code. */
class ScreenActionsTest {

    private static long appId;
    private static long insId;
    private static long minute;

    @BeforeAll
    static void application() throws Exception {
        System.setProperty("db.schema", "apminsight_test");
        Map info = (Map) new JSONParser().parse("{\"application.name\":\"screens-" + System.nanoTime() + "\",\"application.type\":\"JAVA\","
                + "\"hostname\":\"web-01\",\"port\":8080,\"agent.version\":\"6.4\"}");
        appId = ApmInsightMOCreater.checkAndCreateApplication(info);
        insId = ApmInsightMOCreater.checkAndCreateInstance(appId, info, -1L, false, false);
        // Application-level apdex threshold of 0.5; the settings test expects it to stay unchanged
        // beside the instance's own 0.8 and to appear as the old value of the config change.
        APMInsightUtil.createAgentConfig(appId, new JSONObject(Map.of("apdex.threshold", 0.5)), new JSONObject(), true);
        minute = (System.currentTimeMillis() / 60000L - 10) * 60000L;
        // One transaction with 4 requests, 1 error, 400 ms in total, 3 satisfied and 1 tolerating;
        // the home screen test checks these numbers.
        new APMInsightOperationHandler().handleMetricData(new JSONParser().parse("[{\"type\":\"txn\",\"name\":\"/pay\",\"requestcount\":4,"
                + "\"errorcount\":1,\"responsetime\":400,\"minresponsetime\":50,\"maxresponsetime\":200,\"satisfied\":3,\"tolerating\":1}]"),
                new OperationContext(minute, minute + 60000L, insId));
    }

    /** Runs the action of the path with the parameters; returns the forward's path, the request attributes and [status, body]. */
    private static Object[] run(String path, String method, Map<String, String> params) throws Exception {
        // Stays null if no action in the file has the path, in which case the forwards lookup
        // below ends in a NullPointerException.
        Element action = null;
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Switching off external DTD loading lets the file be parsed without fetching any DTD that
        // it names.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        NodeList actions = factory.newDocumentBuilder().parse(new File("src/main/webapp/WEB-INF/struts-config.xml")).getElementsByTagName("action");
        for (int i = 0; i < actions.getLength(); i++) {
            // The loop does not stop at a match, so the last action declared with the path is the
            // one used.
            if (path.equals(((Element) actions.item(i)).getAttribute("path"))) {
                action = (Element) actions.item(i);
            }
        }
        ActionMapping mapping = new ActionMapping();
        mapping.setPath(path);
        NodeList forwards = action.getElementsByTagName("forward");
        for (int i = 0; i < forwards.getLength(); i++) {
            Element f = (Element) forwards.item(i);
            // The assertion message is the forward's path, which names the JSP that could not be
            // found.
            assertTrue(new File("src/main/webapp" + f.getAttribute("path")).isFile(), f.getAttribute("path"));
            // Forwards are registered without redirect, so forward.getPath() returns the JSP path
            // as written in the file.
            mapping.addForwardConfig(new ActionForward(f.getAttribute("name"), f.getAttribute("path"), false));
        }
        ServletStubs.Request request = new ServletStubs.Request().params(params).method(method);
        ServletStubs.Response response = new ServletStubs.Response();
        // The class named in the type attribute is instantiated through its no-argument
        // constructor.
        Action screen = (Action) Class.forName(action.getAttribute("type")).getDeclaredConstructor().newInstance();
        ActionForward forward = screen.execute(mapping, null, request.build(), response.stub);
        // Result indexes are 0 for the forward path (null when the action returns no forward), 1
        // for the attributes, 2 for the status and 3 for the body.
        return new Object[] { forward == null ? null : forward.getPath(), request.attributes, response.status, response.text() };
    }

    private static Object[] run(String path, String... params) throws Exception {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < params.length; i += 2) {
            map.put(params[i], params[i + 1]);
        }
        return run(path, "GET", map);
    }

    @Test
    void homeShowsTheApdexAndResponseTimeOfEachApplication() throws Exception {
        // The window runs from one minute before the stored minute to two minutes after it.
        Object[] result = run("/home", "uri", "/apminsight/app/ST=" + (minute - 60000L) + "/ET=" + (minute + 120000L));
        assertEquals("/WEB-INF/jsp/home.jsp", result[0]);
        // homeValues is keyed by application id, and each value is an array holding [ApdexInfo,
        // RTInfo].
        Object[] values = (Object[]) ((Map<?, ?>) ((Map<?, ?>) result[1]).get("homeValues")).get(appId);
        ApdexInfo apdex = (ApdexInfo) values[0];
        RTInfo rt = (RTInfo) values[1];
        assertEquals("3 1 0", apdex.getSatisfiedCount() + " " + apdex.getToleratingCount() + " " + apdex.getFrustratedCount());
        // 400 ms over 4 requests gives 100.0, together with 4 requests and 1 error.
        assertEquals("100.0 4 1", rt.getAvgRT() + " " + rt.getRequestCount() + " " + rt.getErrorCount());
    }

    @Test
    void jvmScreenShowsTheEnvironmentTheCollectorStoredEncrypted() throws Exception {
        // The Java Arguments entry is itself a JSON array written as a string, and the screen
        // turns it into the javaArgs list.
        String env = "{\"Java Version\":\"17\",\"Agent Version\":\"6.4\",\"Java Arguments\":\"[\\\"-Xmx1g\\\",\\\"-Dfoo=bar\\\"]\"}";
        // The stored value is encrypted for the instance and SQL-escaped; the add template takes
        // the instance id first, while the update template below takes it last.
        APMInsightDBUtil.setEnvironment("add.application.details",
                new Object[] { insId, EscapeUtil.escSplCharsAsSQL(InsightUtilApi.getEncryptedValue(insId, env)), "{}", "Invulnerable" }, env, insId);
        Object[] result = run("/jvm", "uri", "/apminsight/ins/" + insId);
        assertEquals("/WEB-INF/jsp/jvm.jsp", result[0]);
        assertEquals(List.of("-Xmx1g", "-Dfoo=bar"), ((Map<?, ?>) result[1]).get("javaArgs"));
        // an environment without the agent entry is shown as well
        String noAgent = "{\"Java Version\":\"17\",\"Java Arguments\":\"[\\\"-Xmx1g\\\"]\"}";
        APMInsightDBUtil.setEnvironment("update.application.details",
                new Object[] { EscapeUtil.escSplCharsAsSQL(InsightUtilApi.getEncryptedValue(insId, noAgent)), "{}", "Invulnerable", insId }, noAgent, insId);
        assertEquals(List.of("-Xmx1g"), ((Map<?, ?>) run("/jvm", "uri", "/apminsight/ins/" + insId)[1]).get("javaArgs"));
    }

    @Test
    void agentSettingsPostStoresTheInstancesOwnConfigAndSchedulesTheUpgrade() throws Exception {
        // A POST on the instance uri with threshold 0.8, auto-upgrade on, day 2 and time 09:00.
        Object[] result = run("/agentsettings", "POST", Map.of("uri", "/apminsight/ins/" + insId, "apdex.threshold", "0.8",
                "autoupgrade.enabled", "on", "scheduleddayofweek", "2", "scheduledtime", "09:00"));
        assertEquals("/WEB-INF/jsp/agentsettings.jsp", result[0]);
        AgentConfigInfo config = APMInsightDBUtil.getAgentConfigForInstanceId(insId);
        assertEquals("INSTANCE 0.8 true", config.getResourceType() + " " + config.getApdexThreshold() + " " + config.isAutoupgradeEnabled());
        // The cache holds the schedule as the day and the time joined by a dash.
        assertEquals("2-09:00", APMInsightUtil.getUpdateScheduleTimeFromCache(insId));
        // Saving at the instance level leaves the application's own config at 0.5.
        assertEquals(0.5f, APMInsightDBUtil.getAgentConfigForApplicationId(appId).getApdexThreshold());
        // the apdex graph marks the threshold's change
        String apdex = (String) run("/graphdata", "class", "GraphDataRetreiver", "method", "getApdex", "uri", "/apminsight/ins/" + insId)[3];
        // The first config change lists the old threshold at index 1 and the new one at index 2;
        // the whole body is the message if the assertion fails.
        List<?> change = (List<?>) ((List<?>) ((Map<?, ?>) new JSONParser().parse(apdex)).get("configChanges")).get(0);
        assertEquals("0.5 0.8", change.get(1) + " " + change.get(2), apdex);
    }

    @Test
    void graphDataCallsOnlyMethodsOfIdsAndTheView() throws Exception {
        Object[] result = run("/graphdata", "class", "GraphDataRetreiver", "method", "processParamsForApp", "uri", "/apminsight/app/" + appId);
        // processParamsForApp is served, and its body is the instance id as a JSON string.
        assertEquals("200 \"" + insId + "\"", result[2] + " " + result[3]);
        // a method taking query text is not served
        assertEquals(400, run("/graphdata", "class", "GraphDataRetreiver", "method", "getResultAsMap", "query", "SELECT 1")[2]);
        // The overview action run without any parameter answers 400.
        assertEquals(400, run("/overview")[2]);
    }
}
