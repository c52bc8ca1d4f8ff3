/*
 * Builds flow-map graph data for monitored applications and answers related queries about
 * application paths, traces and connected hosts. constructApplicationNodes picks applications from
 * the request's filter, a default group or the user's full set, then passes each one to a
 * constructComponentNodes overload. One overload reads component metrics from the raw-data
 * database and the other reads log-derived JSON; both add application nodes, component nodes and
 * links to one shared FlowMapData. A name-keyed component map is shared across those calls, so a
 * host:port reached by several applications becomes one node whose counts accumulate. The other
 * static methods build an instance-to-component map over recent data, split transaction metrics by
 * the path of applications they passed through, and fetch traces for one such path.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.logs.client.util.DataLakeClientUtilService;
import com.calvodex.logs.server.util.DataLakeCommonUtil;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.AppData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.CompData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.FlowMapData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.NodeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holder of static methods; each call works only on its arguments and on data fetched during that
 * call.
 */
public class ApplicationFlowMapHelper 
{
    /**
     * Keys read from the request's filter JSON; the STATUS_FREQUENCY key holds a comma-separated
     * status list such as "Trouble,Critical".
     */
    public static final String APP_GROUP = "app_group", MONITOR_PREFIX = "monitor_prefix", MONITOR_ID = "monitor_id", TAG = "tag", COMPONENT = "component", STATUS_FREQUENCY = "status";


    /**
     * Returns a JSON object holding "graph_data" from FlowMapData and, when the default filter was
     * requested, a "default_filter" object saying which group or status selection was applied.
     * Applications are chosen from an explicit filter, from the default group, or from all
     * applications the user may see. Every branch limits the result to the user's permitted
     * application ids.
     */
    public static JSONObject constructApplicationNodes (RequestInfo requestInfo) {
        new DataLakeCommonUtil();
        JSONObject fMJsonData = new JSONObject();
        JSONObject filterOption = (JSONObject) requestInfo.getCustom("filter_json");
        List<Long> filteredAppIds = new ArrayList<Long>();
        List<Long> userSpecificAppIds = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.APPLICATION.getName());
        Map<Long, ApplicationInfo> appInfoMap = new HashMap<>();
        FlowMapData fMData = new FlowMapData();
        Map<String, NodeData> componentsMap = new HashMap<String, NodeData>();
        Boolean isLogs = (Boolean) requestInfo.getCustom("log");
        Boolean isDefaultFilter = (Boolean) requestInfo.getCustom("default_filter");
        Boolean isDtCalls = (Boolean) requestInfo.getCustom("isDtCalls");
        Boolean isNewFormat = (Boolean) requestInfo.getCustom("newFormat");
        JSONObject componentsData = null;
        // -1 means no application group; it changes only for a group filter on a log-based map or
        // for the default group, and it is sent in the log metadata and echoed in the default
        // filter.
        Long groupId = -1L;

        if (!filterOption.isEmpty()) {

            // A filter holding only a component name keeps every permitted application; the name
            // then limits which components get nodes, not which applications appear.
            if (filterOption.size() == 1 && filterOption.containsKey(COMPONENT)) {
                appInfoMap = InsightUtilApi.getAllApplicationInfo(userSpecificAppIds);
            } else {
                // The group id is recorded only for log-based maps, where it travels in the
                // metadata; the app ids themselves come from the filter either way.
                if (isLogs) {
                    if(filterOption.containsKey(APP_GROUP)) {
                        groupId = Long.parseLong(filterOption.get(APP_GROUP).toString());
                    }
                }
                filteredAppIds = InsightUtilApi.getFilteredAppIdForFlowMap(filterOption);
                // Keeps only those filtered ids that are also in the user's permitted list.
                appInfoMap = InsightUtilApi.getAllApplicationInfo(filteredAppIds.stream().filter(id -> userSpecificAppIds.contains(id)).collect(Collectors.toList()));
            }

        } else if(isDefaultFilter) {

            // Picks the group with the most monitors; -1 means none was found, and then all
            // permitted applications are shown.
            groupId = InsightUtilApi.getMonitorGrpIdForFlowMapBasedOnMaxCount();
            if(groupId != -1) {
                Long finalGroupId = groupId;
                filteredAppIds = InsightUtilApi.getFilteredAppIdForFlowMap(new JSONObject() {{
                    put(APP_GROUP, finalGroupId);
                }});
                // Groups of fewer than 150 applications are shown in full: 149 passes, while 150
                // drops to the status filter below and resets groupId to -1, so the response
                // reports the status filter instead of the group.
                if(filteredAppIds.size() < 150) {
                    appInfoMap = InsightUtilApi.getAllApplicationInfo(filteredAppIds.stream().filter(id -> userSpecificAppIds.contains(id)).collect(Collectors.toList()));
                } else {
                    // Group too large: fall back to apps in trouble or critical state
                    groupId = -1L;
                    filteredAppIds = InsightUtilApi.getFilteredAppIdForFlowMap(new JSONObject() {{
                        put(STATUS_FREQUENCY, "Trouble,Critical");
                    }});
                    appInfoMap = InsightUtilApi.getAllApplicationInfo(filteredAppIds.stream().filter(id -> userSpecificAppIds.contains(id)).collect(Collectors.toList()));
                }
            } else {
                appInfoMap = InsightUtilApi.getAllApplicationInfo(userSpecificAppIds);
            }

        }
        else {
            appInfoMap = InsightUtilApi.getAllApplicationInfo(userSpecificAppIds);
        }

