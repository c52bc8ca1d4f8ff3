/*
 * Takes one auto-profiler rule through create, read, update, disable and delete with the public
 * API, after setting up the helper once on the test schema. After each change the rule is read
 * back to check what was stored. The rule name carries System.nanoTime(), so reruns do not collide
 * with rules left in the schema.
 */
package com.me.apminsight.client.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.calvodex.apminsight.server.util.InsightAutoProfilerUtil;
import com.me.apminsight.client.api.data.helpers.APMAutoProfilerHelper;

import org.json.simple.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class APMAutoProfilerAPITest {

    @BeforeAll
    static void init() {
        System.setProperty("db.schema", "apminsight_test");
        // The helper is given its util object before any test calls the API.
        APMAutoProfilerHelper.init(new InsightAutoProfilerUtil());
    }

    /** A new rule is mapped to the default profile (enabled); updated, disabled and deleted it reads back as stored. */
    @Test
    void ruleLifeCycle() throws Exception {
        String name = "orders-" + System.nanoTime();
        JSONObject created = APMAutoProfilerAPI.createNewAPMAutoProfilerRule("{\"rule_name\":\"" + name + "\",\"description\":\"d\",\"enable_ebpf\":false,"
                + "\"monitoring_conditions\":[{\"field\":\"command_line\",\"operator\":\"contains\",\"value\":\"orders.jar\"}]}");
        Long id = (Long) created.get("rule_id");
        // A new rule reads back as enabled. Deleting it in that state fails with error code 2161,
        // yet the same rule is deleted further down once it has been disabled.
        assertEquals(true, APMAutoProfilerAPI.getAPMAutoProfilerRule(id).get("is_enabled"));
        assertEquals(2161, assertThrows(ApmApiException.class, () -> APMAutoProfilerAPI.deleteAPMAutoProfilerRule(id)).getErrorCode());

        // The update renames the rule with a "-2" suffix, sets a custom application name and
        // replaces the conditions.
        APMAutoProfilerAPI.updateAPMAutoProfilerRule(id, "{\"rule_name\":\"" + name + "-2\",\"enable_ebpf\":true,\"custom_application_name\":\"Orders " + name + "\","
                + "\"monitoring_conditions\":[{\"field\":\"command_line\",\"operator\":\"contains\",\"value\":\"v2.jar\"}]}");
        JSONObject read = APMAutoProfilerAPI.getAPMAutoProfilerRule(id);
        assertEquals(name + "-2", read.get("rule_name"));
        assertEquals("Orders " + name, read.get("custom_application_name"));

        // After "DISABLE", is_enabled reads false. Delete then succeeds and returns the rule as
        // stored, with its updated name.
        APMAutoProfilerAPI.enableOrDisableAPMAutoProfilerRule(id, "DISABLE");
        assertEquals(false, APMAutoProfilerAPI.getAPMAutoProfilerRule(id).get("is_enabled"));
        assertEquals(name + "-2", APMAutoProfilerAPI.deleteAPMAutoProfilerRule(id).get("rule_name"));
    }
}
