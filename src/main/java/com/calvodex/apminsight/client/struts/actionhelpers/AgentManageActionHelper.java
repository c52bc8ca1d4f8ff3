/*
 * Reads agent settings from an HTTP request into JSON and keeps the agent auto-upgrade bookkeeping
 * in step with the stored configuration. getConfigAsJson and getAgentSpecificInfoAsJson turn
 * request values into JSONObjects. modifyAgentUpgradeStatus is given the auto-upgrade flag and
 * schedule from before a change. It compares them with the configuration read back from the
 * database, then either clears the instance's upgrade status or caches its new schedule.
 * disableAutoUpgradeAndUpdateConfigInfo switches auto-upgrade off directly through the agent
 * configuration update.
 */
package com.calvodex.apminsight.client.struts.actionhelpers;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.APMInsightUtil;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONObject;

public class AgentManageActionHelper {
    
    /**
     * Builds a JSON object holding only the schedule keys that have a value. Each key comes from
     * the request parameter first. When StringUtils.isEmptyString says the parameter is empty, the
     * request attribute of the same name is used instead. A key whose attribute is also null is
     * left out of the result entirely rather than stored as null.
     */
    public static JSONObject getAgentSpecificInfoAsJson(HttpServletRequest request) {
        JSONObject agentSpecificInfo = new JSONObject();
        String scheduledDayOfWeek = request.getParameter("scheduleddayofweek");
        scheduledDayOfWeek = StringUtils.isEmptyString(scheduledDayOfWeek) ? (String) request.getAttribute("scheduleddayofweek") : scheduledDayOfWeek;
        if (scheduledDayOfWeek != null) {
            agentSpecificInfo.put("scheduleddayofweek", scheduledDayOfWeek);
        }
        String scheduledTime = request.getParameter("scheduledtime");
        scheduledTime = StringUtils.isEmptyString(scheduledTime) ? (String) request.getAttribute("scheduledtime") : scheduledTime;
        if (scheduledTime != null) {
            agentSpecificInfo.put("scheduledtime", scheduledTime);
        }
        return agentSpecificInfo;
    }

    /**
     * Expects the flag and schedule as they were before the configuration was saved, and reads the
     * saved state from the database. Switching auto-upgrade off clears the upgrade status. While
     * it is on, the schedule is cached when auto-upgrade was just switched on or the day or time
     * differs from the old one. Example: day MON and time 10:30 are cached as "MON-10:30". If
     * auto-upgrade stays off, or stays on with the same schedule, nothing is done.
     */
    public static void modifyAgentUpgradeStatus(boolean wasAutoupgradeEnabled, JSONObject oldAgentSpecificInfo, long instanceId) {
        AgentConfigInfo currentAgentConfig = APMInsightDBUtil.getAgentConfigForInstanceId(instanceId);
        if (wasAutoupgradeEnabled && !currentAgentConfig.isAutoupgradeEnabled()) {
            APMInsightUtil.clearAgentUpgradeStatus(instanceId);
        }
        else if(currentAgentConfig.isAutoupgradeEnabled() && ( !wasAutoupgradeEnabled || checkIfScheduleTimeWasModified(oldAgentSpecificInfo, currentAgentConfig.getAgentSpecificInfo().getConfigDetails()))) {
            JSONObject newAgentSpecificInfo = currentAgentConfig.getAgentSpecificInfo().getConfigDetails();
            APMInsightUtil.saveUpdateScheduleTimeInCache(instanceId, newAgentSpecificInfo.get("scheduleddayofweek")+"-"+newAgentSpecificInfo.get("scheduledtime")); 
        }
    }

    /**
     * Reports a change when either the day of week or the time differs between the old and new
     * objects. Both are compared with equals, called on the old values.
     */
    private static boolean checkIfScheduleTimeWasModified(JSONObject oldAgentSpecificInfo, JSONObject newAgentSpecificInfo) {
        if (oldAgentSpecificInfo.get("scheduleddayofweek").equals(newAgentSpecificInfo.get("scheduleddayofweek")) && oldAgentSpecificInfo.get("scheduledtime").equals(newAgentSpecificInfo.get("scheduledtime"))) {
            return false;
        }
        else {
            return true;
        }
    }

    /**
     * Writes auto-upgrade as 0 and stamps the current time as the modification time. Only these
     * two keys are passed, and the third argument of customizeAgentConfig is null.
     */
    public static void disableAutoUpgradeAndUpdateConfigInfo(Long resourceId) {
        Map<String, Object> agentConfigValues = new HashMap<String, Object>();
        agentConfigValues.put("autoupgrade.enabled", 0L);
        agentConfigValues.put("last.modified.time", System.currentTimeMillis());
        APMInsightUtil.customizeAgentConfig(resourceId, agentConfigValues, null);
    }

    public static JSONObject getConfigAsJson(HttpServletRequest request) {
        JSONObject configParams = new JSONObject();
        // Text values are copied as they arrive and are null when the parameter is absent.
        configParams.put("apdex.threshold", (String) request.getParameter("apdex.threshold"));
        // Checkbox-style flags are true whenever the parameter is present, whatever its value;
        // even a submitted "false" yields true.
        configParams.put("sql.capture.enabled", request.getParameter("sql.capture.enabled") != null ? true : false);
        configParams.put("transaction.trace.enabled", request.getParameter("transaction.trace.enabled") != null ? true : false);
        configParams.put("transaction.trace.threshold", (String) request.getParameter("transaction.trace.threshold"));
        configParams.put("transaction.trace.sql.parametrize", request.getParameter("transaction.trace.sql.parametrize") != null ? true : false);
        configParams.put("transaction.trace.sql.stacktrace.threshold", (String) request.getParameter("transaction.trace.sql.stacktrace.threshold"));
        configParams.put("include.packages", (String) request.getParameter("include.packages"));
        configParams.put("transaction.tracking.request.interval", (String) request.getParameter("transaction.tracking.request.interval"));
        configParams.put("autoupgrade.enabled", request.getParameter("autoupgrade.enabled") != null ? true : false);
        configParams.put("scheduleddayofweek", (String) request.getParameter("scheduleddayofweek"));
        configParams.put("scheduledtime", (String) request.getParameter("scheduledtime"));
        return configParams;
    }
}