        // Read after selection because it applies in every branch; null means no component filter.
        String componentNameFilter = filterOption.containsKey(COMPONENT) ? filterOption.get(COMPONENT).toString() : null;

        // If this fetch fails, componentsData stays null. The log-based overload still adds each
        // application node before it fails on that data, so the map shows the applications without
        // components.
        if (isLogs) {
            try {
                HashMap<String,String> metaData = new HashMap<String,String>();
                metaData.put("groupId",groupId.toString());
                metaData.put("isDtCalls",isDtCalls.toString());
                // The application map is passed only when a filter produced app ids; in the
                // unfiltered and component-only cases filteredAppIds stays empty and null is
                // passed instead.
                componentsData = DataLakeClientUtilService.getInstance().getComponentsDataForFlowmap(filteredAppIds.size() > 0 ? appInfoMap : null, componentNameFilter, requestInfo,metaData);
            } catch (APMException e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in processing flowmap data from logs ", e);
            }
        }
        JSONObject finalComponentsData = componentsData;

        new ArrayList<>(appInfoMap.keySet());
        // Current status per application id; it stays empty when the lookup fails, and every
        // AppData then gets a null status.
        Map<Long, Integer> cassMonitorStatus = new HashMap<>();
        try {
            cassMonitorStatus = DataLakeClientUtilService.getInstance().getCassStatusForApps();
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting current status for apps ", e);
        }
        for (Map.Entry<Long, ApplicationInfo> entry : appInfoMap.entrySet()) {
            Long appId = entry.getKey();
            ApplicationInfo applicationInfo = entry.getValue();
            // The last argument is 0 for applications chosen here, while applications reached only
            // through distributed calls get 1 in constructComponentNodes.
            AppData appData = new AppData(cassMonitorStatus.get(appId), applicationInfo.getInstanceCount(), applicationInfo.getHostCount(), appId, 0);
            NodeData node = new NodeData(applicationInfo.getApplicationName(), appData, "Application", true);
            // The chosen variant adds this node to fMData before reading component data, so the
            // application appears even when that data is empty or its read fails later.
            if (isLogs) {
                constructComponentNodes(node, requestInfo, componentNameFilter, fMData, componentsMap, finalComponentsData, appInfoMap, cassMonitorStatus);
            } else {
                constructComponentNodes(node, requestInfo, componentNameFilter, fMData, componentsMap, appInfoMap, cassMonitorStatus);
            }
        }

