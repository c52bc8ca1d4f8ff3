/*
 * Builds a flow-map graph of one service's downstream calls in the request's time window from a
 * single host mapping query. Each row becomes a SERVICE node, and each component type under it
 * becomes either per-host nodes named "type|::|host" or, with no hosts, one node named by the type
 * alone, each linked from the service. Per-host error counts come from an extra query per type and
 * are staged in hostVsErrCount. A null mapping result leaves the graph empty.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.RequestInfo;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.FlowMapData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.LinkData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.NodeData;

import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * V2 Implementation of service mapping
 */
public class OtelServiceMapV2 {
    private RequestInfo requestInfo;
    private String serviceName;
    private Object[] queryParams;
    private Long[] timePair; 
    private JSONArray mappingData;
    private FlowMapData graphData = new FlowMapData();
    /**
     * Cleared and refilled for each type, so it only holds hosts of the type being processed.
     */
    private Map<String,Long> hostVsErrCount = new HashMap<>();

    /**
     * Querying runs inside the constructor, so construction can throw.
     */
    public OtelServiceMapV2(RequestInfo requestInfo,String serviceName) throws Exception {
        this.requestInfo = requestInfo;
        this.timePair = requestInfo.getTimePair();
        this.serviceName = serviceName;
        populateData();
    }

    /**
     * Populate mapping details in FlowMapData
     * @throws Exception
     */
    public void populateData() throws Exception {
        getMappingData();
        if(mappingData == null) {
            graphData = new FlowMapData();
            return;
        }
        processMappingData();
    }

    /**
     * Method to get query result for mapping query
     * @throws Exception
     */
    private void getMappingData() throws Exception {
        // The service name is passed both as a query parameter and as the helper's service
        // argument.
        queryParams = new Object[]{"s247apmtracedata",this.serviceName};
        mappingData = OtelApplogsDataHelper.getResultForServiceBasedQuery("logs.get.host.mapping.details", queryParams, timePair, this.serviceName);
    }

    /**
     * Method to process the mapping data and prepare graph data
     * @throws Exception
     */
    private void processMappingData() throws Exception {
        for(Object services: mappingData){
            JSONObject item = (JSONObject)services;
            String serviceName = item.get("svc").toString();
            JSONArray types = (JSONArray) item.get("Value(s)");
            HashMap<String,Object> serviceData = new HashMap<>();
            serviceData.put("reqCount", StringUtils.getAsLong(item.get("count")));
            serviceData.put("status",1);
            graphData.addNode(new NodeData(serviceName,serviceData,"SERVICE",true));
            // A row without types yields only its service node.
            if(types != null){
                for(Object t:types){
                    JSONObject typeObj = (JSONObject)t;
                    String type = typeObj.get("type").toString();
                    JSONArray hosts = (JSONArray)typeObj.get("Value(s)");
                    // These maps serve a type without hosts. Each host of the type gets its own
                    // new maps, so nodes and links added for earlier hosts keep their values.
                    HashMap<String,Object> compData = new HashMap<>();
                    HashMap<String,Object> linkData = new HashMap<>();
                    // One error query runs per service and type pair.
                    JSONObject errCountData = OtelApplogsDataHelper.getHostErrorCountData(this.requestInfo, type, serviceName);
                    // Clearing is needed so error counts from the previous type's hosts do not
                    // apply to a same-named host of this type.
                    hostVsErrCount.clear();
                    processHostErrorData(errCountData);
                    if(hosts != null){
                        for(Object h:hosts){
                            JSONObject host = (JSONObject)h;
                            compData = new HashMap<>();
                            linkData = new HashMap<>();
                            String hostName = (String)host.get("p_host");
                            // A host absent from the error data counts as 0 errors.
                            long errCount = hostVsErrCount.get(hostName) != null ? hostVsErrCount.get(hostName) : 0;
                            linkData.put("reqCount",StringUtils.getAsLong(host.get("count")));
                            compData.put("reqCount", StringUtils.getAsLong(host.get("count")));
                            compData.put("avgrt", StringUtils.getAsDouble(host.get("avg(dur)")));
                            compData.put("errCount", errCount);
                            // Example: 3 errors give status 0, and 0 errors give status 1.
                            compData.put("status",errCount != -1 && errCount>0 ? 0 : 1);
                            String resName = type+"|::|"+hostName;
                            graphData.addLink(new LinkData(serviceName,resName,linkData));
                            graphData.addNode(new NodeData(resName,compData,type,false));
                        }
                    }
                    else{
                        linkData.put("reqCount",StringUtils.getAsLong(typeObj.get("count")));
                        compData.put("reqCount", StringUtils.getAsLong(typeObj.get("count")));
                        // Without hosts, the type-wide matched_count is used, and a null error
                        // result gives 0.
                        compData.put("errCount", errCountData != null ? errCountData.get("matched_count") : 0L);
                        compData.put("status",1);
                        graphData.addLink(new LinkData(serviceName,type,compData));
                        graphData.addNode(new NodeData(type,compData,type,false));
                    }
                }
            }
        }
    }

    /**
     * Method to collect host vs error count from the error count query result
     * @param errData
     */
    private void processHostErrorData(JSONObject errData){
        if(errData != null){
            // Expects a "values" array of p_host and count rows; a later row for the same host
            // overwrites the earlier one.
            for(Object err:(JSONArray)errData.get("values")){
                JSONObject errObj = (JSONObject)err;
                hostVsErrCount.put((String)errObj.get("p_host"), StringUtils.getAsLong(errObj.get("count")));
            }
        }
    }

    /**
     * Method to retrieve populated FlowMapData
     * @return FlowMapData
     */
    public FlowMapData getMappingDetails() {
        return this.graphData;
    }
}
