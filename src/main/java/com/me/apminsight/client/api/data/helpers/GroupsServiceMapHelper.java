/*
 * Shapes data for a group service map: an application node, wrapper entries around component
 * groups, and a table that merges per-component metric rows from several apps.
 * getCombinedGroupsData keys its Hashtable by a JSON object built from the component name and
 * keeps an array of host monitors for each key. constructServiceMapData turns a name-to-components
 * object into the node list. Rows for the same host and port within a component are summed into
 * one monitor, so a host seen in several apps appears once with combined counts.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightAPIConstants.ServiceMapJsonKeys;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class GroupsServiceMapHelper {

    /**
     * Builds one application node, whose type is always 1 and whose status comes from
     * ServiceMapHelper.
     */
    public static JSONObject getApplicationInfoJson(final long applicationId) {
        JSONObject applicationJson = new JSONObject();
        ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
        applicationJson.put(ServiceMapJsonKeys.application_id, applicationId);
        applicationJson.put(ServiceMapJsonKeys.application_name, appInfo.getApplicationName());
        applicationJson.put(ServiceMapJsonKeys.status, ServiceMapHelper.getResourceAvailability(applicationId, ResourceType.APPLICATION));
        applicationJson.put(ServiceMapJsonKeys.type, 1);
        return applicationJson;
    }

    public static JSONArray constructServiceMapData(JSONObject grpObject) {
        JSONArray overAllData = new JSONArray();
        // Emits one wrapper per key, with the key as component_type and its value as components,
        // in the key set's order.
        for (Object key : grpObject.keySet()) {
            JSONObject compAllData ;
            compAllData = new JSONObject();
            compAllData.put(ServiceMapJsonKeys.hideNode, 1);
            compAllData.put(ServiceMapJsonKeys.type, 1);
            compAllData.put(ServiceMapJsonKeys.status, 1);
            compAllData.put(ServiceMapJsonKeys.fontBold, 1);
            compAllData.put(ServiceMapJsonKeys.component_type, key);
            compAllData.put(ServiceMapJsonKeys.components, grpObject.get(key));
            overAllData.add(compAllData);
        }
        return overAllData;
    }

    /**
     * Each row is read by position: 0 component id, 1 throughput, 2 request count, 3 response
     * time, 4 failed count, 5 total response time.
     */
    public static Hashtable getCombinedGroupsData(List<Object[]> rows, List<Long> applicationIds) {
        Hashtable hashTable = new Hashtable();
        // Shared across all components, so every host_id in the result is distinct.
        int nodeId = 0;
        Map<Long, ComponentInfo> allApplicationCompMetaInfoMap = APMInsightDBUtil.getComponentInfoMapper(APMInsightDBUtil.getAllComponentsInfoforAllApp(applicationIds, "APPLICATION_COMP_LIST_ID_VS_OBJECT"));
        for (Object[] data : rows) {
            Long componentId = Long.parseLong(data[0].toString());
            // Component metadata for all the group's apps is looked up by the component id as a
            // string.
            Object compInfoObj = allApplicationCompMetaInfoMap.get(String.valueOf(data[0]));
            ComponentInfo tempCmp = (ComponentInfo) JSONConverter.getDataAsObject(compInfoObj.toString(), ComponentInfo.class);
            // Only external components with a port other than -1 become map nodes; other rows are
            // skipped.
            if (tempCmp != null && tempCmp.isExtComponent() && tempCmp.getPort() != -1) {
                String compName = tempCmp.getComponentName();
                // Equal JSON objects are equal keys, so all rows with the same component name
                // share one table entry.
                JSONObject tempJson = new JSONObject();
                tempJson.put(ServiceMapJsonKeys.component_type, compName);
                tempJson.put(ServiceMapJsonKeys.status, 1);
                tempJson.put(ServiceMapJsonKeys.type, 1);
                tempJson.put(ServiceMapJsonKeys.hideNode, 1);
                tempJson.put(ServiceMapJsonKeys.fontBold, 1);
                JSONObject monitorInfo = new JSONObject();
                // The host is decrypted with the owning app's id, and host plus port identifies a
                // monitor within its component.
                String hostName = InsightUtilApi.getDecryptedValue(tempCmp.getApplicationId(), tempCmp.getHost()) + ":" + tempCmp.getPort();
                JSONArray compMonitors = (JSONArray) hashTable.get(tempJson);
                JSONObject monitorInfoTemp = new JSONObject();
                if(compMonitors!=null) {
                    boolean continueCheck = true;
                    for (int i = 0; i < compMonitors.size() && continueCheck; i++) {
                        // A monitor matches when any of its values equals the host string; the
                        // first match ends the search.
                        if (((JSONObject) compMonitors.get(i)).containsValue(hostName)) {
                            monitorInfoTemp = (JSONObject) compMonitors.get(i);
                            continueCheck = false;
                        }
                    }
                }
                // Merges into the found monitor in place, so the array already in the table sees
                // the change. For example, a stored 10 requests and 500 total time plus a row with
                // 5 and 250 gives 15 requests and response time 750 / 15 = 50.
                if (!monitorInfoTemp.isEmpty() && monitorInfoTemp.containsValue(hostName)) {
                    Double throughPut = StringUtils.getAsDouble(monitorInfoTemp.get(ServiceMapJsonKeys.throughput));
                    Long requestCount = StringUtils.getAsLong(monitorInfoTemp.get(ServiceMapJsonKeys.request_count));
                    Long responseTime = StringUtils.getAsLong(monitorInfoTemp.get(ServiceMapJsonKeys.total_response_time));
                    Long failedCt1 = StringUtils.getAsLong(monitorInfoTemp.get(ServiceMapJsonKeys.failed_count));
                    monitorInfoTemp.put(ServiceMapJsonKeys.throughput, StringUtils.roundOff(StringUtils.getAsDouble(data[1]) + throughPut));
                    Double totalReqCount = StringUtils.getAsDouble(data[2]) + requestCount;
                    monitorInfoTemp.put(ServiceMapJsonKeys.request_count, totalReqCount);
                    monitorInfoTemp.put(ServiceMapJsonKeys.response_time, totalReqCount != null && totalReqCount>0.0 ? (StringUtils.getAsDouble(data[5]) + responseTime) / totalReqCount : null);
                    Long failedCt = Long.parseLong(data[4].toString());
                    Long newFailedCt = StringUtils.getAsLong(failedCt + failedCt1);
                    monitorInfoTemp.put(ServiceMapJsonKeys.failed_count, newFailedCt);
                    monitorInfoTemp.put(ServiceMapJsonKeys.total_response_time, StringUtils.getAsDouble(data[5]) + responseTime);
                    // Any failures across the merged rows mark the monitor as 0; otherwise it is
                    // 1.
                    monitorInfoTemp.put(ServiceMapJsonKeys.status,  newFailedCt > 0 ? 0 : 1);
                } else {
                    monitorInfo.put(ServiceMapJsonKeys.component_id, componentId);
                    monitorInfo.put(ServiceMapJsonKeys.host_name, hostName);
                    // host_id appends the running counter, so two new monitors on h:80 get
                    // "h:80_0" and "h:80_1".
                    monitorInfo.put(ServiceMapJsonKeys.host_id, hostName + "_" + nodeId++);
                    monitorInfo.put(ServiceMapJsonKeys.throughput, data[1]);
                    monitorInfo.put(ServiceMapJsonKeys.request_count, data[2]);
                    monitorInfo.put(ServiceMapJsonKeys.response_time, data[3]);

                    Long failedCt = Long.parseLong(data[4].toString());
                    monitorInfo.put(ServiceMapJsonKeys.failed_count, failedCt);
                    monitorInfo.put(ServiceMapJsonKeys.total_response_time, data[5]);
                    monitorInfo.put(ServiceMapJsonKeys.status, failedCt > 0 ? 0 : 1);
                    monitorInfo.put(ServiceMapJsonKeys.type, 1);

                    compMonitors = new JSONArray();
                    // Appends to the component's existing array when there is one, otherwise
                    // starts a new one.
                    if (hashTable.containsKey(tempJson)) {
                        compMonitors = (JSONArray) hashTable.get(tempJson);
                    }
                    compMonitors.add(monitorInfo);
                }
                // Stores the array under the component key; on the merge path this re-stores the
                // same array.
                hashTable.put(tempJson, compMonitors);
            }

        }
        return hashTable;
    }
}
