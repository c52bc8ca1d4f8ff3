package com.calvodex.apminsight.client.servlets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.apminsight.collector.operation.Operation;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class APMInsightConnectionServletLicenceTest {

    @BeforeAll
    static void useTestSchema() {
        System.setProperty("db.schema", "apminsight_test");
    }

    private static HttpServletRequest request(Map<String, String> params, String body) {
        ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        ServletInputStream stream = new ServletInputStream() {
            public int read() { return in.read(); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
        return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getParameter": return params.get((String) args[0]);
                        case "getRequestURI": return "/arh/connect";
                        case "getRemoteAddr": return "127.0.0.1";
                        case "getInputStream": return stream;
                        default: return null;
                    }
                });
    }

    /** Sends the request to the servlet and gives back the "data" object it answered with. */
    private static JSONObject send(Map<String, String> params, String body) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ServletOutputStream stream = new ServletOutputStream() {
            public void write(int b) { out.write(b); }
            public boolean isReady() { return true; }
            public void setWriteListener(WriteListener listener) { }
        };
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(HttpServletResponse.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, method, args) -> "getOutputStream".equals(method.getName()) ? stream : null);
        new APMInsightConnectionServlet().handleOperation(Operation.CONNECT, request(params, body), response);
        return (JSONObject) ((JSONObject) new JSONParser().parse(out.toString(StandardCharsets.UTF_8))).get("data");
    }

    @Test
    void licenceRefusesConnectAndNoApplicationIsCreated() throws Exception {
        String appName = "billing-" + System.nanoTime();
        String payload = "{\"agent_info\":{\"application.name\":\"" + appName + "\",\"application.type\":\"JAVA\",\"hostname\":\"web-02\","
                + "\"port\":8443,\"agent.version\":\"6.4.1\"},\"environment\":{\"OS\":\"Linux\"}}";
        Map<String, String> withKey = new HashMap<>();
        withKey.put("license.key", "a-key-of-no-account");

        assertEquals(903L, send(withKey, payload).get("response-code"));
        assertEquals(903L, send(new HashMap<>(), payload).get("response-code"));
        Map agentInfo = (Map) ((JSONObject) new JSONParser().parse(payload)).get("agent_info");
        assertEquals(-1L, ApmInsightMOCreater.isExistingApplication(agentInfo).longValue());
    }
}
