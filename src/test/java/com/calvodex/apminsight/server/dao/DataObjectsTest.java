/*
 * Checks three data objects in memory, with no database. An auto-profiler rule must come back
 * unchanged after going to its complete JSON form and through the helper that rebuilds it. A
 * rule's stored conditions text must set both its conditions and their count. An agent
 * configuration must prefer values found in its JSON maps over the values passed as separate
 * constructor arguments.
 */
package com.calvodex.apminsight.server.dao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.apminsight.client.api.data.helpers.APMAutoProfilerHelper;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

class DataObjectsTest {

    @Test
    void cachedRuleJsonIsReadBackByTheHelper() {
        // The conditions are compared by their JSON text after the round trip, so the rebuilt
        // array has to print exactly as this one does.
        JSONArray conditions = (JSONArray) JSONValue.parse("[{\"field\":\"process_name\",\"operator\":\"equals\",\"value\":\"tomcat\"}]");
        JSONObject configuration = (JSONObject) JSONValue.parse("{\"agent\":\"java\"}");
        // Only the fields asserted below are read back after the round trip. The int argument and
        // the remaining boolean are passed but not checked.
        APMAutoProfilerRule rule = new APMAutoProfilerRule(42L, "tomcats", "all tomcats", 1, configuration, true, true, false, true, "shop", conditions);

        APMAutoProfilerRule back = APMAutoProfilerHelper.constructRulePojoFromJSON(rule.getCompleteRuleAsJSON());

        assertEquals(42L, back.getRuleId());
        assertEquals("tomcats", back.getRuleName());
        assertEquals("shop", back.getCustomAppName());
        assertTrue(back.isEbpfEnabled() && back.isDefaultRule());
        assertFalse(back.isRuleEnabled());
        assertEquals(conditions.toString(), back.getMonitoringConditions().toString());
        assertEquals("java", back.getConfigurationInfo().get("agent"));
    }

    @Test
    void storedConditionsTextSetsConditionsAndCount() {
        APMAutoProfilerRule rule = new APMAutoProfilerRule(1L, "r", "d", 0, new JSONObject(), true, false, true, false, "", null);
        // Two objects in the array give a count of 2. Text that does not parse as JSON sets the
        // count back to 0 instead of throwing. Reusing the same rule shows that the count is
        // overwritten, not added to.
        rule.setMonitoringConditions("[{\"field\":\"cmd\"},{\"field\":\"user\"}]");
        assertEquals(2, rule.getConditionsCount());
        rule.setMonitoringConditions("not json");
        assertEquals(0, rule.getConditionsCount());
    }

    @Test
    void settingInTheConfigJsonWinsOverItsColumn() {
        JSONObject config = new JSONObject();
        config.put("apdex.threshold", "1.5");
        JSONObject specific = new JSONObject();
        specific.put("autoupgrade.enabled", 0L);
        // The map keys decide. The string "1.5" under apdex.threshold beats the 0.5f argument and
        // is read as a float. The value 0L under autoupgrade.enabled reads as false. Showing the
        // instance port has no entry in either map and is expected true.
        AgentConfigInfo info = new AgentConfigInfo(7L, "APPLICATION", 0.5f, true, true, config, specific, 0L);
        assertEquals(1.5f, info.getApdexThreshold());
        assertFalse(info.isAutoupgradeEnabled());
        assertTrue(info.isShowInstancePortNumber());
        // the details handed out are a copy: the servlet adds to them before sending
        info.getAgentSpecificInfo().getConfigDetails().put("tags", "x");
        assertFalse(info.getAgentSpecificConfig().containsKey("tags"));
    }
}
