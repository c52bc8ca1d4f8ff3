/*
 * Checks that a connect operation sent to the connection servlet gets response code 903 both with
 * an unrecognised licence key and with no key at all, and that no application exists afterwards
 * for the agent's name. Each call builds a fresh servlet, request and response, and the test
 * schema is set through a system property before any test runs.
 */
package com.calvodex.apminsight.client.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.apminsight.collector.operation.Operation;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class APMInsightConnectionServletLicenceTest {

    @BeforeAll
    static void useTestSchema() {
        // Set in @BeforeAll so the property is already in place when the first test calls the
        // servlet.
        System.setProperty("db.schema", "apminsight_test");
    }

    /** Sends the request to the servlet and gives back the "data" object it answered with. */
    private static JSONObject send(Map<String, String> params, String body) throws Exception {
        ServletStubs.Response response = new ServletStubs.Response();
        new APMInsightConnectionServlet().handleOperation(Operation.CONNECT, new ServletStubs.Request().uri("/arh/connect").params(params).body(body).build(), response.stub);
        // Only the answer's "data" member is returned; if it is missing this gives null and the
        // caller's get then throws.
        return (JSONObject) ((JSONObject) new JSONParser().parse(response.text())).get("data");
    }

    @Test
    void licenceRefusesConnectAndNoApplicationIsCreated() throws Exception {
        // The nanoTime suffix keeps the name apart from applications left in the schema by earlier
        // runs, so the final existence check is not fooled by one of them.
        String appName = "billing-" + System.nanoTime();
        String payload = "{\"agent_info\":{\"application.name\":\"" + appName + "\",\"application.type\":\"JAVA\",\"hostname\":\"web-02\","
                + "\"port\":8443,\"agent.version\":\"6.4.1\"},\"environment\":{\"OS\":\"Linux\"}}";
        Map<String, String> withKey = new HashMap<>();
        withKey.put("license.key", "a-key-of-no-account");

        // JSON simple parses whole numbers as Long, so the expected code must be 903L; an Integer
        // 903 would not be equal.
        assertEquals(903L, send(withKey, payload).get("response-code"));
        assertEquals(903L, send(new HashMap<>(), payload).get("response-code"));
        Map agentInfo = (Map) ((JSONObject) new JSONParser().parse(payload)).get("agent_info");
        // The test expects -1 from isExistingApplication, meaning that neither connect attempt
        // created an application with this name.
        assertEquals(-1L, ApmInsightMOCreater.isExistingApplication(agentInfo).longValue());
    }
}
