/*
 * Serves POST requests from monitoring agents and turns each one into an operation: it
 * authenticates the licence key, resolves the agent's key to a numeric monitor id, and validates
 * that id. It then dispatches to connect, serverless connect, metric/trace/profiler ingestion,
 * config update, port update, download-update or health-check handling. Replies are JSON envelopes
 * written by sendResponse, usually built by constructResponseData, which drains pending commands
 * from AgentResponseQueue and attaches upgrade, profiler, memory-leak and configuration details.
 * Connect handling reuses an existing, auto-suspended or matching instance where it can, and
 * otherwise creates an application and instance after licence checks. Shared state lives in thread
 * locals cleared around each request, in cache entries such as per-minute connect counters and
 * TLS-warning maps, and in one instance field written on every connect.
 */
package com.calvodex.apminsight.client.servlets;

import com.calvodex.apminsight.collector.operation.Operation;
import com.calvodex.apminsight.collector.operation.OperationContext;
import com.calvodex.apminsight.common.agentupgrade.AgentUpgradeStatus;
import com.calvodex.apminsight.common.agentupgrade.AgentUpgradeStatusCode;
import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.service.AgentServiceConstants;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.framework.thread.ThreadLocalsPropagator;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightCacheKeys;
import com.calvodex.apminsight.server.APMInsightOperationHandler;
import com.calvodex.apminsight.server.AgentResponseQueue;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.attributes.AvailabilityState;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.VulnerabilityScanner;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.mo.ApmInsightAgentManagerAPI;
import com.calvodex.apminsight.server.mo.ApmInsightMOCreater;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.APMAutoProfilerHelper;
import com.me.apminsight.client.api.data.processor.SpanDataProcessor;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Implementing AgentServiceConstants and APMInsightCacheKeys brings their constants into scope
 * without qualification; the class adds one mutable instance field, so every request handled by
 * the same servlet instance shares it.
 */
public class APMInsightConnectionServlet extends HttpServlet implements AgentServiceConstants, APMInsightCacheKeys {

    /**
     * Passed with the request URI to Utils.findOperation to pick out the operation name that
     * follows this path segment.
     */
    public static final String ARH_PAT_STR = "/arh/";
    /**
     * Written on every CONNECT from the licence handler and read later by updateAndAppendConfig,
     * appendConfigInResponse and handleConnect, so it holds the value from the most recent CONNECT
     * processed by this servlet instance.
     */
    private Boolean isCustomInstrumentaionSupported = Boolean.FALSE;

    /**
     * Thread locals are cleared before dispatch so values left on a reused container thread cannot
     * leak in, and cleared again after dispatch so nothing set for this user stays behind.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        APMInsightLogger.getLogger().log(Level.INFO, "incoming url - " + request.getRequestURI() + '?' + request.getQueryString());

        // The 403 is returned only when the extracted name is empty and getOperationByName still
        // yields an operation; every other combination reaches handleOperation.
        String operationString = Utils.findOperation(request.getRequestURI(), ARH_PAT_STR);
        Operation operation = Operation.getOperationByName(operationString);
        if (StringUtils.isEmptyString(operationString)) {
            if (operation != null) {
                response.setStatus(403);
                return;
            }
        }
        ThreadLocalsPropagator.cleanUp();
        handleOperation(operation, request, response);
        ThreadLocalsPropagator.cleanUp();

    }

    /**
     * Runs the whole request pipeline: authentication, id resolution, per-operation pre-handling,
     * agent validation, suspension/maintenance gating, and finally dispatch to the matching
     * handler. Each early exit writes its own response and returns.
     */
    public void handleOperation(Operation operation, HttpServletRequest request, HttpServletResponse response) {

        APMInsightOperationHandler handler = new APMInsightOperationHandler();
        // When a licence key is sent it must resolve to an account id; otherwise the agent gets
        // INVALID_AGENT with agent and app ids of -1. On success the key is stored in thread
        // locals, which later calls such as getActualUserId rely on.
        if (!StringUtils.isEmptyString(request.getParameter("license.key"))) {
            String apiKey = request.getParameter("license.key");
            APMInsightLogger.getLogger().log(Level.INFO, "operation :: {0} IP :: {1}", new String[]{operation.name(), request.getRemoteAddr()});
            String zaaId = InsightUtilApi.getZaaId(apiKey);
            if (StringUtils.isEmptyString(zaaId)) {
                Map responseData = constructResponseData(-1, ResponseCode.INVALID_AGENT, operation, -1);
                sendResponse(response, responseData);
                return;
            } else {
                ThreadLocalsPropagator.cleanAndSetUserApikey(apiKey);
            }

        }
        // A serverless connect without a licence key falls back to the API key of the account
        // returned by the no-argument getZaaId; a null key ends the request with INVALID_AGENT.
        if (operation.equals(Operation.SERVERLESSCONNECT) && StringUtils.isEmptyString(request.getParameter("license.key"))) {

            String apiKey = InsightUtilApi.getAPIKey(InsightUtilApi.getZaaId());
            if (apiKey == null) {
                Map responseData = constructResponseData(-1, ResponseCode.INVALID_AGENT, operation, -1);
                sendResponse(response, responseData);
                return;
            }
            APMInsightLogger.getLogger().log(Level.SEVERE, "operation :: {0} IP :: {1}", new String[]{operation.name(), request.getRemoteAddr()});
            ThreadLocalsPropagator.cleanAndSetUserApikey(apiKey);
        }
        // The per-minute connect counter is bumped before any id lookup, so the count read at the
        // next step and inside handleConnect already includes this request.
        if (Operation.CONNECT.equals(operation)) {
            incrementConnectRequestCount(System.currentTimeMillis());
        }
        String threadName = Thread.currentThread().getName();
        Thread.currentThread().setName(threadName + "-" + InsightUtilApi.getActualUserId());

        // payload holds map-shaped bodies such as connect and config update; payLoadObj holds
        // list-shaped bodies such as data and trace. connectInfo is still null when used at the
        // first id lookup, so that lookup only maps the key.
        Map payload = null;
        Map connectInfo = null;
        String agentIdKey;
        long agentIdLong;
        // Serverless connect identifies the application by application_id, serverless data and
        // trace identify the child monitor by instance_id, and every other operation uses
        // getMappedInstanceId, which returns -1 when the key does not map.
        if (operation.equals(Operation.SERVERLESSCONNECT)) {
            agentIdKey = request.getParameter("application_id");
            agentIdLong = InsightUtilApi.getIdFromMappedKey(agentIdKey);

        } else if (operation.equals(Operation.SERVERLESSDATA) || operation.equals(Operation.SERVERLESSTRACE)) {
            agentIdKey = request.getParameter("instance_id");
            agentIdLong = InsightUtilApi.getIdFromMappedKey(agentIdKey);
        } else {
            agentIdKey = request.getParameter("instance_id");
            agentIdLong = getMappedInstanceId(agentIdKey, connectInfo, getConnectRequestCount(System.currentTimeMillis()));
        }

        InsightUtilApi.setCustomUserIdentifierForAccessLogs(request, agentIdLong);

        // Health check parses the body and, when the reported status maps to DOWN_APPLICATION,
        // sets the APM_INS_DOWN flag for the instance only if it is absent. That flag is removed
        // again by the reconnect path in handleConnect.
        if (Operation.HEALTH_CHECK.equals(operation)) {
            JSONParser parser = new JSONParser();
            try {
                payload = (JSONObject) parser.parse(InsightUtilApi.getStreamData(request, operation));
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception While reading payload");
            }
            int status = StringUtils.getAsInteger(payload.get("status"));
            ResponseCode respCode = ResponseCode.valueof(status);
            if (respCode != null && respCode.equals(ResponseCode.DOWN_APPLICATION)) {
                String key = APMInsightCacheAPI.getCacheKeyWithId("APM_INS_DOWN", agentIdLong);
                Object val = APMInsightCacheAPI.getSimpleValue(key);
                if (val == null) {
                    APMInsightCacheAPI.addToCache(key, true);
                }
            }
            try {
                InstanceInfo iInfo = agentIdLong > 0 ? APMInsightDBUtil.getInstanceInfoForInsId(agentIdLong) : null;
                // Answers through the queue-draining overload, so a command waiting for this
                // instance is delivered on the health-check reply.
                sendResponse(response, constructResponseData(agentIdLong, operation, iInfo.getApplicationId()));
                return;
            } catch (Exception e) {
                sendFailureResponse(response, e);
            }

        }
        // ENV_UPDATE resolves application and instance from the body's agent_info rather than from
        // the URL key; either lookup returning -1 yields INVALID_AGENT. On success the environment
        // is stored and the method returns without calling sendResponse.
        if (Operation.ENV_UPDATE.equals(operation)) {
            JSONParser parser = new JSONParser();
            try {
                payload = (JSONObject) parser.parse(InsightUtilApi.getStreamData(request, operation));
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception While reading payload");
            }
            try {
                connectInfo = (Map) payload.get("agent_info");
                Long applicationId = StringUtils.getAsLong(ApmInsightMOCreater.isExistingApplication(connectInfo));
                if (applicationId == -1) {
                    Map responseData = constructResponseData(-1, ResponseCode.INVALID_AGENT, operation, -1);
                    sendResponse(response, responseData);
                    return;
                } else {
                    agentIdLong = ApmInsightMOCreater.isExistingInstance(applicationId, connectInfo);
                    if (agentIdLong == -1) {
                        Map responseData = constructResponseData(-1, ResponseCode.INVALID_AGENT, operation, -1);
                        sendResponse(response, responseData);
                        return;
                    }
                }
                processEnvironment(agentIdLong, payload, applicationId);
                return;

            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while storing environment");
            }
        }

        // The body is read here only for a connect with no instance key or for any serverless
        // connect; for connect the id is resolved again with connectInfo, which lets
        // isExistingInstance find a match while fewer than 100 connects arrived this minute.
        if (((StringUtils.isEmptyString(agentIdKey) && Operation.CONNECT.equals(operation)) /*connect for new instance without any instance id*/ || Operation.SERVERLESSCONNECT.equals(operation))) {
            try {
                JSONParser parser = new JSONParser();

                payload = (JSONObject) parser.parse(InsightUtilApi.getStreamData(request, operation));
                connectInfo = (Map) payload.get("agent_info");
                if (!Operation.SERVERLESSCONNECT.equals(operation)) {
                    agentIdLong = getMappedInstanceId(agentIdKey, connectInfo, getConnectRequestCount(System.currentTimeMillis()));
                }

                APMInsightLogger.getLogger().log(Level.FINER, "payload received @ collector :: {0}", new Object[]{payload});
            } catch (Exception e) {
                sendFailureResponse(response, e);
            }
        }
        // Autoscale handling applies when the account setting is on or, failing that, when the
        // instance is flagged as a cloud instance; for example account off and isCloudIns true
        // gives true. appId stays -1 when the instance is unknown.
        long appId = -1;
        boolean isAccountLevelAutoScaleEnabled = false;
        InstanceInfo iInfo = null;
        try {
            iInfo = agentIdLong > 0 ? APMInsightDBUtil.getInstanceInfoForInsId(agentIdLong) : null;
            isAccountLevelAutoScaleEnabled = InsightUtilApi.isAccountLevelAutoscaleEnabled();
            if (iInfo != null) {
                appId = iInfo.getApplicationId();
                isAccountLevelAutoScaleEnabled = !isAccountLevelAutoScaleEnabled ? iInfo.isCloudIns() : isAccountLevelAutoScaleEnabled;

            }
        } catch (Exception e1) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while checking autoscale account or cloud env", e1);
        }
        Boolean isValidAgent;
        Object payLoadObj = null;
        // Known ids are validated first: URIs containing "/serverless" use isValidMonitor, others
        // isValidAgent. A null result gives INVALID_AGENT; false gives INVALID_AGENT for
        // serverless and DELETE_AGENT otherwise. An exception ends the request without a response
        // body.
        if (agentIdLong != -1) {
            try {
                if (request.getRequestURI().contains("/serverless")) {
                    isValidAgent = InsightUtilApi.isValidMonitor(agentIdLong);
                } else {
                    isValidAgent = APMInsightUtil.isValidAgent(agentIdLong);
                }
                if (isValidAgent == null) {
                    Map responseData = constructResponseData(agentIdLong, ResponseCode.INVALID_AGENT, operation, -1);
                    sendResponse(response, responseData);
                    return;
                }
                if (!isValidAgent) {
                    if (request.getRequestURI().contains("/serverless")) {
                        Map responseData = constructResponseData(agentIdLong, ResponseCode.INVALID_AGENT, operation, -1);
                        sendResponse(response, responseData);
                        return;
                    } else {
                        Map responseData = constructResponseData(agentIdLong, ResponseCode.DELETE_AGENT, operation, -1);
                        sendResponse(response, responseData);
                        return;
                    }
                }
            } catch (Exception ex) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while validating the agent", ex);
                return;
            }
            // The last-communication time is stamped on both the instance and its application;
            // serverless connect is skipped because its id there is the application itself.
            if (!operation.equals(Operation.SERVERLESSCONNECT)) {
                try {
                    Long communicationTime = System.currentTimeMillis();
                    AttributeAndThresholdAPI.updateAgentCommunicationTime(agentIdLong, communicationTime);
                    Long appplicationId;
                    if (request.getRequestURI().contains("/serverless")) {
                        appplicationId = APMInsightDBUtil.getAppIdForChildId(agentIdLong, InsightUtilApi.getMonitorType(agentIdLong));
                    } else {
                        appplicationId = APMInsightDBUtil.getAppIdForInsId(agentIdLong);
                    }
                    AttributeAndThresholdAPI.updateAgentCommunicationTime(appplicationId, communicationTime);
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while updating last communication time for the agent", e);
                }
            }
            // Map-shaped bodies are parsed only when not already read above, because the request
            // stream can be consumed once. List-shaped bodies go to payLoadObj. Thread-dump
            // uploads are stored and answered immediately, THREAD_DUMP with a fixed MANAGE_AGENT
            // code and THREAD_PROFILER_V2 with the queue-draining overload.
            try {
                JSONParser parser = new JSONParser();
                if ((operation.equals(Operation.CONNECT) || operation.name().equalsIgnoreCase("agent_server_port")
                        || operation.equals(Operation.AGENT_CONFIG_UPDATE) || operation.equals(Operation.DOWNLOADUPDATE)
                        || operation.equals(Operation.SERVERLESSCONNECT)) && payload == null) {
                    payload = (JSONObject) parser.parse(InsightUtilApi.getStreamData(request, operation));
                    APMInsightLogger.getLogger().log(Level.FINER, "payload received @ collector :: {0}", new Object[]{payload});
                } else if (Operation.SERVERLESSDATA.equals(operation) || Operation.SERVERLESSTRACE.equals(operation)
                        || Operation.DATA.equals(operation) || Operation.TRACE.equals(operation)
                        || Operation.THREAD_PROFILER.equals(operation) || Operation.MEMORY_LEAK_DATA.equals(operation)) {
                    payLoadObj = parser.parse(InsightUtilApi.getStreamData(request, operation));
                    APMInsightLogger.getLogger().log(Level.FINER, "{0} received @ collector :: {1}", new Object[]{operation, payLoadObj});
                } else if (operation.equals(Operation.THREAD_DUMP)) {
                    InsightUtilApi.storeThreadDumpFile(request, appId, agentIdLong, request.getParameter("action.id"));
                    sendResponse(response, constructResponseData(agentIdLong, ResponseCode.MANAGE_AGENT, operation, appId));
                    return;
                } else if (operation.equals(Operation.THREAD_PROFILER_V2)) {
                    InsightUtilApi.storeThreadDumpFile(request, appId, agentIdLong, null);
                    sendResponse(response, constructResponseData(agentIdLong, operation, appId));
                    return;
                }
            } catch (APMException e) {
                sendResponse(response, constructResponseData(agentIdLong, operation, appId));
                return;
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            // Suspension or maintenance ends the request after the autoscale block below. That
            // block runs first so a communicating auto-suspended instance is recorded even though
            // this reply is still the suspended one.
            boolean isSuspendedInstance = InsightUtilApi.isUnManaged(agentIdLong);
            boolean isInstanceUnderMaintenance = InsightUtilApi.isUnderScheduledMaintenance(agentIdLong);
            boolean returnNow = isSuspendedInstance || isInstanceUnderMaintenance;
            // Only instances in the auto-suspended list of an app that was not manually suspended
            // qualify. They are marked as communicating, and if the whole application is unmanaged
            // it is managed again, dropped from the auto-suspended application map and its
            // state-change mode is updated.
            if (isAccountLevelAutoScaleEnabled && isSuspendedInstance && !InsightUtilApi.isManuallySuspendedApp(appId)) {
                boolean isAutoSuspendedInstance = getAutoSuspendedInstanceList().contains(agentIdLong);
                if (isAutoSuspendedInstance) {
                    // Encountering communicating APM instances of auto-suspended applications
                    APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APM_COMMUNICATING_AUTOSUSPENDED_INSTANCES", appId), String.valueOf(agentIdLong), Boolean.TRUE.toString());

                    if (InsightUtilApi.isUnManaged(appId)) {
                        try {
                            ApmInsightAgentManagerAPI.manageAgents(new Long[]{appId});
                            APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_AUTOSUSPENDED_APPLICATIONS"), Long.valueOf(appId));
                            APMInsightUtil.updateMonitorStateChangeMode(appId, false, true);
                        } catch (Exception e) {
                            APMInsightLogger.getLogger().log(Level.SEVERE, "Couldn't manage communicating auto-suspended application - " + appId, e);
                        }
                    }
                }
            }
            // Data sent while suspended is counted under a separate counter. Maintenance takes
            // precedence over suspension when both hold, so the agent sees UNDER_MAINTENANCE
            // rather than UNMANAGE_AGENT.
            if (returnNow) {
                if (operation.equals(Operation.DATA)) {
                    APMInsightOperationHandler.incrementDataRequestCount("APM_SUSPENDED_ARH_DATA_COUNT", agentIdLong, System.currentTimeMillis());
                }
                if (isInstanceUnderMaintenance) {
                    sendResponse(response, constructResponseData(agentIdLong, ResponseCode.UNDER_MAINTENANCE, operation, appId));
                    return;
                } else {
                    sendResponse(response, constructResponseData(agentIdLong, ResponseCode.UNMANAGE_AGENT, operation, appId));
                    return;
                }
            }
        } else {
            // An unresolved id (-1) is accepted only for a first-time connect with no key and for
            // serverless connect; every other operation gets INVALID_AGENT.
            if (!(Operation.CONNECT.equals(operation) && StringUtils.isEmptyString(agentIdKey)) && !Operation.SERVERLESSCONNECT.equals(operation)) {
                Map responseData = constructResponseData(agentIdLong, ResponseCode.INVALID_AGENT, operation, appId);
                sendResponse(response, responseData);
                return;
            }
        }

