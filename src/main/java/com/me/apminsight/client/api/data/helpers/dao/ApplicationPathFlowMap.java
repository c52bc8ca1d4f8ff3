/*
 * Builds a flow-map graph for one viewed application over a time window, made of application nodes
 * and caller-to-callee links. The constructor loads application info and monitor status, then
 * populateData queries summed call metrics from the app logs store and turns them into NodeData
 * and LinkData inside one FlowMapData. Node lookup goes through appIdVsNode and appNameVsId, and
 * the call-share pass uses both to get from a link's source name back to its node. The passes run
 * in a fixed order: the root node first, then the path rows, then contribution and call share,
 * then the viewed app's direct callers, then async rows, and finally the pruning of nodes that got
 * no metrics.
 */
package com.me.apminsight.client.api.data.helpers.dao;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.client.util.DataLakeClientUtilService;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.FlowMapData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.LinkData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.NodeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Each instance is used once: all the work runs in the constructor, and getMappingDetails then
 * returns the finished graph.
 */
public class ApplicationPathFlowMap {

    private String applicationName;
    private Long applicationId;
    /**
     * The request's window, passed unchanged to every log query, so every figure in the graph
     * covers the same period.
     */
    private Long[] timePair;
    /**
     * One row per callee application, holding a "Value(s)" array of parent apps, each of which
     * holds a "Value(s)" array of path rows with summed metrics.
     */
    private JSONArray mappingData;
    /**
     * One row per caller of the viewed application, with the caller in "parentapp" and the summed
     * metrics on the row itself.
     */
    private JSONArray parentMappingData;
    /**
     * Has the same nested shape as mappingData, but is processed with async nodes and without
     * contribution figures.
     */
    private JSONArray asyncMappingData;
    private FlowMapData graphData = new FlowMapData();
    private String entityType;
    private String applicationIdString;
    /**
     * Caches each base-string-to-id conversion, so a given string is converted only once per
     * instance.
     */
    private Map<String, Long> baseStringVsAppId = new HashMap<>();
    /**
     * Holds only nodes built by createAndAddNode; async nodes are never put here, so any lookup by
     * id finds the non-async node.
     */
    private Map<Long, NodeData> appIdVsNode = new HashMap<>();
    private Map<Long, ApplicationInfo> allAppInfo = new HashMap<>();
    private Map<Long, Integer> appIdVsMonitorStatus = new HashMap<>();
    /**
     * Filled by both node creators; computeResponseTimeContribution uses it to turn a link's
     * source name back into an id.
     */
    private Map<String, Long> appNameVsId = new HashMap<>();
    /**
     * Total response time of the viewed app, set when its root node is built; it is the
     * denominator for every contribution percentage and stays 0.0 until then.
     */
    private Double viewingAppResponseTimeWeight = 0.0;

    /**
     * The viewed application must be present in allAppInfo, because its name is read straight from
     * it. If the monitor status fetch fails, the error is logged and the map stays empty, so every
     * node gets a null status. Any failure in populateData is passed out of the constructor.
     */
    public ApplicationPathFlowMap(RequestInfo requestInfo, Long applicationId, String entityType) throws Exception {
        this.timePair = requestInfo.getTimePair();
        this.applicationId = applicationId;
        this.entityType = entityType;
        // The base-converted id is the parameter for the path and async queries; the parent query
        // takes the numeric id instead.
        applicationIdString = APMInsightUtil.getBaseConvertedApplicationId(applicationId);
        allAppInfo = APMInsightDBUtil.getAllApplicationInfo();
        this.applicationName = allAppInfo.get(applicationId).getApplicationName();
        try {
            appIdVsMonitorStatus = DataLakeClientUtilService.getInstance().getCassStatusForApps();
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting current status for apps ", e);
        }
        populateData();
    }

