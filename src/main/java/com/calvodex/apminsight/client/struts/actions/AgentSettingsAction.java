package com.calvodex.apminsight.client.struts.actions;

import com.calvodex.apminsight.client.struts.actionhelpers.AgentManageActionHelper;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.APMInsightUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

/**
 * Agent settings of an instance (or of an application: the settings its instances follow). GET
 * shows the configuration that applies ("agentConfig", AgentConfigInfo, with "config" = the
 * settings as the agent gets them); POST stores the form's settings (AgentManageActionHelper
 * .getConfigAsJson / getAgentSpecificInfoAsJson), or with parameter "disableautoupgrade" turns the
 * agent upgrade off, queues the change for the agents and updates the upgrade schedule state.
 */
public class AgentSettingsAction extends APMInsightScreenAction {

    @Override
    ActionForward show(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response, RequestInfo requestInfo)
            throws Exception {
        ResourceType scope = requestInfo.getScope();
        long resourceId = requestInfo.getScopeId();
        // An instance is known when it maps to an application id (-1 means none). Any scope other
        // than instance or application is answered with 404.
        boolean known = scope.equals(ResourceType.INSTANCE) ? APMInsightDBUtil.getAppIdForInsId(resourceId) != -1
                : scope.equals(ResourceType.APPLICATION) && APMInsightDBUtil.getApplicationInfo(resourceId) != null;
        if (!known) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, "No application or instance for " + requestInfo.getRequestUrl());
            return null;
        }
        if ("POST".equalsIgnoreCase(request.getMethod())) {
            // The old config is read before any change, so that modifyAgentUpgradeStatus can
            // compare the upgrade settings before and after.
            AgentConfigInfo oldConfig = APMInsightDBUtil.getAgentConfigForInstanceId(resourceId);
            boolean wasAutoupgradeEnabled = oldConfig != null && oldConfig.isAutoupgradeEnabled();
            // With no stored config, the old settings start empty.
            JSONObject oldAgentSpecificInfo = oldConfig != null ? oldConfig.getAgentSpecificInfo().getConfigDetails() : new JSONObject();
            // modifyAgentUpgradeStatus compares the old schedule with equals(): an unset one is ""
            oldAgentSpecificInfo.putIfAbsent("scheduleddayofweek", "");
            oldAgentSpecificInfo.putIfAbsent("scheduledtime", "");
            if (request.getParameter("disableautoupgrade") != null) {
                AgentManageActionHelper.disableAutoUpgradeAndUpdateConfigInfo(resourceId);
            } else {
                JSONObject config = AgentManageActionHelper.getConfigAsJson(request);
                // a setting the form did not send keeps its stored value
                config.values().removeIf(value -> value == null);
                APMInsightUtil.customizeAgentConfig(resourceId, (Map<String, Object>) config,
                        (Map<String, Object>) AgentManageActionHelper.getAgentSpecificInfoAsJson(request));
            }
            // Runs after both kinds of POST, so a disable or a save both update the upgrade
            // schedule state.
            AgentManageActionHelper.modifyAgentUpgradeStatus(wasAutoupgradeEnabled, oldAgentSpecificInfo, resourceId);
            request.setAttribute("saved", Boolean.TRUE);
        }
        // Read again after a POST, so the page shows what was actually stored.
        AgentConfigInfo agentConfig = APMInsightDBUtil.getAgentConfigForInstanceId(resourceId);
        request.setAttribute("resourceId", resourceId);
        request.setAttribute("agentConfig", agentConfig);
        if (agentConfig != null) {
            request.setAttribute("config", agentConfig.getConfigAsMapForAgent());
            request.setAttribute("agentSpecificInfo", agentConfig.getAgentSpecificInfo().getConfigDetails());
        }
        return mapping.findForward(SUCCESS);
    }
}