        // Span data is read from the request by SpanDataProcessor itself and answered here. When
        // trace maintenance is on for the user the span is only logged and control falls through
        // to the checks below.
        if (operation.equals(Operation.SPAN_DATA)) {
            if (!InsightUtilApi.isTraceUnderMaintenanceForUser(InsightUtilApi.getActualUserId())) {
                try {
                    SpanDataProcessor.process(request, response, operation);
                    sendResponse(response, constructResponseData(agentIdLong, operation, appId));
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while processing span_data request ", e);
                }
                return;
            } else {
                APMInsightLogger.getLogger().log(Level.INFO, "As Trace maintenance has been enabled, traces were stopped from persisting for the user : " + InsightUtilApi.getActualUserId());
            }
        }

        // From here every handler needs a parsed body, so a request with neither form parsed ends
        // in a RuntimeException.
        if (payload == null && payLoadObj == null) {
            throw new RuntimeException("Payload cannot be empty.");
        }
        // The custom-instrumentation flag is refreshed before handleConnect because instance
        // creation and config building read it. CONNECT matches none of the branches of the
        // following chain, so only handleConnect runs for it.
        if (Operation.CONNECT.equals(operation)) {
            try{
                Long userId = InsightUtilApi.getActualUserId();
                isCustomInstrumentaionSupported = InsightUtilApi.getLicenseHandler().isCustomInstrumentationSupported();
                APMInsightLogger.getLogger().log(Level.WARNING, "UserId: "+ userId +" - arh/connect request payload received @ collector: " + payload.toString());
            } catch(Exception e){
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while checking custom instrumentation support :: " + InsightUtilApi.getActualUserId(), e);
            }
            handleConnect(payload, request, response);
        }
        if (Operation.SERVERLESSCONNECT.equals(operation)) {
            APMInsightLogger.getLogger().log(Level.WARNING, "UserId: "+ InsightUtilApi.getActualUserId() +" - arh/serverless/connect request payload received @ collector: " + payload.toString());
            handleServerlessConnect(payload, request, response);
        } else if ("agent_server_port".equals(operation.name())) {
            handleAgentServerPort(payload, request, response);
            checkAndUpdateMonitorStatus(-1L, agentIdLong, System.currentTimeMillis());
        } else if (Operation.AGENT_CONFIG_UPDATE.equals(operation) && payload != null) {
            Map agentConfig = payload.containsKey("custom_config_info") ? (Map) payload.get("custom_config_info") : payload;
            Map agentSpecificInfo = (Map) payload.get("agent_specific_info");
            if (agentSpecificInfo != null && agentSpecificInfo.containsKey("application.group.name")) {
                agentSpecificInfo.remove("application.group.name");
            }
            if (agentSpecificInfo != null && agentSpecificInfo.containsKey("tags")) {
                agentSpecificInfo.remove("tags");
            }
            Long applicationId = -1L;
            try {
                applicationId = APMInsightDBUtil.getAppIdForInsId(agentIdLong);
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to get application id for the intance id.", e);
            }
            if (agentSpecificInfo != null) {
                if (agentSpecificInfo.containsKey("application.group.name")) {
                    agentSpecificInfo.remove("application.group.name");
                }
                if (agentSpecificInfo.containsKey("tags")) {
                    agentSpecificInfo.remove("tags");
                }
            }
            checkAndUpdateMonitorStatus(applicationId, agentIdLong, System.currentTimeMillis());
            sendResponse(response, constructResponseData(agentIdLong, operation, applicationId));
        } else if (Operation.SERVERLESSDATA.equals(operation) || Operation.SERVERLESSTRACE.equals(operation)) {
            String monType = InsightUtilApi.getMonitorType(agentIdLong);
            Long applicationId = -1L;
            try {
                applicationId = APMInsightDBUtil.getAppIdForChildId(agentIdLong, monType);
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to get application id for the child id.", e);
            }
            Object[] dataToHandle = processPayload(agentIdLong, payLoadObj);// returns as Object[]{data,hcontext}
            long stForDataProcessing = System.currentTimeMillis();
            OperationContext hContext = (OperationContext) dataToHandle[1];
            hContext.setApplicationId(applicationId);
            if (Operation.SERVERLESSDATA.equals(operation)) {
                handler.handleMetricData(dataToHandle[0], dataToHandle[1]);
            } else if (Operation.SERVERLESSTRACE.equals(operation)) {
                handler.handleTraceData(dataToHandle[0], dataToHandle[1]);
            }
            checkTLSVersion(request, hContext.getApplicationId(), String.valueOf(agentIdLong));
            APMInsightLogger.getLogger().log(Level.FINER, "CONNECTION_SERVLET time taken for processing serverless metric/trace data :: {0}", new Object[]{System.currentTimeMillis() - stForDataProcessing});

            sendResponse(response, constructResponseData(agentIdLong, operation, applicationId));
        } else if (Operation.DATA.equals(operation) || Operation.TRACE.equals(operation) || Operation.THREAD_PROFILER.equals(operation)) {
            Object[] dataToHandle = processPayload(agentIdLong, payLoadObj); // returns as Object[]{data,hcontext}
            long stForDataProcessing = System.currentTimeMillis();
            Long applicationId = -1L;
            if (Operation.DATA.equals(operation)) {
                handler.handleMetricData(dataToHandle[0], dataToHandle[1]);

            } else if (Operation.TRACE.equals(operation)) {
                handler.handleTraceData(dataToHandle[0], dataToHandle[1]);
            } else {
                handler.handleProfilerData(dataToHandle[0], dataToHandle[1], 1);
            }
            try {
                Long instanceId = ((OperationContext) dataToHandle[1]).getInstanceId();
                applicationId = APMInsightDBUtil.getAppIdForInsId(instanceId);
                // Metrics count as available when the data list is non-empty, and the report's end
                // time rather than the server clock is used as the collection time.
                checkAndUpdateMonitorStatus(applicationId, instanceId, ((List) dataToHandle[0]).size() > 0, ((OperationContext) dataToHandle[1]).getEndTime());
                checkTLSVersion(request, applicationId, String.valueOf(instanceId));
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to get application id for the intance id.", e);
            }

            APMInsightLogger.getLogger().log(Level.FINER, "CONNECTION_SERVLET time taken for processing metric/trace data :: {0}", new Object[]{System.currentTimeMillis() - stForDataProcessing});

            sendResponse(response, constructResponseData(agentIdLong, operation, applicationId));
        } else if (Operation.MEMORY_LEAK_DATA.equals(operation)) {

            // Memory-leak data has no report window, so both context times are set to the current
            // time.
            OperationContext context = new OperationContext(System.currentTimeMillis(), System.currentTimeMillis(), agentIdLong);
            handler.handleMemoryLeakData(payLoadObj, context);
            sendResponse(response, constructResponseData(agentIdLong, operation, -1));
        } else if (Operation.DOWNLOADUPDATE.equals(operation)) {
            checkAndUpdateMonitorStatus(-1L, agentIdLong, System.currentTimeMillis());
            handleDownloadUpdate(response, agentIdLong, payload);
        }
    }

    /**
     * Chooses the stricter new-instance check when toAddNewInstance is true. On any code other
     * than LICENSE_OK it writes that code into responseData and returns false, leaving the reply
     * to the caller.
     */
    private boolean isLicenseOK(String agentType, Map responseData, Boolean toAddNewInstance) {
        ResponseCode responseCode = null;
        if (toAddNewInstance) {
            responseCode = InsightUtilApi.getLicenseHandler().isLicenseOKToAddNewInstance(agentType);
        } else {
            responseCode = InsightUtilApi.getLicenseHandler().isLicenseOK(agentType);
        }
        if (responseCode != ResponseCode.LICENSE_OK) {
            responseData.put("response-code", responseCode.getResponseCode());
            return false;
        }
        return true;
    }

    /**
     * Serverless connect: with a mapped application id it creates a child monitor, caches
     * child-to-application and evicts the application's serverless info entry. Without one it
     * creates the application and attaches auto groups and tags. The reply carries collector info,
     * application key and the licence key.
     */
    private void handleServerlessConnect(Map payload, HttpServletRequest request, HttpServletResponse response) {
        String apiKey = InsightUtilApi.getAPIKey(InsightUtilApi.getZaaId());
        if (!StringUtils.isEmptyString(apiKey)) {
            String applicationIdKey = request.getParameter("application_id");
            Map responseData = new HashMap();
            Map connectInfo = (Map) payload.get("agent_info");
            // application.type is upper-cased in place, so the creation calls below see the
            // normalised value.
            connectInfo.put("application.type", connectInfo.get("application.type").toString().toUpperCase());
            long childId = -1;
            long applicationId = -1;
            JSONObject tagName = new JSONObject();
            List<String> groupNameList = new ArrayList<>();
            APMInsightLogger.getLogger().log(Level.INFO, "agent info passed is " + connectInfo);
            applicationId = InsightUtilApi.getIdFromMappedKey(applicationIdKey);
            if (applicationId != -1) {
                try {
                    childId = ApmInsightAgentManagerAPI
                            .createServerlessChild(applicationId, connectInfo);
                    if (childId == -1) {
                        throw new RuntimeException("Unable to create child monitor with the connectInfo :: " + connectInfo.toString());
                    }
                    responseData.put("child_Info", getInfoMap(childId, "childId"));
                    APMInsightCacheAPI.addToCache("INSID_VS_APPID_" + childId, applicationId);
                    String appInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("SERVERLESS_APPLICATION_INFO_MAP");
                    APMInsightCacheAPI.removeFromMap(appInfoCacheKey, Long.valueOf(applicationId));

                } catch (Exception ex) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while updating childId", ex);
                    sendFailureResponse(response, ex);
                    return;
                }
            } else {
                try {
                    applicationId = ApmInsightMOCreater.checkAndCreateApplication(connectInfo);
                    // Groups and tags are attached before the -1 check; groupNameList and tagName
                    // are empty here because this method never fills them.
                    InsightUtilApi.addAutoMonitorGroupsTags(groupNameList, tagName, applicationId);
                    if (applicationId == -1) {
                        throw new RuntimeException("Unable to create application with the connectInfo :: " + connectInfo.toString());
                    }
                } catch (Exception ex) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while check and create application", ex);
                    sendFailureResponse(response, ex);
                    return;
                }
            }
            responseData.put("collector-info", getCollectorInfo(request.getServerName(), request.getServerPort()));
            responseData.put("application-info", getInfoMap(applicationId, "applicationid"));
            responseData.put("license.key", apiKey);
            sendResponse(true, response, responseData);
            return;
        } else {
            Map responseData = constructResponseData(-1, ResponseCode.INVALID_AGENT, Operation.SERVERLESSCONNECT, -1);
            sendResponse(response, responseData);
            return;
        }
    }

    /**
     * Connect flow: check the licence, find an existing application, then resolve an instance by
     * mapped key, by matching agent info, or by reusing an auto-suspended one. With none found it
     * checks host or instance licences and creates what is missing; otherwise it refreshes the
     * existing instance. Both paths end with the shared response tail.
     */
    private void handleConnect(Map payload, HttpServletRequest request, HttpServletResponse response) {

        String agentIdKey = request.getParameter("instance_id");
        Map responseData = new HashMap();
        Map connectInfo = (Map) payload.get("agent_info");
        Map environment = (Map) payload.get("environment");
        String agentType = (String) connectInfo.get("application.type");
        String hostName = (String) connectInfo.get("hostname");
        // Three-state flag: null when the agent omits rum.autoinjection, which makes
        // sendResponseWithRumScript skip storing instance config.
        Boolean isRumInjectionPossible = connectInfo.containsKey("rum.autoinjection") ? Boolean.valueOf(connectInfo.get("rum.autoinjection").toString()) : null;
        boolean hostLicenseApply = connectInfo.containsKey("hostlicense.apply") ? (Boolean) connectInfo.get("hostlicense.apply") : false;
        String agentVer = (String) connectInfo.get("agent.version");
        if (agentVer.split("\\.").length > 2) {
            connectInfo.put("agent.version", agentVer.substring(0, agentVer.lastIndexOf(".")));

        }
        boolean existApp = false;
        boolean forkedAgent = false;
        boolean hostLicenseAllowed = false;
        long instanceId = -1;
        long hostId = -1;
        JSONObject tagName = new JSONObject();
        String groupName = null;
        List<String> groupNameList = new ArrayList<>();
        // Read once so the threshold checks in getMappedInstanceId and below use the same count,
        // which already includes this connect.
        int arhConnectCount = getConnectRequestCount(System.currentTimeMillis());
        Map agentSpecificInfo = (Map) payload.get("agent_specific_info");
        // Group names are removed from the agent-specific map, the same object later passed to
        // createAgentConfig, so they are not stored as config. A value like "a, b ,c" becomes the
        // fixed-size list [a, b, c].
        if (agentSpecificInfo != null) {
            if (agentSpecificInfo.containsKey("application.group.name")) {
                groupName = (String) ((Map) payload.get("agent_specific_info")).remove("application.group.name");
                if (!StringUtils.isEmptyString(groupName)) {
                    String[] grpNameArr = groupName.split(",");
                    for (int i = 0; i < grpNameArr.length; i++) {
                        grpNameArr[i] = grpNameArr[i].trim();
                    }
                    groupNameList = Arrays.asList(grpNameArr);
                }
            }
            // Tags are likewise removed and their string form parsed as a JSON object; if parsing
            // fails tagName stays an empty object.
            if (agentSpecificInfo.containsKey("tags")) {
                JSONParser parser = new JSONParser();
                try {
                    tagName = (JSONObject) parser.parse(String.valueOf(((Map) payload.get("agent_specific_info")).remove("tags")));
                } catch (ParseException e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while parsing tags ", e);
                }
            }
        }

        // A base licence failure is reported as a successful envelope carrying only the response
        // code.
        ResponseCode responseCode = InsightUtilApi.getLicenseHandler().isLicenseOK(agentType, connectInfo);
        if (responseCode != ResponseCode.LICENSE_OK) {
            responseData.put("response-code", responseCode.getResponseCode());
            sendResponse(true, response, responseData);
            return;
        }
        long applicationId = StringUtils.getAsLong(ApmInsightMOCreater.isExistingApplication(connectInfo));
        boolean isManuallySuspendedApplication = false;
        // An existing application that is unmanaged but was not manually suspended counts as
        // auto-suspended, so a connecting agent brings it back under management.
        if (applicationId != -1) {
            existApp = true;
            isManuallySuspendedApplication = InsightUtilApi.isManuallySuspendedApp(applicationId);
            if (InsightUtilApi.isUnManaged(applicationId) && !isManuallySuspendedApplication) { // if application is already autosuspended and communicated,manage it.
                try {
                    ApmInsightAgentManagerAPI.manageAgents(new Long[]{applicationId});
                    APMInsightCacheAPI.removeFromMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_AUTOSUSPENDED_APPLICATIONS"), Long.valueOf(applicationId));
                    APMInsightUtil.updateMonitorStateChangeMode(applicationId, false, true);
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Couldn't manage communicating auto-suspended application - " + applicationId, e);
                }
            }
            // Above 100 connects in the current minute, an unresolved key ends the method here, so
            // no instance lookup by agent info is attempted under that load.
            instanceId = getMappedInstanceId(agentIdKey, connectInfo, arhConnectCount);
            if (arhConnectCount > 100 && instanceId == -1) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Skipped to check already existing instance because connect req count > 20");
                return;
            }

            // Resolution order is the mapped key checked against host and port, then a match on
            // agent info, then an auto-suspended instance offered by the autoscale rules; each
            // step runs only while the id is still -1.
            instanceId = instanceId == -1 ? ApmInsightMOCreater.isExistingInstance(applicationId, connectInfo) : instanceId;

            instanceId = instanceId == -1 ? handleAutoScaleCase(applicationId, payload, isDockerEnvironment(connectInfo), isManuallySuspendedApplication) : instanceId;
            // A zero id is answered with INSTANCE_ADD_FAILED, after which the method continues.
            if (instanceId == 0) {
                responseData = constructResponseData(-1, ResponseCode.INSTANCE_ADD_FAILED, Operation.CONNECT, applicationId);
                sendResponse(response, responseData);
            }
            InsightUtilApi.addAutoMonitorGroupsTags(groupNameList, tagName, applicationId);
            checkAndUpdateMonitorStatus(applicationId, instanceId, System.currentTimeMillis());
        }
        // New-instance licensing: a host already licensed for this hostname (mapped first for
        // container hosts) bypasses instance counting. Otherwise the instance-count check runs,
        // with autoscale accounts retried while ignoring non-communicating instances.
        // INSTANCE_ADD_FAILED returns result false (HTTP 500); other failures are recorded as
        // licence-exceeded and return result true.
        if (instanceId == -1) {
            try {
                hostName = isDockerEnvironment(connectInfo) ? InsightUtilApi.getServerNameForDocker(hostName) : hostName;
                Long matchedHostId = InsightUtilApi.getLicenseHandler().isHostAllowed(hostName);
                if (matchedHostId != null && matchedHostId > 0) {
                    hostId = matchedHostId;
                    hostLicenseAllowed = true;
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to check and apply host base license.", e);
            }
            if (!hostLicenseAllowed && !hostLicenseApply) {
                ResponseCode resCode = InsightUtilApi.getLicenseHandler().isLicenseOKToAddNewInstance(agentType, connectInfo);
                if (resCode != ResponseCode.LICENSE_OK) {
                    if (InsightUtilApi.isAccountLevelAutoscaleEnabled()) {
                        resCode = InsightUtilApi.getLicenseHandler().isLicenseOkToAddNewInstanceIgnoringNonCommunicatingInstance();
                    }
                    if (resCode != ResponseCode.LICENSE_OK) {
                        responseData.put("response-code", resCode.getResponseCode());
                        if (resCode.equals(ResponseCode.INSTANCE_ADD_FAILED)) {
                            sendResponse(false, response, responseData);
                        } else {
                            checkAndhandleLicenseExceeded(resCode, connectInfo);
                            sendResponse(true, response, responseData);
                        }
                        return;
                    }

                }
            } else if (hostLicenseApply) {
                if (hostId < 0) {
                    ResponseCode resCode = InsightUtilApi.getLicenseHandler().isHostLicenseOkToAddNewInstance(hostName);
                    if (resCode != ResponseCode.LICENSE_OK) {
                        resCode = ResponseCode.LICENSE_INSTANCES_EXCEEDED;
                        checkAndhandleLicenseExceeded(resCode, connectInfo);
                        responseData.put("response-code", resCode);
                        sendResponse(true, response, responseData);
                        return;
                    }
                }
            }
        } else {
            // A resolved instance must belong to the resolved application; otherwise the agent
            // gets INVALID_AGENT and nothing is refreshed.
            ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
            if (!appInfo.getInstanceIdsAsList().contains(instanceId)) {
                responseData.put("response-code", ResponseCode.INVALID_AGENT);
                sendResponse(response, responseData);
                return;
            }
        }
        // Creation path: create the application when none matched, create a host when host
        // licensing was requested and none matched, then create the instance.
        // updateInstanceAttributes does nothing here because newInstance is true.
        if (instanceId == -1) {
            APMInsightLogger.getLogger().log(Level.INFO, "agent info passed is " + connectInfo);
            try {
                if (!existApp) {
                    applicationId = ApmInsightMOCreater.checkAndCreateApplication(connectInfo);
                    if (applicationId == -1) {
                        throw new RuntimeException("Unable to create application with the connectInfo :: " + connectInfo.toString());
                    }

                    InsightUtilApi.addAutoMonitorGroupsTags(groupNameList, tagName, applicationId);
                }
            } catch (Exception ex) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while check and create application", ex);
                sendFailureResponse(response, ex);
                return;
            }
            try {
                if (hostLicenseApply && hostId < 0) {
                    try {
                        hostId = StringUtils.getAsLong(ApmInsightAgentManagerAPI.createHost(hostName));
                        hostLicenseAllowed = true;
                    } catch (Exception e) {
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while applying host license", e);
                    }
                }
                instanceId = createInstanceForApplication(applicationId, payload, responseData, hostId, hostLicenseAllowed);
                updateInstanceAttributes(instanceId, applicationId, connectInfo, environment, true);

                AttributeAndThresholdAPI.updateAgentCommunicationTime(instanceId, System.currentTimeMillis());
                AttributeAndThresholdAPI.updateAgentCommunicationTime(applicationId, System.currentTimeMillis());
                // For an existing application with custom instrumentation supported, a new
                // instance of a manually suspended application is suspended straight away. In
                // every other case application-level agent config is created from the agent's
                // custom config and specific info.
                if (existApp && isCustomInstrumentaionSupported) {
                    if (isManuallySuspendedApplication) {
                        ApmInsightAgentManagerAPI.autoscaleUnmanageAgents(ResourceType.INSTANCE, instanceId);
                        InsightUtilApi.markEvent(instanceId, applicationId, APMInsightUtil.APMEvent.UNMANAGE);
                    }
                } else {
                    Map agentConfig = (Map) payload.get("custom_config_info");
                    APMInsightUtil.createAgentConfig(applicationId, agentConfig, agentSpecificInfo, true);
                }
            } catch (RuntimeException ex) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while check and create instance", ex);
                sendFailureResponse(response, ex);
                return;
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while creating custom Instrumentation", e);
            }
        } else {
            // Reconnect path: stamp communication times, return the instance key and converted
            // application id, and drop the down flag set by a health check.
            AttributeAndThresholdAPI.updateAgentCommunicationTime(instanceId, System.currentTimeMillis());
            AttributeAndThresholdAPI.updateAgentCommunicationTime(applicationId, System.currentTimeMillis());
            responseData.put("instance-info", getInstanceInfo(instanceId));
            responseData.put("app_id", APMInsightUtil.getBaseConvertedApplicationId(applicationId));
            APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_INS_DOWN", instanceId));
            InstanceInfo iInfo = null;
            try {
                iInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to get instance info for the monitor " + instanceId, e);
            }
            // Custom instrumentation sent by the agent is stored only when the
            // instrumentation-filepath query for this instance returns nothing. It is then written
            // for the application and for every instance of it, with type 2 for the two .NET
            // variants, 1 for Java and no type otherwise.
            try {
                String query = SQLQueryAPI.getSQLString("get.instrumentation.filepath", new Object[]{instanceId});
                if (agentSpecificInfo != null && agentSpecificInfo.containsKey("custom.instrumentation") && SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()) == null) {
                    InstanceType type = iInfo.getiType();
                    JSONObject customInstrumentation = new JSONObject();
                    customInstrumentation.put("custom_instrumentation", agentSpecificInfo.get("custom.instrumentation"));
                    if (type.equals(InstanceType.DOTNET_CORE) || type.equals(InstanceType.DOTNET_AZURE_APP_SERVICE)) {
                        customInstrumentation.put("instrumentation_type", 2L);
                    } else if (type.isJava()) {
                        customInstrumentation.put("instrumentation_type", 1L);
                    }
                    APMInsightUtil.createCustomInstrumentation(applicationId, customInstrumentation);
                    Long[] instanceIds = APMInsightDBUtil.getInstanceIdsForAppId(applicationId);
                    for (int i = 0; i < instanceIds.length; i++) {
                        APMInsightUtil.createCustomInstrumentation(instanceIds[i], customInstrumentation);
                    }
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update custom instrumentation for the monitor :: " + instanceId, e);
            }
            // Environment is stored before config is appended, and instance attributes are updated
            // last, using the unmerged environment map.
            processEnvironment(instanceId, payload, applicationId);
            updateAndAppendConfig(instanceId, payload, true, responseData);
            updateInstanceAttributes(instanceId, applicationId, connectInfo, environment, false);

            // Only instances above agent version 1.4 or Python instances receive an explicit
            // MANAGE_AGENT or UNMANAGE_AGENT code and server mapping. Mapping is attempted only
            // while no server id is recorded, which is shown by -1.
            if (iInfo != null && (iInfo.getAgentVersion() > 1.4f || iInfo.getiType().isPython())) {
                String serverMonKey = (String) connectInfo.get("server.monitor.key");
                responseData.put("response-code", InsightUtilApi.isUnManaged(Long.valueOf(instanceId)) ? ResponseCode.UNMANAGE_AGENT : ResponseCode.MANAGE_AGENT);
                if (iInfo.getServerId() == -1) {
                    String cloudId = (String) connectInfo.get("cloud.instance.id");
                    String uuid = (String) connectInfo.get("uuid");
                    String fqdn = (String) connectInfo.get("fqdn");

                    InsightUtilApi.mapServerMonitor(applicationId, instanceId, cloudId, isDockerEnvironment(connectInfo), uuid, fqdn, serverMonKey);

                }

                // When the agent reports an application pool, the instance is mapped to its web
                // server monitor using both monitor keys and the pool name and path.
                if (connectInfo.get("iis.application.pool") != null) {
                    HashMap<String, Object> inputMap = new HashMap<>();
                    String iisMonKey = (String) connectInfo.get("iis.monitor.key");
                    inputMap.put("appId", applicationId);
                    inputMap.put("instanceId", instanceId);
                    inputMap.put("appName", iInfo.getApplicationName());
                    inputMap.put("appPoolName", connectInfo.get("iis.application.pool"));
                    inputMap.put("appPath", connectInfo.get("iis.application.path"));
                    org.json.JSONObject itegrationResponse = InsightUtilApi.mapIISServer(iisMonKey, serverMonKey, inputMap);
                    APMInsightLogger.getLogger().log(Level.INFO, "IIS Integration Response :: " + JSONValue.toJSONString(itegrationResponse));
                }
            }
            // A reconnect counts as active data and clears pending upgrade, web-server upgrade and
            // profiler cache entries for the instance. For Java instances it also drops cached
            // memory-leak user actions and disables memory-leak profiling.
            APMInsightOperationHandler.incrementDataRequestCount("APM_ACTIVE_ARH_DATA_COUNT", instanceId, System.currentTimeMillis());
            APMInsightUtil.clearAgentUpgradeStatus(instanceId);
            APMInsightUtil.clearIISAgentUpgradeStatus(instanceId);
            APMInsightUtil.clearProfilerCacheEntries(instanceId);
            InsightUtilApi.checkAndEnableApplogs();

            if (iInfo.getiType().isJava()) {
                APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_USER_ACTION_VS_OBJECT_ID", instanceId));
                APMInsightDBUtil.disableMemleakProfiling(applicationId, instanceId);
            }
        }
        // Shared tail for both paths: record app start time, track TLS, attach metric limits and
        // collector details, then request attributes and the RUM snippet.
        InsightUtilApi.storeAppStartTimeInAppLog(instanceId, environment, connectInfo);
        checkTLSVersion(request, applicationId, String.valueOf(instanceId));
        checkAndAppendMetricLimit(instanceId, responseData);
        responseData.put("collector-info", getCollectorInfo(request.getServerName(), request.getServerPort()));
        int webmonClusterId = InsightUtilApi.getWebmonClusterId();
        if (webmonClusterId > 0) {
            responseData.put("s247_cluster_name", webmonClusterId);
        }
        // request_attributes is always present in the reply, as an empty array when none are found
        // or the lookup fails.
        try {
            List<APMRequestAttribute> requestAttributes = InsightUtilApi.getRequestAttributesForApplication(applicationId, InsightUtilApi.getActualUserId());
            if (!requestAttributes.isEmpty()) {
                responseData.put("request_attributes", APMRequestAttribute.getAllRequestAttributesAsJSON(requestAttributes));
                APMInsightLogger.getLogger().log(Level.INFO, "Added {0} request attributes to connect response for application {1}", new Object[]{requestAttributes.size(), applicationId});
            } else {
                responseData.put("request_attributes", new JSONArray());
                APMInsightLogger.getLogger().log(Level.INFO, "No request attributes found for application {0}", applicationId);
            }
        } catch (Exception e) {
            // If there's an error fetching request attributes, still send the response but without request attributes
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while adding request attributes to response", e);
            responseData.put("request_attributes", new JSONArray());
        }
        sendResponseWithRumScript(isRumInjectionPossible, existApp, response, responseData, applicationId, instanceId);
    }

    /**
     * Updates the stored port and derived name for an instance. A missing instance key returns
     * silently. The port is read as any JSON number, and the cached application info entry is
     * evicted so the new name is picked up.
     */
    private void handleAgentServerPort(Map payload, HttpServletRequest request, HttpServletResponse response) {

        String agentIdKey = request.getParameter("instance_id");
        if (StringUtils.isEmptyString(agentIdKey)) {
            return;
        }
        long instanceId = InsightUtilApi.getInstanceIdFromMappedKey(agentIdKey);
        APMInsightLogger.getLogger().log(Level.INFO, "Updating the server port for the instance id :: " + instanceId);

        int port = ((Number) payload.get("agent_port_info")).intValue();
        try {
            String instanceName = ApmInsightMOCreater.constructInstanceName(instanceId, port);
            Object[] params = new Object[]{instanceName, port, instanceId};
            String query = SQLQueryAPI.getSQLString("update.instance.port", params);
            SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            String instanceDisplayName = instanceName;
            SQLQueryAPI.executeUpdate("update.mo.name", new Object[]{instanceName, instanceDisplayName, instanceId}, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            String appInfoCacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("APPLICATION_INFO_MAP");
            APMInsightCacheAPI.removeFromMap(appInfoCacheKey, Long.valueOf(APMInsightDBUtil.getAppIdForInsId(instanceId)));
            sendResponse(true, response, null);
        } catch (Exception e) {
            sendFailureResponse(response, e);
        }
    }

    /**
     * Takes the pending command for the agent, falling back to one queued for the application. The
     * agent's command is removed here, except thread-dump and new-licence commands, which the
     * other overload removes after reading their cached payload. Application-level commands are
     * not removed.
     */
    private Map constructResponseData(long agentId, Operation operation, long appId) {
        ResponseCode responseCode = AgentResponseQueue.get(agentId);
        if (responseCode != null) {
            if (!(responseCode.equals(ResponseCode.GENERATE_THREAD_DUMP) || (responseCode.equals(ResponseCode.NEW_LICENSE_KEY)))) {
                AgentResponseQueue.remove(agentId);
            }
        } else {
            responseCode = AgentResponseQueue.get(appId);
        }
        APMInsightUtil.checkForAgentUpdate(agentId);
        return constructResponseData(agentId, responseCode, operation, appId);
    }

    /**
     * Builds the standard envelope {result: true, data: ...}. For positive agent ids it adds
     * upgrade, web-server agent install, thread profiler and memory-leak instructions, then adds
     * extras that depend on the response code. Without a code it sends MANAGE_AGENT.
     */
    private Map constructResponseData(long agentId, ResponseCode responseCode, Operation operation, long appId) {
        HashMap responseData = new HashMap();
        HashMap responseObj = new HashMap();
        if (agentId > 0) {
            AgentUpgradeStatus upgradeStatus = APMInsightUtil.getUpgradeStatusFromCache(agentId);
            AgentUpgradeStatus iisupgradeStatus = APMInsightUtil.getIISUpgradeStatusFromCache(agentId);

            if (upgradeStatus != null) {
                AgentUpgradeStatusCode upgradeStatusCode = upgradeStatus.getAgentUpgradeStatusCode();
                // UPDATE_AVAILABLE and UPDATE_AGENT both announce the version. UPDATE_AGENT adds
                // the cached schedule time; UPDATE_AVAILABLE copies the day and time of the
                // schedule from the instance's agent-specific config when present.
                if (upgradeStatusCode.equals(AgentUpgradeStatusCode.UPDATE_AVAILABLE) || upgradeStatusCode.equals(AgentUpgradeStatusCode.UPDATE_AGENT)) {
                    responseObj.put("agent_update_available", upgradeStatus.getAgentVersion());
                    if (upgradeStatusCode.equals(AgentUpgradeStatusCode.UPDATE_AGENT)) {
                        String scheduledTime = APMInsightUtil.getUpdateScheduleTimeFromCache(agentId);
                        if (scheduledTime != null) {
                            responseObj.put("scheduledtime", scheduledTime);
                        }
                    } else {
                        AgentConfigInfo agentConfigInfo = APMInsightDBUtil.getAgentConfigForInstanceId(agentId);
                        JSONObject agentSpecificConfig = agentConfigInfo != null ? agentConfigInfo.getAgentSpecificConfig() : null;
                        if (agentSpecificConfig != null) {
                            if (agentSpecificConfig.containsKey("scheduleddayofweek")) {
                                responseObj.put("scheduleddayofweek", agentSpecificConfig.get("scheduleddayofweek"));
                            }
                            if (agentSpecificConfig.containsKey("scheduledtime")) {
                                responseObj.put("scheduledtime", agentSpecificConfig.get("scheduledtime"));
                            }
                        }
                    }
                    // Download and checksum URLs are built from the stored environment's OS, CLib
                    // and OSArch values. They are skipped when the environment is empty, and a
                    // parse failure is only logged.
                    try {
                        String env = APMInsightUtil.getAgentEnvironment(agentId);
                        JSONObject envJson = (JSONObject) new JSONParser().parse(env);
                        InstanceInfo iInfo = APMInsightDBUtil.getInstanceInfoForInsId(agentId);
                        InstanceType agentType = iInfo.getiType();
                        if (envJson != null && !envJson.isEmpty()) {
                            String type = agentType.name();
                            String osType = (String) envJson.get("OS");
                            String cLib = (String) envJson.get("CLib");
                            String arch = (String) envJson.get("OSArch");
                            responseObj.put("download_url", InsightUtilApi.getNewAgentDownloadUrl(agentId, type, osType, cLib, arch));
                            responseObj.put("checksum_url", InsightUtilApi.getAgentCheckSumUrl(type, osType, cLib, arch));
                        }
                    } catch (Exception e) {
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while parsing agent environment for agentId : " + agentId, e);
                    }
                } else if (upgradeStatusCode.equals(AgentUpgradeStatusCode.SCHEDULE_CANCELLED)) {
                    // A cancelled schedule is reported once and then cleared, so later replies no
                    // longer carry the flag.
                    responseObj.put("agent_update_cancelled", true);
                    APMInsightUtil.clearAgentUpgradeStatus(agentId);
                }
            }

            if (iisupgradeStatus != null) {
                AgentUpgradeStatusCode iisupgradeStatusCode = iisupgradeStatus.getAgentUpgradeStatusCode();
                // The install instruction adds two fixed installer and checksum URLs and is sent
                // on every reply while the status stays cached.
                if (iisupgradeStatusCode.equals(AgentUpgradeStatusCode.IIS_INSTALL)) {
                    responseObj.put("enable_iis_agent_url", "https://downloads.example/server/WindowsAgent.msi");
                    responseObj.put("enable_iis_agent_checksum_url", "https://downloads.example/server/checksum/WindowsAgent.msi.sha256");
                }
            }

            // Profiler duration is one-shot: it is sent with n_value when cached and then removed
            // from the cache.
            Object profilerDuration = APMInsightUtil.getProfilerDurationFromCache(agentId);
            if (profilerDuration != null) {
                responseObj.put("thread.profile.duration", Long.parseLong(profilerDuration.toString()));
                Object nValue = APMInsightUtil.getNValueFromCache(agentId);
                if (nValue != null) {
                    responseObj.put("n_value", StringUtils.getAsInteger(nValue));
                }
                APMInsightUtil.removeProfilerDurationFromCache(agentId);
                APMInsightLogger.getLogger().log(Level.INFO, "Profiler request sent for instanceId : {0} : Profiler duration : {1}", new Object[]{agentId, profilerDuration});
            }

            // Memory-leak detection counts as enabled for any non-empty value other than "false".
            // A cached duration starts profiling once, and cached user actions are sent and
            // cleared, with unparseable ones skipped. When disabled, every reply carries the stop
            // flag.
            String isMemoryLeakEnabled = APMInsightUtil.isMemoryLeakDetectionEnabled(agentId, true);
            if (!StringUtils.isEmptyString(isMemoryLeakEnabled) && !isMemoryLeakEnabled.equals("false")) {
                Map<String, String> memoryLeakData = (Map<String, String>) APMInsightUtil.getMemoryLeakDetectionDataFromCache(agentId);
                if (memoryLeakData != null && !memoryLeakData.isEmpty() && memoryLeakData.containsKey("duration")) {
                    responseObj.put("memleak.profiling.start", true);
                    responseObj.put("memleak.profiling.duration", StringUtils.getAsLong(memoryLeakData.get("duration")));
                    responseObj.put("memleak.sampling.interval", StringUtils.getAsLong(memoryLeakData.get("object_age")));
                    APMInsightUtil.removeInsMemoryLeakProfilerFromCache(agentId, "duration");
                }
                List<String> memleakUserAction = APMInsightUtil.getMemoryLeakUserActionDataFromCache(agentId);
                if (memleakUserAction != null && !memleakUserAction.isEmpty()) {
                    List<JSONObject> userAction = new ArrayList<>();
                    for (String actionStr : memleakUserAction) {
                        try {
                            userAction.add((JSONObject) new JSONParser().parse(actionStr));
                        } catch (Exception e) {
                            APMInsightLogger.getLogger().log(Level.SEVERE, "Couldn't parse user action : " + e);
                        }
                    }
                    responseObj.put("memleak.user.action", userAction);
                    APMInsightUtil.removeMemoryLeakUserActionFromCache(agentId);
                }
            } else {
                responseObj.put("memleak.profiling.stop", true);
            }
        }

        if (responseCode != null) {
            if (responseCode.equals(ResponseCode.AGENT_LICENSE_UPDATED)) {
                checkAndAppendMetricLimit(agentId, responseObj);
            }
            if ((responseCode.equals(ResponseCode.AGENT_COFIG_UPDATED) || responseCode.equals(ResponseCode.MANAGE_AGENT))) {
                appendConfigInResponse(agentId, null, responseObj);
            }
            // The RUM snippet is added to both config maps only when the instance config marks it
            // capable and both ids are known. Config comes from the agent's profile for one
            // collector type and from instance config for others.
            if (responseCode.equals(ResponseCode.AGENT_COFIG_UPDATED)) {
                if (agentId != -1 && appId != -1) {
                    JSONObject agentConfig;
                    if (InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7)) {
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Fetching agent config based on profileId for instance " + agentId + " of application " + appId);
                        agentConfig = InsightUtilApi.getProfileIdForApplication(agentId);
                    } else {
                        agentConfig = InsightUtilApi.getInstanceConfig(agentId);
                    }

                    boolean rumInjectionPossible = agentConfig != null && agentConfig.containsKey("rumInjectionPossible") ? (boolean) agentConfig.get("rumInjectionPossible") : false;
                    if (rumInjectionPossible) {

                        String rumScript = InsightUtilApi.getMappedRumScript(appId);
                        if (responseObj.get("custom_config_info") == null) {
                            responseObj.put("custom_config_info", new HashMap());
                        }
                        if (responseObj.get("config_info") == null) {
                            responseObj.put("config_info", new HashMap());
                        }
                        ((Map) responseObj.get("custom_config_info")).put("webtransaction.rum.snippet", rumScript);
                        ((Map) responseObj.get("config_info")).put("webtransaction.rum.snippet", rumScript);
                        APMInsightLogger.getLogger().log(Level.SEVERE, "RUM script " + rumScript + " updated for instance " + agentId + " of application " + appId);

                    } else {
                        APMInsightLogger.getLogger().log(Level.SEVERE, agentConfig == null ? "Invalid instanceInfo" : "instance not capable of rum auto injection " + agentId);
                    }
                } else {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Invalid agentId/appId " + agentId + " " + appId);
                }
            }
            // Thread-dump and new-licence commands keep their payload in the cached value as
            // "<CODE>_<value>". The prefix is stripped, for example "GENERATE_THREAD_DUMP_42"
            // gives action id 42, and only then is the command removed.
            if (responseCode.equals(ResponseCode.GENERATE_THREAD_DUMP)) {
                String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("AGENT_RESPONSE_QUEUE", agentId);
                Object cacheValue = APMInsightCacheAPI.getSimpleValue(cacheKey);
                if (cacheValue != null) {
                    String actionId = cacheValue.toString().replace(responseCode.name() + "_", "");
                    responseObj.put("generate.thread.dump", true);
                    responseObj.put("action.id", actionId);
                    AgentResponseQueue.remove(agentId);
                }

            } else if (responseCode.equals(ResponseCode.NEW_LICENSE_KEY)) {
                String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("AGENT_RESPONSE_QUEUE", agentId);
                Object cacheValue = APMInsightCacheAPI.getSimpleValue(cacheKey);
                if (cacheValue != null) {
                    String newLicenseKey = cacheValue.toString().replace(responseCode.name() + "_", "");
                    responseObj.put("new.license.key", newLicenseKey);
                    AgentResponseQueue.remove(agentId);
                }
            } else if (Operation.CONNECT.equals(operation) && responseCode.equals(ResponseCode.UNMANAGE_AGENT)) {
                appendConfigInResponse(agentId, null, responseObj);
                responseObj.put("app_id", APMInsightUtil.getBaseConvertedApplicationId(appId));
                responseObj.put("instance-info", getInstanceInfo(agentId));
            }
            responseObj.put("response-code", responseCode.getResponseCode());
            APMInsightLogger.getLogger().log(Level.INFO, "Updating agent response queue for instanceId {0} as {1}", new Object[]{agentId, responseObj});
        } else {
            // Here the enum constant itself is stored, whereas the branch above stores
            // getResponseCode().
            responseObj.put("response-code", ResponseCode.MANAGE_AGENT);
        }
        responseData.put("result", Boolean.TRUE);
        responseData.put("data", responseObj);
        return responseData;
    }

    /**
     * Reports the exception class and message under data.exception with result false, which also
     * sets HTTP 500.
     */
    public void sendFailureResponse(HttpServletResponse response, Throwable ex) {
        Map responseData = new HashMap();
        responseData.put("exception", getExceptionInfo(ex));
        APMInsightLogger.getLogger().log(Level.WARNING, "Exception occured while processing.", ex);
        sendResponse(false, response, responseData);
    }

    /**
     * Stores the agent's RUM capability in instance config whenever it was reported. When capable
     * it adds the application's mapped snippet under the same key in both custom_config_info and
     * config_info, creating either map if missing, then sends the envelope.
     */
    public void sendResponseWithRumScript(Boolean isRumInjectionPossible, boolean existApp, HttpServletResponse response, Map data, long applicationId, long instanceId) {
        if (isRumInjectionPossible != null) {
            JSONObject instanceConfig = new JSONObject();
            instanceConfig.put("rumInjectionPossible", isRumInjectionPossible);
            InsightUtilApi.updateInstanceConfig(instanceId, instanceConfig);
            if (isRumInjectionPossible) {
                String rumScript = InsightUtilApi.getMappedRumScript(applicationId);
                if (data.get("custom_config_info") == null) {
                    data.put("custom_config_info", new HashMap());
                }
                if (data.get("config_info") == null) {
                    data.put("config_info", new HashMap());
                }
                ((Map) data.get("custom_config_info")).put("webtransaction.rum.snippet", rumScript);
                ((Map) data.get("config_info")).put("webtransaction.rum.snippet", rumScript);
            }
            APMInsightLogger.getLogger().log(Level.SEVERE, "rum autoInjection key " + isRumInjectionPossible + " found in request of instance: " + instanceId + " application: " + applicationId);
        } else {
            APMInsightLogger.getLogger().log(Level.SEVERE, "rum autoInjection key not available in request of instance: " + instanceId + " application: " + applicationId);
        }
        sendResponse(true, response, data);

    }

    /**
     * Wraps data as {result, data} and sets status 200 on success or 500 on failure before
     * writing.
     */
    public void sendResponse(boolean success, HttpServletResponse response, Object data) {
        APMInsightLogger.getLogger().log(Level.FINE, "sendResponse called with data {0} : {1}", new Object[]{success, data});
        Map responseData = new HashMap();
        responseData.put("result", success);
        response.setStatus(success ? 200 : 500);
        responseData.put("data", data);
        sendResponse(response, responseData);
    }

    /**
     * Records the agent's upgrade progress. status-code must name an AgentUpgradeStatusCode, since
     * valueOf throws otherwise. AGENT_REQUEST returns download and checksum URLs, ERROR_OCCURRED
     * keeps the message, and UPDATE_SCHEDULED caches the time sent in status-message.
     */
    private void handleDownloadUpdate(HttpServletResponse response, long instanceId, Map payLoad) {
        String osType = null;
        String cLib = null;
        String arch = null;
        String statusCode = (String) payLoad.get("status-code");
        String type = (String) payLoad.get("type");
        if (payLoad.containsKey("osType")) {
            osType = (String) payLoad.get("osType");
        }
        if (payLoad.containsKey("CLIB")) {
            cLib = (String) payLoad.get("CLIB");
        }
        if (payLoad.containsKey("arch")) {
            arch = (String) payLoad.get("arch");
        }
        String statusMessage = null;
        Map responseData = null;
        AgentUpgradeStatusCode agentUpgradeStatusCode = AgentUpgradeStatusCode.valueOf(statusCode);
        if (agentUpgradeStatusCode.equals(AgentUpgradeStatusCode.AGENT_REQUEST)) {
            responseData = new HashMap();
            responseData.put("download_url", InsightUtilApi.getNewAgentDownloadUrl(instanceId, type, osType, cLib, arch));
            responseData.put("checksum_url", InsightUtilApi.getAgentCheckSumUrl(type, osType, cLib, arch));
        } else if (agentUpgradeStatusCode.equals(AgentUpgradeStatusCode.ERROR_OCCURRED)) {
            statusMessage = (String) payLoad.get("status-message");
        } else if (agentUpgradeStatusCode.equals(AgentUpgradeStatusCode.UPDATE_SCHEDULED)) {
            String scheduledTime = (String) payLoad.get("status-message");
            APMInsightUtil.saveUpdateScheduleTimeInCache(instanceId, scheduledTime);
        }
        // The second chain decides storage: SCHEDULE_CANCELLED clears status, the two web-server
        // codes go to their own cache, and everything else, including UPDATE_SCHEDULED with a null
        // message, goes to the general upgrade cache.
        if (agentUpgradeStatusCode.equals(AgentUpgradeStatusCode.SCHEDULE_CANCELLED)) {
            APMInsightUtil.clearAgentUpgradeStatus(instanceId);
        } else if (agentUpgradeStatusCode.equals(AgentUpgradeStatusCode.IIS_AGENT_DOWNLOAD_SUCCESS)) {
            APMInsightUtil.saveIISUpgradeStatusInCache(instanceId, agentUpgradeStatusCode, statusMessage);
        } else if (agentUpgradeStatusCode.equals(AgentUpgradeStatusCode.IIS_AGENT_UPDATE_FAILED)) {
            statusMessage = (String) payLoad.get("status-message");
            APMInsightUtil.saveIISUpgradeStatusInCache(instanceId, agentUpgradeStatusCode, statusMessage);
        } else {
            APMInsightUtil.saveUpgradeStatusInCache(instanceId, agentUpgradeStatusCode, statusMessage);
        }
        sendResponse(true, response, responseData);
    }

    /**
     * The user id is read before thread locals are cleared so the log line still names the user.
     * Empty maps are not logged. Closing the writer also closes the response output stream.
     */
    public void sendResponse(HttpServletResponse response, Object responseData) {
        Long userId = InsightUtilApi.getActualUserId();
        ThreadLocalsPropagator.cleanUp();
        Writer out = null;
        try {
            if (responseData instanceof Map) {
                if (((Map) responseData).size() > 0) {
                    APMInsightLogger.getLogger().log(Level.WARNING, "UserId: "+ userId +" - Response payload for agent  " + JSONValue.toJSONString(responseData));
                }
            } else {
                APMInsightLogger.getLogger().log(Level.WARNING, "UserId: "+ userId +" - Response payload for agent  " + JSONValue.toJSONString(responseData));
            }
            out = new OutputStreamWriter(response.getOutputStream());
            JSONValue.writeJSONString(responseData, out);
            out.flush();
        } catch (IOException ex) {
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
     * Returns only the external key mapped for the instance, never the numeric id.
     */
    public Map<String, Object> getInstanceInfo(long instanceId) {

        Map instanceInfo = new HashMap();
        instanceInfo.put("instanceid", InsightUtilApi.getMappedKeyForInstanceId(instanceId));

        return instanceInfo;
    }

    /**
     * Uses the instance-key mapping for any id passed in, including application and child ids, and
     * adds the raw numeric id as monitor_id.
     */
    public Map<String, Object> getInfoMap(long instanceId, String key) {

        Map instanceInfo = new HashMap();
        instanceInfo.put(key, InsightUtilApi.getMappedKeyForInstanceId(instanceId));
        instanceInfo.put("monitor_id", instanceId);
        return instanceInfo;
    }

    public Map<String, Object> getExceptionInfo(Throwable th) {

        Map exInfo = new HashMap();
        exInfo.put("error", th.getClass().getName());
        exInfo.put("message", th.getMessage());

        return exInfo;
    }

    /**
     * The port system property overrides the request port. The host comes from the request unless
     * it is empty, in which case the host property is used and may be absent.
     */
    public Map<String, Object> getCollectorInfo(String hostName, int port) {

        Map collectorInfo = new HashMap();
        collectorInfo.put("port", System.getProperty("apminsight.collector.port", String.valueOf(port)));
        if (StringUtils.isEmptyString(hostName)) {
            collectorInfo.put("host", System.getProperty("apminsight.collector.host"));
        } else {
            collectorInfo.put("host", hostName);
        }

        return collectorInfo;
    }

    /**
     * Splits an agent report list [start, end, data]. For example [1000, 61000] logs a warning and
     * yields an empty JSONArray with a context spanning 1000 to 61000.
     */
    private Object[] processPayload(long instanceId, Object payload) {
        List dataAsList = (List) payload;
        if (dataAsList.size() <= 2) {
            APMInsightLogger.getLogger().warning("No data reported by the agent");
        }

        long reportStartTime = StringUtils.getAsLong(dataAsList.get(0));
        long reportEndTime = StringUtils.getAsLong(dataAsList.get(1));
        Object data = dataAsList.size() > 2 ? dataAsList.get(2) : null;
        data = (data == null) ? new JSONArray() : data;

        OperationContext hContext = new OperationContext(reportStartTime, reportEndTime, instanceId);

        return new Object[]{data, hContext};
    }

    /**
     * Replaces an instance: the old one is unmanaged and marked with an UNMANAGE event, a host is
     * checked or created, and a new instance is created and marked NEW_INSTANCE. A host lookup
     * failure falls back to creating the instance without a host licence.
     */
    public Long handleAutoScale(Long applicationId, Long instanceId, Map payload, Map responseData) throws Exception {
        long hostId = -1L;
        boolean hostLicenseAllowed = false;
        Map connectInfo = (Map) payload.get("agent_info");
        Map environment = (Map) payload.get("environment");
        String hostName = (String) connectInfo.get("hostname");
        ApmInsightAgentManagerAPI.unManageAgents(ResourceType.INSTANCE, instanceId);
        InsightUtilApi.markEvent(instanceId, applicationId, APMInsightUtil.APMEvent.UNMANAGE);
        try {
            boolean isDocker = isDockerEnvironment(connectInfo);
            Long matchedHostId = ApmInsightMOCreater.checkAndCreateHost(hostName, hostId, isDocker);
            if (matchedHostId != null && matchedHostId > 0) {
                hostId = matchedHostId;
                hostLicenseAllowed = true;
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to check and apply host base license.", e);
        }
        instanceId = createInstanceForApplication(applicationId, payload, responseData, hostId, hostLicenseAllowed);
        InsightUtilApi.markEvent(instanceId, applicationId, APMInsightUtil.APMEvent.NEW_INSTANCE);
        return instanceId;
    }

    /**
     * Pops candidates from a cached list keyed by application, or by application and host. The
     * licence must allow a new instance, by host licence first and otherwise ignoring
     * non-communicating instances, before any candidate is examined. Candidates that fail
     * checkForNonCommunicatingInstance are discarded as the loop pops the next.
     */
    private long getNonCommunicatingInstanceFromCache(long applicationId, long hostId, long checkTime) {
        String cacheKey = hostId > 0 ? "APM_APPID_HOSTID_VS_INSTANCES_NON_COMMUNICATING__" + applicationId + "_" + hostId : "APM_APPID_VS_INSTANCES_NON_COMMUNICATING_" + applicationId;
        boolean manageIns = !InsightUtilApi.isManuallySuspendedApp(applicationId);
        long nonCommunicatingInstance = StringUtils.getAsLong(APMInsightCacheAPI.popFromList(cacheKey, "RPOP"));
        boolean isLicenseAvailable = false;
        if (nonCommunicatingInstance > 0) {
            if (hostId != -1 && InsightUtilApi.getLicenseHandler().isHostLicenseOkToAddNewInstance(hostId).equals(ResponseCode.LICENSE_OK)) {
                isLicenseAvailable = true;
            } else if (InsightUtilApi.getLicenseHandler().isLicenseOkToAddNewInstanceIgnoringNonCommunicatingInstance().equals(ResponseCode.LICENSE_OK)) {
                isLicenseAvailable = true;
            } else {
                return -1;
            }
            while (nonCommunicatingInstance > 0) {
                if (checkForNonCommunicatingInstance(nonCommunicatingInstance, checkTime, manageIns)) {
                    InsightUtilApi.removeServerMapping(nonCommunicatingInstance);
                    return nonCommunicatingInstance;
                } else {
                    nonCommunicatingInstance = StringUtils.getAsLong(APMInsightCacheAPI.popFromList(cacheKey, "RPOP"));
                }
            }
        }
        return -1;
    }

    /**
     * A candidate qualifies only if its last communication is older than checkTime. If it must be
     * managed and is unmanaged, it qualifies only when autoscaleManageAgents succeeds; an
     * exception leaves it rejected.
     */
    private boolean checkForNonCommunicatingInstance(long instanceId, long checkTime, boolean manageIns) {
        long nonCommunicatingInstanceLastCommunicatedTime = APMInsightDBUtil.getAgentLastCommunicatedTime(instanceId);
        if (nonCommunicatingInstanceLastCommunicatedTime < checkTime) {
            if (manageIns && InsightUtilApi.isUnManaged(instanceId)) {
                try {
                    if (ApmInsightAgentManagerAPI.autoscaleManageAgents(new Long[]{instanceId})) {
                        APMInsightLogger.getLogger().log(Level.INFO, "Non-communicating instance - {0} activated.", new Object[]{instanceId});
                        return true;
                    } else {
                        return false;
                    }
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.WARNING, "Unable to activate APM instance id :: " + instanceId + " :: ", e);
                }
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks for an instance silent for at least ten minutes (600000 ms), first from the cache.
     * Otherwise it queries the raw apdex data for instances that reported in that window, filters
     * the rest, caches them for 600 seconds and pops again.
     */
    private long getLeastCommunicatedInstance(long applicationId, long hostId) {
        long checkTime = (System.currentTimeMillis() - 600000L);
        long instanceId = getNonCommunicatingInstanceFromCache(applicationId, hostId, checkTime);
        if (instanceId > 0) {
            return instanceId;
        }
        try {
            ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
            if (appInfo == null || appInfo.getInstanceCount() <= 0) {
                return instanceId;
            }

            List<Long> applicationInstances = appInfo.getInstanceIdsAsList();

            // With a host, only instances active on that host remain candidates.
            if (hostId > 0) {
                applicationInstances.retainAll(InsightUtilApi.getActiveInstancesByHostId(hostId));
            }
            if (applicationInstances == null || applicationInstances.isEmpty()) {
                return instanceId;
            }
            Long[] instanceIds = applicationInstances.toArray(new Long[applicationInstances.size()]);
            PartitionContext context = new PartitionContext(applicationId);
            context.setDataTableType(APMDataTableType.INS_APDEX_DATA);
            context.setDataType(DataType.RAW);

            Long leastInterval = ((System.currentTimeMillis()) - 600000L);
            Long[] timeWindow = new Long[]{leastInterval, System.currentTimeMillis()};
            String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
            APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, timeWindow);
            Object[] params = new Object[]{null, StringUtils.getAsCSV(instanceIds, false), timeWindow[0], timeWindow[1]};
            String query = qC.constructQuery("get.lastcomminication.time.forallins", context, params, null);
            List<Object[]> rows = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            applicationInstances = getfilteredNonCommunicatingInstances(rows, applicationInstances, checkTime);
            if (applicationInstances.size() <= 0) {
                return instanceId;
            }
            String cacheKey = hostId > 0 ? "APM_APPID_HOSTID_VS_INSTANCES_NON_COMMUNICATING__" + applicationId + "_" + hostId : "APM_APPID_VS_INSTANCES_NON_COMMUNICATING_" + applicationId;
            APMInsightCacheAPI.addToList(cacheKey, "LPUSH", StringUtils.convertToStringArray(applicationInstances.toArray(new Long[applicationInstances.size()])));
            APMInsightCacheAPI.setExpire(cacheKey, 600);
            return getNonCommunicatingInstanceFromCache(applicationId, hostId, checkTime);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception occured while fetching recently used instance.", e);
        }
        return instanceId;
    }

    /**
     * Rows hold instance id and last time for instances that reported in the window; those ids are
     * removed from requestedIds. Remaining ids qualify if their last communication is before
     * checkTime and their cached INSIGHT_INS_CT value is older than the APM_AUTOSUSPENDED_TIME
     * system value, or they are auto-suspended.
     */
    private List<Long> getfilteredNonCommunicatingInstances(List<Object[]> fetchedRows, List<Long> requestedIds, long checkTime) {
        List<Long> autoSuspendedInstances = getAutoSuspendedInstanceList();
        long autoSuspendTimeCheck = StringUtils.getAsLong(APMInsightCacheAPI.getSystemValue("APM_AUTOSUSPENDED_TIME"));
        long lastConfDCPersistanceForInstance;
        List<Long> filteredResourceIds = new ArrayList<>();
        if (fetchedRows != null && fetchedRows.size() > 0 && requestedIds != null && requestedIds.size() > 0) {
            List<Long> fetchedIds = new ArrayList<>();
            for (Object[] eachRow : fetchedRows) {
                fetchedIds.add(StringUtils.getAsLong(eachRow[0]));
            }
            requestedIds.removeAll(fetchedIds);
        }
        if (requestedIds.size() > 0) {
            for (Long requestedId : requestedIds) {
                long last_commounicated_time = APMInsightDBUtil.getAgentLastCommunicatedTime(requestedId);
                lastConfDCPersistanceForInstance = StringUtils.getAsLong((Object) APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_INS_CT", requestedId)));
                if (last_commounicated_time < checkTime) {
                    if (lastConfDCPersistanceForInstance < autoSuspendTimeCheck || autoSuspendedInstances.contains(requestedId)) {
                        filteredResourceIds.add(requestedId);
                    }
                }
            }
        } else if (fetchedRows != null && fetchedRows.size() > 0) {
            Object[] firstRow = fetchedRows.get(0);
            long ct = StringUtils.getAsLong(firstRow[1]);
            if (ct > 0 && ct < checkTime) {
                long requestedId = StringUtils.getAsLong(firstRow[0]);
                long last_commounicated_time = APMInsightDBUtil.getAgentLastCommunicatedTime(requestedId);
                lastConfDCPersistanceForInstance = StringUtils.getAsLong((Object) APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId("INSIGHT_INS_CT", requestedId)));
                if (last_commounicated_time < checkTime) {
                    if (lastConfDCPersistanceForInstance < autoSuspendTimeCheck || autoSuspendedInstances.contains(requestedId)) {
                        filteredResourceIds.add(requestedId);
                    }
                }
            }
        }
        return filteredResourceIds;
    }

    /**
     * The environment is merged into agent_info in place, so instance creation and later readers
     * of that map see both. A -1 result throws, which handleConnect turns into a failure reply.
     * The instance key, converted application id, environment and new config are then recorded.
     */
    private long createInstanceForApplication(long applicationId, Map payload, Map responseData, long hostId, boolean applyHostLicense) {
        Map connectInfo = (Map) payload.get("agent_info");
        connectInfo.putAll((Map) payload.get("environment"));

        long instanceId = ApmInsightMOCreater.checkAndCreateInstance(applicationId, connectInfo, hostId, applyHostLicense, isDockerEnvironment(connectInfo));
        if (instanceId == -1) {
            throw new RuntimeException("Unable to create instance with the connectInfo :: " + connectInfo.toString());
        }
        responseData.put("instance-info", getInstanceInfo(instanceId));
        responseData.put("app_id", APMInsightUtil.getBaseConvertedApplicationId(applicationId));

        processEnvironment(instanceId, payload, applicationId);
        updateAndAppendConfig(instanceId, payload, false, responseData);
        return instanceId;
    }

    /**
     * With update true no config is created, so appendConfigInResponse loads the stored one. With
     * update false an instance config is created and, when custom instrumentation is supported,
     * instrumentation is seeded from the agent's value, from stored packages, or from the
     * application's stored set.
     */
    private void updateAndAppendConfig(long instanceId, Map payload, boolean update, Map responseData) {
        Map agentConfig = (Map) payload.get("custom_config_info");
        Map agentSpecificInfo = (Map) payload.get("agent_specific_info");
        AgentConfigInfo config = null;

        if (!update) {
            config = APMInsightUtil.createAgentConfig(instanceId, agentConfig, agentSpecificInfo, false);
            if (isCustomInstrumentaionSupported) {
                try {
                    Long applicationId = APMInsightDBUtil.getAppIdForInsId(instanceId);
                    if (agentSpecificInfo != null && agentSpecificInfo.containsKey("custom.instrumentation")) {
                        String query = SQLQueryAPI.getSQLString("get.instrumentation.filepath", new Object[]{applicationId});
                        InstanceInfo iInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
                        InstanceType type = iInfo.getiType();
                        JSONObject customInstrumentation = new JSONObject();
                        if (type.equals(InstanceType.DOTNET_CORE) || type.equals(InstanceType.DOTNET_AZURE_APP_SERVICE)) {
                            customInstrumentation.put("instrumentation_type", 2L);
                        } else if (type.isJava()) {
                            customInstrumentation.put("instrumentation_type", 1L);
                        }
                        // The application's instrumentation is created from the agent's value only
                        // when none is stored for it; otherwise the instance takes the packages
                        // already read for itself.
                        if (SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()) == null) {
                            customInstrumentation.put("custom_instrumentation", agentSpecificInfo.get("custom.instrumentation"));
                            APMInsightUtil.createCustomInstrumentation(applicationId, customInstrumentation);
                        } else {
                            customInstrumentation.put("custom_instrumentation", ApmInsightMOCreater.readInstrumentedPackages(instanceId).get("custom_instrumentation"));
                        }
                        APMInsightUtil.createCustomInstrumentation(instanceId, customInstrumentation);

                    } else {
                        String query = SQLQueryAPI.getSQLString("get.instrumentation.filepath", new Object[]{applicationId});
                        if (SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()) != null) {
                            JSONObject configParams = ApmInsightMOCreater.readInstrumentedPackages(applicationId);
                            if (configParams != null) {
                                APMInsightUtil.createCustomInstrumentation(instanceId, configParams);
                            }
                        }

                    }
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update custom instrumentation for the monitor :: " + instanceId, e);
                }
            }
        }
        appendConfigInResponse(instanceId, config, responseData);
    }

    /**
     * Fills responseData with the agent config from the profile for one collector type or from
     * instance config otherwise, custom instrumentation for Java and .NET, and agent-specific
     * extras such as key transactions, rules, skip patterns, groups and tags. Any exception stops
     * the method, leaving whatever was added so far.
     */
    private void appendConfigInResponse(long instanceId, AgentConfigInfo config, Map responseData) {
        try {
            if (config == null) {
                if (InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7)) {
                    long profileId = InsightUtilApi.getAssociatedAPMAgentConfigProfileId(instanceId);
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Fetching agent config for instanceId {0} from profileId {1} for site24x7 collector", new Object[]{instanceId, profileId});
                    config = APMInsightDBUtil.getAgentConfigForAgentConfigProfileId(profileId);
                } else {
                    config = APMInsightDBUtil.getAgentConfigForInstanceId(instanceId);
                }
            }
            long applicationId = APMInsightDBUtil.getAppIdForInsId(instanceId);
            String associatedGroupNames = InsightUtilApi.getMonitorGroupNamesForAppId(applicationId);
            String associatedTagNames = InsightUtilApi.getAssociatedTagNames(applicationId);
            InstanceInfo iInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
            if (iInfo.getiType().isJava() || iInfo.getiType().toString().startsWith(InstanceType.DOTNET.name())) {
                responseData.put("is_custom_instrumentation_supported", isCustomInstrumentaionSupported);
            }

            if (responseData.containsKey("custom_config_info")) {
                Map configInfo = (Map) responseData.get("custom_config_info");
                configInfo.putAll(config.getConfigAsMapForAgent());
                responseData.put("custom_config_info", configInfo);
            } else {
                responseData.put("custom_config_info", config.getConfigAsMapForAgent());
            }
            InstanceType agentType = iInfo.getiType();
            JSONObject businessTxnRules = ApmInsightMOCreater.readBusinessTxnRules(applicationId);
            if (agentType.toString().startsWith(InstanceType.DOTNET.name()) || agentType.isJava()) {
                JSONObject configParams = ApmInsightMOCreater.readInstrumentedPackages(instanceId);
                if (configParams != null) {
                    JSONObject response = (JSONObject) new JSONParser().parse(configParams.get("custom_instrumentation").toString());
                    if (responseData.containsKey("custom_config_info")) {
                        Map configInfo = (Map) responseData.get("custom_config_info");
                        configInfo.put("custom.instrumentation", response);
                        responseData.put("custom_config_info", configInfo);
                    } else {
                        Map configInfo = new HashMap<>();
                        configInfo.put("custom.instrumentation", response);
                        responseData.put("custom_config_info", configInfo);
                    }
                }
            }
            if (config.getAgentSpecificInfo() != null) {
                Map agent_specific_config = config.getAgentSpecificInfo().getConfigDetails();
                // Exact float comparison, so only Java agents reporting exactly 6.2 lose this key.
                if (agentType.isJava() && iInfo.getAgentVersion() == 6.2f) {
                    agent_specific_config.remove("show.method.description");
                }
                agent_specific_config.put("transaction.key.transactions", APMInsightDBUtil.getKeyTxnList(applicationId));
                if (businessTxnRules != null && !businessTxnRules.isEmpty()) {
                    agent_specific_config.put("transaction.business.rules", businessTxnRules);
                }
                AgentConfigInfo appConfig = APMInsightDBUtil.getAgentConfigForApplicationId(applicationId);
                if (appConfig != null && appConfig.getAgentSpecificConfig().containsKey("transaction.skip.patterns")) {
                    agent_specific_config.put("transaction.skip.patterns", appConfig.getAgentSpecificConfig().get("transaction.skip.patterns"));
                }
                agent_specific_config.put("application.group.name", associatedGroupNames);
                agent_specific_config.put("tags", associatedTagNames);

                responseData.put("agent_specific_info", agent_specific_config);
                if (InsightUtil.COLLECTORNAME.SITE24X7.equals(InsightUtilApi.getCollectorName())) {
                    List txnConfig = APMInsightDBUtil.getAllTxnConfigForApp(applicationId, iInfo);
                    if (txnConfig != null && txnConfig.size() > 0) {
                        responseData.put("transaction_specific_config", txnConfig);
                    }
                }
            }
            // config_info is the union of custom_config_info and agent_specific_info; on duplicate
            // keys the agent-specific value wins because it is copied second. Criteria-based
            // configurations are added when request attributes exist.
            if (responseData.size() > 0) {
                Map completeConfigInfo = new HashMap();
                if (null!=responseData.get("custom_config_info")) {
                    completeConfigInfo.putAll((Map)responseData.get("custom_config_info"));
                }
                if ( responseData.get("agent_specific_info")!=null) {
                    completeConfigInfo.putAll((Map)responseData.get("agent_specific_info"));
                }
                if (!completeConfigInfo.isEmpty()) {
                    List<APMRequestAttribute> apmRequestAttributes = InsightUtilApi.getRequestAttributesForApplication(applicationId, InsightUtilApi.getActualUserId());
                    if(apmRequestAttributes!=null && !apmRequestAttributes.isEmpty()){
                            completeConfigInfo.put("criteria.based.configurations",APMRequestAttribute.buildCriteriaBasedConfig(apmRequestAttributes));
                    }
                    responseData.put("config_info", completeConfigInfo);
                }
            }
            int webmonClusterId = InsightUtilApi.getWebmonClusterId();
            if (webmonClusterId > 0) {
                responseData.put("s247_cluster_name", webmonClusterId);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to append configuration for instance :: {0}", new Object[]{instanceId});
        }
    }

    /**
     * Looks up the instance and adds limits; a missing instance or lookup failure is only logged
     * and the reply carries no limits.
     */
    private void checkAndAppendMetricLimit(long instanceId, Map responseData) {
        try {
            InstanceInfo instanceInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
            if (instanceInfo != null) {
                checkAndAppendMetricLimit(instanceInfo, responseData);
            } else {
                APMInsightLogger.getLogger().log(Level.WARNING, "Unable to get instance info :: {0}", new Object[]{instanceId});
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to get instance info :: {0}", new Object[]{instanceId});
        }
    }

    /**
     * Host-licensed instances get half the bucket sizes of others (125/250/50 versus 250/500/100)
     * with the same trace store size of 30. The values overwrite matching keys in an existing
     * custom_config_info.
     */
    private void checkAndAppendMetricLimit(InstanceInfo instanceInfo, Map responseData) {
        try {
            JSONObject metrics = new JSONObject();
            if (instanceInfo.isHostLicense()) {
                metrics.put("metricstore.metric.bucket.size", 125);
                metrics.put("metricstore.dbmetric.bucket.size", 250);
                metrics.put("metricstore.bgmetric.bucket.size", 50);
                metrics.put("transaction.tracestore.size", 30);
            } else {
                metrics.put("metricstore.metric.bucket.size", 250);
                metrics.put("metricstore.dbmetric.bucket.size", 500);
                metrics.put("metricstore.bgmetric.bucket.size", 100);
                metrics.put("transaction.tracestore.size", 30);
            }
            if (responseData.containsKey("custom_config_info")) {
                Map configInfo = (Map) responseData.get("custom_config_info");
                configInfo.putAll(metrics);
            } else {
                responseData.put("custom_config_info", metrics);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to append metric limit", e);
        }
    }

    /**
     * Runs only for existing instances. IP may arrive as a JSON array or as an HTML-escaped string
     * holding one; if parsing fails the IP list is null. The two update calls differ only in
     * passing service.version.
     */
    private void updateInstanceAttributes(long instanceId, long applicationId, Map connectInfo, Map environment, boolean newInstance) {
        if (instanceId != -1 && !newInstance) {
            JSONArray ipAddress = null;
            Object ipObj = environment.get("IP");
            if (ipObj != null) {
                try {
                    if (ipObj instanceof JSONArray) {
                        ipAddress = (JSONArray) ipObj;
                    } else {
                        String ipStr = (String) ipObj;
                        ipStr = InsightUtilApi.unescapeHTMLContent(ipStr);
                        ipAddress = (JSONArray) new JSONParser().parse(ipStr);
                    }

                } catch (Exception ex) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Couldn't parse IP Address - " + ipObj, ex);
                }
            }
            // Instances from the auto profiler that omit its version get it from the sub-agent
            // record, so updateConnectInfo below receives it.
            if (isInstanceAddedViaAutoProfiler(connectInfo) && connectInfo.get("auto.profiler.version") == null) {
                String autoProfilerVersion = APMAutoProfilerHelper.getAutoProfilerVersionFromSubAgent(instanceId);
                if (!StringUtils.isEmptyString(autoProfilerVersion)) {
                    connectInfo.put("auto.profiler.version", autoProfilerVersion);
                }
            }
            if (connectInfo.get("service.version") != null) {
                APMInsightUtil.updateInstanceDetails(instanceId, connectInfo.get("hostname").toString(), connectInfo.get("port").toString(), connectInfo.get("agent.version").toString(), String.valueOf(connectInfo.get("agent.version.info")),
                        (environment.get("MachineName") != null) ? (String) environment.get("MachineName") : "", StringUtils.getAsCSV(ipAddress, false), (connectInfo.get("service.version") != null) ? (String) connectInfo.get("service.version") : "");

            } else {
                APMInsightUtil.updateInstanceDetails(instanceId, connectInfo.get("hostname").toString(), connectInfo.get("port").toString(), connectInfo.get("agent.version").toString(), String.valueOf(connectInfo.get("agent.version.info")),
                        (environment.get("MachineName") != null) ? (String) environment.get("MachineName") : "", StringUtils.getAsCSV(ipAddress, false), "");
            }

            String cloudId = (String) connectInfo.get("cloud.instance.id");
            String uuid = (String) connectInfo.get("uuid");
            String fqdn = (String) connectInfo.get("fqdn");
            String serverKey = (String) connectInfo.get("server.monitor.key");
            String processUID = (String) connectInfo.get("process.uid");
            String processRuleName = (String) connectInfo.get("process.monitoring.rule.name");
            // A missing OS becomes the string "null", which is then upper-cased to "NULL".
            String hostOS = String.valueOf(environment.get("OS"));
            if (!StringUtils.isEmptyString(hostOS)) {
                hostOS = hostOS.toUpperCase();
            }
            String autoProfilerVersion = (String) connectInfo.get("auto.profiler.version");
            InsightUtilApi.updateConnectInfo(instanceId, isDockerEnvironment(connectInfo), cloudId, uuid, fqdn, serverKey, processUID, processRuleName, hostOS, autoProfilerVersion);
            InsightUtilApi.checkandUpdateEnv(instanceId, (String) connectInfo.get("host.type"));
        }
    }

    /**
     * Both the process rule name and the process uid must be present.
     */
    private static boolean isInstanceAddedViaAutoProfiler(Map connectInfo) {
        return connectInfo.get("process.monitoring.rule.name") != null && connectInfo.get("process.uid") != null;
    }

    /**
     * Stores the environment encrypted and SQL-escaped, while comparing the plain JSON with what
     * is stored. It inserts when nothing is stored, updates only when the JSON differs, saves the
     * vulnerability scan each time it writes, and only logs failures.
     */
    private void processEnvironment(long instanceId, Map payload, long applicationId) {
        try {
            Map curEnvironment = (Map) payload.get("environment");
            VulnerabilityScanner vs = new VulnerabilityScanner(curEnvironment, applicationId, instanceId);
            String context = JSONValue.toJSONString(curEnvironment);
            String contextRedis = context;
            context = InsightUtilApi.getEncryptedValue(instanceId, context);
            context = EscapeUtil.escSplCharsAsSQL(context);
            APMInsightLogger.getLogger().log(Level.SEVERE, "The agent environment is " + contextRedis);
            String oldEnvironment = APMInsightUtil.getAgentEnvironment(instanceId);
            if (StringUtils.isEmptyString(oldEnvironment)) {
                Object[] params = new Object[]{instanceId, context, JSONValue.toJSONString(new HashMap()),
                    vs.scanAndGetVulnerableJars()};
                APMInsightDBUtil.setEnvironment("add.application.details", params, contextRedis, instanceId);
            } else {
                // an environment is already stored, update it only when it changed
                if (!oldEnvironment.equals(contextRedis)) {
                    Object[] params = new Object[]{context, JSONValue.toJSONString(new HashMap()), vs.scanAndGetVulnerableJars(), instanceId};
                    APMInsightDBUtil.setEnvironment("update.application.details", params, contextRedis, instanceId);
                }
            }
        } catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while updating application details", ex);
        }
    }

    /**
     * A mapped key is kept only if the stored host equals the reported hostname and the ports
     * match; for example stored web1:8080 and reported web1:8081 gives -1. Without a mapped key,
     * agent info is matched to an existing instance only below 100 connects this minute. With null
     * connectionInfo only the key is mapped.
     */
    private long getMappedInstanceId(String agentIdKey, Map connectionInfo, int connectRequestCount) {
        long instanceId = InsightUtilApi.getInstanceIdFromMappedKey(agentIdKey);
        if (instanceId != -1 && connectionInfo != null) {
            try {
                InstanceInfo iInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
                instanceId = iInfo != null && iInfo.getHost().equals(connectionInfo.get("hostname")) && iInfo.getPort() == StringUtils.getAsInteger(connectionInfo.get("port")) ? instanceId : -1;
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while checking mapped instance id from same source or not.", e);
            }
        } else if (instanceId == -1 && connectionInfo != null) {
            long applicationId = StringUtils.getAsLong(ApmInsightMOCreater.isExistingApplication(connectionInfo));
            if ((applicationId != -1) && (connectRequestCount < 100)) {
                instanceId = ApmInsightMOCreater.isExistingInstance(applicationId, connectionInfo);
            }
            if (connectRequestCount >= 100) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Skipped to check already existing instance");
            }
        }
        return instanceId;
    }

    /**
     * Only LICENSE_INSTANCES_EXCEEDED is recorded, in a per-user map from "hostname:port" to the
     * request time in milliseconds.
     */
    private void checkAndhandleLicenseExceeded(ResponseCode resCode, Map connectInfo) {
        if (resCode.equals(ResponseCode.LICENSE_INSTANCES_EXCEEDED)) {
            String instanceName = connectInfo.get("hostname") + ":" + connectInfo.get("port");
            String cacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("LICENSE_EXCEEDED");
            String requestTime = String.valueOf(System.currentTimeMillis());
            APMInsightCacheAPI.addToMap(cacheKey, instanceName, requestTime);
        }
    }

    /**
     * Reuse applies only to a known application whose host type supports autoscale, and only for
     * one collector type or accounts with account-level autoscale. Container or host-licensed
     * agents narrow the search to their host. A reused instance loses its server mapping and,
     * unless the application was manually suspended, is marked communicating.
     */
    private long handleAutoScaleCase(long applicationId, Map payload, boolean isDockerEnv, boolean isManuallySuspendedApplication) {
        Map connectInfo = (Map) payload.get("agent_info");
        String type = (String) connectInfo.get("host.type");
        long hostId = -1;
        if ((applicationId != -1) && InsightUtilApi.isAutoScaleSupported(applicationId, type) && (InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.SITE24X7) || InsightUtilApi.isAccountLevelAutoscaleEnabled())) {
            if (isDockerEnv || (connectInfo.containsKey("hostlicense.apply") && ((Boolean) connectInfo.get("hostlicense.apply")))) {
                String hostName = (String) connectInfo.get("hostname");
                try {
                    hostId = InsightUtilApi.getHostIdByName(hostName);
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to fetch hostId for hostname :: " + hostName, e);
                }
            }
            Long instanceIdForReuse = InsightUtilApi.getAutoSuspendedInstanceForActivation(applicationId, hostId);
            if (instanceIdForReuse > 0) {
                InsightUtilApi.removeServerMapping(instanceIdForReuse);
                if (!isManuallySuspendedApplication) {
                    APMInsightCacheAPI.addToMap(APMInsightCacheAPI.getCacheKeyWithId("APM_COMMUNICATING_AUTOSUSPENDED_INSTANCES", applicationId), String.valueOf(instanceIdForReuse), Boolean.TRUE.toString());
                }
                return instanceIdForReuse;
            }
        }
        return -1;
    }

    /**
     * True only when host.type equals "docker" ignoring case.
     */
    private boolean isDockerEnvironment(Map connectInfo) {
        if (connectInfo != null && connectInfo.containsKey("host.type")) {
            String container = (String) connectInfo.get("host.type");
            if (!StringUtils.isEmptyString(container) && container.equalsIgnoreCase("docker")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The negotiated TLS version comes from the container's secure-protocol request attribute, or
     * else from the lb_ssl_version header; nothing is tracked when both are absent.
     */
    private void checkTLSVersion(HttpServletRequest request, Long applicationId, String instanceId) {
        Object tlsversion = request.getAttribute("org.apache.tomcat.util.net.secure_protocol_version");
        tlsversion = tlsversion != null ? tlsversion : request.getHeader("lb_ssl_version");
        if (tlsversion != null) {
            checkTLSVersion((String) tlsversion, applicationId, instanceId);
        }
    }

    /**
     * Tracks per user which instances use TLS below 1.2 (instance to application) and a
     * system-wide count per user. For example "TLSv1.1".substring(4) is 1.1: the first such
     * instance sets the user count to "1" and each further new instance adds 1. Reaching 1.2 or
     * more removes the instance and decrements the count, or drops both entries when it was the
     * last.
     */
    private void checkTLSVersion(String tlsVersion, Long applicationId, String instanceId) {
        Long userId = InsightUtilApi.getActualUserId();
        String user = userId.toString();
        String appId = applicationId.toString();
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithUserId("APM_TLS_VERSION_WARNING_MONITOR_IDS");
        Map<String, String> instanceIdMap = APMInsightCacheAPI.getMap(cacheKey);
        Map<String, String> userIdMap = APMInsightCacheAPI.getSystemMap("APM_TLS_VERSION_WARNING_USER_IDS");
        if ((StringUtils.getAsDouble(tlsVersion.substring(4))) >= 1.2) {
            if (instanceIdMap != null && instanceIdMap.size() > 0 && instanceIdMap.containsKey(instanceId)) {
                if (instanceIdMap.size() == 1) {
                    APMInsightCacheAPI.removeFromCache(cacheKey);
                    APMInsightCacheAPI.removeFromSystemMap("APM_TLS_VERSION_WARNING_USER_IDS", new String[]{user});
                } else {
                    APMInsightCacheAPI.removeFromMap(cacheKey, new String[]{instanceId});
                    Integer instanceCount = Integer.parseInt(userIdMap.get(user)) - 1;
                    userIdMap.put(user, instanceCount.toString());
                    APMInsightCacheAPI.addSystemMap("APM_TLS_VERSION_WARNING_USER_IDS", userIdMap);
                }
            }
        } else {
            // An instance already present with an old version changes nothing, because the inner
            // add runs only while the map is empty.
            if (!(instanceIdMap != null && instanceIdMap.size() > 0) || (instanceIdMap.containsKey(instanceId))) {
                if (instanceIdMap == null || instanceIdMap.size() == 0) {
                    APMInsightCacheAPI.addToMap(cacheKey, instanceId, appId);
                    if (!(userIdMap != null && userIdMap.size() > 0) || (userIdMap.containsKey(user))) {
                        if (userIdMap == null || userIdMap.size() == 0) {
                            APMInsightCacheAPI.addToSystemMap("APM_TLS_VERSION_WARNING_USER_IDS", user, "1");
                        }
                    } else {
                        userIdMap.put(user, "1");
                        APMInsightCacheAPI.addSystemMap("APM_TLS_VERSION_WARNING_USER_IDS", userIdMap);
                    }
                }
            } else {
                instanceIdMap.put(instanceId, appId);
                APMInsightCacheAPI.updateMap(cacheKey, instanceIdMap);
                Integer instanceCount = Integer.parseInt(userIdMap.get(user)) + 1;
                userIdMap.put(user, instanceCount.toString());
                APMInsightCacheAPI.addSystemMap("APM_TLS_VERSION_WARNING_USER_IDS", userIdMap);
            }
        }
    }

    /**
     * Convenience overload that treats metrics as not available.
     */
    private void checkAndUpdateMonitorStatus(Long applicationId, Long instanceId, Long collectionTime) {
        checkAndUpdateMonitorStatus(applicationId, instanceId, false, collectionTime);
    }

    /**
     * Marks instance and application up when they currently read NOTAVAILABLE. Time is floored to
     * the minute by integer division, for example 125500 becomes 120000. A negative application id
     * is resolved from the instance; the instance step is skipped for -1.
     */
    private void checkAndUpdateMonitorStatus(Long applicationId, Long instanceId, boolean isMetricsAvailable, Long collectionTime) {
        try {
            collectionTime = (long) Math.floor((collectionTime / 60000L) * 60 * 1000);
            applicationId = applicationId > -1L ? applicationId : APMInsightDBUtil.getAppIdForInsId(instanceId);
            if (instanceId > -1 && InsightUtilApi.getMonitorCurrentStatusFromRedis(instanceId) == AvailabilityState.NOTAVAILABLE.getNumericalForm()) {
                InsightUtilApi.updateMonitorStatusInCass(applicationId, instanceId, ResourceType.INSTANCE, collectionTime, isMetricsAvailable);
                APMInsightLogger.getLogger().log(Level.INFO, "Status of instance - {0} is changed to UP", new Object[]{instanceId});

            }
            if (InsightUtilApi.getMonitorCurrentStatusFromRedis(applicationId) == AvailabilityState.NOTAVAILABLE.getNumericalForm()) {
                InsightUtilApi.updateMonitorStatusInCass(applicationId, applicationId, ResourceType.APPLICATION, collectionTime, isMetricsAvailable);
                APMInsightLogger.getLogger().log(Level.INFO, "Status of application - {0} is changed to UP", new Object[]{applicationId});
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while changing monitor status to AVAILABLE.", e);
        }
    }

    /**
     * Counts connects per user per minute, for example 1000125000 ms falls into bucket 1000080000.
     * Each increment resets the key's expiry to five minutes.
     */
    public static void incrementConnectRequestCount(Long timeOfRequest) {
        timeOfRequest = (long) (Math.floor(timeOfRequest / 60000L) * 60 * 1000);
        String countCacheKey = APMInsightCacheAPI.getCacheKeyWithId(APMInsightCacheAPI.getCacheKeyWithUserId("APM_ARH_CONNECT_COUNT"), timeOfRequest);
        APMInsightCacheAPI.incrementValue(countCacheKey);
        APMInsightCacheAPI.setExpire(countCacheKey, 5 * 60);
    }

    /**
     * Reads the same per-minute bucket that incrementConnectRequestCount writes, and the result is
     * compared with 100 elsewhere.
     */
    private static int getConnectRequestCount(Long timeOfRequest) {
        timeOfRequest = (long) (Math.floor(timeOfRequest / 60000L) * 60 * 1000);
        String countCacheKey = APMInsightCacheAPI.getCacheKeyWithId(APMInsightCacheAPI.getCacheKeyWithUserId("APM_ARH_CONNECT_COUNT"), timeOfRequest);
        return StringUtils.getAsInteger((Object) APMInsightCacheAPI.getSimpleValue(countCacheKey));
    }

    /**
     * Reads auto-suspended instance ids from the cache map's keys. A failed or empty read reloads
     * them from the database and repopulates the cache. The returned list comes from Arrays.asList
     * when read from the cache.
     */
    private static List getAutoSuspendedInstanceList() {
        Map<String, String> autoSuspendedInstancesFromCache = null;
        try {
            autoSuspendedInstancesFromCache = APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_AUTOSUSPENDED_INSTANCES"));
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Exception thrown while fetching auto suspended instances list.", e);
        }
        autoSuspendedInstancesFromCache = autoSuspendedInstancesFromCache == null ? new HashMap() : autoSuspendedInstancesFromCache;
        List<Long> autoSuspendedInstances = new ArrayList<>();
        if (autoSuspendedInstancesFromCache.isEmpty()) {
            autoSuspendedInstances = InsightUtilApi.getAutoSuspendedInstanceListFromDB();
            if (autoSuspendedInstances != null && !autoSuspendedInstances.isEmpty()) {
                for (Long instanceId : autoSuspendedInstances) {
                    autoSuspendedInstancesFromCache.put(String.valueOf(instanceId), String.valueOf(true));
                }
                APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithUserId("APM_AUTOSUSPENDED_INSTANCES"), autoSuspendedInstancesFromCache);
            }
        } else {
            String str = StringUtils.getAsCSV(autoSuspendedInstancesFromCache.keySet().toArray(), false);
            autoSuspendedInstances = Arrays.asList(StringUtils.getAsLongArrayFromCSV(str));
        }
        return autoSuspendedInstances;
    }
}