    /**
     * The root node must be built before processMappingData, because building it sets
     * viewingAppResponseTimeWeight, which the path contributions divide by. Contribution and call
     * share are computed before the parent and async passes, so the links and nodes those later
     * passes add get neither call_percentage nor a contribution.
     */
    public void populateData() throws Exception {
        try {
            getMappingData();
            // A null main result leaves the graph empty, with not even a root node, and the parent
            // and async results are ignored.
            if (mappingData == null) {
                return;
            }
            createAndAddNode(applicationId, true,false);
            processMappingData(false, mappingData);
            computeResponseTimeContribution();
            if (parentMappingData != null) processParentMappingData();
            if (asyncMappingData != null) processMappingData(true,asyncMappingData);
            checkForNoDataNode();
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in populating data", e);
            throw new Exception("Error populating data", e);
        }
    }

    private void getMappingData() throws Exception {
        try {
            Object[] queryParams = new Object[]{"s247metricsapmdata", applicationIdString};
            // An entityType of exactly "PATH" picks the path-level query; any other value picks
            // the transaction-level one.
            String queryKey = entityType.equals("PATH") ? "logs.get.pathmetrics.by.appid" : "logs.get.txn.pathmetrics.by.appid";
            String query = SQLQueryAPI.getSQLString(queryKey, queryParams);
            // All three queries share the same table name, window and "DESC" ordering, so the rows
            // arrive in the order the store returns them.
            mappingData = InsightUtilApi.queryDataFromAppLogs("s247metricsapmdata", timePair, "DESC", query.trim());
            Object[] parentQueryParam = new Object[]{"s247metricsapmdata", applicationId};
            String parentQuery = SQLQueryAPI.getSQLString("logs.get.parent.pathmetrics.by.appid", parentQueryParam);
            parentMappingData = InsightUtilApi.queryDataFromAppLogs("s247metricsapmdata", timePair, "DESC", parentQuery.trim());
            String asyncQuery = SQLQueryAPI.getSQLString("logs.get.async.pathmetrics.by.appid", queryParams);
            asyncMappingData = InsightUtilApi.queryDataFromAppLogs("s247metricsapmdata", timePair, "DESC", asyncQuery.trim());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting mapping data", e);
            throw new Exception("Error getting mapping data", e);
        }
    }

