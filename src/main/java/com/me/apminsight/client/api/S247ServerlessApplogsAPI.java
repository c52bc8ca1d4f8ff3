/*
 * Serves serverless and OpenTelemetry trace views by turning application-log query results into
 * JSON maps, lists and chart objects. Most public methods first build a RequestInfo from the
 * request URI with API_VIEW_URL_PATTERN, which gives the time window. They then run a named query
 * through OtelApplogsDataHelper or InsightUtilApi against the "s247apmtracedata" log type and
 * reshape the nested "Value(s)" rows for the UI. Chart output goes through GraphsAPI, while
 * private helpers handle error/success splits, apdex scores and per-resource record lists. No
 * state is shared between calls, and failures are either logged with an empty result or passed to
 * handleApiException.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.OtelServiceStatusInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.OtelApplogsDataHelper;
import com.me.apminsight.client.api.data.helpers.OtelServiceMap;
import com.me.apminsight.client.api.data.helpers.OtelServiceMapV2;
import com.me.apminsight.client.api.data.helpers.OtelTraceData;
import com.me.apminsight.client.api.data.helpers.dao.flowmap.FlowMapData;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class S247ServerlessApplogsAPI extends APMInsightBaseAPI {

    /**
     * Builds one entry per child resource with keys child, total, root and parents; a row whose
     * "Value(s)" array is empty has no caller and is marked root with an empty parents list.
     * Because the array is filled inside the try block, an exception part-way returns the entries
     * built so far instead of an empty array.
     */
    public static Object getMappingDetails(String requestURI,String traceId)
    {
        JSONArray result=new JSONArray();
        try {
            JSONArray queryResult = OtelApplogsDataHelper.getMappingDetailsData(requestURI,traceId);
            for (Object i : queryResult) {
                HashMap<String, Object> res = new HashMap<>();
                JSONObject item = (JSONObject) i;
                res.put("child", item.get("resource_hash"));
                res.put("total", item.get("count"));
                JSONArray values = (JSONArray) item.get("Value(s)");
                ArrayList<HashMap<String, Object>> parents = new ArrayList<HashMap<String, Object>>();
                if (values.isEmpty()) {
                    res.put("root", true);
                } else {
                    res.put("root", false);
                    for (Object v : values) {
                        HashMap<String, Object> parent = new HashMap<>();
                        JSONObject val = (JSONObject) v;
                        parent.put("parent", val.get("origin_hash"));
                        parent.put("avgrt", val.get("avg(duration)"));
                        parent.put("count", val.get("count"));
                        parents.add(parent);
                    }
                }
                res.put("parents", parents);
                result.add(res);
            }
        }
        catch (Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception fetching ", e);
        }
        return result;
    }

    /**
     * Delegates with a null resourceId, so the service map is not narrowed to one resource.
     */
    public static JSONObject getServiceMappingDetails(String requestURI,String traceId, String service_name) {
        return getServiceMappingDetails(requestURI,traceId,service_name,null);
    }

    /**
     * If building the map throws, the FlowMapData created first is still serialized, so callers
     * always get a JSON object (empty on failure).
     */
    public static JSONObject getServiceMappingDetails(String requestURI,String traceId, String service_name,String resourceId) {
        FlowMapData graphData=new FlowMapData();
        try{
            RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
            OtelServiceMap serviceMap=new OtelServiceMap(requestInfo,traceId,service_name,resourceId);
            graphData=serviceMap.getMappingDetails();
        }
        catch (Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception fetching service mapping ", e);
        }
        return graphData.toJSON();
    }

    /**
     * Same empty-on-failure pattern as the first-version map, but OtelServiceMapV2 is built from
     * the service name alone, with no trace id or resource id.
     */
    public static JSONObject getV2ServiceMappingDetails(String requestURI, String service_name) {
        FlowMapData graphData=new FlowMapData();
        try{
            RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
            OtelServiceMapV2 serviceMap=new OtelServiceMapV2(requestInfo, service_name);
            graphData=serviceMap.getMappingDetails();
        }
        catch (Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception fetching service mapping ", e);
        }
        return graphData.toJSON();
    }

    /**
     * Feeds the error-count query rows through getErrCountVsTCountList and renders them as a
     * Success/Error histogram; any failure yields an empty JSONObject.
     */
    public static JSONObject getErrorCountOverRespTime(String requestURI, String queryCondition) {
        try{
            RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
            JSONArray queryResult=OtelApplogsDataHelper.getResultForQueryWithCondition(requestInfo,queryCondition,"logs.get.error.count.over.resptime");
            return constructChartData(getErrCountVsTCountList(queryResult),requestInfo);
        }
        catch(Exception ex)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception fetching ", ex);
        }
        return new JSONObject();
    }

    /**
     * Produces a map keyed by transaction url whose values hold totalcount, successcount,
     * errorcount and errorPercentage, later merged with lastCT and avgrt from a second query.
     */
    public static Map<String,Map> getErrorCountByTxn(String requestURI, String queryCondition)
    {
        Map<String,Map> finalMap = new HashMap<>();
        try{
            RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
            JSONArray queryResult=OtelApplogsDataHelper.getResultForQueryWithCondition(requestInfo, queryCondition,"logs.get.error.count.by.txn");
            for(Object eachData:queryResult)
            {
                JSONObject each = (JSONObject) eachData;
                JSONArray values = (JSONArray)each.get("Value(s)");
                Map<String,Object> valueMap = new HashMap<>();
                Long totalCount = StringUtils.getAsLong(each.get("count"));
                valueMap.put("totalcount",totalCount);
                // Worked example: a url with count 8 and an error=true entry of count 3 gives 3 *
                // 100.0 / 8 = 37.5, rounded to 38.
                int pert = 0;
                for(Object value : values)
                {
                    JSONObject item = (JSONObject)value;
                    Long count = StringUtils.getAsLong(item.get("count"));
                    if(item.get("error").toString().equals("true")) {
                        valueMap.put("errorcount",count);
                        pert = (int) Math.round(count * 100.0 / totalCount);
                        valueMap.put("errorPercentage", pert);
                    }
                    else
                        valueMap.put("successcount",count);
                }
                // The url string becomes the key that the average response time loop below looks
                // up, so both queries must return the same url values.
                finalMap.put(each.get("url").toString(),valueMap);
            }
            JSONArray avgResult = OtelApplogsDataHelper.getAvgRespTimeByTxnData(requestInfo, queryCondition);
            for(Object eachData:avgResult)
            {
                JSONObject each = (JSONObject) eachData;
                Map<String,Object> valueMap = new HashMap<>();
                valueMap.put("lastCT",StringUtils.getAsLong(each.get("max(end_time)")));
                valueMap.put("avgrt",each.get("avg(duration)"));

                // Merges into the map created by the first loop for the same url instead of
                // replacing it, so the counts and timing end up in one entry.
                finalMap.get(each.get("url")).putAll(valueMap);
            }
        }
        catch(Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception fetching ", e);
        }
        return finalMap;
    }
    /**
     * Returns the raw per-transaction average response time rows, or an empty array if the query
     * throws.
     */
    public static JSONArray getAvgRespTimeByTxn(String requestURI, String queryCondition)
    {

        try{
            RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
            return OtelApplogsDataHelper.getAvgRespTimeByTxnData(requestInfo, queryCondition);
        }
        catch (Exception e)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching ", e);
        }
        return new JSONArray();
    }

    /**
     * The return type changes with the input: a null txnName returns the per-transaction rows, a
     * named transaction returns a histogram chart object, and a failure returns an empty
     * ArrayList.
     */
    public static Object getAvgRespTimeForTxn(String requestURI,String txnName, String queryCondition)
    {
        try{
            RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
            if (txnName == null) {
                return OtelApplogsDataHelper.getAvgRespTimeByTxnData(requestInfo, queryCondition);
            }
            JSONArray queryResult=OtelApplogsDataHelper.getAvgErrorRespTimeForTxnData(requestInfo, queryCondition, txnName);
            return constructChartData(getErrCountVsTCountList(queryResult),requestInfo);
        }
        catch (Exception ex)
        {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception fetching ", ex);
        }
        return new ArrayList();
    }

    /**
     * Turns each row into [dur, success, error]. Success is derived as the total count minus the
     * count of the err=true entry, and error stays 0.0 when no such entry exists. Example: count
     * 10 with an err=true count of 3 gives [dur, 7.0, 3.0].
     */
    private static List<ArrayList<Object>> getErrCountVsTCountList(JSONArray queryResult) {
        List<ArrayList<Object>>  result=new ArrayList<ArrayList<Object>>();
        for(Object eachData: queryResult) {
            Double errorCount=0.0;
            JSONObject each = (JSONObject) eachData;
            ArrayList<Object> data = new ArrayList<Object>();
            JSONArray values = (JSONArray) each.get("Value(s)");
            data.add(each.get("dur"));
            Double successCount=0.0;
            Double totalCount = StringUtils.getAsDouble(each.get("count"));
            for (Object value : values) {
                JSONObject item = (JSONObject) value;
                Double count = StringUtils.getAsDouble(item.get("count"));
                if (item.get("err").toString().equals("true")) {
                    errorCount=count;
                }
            }
            successCount= totalCount - errorCount;
            data.add(successCount);
            data.add(errorCount);
            result.add(data);
        }
        return result;
    }
    /**
     * Pages are 15 records wide. A null page is treated as 0 and mapped to "0-15"; page 1 starts
     * at 16 and page 2 gives start 31 and end 45, so the limits string is "31-45".
     */
    public static Object getTraceRecords(String requestURI,String queryCondition, Integer page) throws Exception {
        try {
            page=page==null?0:page;
            String limits;
            if (page == 0) {
                limits = "0-15";
            } else {
                Integer start = (page * 15) + 1;
                Integer end = start + 14;
                limits = start.toString() + "-" + end.toString();
            }
            return OtelApplogsDataHelper.getTraceRecordsData(requestURI,queryCondition,limits);
        }
        catch (Exception e){
            return handleApiException(e);
        }
    }
    /**
     * Series names are given in the same order as the success and error values in each row built
     * by getErrCountVsTCountList.
     */
    private static JSONObject constructChartData(List<ArrayList<Object>>  dataSet, RequestInfo requestInfo) throws Exception {
        return GraphsAPI.getGraphInstance(requestInfo).getHistoChart(dataSet, GraphInterface.GraphType.ERRORHISTO, new String[]{"Success", "Error"});
    }

    /**
     * Builds three donut charts from one query, always added in the order average response time,
     * request count, error percentage.
     */
    public static Object getErrorCountByTxnChart(String requestURI, String queryCondition) throws Exception {
        JSONArray result = new JSONArray();
        try{
            RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
            JSONArray queryResult=OtelApplogsDataHelper.getResultForQueryWithCondition(requestInfo, queryCondition,"logs.get.donutChart.by.txn");
            List<ArrayList<Object>> avg = new ArrayList<>();
            List<ArrayList<Object>> count = new ArrayList<>();
            List<ArrayList<Object>> errPert = new ArrayList<>();
            for(Object i: queryResult){
                ArrayList<Object> avgrt = new ArrayList<>();
                ArrayList<Object>totalCount=new ArrayList<>();
                ArrayList<Object>err=new ArrayList<>();
                JSONObject item = (JSONObject) i;
                String name = item.get("resource_name").toString();
                double tc =StringUtils.getAsDouble(item.get("count"));
                JSONArray values = (JSONArray) item.get("Value(s)");
                double avgtt = 0;
                int ec=0;
                for(Object val : values){
                    JSONObject value = (JSONObject) val;
                    // The average is weighted by count. Example: err=false with avg 100 and count
                    // 3, err=true with avg 200 and count 1, and tc 4 give (300 + 200) / 4 = 125.
                    avgtt += StringUtils.getAsDouble(value.get("avg(dur)")) * StringUtils.getAsDouble(value.get("count"));
                    if(value.get("err").toString().equals("true"))
                        ec = StringUtils.getAsInteger(value.get("count"));
                }

                avgrt.add(name);
                avgrt.add((avgtt/tc));
                totalCount.add(name);
                totalCount.add(tc);
                err.add(name);
                // ec is an int but tc is a double, so the division is floating point; 1 error out
                // of 4 requests gives 25.0.
                err.add((ec/tc)*100);
                avg.add(avgrt);
                count.add(totalCount);
                errPert.add(err);

            }
            result.add(GraphsAPI.getGraphInstance(requestInfo).getDonutChart(avg, GraphInterface.GraphType.AVGRTDONUT));
            result.add(GraphsAPI.getGraphInstance(requestInfo).getDonutChart(count, GraphInterface.GraphType.COUNTDONUT));
            result.add(GraphsAPI.getGraphInstance(requestInfo).getDonutChart(errPert, GraphInterface.GraphType.ERRORDONUT));
            return result;
        }
        catch (Exception e){
            return handleApiException(e);
        }
    }

    /**
     * Passes false for isOtel, so each record's duration is treated as a Double and rounded to two
     * decimals.
     */
    public static Object getTraceRecordsByResource(String requestURI, String queryCondition,String resName) throws Exception {
        JSONArray queryResult = OtelApplogsDataHelper.getTraceRecordsByResourceData(requestURI, queryCondition, resName);
        return processRecordsByResource(queryResult, false);
    }

    /**
     * Summarizes spans per trace: count, avgrt rounded to two places, trace_id, the url from the
     * nested rows, the summed error count and the summed duration as rt.
     */
    public static Object getSpanRecordsByResource(String requestURI, String hostName, String resName) throws Exception {
        JSONArray queryResult = OtelApplogsDataHelper.getSpanRecordsByResourceData(requestURI, hostName, resName);
        JSONArray result = new JSONArray();
        for (Object i : queryResult) {
            Map<String, Object> txnList = new HashMap<>();
            JSONObject item = (JSONObject) i;
            Long count = StringUtils.getAsLong(item.get("count"));
            txnList.put("count", count);
            // Rounding to two decimals works by multiplying by 100, rounding and dividing back, so
            // 12.345 becomes 1234.5, then 1235, then 12.35.
            txnList.put("avgrt", Math.round(Double.parseDouble(item.get("avg(dur)").toString()) * 100.0) / 100.0);
            txnList.put("trace_id", item.get("tr_id"));
            JSONArray values = (JSONArray) item.get("Value(s)");
            Double sumRt = 0.0;
            int error = 0;
            for (Object val : values) {
                JSONObject value = (JSONObject) val;
                // Only rows with an origin set the url; when several have one, the last wins.
                if (value.get("org") != null) {
                    txnList.put("url", value.get("org"));
                }
                JSONArray errorSplit = (JSONArray) value.get("Value(s)");
                for (Object e : errorSplit) {
                    JSONObject err = (JSONObject) e;
                    if (err.get("err").toString().equals("true")) {
                        error += StringUtils.getAsInteger(err.get("count"));
                    }
                    // Adds durations from every error-split entry, erroneous or not, so rt covers
                    // the whole trace.
                    sumRt = sumRt + StringUtils.getAsDouble(err.get("sum(dur)"));
                }
            }
            txnList.put("error", error);
            txnList.put("rt", (Math.round(sumRt * 100.0) / 100.0));
            result.add(txnList);
        }
        return result;
    }

    /**
     * Wraps the records in a summary map holding service, serviceType, totalCount (the number of
     * rows), errCount and list. The service fields come from the first row alone, and errCount
     * counts rows whose error value is the string true.
     */
    private static Object processRecordsByResource(JSONArray queryResult, boolean isOtel) throws Exception {
        try {
            JSONArray result = new JSONArray();
            Map<String, Object> data = new HashMap<>();
            Object error;
            int errcount = 0;
            int itr = 0;
            for(Object i: queryResult){
                Map<String,Object> item = (Map <String,Object>) i;
                Map<String, Object> txnList = new HashMap<>();
                error = item.get("error");
                // itr guards the summary fields so they are set only once; with isOtel the type
                // and host_name are also attached, but only to the first record's map.
                if(itr == 0){
                    data.put("service",item.get("service_name"));
                    data.put("serviceType",item.get("service_type"));
                    data.put("totalCount",queryResult.size());
                    if(isOtel){
                        txnList.put("type",item.get("type"));
                        txnList.put("host_name",item.get("host_name"));
                    }
                    itr++;
                }
                if(error!= null && error.toString().equals("true"))
                    errcount++;
                txnList.put("service",item.get("service_name"));
                txnList.put("serviceType",item.get("service_type"));
                if(isOtel){
                    txnList.put("duration",item.get("duration"));
                    txnList.put("name",item.get("name"));
                    txnList.put("url",item.get("url"));
                }
                else
                    txnList.put("duration",(Math.round((Double)item.get("duration") * 100.0) / 100.0));
                txnList.put("startTime",item.get("start_time"));
                txnList.put("endTime",item.get("end_time"));
                txnList.put("url",item.get("url"));
                txnList.put("traceId",item.get("trace_id"));
                txnList.put("error", error);
                txnList.put("resource_hash",item.get("resource_hash"));
                result.add(txnList);
            }
            data.put("errCount",errcount);
            data.put("list", result);
            return data;
        }
        catch (Exception e){
            return handleApiException(e);
        }
    }

    private static Map<String, Object> processKeyValue(JSONArray data){
        Map<String,Object> mapData = new HashMap<>();
        if(data != null){
            for(Object i: data){
                Map<Object,Object> item = (Map<Object,Object>)i;
                mapData.put(item.get("key").toString(),item.get("value"));
            }
        }
        return mapData;
    }
    
    /**
     * Fills the "logs.get.records.by.resource" template with the log type, the caller's condition
     * and the resource_arn key name with its value, then runs it over the given time pair in
     * descending order.
     */
    public JSONArray getTraceRecordsByResourceArn(String resourceARN,String condition,Long[] timePair) throws Exception {
        Object[] queryParams = {"s247apmtracedata", condition, APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.resource_arn.name(),resourceARN};
        String query = SQLQueryAPI.getSQLString("logs.get.records.by.resource",queryParams);
        return InsightUtilApi.queryDataFromAppLogs("s247apmtracedata",timePair, "DESC",query);
    }

    /**
     * Computes per-transaction apdex scores first, then fetches the transaction list chosen by
     * txnType and lets getOtelResList merge the two.
     */
    public static JSONArray getOtelTxnList(String requestURI, String service_name,String txnType) throws Exception
    {

        RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
        Object[] queryParams = {"s247apmtracedata"};
        JSONArray apdexHisto,queryResult;
        Map<String,Double> txnVsApdex;
        Long monitorId = OtelApplogsDataHelper.getMonitorIdForServiceName(service_name);
        Long threshold = InsightUtilApi.getThresholdForOtel(monitorId);
        // A threshold of -1 falls back to 2000, and the apdex query receives threshold, threshold
        // and four times threshold (2000, 2000, 8000 with the default).
        threshold = threshold == -1 ? 2000 : threshold;
        queryParams = new Object[]{"s247apmtracedata",threshold,threshold,(threshold*4)};
        apdexHisto = OtelApplogsDataHelper.getResultForServiceBasedQuery("logs.get.service.apdex.resp.count.bytxn", queryParams,requestInfo.getTimePair(),service_name);
        txnVsApdex = getApdexScore(apdexHisto);
        queryParams = new Object[]{"s247apmtracedata"};
        // txnType is appended to the query key, so each type needs its own "logs.get.ot.txn.list."
        // template.
        queryResult = OtelApplogsDataHelper.getResultForServiceBasedQuery("logs.get.ot.txn.list."+txnType, queryParams,requestInfo.getTimePair(),service_name);
        if(queryResult == null)
            return new JSONArray();
        return OtelApplogsDataHelper.getOtelResList(queryResult,false,false,txnVsApdex,txnType);
    }

    /**
     * Uses the same list builder as transactions, with an empty apdex map and an empty type.
     */
    public static JSONArray getOtelDbList(String requestURI,String service_name) throws Exception
    {
        RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
        Object[] queryParams = {"s247apmtracedata"};
        JSONArray queryResult = OtelApplogsDataHelper.getResultForServiceBasedQuery("logs.get.ot.db.list", queryParams,requestInfo.getTimePair(),service_name);
        return OtelApplogsDataHelper.getOtelResList(queryResult,true,false,new HashMap<>(),"") ;
    }

    /**
     * Differs from the database list only in the query key and in passing true for both boolean
     * flags of getOtelResList.
     */
    public static JSONArray getOtelDtTxnList(String requestURI,String service_name) throws Exception
    {
        RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
        Object[] queryParams = {"s247apmtracedata"};
        JSONArray queryResult = OtelApplogsDataHelper.getResultForServiceBasedQuery("logs.get.ot.dttxn.list", queryParams,requestInfo.getTimePair(),service_name);
        return OtelApplogsDataHelper.getOtelResList(queryResult,true,true,new HashMap<>(),"");
    }

    /**
     * Maps each origin value to an unnormalized apdex sum; it is not divided by the request count
     * here.
     */
    private static Map<String,Double> getApdexScore(JSONArray apdexHisto) {
        Map<String,Double> txnVsApdex=new HashMap<>();
        if(apdexHisto!=null) {
            for (Object item : apdexHisto) {
                JSONObject values = (JSONObject) item;
                JSONArray vals = (JSONArray)values.get("Value(s)");
                txnVsApdex.put(values.get("org").toString(),getApdexScoreMetric(vals));
            }
        }
        return txnVsApdex;
    }

    // Satisfied count plus half of the tolerating count
    private static Double getApdexScoreMetric(JSONArray apdexHistoVal) {
        Double satisfied= StringUtils.getAsDouble(((JSONObject) apdexHistoVal.get(0)).get("count"));
        Double toleration= StringUtils.getAsDouble(((JSONObject) apdexHistoVal.get(1)).get("count"));
        return satisfied+(toleration*0.5);
    }

    /**
     * Runs in two steps: the first query finds trace ids matching the name and sort key, and the
     * second fetches full traces for those ids. Without sortInput, the sort is start_time and the
     * name is an empty string.
     */
    public static JSONArray getDBTracesList(String requestURI, String sortInput,String service_name) throws Exception
    {
        String sort = "start_time";
        String name = "";
        if(!StringUtils.isEmptyString(sortInput)){
            // sortInput must be JSON holding both sort_key and name.
            JSONObject sortJson = (JSONObject)new JSONParser().parse(sortInput);
            sort = sortJson.get("sort_key").toString();
            name = sortJson.get("name").toString() ;
        }
        RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
        Object[] queryParams = {"s247apmtracedata",name,sort};
        JSONArray dbvalues = OtelApplogsDataHelper.getResultForServiceBasedQuery("logs.get.ot.traces.by.name", queryParams,requestInfo.getTimePair(),service_name);
        if(dbvalues != null && !dbvalues.isEmpty()) {
            StringBuilder inOp = new StringBuilder();
            inOp.append("in(");
            for(Object o: dbvalues)
            {
                JSONObject item = (JSONObject)o;
                inOp.append("\"");
                inOp.append(item.get("tr_id").toString());
                inOp.append("\",");
            }
            // Drops the trailing comma, so ids t1 and t2 produce in("t1","t2").
            inOp.deleteCharAt(inOp.length() - 1);
            inOp.append(")");
            queryParams = new Object[]{"s247apmtracedata",inOp,sort};
            return OtelApplogsDataHelper.getResultForServiceBasedQuery("logs.get.ot.traces.by.traceid", queryParams,requestInfo.getTimePair(),service_name);
        }
        // An empty or null first result skips the second query and returns an empty array.
        return new JSONArray();
    }

    /**
     * Lists services seen in the time window, followed by services that have a monitor but no
     * data. Both groups are limited to monitor ids in the user's resource list, and each entry
     * gets a running index and its tags.
     */
    public static Object getOtelDistinctServiceList(String requestURI) throws Exception {
        try {
            List<Map<String, Object>> result = new ArrayList<>();
            Long[] timePair;
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            timePair = requestInfo.getTimePair();
            JSONArray queryResult = OtelApplogsDataHelper.getDistinctServiceVsAvgrt(timePair);
            Map<String, Map<String, Object>> serviceVsMetrics = OtelApplogsDataHelper.getOtelServicesVsMetrics(queryResult);
            Map<String, String> serviceVsId = InsightUtilApi.getExistingSerivceWithMonitor(InsightUtilApi.getActualUserId());
            List<Long> userSpecificIds=APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.OTEL.getName());
            Map<Long, List<String>> appIdVsTags = APMInsightClientUtilAPI.getTagsEntries(userSpecificIds.toArray(new Long[userSpecificIds.size()]));
            int index = 0;
            if (queryResult != null) {
                while (index < queryResult.size()) {
                    List<String> tags=new ArrayList<>();
                    JSONObject row = (JSONObject) queryResult.get(index);
                    String serviceName = row.get(APMInsightAPIConstants.OTEL_DATA_KEYS.svc.name()).toString();
                    // -1 marks a service with no monitor; such a row is kept only if the user's id
                    // list itself contains -1.
                    Long monitorId=-1L;
                    if(serviceVsId.containsKey(serviceName)){
                        monitorId=StringUtils.getAsLong(serviceVsId.get(serviceName));
                        tags = (appIdVsTags != null && !appIdVsTags.isEmpty()) ? appIdVsTags.get(monitorId) : new ArrayList<>();
                        // Removing matched services leaves serviceVsId holding only monitored
                        // services that had no rows, which the second loop then adds.
                        serviceVsId.remove(serviceName);
                    }
                    if(!userSpecificIds.contains(monitorId)){
                        // index still advances for skipped rows, so positions follow query order
                        // and can have gaps.
                        index++;
                        continue;
                    }
                    index++;
                    OtelServiceStatusInfo service = new OtelServiceStatusInfo(monitorId, serviceName, index, tags, serviceVsMetrics.get(serviceName));
                    result.add(service.getDataAsJSON());
                }
            }
            for (Map.Entry<String, String> entry : serviceVsId.entrySet()) {
                Long monitorId=StringUtils.getAsLong(entry.getValue());
                List<String> tags = (appIdVsTags != null && !appIdVsTags.isEmpty()) ? appIdVsTags.get(monitorId) : new ArrayList<>();
                //Skip services that are not among the user's resources.
                if(!userSpecificIds.contains(monitorId)){
                    continue;
                }
                // Continues the index from the first loop, and this constructor takes no metrics
                // because these services had no rows in the window.
                OtelServiceStatusInfo service = new OtelServiceStatusInfo(monitorId, entry.getKey(), ++index, tags);
                result.add(service.getDataAsJSON());
            }
            return result;
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Delegates with a null resourceId.
     */
    public static Object getTraceDetails(String requestURI, String traceId) throws Exception{
        return getTraceDetails(requestURI,traceId,null);
    }
    public static Object getTraceDetails(String requestURI, String traceId,String resourceId) throws Exception {
        try {
            // The flag passed to OtelTraceData is true when the request URI contains "/ot/".
            OtelTraceData trData = new OtelTraceData(requestURI.contains("/ot/"));
            ArrayList<JSONObject> result = OtelApplogsDataHelper.getTraceData(traceId,resourceId);
            return trData.getTraceDataJson(result);
        }
        catch (Exception e){
            return handleApiException(e);
        }
    }

    /**
     * Builds the summary band of average response time, request count, error count and rate,
     * exception count and apdex. With no service name, the "all" query set and fixed 2000 ms
     * thresholds are used; otherwise the service's own threshold (2000 when -1) is used. The
     * topBandQueries entries are read by position: 0 average, 1 error split, 2 exceptions, 3
     * apdex, 4 request count.
     */
    public static Object getOtelTopBand(String requestURI, String service_name) throws Exception {
        RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
        Object[] queryParams = {"s247apmtracedata", service_name};
        String[] topBandQueries;
        Object[] apdexQueryParams;
        if(service_name == null) {
            topBandQueries = new String[]{"logs.get.service.avgrt.all", "logs.get.service.err.percentage.all","logs.get.service.exp.tb.count.all","logs.get.service.apdex.resp.count.for.allservice","logs.get.service.resp.count.all"};
            apdexQueryParams = new Object[]{"s247apmtracedata", 2000L, 2000L, 2000L * 4};
        }
        else {
            topBandQueries = new String[]{"logs.get.service.avgrt", "logs.get.service.err.percentage","logs.get.service.exp.tb.count","logs.get.service.apdex.resp.count.for.service","logs.get.service.resp.count"};
            Long monitorId = OtelApplogsDataHelper.getMonitorIdForServiceName(service_name);
            Long threshold = InsightUtilApi.getThresholdForOtel(monitorId);
            threshold = threshold == -1 ? 2000 : threshold;
            apdexQueryParams = new Object[]{"s247apmtracedata", service_name,threshold,threshold,(threshold*4)};
        }
        Map<String, Object> topband = new HashMap<>();
        Double duration = 0.0, totalCount = 0.0, errPert = 0.0;
        Long Reqcount = 0l;
        Long exceptionCount = 0l;
        Double apdex = 0.0;

        // avgrt stays 0.0 when the query returns nothing.
        JSONArray avgrt = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", SQLQueryAPI.getSQLString(topBandQueries[0],queryParams));
        if (avgrt != null && !avgrt.isEmpty()){
            duration=  StringUtils.getAsDouble(((JSONObject) avgrt.get(0)).get("avg(dur)"));
        }
        topband.put(APMInsightAPIConstants.OTEL_DATA_KEYS.avgrt.name(), StringUtils.roundOff(duration));

        // The request count is read from matched_count and fetched before the error split, because
        // the error rate divides by it.
        JSONObject reqCount = InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247apmtracedata", requestInfo.getTimePair(), "DESC", "1-1000", SQLQueryAPI.getSQLString(topBandQueries[4], queryParams));
        if (reqCount != null) {
            Reqcount = StringUtils.getAsLong(reqCount.get("matched_count"));
        }
        topband.put(APMInsightAPIConstants.COMMON_DATA_KEYS.count.name(), Reqcount);

        JSONObject errPer = InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247apmtracedata", requestInfo.getTimePair(), "DESC", "1-1000", SQLQueryAPI.getSQLString(topBandQueries[1], queryParams));
        if (errPer != null) {
            JSONArray values = (JSONArray) errPer.get("values");
            totalCount = StringUtils.getAsDouble(Reqcount);
            for (Object value : values) {
                JSONObject item = (JSONObject) value;
                Double count = StringUtils.getAsDouble(item.get("count"));
                if (item.get("err").toString().equals("true")) {
                    topband.put(APMInsightAPIConstants.COMMON_DATA_KEYS.errors.name(), count);
                    // error_rate is only set when the request count is positive. Example: an
                    // err=true count of 5 out of 200 gives 2.5.
                    if (totalCount > 0) {
                        errPert = StringUtils.roundOff((count / totalCount) * 100);
                        topband.put(APMInsightAPIConstants.COMMON_DATA_KEYS.error_rate.name(), errPert);
                    }
                }
            }
        }
        JSONObject expCount = InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247apmtracedata", requestInfo.getTimePair(), "DESC", "1-1000", SQLQueryAPI.getSQLString(topBandQueries[2], queryParams));
        if (expCount != null) {
            exceptionCount = StringUtils.getAsLong(expCount.get("matched_count"));
        }
        topband.put(APMInsightAPIConstants.COMMON_DATA_KEYS.exceptions.name(), exceptionCount);
        JSONArray apdexHisto;
        apdexHisto = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", "1-1000", SQLQueryAPI.getSQLString(topBandQueries[3],apdexQueryParams));

        if(apdexHisto != null) {
            // Apdex is the satisfied count plus half the tolerating count, divided by the request
            // count. Example: 80 satisfied, 10 tolerating and 100 requests give (80 + 5) / 100 =
            // 0.85; with zero requests it stays 0.0.
            if (Reqcount != 0) {
                Double apdexScore = getApdexScoreMetric(apdexHisto)/Reqcount;
                apdex = StringUtils.roundOff(apdexScore);
            }
        }
        topband.put(APMInsightAPIConstants.COMMON_DATA_KEYS.apdex.name(), apdex);
        return topband;
    }
}
