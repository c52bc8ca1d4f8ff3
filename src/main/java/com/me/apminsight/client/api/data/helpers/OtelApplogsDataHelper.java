/*
 * Builds log-search queries over OpenTelemetry trace records and turns their JSON rows into
 * metrics per transaction, service and database operation. Each query method fills a named
 * template through SQLQueryAPI.getSQLString with positional parameters, and in the calls made here
 * the first parameter is always a log type. It then runs the query through InsightUtilApi over a
 * time window, usually taken from a RequestInfo built from the request URI. Caller conditions go
 * through getDynamicCondition, and service filters are spliced in just after the LOGTYPE_STRING
 * prefix. The aggregation methods read grouped result rows and compute averages, extremes and
 * error percentages, and they keep no state between calls.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightBaseAPI;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class OtelApplogsDataHelper extends APMInsightBaseAPI {

    /**
     * Its length is the fixed offset where appendServiceNameCondition splits a query, so it must
     * match the query's leading text exactly, including the trailing space.
     */
    public static final String LOGTYPE_STRING = "logtype=\"s247apmalltraces\" ";
    /**
     * A quoted host name is appended to this; the trailing space keeps the name separate from the
     * keyword.
     */
    private static final String HOST_CONDITION = "and p_host CONTAINS ";

    public static JSONArray getMappingDetailsData(String requestURI, String traceId) throws Exception {
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
        Object[] queryParams;
        String queryStr;
        // With a trace id the ".tr" template is used and the id becomes the second parameter;
        // without one, only the log type is passed.
        if( traceId != null ) {
            queryParams = new Object[]{"s247apmtracedata", traceId};
            queryStr = "logs.get.mapping.details.tr";
        } else {
            queryParams = new Object[]{"s247apmtracedata"};
            queryStr = "logs.get.mapping.details";
        }
        return getResultForQuery(queryStr,queryParams, requestInfo.getTimePair());
    }

    public static JSONObject getErrorCountData(RequestInfo requestInfo,String traceId,String hostName,String type,String serviceName) throws Exception {
        String errorQuery ;
        // The ".tr" variant takes the trace id as an extra second parameter, so host, type and
        // service shift one place to the right.
        if(traceId!=null){
            Object[] queryParams = new Object[]{"s247apmtracedata", traceId,hostName,type,serviceName};
            errorQuery= SQLQueryAPI.getSQLString("logs.get.service.error.comp.mapping.details.tr", queryParams);
        }else {
            Object[] queryParams = new Object[]{"s247apmtracedata", hostName,type,serviceName};
            errorQuery= SQLQueryAPI.getSQLString("logs.get.service.error.comp.mapping.details", queryParams);
        }
        // "1-1000" fills the same slot that getTraceRecordsData fills with the caller's limits,
        // and the call also returns a matched count.
        return InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247apmtracedata", requestInfo.getTimePair(),"DESC","1-1000",errorQuery);
    }

    public static JSONObject getHostErrorCountData(RequestInfo requestInfo,String type,String serviceName) throws Exception {
        String errorQuery ;
        Object[] queryParams = new Object[]{"s247apmtracedata",type,serviceName};

        errorQuery= SQLQueryAPI.getSQLString("logs.get.host.error.comp.mapping.details", queryParams);

        return InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247apmtracedata", requestInfo.getTimePair(),"DESC","1-1000",errorQuery);
    }

    public static JSONArray getAvgRespTimeByTxnData(RequestInfo requestInfo,String condition) throws Exception{
        return  getResultForQueryWithCondition(requestInfo, condition, "logs.get.avg.resptime.by.txn");
    }
    public static JSONArray getAvgErrorRespTimeForTxnData(RequestInfo requestInfo,String queryCondition,String txnName) throws Exception{
        // Unlike getResultForQueryWithCondition, this passes the transaction name as a third
        // template parameter after the condition.
        String condition = getDynamicCondition(queryCondition);
        Object[] queryParams = new Object[]{"s247apmtracedata",condition,txnName};
        return  getResultForQuery("logs.get.error.over.resptime.by.txn",queryParams, requestInfo.getTimePair());
    }

    public static JSONArray getResultForQueryWithCondition(RequestInfo requestInfo,String queryCondition, String queryStr) throws Exception{
        String condition = getDynamicCondition(queryCondition);
        Object[] queryParams = new Object[]{"s247apmtracedata",condition};
        return getResultForQuery(queryStr,queryParams, requestInfo.getTimePair());
    }

    public static ArrayList<JSONObject> getTraceData(String traceId, String resourceId) throws Exception {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Calendar.getInstance is lenient, so setting the day of month to -30 resolves to 31 days
        // before the first of the current month, at the current time of day; that instant opens
        // the window and the present time closes it.
        calendar.set(Calendar.DATE, -30);
        Long timePair[] = {calendar.getTimeInMillis(), System.currentTimeMillis()};
        // A non-empty resourceId switches the search to sampling-trace records; a null or empty
        // one searches the trace data.
        String logType = StringUtils.isEmptyString(resourceId) ? "s247apmtracedata" : "s247apmsamplingtrace";
        Object[] queryParams = new Object[]{logType, traceId};
        return getResultForQuery("logs.get.tr", queryParams, timePair);
    }

    // A "groupby" clause is passed through as is; any other condition is joined with "and".
    private static String getDynamicCondition(String queryCondition) {
        // Only a condition that starts with "groupby" at index 0 is left unchanged, so "a groupby
        // b" becomes "and a groupby b". A null condition fails this test and becomes "" in the
        // else branch.
        if(queryCondition != null && queryCondition.indexOf("groupby") == 0){
            queryCondition = queryCondition==null ? "" : queryCondition;
        }else{
            queryCondition = queryCondition==null ? "" : "and " + queryCondition;
        }
        return queryCondition;
    }
    // Inserts the service name filter right after the leading logtype clause.
    private static String appendServiceNameCondition( String service_name, String query){
        // The query must begin with LOGTYPE_STRING. With a shorter string, substring throws
        // StringIndexOutOfBoundsException, and with a different prefix the filter lands
        // mid-clause. For example, 'logtype="s247apmalltraces" and x' becomes the prefix, then
        // SERVICE_NAME_CONDITION, then "svc" in quotes and a space, then 'and x'.
        return query.substring(0, LOGTYPE_STRING.length())
                + APMInsightConstants.SERVICE_NAME_CONDITION + "\"" + service_name + "\" " +
                query.substring(LOGTYPE_STRING.length());
    }
    public static JSONArray getResultForServiceBasedQuery(String queryStr, Object[] queryParams, Long[] timePair, String service_name) throws Exception{
        String query = SQLQueryAPI.getSQLString(queryStr, queryParams);
        // A null or empty service name leaves the query unfiltered.
        if(service_name != null && !service_name.isEmpty()){
            // The query is trimmed first so that leading whitespace does not shift the fixed
            // prefix offset.
            query = appendServiceNameCondition(service_name,query.trim());
        }

        return  InsightUtilApi.queryDataFromAppLogs("s247apmtracedata",timePair, "DESC", query.trim());

    }

    /**
     * Shared path for most query methods: it fills the template and searches the trace data
     * newest-first, with no limits argument.
     */
    private static JSONArray getResultForQuery(String queryStr, Object[] queryParams, Long[] timePair) throws Exception{
        String query = SQLQueryAPI.getSQLString(queryStr,queryParams);
        return InsightUtilApi.queryDataFromAppLogs("s247apmtracedata",timePair, "DESC", query);
    }

    public static JSONArray getTraceRecordsData(String requestURI, String queryCondition, String limits) throws Exception {
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
        String condition = getDynamicCondition(queryCondition);
        Object[] queryParams=new Object[]{"s247apmtracedata",condition};

        String queryStr ="logs.get.tr.record";

        // For URLs containing "/ot/", the caller's condition is discarded and the root-span
        // template is used with "ot" as its second parameter; the limits are still applied.
        if(requestInfo.getRequestUrl().contains("/ot/")){
            queryParams=new Object[]{"s247apmtracedata","ot"};
            queryStr="logs.get.url.root.span";
        }

        String query = SQLQueryAPI.getSQLString(queryStr,queryParams);
        return InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", limits,query);
    }

    public static JSONArray getSpanRecordsByResourceData(String requestURI, String hostName, String resName) throws Exception {
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
        String hostCondition = "";
        // With no host the placeholder gets "", so the template runs without a host filter.
        if(hostName!=null){
            hostCondition  =  HOST_CONDITION+"\""+hostName+"\"";
        }
        // resName fills both the third and fourth template parameters.
        Object[] queryParams = new Object[]{"s247apmtracedata",hostCondition,resName,resName};
        String query = SQLQueryAPI.getSQLString("logs.get.spans.by.resource",queryParams);
        // Returns at most the range "1-25" of matching span records.
        return InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", "1-25",query);
    }

    public static JSONArray getTraceRecordsByResourceData(String requestURI,String queryCondition,String resName) throws Exception {
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
        String condition=getDynamicCondition(queryCondition);
        // name() gives the enum constant's own identifier, "resource_hash", which the template
        // uses as the field to match resName against.
        String resField = APMInsightConstants.OPENTELEMETRY_APPLOGS_KEYS.resource_hash.name();
        Object[] queryParams = new Object[]{"s247apmtracedata",condition,resField,resName};
        return getResultForQuery("logs.get.records.by.resource",queryParams, requestInfo.getTimePair());
    }
    public static Long getMonitorIdForServiceName(String service_name){
        // Returns null for a null or empty name and for a name with no monitor in the current
        // user's service-to-monitor map.
        if( service_name != null && !service_name.isEmpty()) {
            Map<String, String> serviceVsId = InsightUtilApi.getExistingSerivceWithMonitor(InsightUtilApi.getActualUserId());
            if(serviceVsId.get(service_name) != null) {
                return StringUtils.getAsLong(serviceVsId.get(service_name));
            }
        }
        return null;
    }

    public static JSONArray getDistinctServiceVsAvgrt(Long[] timePair) throws Exception {
        return getResultForQuery("logs.get.services.list", new Object[]{"s247apmtracedata"}, timePair);
    }
    /**
     * errsplit rows carry a "count" and a "Value(s)" array of sub-rows, each holding err, count,
     * sum(dur), max(dur) and min(dur). A null errsplit yields an empty array.
     */
    public static JSONArray getOtelResList(JSONArray errsplit, boolean dbList,boolean dttrace,Map<String, Double> txnVsApdex,String txnType) {
        JSONArray result = new JSONArray();
        int itr=0;
        if( errsplit != null ) {
            for (Object i : errsplit) {
                Map<String, Object> res = new HashMap<>();
                Map<String, Object> info = new HashMap<>();
                Map<String, Object> resp = new HashMap<>();
                JSONObject item = (JSONObject) i;
                String name;
                // A DB row's "db_ops" is split on whitespace: the first token is the operation and
                // the second, if present, is the table, otherwise "". txnType is read only for
                // non-DB rows.
                if(dbList){
                    name = item.get("db_ops").toString();
                    String[] ops=name.split("\\s+");
                    info.put("operation_name",ops[0]);
                    info.put("table_name",ops.length>1?ops[1]:"");
                }else {
                     name = txnType.contains("txn") ? item.get("org").toString() : item.get("name").toString();
                }
                info.put("name", name);
                // The index is taken before the row can be skipped below, so the output indices
                // can have gaps.
                info.put("index",itr++);
                Double count = StringUtils.getAsDouble(item.get("count"));
                Double sum = 0d;
                Double max = 0d;
                Double min = 0d;
                Double errPert = 0d;
                Double errCount = 0d;
                JSONArray values = (JSONArray) item.get("Value(s)");
                // Rows with no "Value(s)" are dropped, and in dttrace mode so are rows with only
                // one sub-row.
                if(values != null && (!dttrace || values.size() > 1)) {
                    for (Object v : values) {
                        JSONObject val = (JSONObject) v;
                        // The err flag is checked only outside dttrace mode. If several sub-rows
                        // have err "true", the last one sets the error count.
                        if(!dttrace && val.get("err").toString().equals("true")) {
                            errCount = StringUtils.getAsDouble(val.get("count"));
                            // Example: count 4 and an error sub-row with count 1 give errPert
                            // 25.0.
                            errPert = (errCount / count) * 100;
                        }
                        sum = sum + StringUtils.getAsDouble(val.get("sum(dur)"));
                        Double pMax = StringUtils.getAsDouble(val.get("max(dur)"));
                        Double pMin = StringUtils.getAsDouble(val.get("min(dur)"));
                        if (pMax > max)
                            max = pMax;
                        // min starts at 0, so the first sub-row always sets it and later ones keep
                        // the smaller value. For sub-row minimums 5 and 3, min goes 0 to 5 to 3.
                        if (pMin < min || min == 0)
                            min = pMin;
                    }
                    // txnVsApdex must not be null once a row gets this far. The stored apdex total
                    // is divided by the row count.
                    if(txnVsApdex.get(info.get("name")) != null) {
                        resp.put("apdex", StringUtils.roundOff(txnVsApdex.get(info.get("name"))/count));
                    }
                    resp.put("request_count", count);
                    // The average is the sum of sub-row durations divided by the total count; for
                    // example, sums 100 and 60 with count 4 give 40.
                    resp.put("response_time", StringUtils.roundOff(sum/count));
                    resp.put("max_response_time", max);
                    resp.put("min_response_time", min);
                    if(! dttrace){
                        // err_count holds the raw error count, while error_count holds the rounded
                        // percentage.
                        resp.put("err_count", errCount);
                        resp.put("error_count", StringUtils.roundOff(errPert));
                    }
                    res.put("info", info);
                    res.put("response_time_data", resp);
                    result.add(res);
                }
            }
        }
        return result;
    }
    /**
     * Uses the same sub-row arithmetic as getOtelResList, keyed by each row's "svc" value. Rows
     * without "Value(s)" are left out, and a repeated service name keeps the metrics of its last
     * row.
     */
    public static Map<String , Map<String, Object>> getOtelServicesVsMetrics(JSONArray errsplit) {
        Map<String , Map<String, Object>> serviceVsMetrics=new HashMap<>();
        int itr=0;
        if( errsplit != null ) {
            for (Object i : errsplit) {
                Map<String, Object> res = new HashMap<>();
                Map<String, Object> resp = new HashMap<>();
                JSONObject item = (JSONObject) i;
                String name = item.get("svc").toString();
                Double count = StringUtils.getAsDouble(item.get("count"));
                Double sum = 0d;
                Double max = 0d;
                Double min = 0d;
                Double errPert = 0d;
                Double errCount = 0d;
                JSONArray values = (JSONArray) item.get("Value(s)");
                if(values != null) {
                    for (Object v : values) {
                        JSONObject val = (JSONObject) v;
                        // Error handling is always on here because there is no dttrace mode.
                        if (val.get("err").toString().equals("true")) {
                            errCount = StringUtils.getAsDouble(val.get("count"));
                            errPert = (errCount / count) * 100;
                        }
                        sum = sum + StringUtils.getAsDouble(val.get("sum(dur)"));
                        Double pMax = StringUtils.getAsDouble(val.get("max(dur)"));
                        Double pMin = StringUtils.getAsDouble(val.get("min(dur)"));
                        if (pMax > max)
                            max = pMax;
                        if (pMin < min || min == 0)
                            min = pMin;
                    }
                    resp.put("request_count", count);
                    resp.put("response_time", StringUtils.roundOff(sum / count));
                    resp.put("max_response_time", max);
                    resp.put("min_response_time", min);
                    resp.put("err_count", errCount);
                    resp.put("error_count", StringUtils.roundOff(errPert));
                    serviceVsMetrics.put(name, resp);
                }
            }
        }
        return serviceVsMetrics;
    }

    /**
     * errSplit is iterated directly, so it must not be null. Rows here already carry aggregates
     * such as avg(dur), sum(err_cnt) and percentile(dur) rather than sub-rows.
     */
    public static JSONArray getTxnResData(JSONArray errSplit, boolean dbList, Map<String, Double> txnVsApdex, ArrayList<String> keyTxnName,RequestInfo requestInfo) {
        JSONArray result = new JSONArray();
        int itr=0;
        Map<String,Long> keyTxnNameVsId = new HashMap<>();
        // The key-transaction map is loaded only for transaction lists; DB lists keep the empty
        // map.
        if(!dbList){
             keyTxnNameVsId = APMInsightDBUtil.getKeyTxnNameVsId(requestInfo.getParentId());
        }
        for(Object data : errSplit){
            JSONObject item = (JSONObject) data;
            Map<String,Object> resultObj = new HashMap<>();
            Map<String,Object> info = new HashMap<>();
            Map<String,Object> responseTimeObj = new HashMap<>();
            String name;
            if(dbList){
                 name = String.valueOf(item.get("db_ops"));
                        // "db_ops" splits on "/" if present, otherwise on "-". Only exactly two
                        // parts are kept: "SELECT/users" gives SELECT and users, while
                        // "INSERT-a-b" has three parts and is skipped.
                        String[] ops= name.contains("/") ? name.split("/"): name.split("-");
                        if(ops.length != 2){
                    continue;
                }
                info.put("operation_name",ops[0]);
                info.put("operationId",name);
                info.put("table_name",ops[1]);
            }else {
                name = String.valueOf(item.get("org"));
                int httpIndex = name.indexOf("http");
                String txnName;
                // Background transactions that contain "http" keep everything from "http" onward.
                // Other names keep only the segment after the first "//", so "x//api/orders" gives
                // "api/orders", and a name with no "//" is used whole.
                if (httpIndex != -1 && name.contains("transaction/bckgrnd/")) {
                    txnName = name.substring(httpIndex);
                } else {
                    String[] nameParts = name.split("//");
                    txnName = nameParts.length > 1 ? nameParts[1] : name;
                }
                // A non-empty keyTxnName list acts as an allow-list on the derived name; a null or
                // empty list keeps every row.
                if (keyTxnName != null && keyTxnName.size() > 0 && !keyTxnName.contains(txnName)) {
                    continue;
                }
                if (keyTxnNameVsId.containsKey(txnName)) {
                    info.put("is_key_transaction", 1);
                    info.put("key_transaction_id", keyTxnNameVsId.get(txnName));
                } else {
                    info.put("is_key_transaction", 0);
                }
                // transaction_name is set only for names longer than 15 characters that contain
                // "//", and it gets a leading "/" unless the transaction is in the background.
                if (name.length() > 15 && name.contains("//")) {
                    info.put("transaction_name", name.contains("transaction/bckgrnd/") ?txnName  : "/" + txnName);
                }
            }
            info.put("name",  name);
            // Skipped rows use continue before this line, so the indices here stay consecutive.
            info.put("index",itr++);
            Double count        =   StringUtils.getAsDouble(item.get("count"),0d);
            long errCnt         =   StringUtils.getAsLong(item.get("sum(err_cnt)"),0l);
            JSONArray percentile    =   (JSONArray) item.get("percentile(dur)");
            // A non-empty percentile array is read at positions 0, 1 and 2 as the 90th, 95th and
            // 99th percentiles, so it must hold at least three entries.
            if(percentile != null && percentile.size() > 0) {
                responseTimeObj.put("percentile_90",((JSONObject)percentile.get(0)).get("value"));
                responseTimeObj.put("percentile_95",((JSONObject)percentile.get(1)).get("value"));
                responseTimeObj.put("percentile_99",((JSONObject)percentile.get(2)).get("value"));
            }
            responseTimeObj.put("err_count",errCnt);
            // errCnt*100 is a long and count is a Double, so the division is floating-point.
            // Before rounding, count 200 and errCnt 5 give 2.5, with succ_count 195 and succ_perc
            // 97.5.
            responseTimeObj.put("error_count",StringUtils.roundOff((errCnt*100/count)));
            responseTimeObj.put("succ_count",StringUtils.getAsDouble(count-errCnt));
            responseTimeObj.put("succ_perc",(100.0-StringUtils.roundOff((errCnt*100/count))));
            responseTimeObj.put("cpu_time",StringUtils.roundOff(StringUtils.getAsDouble(item.get("avg(cpu)"),0d)));
            responseTimeObj.put("avg_http_bytes_in",StringUtils.roundOff(StringUtils.getAsDouble(item.get("avg(bin)"),0d)));
            responseTimeObj.put("avg_http_bytes_out",StringUtils.roundOff(StringUtils.getAsDouble(item.get("avg(bout)"),0d)));
            responseTimeObj.put("max_bytes_in",StringUtils.roundOff(StringUtils.getAsDouble(item.get("max(bin)"),0d)));
            responseTimeObj.put("max_bytes_out",StringUtils.roundOff(StringUtils.getAsDouble(item.get("max(bout)"),0d)));
            responseTimeObj.put("min_bytes_in",StringUtils.roundOff(StringUtils.getAsDouble(item.get("min(bin)"),0d)));
            responseTimeObj.put("min_bytes_out",StringUtils.roundOff(StringUtils.getAsDouble(item.get("min(bout)"),0d)));
            responseTimeObj.put("total_http_bytes_in",StringUtils.roundOff(StringUtils.getAsDouble(item.get("sum(bin)"),0d)));
            responseTimeObj.put("total_http_bytes_out",StringUtils.roundOff(StringUtils.getAsDouble(item.get("sum(bout)"),0d)));
            responseTimeObj.put("request_count",count);
            responseTimeObj.put("response_time",StringUtils.roundOff(StringUtils.getAsDouble(item.get("avg(dur)"),0d)));
            responseTimeObj.put("total_response_time",StringUtils.getAsDouble(item.get("sum(dur)"),0d));
            responseTimeObj.put("max_response_time",StringUtils.roundOff(StringUtils.getAsDouble(item.get("max(dur)"),0d)));
            responseTimeObj.put("min_response_time",StringUtils.roundOff(StringUtils.getAsDouble(item.get("min(dur)"),0d)));
            resultObj.put("info",info);
            resultObj.put("response_time_data",responseTimeObj);
            // Apdex is looked up by the derived transaction_name rather than by the raw name that
            // getOtelResList uses.
            if(!dbList && txnVsApdex != null) {
                resultObj.put("apdex",StringUtils.roundOff(txnVsApdex.get(info.get("transaction_name"))));
            }
            result.add(resultObj);
        }
        return result;
    }
}