        // Reports the applied default: the chosen group id, or -1 together with the
        // Trouble,Critical status list.
        if(isDefaultFilter) {
            JSONObject filterJson = new JSONObject();
            filterJson.put("group_id", groupId);
            if(groupId == -1) {
                filterJson.put("status", "Trouble,Critical");
            }
            fMJsonData.put("default_filter", filterJson);
        }
        fMJsonData.put("graph_data" ,fMData.toJSONFFM(isNewFormat));
        return fMJsonData;
    }

    /**
     * Database variant: queries the component-details table for this application over the
     * request's time pair and turns each external-component row into either an
     * application-to-application link or a component node. Rows are read by position: [0]
     * component id, [1] response time, [2] request count, [4] error count. A failure is logged
     * with the application name, and the graph keeps whatever was added before it.
     */
    public static void constructComponentNodes(NodeData sourceNode,
                                               RequestInfo reqInfo,
                                               String componentNameFilter,
                                               FlowMapData fMData,
                                               Map<String, NodeData> componentsMap,
                                               Map<Long, ApplicationInfo> appInfoMap,
                                               Map<Long, Integer> cassMonitorStatus) 
    {
        try {
            Long appId = ((AppData)sourceNode.getData()).getAppId();
            Long[] timePair = reqInfo.getTimePair();
            Boolean isDtCalls = (Boolean) reqInfo.getCustom("isDtCalls");
            PartitionContext context = new PartitionContext(appId);
            context.setDataTableType(APMDataTableType.COMPONENTDETAILS_DATA);
            context.setDataType(DataType.RAW);
            APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context,timePair);
            // Added before the query, so the application appears even if the query throws or
            // returns no rows.
            fMData.addNode(sourceNode);
            // The named query receives the window length in minutes, a null, and the start and end
            // of the time pair.
            String query = qC.constructQuery("get.comp.flow.metrics", context, new Object[]{reqInfo.getTimeWindow().getTimeIntervalInMinutes(),null,timePair[0],timePair[1]});
            List<Object[]> metrics = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            TimeWindow timeWindow = reqInfo.getTimeWindow();

            // Fixed windows use their own length in minutes, while a selected day or a custom
            // range derives the length from the time pair; this value divides totals into
            // throughput when a shared component node is updated.
            int timeInterval = (!(timeWindow.equals(TimeWindow.SELECTED_DAY)) && !(timeWindow.equals(TimeWindow.CUSTOM_RANGE))) ? (timeWindow.getTimeIntervalInMinutes()) : (timeWindow.getTimeIntervalInMinutes(timePair));

            if(!metrics.isEmpty()) {
                // Maps component id to serialized ComponentInfo for this application; an id
                // missing from this map gives null and the row is skipped by the check below.
                Map<String, String> compInfoMap = APMInsightDBUtil.getAllComponentsInfoByApp(appId, "APPLICATION_COMP_LIST_ID_VS_OBJECT");
                for (Object[] eachMetric : metrics) {
                    Long compId = StringUtils.getAsLong(eachMetric[0]);
                    ComponentInfo compInfo = (ComponentInfo) JSONConverter.getDataAsObject(compInfoMap.get(String.valueOf(compId)),ComponentInfo.class);
                    // Only external components become nodes or links; every other row is ignored.
                    if(compInfo != null && compInfo.isExtComponent()) {
                        if(componentNameFilter == null || compInfo.getComponentName().equals(componentNameFilter)) {
                            String compType = compInfo.getComponentName();
                            String compName = null;
                            boolean isRoot = false;
                            // A mapped instance id above zero marks a call into another monitored
                            // application rather than a call to an external host.
                            Boolean isDistributedCall = compInfo.getMappedInstanceId() > 0;
                            if(isDistributedCall) {
                                ApplicationInfo insAppInfo = APMInsightDBUtil.getApplicationInfoForInsId(compInfo.getMappedInstanceId());
                                if(insAppInfo != null) {
                                    Long dtAppId = insAppInfo.getApplicationId();
                                    // A target outside the selection is added here as an extra
                                    // node so the link has an end; a selected target is added when
                                    // its own turn comes in the caller's loop.
                                    if(!appInfoMap.containsKey(dtAppId)) {
                                        AppData appData = new AppData(cassMonitorStatus.get(dtAppId), insAppInfo.getInstanceCount(), insAppInfo.getHostCount(), dtAppId, 1);
                                        NodeData node = new NodeData(insAppInfo.getApplicationName(), appData, "Application", true);
                                        fMData.addNode(node);
                                    }
                                    ((AppData)sourceNode.getData()).incrementConnections();
                                    // The lookup can miss when the target is a selected
                                    // application whose turn has not come yet, so the null check
                                    // guards the increment.
                                    NodeData targetNode = fMData.getNodeByName(insAppInfo.getApplicationName());
                                    if(targetNode != null) {
                                        ((AppData)targetNode.getData()).incrementConnections();
                                    }
                                    // Application-to-application links carry the row's response
                                    // time; component links below get an empty JSON object.
                                    fMData.addLinkFFM(sourceNode.getName(), insAppInfo.getApplicationName(),new JSONObject(){{put("responseTime", StringUtils.getAsLong(eachMetric[1]));}});
                                }
                                // Distributed calls never become component nodes; they stop here
                                // with only the application link.
                                continue;
                            } 
                            else if(isDtCalls){continue;}
                            else {
                                // With isDtCalls set, the branch above skips every non-distributed
                                // component, so only application links are drawn. Otherwise the
                                // node name is the decrypted host plus the port when that is
                                // positive: host db1 with port 5432 gives db1:5432, and port 0
                                // gives db1.
                                compName = InsightUtilApi.getDecryptedValue(appId, compInfo.getHost());
                                // An empty host name returns from the whole method, so any later
                                // rows for this application are not processed.
                                if(StringUtils.isEmptyString(compName)) {return;}
                                if(compInfo.getPort() > 0) {compName += ":" + compInfo.getPort();}
                            }
                            fMData.addLinkFFM(sourceNode.getName(), compName ,new JSONObject());
                            JSONObject linkedParentData = new JSONObject();
                            // Records the calling application's name, the component id and the
                            // application id, so a shared node lists every caller.
                            linkedParentData.put("name",sourceNode.getName());
                            linkedParentData.put("comp_id",compInfo.getComponentId());
                            linkedParentData.put("id",appId);
                            // Component nodes are keyed by name across all applications. A
                            // host:port seen again gains another parent entry and adds to its
                            // request, response-time and error totals, and then throughput and
                            // average response time are recomputed from those totals.
                            if(componentsMap.containsKey(compName)) {
                                CompData compData =  (CompData) componentsMap.get(compName).getData();
                                compData.addParent(linkedParentData);
                                compData.addRequestCountValue(StringUtils.getAsLong(eachMetric[2]));
                                compData.addResponseTimeValue(StringUtils.getAsLong(eachMetric[1]));
                                compData.addErrorCountValue(StringUtils.getAsLong(eachMetric[4]));
                                compData.setThroughtPutValue(timeInterval);
                                compData.setAvgrtValue();
                            } else {
                                // On the first sighting, CompData is built straight from the
                                // metrics row.
                                CompData compData = new CompData(eachMetric);
                                compData.addParent(linkedParentData);
                                NodeData compNode = new NodeData(compName, compData, compType, isRoot);
                                fMData.addNode(compNode);
                                componentsMap.put(compName, compNode);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in processing component details of application - " + sourceNode.getName(), e);
        }
    }
    /**
     * Log variant, with the same node and link rules as the database variant. Its rows come from
     * componentsData under widgetData, keyed by the application id as a string; each entry holds a
     * table_data list of maps with Component Id, response_time, component_count and error_count.
     * Each row has its own try block, so one bad row is logged and skipped while the rest
     * continue.
     */
    public static void constructComponentNodes(NodeData sourceNode,
                                               RequestInfo reqInfo,
                                               String componentNameFilter,
                                               FlowMapData fMData,
                                               Map<String, NodeData> componentsMap,
                                               JSONObject componentsData,
                                               Map<Long, ApplicationInfo> appInfoMap,
                                               Map<Long, Integer> cassMonitorStatus) 
    {
        try {
            Long appId = ((AppData)sourceNode.getData()).getAppId();
            Long[] timePair = reqInfo.getTimePair();
            fMData.addNode(sourceNode);
            // Throws if componentsData is null or lacks widgetData; the outer catch logs this
            // after the source node has already been added.
            JSONObject json = (JSONObject) (((JSONObject) componentsData.get("widgetData")).get(appId.toString()));
            Boolean isDtCalls = (Boolean) reqInfo.getCustom("isDtCalls");
            // No entry for this application means it has no log-derived components, and its node
            // stays without links.
            if(json == null) {return;}
            List<JSONObject> eachApp = (List<JSONObject>) json.get("table_data");

            if(!eachApp.isEmpty()) {
                Map<String, String> compInfoMap = APMInsightDBUtil.getAllComponentsInfoByApp(appId, "APPLICATION_COMP_LIST_ID_VS_OBJECT");
                TimeWindow timeWindow = reqInfo.getTimeWindow();

                int timeInterval = (!(timeWindow.equals(TimeWindow.SELECTED_DAY)) && !(timeWindow.equals(TimeWindow.CUSTOM_RANGE))) ? (timeWindow.getTimeIntervalInMinutes()) : (timeWindow.getTimeIntervalInMinutes(timePair));

                for (JSONObject eachMetric : eachApp) {
                    // Per-row guard: a row whose values fail to cast or parse is logged without
                    // its stack trace, and the loop moves on to the next row.
                    try {
                        Long compId = StringUtils.getAsLong((String) eachMetric.get("Component Id"));
                        ComponentInfo compInfo = (ComponentInfo) JSONConverter.getDataAsObject(compInfoMap.get(String.valueOf(compId)),ComponentInfo.class);
                        if(compInfo != null && compInfo.isExtComponent()) {
                            if(componentNameFilter == null || compInfo.getComponentName().equals(componentNameFilter)) {
                                String compType = compInfo.getComponentName();
                                String compName = null;
                                boolean isRoot = false;
                                boolean isDistributedCall = compInfo.getMappedInstanceId() > 0;
                                if(isDistributedCall) {
                                    ApplicationInfo insAppInfo = APMInsightDBUtil.getApplicationInfoForInsId(compInfo.getMappedInstanceId());
                                    if(insAppInfo != null) {
                                        Long dtAppId = insAppInfo.getApplicationId();
                                        if(!appInfoMap.containsKey(dtAppId)) {
                                            AppData appData = new AppData(cassMonitorStatus.get(dtAppId), insAppInfo.getInstanceCount(), insAppInfo.getHostCount(), dtAppId, 1);
                                            NodeData node = new NodeData(insAppInfo.getApplicationName(), appData, "Application", true);
                                            fMData.addNode(node);
                                        }
                                        ((AppData)sourceNode.getData()).incrementConnections();
                                        NodeData targetNode = fMData.getNodeByName(insAppInfo.getApplicationName());
                                        if(targetNode != null) {
                                            ((AppData)targetNode.getData()).incrementConnections();
                                        }
                                        fMData.addLinkFFM(sourceNode.getName(), insAppInfo.getApplicationName(),new JSONObject(){{put("responseTime", StringUtils.getAsLong(eachMetric.get("response_time")));}});
                                    }
                                    continue;
                                } 
                                else if(isDtCalls){continue;}
                                else {
                                    compName = InsightUtilApi.getDecryptedValue(appId, compInfo.getHost());
                                    // As in the database variant, an empty host name ends the
                                    // whole method and skips the remaining rows.
                                    if(StringUtils.isEmptyString(compName)) {return;}
                                    if(compInfo.getPort() > 0) {compName += ":" + compInfo.getPort();}
                                }
                                fMData.addLinkFFM(sourceNode.getName(), compName ,new JSONObject());
                                JSONObject linkedParentData = new JSONObject();
                                linkedParentData.put("name",sourceNode.getName());
                                linkedParentData.put("comp_id",compInfo.getComponentId());
                                linkedParentData.put("id",appId);
                                // Updates the shared node as the database variant does, but reads
                                // the values by key instead of by position.
                                if(componentsMap.containsKey(compName)) {
                                    CompData compData =  (CompData) componentsMap.get(compName).getData();
                                    compData.addParent(linkedParentData);
                                    compData.addRequestCountValue(StringUtils.getAsLong(eachMetric.get("component_count")));
                                    compData.addResponseTimeValue(StringUtils.getAsLong(eachMetric.get("response_time")));
                                    compData.addErrorCountValue(StringUtils.getAsLong(eachMetric.get("error_count")));
                                    compData.setThroughtPutValue(timeInterval);
                                    compData.setAvgrtValue();
                                } else {
                                    // Same layout as a metrics row: [1] response time, [2] count, [3] throughput, [4] errors
                                    Object[] tempArr = new Object[5];
                                    tempArr[1] = eachMetric.get("response_time");
                                    tempArr[2] = eachMetric.get("component_count");
                                    // Throughput counts successes plus errors per minute of the
                                    // window: component_count 90.0 and error_count 10.0 over a
                                    // 50-minute interval give 2.0, which is stored as "2.00". The
                                    // Double casts require the log data to hold these counts as
                                    // doubles; any other type fails only this row.
                                    Double throughPut = ((((Double) eachMetric.get("component_count")) + ((Double) eachMetric.get("error_count"))) / timeInterval);
                                    tempArr[3] = String.format("%.2f", throughPut);
                                    tempArr[4] = eachMetric.get("error_count");
                                    // Index 0 of the array is left unset.
                                    CompData compData = new CompData(tempArr);
                                    compData.addParent(linkedParentData);
                                    NodeData compNode = new NodeData(compName, compData, compType, isRoot);
                                    fMData.addNode(compNode);
                                    componentsMap.put(compName, compNode);
                                }
                            }
                        }
                    } catch (Exception e) {
                        APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in processing component details of eachmetric - " + eachMetric);
                    }
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in processing component details of application - " + sourceNode.getName(), e.getMessage());
        }
    }


    /**
     * Uses every active application and the last 30 minutes, with the HTTP flag false; any failure
     * gives an empty map.
     */
    public static Map<Long, Map<Long, Map<String, Object>>> getComponentsDataForInstance() {
        try {
            List<Long> applicationIds = InsightUtilApi.getResourceIdsAsListForTypes(new String[]{ResourceType.APPLICATION.getName()},APMInsightConstants.ACTIVE_MONITORS);
            Long[] timeWindow = {System.currentTimeMillis()-(30L * com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Minute.getValue()),System.currentTimeMillis()};
            return getComponentsDataForInstance(applicationIds, timeWindow,false);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while getting getComponentsDataForInstance", e);
        }
        return new HashMap<>();
    }

    /**
     * Same as the no-argument form, but the caller decides whether HTTP components are included.
     */
    public static Map<Long, Map<Long, Map<String, Object>>> getComponentsDataForInstance(boolean isHttpRequired) {
        try {
            List<Long> applicationIds = InsightUtilApi.getResourceIdsAsListForTypes(new String[]{ResourceType.APPLICATION.getName()},APMInsightConstants.ACTIVE_MONITORS);
            Long[] timeWindow = {System.currentTimeMillis()-(30L * com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Minute.getValue()),System.currentTimeMillis()};
            return getComponentsDataForInstance(applicationIds, timeWindow,isHttpRequired);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while getting getComponentsDataForInstance", e);
        }
        return new HashMap<>();
    }

    /**
     * Covers a caller-chosen list of applications over the last 30 minutes.
     */
    public static Map<Long, Map<Long, Map<String, Object>>> getComponentsDataForInstance(List<Long> applicationIds, boolean isHttpRequired) {
        try {
            Long[] timeWindow = {System.currentTimeMillis()-(30L * com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Minute.getValue()),System.currentTimeMillis()};
            return getComponentsDataForInstance(applicationIds, timeWindow,isHttpRequired);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while getting getComponentsDataForInstance", e);
        }
        return new HashMap<>();
    }

    /**
     * Builds a map from application id to instance id to a map of instance_name, ip and
     * components, where components maps each component name to the set of host:port strings that
     * instance called. Returns null when applicationIds is empty, and the public wrappers pass
     * that null through. An exception partway through is logged, and the applications finished so
     * far are returned.
     */
    private static Map<Long, Map<Long, Map<String, Object>>> getComponentsDataForInstance(List<Long> applicationIds, Long[] timeWindow, boolean isHttpRequired) {
        Map<Long, Map<Long, Map<String, Object>>> applicationLevel = null;
        try {
            RequestInfo requestInfo = new RequestInfo();
            requestInfo.setResourceType(ResourceType.COMPONENT);
            if(applicationIds.size()>0) {
                Map<Long, ApplicationInfo> allApplicationInfo = APMInsightDBUtil.getAllApplicationInfo(applicationIds);
                // Component rows, partition contexts and partition tables are fetched once for all
                // applications, so the loop below only reads from them.
                Map componentIdVsComponentInfo = APMInsightDBUtil.getAllComponentsForApplicationIds(applicationIds,isHttpRequired);
                List<PartitionContext> partContexts = BaseDataHelper.getAllPartitionContexts(requestInfo,applicationIds, timeWindow);
                Map<Long, List<String>> allPartitionInfo =  DefaultPartitionHandler.getPartitionTablesForAllApps(applicationIds, partContexts, timeWindow[0], timeWindow[1]);

                DataTableType dtType = APMDataTableType.COMPONENTDETAILS_DATA;

                applicationLevel = new HashMap<>();
                for (Long appId : applicationIds) {

                    // Maps each instance id to the component ids it reported in the window, read
                    // from this application's component-details partitions.
                    Map<Long, List<Long>> instanceVsComponentsList = APMInsightDBUtil.getInstanceVsComponentsList(timeWindow, allPartitionInfo, dtType, appId);

                    Map<Long, Map<String, Object>> instanceLevel = new HashMap<>();

                    ApplicationInfo applicationInfo = allApplicationInfo.get(appId);

                    for (Map.Entry<Long, List<Long>> instanceVsComponentList : instanceVsComponentsList.entrySet()) {

                        Long instanceId = instanceVsComponentList.getKey();
                        // A null applicationInfo throws here and ends the whole build through the
                        // outer catch.
                        InstanceInfo instanceInfo = applicationInfo.getInstanceInfoById(instanceId);

                        Map<String, Object> componentsLevel = new HashMap<>();

                        Map<String, Set<String>> componentsVsIPList = new HashMap<>();

                        for (Long componentId : instanceVsComponentList.getValue()) {

                            // Row layout used below: [1] component name, [2] encrypted host, [3]
                            // port; component ids with no row are skipped.
                            Object[] componentInfo = (Object[]) componentIdVsComponentInfo.get(componentId);

                            if (componentInfo != null) {
                                String hostName = InsightUtilApi.getDecryptedValue(appId, componentInfo[2].toString());
                                // Unlike the flow map, this always appends the port, so a port of
                                // 0 gives host:0.
                                String componentHostName = hostName + ":" + componentInfo[3].toString();
                                String componentName = componentInfo[1].toString();
                                // The set removes repeats: two component ids with the same name
                                // that both resolve to db1:5432 give one entry.
                                if (componentsVsIPList.containsKey(componentName)) {
                                    componentsVsIPList.get(componentName).add(componentHostName);
                                } else {
                                    componentsVsIPList.put(componentName, new HashSet<String>() {
                                        {
                                            add(componentHostName);
                                        }
                                    });
                                }
                            }
                        }

                        componentsLevel.put("instance_name", instanceInfo.getInstanceName());
                        componentsLevel.put("ip", instanceInfo.getIPAddress());
                        componentsLevel.put("components", componentsVsIPList);
                        instanceLevel.put(instanceId, componentsLevel);
                    }
                    applicationLevel.put(appId, instanceLevel);
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "error while getting component data :"+e.getMessage());
        }
        return applicationLevel;
    }

    /**
     * Runs two log queries for the request's application, one for synchronous and one for
     * asynchronous transaction metrics grouped by path, both sorted newest first. Their results
     * are flattened into one array of path entries, with synchronous entries first and each
     * transaction flagged with is_async. Exceptions from building or running the queries reach the
     * caller.
     */
    public static JSONArray getTxnWithPathSplitUp(RequestInfo requestInfo) throws Exception {
        Object queryParams[] = {"s247metricsapmdata",APMInsightUtil.getBaseConvertedApplicationId(requestInfo.getApplicationId())};
        String query = SQLQueryAPI.getSQLString("logs.get.txnmetrics.by.path.for.appid",queryParams);
        String asyncQuery = SQLQueryAPI.getSQLString("logs.get.async.txnmetrics.by.path.for.appid",queryParams);

        JSONArray result = InsightUtilApi.queryDataFromAppLogs("s247metricsapmdata",requestInfo.getTimePair(),"DESC",query.trim());
        JSONArray asyncTxns = InsightUtilApi.queryDataFromAppLogs("s247metricsapmdata",requestInfo.getTimePair(),"DESC",asyncQuery.trim());

        // All applications are loaded because a path can name applications outside the request.
        Map<Long, ApplicationInfo> appIdVsInfo = APMInsightDBUtil.getAllApplicationInfo();
        JSONArray txnSplit = new JSONArray();
        if(result != null && result.size()>0) {
            getTxnSplitData(result,appIdVsInfo,txnSplit,false);
        }

        if(asyncTxns != null && asyncTxns.size() > 0) {
            getTxnSplitData(asyncTxns,appIdVsInfo,txnSplit,true);

        }

        return txnSplit;
    }

    /**
     * Each result row holds an applicationid and a Value(s) list of paths. Each path holds a
     * ;-separated string of base-form app ids and its own Value(s) list of per-transaction sums.
     * Each path becomes one entry with app ids and names in path order, the row's own application
     * last, and a list of transaction maps; an app id missing from appIdVsInfo throws and stops
     * processing.
     */
    private static void getTxnSplitData(JSONArray result, Map<Long, ApplicationInfo> appIdVsInfo, JSONArray txnSplit, boolean isAsync) {
        for (int i = 0; i < result.size(); i++) {
            JSONObject appJsonObject = (JSONObject) result.get(i);
            Long applicationId = StringUtils.getAsLong(appJsonObject.get("applicationid"));
            JSONArray pathValues = (JSONArray)appJsonObject.get("Value(s)");
            String baseAppName = appIdVsInfo.get(applicationId).getApplicationName();
            for (int pitr = 0; pitr < pathValues.size(); pitr++) {
                JSONObject jsonObject = (JSONObject)pathValues.get(pitr);

                JSONObject txnSplitData = new JSONObject();
                String[] paths = String.valueOf(jsonObject.get("path")).split(";");
                ArrayList<Long>  appPath = new ArrayList<>();
                ArrayList<String>  appPathName = new ArrayList<>();
                for (String path : paths) {
                    long appId = APMInsightUtil.getApplicationIdFromBaseString(path);
                    appPath.add(appId);
                    appPathName.add(appIdVsInfo.get(appId).getApplicationName());
                }
                // Putting the row's application last matches getTracesForPath, which treats the
                // final comma-separated id as the application and the earlier ids as the path.
                appPath.add(applicationId);
                appPathName.add(baseAppName);

                txnSplitData.put("app_id_in_path",appPath);
                txnSplitData.put("app_name_in_path",appPathName);
                txnSplitData.put("path",StringUtils.getAsCSV(appPath, false));
                JSONArray values = (JSONArray) jsonObject.get("Value(s)");
                ArrayList<Map> txns = new ArrayList<Map>();
                for (int j = 0; j < values.size(); j++) {
                    JSONObject value = (JSONObject)values.get(j);
                    String txnName = String.valueOf(value.get("entityname"));
                    Long errorCount = StringUtils.getAsLong(value.get("sum(errorcount)"));
                    Long successCount = StringUtils.getAsLong(value.get("sum(requestcount)"));
                    Long successResponseTime = StringUtils.getAsLong(value.get("sum(responsetime)"));
                    Long errorResponseTime = StringUtils.getAsLong(value.get("sum(errorresponsetime)"));

                    Map<String,Object> txn = new HashMap<>();
                    txn.put("txn_name",txnName);
                    // Totals combine the success and error parts: success time 300 and error time
                    // 100 over 8 successes and 2 errors give a total of 400, a request count of 10
                    // and a response_time of 40.0.
                    txn.put("total_response_time",successResponseTime+errorResponseTime);
                    txn.put("request_count",successCount+errorCount);
                    txn.put("error_count",errorCount);
                    txn.put("success_count",successCount);
                    txn.put("total_success_response_time",successResponseTime);
                    // The sum is cast to double before dividing, so the average keeps its
                    // fraction; when both counts are zero the result is NaN or Infinity rather
                    // than an exception.
                    txn.put("response_time",((double)(successResponseTime+errorResponseTime)/(successCount+errorCount)));
                    txn.put("total_error_response_time",errorResponseTime);
                    txn.put("is_async",isAsync);
                    txns.add(txn);
                }
                txnSplitData.put("txns",txns);
                txnSplit.add(txnSplitData);
            }
        }
    }

    /**
     * Returns the traces for one transaction along one application path, sorted in descending
     * order by the chosen attribute. Returns an empty list when path is empty or the lookup fails.
     */
    public static List<Object[]> getTracesForPath(RequestInfo requestInfo, String txnName, String path, String sortKey) {
        StringBuilder pathString = new StringBuilder();
        if (!StringUtils.isEmptyString(path)) {
            String[] pathArray = path.split(",");
            // All ids except the last are base-converted, each followed by ";". For path 12,34,56,
            // the forms of 12 and 34 make up the path string and 56 becomes the application id.
            for(int i=0; i<pathArray.length-1; i++){
                pathString.append(APMInsightUtil.getBaseConvertedApplicationId(StringUtils.getAsLong(pathArray[i]))).append(";");
            }
            Long applicationId = StringUtils.getAsLong(pathArray[pathArray.length-1]);
            TracesDataHelper.Attribute attr;
            try {
                Object[] queryParams = {"s247apmtraces", applicationId, pathString.toString(), txnName};
                String query = SQLQueryAPI.getSQLString("logs.get.traces.by.txn_path",queryParams);
                // Sort choice: "error" keeps only error traces and sorts by ct. Any other sortKey
                // must name an Attribute constant: a null key makes Enum.valueOf throw
                // NullPointerException and falls back to avgrt, while an unknown name falls back
                // to ct.
                if ("error".equals(sortKey)) {
                    query = query.trim() + " and iserrortrace=1";
                    attr = TracesDataHelper.Attribute.ct;
                } else {
                    try {
                        attr = Enum.valueOf(TracesDataHelper.Attribute.class, sortKey);
                    } catch (NullPointerException e) {
                        attr = TracesDataHelper.Attribute.avgrt;
                    } catch (IllegalArgumentException e) {
                        attr = TracesDataHelper.Attribute.ct;
                    }
                }
                // Marks the request as a trace request before the TracesDataHelper calls that
                // follow.
                requestInfo.setResourceType(ResourceType.TRACE);
                List<Object[]> traceList = ApplogsQueryAPI.executeTraceQueryWithSort(query.trim(), requestInfo.getTimePair(), "0-5", attr.getApplogKey(), "DESC");
                // The metadata id matched to the transaction name is used to attach configuration
                // and average response time to each trace.
                String matchedTxnId = TracesDataHelper.getMatchedMetaData(requestInfo, txnName);
                return TracesDataHelper.appendConfigInfoandAvgrtForLogsData(requestInfo, traceList, matchedTxnId);
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on path ", e);
            }
        }
        return new ArrayList<Object[]>();
    }

    /**
     * Asks the log service for request-count data that links the user's permitted applications to
     * the given host; when that call fails, it logs the error without a stack trace and returns
     * null.
     */
    public static JSONObject getReqCountDataForConnectedHost(RequestInfo requestInfo, String hostName) {
        List<Long> userSpecificAppIds = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.APPLICATION.getName());
        try {
            return DataLakeClientUtilService.getInstance().getComponentLinkedData(userSpecificAppIds, hostName, requestInfo);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while getting Flowmap request count for connected host");
        }
        return null;
    }
}
