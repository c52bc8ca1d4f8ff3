/*
 * Serves POST calls from profiling agents, taking the operation name from the request path after
 * "/arh/" and answering with a JSON body. doPost resolves the operation and hands it to
 * handleAutoProfilerRegister, which optionally checks the license and server keys, parses the
 * posted body into a JSON object and picks a branch by operation. Register operations return agent
 * details and monitoring profiles for the reported host. Process discovery stores the reported
 * process data and returns the updated profile. Both reply through the sendResponse overloads,
 * which clear thread-local state before writing.
 */
package com.calvodex.apminsight.client.servlets;

import com.calvodex.apminsight.collector.operation.Operation;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.service.AgentServiceConstants;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.APMAutoProfilerHelper;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

public class APMInsightAutoProfilerServlet extends HttpServlet implements AgentServiceConstants, APMInsightCacheKeys {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        APMInsightLogger.getLogger().log(Level.INFO, new StringBuilder("incoming url - ").append(request.getRequestURI()).append('?').append(request.getQueryString()).toString());
        // The segment after "/arh/" in the URI names the operation, and getOperationByName maps it
        // to an Operation constant.
        String operationString = Utils.findOperation(request.getRequestURI(), "/arh/");
        Operation operation = Operation.getOperationByName(operationString);
        if (StringUtils.isEmptyString(operationString) && (operation != null)) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);//no i18n
            return;
        }
        // Cleanup runs both before and after handling, so thread-local values such as the API key
        // set in handleAutoProfilerRegister do not carry over between requests served on the same
        // thread.
        ThreadLocalsPropagator.cleanUp();
        handleAutoProfilerRegister(operation, request, response);
        ThreadLocalsPropagator.cleanUp();
    }

    private void handleAutoProfilerRegister(Operation operation, HttpServletRequest request, HttpServletResponse response) {
        Map<String, Object> responseData = new HashMap<>();
        String apiKey;
        String zaaId;
        String serverKey = "";
        Long serverMonId = null;
        JSONObject payload;
        // An unknown operation name gets 403 with no body.
        if (operation == null) {
            response.setStatus(HttpServletResponse.SC_FORBIDDEN);//no i18n
            return;
        }
        try {
            // The license key is optional; when it is absent, no account lookup is done and the
            // thread-local API key is not set.
            if (!StringUtils.isEmptyString(request.getParameter("license.key"))) {
                apiKey = request.getParameter("license.key");
                APMInsightLogger.getLogger().log(Level.INFO, "operation :: {0} IP :: {1}", new String[]{operation.name(), request.getRemoteAddr()});
                zaaId = InsightUtilApi.getZaaId(apiKey);
                // An unresolvable key still returns the default status with an INVALID_AGENT code
                // in the JSON body rather than an HTTP error.
                if (StringUtils.isEmptyString(zaaId)) {
                    responseData.put("response-code", ResponseCode.INVALID_AGENT.getResponseCode());
                    sendResponse(response, responseData);
                    return;
                }
                ThreadLocalsPropagator.cleanAndSetUserApikey(apiKey);
            }
            if (!StringUtils.isEmptyString(request.getParameter("server.key"))) {
                serverKey = request.getParameter("server.key");
                serverMonId = InsightUtilApi.getIdFromMappedKey(serverKey);
                // A mapped key that resolves to -1 is treated the same way as an unknown license
                // key.
                if (serverMonId == -1) {
                    responseData.put("response-code", ResponseCode.INVALID_AGENT.getResponseCode());
                    sendResponse(response, responseData);
                    return;
                }
            }
            String payloadStr = InsightUtilApi.getStreamData(request, operation);
            // An absent or empty body leaves payload as an empty object, so the later get calls
            // return null instead of failing. A body that parses to anything other than an object
            // fails the cast and ends in the 500 branch.
            payload = new JSONObject();
            if (payloadStr != null && !payloadStr.isEmpty()) {
                JSONParser parser = new JSONParser();
                payload = (JSONObject) parser.parse(payloadStr);
            }
            if (Operation.AUTOPROFILER_REGISTER.equals(operation) || Operation.ONEAGENT_REGISTER.equals(operation)) {
                InsightUtilApi.setCustomUserIdentifierForAccessLogs(request, -1L);
                Map connectInfo = (Map) payload.get("host_info");
                // Without host_info the reply is still 200, carrying an empty map.
                if (connectInfo != null) {
                    String os = (String) connectInfo.get("host_os");
                    String architecture = (String) connectInfo.get("host_architecture");
                    // A missing libc distribution is sent on as an empty string.
                    String libcDistribution = connectInfo.get("host_libc_distribution") != null ? (String) connectInfo.get("host_libc_distribution") : "";
                    responseData = InsightUtilApi.getAgentDetailsForProfiler(os, architecture, libcDistribution);
                    // Passes false here, while the discovery branch passes true for the same
                    // server id.
                    responseData.put("process_monitoring_profile", APMAutoProfilerHelper.getAPMProcessMonitoringProfile(serverMonId, false));
                    Boolean isIIS = StringUtils.getAsBoolean(request.getParameter("iis.monitor"));//no i18
                    if (isIIS) {
                        // IIS application data is added only when the iis.monitor parameter is set
                        // and the lookup returns a non-null list.
                        org.json.JSONObject iisEnabledList = InsightUtilApi.getIISInsightEnabledApplications(serverKey, false);
                        if (iisEnabledList != null) {
                            responseData.put("iis_monitoring_profile", iisEnabledList);
                        }
                    }
                }
                sendResponse(true, response, responseData);
                return;
            } else if (Operation.PROCESS_DISCOVERY.equals(operation)) {
                InsightUtilApi.setCustomUserIdentifierForAccessLogs(request, -1L);
                String processInfoStr = "";
                // An empty payload is stored as an empty string rather than as the text "{}".
                if (payload != null && !payload.isEmpty()) {
                    processInfoStr = payload.toString();
                }
                responseData = APMAutoProfilerHelper.updateAutoProfilerProcessInfo(InsightUtilApi.getActualUserId(), serverMonId, processInfoStr);
                responseData.put("process_monitoring_profile", APMAutoProfilerHelper.getAPMProcessMonitoringProfile(serverMonId, true));
                // Operations other than the three handled here fall through without setting a
                // status or writing a body.
                sendResponse(true, response, responseData);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Error in handling auto profiler register", e);
            // Any failure, including parse and cast errors, is logged and answered with 500 and no
            // body.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Maps success to 200 and failure to 500, then writes the same JSON body either way.
     */
    public void sendResponse(boolean success, HttpServletResponse response, Object data) {
        APMInsightLogger.getLogger().log(Level.FINE, "sendResponse called with data {0} : {1}", new Object[]{success, data});
        response.setStatus(success ? HttpServletResponse.SC_OK : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        sendResponse(response, data);
    }

    public void sendResponse(HttpServletResponse response, Object responseData) {
        // Clearing here means that nothing after a response is sent can rely on the thread-local
        // API key.
        ThreadLocalsPropagator.cleanUp();
        Writer out = null;
        try {
            // The writer uses the platform default charset, and closing it in the finally block
            // also closes the response stream.
            out = new OutputStreamWriter(response.getOutputStream());
            JSONValue.writeJSONString(responseData, out);
            out.flush();
        } catch (IOException ex) {
            // Write failures are only logged, so the caller never learns that the body was not
            // delivered.
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "IO Exception occured while sending the response.", ex);
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ex) {
                APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to close the output stream", ex);
            }
        }
    }

    /**
     * Builds a profile of the form {"process_monitoring_rules": [...]} with one rule for each
     * DEFAULT_PROCESS_MONITORING_CONDITIONS constant, kept in declaration order.
     */
    public JSONObject getDefaultProcessMonitoringProfile() {
        JSONObject processMonitoringProfile = new JSONObject();
        JSONArray processMonitoringRules = new JSONArray();
        for (DEFAULT_PROCESS_MONITORING_CONDITIONS condition : DEFAULT_PROCESS_MONITORING_CONDITIONS.values()) {
            processMonitoringRules.add(condition.getRuleAsJSON());
        }
        processMonitoringProfile.put("process_monitoring_rules", processMonitoringRules);
        return processMonitoringProfile;
    }
}
