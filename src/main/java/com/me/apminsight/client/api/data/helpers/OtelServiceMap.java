/*
 * Builds a flow-map graph of services and the components they call, either for one trace when a
 * trace id is given or for a service over the request's time window. The constructor runs
 * populateData, which fetches span, parent and component query results through
 * OtelApplogsDataHelper, fills the lookup maps, and then adds nodes and links to graphData. The
 * steps must run in order, because populateParentNodeDetails reads the maps filled by the two
 * earlier populate methods. If any of the three main query results is null, the graph stays empty,
 * and getMappingDetails returns whatever graph was built.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.FlowMapData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.LinkData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.NodeData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class OtelServiceMap {
    
    private RequestInfo requestInfo;
    private String traceId;
    private String serviceName;
    private String resourceId;
    private JSONArray spanData;
    private JSONArray parentData;
    private JSONArray compData;
    private JSONArray reqCountAvgrtData;
    private Object[] queryParams;
    private Long[] timePair;
    /**
     * Maps a service name to the span ids seen for it, and is used to find which service owns a
     * parent span id.
     */
    private Map<String,List<String>> serviceVsSpanIds = new HashMap<>();
    /**
     * Holds the span count per service; it is the fallback reqCount and the total for root
     * services.
     */
    private Map<String,Long> serviceVsCount = new HashMap<>();
    /**
     * Filled only in trace mode when the scope is not "ot", because only that path runs the
     * request-count query.
     */
    private Map<String,Map<String,Object>> serviceVsReqCountAvgrt = new HashMap<>();

    private FlowMapData graphData = new FlowMapData();

    /**
     * All querying happens here, so construction throws whatever the query helper throws.
     */
    public OtelServiceMap(RequestInfo requestInfo,String traceId,String serviceName,String resourceId) throws Exception{
        this.requestInfo = requestInfo;
        this.traceId = traceId;
        this.serviceName = serviceName;
        this.resourceId = resourceId;
        this.populateData();
    }
    
    public void populateData() throws Exception {
        this.populateMappingQueryData();
        if(spanData == null || parentData == null || compData == null){
            graphData = new FlowMapData();
            return;
        }
        // The request-count result is optional because it is only fetched in some cases, so it is
        // checked apart from the three required results.
        if(reqCountAvgrtData != null){
            populateReqCountAvgrtData();
        }
        // Must run before populateParentNodeDetails, which looks up parent span ids in
        // serviceVsSpanIds.
        populateServicesRelatedSpansAndCount();
        populateCompNodeDetails();
        populateParentNodeDetails();
    }

    /**
     * @return FlowMapData
     */
    public FlowMapData getMappingDetails() {
        return this.graphData;
    }

    /**
     * Trace mode uses the ".tr" query variants with trace-specific parameters and a window ending
     * now; service mode keeps the request time pair and passes only the log type.
     */
    public void populateMappingQueryData() throws Exception{
        String[] traceMapQueries = {"logs.get.service.span.mapping.details.tr","logs.get.service.parent.mapping.details.tr","logs.get.service.comp.mapping.details.tr","logs.get.reqcount.and.avgrt.tr"};
        String[] ServiceMapQueries = {"logs.get.service.span.mapping.details","logs.get.service.parent.mapping.details","logs.get.service.comp.mapping.details"};
        this.timePair = requestInfo.getTimePair();
        if(traceId != null){
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(System.currentTimeMillis());
            calendar.set(Calendar.DATE, -30);
            Long[] tPair = {calendar.getTimeInMillis(), System.currentTimeMillis()};
            this.timePair = tPair;    
			// getScope is called with equals on its result, so a null scope throws here; "ot" adds
			// a log sub type filter and skips the request-count query.
			boolean fromOT = requestInfo.getScope().equals("ot") ? true : false;
            if (!fromOT) {
                // An empty resourceId selects the trace data log type, and any other value selects
                // the sampling trace log type.
                String logType = StringUtils.isEmptyString(resourceId) ? "s247apmtracedata" : "s247apmsamplingtrace";
                this.reqCountAvgrtData = OtelApplogsDataHelper.getResultForServiceBasedQuery(traceMapQueries[3], new Object[] {logType, traceId}, timePair, this.serviceName);
                // The empty middle parameter keeps positions aligned with the "ot" variant, where
                // that slot holds a raw filter fragment.
                queryParams = new Object[] { logType, "", traceId };
            } else {
                // The second parameter is a query text fragment starting with "AND", not a value.
                queryParams = new Object[] { "s247apmtracedata", "AND " + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.LOG_SUB_TYPE.getValue() +" CONTAINS ot", traceId };
			}

			this.spanData = OtelApplogsDataHelper.getResultForServiceBasedQuery(traceMapQueries[0], queryParams, timePair, this.serviceName);
			this.parentData = OtelApplogsDataHelper.getResultForServiceBasedQuery(traceMapQueries[1], queryParams, timePair, this.serviceName);
			this.compData = OtelApplogsDataHelper.getResultForServiceBasedQuery(traceMapQueries[2], queryParams, timePair, this.serviceName);

		} else {
			queryParams = new Object[] { "s247apmtracedata" };

            this.spanData = OtelApplogsDataHelper.getResultForServiceBasedQuery(ServiceMapQueries[0], queryParams, timePair, this.serviceName);
            this.parentData = OtelApplogsDataHelper.getResultForServiceBasedQuery(ServiceMapQueries[1], queryParams, timePair, this.serviceName);
            this.compData = OtelApplogsDataHelper.getResultForServiceBasedQuery(ServiceMapQueries[2], queryParams, timePair, this.serviceName);
        }
    }
    
    /**
     * Method to populate Services and respective spans data
     */
    public void populateServicesRelatedSpansAndCount(){
        //service vs spanId
        for(Object i:spanData){
            JSONObject item = (JSONObject)i;
            String serviceName = (String) item.get("svc");
            Long count = StringUtils.getAsLong(item.get("count"));
            JSONArray values = (JSONArray) item.get("Value(s)");
            List<String> spanIds = new ArrayList<>();
            for(Object v:values){
                JSONObject val = (JSONObject)v;
                spanIds.add(val.get("sid").toString());
            }
            this.serviceVsSpanIds.put(serviceName, spanIds);
            this.serviceVsCount.put(serviceName, count);
        }
    }

    /**
     * Method to populate Service name vs Request count and Average RT
     */
    public void populateReqCountAvgrtData(){
        for(Object i:reqCountAvgrtData){
            JSONObject item = (JSONObject)i;
            // String.valueOf turns a missing svc into the key "null", unlike the plain casts used
            // in the other methods.
            String serviceName = String.valueOf(item.get("svc"));
            Map<String,Object> data = new HashMap<>();
            data.put("reqCount", StringUtils.getAsLong(item.get("count")));
            data.put("avgrt", StringUtils.getAsDouble(item.get("avg(dur)")));
            serviceVsReqCountAvgrt.put(serviceName,data);
        }
    }

    /**
     * For each host and each component type on it, one node keyed "type|::|host" is built, and
     * every calling service is linked to it; error counts come from one helper query per calling
     * service.
     */
    public void populateCompNodeDetails() throws Exception{
        //entry for respective node and edge in the graph data
        for(Object comp:this.compData){
            JSONObject item = (JSONObject)comp;
            String hostName = item.get("host").toString();
            JSONArray typeValues = (JSONArray) item.get("Value(s)");
            for(Object t:typeValues){
                JSONObject types = (JSONObject)t;
                String type = types.get("type").toString();
                String resName = type+"|::|"+hostName;
                // One map is shared by all services of a type. Counts are summed across services
                // and avgrt is weighted by each service's request count.
                HashMap<String, Object> compData = new HashMap<>();
                long totalReq = 0L;
                double totalDur = 0.0;
                long totalErr = 0L;
                for(Object j:(JSONArray)types.get("Value(s)")){
                    JSONObject services = (JSONObject)j;
                    JSONObject err_count = OtelApplogsDataHelper.getErrorCountData(this.requestInfo, this.traceId, hostName, type, (String) services.get("service_name"));
                    long reqCount = StringUtils.getAsLong(services.get("count"));
                    totalReq += reqCount;
                    // Example: service A with 10 requests at avg 20 and service B with 30 at avg
                    // 40 give totalDur 200 + 1200 = 1400 and totalReq 40, so avgrt is 35.
                    totalDur += reqCount * StringUtils.getAsDouble(services.get("avg(dur)"));
                    totalErr += StringUtils.getAsLong(err_count.get("matched_count"));
                    compData.put("reqCount",totalReq);
                    compData.put("avgrt", totalReq == 0 ? 0.0 : totalDur/totalReq);
                    compData.put("errCount", totalErr);
                    // Status is fixed at 1 here whatever errCount holds.
                    compData.put("status",1);
                    graphData.addLink(new LinkData(services.get("svc").toString(), resName));
                }
                // If a type has no service rows, the node is still added with an empty data map.
                graphData.addNode(new NodeData(resName,compData,type,false));
            }
        }
    }

    /**
     * Populate respective parent node details
     */
    public void populateParentNodeDetails(){
        for(Object i: parentData){
            JSONObject item = (JSONObject) i;
            HashMap<String,Long> parentCount = new HashMap<>();
            HashMap<String,Double> parentAvgrt = new HashMap<>();
            String serviceName = (String) item.get("svc");
            JSONArray values = (JSONArray) item.get("Value(s)");
            if(values.isEmpty()){
                HashMap<String,Object> compData = new HashMap<>();
                compData.put("total",this.serviceVsCount.get(serviceName));
                graphData.addNode(new NodeData(serviceName,compData,"Application",true));
                continue;
            }
            HashMap<String,Object> compData = new HashMap<>();
            Double totalDur = 0.0;
            for(Object v:values){
                JSONObject val = (JSONObject)v;
                String parentId = val.get("psid").toString();
                Long count = StringUtils.getAsLong(val.get("count"));
                Double avgrt = StringUtils.getAsDouble(val.get("avg(dur)"));
                // Only the first service whose span list holds the parent id is credited, because
                // of the break; parent ids found in no service add nothing to the counts or to
                // totalDur.
                for(Map.Entry<String, List<String>> entry: serviceVsSpanIds.entrySet()){
                    List<String> ids = entry.getValue();
                    String key = entry.getKey();
                    if(ids.contains(parentId)){
                        // Example: parent rows with count 4 at avg 10 and count 6 at avg 20 give
                        // totalDur 40 + 120 = 160.
                        totalDur += count * avgrt;
                        if(parentCount.containsKey(key)){
                            count += parentCount.get(key);
                            avgrt += parentAvgrt.get(key);
                            parentCount.put(key,count);
                            parentAvgrt.put(key,avgrt);
                        }
                        else{
                            parentCount.put(key, count);
                            parentAvgrt.put(key,avgrt);
                        }
                        break;
                    }
                }
            }
            Long totalCount = 0L;
            Double totalAvgrt = 0.0;
            for(Map.Entry<String,Long> entry:parentCount.entrySet()){
                HashMap<String,Object> parentRes = new HashMap<>();
                String key = entry.getKey();
                graphData.addLink(new LinkData(key,serviceName));
                parentRes.put("parent", key);
                parentRes.put("avgrt", parentAvgrt.get(key));
                parentRes.put("count", parentCount.get(key));
                // totalCount sums the matched parent calls; with the example above it is 10, so
                // the fallback avgrt below is 160 / 10 = 16.
                totalCount+=parentCount.get(key);
                totalAvgrt+=parentAvgrt.get(key);
            }
            // Values from the request-count query take priority over the span-derived ones.
            if(serviceVsReqCountAvgrt.containsKey(serviceName)){
                Map<String,Object> queryData = serviceVsReqCountAvgrt.get(serviceName);
                compData.put("reqCount",queryData.get("reqCount"));
                compData.put("avgrt", queryData.get("avgrt"));
            }
            else{
                compData.put("reqCount", serviceVsCount.get(serviceName));
                compData.put("avgrt",totalCount == 0 ? 0.0 : totalDur/totalCount);
            }
            compData.put("status",1);
            graphData.addNode(new NodeData(serviceName, compData,"SERVICE",true));
        }
    }
}
