/*
 * Loads thread-profile records for a time window, either from the raw-data SQL store or from
 * application-log queries, and turns each one into a list row: collection time, trace id, instance
 * id, CPU time, memory, then five metrics parsed from a parameters JSON. For a single trace id it
 * builds a thread-dump view from the trace's metadata, its instance info and the stored trace
 * file. If the profiled trace is stored as a flat array, it is turned into a tree and written
 * back. The correlation path reads profile rows from the logs and fetches each row's dump. It then
 * keys the dump's threads by name and id and matches them against sampled traces from the half
 * hour before the collection time.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.client.TimeWindow;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.apminsight.server.util.TransactionTraceFileAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ThreadProfileDataHelper extends BaseDataHelper {


    /**
     * Position of the composite "instance_transaction_collectionTime" id inside the rows built by
     * processResultJson; fetchTraceDetailsForThreadProfiles reads the trace id from this index.
     */
    private static final int TRACE_INFO_ID_INDEX = 1;

    /**
     * The "applogs_data" custom flag picks the source. With it set, the parent id is ignored and
     * rows come from the logs query. Without it, a TRACE_INFO meta query runs over the request's
     * time pair.
     */
    public static List<List> getAllThreadProfileDetails(long parentId, RequestInfo requestInfo) throws Exception {
        if ((boolean) requestInfo.getCustom("applogs_data")) {
            return getAllThreadProfileDetailsFromAppLogs(requestInfo);
        }
        // Works on a clone, so the table type and data type set here are not applied to the
        // request's own partition context.
        PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
        context.setDataTableType(APMDataTableType.TRACE_INFO);
        context.setDataType(DataType.META);
        int limit = requestInfo.getListSize();
        Long[] timeWindow = requestInfo.getTimePair();
        String parentIdParam = processParamsForApp(parentId, requestInfo);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, context.getApplicationId()), timeWindow);
        // Parameter order must match the "get.allthreadprofiles" template: a null first slot, then
        // the parent id parameter, then the window start and end.
        Object[] queryParams = new Object[]{null, parentIdParam, timeWindow[0], timeWindow[1]};
        String query = qC.constructQuery("get.allthreadprofiles", context, queryParams);
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch all traces is " + query);
        return getQueryResult(query, limit);
    }

    /**
     * A list size of zero or less falls back to 50 rows. Any query or processing failure is logged
     * and gives an empty JSONArray, so callers get an empty list, not an exception.
     */
    private static List<List> getQueryResult(String query, int limit) {
        try {
            List<Object[]> resultSet = new ArrayList<Object[]>();
            resultSet = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, limit > 0 ? limit : 50, new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            return processResultSet(resultSet);
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "ThreadProfileDataHelper : Unable to retrieve thread profile information.", e);
            return new JSONArray();
        }
    }

    /**
     * Columns 0 to 3 are copied unchanged, column 4 becomes a long, and column 5 is parsed as
     * parameters JSON. An exception stops the loop, but rows already built are still returned.
     */
    private static List<List> processResultSet(List<Object[]> resultSet) {
        List threadProfileList = new ArrayList();
        try {
            for (Object[] data: resultSet) {
                List threadProfileMetrics = new ArrayList();
                threadProfileMetrics.add(data[0]);
                threadProfileMetrics.add(data[1]);
                threadProfileMetrics.add(data[2]);
                threadProfileMetrics.add(data[3]);
                threadProfileMetrics.add(StringUtils.getAsLong(data[4]));
                parseAndAppendAdditionalMetrics(castAndFormatParameterString(data[5]), threadProfileMetrics);
                threadProfileList.add(threadProfileMetrics);
            }
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "ThreadProfileDataHelper : Unable to process thread profile information.", e);
        }
        return threadProfileList;
    }

    /**
     * Appends Count, minCpu, maxCpu, minMem and maxMem in that order, each as a long, so a full
     * row has ten entries. If parsing fails part-way, the error is only logged and the row keeps
     * whatever was appended before the failure, which can be as few as five entries.
     */
    private static void parseAndAppendAdditionalMetrics(String parametersString, List resultSet) {
        try{
            JSONParser parser = new JSONParser();
            JSONObject parametersJson = (JSONObject) parser.parse(parametersString);
            resultSet.add(StringUtils.getAsLong(parametersJson.get("Count")));
            resultSet.add(StringUtils.getAsLong(parametersJson.get("minCpu")));
            resultSet.add(StringUtils.getAsLong(parametersJson.get("maxCpu")));
            resultSet.add(StringUtils.getAsLong(parametersJson.get("minMem")));
            resultSet.add(StringUtils.getAsLong(parametersJson.get("maxMem")));
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "ThreadProfileDataHelper:getParametersAsJSON : Unable to parse parameters.", e);
        }
    }

    /**
     * Same row limit rule as the SQL path: zero or less becomes 50, sent as the range "1-50". A
     * null or empty result gives an empty list.
     */
    private static List<List> getAllThreadProfileDetailsFromAppLogs(RequestInfo requestInfo) throws Exception {
        int limit = requestInfo.getListSize();
        limit = limit > 0 ? limit : 50;
        Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo)};
        String query = SQLQueryAPI.getSQLString("logs.get.thread.profiles", queryParams);
        List<List> threadProfilesList = new ArrayList<>();
        JSONArray queryResult = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), "1-"+limit);
        if(queryResult != null && !queryResult.isEmpty()) {
            threadProfilesList = processResultJson(queryResult);
        }
        return threadProfilesList;
    }

    /**
     * [field_sequence_in_list [
     *
     * collection time 000
     * instanceId_transactionId_collectionTime 001
     * instance id 002
     * cpu time 003
     * memory allocated 004
     * parameters (05 fields) 005
     * ]]
     */
    private static List<List> processResultJson (JSONArray logsResult) {
        // Instance, transaction and collection time are read as longs. CPU time is added as
        // returned, without conversion.
        List<List> threadProfileList = new ArrayList<>();
        for (Object eachData : logsResult) {
            JSONObject eachProfile = (JSONObject) eachData;
            List<Object> threadDetails = new ArrayList<>();
            Object txnId = StringUtils.getAsLong(eachProfile.get(APMInsightConstants.APM_APPLOG_KEYS.transactionid.name()));
            Object collectionTime = StringUtils.getAsLong(eachProfile.get(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name()));
            Object insId = StringUtils.getAsLong(eachProfile.get(APMInsightConstants.APM_APPLOG_KEYS.instanceid.name()));
            threadDetails.add(collectionTime);
            // The composite trace id, for example instance 12, transaction 34 and time 1000 give
            // "12_34_1000". getThreadDumpDetails takes this string as its trace id.
            threadDetails.add(insId + "_" + txnId + "_" + collectionTime);
            threadDetails.add(insId);
            threadDetails.add(eachProfile.get(APMInsightConstants.APM_APPLOG_KEYS.cputime.name()));
            threadDetails.add(StringUtils.getAsLong(eachProfile.get(APMInsightConstants.APM_APPLOG_KEYS.memoryallocated.name())));
            parseAndAppendAdditionalMetrics((String) eachProfile.get(APMInsightConstants.APM_APPLOG_KEYS.parameters.name()), threadDetails);
            threadProfileList.add(threadDetails);
        }
        return threadProfileList;
    }

    public static JSONObject getThreadDumpDetails(long parentId, RequestInfo requestInfo) {
        // The parent id is not used; the trace id comes from the "traceInfoId" custom value of the
        // request.
        String traceInfoId = requestInfo.getCustom("traceInfoId").toString();
        return getThreadDumpDetails(traceInfoId, requestInfo);
    }

    /**
     * Any exception is logged and whatever has been put into the result so far is returned. This
     * is an empty object if the failure comes before the dump is found. Callers check for
     * "thread_dump" to tell whether a dump was loaded.
     */
    public static JSONObject getThreadDumpDetails(String traceInfoId, RequestInfo requestInfo) {
        JSONObject json = new JSONObject();
        try {
            long applicationId = requestInfo.getApplicationId();
            Map threadDumpInfo = (boolean) requestInfo.getCustom("applogs_data") ? getTraceDetailsFromAppLogs(traceInfoId, applicationId) :
                getTraceDetails(traceInfoId, applicationId, requestInfo.getTimePair());
            long instanceId = StringUtils.getAsLong(threadDumpInfo.get("instanceid"));
            InstanceInfo iInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId);
            // An unknown instance still gets an "instanceInfo" entry, holding an empty object.
            threadDumpInfo.put("instanceInfo", iInfo == null ? new JSONObject(): iInfo.getDataAsJSON());
            JSONArray threadDumpArray = TransactionTraceFileAPI.getStoredTraceInfo(instanceId, threadDumpInfo);
            // The parameters string is removed from the info and its fields are merged in at top
            // level. Fields with the same name as existing keys overwrite them.
            if(threadDumpInfo.get("parameters") != null){
                JSONParser parser = new JSONParser();
                JSONObject parametersJson = (JSONObject)parser.parse(castAndFormatParameterString(threadDumpInfo.remove("parameters")));
                threadDumpInfo.putAll(parametersJson);
            }
            // Only the first stored trace entry is read, and the output is filled only when it has
            // a "threadDump" key.
            if(threadDumpArray.size() > 0)  {
                JSONParser parser = new JSONParser();
                JSONObject threadDumpJson = (JSONObject) parser.parse(threadDumpArray.get(0).toString());
                if (threadDumpJson.containsKey("threadDump")) {
                    JSONArray threadDumpDetails = (JSONArray) threadDumpJson.get("threadDump");
                    json.put("thread_dump", threadDumpDetails);
                    // The info map is put by reference, so it also shows the parameter fields
                    // merged in above.
                    json.put("thread_dump_info", threadDumpInfo);
                    // Version 2 means the stored entry carries a "profiledTrace" key, version 1
                    // means it does not. When the key is missing, the cast below gets null and
                    // "thread_profile_trace" is null.
                    json.put("thread_dump_version", threadDumpJson.containsKey("profiledTrace")?2:1);
                    try{
                        JSONObject profiledTraceBeforeTrace = (JSONObject) threadDumpJson.get("profiledTrace");
                        json.put("thread_profile_trace", profiledTraceBeforeTrace);
                    } catch(java.lang.ClassCastException ce){// profiledTrace stored as a flat array: convert to a tree and store it back
                        JSONArray traceArray = new JSONArray();
                        JSONObject traceContentList = new JSONObject();
                        JSONArray profiledTraceBeforeTrace = (JSONArray) threadDumpJson.get("profiledTrace");
                        JSONObject traceStackTree = constructLinerToStackTree(profiledTraceBeforeTrace);
                        traceContentList.put("profiledTrace", traceStackTree);
                        traceContentList.put("threadDump", threadDumpDetails);
                        traceArray.add(traceContentList);
                        // The rebuilt tree and the dump are saved back as a one-element array,
                        // keyed by application, instance, transaction and collection time, under
                        // the path from getTraceFilePath. Later reads then take the object branch
                        // above. These info values must be Long, or the casts throw and the outer
                        // catch logs the error.
                        InsightUtilApi.updateThreadProfileDetails(applicationId, instanceId, (long) threadDumpInfo.get("transactionid"), (long)threadDumpInfo.get("collectiontime"), getTraceFilePath((long)threadDumpInfo.get("instanceid"), (long)threadDumpInfo.get("transactionid"),(long) threadDumpInfo.get("collectiontime")), traceArray.toJSONString(),(String)threadDumpInfo.get("blockid"));
                        json.put("thread_profile_trace", traceStackTree);
                    }
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "ThreadProfileDataHelper : Unable to retrieve stack trace information.", e);
        }
        return json;
    }

    /**
     * The path is the trace directory for the snapshot date, formatted by TRACE_DIR_FMT, plus
     * "instance_transaction_time.json".
     */
    private static String getTraceFilePath(long instanceId,long transactionId,long snapshotTime){
        String dateDir = APMInsightConstants.TRACE_DIR_FMT.format(new Date(snapshotTime));
        String filePath = dateDir+File.separator+instanceId + "_" + transactionId + "_" + snapshotTime + ".json";
        // Doubles every backslash: the regex matches one backslash and the replacement writes two.
        // For example, "d\1_2_3.json" becomes "d\\1_2_3.json".
        filePath = filePath.replaceAll("\\\\","\\\\\\\\");
        return filePath;
    }

    // Builds a tree from flat nodes linked by index/parent; the root is the node with index 1.
    private static JSONObject constructLinerToStackTree(JSONArray stackArray){
        // Maps each node's index (a Long) to its converted node. A parent must appear before its
        // children, or the lookup gives null and the child cannot be attached. For example, index
        // 1 with parent 0, index 2 with parent 1, and index 3 with parent 2 give the chain 1, 2,
        // 3.
        JSONObject result = new JSONObject();
        for(int i =0; i < stackArray.size(); i++){
            JSONObject eachChild = (JSONObject) stackArray.get(i);
            Long parentId = (Long) eachChild.get("parent");
            Long index = (Long) eachChild.get("index");
            JSONObject traceChild = new JSONObject();
            traceChild.put("name", eachChild.get("method_name"));
            traceChild.put("line", eachChild.get("line"));
            traceChild.put("cpc", eachChild.get("call_percent"));
            traceChild.put("children", new JSONArray());
            // A parent of 0 marks a top-level node, which is registered but not attached to
            // anything.
            if(!result.containsKey(index))  {
                if(parentId != 0){
                    JSONObject eachchild = (JSONObject)result.get(parentId);
                    JSONArray children = (JSONArray)eachchild.get("children");
                    children.add(traceChild);
                }
                result.put(index, traceChild);
            } else{
                JSONObject eachchild = (JSONObject)result.get(parentId);
                JSONArray children = (JSONArray)eachchild.get("children");
                children.add(traceChild);
            }
        }
        // Returns the node with index 1, or null when no such node exists.
        return (JSONObject)result.get(1L);
    }

    /**
     * For application scope, all instances are queried and the scope id is left out. For any other
     * scope, the scope id narrows the query to one instance. Query failures propagate to the
     * caller.
     */
    public static List<Object[]> getAutomationThreadDumpList(RequestInfo rInfo) throws Exception {
        PartitionContext context = rInfo.getPartitionContext();
        context.setDataTableType(APMDataTableType.TRACE_INFO);
        context.setDataType(DataType.META);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, rInfo.getApplicationId()), rInfo.getTimePair());
        String queryKey = "get.threaddump.byins";
        Long timePair[] = rInfo.getTimePair();
        Object queryparams[] = new Object[]{null, rInfo.getScopeId(), timePair[0], timePair[1]};
        if(rInfo.getScope().equals(ResourceType.APPLICATION)) {
            queryKey = "get.threaddump.byapp";
            queryparams = new Object[]{null, timePair[0], timePair[1]};
        }
        String query = qC.constructQuery(queryKey, context, queryparams);
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch thread_dump list sql: " + query);
        List<Object[]> threadDumpList = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return threadDumpList;
    }

    public static Object[] getThreadDumpFileRow(RequestInfo rInfo, Long collectionTime) {
        PartitionContext context = rInfo.getPartitionContext();
        context.setDataTableType(APMDataTableType.TRACE_INFO);
        context.setDataType(DataType.META);
        // Start and end are both the collection time, so the lookup covers that single moment.
        Long time[] = {collectionTime, collectionTime};
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, rInfo.getApplicationId()), time);
        try {
            String sql = qC.constructQuery("get.threaddump.file.byins", context, new Object[]{null, rInfo.getScopeId(), collectionTime});
            APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch dump info is "+sql);
            // Returns the first matching row. Any exception is logged and gives null.
            return SQLQueryAPI.getFirstResultAsArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "exception while fetching thread dump info ",e);
        }
        return null;
    }
    /**
     * Always reads profile rows from the logs, whatever the "applogs_data" flag says. If none are
     * found it returns an empty object; otherwise it returns {"data": [...]}, holding the
     * thread-dump objects that matched.
     */
    public static JSONObject getThreadProfileTraceCorrelation(RequestInfo requestInfo) throws Exception {
        List<List> rawData = getAllThreadProfileDetailsFromAppLogs(requestInfo);
        if (rawData == null || rawData.isEmpty()) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,
                "ThreadProfileDataHelper:getThreadProfileTraceCorrelation : No thread profile data found for monitor: " + requestInfo.getScopeId());
            return new JSONObject();
        }
        List<List<Object>> threadProfileTraceData = castToObjectList(rawData);
        List<JSONObject> correlatedData = fetchTraceDetailsForThreadProfiles(threadProfileTraceData, requestInfo);
        JSONObject response = new JSONObject();
        response.put("data", correlatedData);
        return response;
    }

    public static List<JSONObject> fetchTraceDetailsForThreadProfiles(List<List<Object>> threadProfileTraceData, RequestInfo requestInfo) throws Exception {
        List<JSONObject> correlatedTraces = new ArrayList<>();
        for (List<Object> row : threadProfileTraceData) {
            if (row == null || row.isEmpty()) {
                continue;
            }
            // Rows must come from processResultJson, whose index 1 holds the composite trace id as
            // a String.
            String traceInfoId = (String) row.get(TRACE_INFO_ID_INDEX);
            JSONObject traceDetails = getThreadDumpDetails(traceInfoId, requestInfo);
            JSONArray threadDumpArray = (JSONArray) traceDetails.get("thread_dump");
            // Rows whose dump could not be loaded, or has no "threadDump", are skipped.
            if (threadDumpArray == null)
                continue;
            Map<String, JSONObject> threadDumpMap = new HashMap<>();
            for (Object dumpObj : threadDumpArray) {
                JSONObject threadDump = (JSONObject) dumpObj;
                Long threadId = (Long) threadDump.get("threadID");
                String threadName = (String) threadDump.get("name");
                // The key joins thread name and id with "|::|", matching the key built from
                // th_name and th_id in fetchTraceCorrelationData. If two threads share a name and
                // id, the later one replaces the earlier.
                String key = threadName + "|::|" + threadId;
                threadDumpMap.put(key, threadDump);
            }
            Long collectionTime = (Long) row.get(0);
            // The request's time pair is replaced with the half hour ending at this row's
            // collection time. After the loop, it holds the window of the last row that reached
            // this point.
            requestInfo.setTimePair(new Long[]{collectionTime - TimeWindow.HALF_HOUR.getValue(), collectionTime});
            correlatedTraces.addAll(fetchTraceCorrelationData(threadDumpMap, requestInfo));
        }
        return correlatedTraces;
    }

    public static List<JSONObject> fetchTraceCorrelationData(Map<String, JSONObject> threadDumpMap, RequestInfo requestInfo) throws Exception {
        List<JSONObject> correlatedResults = new ArrayList<>();
        // An empty map gives an empty list, and no query runs.
        if (threadDumpMap.isEmpty()) {
            return correlatedResults;
        }
        String threadFilterQuery = buildThreadFilterQuery(threadDumpMap.keySet());
        int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
        // The filter built from the map keys restricts the sampled-trace query to the dump's
        // threads. The limit defaults to 50 as in the other queries.
        Object[] queryParams = new Object[] { "s247apmsamplingtrace",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), threadFilterQuery};
        String query = SQLQueryAPI.getSQLString("logs.get.thread.traces.correlation", queryParams);
        JSONArray queryResult = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(),"1-"+limit);
        if (queryResult != null && !queryResult.isEmpty()) {
            for (Object obj : queryResult) {
                JSONObject trace = (JSONObject) obj;
                String key = trace.get("th_name") + "|::|" + trace.get("th_id");
                JSONObject threadDump = threadDumpMap.get(key);
                // Matching fields are written onto the dump object itself. If several traces match
                // one thread, that same object is added once for each match, and the last trace's
                // fields win.
                if (threadDump != null) {
                    threadDump.put("txnName", trace.get("org"));
                    threadDump.put("app_id", trace.get("app_id"));
                    threadDump.put("ins_id", trace.get("ins_id"));
                    threadDump.put("app_name", trace.get("svc"));
                    threadDump.put("txnId", trace.get("TransactionId"));
                    threadDump.put("collectionTime", trace.get("cr"));
                    // Joins ins_id, TransactionId and ct with "_" into the same format as the
                    // composite trace id. ins_id and TransactionId must be strings for the casts
                    // to succeed.
                    threadDump.put("traceId",String.join("_", (String) trace.get("ins_id"), (String) trace.get("TransactionId"), String.valueOf(trace.get("ct"))));
                    correlatedResults.add(threadDump);
                }
            }
        }
        return correlatedResults;
    }
    /**
     * Each row is only cast to List<Object>; no row is copied.
     */
    private static List<List<Object>> castToObjectList(List<List> rawData) {
        List<List<Object>> result = new ArrayList<>();
        for (List row : rawData) {
            result.add((List<Object>) row);
        }
        return result;
    }

    private static String buildThreadFilterQuery(Set<String> threadKeys) {
        StringBuilder queryBuilder = new StringBuilder(" ( ");
        Iterator<String> iterator = threadKeys.iterator();
        while (iterator.hasNext()) {
            String threadKey = iterator.next();
            // Splits at the last separator, because the id part is a number and cannot contain it,
            // while a thread name might.
            int separatorIndex = threadKey.lastIndexOf("|::|");
            String threadName = threadKey.substring(0, separatorIndex);
            String threadId = threadKey.substring(separatorIndex + "|::|".length());
            // Builds one clause per key, joined by "or". For example, keys "main|::|1" and
            // "w|::|7" give " ( ( th_id = 1 and th_name = "main" ) or ( th_id = 7 and th_name =
            // "w" ) ) ". The order of the clauses follows the set's iteration order.
            queryBuilder.append("( th_id = ").append(threadId)
                         .append(" and th_name = \"").append(escapeQuotedValue(threadName))
                         .append("\" )");         
            if (iterator.hasNext()) {
                queryBuilder.append(" or ");
            }
        }
        queryBuilder.append(" ) ");
        return queryBuilder.toString();
    }

    private static String escapeQuotedValue(String value) {
        // Backslashes are doubled first, so the backslash added before each quote is not doubled
        // again. For example, a"b becomes a\"b and a\b becomes a\\b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
 

}
