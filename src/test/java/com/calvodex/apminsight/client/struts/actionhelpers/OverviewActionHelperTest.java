/*
 * Stores one minute of transaction metrics for a newly created application and instance, then runs
 * the overview helper on a stub request. It checks the apdex counts, the average response time and
 * the per-instance split-up that the helper puts into the request attributes. The application name
 * ends in System.nanoTime(), so each run uses a name of its own in the shared test schema.
 */
package com.calvodex.apminsight.client.struts.actionhelpers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.apminsight.client.servlets.ServletStubs;
import com.calvodex.apminsight.client.struts.bean.*;
import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.server.APMInsightOperationHandler;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.util.APMInsightUtil;

import java.util.*;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.jupiter.api.Test;

class OverviewActionHelperTest {

    /** overview.do of an application: its apdex and response time (ins_apdex table, 9-param layout) and one row per instance. */
    @Test
    void applicationOverviewShowsApdexResponseTimeAndInstanceSplitUp() throws Exception {
        // Set before any database call so that every call below runs against the test schema.
        System.setProperty("db.schema", "apminsight_test");
        Map info = (Map) new JSONParser().parse("{\"application.name\":\"overview-" + System.nanoTime() + "\",\"application.type\":\"JAVA\","
                + "\"hostname\":\"web-05\",\"port\":8080,\"agent.version\":\"6.4\"}");
        long appId = ApmInsightMOCreater.checkAndCreateApplication(info);
        long insId = ApmInsightMOCreater.checkAndCreateInstance(appId, info, -1L, false, false);
        APMInsightUtil.createAgentConfig(appId, new JSONObject(), new JSONObject(), true);
        // Start of the whole minute five minutes ago; for example 1,000,000,000 ms gives 16666
        // minutes, minus 5 is 16661, times 60000 is 999,660,000.
        long minute = (System.currentTimeMillis() / 60000L - 5) * 60000L;
        // One transaction with 5 requests, 500 ms in total, 4 satisfied and 1 frustrated; no
        // tolerating count is sent, so the apdex check below expects 0 for it.
        new APMInsightOperationHandler().handleMetricData(new JSONParser().parse("[{\"type\":\"txn\",\"name\":\"/a\",\"requestcount\":5,\"errorcount\":0,"
                + "\"responsetime\":500,\"satisfied\":4,\"frustrated\":1}]"), new OperationContext(minute, minute + 60000L, insId));

        ServletStubs.Request request = new ServletStubs.Request().param("uri", "/apminsight/app/" + appId);
        // Mapping, form and response are passed as null, so the helper is reached only through the
        // request, and its results are read back from the stub's attributes map.
        OverviewActionHelper.setOverviewAttributesToRequestObj(null, null, request.build(), null);
        Map<String, Object> attributes = request.attributes;

        ApdexInfo apdex = (ApdexInfo) attributes.get("apdexValues");
        assertEquals("4 0 1", apdex.getSatisfiedCount() + " " + apdex.getToleratingCount() + " " + apdex.getFrustratedCount());
        RTInfo rt = (RTInfo) attributes.get("rtValues");
        // The average is 500 ms over 5 requests, which is 100.0.
        assertEquals("100.0 5", rt.getAvgRT() + " " + rt.getRequestCount());
        List<Map<String, Object>> splitUp = (List<Map<String, Object>>) attributes.get("instanceSplitup");
        // Only one instance was created, so the split-up has a single row and it carries that
        // instance's id.
        assertEquals(insId + " 1", ((Map) splitUp.get(0).get("instance_info")).get("instance_id") + " " + splitUp.size());
    }
}