    private void processParentMappingData() throws Exception {
        try {
            // Each row is one application calling the viewed app directly.
            for (Object apps : parentMappingData) {
                JSONObject app = (JSONObject) apps;
                Long parentappId = getApplicationIdFromBaseString((String) app.get("parentapp"));
                // A node built earlier by the path pass is reused and only marked as a parent, so
                // it keeps its place in the graph.
                NodeData parentAppNode = appIdVsNode.get(parentappId) == null ? createAndAddNode(parentappId, false,true) : appIdVsNode.get(parentappId);
                PathAppData parentAppDataObj = (PathAppData) parentAppNode.getData();
                parentAppDataObj.setParent(true);
                // The root's connection count goes up once for each caller row.
                incrementCalls(appIdVsNode.get(applicationId));
                JSONObject parentAppData = (JSONObject) apps;
                Long linkErrorCount = StringUtils.getAsLong(parentAppData.get("sum(errorcount)"));
                // sum(requestcount) counts successes only, so errors are added to get all
                // requests: for example 8 successes and 2 errors give 10.
                Long linkRequestCount = StringUtils.getAsLong(parentAppData.get("sum(requestcount)")) + linkErrorCount;
                Double linkErrorResponseTime = StringUtils.getAsDouble(parentAppData.get("sum(errorresponsetime)"));
                Double linkResponseTime = StringUtils.getAsDouble(parentAppData.get("sum(responsetime)")) + linkErrorResponseTime;
                Double linkSuccessResponseTime = StringUtils.getAsDouble(parentAppData.get("sum(responsetime)"));
                Long linkSuccessRequestCount = StringUtils.getAsLong(parentAppData.get("sum(requestcount)"));
                Map<String, Object> data = new HashMap<>();
                data.put("request_count", linkRequestCount);
                data.put("error_count", linkErrorCount);
                // Total time over all requests: 400 success time plus 100 error time over 10
                // requests gives 50.
                data.put("response_time", (linkResponseTime / linkRequestCount));
                data.put("error_response_time", (linkErrorCount > 0) ? (linkErrorResponseTime / linkErrorCount) : 0.0);
                data.put("total_error_response_time", linkErrorResponseTime);
                data.put("total_success_response_time", linkSuccessResponseTime);
                data.put("total_success_request_count", linkSuccessRequestCount);
                // These calls replace any metrics the path pass set on this node with the figures
                // for this one link, and they give it an empty path list.
                setNodeMetrics(linkRequestCount, linkErrorCount, linkResponseTime, parentAppNode, new ArrayList<>(), linkErrorResponseTime, linkSuccessResponseTime, linkRequestCount - linkErrorCount);
                // The link runs from the caller to the viewed app and is keyed by application
                // names, not ids.
                LinkData link = new LinkData(parentAppNode.getName(), applicationName, data);
                graphData.addLink(link);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in processing parent mapping data", e);
            throw new Exception("Error processing parent mapping data", e);
        }
    }

    /**
     * Walks callee rows, then their parent apps, then each parent's paths. It builds one link per
     * parent app, holding the sums over that parent's paths, and one metric set per callee,
     * holding the sums over all of its parents. isAsync selects async nodes and leaves out
     * contributions.
     */
    private void processMappingData(boolean isAsync, JSONArray mappingData) throws Exception {
        try {
            for (Object apps : mappingData) {
                JSONObject app = (JSONObject) apps;
                Long appId = StringUtils.getAsLong((Object) app.get("applicationid"));
                NodeData appNode;
                if (isAsync) {
                    // Async rows always create a new node, even when the app is already in the
                    // graph.
                    appNode = createAndAddAsyncNode(appId);
                } else {
                    appNode = appIdVsNode.get(appId) == null ? createAndAddNode(appId, false,false) : appIdVsNode.get(appId);
                }
                Long requestCount = 0L;
                Long errorCount = 0L;
                Double responseTime = 0.0;
                Double errResponseTime = 0.0;
                Double successResponseTime = 0.0;
                Long totalSuccessRequestCount = 0L;
                JSONArray parentAppsData = (JSONArray) app.get("Value(s)");
                List<Map<String, Object>> pathMap = new ArrayList<>();
                for (Object parentApps : parentAppsData) {
                    // The callee's connection count goes up once for each parent entry.
                    incrementCalls(appNode);
                    JSONObject parentAppData = (JSONObject) parentApps;
                    Long parentAppId = getApplicationIdFromBaseString((String) parentAppData.get("parentapp"));
                    NodeData parentAppNode = appIdVsNode.get(parentAppId) == null ? createAndAddNode(parentAppId, false,false) : appIdVsNode.get(parentAppId);
                    JSONArray paths = (JSONArray) parentAppData.get("Value(s)");
                    Long linkRequestCount = 0L, linkErrorCount = 0L;
                    Double linkResponseTime = 0.0;
                    Double linkErrorResponseTime = 0.0;
                    Double linkSuccessResponseTime = 0.0;
                    Long linkSuccessRequestCount = 0L;
                    for (Object pathObj : paths) {
                        Map<String, Object> pathData = new HashMap<>();
                        JSONObject path = (JSONObject) pathObj;
                        // A path is a ";"-separated list of base-converted ids. Each id is
                        // resolved, and a node is created for it if it has none, so that its name
                        // can be listed.
                        String[] pathStr = ((String) path.get("path")).split(";");
                        List<Long> appIdsInPath = new ArrayList<>();
                        List<String> appNameInPath = new ArrayList<>();
                        for (String pathApp : pathStr) {
                            Long pathAppId = getApplicationIdFromBaseString(pathApp);
                            appIdsInPath.add(pathAppId);
                            if (appIdVsNode.get(pathAppId) == null) {
                                createAndAddNode(pathAppId, false,false);
                            }
                            appNameInPath.add(appIdVsNode.get(pathAppId).getName());
                        }
                        // The callee is appended after the parsed ids, so both lists always end
                        // with the callee.
                        appIdsInPath.add(appId);
                        appNameInPath.add(appNode.getName());
                        long errCount = StringUtils.getAsLong(path.get("sum(errorcount)"));
                        // As with links, the request count adds errors to successes: 18 successes
                        // and 2 errors give a reqCount of 20.
                        long reqCount = StringUtils.getAsLong(path.get("sum(requestcount)")) + errCount;
                        double errRespTime = StringUtils.getAsDouble(path.get("sum(errorresponsetime)"));
                        double successRespTime = StringUtils.getAsDouble(path.get("sum(responsetime)"));
                        double respTime = StringUtils.getAsDouble(path.get("sum(responsetime)")) + errRespTime;
                        long successRequestCount = StringUtils.getAsLong(path.get("sum(requestcount)"));
                        pathData.put("request_count", reqCount);
                        pathData.put("error_count", errCount);
                        pathData.put("response_time", (respTime / reqCount));
                        pathData.put("error_response_time", (errCount > 0 ? errRespTime / errCount : 0.0));
                        pathData.put("total_error_response_time", errRespTime);
                        pathData.put("total_success_response_time", successRespTime);
                        pathData.put("total_success_request_count", successRequestCount);
                        pathData.put("app_id_in_path", appIdsInPath);
                        pathData.put("app_name_in_path", appNameInPath);
                        // The same id list as app_id_in_path, as a CSV string for display.
                        pathData.put("path", StringUtils.getAsCSV(appIdsInPath, false));
                        pathData.put("total_response_time", respTime);
                        if(!isAsync) {
                            // Share of the root's total time: a path with 500 total over a weight
                            // of 2000 gives 25. The root has only been given a weight when it was
                            // built, so this relies on the order in populateData.
                            pathData.put("response_time_contribution", ((respTime / viewingAppResponseTimeWeight) * 100));
                        }
                        pathMap.add(pathData);
                        // The link totals are the plain sums of its path totals, and they then
                        // roll up into the callee's totals.
                        linkRequestCount += reqCount;
                        linkErrorCount += errCount;
                        linkResponseTime += respTime;
                        linkErrorResponseTime += errRespTime;
                        linkSuccessResponseTime += successRespTime;
                        linkSuccessRequestCount += successRequestCount;
                    }
                    Map<String, Object> data = new HashMap<>();
                    data.put("request_count", linkRequestCount);
                    data.put("error_count", linkErrorCount);
                    data.put("response_time", (linkResponseTime / linkRequestCount));
                    data.put("total_response_time", linkResponseTime);
                    data.put("error_response_time", (linkErrorCount > 0) ? (linkErrorResponseTime / linkErrorCount) : 0.0);
                    data.put("total_error_response_time", linkErrorResponseTime);
                    data.put("total_success_response_time", linkSuccessResponseTime);
                    data.put("total_success_request_count", linkSuccessRequestCount);
                    requestCount += linkRequestCount;
                    errorCount += linkErrorCount;
                    responseTime += linkResponseTime;
                    errResponseTime += linkErrorResponseTime;
                    successResponseTime += linkSuccessResponseTime;
                    totalSuccessRequestCount += linkSuccessRequestCount;
                    // One link per parent entry, from the parent app's node to the callee's node.
                    LinkData link = new LinkData(parentAppNode.getName(), appNode.getName(), data);
                    graphData.addLink(link);
                }
                // Metrics are set once per callee row, after all its parents are summed;
                // setNodeMetrics also derives each path's traffic share from these totals.
                setNodeMetrics(requestCount, errorCount, responseTime, appNode, pathMap, errResponseTime, successResponseTime, totalSuccessRequestCount);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in processing mapping data", e);
            throw new Exception("Error processing mapping data", e);
        }
    }

    /**
     * Builds a node from cached application info. If isRoot, it also loads the viewed app's own
     * totals and sets the weight used by all contributions. The app must be in allAppInfo and have
     * at least one instance.
     */
    private NodeData createAndAddNode(Long appId, boolean isRoot, boolean isParent) throws Exception {
        try {
            ApplicationInfo applicationInfo = allAppInfo.get(appId);
            appNameVsId.put(applicationInfo.getApplicationName(), appId);
            // The agent type comes from the first instance's type, in upper case. The call count
            // starts at 0, and the status is null when the app has no entry in the status map.
            PathAppData appData = new PathAppData(appIdVsMonitorStatus.get(appId), applicationInfo.getInstanceCount(), applicationInfo.getHostCount(), appId, 0, "APPLICATION", isRoot, applicationInfo.getInstances()[0].getiType().getDisplayName().toUpperCase(),isParent);
            NodeData appNode = new NodeData(applicationInfo.getApplicationName(), appData);
            if (isRoot) {
                // Only the first row of the node-data query is used as the root's totals.
                JSONObject appNodedata = (JSONObject) InsightUtilApi.queryDataFromAppLogs("s247metricsapmdata", timePair, "DESC", SQLQueryAPI.getSQLString("logs.get.node.data.by.appid", new Object[]{"s247metricsapmdata", appId})).get(0);
                long errorCount = StringUtils.getAsLong(appNodedata.get("sum(errorcount)"));
                double errResponseTime = StringUtils.getAsLong(appNodedata.get("sum(errorresponsetime)"));
                double successResponseTime = StringUtils.getAsLong(appNodedata.get("sum(responsetime)"));
                long successCount = StringUtils.getAsLong(appNodedata.get("sum(requestcount)"));
                // Successes and errors are combined here the same way as for links, so the root's
                // averages and the path figures compare like with like.
                appData.setMetricData(successCount + errorCount, errorCount, successResponseTime + errResponseTime, errResponseTime, successResponseTime, successCount);
                // Average times count gives back the total response time: a total of 2000 over 40
                // requests gives an average of 50, and the weight is 50 × 40 = 2000.
                viewingAppResponseTimeWeight = appData.getResponseTime() * appData.getRequestCount();
            }
            graphData.addNode(appNode);
            // Registering the node here lets later rows and paths reuse it instead of creating a
            // duplicate.
            appIdVsNode.put(appId, appNode);
            return appNode;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in creating and adding node", e);
            throw new Exception("Error creating and adding node", e);
        }
    }

    /**
     * Builds an async-flagged node and adds it to the graph without putting it in appIdVsNode, so
     * each call adds a further node. It still updates appNameVsId with the same id.
     */
    private NodeData createAndAddAsyncNode(Long appId) throws Exception {
        try {
            ApplicationInfo applicationInfo = allAppInfo.get(appId);
            appNameVsId.put(applicationInfo.getApplicationName(), appId);
            PathAppData appData = new PathAppData(appIdVsMonitorStatus.get(appId), applicationInfo.getInstanceCount(), applicationInfo.getHostCount(), appId, 0, "APPLICATION", false, applicationInfo.getInstances()[0].getiType().getDisplayName().toUpperCase(),false,true);
            NodeData appNode = new NodeData(applicationInfo.getApplicationName(), appData);
            graphData.addNode(appNode);
            return appNode;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in creating and adding node", e);
            throw new Exception("Error creating and adding node", e);
        }
    }

    /**
     * Raises the connection count that the node's data keeps; callers choose which node gets the
     * count.
     */
    private void incrementCalls(NodeData node) {
        PathAppData appData = (PathAppData) node.getData();
        appData.incrementConnections();
    }

    public FlowMapData getMappingDetails() {
        return graphData;
    }

    /**
     * Caches the conversion so that repeated ids across rows and paths are converted only once.
     */
    private Long getApplicationIdFromBaseString(String applicationIdString) {
        if (baseStringVsAppId.containsKey(applicationIdString)) {
            return baseStringVsAppId.get(applicationIdString);
        } else {
            Long applicationId = APMInsightUtil.getApplicationIdFromBaseString(applicationIdString);
            baseStringVsAppId.put(applicationIdString, applicationId);
            return applicationId;
        }
    }

    /**
     * Sets each ordinary node's share of the root's total response time, then gives each link
     * current at call time a call count per source request. Errors on single nodes are logged and
     * skipped, but errors in the link loop are not caught here.
     */
    private void computeResponseTimeContribution() {
        for (NodeData node : graphData.getNodes()) {
            try {
                PathAppData appData = (PathAppData) node.getData();
                // Root and parent nodes are skipped, so they keep a null contribution.
                if (appData.getParent() || appData.getRoot())
                    continue;
                // For a node with an average of 25 over 20 requests against a weight of 2000: 500
                // / 2000 × 100 = 25.
                Double responseTimeContribution = StringUtils.getAsDouble(appData.getResponseTime()*appData.getRequestCount()/viewingAppResponseTimeWeight) * 100;
                appData.setResponseTimeContribution(responseTimeContribution);
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while computing response time contribution of node " + node.getName(), e);
            }
        }
        for (LinkData link : graphData.getLinks()) {
            Map data = (Map) link.getData();
            // The source name is mapped back to an id through appNameVsId, and that id to its node
            // through appIdVsNode.
            Long parentRequestCount = ((PathAppData) appIdVsNode.get(appNameVsId.get(link.getSource())).getData()).getRequestCount();
            // For a link of 50 requests whose source node saw 200 requests, calls is 0.25 and
            // call_percentage is 25.
            double callsPerRequest = StringUtils.getAsLong(data.get("request_count")) / (double) parentRequestCount;
            data.put("call_percentage", callsPerRequest * 100);
            data.put("calls",callsPerRequest);
        }
    }

    /**
     * Picks out nodes other than root and parent ones that never received any request count, and
     * passes each to the graph's checkAndRemoveNodeWithoutLinks.
     */
    private void checkForNoDataNode() {
        // The nodes are collected first and handed to the graph only after the loop over
        // getNodes() has ended.
        List<NodeData> nodesToRemove = new ArrayList<>();
        for (NodeData node : graphData.getNodes()) {
            try {
                PathAppData appData = (PathAppData) node.getData();
                if (appData.getParent() || appData.getRoot())
                    continue;
                if (appData.hasNoMetrics()){
                    nodesToRemove.add(node);
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while computing response time contribution of node " + node.getName(), e);
            }
        }
        for(NodeData nodeToRemove : nodesToRemove) {
            graphData.checkAndRemoveNodeWithoutLinks(nodeToRemove);
        }
    }

    /**
     * Stores the totals on the node and gives each path a traffic share of the node's requests: a
     * path with 30 of 120 requests gets 25.
     */
    private void setNodeMetrics(Long requestCount, Long errorCount, Double responseTime, NodeData appNode, List<Map<String, Object>> path, Double errRespTime, Double successResponseTime, Long totalSuccessRequestCount) {
        PathAppData appData = (PathAppData) appNode.getData();
        appData.setMetricData(requestCount, errorCount, responseTime, errRespTime, successResponseTime, totalSuccessRequestCount);
        for(Map<String, Object> pathData : path) {
            double traffic = StringUtils.getAsDouble(StringUtils.getAsLong(pathData.get("request_count")) / (double) requestCount) * 100;
            pathData.put("traffic", traffic);
        }
        // setPath appends, so a node whose metrics are set more than once collects the paths from
        // every call.
        appData.setPath(path);
    }

}
