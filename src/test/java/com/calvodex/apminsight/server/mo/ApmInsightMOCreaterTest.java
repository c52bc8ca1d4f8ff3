package com.calvodex.apminsight.server.mo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ApmInsightMOCreaterTest {

    @BeforeAll
    static void useTestSchema() {
        System.setProperty("db.schema", "apminsight_test");
    }

    private static Map agentInfo(String appName, int port) throws Exception {
        String payload = "{\"agent_info\":{\"application.name\":\"" + appName + "\",\"application.type\":\"JAVA\",\"hostname\":\"web-01\","
                + "\"port\":" + port + ",\"agent.version\":\"6.4\"},\"environment\":{\"OS\":\"Linux\",\"IP\":\"[\\\"10.0.0.5\\\"]\"}}";
        JSONObject json = (JSONObject) new JSONParser().parse(payload);
        Map connectInfo = new HashMap((Map) json.get("agent_info"));
        connectInfo.putAll((Map) json.get("environment"));
        return connectInfo;
    }

    @Test
    void createdApplicationAndInstanceAreFoundAgain() throws Exception {
        String appName = "orders-" + System.nanoTime();
        Map connectInfo = agentInfo(appName, 8080);

        long appId = ApmInsightMOCreater.checkAndCreateApplication(connectInfo);
        long instanceId = ApmInsightMOCreater.checkAndCreateInstance(appId, connectInfo, -1L, false, false);

        assertTrue(appId > 0 && instanceId > 0 && appId != instanceId);
        assertEquals(appId, ApmInsightMOCreater.isExistingApplication(agentInfo(appName, 8080)).longValue());
        assertEquals(instanceId, ApmInsightMOCreater.isExistingInstance(appId, agentInfo(appName, 8080)));
        // a second connect of the same agent creates nothing new
        assertEquals(appId, ApmInsightMOCreater.checkAndCreateApplication(connectInfo));
        assertEquals(instanceId, ApmInsightMOCreater.checkAndCreateInstance(appId, connectInfo, -1L, false, false));
        // another port of the same host is another instance, another name another application
        assertEquals(-1L, ApmInsightMOCreater.isExistingInstance(appId, agentInfo(appName, 9090)));
        assertEquals(-1L, ApmInsightMOCreater.isExistingApplication(agentInfo(appName + "-x", 8080)).longValue());
    }
}
