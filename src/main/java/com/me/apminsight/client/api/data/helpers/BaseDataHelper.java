/*
 * Static helpers that fetch apdex, response-time, throughput, error and trace figures for
 * applications, instances, transactions and DB operations, from two sources: partitioned SQL
 * tables and an app-logs query service. The SQL paths set a data table type on the request's
 * PartitionContext, build an APMInsightQueryConstructor from its lookup info and time pair, fill
 * positional query parameters and run the result against the raw-data DB adapter, getting rows
 * keyed by their first column or as arrays. The log paths fill named query templates, run them
 * through ApplogsQueryAPI or InsightUtilApi, and turn aggregate fields such as "sum(satisfied)"
 * into the same array or JSON shapes. constructApdexAndRTData turns fixed-position row arrays into
 * apdex, response-time, exception and byte entries. Many methods change the shared RequestInfo
 * (application id, sub resources, resource type, partition context), so a caller that reuses it
 * sees those changes.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.client.struts.bean.ApdexInfo;
import com.calvodex.apminsight.client.struts.bean.AvailabilityHealthInfo;
import com.calvodex.apminsight.client.struts.bean.ExceptionInfo;
import com.calvodex.apminsight.client.struts.bean.RTInfo;
import com.calvodex.apminsight.common.APMInsightConstants;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.ArrayUtils;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.conversion.EscapeUtil;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.QueryEnvironment;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.DBOperationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.KeyTransactionInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightAPIConstants;
import com.me.apminsight.client.api.GraphsAPI;
import com.me.apminsight.client.api.TxnAPI;

import java.math.BigDecimal;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Every member is static. Implementing APMInsightAPIConstants lets the bodies use COMMON_DATA_KEYS
 * and RequestAttributeType without qualifying them.
 */
public class BaseDataHelper implements APMInsightAPIConstants {

    /**
     * Returns one apdex/response-time row per instance, keyed by the value in result column 1, for
     * the application's instances over the request's time pair. Afterwards every expected id has a
     * key: for an APPLICATION request that is only the application id, otherwise each instance id,
     * and an id with no row maps to null. For example, with instances 11 and 12 and a row only for
     * 11, the result is {11: row, 12: null}. Query failures are not caught here and reach the
     * caller.
     */
    protected static Map<Long, Object> getApdexAndRTDataRows(ApplicationInfo appInfo, RequestInfo requestInfo, String queryName) throws Exception {

        // Sets the instance apdex table type on the shared partition context before the lookup
        // string is read, so the query targets instance apdex tables; the change stays on the
        // request for later callers.
        requestInfo.getPartitionContext().setDataTableType(APMDataTableType.INS_APDEX_DATA);

        PartitionContext context = requestInfo.getPartitionContext();
        String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW,context.getApplicationId());

        Long[] time = requestInfo.getTimePair();
        // Fixed windows have a fixed bucket length in minutes. SELECTED_DAY and CUSTOM_RANGE have
        // no fixed length, so the interval is worked out from the actual start and end in the time
        // pair.
        int timeInterval = (!requestInfo.getTimeWindow().equals(TimeWindow.SELECTED_DAY) && !requestInfo.getTimeWindow().equals(TimeWindow.CUSTOM_RANGE)) ? requestInfo.getTimeWindow().getTimeIntervalInMinutes() : requestInfo.getTimeWindow().getTimeIntervalInMinutes(time);

        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo,time);

        Long[] instanceIds = appInfo.getInstanceIds();

        Map<Long, Object> rows = new HashMap<>();

        if (instanceIds != null && instanceIds.length > 0) {
            // Positional parameters for the query template: the interval three times, a null at
            // position 3 for the query constructor to fill (matching the 3 passed to
            // constructQuery), the instance ids as CSV, the application id, then start and end
            // time.
            Object[] queryParams = {timeInterval, timeInterval, timeInterval, null, StringUtils.getAsCSV(instanceIds, false), appInfo.getApplicationId(), time[0], time[1]};
            String query = qC.constructQuery(queryName, context, queryParams,3);
            APMInsightLogger.getClientLogger().log(Level.FINER, "Query to fetch ApdexAndRTValues is \n" + query);
            rows = SQLQueryAPI.getAsMapForColumnKey(query, 1, false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            APMInsightLogger.getClientLogger().log(Level.FINE, "Fetched ApdexAndRTValue rows are " + rows);
        }

        // Padding needs instanceIds when the resource type is not APPLICATION; the query block
        // above runs only when that array is non-empty.
        Long[] ids = requestInfo.getResourceType().equals(ResourceType.APPLICATION) ? new Long[]{appInfo.getApplicationId()} : instanceIds;

        for(Long id:ids){
            if(!rows.containsKey(id))
                rows.put(id,null);
        }

        return rows;
    }


    /**
     * Builds one apdex query per application from the table names already resolved in
     * allPartitionInfoMap, joins them with StringUtils.getUnionQuery, and runs the union once, so
     * many applications cost a single round trip. Applications without table names add no query.
     * The result maps the value in column 1 to its row. If the union fails the error is logged at
     * FINE and an empty map is returned.
     */
    public static Map<Long, Object> getApdexAndRtValuesForInstances(List<ApplicationInfo> eachAppInfos, RequestInfo requestInfo, boolean asJSON, Map<Long,List<String>> allPartitionInfoMap) {
        String queryKey = "get.apdexrtvalues.forins";
        List<String> queryList = new ArrayList<>();
        List<Long> instanceIds = new ArrayList<Long>();
        Map<Long, Object> rows = new HashMap<Long, Object>();
        for(ApplicationInfo appInfo:eachAppInfos){
            // getQueryForApdex reads the application id and sub resources from requestInfo, so
            // both are reset for each application before its query is built. After the loop they
            // hold the values of the last application.
            requestInfo.setApplicationId(appInfo.getApplicationId());
            requestInfo.setSubResources(appInfo.getInstanceIdsAsList());
            instanceIds.addAll(appInfo.getInstanceIdsAsList());
            List<String> tableNames= allPartitionInfoMap.get(appInfo.getApplicationId());
            if(tableNames != null && !tableNames.isEmpty()) {
                String query = getQueryForApdex(requestInfo, queryKey, tableNames.toArray(new String[tableNames.size()]));
                queryList.add(query);
            }
        }
            try {
                String unionQuery= StringUtils.getUnionQuery(queryList);
                Map<Long, Object> apdexValues = SQLQueryAPI.getAsMapForColumnKey(unionQuery, 1, false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
                rows.putAll(apdexValues);
            }catch (Exception e) {
               APMInsightLogger.getClientLogger().log(Level.FINE, "exception while fetching list of instances apdex values", e);
            }
        return rows;
    }


    /**
     * Fetches application parameter values for the given parameter ids over the request's time
     * window, keyed by column 1. It replaces the request's partition context with a fresh one for
     * applicationId set to INS_PARAM_DATA, so later readers of requestInfo see that context. An
     * empty id list returns an empty map without querying; a query failure is logged at SEVERE and
     * also yields an empty map.
     */
    public static Map<Long, Object> getMetricDataForAppParam(List<Integer> paramIds, RequestInfo requestInfo, Long applicationId) {
        Map<Long, Object> data = new HashMap<>();
        PartitionContext context = new PartitionContext(applicationId);
        requestInfo.setPartitionContext(context);
        requestInfo.getPartitionContext().setDataTableType(APMDataTableType.INS_PARAM_DATA);
        String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, requestInfo.getTimePair());
        if(!paramIds.isEmpty()) {
           // The null at position 0 matches the table index 0 passed to constructQuery; then come
           // the ids as CSV and the start and end times.
           Object[] queryParams = {null, StringUtils.getAsCSV(paramIds, false),
                   requestInfo.getStartTime(), requestInfo.getEndTime()};
           try {
               String query = qC.constructQuery("get.paramvalue.data", context, queryParams, 0);
               data = SQLQueryAPI.getAsMapForColumnKey(query, 1, false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
           } catch (Exception e) {
               APMInsightLogger.getClientLogger().log(Level.SEVERE, "exception while fetching metrics for app param monitor for "+applicationId, e);
           }
       }
        return data;
    }


    /**
     * Fetches apdex and response-time rows for web and background transactions. Each outer list
     * holds id lists; the list at index 0 reads per-transaction tables and every later list reads
     * group tables. Each non-empty id list resolves its own partition tables for the window and
     * runs its own query, and all rows are merged into one map keyed by column 1, where a later
     * list overwrites an earlier one for the same id. A failing list is logged and skipped while
     * the others still run.
     */
    public static Map<Long, Object> getApdexAndRtValuesForTransactions(List<List<Long>> webList, List<List<Long>> bgList, RequestInfo requestInfo, boolean asJSON) {
       Map<Long, Object> rows = new HashMap<Long, Object>();
        PartitionContext context = new PartitionContext(requestInfo.getApplicationId());
        Long [] timeWindow = requestInfo.getTimePair();
        if(!webList.isEmpty()) {
            for (int index=0;index< webList.size();index++) {
                List<Long> webTxnIds=webList.get(index);
                if(!webTxnIds.isEmpty()) {
                    List<String> queryList = new ArrayList<>();
                    requestInfo.setSubResources(webTxnIds);
                    // Example: webList [[1,2],[7]] reads ids 1 and 2 from WT_APDEX_DATA and id 7
                    // from WT_GROUP_APDEX_DATA, in two separate queries.
                    context.setDataTableType(index==0 ? APMDataTableType.WT_APDEX_DATA : APMDataTableType.WT_GROUP_APDEX_DATA);
                    // Table names depend on the table type and the window, so they are looked up
                    // again for each list after its type is set; with no tables the union is built
                    // from an empty query list.
                    String tableNames[] = DefaultPartitionHandler.getTables(context, timeWindow[0], timeWindow[1]);
                    if (tableNames != null && tableNames.length > 0) {
                        String query = getQueryForApdex(requestInfo, "get.apdexrtvalues.fortxn", tableNames);
                        queryList.add(query);
                    }
                    try {
                        String unionQuery = StringUtils.getUnionQuery(queryList);
                        Map<Long, Object> apdexValues = SQLQueryAPI.getAsMapForColumnKey(unionQuery, 1, false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
                        rows.putAll(apdexValues);
                    } catch (Exception e) {
                        APMInsightLogger.getClientLogger().log(Level.FINE, "Exception while fetching apdex values for transaction monitors", e);
                    }
                }
            }
        }


        if(!bgList.isEmpty()) {
            for (int index=0;index< bgList.size();index++) {
                List<Long> bgTxnIds=bgList.get(index);
                if(!bgTxnIds.isEmpty()) {
                    List<String> queryList = new ArrayList<>();
                    requestInfo.setSubResources(bgTxnIds);
                    // Background lists follow the same rule with BGT_TIME_DATA for index 0 and
                    // BGT_GROUP_TIME_DATA after it, and use the "forbgtxn" query key.
                    context.setDataTableType(index==0 ? APMDataTableType.BGT_TIME_DATA : APMDataTableType.BGT_GROUP_TIME_DATA);
                    String[] tableNames = DefaultPartitionHandler.getTables(context, timeWindow[0], timeWindow[1]);
                    if (tableNames != null && tableNames.length > 0) {
                        String query = getQueryForApdex(requestInfo, "get.apdexrtvalues.forbgtxn", tableNames);
                        queryList.add(query);
                    }
                    try {
                        String unionQuery = StringUtils.getUnionQuery(queryList);
                        Map<Long, Object> apdexValues = SQLQueryAPI.getAsMapForColumnKey(unionQuery, 1, false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
                        rows.putAll(apdexValues);
                    } catch (Exception e) {
                        APMInsightLogger.getClientLogger().log(Level.FINE, "Exception while fetching apdex values for transaction monitors", e);
                    }
                }
            }
       }
         return rows;
    }


    /**
     * Shortcut that asks for JSON output with no transaction type, so the resource type falls back
     * to TRANSACTION unless the request itself is a group type.
     */
    public static Map<String, Object> getApdexAndRTvalues(long resId, RequestInfo requestInfo) {
        return getApdexAndRTvalues(resId, requestInfo, true,null);
    }

    /**
     * Counts transactions per response-time range. The JSON input must carry "data" as a list of
     * [low, high] pairs; each pair becomes a CASE branch and a bucket labelled "low - high", kept
     * in input order. Example: data [[0,500],[500,1000]] yields "WHEN responsetime BETWEEN 0 AND
     * 500 THEN '0 - 500'", the same for 500 to 1000, then "ELSE '>1000'". Result rows are grouped
     * by their column 1 label; rows labelled ">1000" have no bucket and are left out of the
     * returned map.
     */
    public static Map<String, List<Object[]>> getTxnCountByRt(RequestInfo requestInfo,String jsonInput){
        // INITIAL and FINAL are placeholder words replaced by text, so each bound must be rendered
        // as plain digits by getRangeBound before it goes into the SQL.
        String content="WHEN responsetime BETWEEN INITIAL AND FINAL THEN 'INITIAL - FINAL'";
        String end="ELSE '>FINAL'";
        StringBuilder dynamicQuer= new StringBuilder("");
        JSONParser parser = new JSONParser();
        List dataAsList = null;
        try{
            Map payLoadObj = (Map)parser.parse(jsonInput);
            dataAsList = (List)payLoadObj.get("data");
        }catch(ParseException e){
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while parsing range input", e);
        }
        List data = null;
        Map<String,List<Object[]>> rangeSet = new LinkedHashMap<>();
        for(int i=0;i< dataAsList.size();i++){
            List<Object[]> finalData = new ArrayList<>();
            data = (List)dataAsList.get(i);
            String initial = getRangeBound(data.get(0));
            String fin = getRangeBound(data.get(1));
            String temp = content.replace("INITIAL",initial);
            temp = temp.replace("FINAL",fin);
            dynamicQuer.append(temp+"\n");
            rangeSet.put(initial+" - "+fin,finalData);
        }
        // After the loop data holds the last pair, so the ELSE branch is open-ended above the
        // upper bound of the final range, not of the largest one.
        dynamicQuer.append(end.replace("FINAL",getRangeBound(data.get(1))));
        List<Object[]> resultData = getCountData(requestInfo,"get.txncount.byrt",dynamicQuer.toString());
        for (Object[] row: resultData ) {
            // Rows are matched to buckets by exact label text, so the label the query returns in
            // column 1 must be built from the same bound strings used for the keys.
            if(rangeSet.get(row[1].toString())!=null){
                rangeSet.get(row[1].toString()).add(row);
            }
        }
        return rangeSet;
    }
    
    /**
     * Renders a range bound as SQL text. Long, Integer and Double use toString, so 1.5 stays
     * "1.5". Any other value is trimmed and parsed by BigDecimal and printed without exponent: "
     * 1E+3 " becomes "1000", "2.50" stays "2.50", and non-numeric text throws
     * NumberFormatException.
     */
    private static String getRangeBound(Object value) {
        if (value instanceof Long || value instanceof Integer || value instanceof Double) {
            return value.toString();
        }
        return new BigDecimal(String.valueOf(value).trim()).toPlainString();
    }

    /**
     * Request-versus-error counts use the plain layout of getCountData, with no CASE fragment,
     * grouped only by time.
     */
    public static List<Object[]> getReqVsErrCount(RequestInfo requestInfo){
        return getCountData(requestInfo,"get.req.vs.errcount",null);
    }
    
    /**
     * Runs a grouped count query and returns its rows as arrays, or null when building or running
     * the query fails. Keys containing "get.txncount.byrt" read TRACE_INFO tables; others use the
     * apdex table for the request's resource type. The grouping format follows the context's data
     * type: minutes for raw or unset data, hours for HOURLY, days for DAILY. The table type is
     * written into the request's partition context and stays there.
     */
    public static List<Object[]> getCountData(RequestInfo requestInfo,String queryKey,String dynamicQuery){
        List<Object[]> data = null;
        PartitionContext context = requestInfo.getPartitionContext();
        if(queryKey.contains("get.txncount.byrt")){
            context.setDataTableType(APMDataTableType.TRACE_INFO);
        }else{
            context.setDataTableType(getDataTableType(requestInfo.getResourceType(),"apdex"));
        }
        Long[] timeWindow = requestInfo.getTimePair();
        String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW,context.getApplicationId());
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo,timeWindow);
        int tableIndex = 0;
        String dateFormat="%Y-%m-%d %H:%i";
        // Coarser archived data is grouped at its own granularity, e.g. HOURLY data uses "%Y-%m-%d
        // %H", so buckets never claim finer resolution than the stored rows.
        if(context.getDataType() != null){
            if(context.getDataType().equals(DataType.HOURLY)){
                dateFormat="%Y-%m-%d %H";
            }else if(context.getDataType().equals(DataType.DAILY)){
                dateFormat="%Y-%m-%d";
            }
        }
        Object[] queryParams;
        // Without a dynamic fragment the table slot is position 1, after the date format. With
        // one, the fragment and date format appear twice each, at positions 0 and 6 and at 1 and
        // 7, and the table slot moves to position 2.
        if(dynamicQuery==null) {
            queryParams = new Object[]{dateFormat,null, getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], dateFormat};
            tableIndex = 1;
        }else{
            queryParams = new Object[]{dynamicQuery,dateFormat,null, getParentIdParam(requestInfo), timeWindow[0], timeWindow[1],dynamicQuery,dateFormat};
            tableIndex = 2;
        }
        try {
            String query = qC.constructQuery(queryKey, context, queryParams,tableIndex);
            data = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching transaction count", e);
        }
        return data;
    }

    /**
     * Returns apdex and response-time data for one resource. The transaction type picks the
     * resource type ("bgtxn" gives BG_TRANSACTION), but group types already on the request take
     * precedence. For background or background-group types the query key switches to the
     * background one and the request's resource type is overwritten, so the table type and
     * parameter layout below follow it. Example: txnType "bgtxn" on a TRANSACTION request uses
     * BGT_TIME_DATA and "get.rtvalues.byid.bgtxn".
     */
    public static Map<String, Object> getApdexAndRTvalues(long resId, RequestInfo requestInfo, boolean asJSON,String txnType) {
        String queryKey = "get.apdexrtvalues.byid";
        ResourceType resourceType=getResourceTypeWithTxnType(txnType);
        if(requestInfo.getResourceType().equals(ResourceType.GROUP_TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.BGT_GROUP_TRANSACTION)){
            resourceType=requestInfo.getResourceType();
        }
        if(resourceType==ResourceType.BG_TRANSACTION || resourceType==ResourceType.BGT_GROUP_TRANSACTION) {
            queryKey = "get.rtvalues.byid.bgtxn";
            requestInfo.setResourceType(resourceType);
        }
        requestInfo.getPartitionContext().setDataTableType(getDataTableType(requestInfo.getResourceType(), "apdex"));
        Object[] apdex_rt_Values = getAttributeValues(queryKey, resId, requestInfo, txnType);
        return constructApdexAndRTData(apdex_rt_Values, null, asJSON);
    }

    
    /**
     * Builds apdex data for many applications with a single union query. An application present in
     * allPartitionInfoMap with an empty table list gets an empty map, and one absent from it is
     * skipped entirely. Rows from the union are taken in order, one per application that got a
     * query: for apps A (tables), B (empty list), C (tables), B gets {}, row 0 goes to A and row 1
     * to C. This relies on the union returning exactly one row per query in query order. On
     * failure, only entries made so far are returned.
     */
    public static Map<Long, Map<String,Object>> getApdexAndRtValuesByApplicationIds(List<ApplicationInfo> eachAppInfos, RequestInfo requestInfo, boolean asJSON, Map<Long,List<String>> allPartitionInfoMap) {
        String queryKey = "get.apdexrtvalues.byid";
        List<String> queryList = new ArrayList<>();
        Map<Long,Map<String, Object>> apdexValues = new HashMap<>();
        for (ApplicationInfo appInfo : eachAppInfos) {
            long appId=appInfo.getApplicationId();
            requestInfo.setApplicationId(appId);
            requestInfo.setSubResources(appInfo.getInstanceIdsAsList());
            List<String> tableNames = allPartitionInfoMap.get(appId);
            if (tableNames != null && !tableNames.isEmpty()) {
                String query = getQueryForApdex(requestInfo,queryKey, tableNames.toArray(new String[tableNames.size()]));
                queryList.add(query);
            }else if(tableNames!=null){
                apdexValues.put(appId,new HashMap<String,Object>());
            }
        }
        try {
            String unionQuery= StringUtils.getUnionQuery(queryList);
            int index=0;
            List<Object[]> apdex_rt_values = SQLQueryAPI.getAsListOfArray(unionQuery, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for (ApplicationInfo appInfo : eachAppInfos) {
                // The same two checks as the building loop keep the row index in step: skip
                // applications with no map entry and those already given an empty map.
                if(allPartitionInfoMap.containsKey(appInfo.getApplicationId()) && !apdexValues.containsKey(appInfo.getApplicationId()))
                    apdexValues.put(appInfo.getApplicationId(), constructApdexAndRTData(apdex_rt_values.get(index++), null,asJSON));
            }
        }catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "exception while fetching list of applications apdex values", e);
        }
        return apdexValues;
    }

    /**
     * Builds, without running, one apdex query over the given tables for the request's current
     * application. The table type comes from getAllPartitionContexts for that one application, and
     * the parameter layout depends on the resource type: INSTANCE uses the instance ids as CSV;
     * KEY_TRANSACTION and BUSINESS_TRANSACTION use a single interval and the sub-resource ids with
     * the table slot at 1; all others filter by id column and resource id with the slot at 3. If
     * construction fails, the failure is logged at FINE and whatever the query string holds,
     * possibly "", is returned.
     */
    public static String getQueryForApdex(RequestInfo requestInfo,String attributeQueryKey,String[] tableNames){
        Long [] time = requestInfo.getTimePair();
        List<PartitionContext> contexts = getAllPartitionContexts(requestInfo,Arrays.asList(requestInfo.getApplicationId()),time);
        PartitionContext context = contexts.get(0);
        String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo,time);
        Object resIdParam = getResourceIdParam(requestInfo);
        Object parentIdParam = getParentIdParam(requestInfo);
        String idColumnName = context.getDataTableType().getIdColumnName();
        // When the resource id comes back as the "#VALUE_AS_VARIABLENAME#" marker, the id column
        // name is passed as the value, so the id condition is written against the column itself
        // instead of a literal id.
        if(resIdParam.equals("#VALUE_AS_VARIABLENAME#")){
            resIdParam = idColumnName;
        }
        TimeWindow tw=requestInfo.getTimeWindow();
        int timeInterval=(!tw.equals(TimeWindow.SELECTED_DAY) && !requestInfo.getTimeWindow().equals(TimeWindow.CUSTOM_RANGE)) ? tw.getTimeIntervalInMinutes() : tw.getTimeIntervalInMinutes(time);
        String query="";
        try {
            Object[] queryParams = null;
            if(requestInfo.getResourceType().equals(ResourceType.INSTANCE)){
                // Uses the request's sub resources when set; otherwise every instance of the
                // application is loaded from the database.
                List<Long> instanceIds=requestInfo.getSubResources()!=null ? requestInfo.getSubResources():APMInsightDBUtil.getApplicationInfo(requestInfo.getApplicationId()).getInstanceIdsAsList();
                queryParams = new Object[]{timeInterval, timeInterval, timeInterval, null, StringUtils.getAsCSV(instanceIds, false),parentIdParam, time[0], time[1]};
                query = qC.constructQuery(attributeQueryKey, tableNames, queryParams,3,null);
            }else if(requestInfo.getResourceType().equals(ResourceType.KEY_TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.BUSINESS_TRANSACTION)) {
                queryParams = new Object[]{timeInterval,null,StringUtils.getAsCSV(requestInfo.getSubResources(), false), time[0], time[1]};
                query = qC.constructQuery(attributeQueryKey, tableNames,queryParams,1,null);
            }else {
                queryParams = new Object[]{timeInterval, timeInterval, timeInterval, null, idColumnName,resIdParam, parentIdParam, time[0], time[1]};
                query = qC.constructQuery(attributeQueryKey, tableNames, queryParams,3,null);
            }
            // A query that does not already contain "UNION ALL" is passed as a one-element list
            // through the key's ".union" template, which gives single-table and multi-table
            // queries the same outer form.
            if(!query.contains("UNION ALL")){
                query=GroupsDataHelper.getUnionQuery(Arrays.asList(query),attributeQueryKey+".union");
            }
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.FINE, "query to fetch attributeValues for resource {0} is {1}",new String[] {requestInfo.getResourceType().getName(),query});
        }
        return query;
    }

    /**
     * Public entry that always returns JSON-ready values.
     */
    public static Map<String, Object> constructApdexAndRTData(Object[] apdex_rt_values, Object cpuUsage) {
        return constructApdexAndRTData(apdex_rt_values, cpuUsage, true);
    }

    /**
     * Splits one row array by position. With 12 or more values: 0-3 apdex, 4-9 response time,
     * 10-11 exception counts, 12 CPU time, 13-14 HTTP bytes in and out; processDataFromApplogs
     * builds arrays in exactly this layout. With 7 to 11 values: 0-5 response time and 6 CPU time.
     * Shorter or null input gives an empty map. Each block is added only when at least one of its
     * values is non-null, and apdex is also dropped when all its counts are zero. CPU time and the
     * given cpuUsage are always added, even as null.
     */
    protected static Map<String, Object> constructApdexAndRTData(Object[] apdex_rt_values, Object cpuUsage,boolean asJSON) {
        Map<String, Object> apdexRTData = new HashMap<>();
        if (apdex_rt_values != null && apdex_rt_values.length >= 12) {
            Object[] apdex_values = Utils.spliceArray(apdex_rt_values, 0, 4);
            Object[] rt_values = Utils.spliceArray(apdex_rt_values, 4, 6);
            Object[] exception_values = Utils.spliceArray(apdex_rt_values, 10, 2);
            Object[] httpBytes_values = Utils.spliceArray(apdex_rt_values, 13, 2);
            if (!StringUtils.areAllNulls(apdex_values)) {
                ApdexInfo apdex = new ApdexInfo(apdex_values);
                apdex = processApdex(apdex);
                apdexRTData.put(COMMON_DATA_KEYS.apdex_data.name(), (asJSON && apdex != null) ? apdex.getDataAsJSON(true) : apdex);
            }
            if (!StringUtils.areAllNulls(rt_values)) {
                RTInfo rt = new RTInfo(rt_values);
                apdexRTData.put(COMMON_DATA_KEYS.response_time_data.name(),asJSON ? rt.getDataAsJSON(true) : rt);
            }
            if (!StringUtils.areAllNulls(exception_values)) {
                ExceptionInfo excInfo = new ExceptionInfo(exception_values);
                apdexRTData.put(COMMON_DATA_KEYS.exception_info.name(), asJSON ? excInfo.getDataAsJSON(true) : excInfo);
            }
            if (!StringUtils.areAllNulls(httpBytes_values)) {
                // A null in one byte slot becomes 0d while the other slot keeps its own value, so
                // a block with only bytes-out still reports bytes-in as 0.
                apdexRTData.put(COMMON_DATA_KEYS.httpbytesin.name(), (httpBytes_values[0] != null) ? httpBytes_values[0] : 0d);
                apdexRTData.put(COMMON_DATA_KEYS.httpbytesout.name(), (httpBytes_values[1] != null) ? httpBytes_values[1] : 0d);
            }
            // Only reached on the 12-plus path, so position 12 exists; an all-null array such as
            // the padding from processDataFromApplogs ends up with just null cputime and the given
            // cpu_usage.
            apdexRTData.put(COMMON_DATA_KEYS.cputime.name(),apdex_rt_values[12]);
            apdexRTData.put(COMMON_DATA_KEYS.cpu_usage.name(), cpuUsage);
        }else if(apdex_rt_values != null && apdex_rt_values.length >= 7){
            Object[] rt_values = Utils.spliceArray(apdex_rt_values, 0, 6);
            if (!StringUtils.areAllNulls(rt_values)) {
                RTInfo rt = new RTInfo(rt_values);
                apdexRTData.put(COMMON_DATA_KEYS.response_time_data.name(),asJSON ? rt.getDataAsJSON(true) : rt);
            }
            apdexRTData.put(COMMON_DATA_KEYS.cputime.name(),apdex_rt_values[6]);
            apdexRTData.put(COMMON_DATA_KEYS.cpu_usage.name(), cpuUsage);
        }
        return apdexRTData;
    }

    /**
     * Fetches one apdex row using whatever table type the request's partition context already
     * holds, since none is set here. Returns null when there is no row or when all three counts
     * are zero.
     */
    public static ApdexInfo getApdexValues(long resId, RequestInfo requestInfo) {
        String queryKey = "get.apdexvalues.byid";
        Object[] apdexValues = getAttributeValues(queryKey, resId, requestInfo, null);
        if (apdexValues != null) {
            return processApdex(new ApdexInfo(apdexValues));
        }
        return null;
    }


    /**
     * Fetches response-time values for one resource. DBOPERATION uses "get.rtvalues.byid" and
     * every other type uses "get.bgrtvalues.byid". For BG_TRANSACTION a non-null value at position
     * 6 is stored as the CPU figure. Returns null when nothing is found or the query fails.
     */
    public static RTInfo getResTimeValues(long resId, RequestInfo requestInfo) {
        requestInfo.getPartitionContext().setDataTableType(getDataTableType(requestInfo.getResourceType(), "r_time"));
        ResourceType rType=requestInfo.getResourceType();
        String queryKey=rType.equals(ResourceType.DBOPERATION)?"get.rtvalues.byid":"get.bgrtvalues.byid";
        Object[] rtValues = getAttributeValues(queryKey, resId, requestInfo, null);
        if (rtValues != null) {
            RTInfo rtInfo=new RTInfo(rtValues);
            if(rType.equals(ResourceType.BG_TRANSACTION) && rtValues[6]!=null){
                rtInfo.setCpu(StringUtils.getAsDouble(rtValues[6]));
            }
            return rtInfo;
        }
        return null;
    }


    /**
     * Runs one attribute query for a resource and returns its first row, or null on failure.
     * Component requests widen the resource id to the ids of every component of that type in the
     * application. The parameter layout depends on the lookup string: lookups without "ins_apdex"
     * or "wt" take one interval and the table slot at 1; the others take three intervals and the
     * slot at 3. A background transaction with a transaction type drops the id column and resource
     * id, filtering only by parent id.
     */
    protected static Object[] getAttributeValues(String attributeQueryKey, long resId, RequestInfo requestInfo,String txnType) {
        PartitionContext context = requestInfo.getPartitionContext();
        Long[] time = requestInfo.getTimePair();
        String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, time);
        Object resIdParam = getResourceIdParam(requestInfo);
        Object parentIdParam = getParentIdParam(requestInfo);
        String idColumnName = requestInfo.getPartitionContext().getDataTableType().getIdColumnName();
        if (requestInfo.getResourceType().equals(ResourceType.COMPONENT)) {
            long applicationId = requestInfo.getApplicationId();
            // The component's name is looked up first, and that name then selects all matching
            // component ids, so every component sharing the name is counted together.
            resIdParam = APMInsightDBUtil.getComponentIdsForType(applicationId, APMInsightDBUtil.getComponentNameById(applicationId, requestInfo.getResourceId()));
        }
        if (resIdParam.equals("#VALUE_AS_VARIABLENAME#")) {
            resIdParam = idColumnName;
        }
        TimeWindow tw = requestInfo.getTimeWindow();
        int timeInterval = (!tw.equals(TimeWindow.SELECTED_DAY) && !tw.equals(TimeWindow.CUSTOM_RANGE)) ? tw.getTimeIntervalInMinutes() : tw.getTimeIntervalInMinutes(time);
        Object[] queryParams = null;
        int tableNameIndex = 1;
        // The check is a plain substring test on the lookup string, so any lookup containing "wt"
        // anywhere takes the three-interval layout.
        if (!lookupInfo.contains("ins_apdex") && !lookupInfo.contains("wt")) {
            queryParams = new Object[]{timeInterval, null, idColumnName, resIdParam, parentIdParam, time[0], time[1]};
        } else {
            queryParams = new Object[]{timeInterval, timeInterval, timeInterval, null, idColumnName, resIdParam,parentIdParam, time[0], time[1]};
            tableNameIndex = 3;
        }
        if(txnType!=null && requestInfo.getResourceType().equals(ResourceType.BG_TRANSACTION)){
            tableNameIndex=1;
            queryParams = new Object[]{timeInterval, null,parentIdParam, time[0], time[1]};
        }
        Object[] attributeValues = null;
        try {
            String query = qC.constructQuery(attributeQueryKey, context, queryParams, tableNameIndex);
            APMInsightLogger.getClientLogger().log(Level.FINE, "query to fetch attributeValues for resource {0} is {1}",new String[] {requestInfo.getResourceType().getName(),query});
            attributeValues = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching attributeValues for resource", e);
        }
        return attributeValues;
    }

    /**
     * Returns null for an apdex with no satisfied, tolerating or frustrated samples, so an apdex
     * of 0 is not reported for a resource with no traffic. Example: counts 0,0,0 give null; counts
     * 3,1,0 return the object unchanged. A null input stays null. The counts are summed then cast
     * to int.
     */
    protected static ApdexInfo processApdex(ApdexInfo apdex){
        if (apdex != null) {
            int count = (int) (apdex.getSatisfiedCount() + apdex.getToleratingCount() + apdex.getFrustratedCount());
            if (count > 0) {
                return apdex;
            }
            return null;
        }
        return apdex;
    }

    /**
     * Maps a resource type to the table that holds its data. The metric is only read for types not
     * listed, such as APPLICATION or INSTANCE: "db" in any case gives the instance DB time table,
     * and any other value gives the instance apdex table.
     */
    public static DataTableType getDataTableType(ResourceType rType, String metric) {
        if (rType.equals(ResourceType.BG_TRANSACTION)) {
            return APMDataTableType.BGT_TIME_DATA;
        }else if (rType.equals(ResourceType.BGT_GROUP_TRANSACTION)) {
            return APMDataTableType.BGT_GROUP_TIME_DATA;
        }else if (rType.equals(ResourceType.GROUP_TRANSACTION)) {
            return APMDataTableType.WT_GROUP_APDEX_DATA;
        }else if (rType.equals(ResourceType.TRANSACTION) || rType.equals(ResourceType.TRACE)) {
            return APMDataTableType.WT_APDEX_DATA;
        } else if (rType.equals(ResourceType.DBOPERATION)) {
            return APMDataTableType.DBO_TIME_DATA;
        } else if(rType.equals(ResourceType.EXCEPTION) || rType.equals(ResourceType.HTTP)){
            return APMDataTableType.ERRORS_RAW;
        } else if(rType.equals(ResourceType.COMPONENT)){
            return APMDataTableType.COMPONENTDETAILS_DATA;
        } else if(rType.equals(ResourceType.APPPARAM) || rType.equals(ResourceType.APPPARAMVIEW)) {
            return APMDataTableType.INS_PARAM_DATA;
        } else {
            if(metric.equalsIgnoreCase("db")){
                return APMDataTableType.INS_DB_TIME_DATA;
            }else{
                return APMDataTableType.INS_APDEX_DATA;
            }
        }
    }

    /**
     * Picks the parent filter for a query. When scope and resource type match, the application id
     * is used. Under APPLICATION scope the sub-resource parameter is used with the true flag,
     * under SERVERLESS scope it is used without the flag, and any other scope uses the scope id.
     * Example: scope INSTANCE, resource TRANSACTION, scope id 42 gives 42.
     */
    public static Object getParentIdParam(RequestInfo requestInfo) {
        Object parentIdParam = null;
        if(requestInfo.getScope().equals(requestInfo.getResourceType())){
            parentIdParam = requestInfo.getApplicationId();
        }else {
            if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
                 return requestInfo.checkAndGetSubResourceParam(true);
            }
            if (requestInfo.getScope().equals(ResourceType.SERVERLESS)) {
                return requestInfo.checkAndGetSubResourceParam();
            }else {
                parentIdParam = requestInfo.getScopeId();
            }
        }
        return parentIdParam;
    }

    /**
     * Uses the sub-resource parameter for an application-level request under application scope, or
     * whenever the resource id is 0; otherwise the resource id itself.
     */
    public static Object getResourceIdParam(RequestInfo requestInfo) {
        Object resIdParam = requestInfo.getResourceId();
        ResourceType scope = requestInfo.getScope();
        if ((scope.equals(requestInfo.getResourceType()) && scope.equals(ResourceType.APPLICATION)) || requestInfo.getResourceId() == 0) {
            return requestInfo.checkAndGetSubResourceParam(true);
        } else {
            return resIdParam;
        }
    }

    /**
     * Under application scope every instance of the application is loaded; under any other scope
     * the scope id is the single instance id.
     */
    public static Long[] getInstanceIds(RequestInfo requestInfo) {
        if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
            return APMInsightDBUtil.getApplicationInfo(requestInfo.getApplicationId()).getInstanceIds();
        } else {
            return new Long[]{requestInfo.getScopeId()};
        }
    }

    /**
     * Lists resources matching the given ids, sorted and limited as the request asks. An empty id
     * string returns an empty list without querying. With no sort attribute, a positive list size
     * adds a limit to the query and the union parameters; with a sort attribute the order comes
     * from the "sort_order" custom value, else ASC for APDEX and DESC for anything else. A
     * positive list size also caps the fetched rows through executeQueryWithLimit.
     */
    protected static List<Object[]> getResourcesAsListByAttribute(String queryKey, RequestInfo requestInfo, String matchTxnId) throws Exception {
        if(StringUtils.isEmptyString(matchTxnId)){
            return new ArrayList<>();
        }
        PartitionContext context = requestInfo.getPartitionContext();
        String sortByAttribute = requestInfo.getAttribute();
        int listSize = requestInfo.getListSize();
        Long[] timeWindow = requestInfo.getTimePair();
        String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, timeWindow);
        Object[] queryParams = null;
        Object[] unionQueryParams = null;
        int tableNameIndex=0;
        Object parentIdParam=getParentIdParam(requestInfo);
        if (StringUtils.isEmptyString(sortByAttribute) && listSize>0) {
            queryParams = new Object[]{null,parentIdParam,matchTxnId,timeWindow[0], timeWindow[1],listSize};
            unionQueryParams = new Object[]{null,listSize};
        } else if (StringUtils.isEmptyString(sortByAttribute)) {
            queryParams = new Object[]{null,parentIdParam,matchTxnId, timeWindow[0], timeWindow[1]};
        } else {
            String sortOrder=(String)requestInfo.getCustom("sort_order");
            // Example: attribute "apdex" with no custom order sorts ASC, putting the lowest apdex
            // first; "responsetime" sorts DESC, putting the slowest first.
            sortOrder=!StringUtils.isEmptyString(sortOrder) ? sortOrder : (sortByAttribute.equalsIgnoreCase("APDEX") ? "ASC" : "DESC");
            // Throughput is sorted by the total request count column.
            sortByAttribute=(RequestAttributeType.throughput.name().equalsIgnoreCase(sortByAttribute)) ? "totalreqcount" : sortByAttribute;
            queryParams = new Object[]{null,parentIdParam,matchTxnId, timeWindow[0], timeWindow[1],sortByAttribute,sortOrder};
            unionQueryParams = new Object[]{null,sortByAttribute,sortOrder};
        }
        if(queryKey.contains("throughput")) {
            int timeInterval=(!requestInfo.getTimeWindow().equals(TimeWindow.SELECTED_DAY) && !requestInfo.getTimeWindow().equals(TimeWindow.CUSTOM_RANGE)) ? requestInfo.getTimeWindow().getTimeIntervalInMinutes() : requestInfo.getTimeWindow().getTimeIntervalInMinutes(timeWindow);
            // Throughput queries need the interval in front; inserting it at position 0 moves the
            // null table slot from 0 to 1, matching the table index set next.
            queryParams = ArrayUtils.insertElement(queryParams,timeInterval,0);
            tableNameIndex=1;
        }
        String query = qC.constructQuery(queryKey, context, queryParams,tableNameIndex,unionQueryParams);
        APMInsightLogger.getClientLogger().log(Level.FINE, "query to fetch resources as list sorted by attribute is \n" + query);
        if(listSize>0){
            return (List) SQLQueryAPI.executeQueryWithLimit(query,listSize, new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE),null,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        }
        return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }

    protected static List<Object> appendConfigurationInfo(List<Object[]> rows, RequestInfo rInfo) throws Exception {
        return appendConfigurationInfo(rows, rInfo,-1);
    }
    
    /**
     * Turns query rows into JSON objects that carry each resource's meta info. Rows whose id in
     * column 0 has no meta info are skipped. Rows with at most six columns give a single value,
     * plus an error percentage for groups; longer rows give full response-time data read at fixed
     * offsets. A positive traceLimit adds that many traces per row. Empty or null input returns an
     * empty list.
     */
    protected static List<Object> appendConfigurationInfo(List<Object[]> rows, RequestInfo rInfo,int traceLimit) throws Exception {
        ResourceType rtype = rInfo.getResourceType();
        Long applicationId = rInfo.getApplicationId();
        boolean trace = traceLimit>0;
        List<Object> rowsWithConfigData = new ArrayList<Object>();
        JSONParser parser = new JSONParser();
        if (rows != null && rows.size() != 0) {
            Map configData = rtype.getMetaInfoMap(applicationId);
            for (Object[] eachRow : rows) {
                JSONObject eachElementData = new JSONObject();

                Long uniqueId = StringUtils.getAsLong(eachRow[0]);
                Object info = rtype.getMetaInfo(configData, uniqueId, applicationId);
                if(info == null) {
                    continue;
                }
                
                eachElementData.put(COMMON_DATA_KEYS.info.name(), ((JSONConverter) info).getDataAsJSON(true));
                JSONObject txnInfo =  (JSONObject) eachElementData.get("info");
                // A key transaction id that is absent or -1 adds no status; otherwise the key
                // transaction's health is attached to the info object under "statusInfo".
                if(txnInfo.get("key_transaction_id") != null && (Long)txnInfo.get("key_transaction_id") != -1){
                    AvailabilityHealthInfo keyTxnHealthInfo = new AvailabilityHealthInfo((Long)txnInfo.get("key_transaction_id"), ResourceType.KEY_TRANSACTION);
                    JSONObject statusInfo = new JSONObject();
                    statusInfo.put("monitor_id", (Long)txnInfo.get("key_transaction_id"));
                    statusInfo.put("name", (txnInfo.get("transaction_name")));
                    statusInfo.put("monitor_type", "APM_Insight");
                    statusInfo.put("monStatus", keyTxnHealthInfo.getAvailability());
                    statusInfo.put("last_polled_time", keyTxnHealthInfo.getLastCommunicationTime());
                    statusInfo.put("down_reason", keyTxnHealthInfo.getStatusReason());
                    statusInfo.put("tooltipData", new JSONObject());
                    statusInfo.put("status", keyTxnHealthInfo.getStatus());
                    txnInfo.put("statusInfo", statusInfo);
                }
                
                if (eachRow.length <= 6) {
                    eachElementData.put(COMMON_DATA_KEYS.value.name(), eachRow[1]);
                    if(rInfo.isGroup()) {
                        // Error percentage to one decimal from column 4 (errors) and column 2, and
                        // 0 when column 4 is zero or less. Example: column 4 = 3 and column 2 = 7
                        // give 3000 / 10 = 300, rounded to 300, then 30.0; 1 and 2 give 1000 / 3 =
                        // 333.3, rounded to 333, then 33.3.
                        eachElementData.put(COMMON_DATA_KEYS.errors.name(),StringUtils.getAsDouble((StringUtils.getAsDouble(eachRow[4]) <= 0.0 ? 0:(Math.round(((StringUtils.getAsDouble(eachRow[4]) * 100) * 10.0) / (StringUtils.getAsDouble(eachRow[4]) + StringUtils.getAsDouble(eachRow[2])))/10.0))));
                        }
                }else{
                    // For transactions and group transactions, column 1 is apdex and the
                    // post-increment moves index to 2, shifting every later offset by one. For a
                    // transaction, fatal count is column 9, average response time column 4, total
                    // response time column 7 and CPU column 8; for other types the same fields
                    // start one column earlier.
                    int index = 1;
                    if(rtype.equals(ResourceType.TRANSACTION) || rtype.equals(ResourceType.GROUP_TRANSACTION)) {
                        eachElementData.put(COMMON_DATA_KEYS.apdex.name(), eachRow[index++]);
                        eachElementData.put(COMMON_DATA_KEYS.fatal_count.name(), eachRow[index + 7]);
                    }
                    // The constructor receives column index+2 as a double, then columns index+3
                    // and index+4, a fixed -1.0, then columns index and index+1, all converted by
                    // StringUtils.
                    RTInfo rtInfo = new RTInfo(StringUtils.getAsDouble(eachRow[index + 2]), StringUtils.getAsLong(eachRow[index + 3]), StringUtils.getAsLong(eachRow[index + 4]), -1.0, StringUtils.getAsLong(eachRow[index]), StringUtils.getAsLong(eachRow[index + 1]));
                    rtInfo.setTotalRT(StringUtils.getAsLong(eachRow[index + 5]));
                    if(rtype.equals(ResourceType.TRANSACTION)) {
                        rtInfo.setAvgHttpBytesIn((eachRow[index + 8] != null) ? StringUtils.getAsDouble(eachRow[index + 8]) : 0.0);
                        rtInfo.setTotalHttpBytesIn(StringUtils.getAsDouble(eachRow[index + 9]));
                        rtInfo.setMinBytesIn(StringUtils.getAsDouble(eachRow[index + 18]));
                        rtInfo.setMaxBytesIn(StringUtils.getAsDouble(eachRow[index + 19]));
                        rtInfo.setMinBytesOut(StringUtils.getAsDouble(eachRow[index + 20]));
                        rtInfo.setMaxBytesOut(StringUtils.getAsDouble(eachRow[index + 21]));
                        rtInfo.setAvgHttpBytesOut((eachRow[index + 10] != null) ? StringUtils.getAsDouble(eachRow[index + 10]) : 0.0);
                        rtInfo.setTotalHttpBytesOut(StringUtils.getAsDouble(eachRow[index + 11]));
                    }
                    if(!rtype.equals(ResourceType.DBOPERATION) && eachRow[index+6]!=null){
                        rtInfo.setCpu(StringUtils.getAsDouble(eachRow[index + 6]));
                    }
                    JSONObject resTimeData = rtInfo.getDataAsJSON(true);
                    // Background transactions carry no HTTP bytes, so the byte keys are taken out
                    // of their JSON.
                    if(rtype.equals(ResourceType.BG_TRANSACTION)){
                        List bytesList= Arrays.asList("avg_http_bytes_in","avg_http_bytes_out","total_http_bytes_in","total_http_bytes_out");
                        for(Object key:bytesList){
                            resTimeData.remove(key);
                        }
                    }
                    eachElementData.put(COMMON_DATA_KEYS.response_time_data.name(), resTimeData);
                }
                if(trace) {
                   eachElementData.put(COMMON_DATA_KEYS.traces.name(), TracesDataHelper.getOtherTraces(rInfo, uniqueId, traceLimit));
                }
                rowsWithConfigData.add(eachElementData);
            }
            return rowsWithConfigData;
        }
        return rowsWithConfigData;
    }

    
    /**
     * Builds the trace-info query from an id of the form instance_transaction_time. It is cut at
     * the first and last underscore, so "5_17_90000" gives instance 5, transaction 17 and time
     * 90000. The given time is ignored; the window is always five minutes on each side of the
     * collection time.
     */
    private static String getTraceDetailsSQL(String traceInfoId, long applicationId, Long[] time) throws Exception {
        PartitionContext context = getPartitionContextForApp(applicationId);
        int firstIndex = traceInfoId.indexOf("_");
        int lastIndex = traceInfoId.lastIndexOf("_");
        long instanceId = StringUtils.getAsLong(traceInfoId.substring(0, firstIndex));
        long transactionId = StringUtils.getAsLong(traceInfoId.substring(firstIndex + 1, lastIndex));
        long collectionTime = StringUtils.getAsLong(traceInfoId.substring(lastIndex + 1));
        time = new Long[]{collectionTime - (5 * APMInsightConstants.ApmTimeUnit.Minute.getValue()), collectionTime + (5 * APMInsightConstants.ApmTimeUnit.Minute.getValue())};
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META,applicationId), time == null ? null : time);
        String sql = qC.constructQuery("get.trace.bytraceinfo",context,new Object[]{null, instanceId,transactionId,collectionTime});
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch trace info is " + sql);
        return sql;
    }

    /**
     * The first result row is copied into a case-insensitive TreeMap, so callers can read a column
     * whatever case the driver uses for its label.
     */
    public static Map getTraceDetails(String traceInfoId, long applicationId, Long[] time) throws Exception {
        String sql = getTraceDetailsSQL(traceInfoId, applicationId, time);
        Map traceInfoMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
        SQLQueryAPI.fillFirstResultInMap(sql, traceInfoMap, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        APMInsightLogger.getClientLogger().log(Level.FINE, "Trace info map = " + traceInfoMap);
        return traceInfoMap;
    }
    
    /**
     * Reads trace details from app logs instead of SQL. The id is split on every underscore and
     * parts 0, 1 and 2 are taken as instance, transaction and collection time, searched within
     * five minutes either side of that time. The first hit is returned with "applogs_data" set to
     * true; no hit gives an empty map.
     */
    public static Map getTraceDetailsFromAppLogs(String traceInfo, long applicationId) throws Exception {
       Map traceInfoMap = new HashMap();
       String[] traceInfoArray = traceInfo.split("_");
       Long instanceId = StringUtils.getAsLong(traceInfoArray[0]);
       Long transactionId = StringUtils.getAsLong(traceInfoArray[1]);
       Long collectionTime = StringUtils.getAsLong(traceInfoArray[2]);
       String queryName = "logs.get.trace.details";
       Object[] queryParams = new Object[]{"s247apmtraces", instanceId, transactionId, collectionTime};
        JSONArray logsResult = ApplogsQueryAPI.executeTraceQuery(
                SQLQueryAPI.getSQLString(queryName, queryParams),
                new Long[]{collectionTime - (5 * APMInsightConstants.ApmTimeUnit.Minute.getValue()),
                        collectionTime + (5 * APMInsightConstants.ApmTimeUnit.Minute.getValue())});

        if (logsResult != null && logsResult.size() > 0) {
            traceInfoMap = (Map) logsResult.get(0);
            traceInfoMap.put("applogs_data", true);
            APMInsightLogger.getLogger().log(Level.FINE, "Trace info map (from applogs) = " + traceInfoMap);
        }
        return traceInfoMap;
    }

    /**
     * Trace info is meta data, so the context uses META rather than RAW.
     */
    private static PartitionContext getPartitionContextForApp(long applicationId){
        PartitionContext context = new PartitionContext(applicationId);
        context.setDataTableType(APMDataTableType.TRACE_INFO);
        context.setDataType(DataType.META);
        return context;
    }

    /**
     * Application and serverless scopes filter by the sub-resource parameter; every other scope
     * filters by the resource id given.
     */
    protected static String processParamsForApp(long resourceId,RequestInfo requestInfo){
        return (requestInfo.getScope().equals(ResourceType.APPLICATION) || requestInfo.getScope().equals(ResourceType.SERVERLESS)) ? requestInfo.checkAndGetSubResourceParam() : String.valueOf(resourceId);
    }

    /**
     * Returns the matching ids from column 1 as a comma-separated string, or "" on failure.
     * Underscores are escaped because LIKE treats "_" as any single character: "get_user" becomes
     * "get[_]user" for MSSQL and "get\_user" elsewhere. The double-escaped replacement is needed
     * because replaceAll reads backslashes in the replacement too.
     */
    public static String getMatchedMetaData(RequestInfo rInfo, String searchPattern) {
        ResourceType rType = null;
        try {
            rType = rInfo.getResourceType();
            String queryKey = rType.getSearchQuery();
            Long appId = rInfo.getApplicationId();
            String search=searchPattern;
            if(searchPattern.contains("_")){
                if(SQLQueryAPI.getQueryEnvironment().getDBType().equals(QueryEnvironment.DBType.MSSQL)){
                    search=searchPattern.replaceAll("_", "[_]");
                }else{
                    search=searchPattern.replaceAll("_", "\\\\_");
                }
            }
            Object[] queryParams = {appId,search};
            String query = SQLQueryAPI.getSQLString(queryKey, queryParams);
            return SQLQueryAPI.getAsCSV(query, 1, ',', false,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to fetch matched meta list for resource ::" + rType, e);
        }
        return "";

    }
    
    /**
     * Same search as the request-based variant, with the resource type and application id passed
     * directly.
     */
    public static String getMatchedMetaData(ResourceType resourceType, Long appId, String searchPattern) {
        ResourceType rType = null;
        try {
            rType = resourceType;
            String queryKey = rType.getSearchQuery();
            String search=searchPattern;
            if(searchPattern.contains("_")){
                if(SQLQueryAPI.getQueryEnvironment().getDBType().equals(QueryEnvironment.DBType.MSSQL)){
                    search=searchPattern.replaceAll("_", "[_]");
                }else{
                    search=searchPattern.replaceAll("_", "\\\\_");
                }
            }
            Object[] queryParams = {appId,search};
            String query = SQLQueryAPI.getSQLString(queryKey, queryParams);
            return SQLQueryAPI.getAsCSV(query, 1, ',', false,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to fetch matched meta list for resource ::" + rType, e);
        }
        return "";

    }

    /**
     * Builds one partition context per application id, with the apdex table type for the request's
     * resource type. When app-insight data is archived and a time pair is given, the data type
     * follows the age of the start time: older than a week gives DAILY, older than a day HOURLY,
     * otherwise RAW. Example: a start 3 days back reads HOURLY tables, 10 days back reads DAILY.
     */
    public static List<PartitionContext> getAllPartitionContexts(RequestInfo reqInfo, List<Long> allAppIds, Long[] timePair) {
        List<PartitionContext> listContext= new ArrayList<>();
        for(long appId:allAppIds) {
            PartitionContext context = new PartitionContext(appId);
            DataTableType dtType = getDataTableType(reqInfo.getResourceType(), "apdex");
            context.setDataTableType(dtType);
            context.setDataType(DataType.RAW);
            if (context != null && timePair != null && InsightUtilApi.isAPMInsightDataArchived()) {
                if (timePair[0] < (System.currentTimeMillis() - APMInsightConstants.ApmTimeUnit.Week.getValue())) {
                    context.setDataType(DataType.DAILY);
                } else if (timePair[0] < (System.currentTimeMillis() - APMInsightConstants.ApmTimeUnit.Day.getValue())) {
                    context.setDataType(DataType.HOURLY);
                }
            }
            listContext.add(context);
        }
        return listContext;
    }

    /**
     * Builds an expanded condition such as "(txnid=1 or txnid=2)" from "1,2" with operator "=" and
     * condition " or ". The trailing condition is cut off before the closing bracket. Ids are not
     * trimmed, so "1, 2" keeps the space before 2.
     */
    public static String replaceINOperator(String attribute, String matchIds,String operator,String condition){
        String[] idArray =  matchIds.split(",");
        String result = "(";
        for(String eachId : idArray) {
            result = result+attribute+operator+eachId+condition;
        }
        result = result.substring(0,result.length()-condition.length())+")";
        return result;
    }

    /**
     * Same expansion from a list. The list must be non-empty: with no items the cut end would be
     * negative for any condition longer than one character.
     */
    public static String replaceINOperator(String attribute, List<String> matchIds,String operator,String condition){
        String result = "(";
        for(String eachParam : matchIds) {
            result = result+attribute+operator+eachParam+condition;
        }
        result = result.substring(0,result.length()-condition.length())+")";
        return result;
    }

    /**
     * Converts log-based transaction rows into JSON with meta info and response time. Columns: 0
     * id, 1 request count, 2 passed to RTInfo, 3 exception count, 4 total response time, 5 and 6
     * passed to RTInfo, 7 CPU, 8 to 11 bytes-in total, min, max and count, 12 to 15 the same for
     * bytes out. Rows without meta info are skipped, and a positive traceLimit adds traces read
     * from logs.
     */
    protected static List<Object> appendTxnInfoForLogsData(List<Object[]> txnDataList, RequestInfo requestInfo , int traceLimit) throws Exception{
        List<Object> resultWithInfo = new ArrayList<Object>();
        if (txnDataList == null || txnDataList.size() == 0) {
            return resultWithInfo;
        }
        ResourceType rtype = requestInfo.getResourceType();
        Long applicationId = requestInfo.getApplicationId();
        Map metaMap = rtype.getMetaInfoMap(applicationId);
        for (Object[] eachTxnData: txnDataList) {
            JSONObject eachTxn = new JSONObject();
            Long txnId = StringUtils.getAsLong(eachTxnData[0]);
            Object txnObj = rtype.getMetaInfo(metaMap, txnId, applicationId);
            if(txnObj == null) {
                continue;
            }
            eachTxn.put(COMMON_DATA_KEYS.info.name(), ((JSONConverter) txnObj).getDataAsJSON(true)); 
            //error count
            eachTxn.put("exception_count",eachTxnData[3]);
            // Average response time is total time over request count: 1200 over 4 gives 300.0. The
            // division is floating point, so a zero count gives Infinity or NaN instead of an
            // exception.
            Double avgRt = StringUtils.getAsDouble(eachTxnData[4])/StringUtils.getAsLong(eachTxnData[1]);
            RTInfo rtInfo = new RTInfo(avgRt,StringUtils.getAsLong(eachTxnData[5]),StringUtils.getAsLong(eachTxnData[6]),-1.0,StringUtils.getAsLong(eachTxnData[1]),StringUtils.getAsLong(eachTxnData[2]));
            rtInfo.setTotalRT(StringUtils.getAsLong(eachTxnData[4])); // adding total response time
            
            if(rtype.equals(ResourceType.TRANSACTION))
            {
                // Byte averages use their own sample count: 5000 bytes over 10 samples gives
                // 500.0. A count of zero or less sets all four bytes-in figures to 0.0.
                long bytesInCount = StringUtils.getAsLong(eachTxnData[11]);
                    if(bytesInCount > 0) {
                        double totBytesIn = StringUtils.getAsDouble(eachTxnData[8]);
                        rtInfo.setTotalHttpBytesIn(totBytesIn);
                        rtInfo.setMinBytesIn(StringUtils.getAsDouble(eachTxnData[9]));
                        rtInfo.setMaxBytesIn(StringUtils.getAsDouble(eachTxnData[10]));
                        rtInfo.setAvgHttpBytesIn(totBytesIn/bytesInCount);
                    }else {
                        rtInfo.setTotalHttpBytesIn(0.0);
                        rtInfo.setMinBytesIn(0.0);
                        rtInfo.setMaxBytesIn(0.0);
                        rtInfo.setAvgHttpBytesIn(0.0);
                    }
                    
                    long bytesOutCount = StringUtils.getAsLong(eachTxnData[15]);
                    if(bytesOutCount > 0) {
                        double totBytesOut = StringUtils.getAsDouble(eachTxnData[12]);
                        rtInfo.setTotalHttpBytesOut(totBytesOut);
                        rtInfo.setMinBytesOut(StringUtils.getAsDouble(eachTxnData[13]));
                        rtInfo.setMaxBytesOut(StringUtils.getAsDouble(eachTxnData[14]));
                        rtInfo.setAvgHttpBytesOut(totBytesOut/bytesOutCount);
                    } else {
                        rtInfo.setTotalHttpBytesOut(0.0);
                        rtInfo.setMinBytesOut(0.0);
                        rtInfo.setMaxBytesOut(0.0);
                        rtInfo.setAvgHttpBytesOut(0.0);
                    }
                
            }

            if(!rtype.equals(ResourceType.DBOPERATION) && eachTxnData[7]!=null)
            {
			rtInfo.setCpu(StringUtils.getAsDouble(eachTxnData[7])); // adding average cpu time
            }
            JSONObject rtJson = rtInfo.getDataAsJSON(true);
            if(rtype.equals(ResourceType.BG_TRANSACTION)){
                List bytesList= Arrays.asList("avg_http_bytes_in","avg_http_bytes_out","total_http_bytes_in","total_http_bytes_out");
                for(Object key:bytesList){
                    rtJson.remove(key);
                }
            }
            eachTxn.put(COMMON_DATA_KEYS.response_time_data.name(), rtJson);
            if(traceLimit > 0) {
                eachTxn.put(COMMON_DATA_KEYS.traces.name(), TracesDataHelper.getTxnTracesFromLogs(requestInfo, txnId, traceLimit));
            }
            resultWithInfo.add(eachTxn);
        }
        return resultWithInfo;
    }
    
    /**
     * Converts a parameter value to text. A Clob is read whole from position 1, since Clob
     * positions are 1-based; if reading fails a warning is logged and "" is returned. Other values
     * use toString.
     */
    static String castAndFormatParameterString(Object parameterObj){
        String parameterString="";
        if (parameterObj instanceof Clob){
            try {
                parameterString = ((Clob) parameterObj).getSubString(1, new Long(((Clob) parameterObj).length()).intValue());
            } catch (SQLException e) {
                APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to parse parameterString.", e);
            }
        } else
            parameterString = parameterObj.toString();

        // Only on the APM collector is the backslash passed to EscapeUtil with an empty
        // replacement; other collectors get the text unchanged.
        if(InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.APM))
            parameterString =  EscapeUtil.replaceCharExcludeNumbersFromCheck(parameterString, new char[]{'\\'}, new String[] {""});
        return parameterString;
    }

    /**
     * Lists events from app logs as JSON objects with time, type, instance name and message,
     * asking for results "1-1000". Application scope filters by application id only; other scopes
     * also match the instance's source name or node name. For "Hostname Updated" events the
     * instance name comes from the source name, for all others from the node name. Any exception
     * is logged and the events gathered so far are returned.
     */
    public static Object getEventsList(RequestInfo requestInfo) {
        JSONArray eventArray = new JSONArray();
        try {
            String condition = "";
            InstanceInfo info = null;

            if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
                condition = "monitorid" + "=" + requestInfo.getApplicationId();
            } else {
                info = APMInsightDBUtil.getInstanceInfoForInsId(requestInfo.getScopeId());
                condition = "monitorid" + "=" + requestInfo.getApplicationId() + " and sourcename CONTAINS "+ "\"" +info.getInstanceName() + "-" +info.getApplicationName()+"\""  + " or nodename CONTAINS "+"\""+info.getInstanceName()+"\"";
            }

            String query = SQLQueryAPI.getSQLString("logs.get.events.data",
                                                    new Object[]{"s247oneindex", condition});
            JSONArray applogResult = ApplogsQueryAPI.executeEventQuery(query, requestInfo.getTimePair(), "1-1000");

            if (applogResult != null && applogResult.size() > 0) {
                for (Object eachEvent : applogResult) {
                    JSONObject eventJson = (JSONObject)eachEvent;
                    JSONObject object = new JSONObject();
                    object.put("time", eventJson.get("_zl_timestamp"));
                    object.put("eventType", eventJson.get("eventtype"));
                    object.put("instanceName", eventJson.get("eventtype").equals("Hostname Updated") ?eventJson.get("sourcename") : eventJson.get("nodename"));
                    object.put("message", eventJson.get("message"));
                    eventArray.add(object);

                }
            }
            
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while getting stack trace of exception.", e );
        }
        return eventArray;
    }

    /**
     * Fetches per-application apdex and response-time data from app logs and converts each array
     * to JSON. Ids are grouped into "applicationid in (...)" clauses. If building the query fails,
     * an empty query is still sent. Applications without data get an all-null array, which becomes
     * a map with only null cputime and cpu_usage.
     */
    public static Map<Long, Map<String,Object>> getApdexAndRTFromApplogs(RequestInfo requestInfo, List<Long> resourceIds ){
    	Map<Long, Map<String,Object>> apdexValues=new HashMap<>();
        try {
			String query="";
			try {
				query = SQLQueryAPI.getSQLString("logs.get.apdexrtvalues.by.applicationid",
						new Object[]{"s247metricsapmdata",getIdsToQueryApplogs(resourceIds,"applicationid")});
			} catch (Exception e) {
				APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception in query formation for app list page- ", e);
			}
			JSONArray applogResult = InsightUtilApi.queryDataFromAppLogs("s247metricsapmdata", requestInfo.getTimePair(), "DESC", query.trim());
               Map<Long, Object> result=processDataFromApplogs(requestInfo,resourceIds,applogResult,ResourceType.APPLICATION);
            for (Map.Entry<Long, Object> entry : result.entrySet()) {
                    Long key = entry.getKey();
                    Object[] value = (Object[]) entry.getValue();
                    apdexValues.put(key,constructApdexAndRTData(value, null,true));
                    }
        } catch (Exception e) {
          APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while getting stack trace of exception.", e );
        }
        return apdexValues;
    }
    
    /**
     * Instance version that returns the raw 17-value arrays, keyed by instance id, without JSON
     * conversion; its exceptions reach the caller.
     */
    public static Map<Long, Object> getApdexAndRTFromApplogsForInstances(RequestInfo requestInfo, List<Long> resourceIds) throws Exception {
        	resourceIds.toString().replace("[", "").replace("]", "");
			String query = SQLQueryAPI.getSQLString("logs.get.apdexrtvalues.by.instanceid", new Object[]{"s247metricsapmdata",getIdsToQueryApplogs(resourceIds,"instanceid")});
			JSONArray applogResult = InsightUtilApi.queryDataFromAppLogs("s247metricsapmdata", requestInfo.getTimePair(), "DESC", query.trim());
               Map<Long, Object> result=processDataFromApplogs(requestInfo,resourceIds,applogResult,ResourceType.INSTANCE);
        	return result;
    }
    
    /**
     * Groups ids into blocks of 25 joined by " or ". Example: 60 ids with type "instanceid" give
     * three clauses for ids 1-25, 26-50 and 51-60. Exactly 25 ids give one clause, since the last
     * block is detected with index+25 >= size. An empty list gives "".
     */
    public static String getIdsToQueryApplogs(List<Long> resourceIds,String type){
		StringBuilder builder = new StringBuilder();
		List<Long> instanceId = new ArrayList<Long>();
		for(int index = 0; index<resourceIds.size(); index+=25){
			if(index +25 >= resourceIds.size()){
				instanceId = resourceIds.subList(index, resourceIds.size());
				builder.append(type).append(" in (").append(StringUtils.getAsCSV(instanceId, false)).append(")");
			}
			else{
				instanceId = resourceIds.subList(index , index+25);
				builder.append(type).append(" in (").append(StringUtils.getAsCSV(instanceId, false)).append(")").append(" or ");
			}
		}
		return builder.toString();

	}
    
    /**
     * Turns app-log aggregate rows into 17-value arrays in the layout constructApdexAndRTData
     * reads, keyed by instance or application id. Apdex is (satisfied + tolerating/2) over request
     * count: 80 satisfied, 10 tolerating, 100 requests give 0.85. Average response time is total
     * over count: 25000 over 100 gives 250. Ids missing from the result get an all-null array.
     * Because one try covers everything, an exception such as a missing "sum(errorcount)" stops
     * the later rows and the padding, and the partial map is returned.
     */
    public static Map<Long, Object> processDataFromApplogs(RequestInfo requestInfo,List<Long> resourceIds,JSONArray applogResult,ResourceType rType) {
    	 Map<Long, Object> apdexValues=new HashMap<Long, Object>();
        try {
			 if(applogResult != null && applogResult.size() > 0) {
				 for (Object eachEvent : applogResult) {
					 JSONObject eventJson = (JSONObject)eachEvent;
					 Object[] objects = new Object[17];
					 double apdex = 0d;
					 long totalSatisfied = eventJson.get("sum(satisfied)") == null ? 0 : ((Number)eventJson.get("sum(satisfied)")).longValue();
		             long totalTolerating = eventJson.get("sum(tolerating)") == null ? 0 : ((Number)eventJson.get("sum(tolerating)")).longValue();
		             long totalRequestCount = eventJson.get("sum(requestcount)") == null ? 0 : ((Number)eventJson.get("sum(requestcount)")).longValue();
		             double totalResponseTime= eventJson.get("sum(responsetime)") == null ? 0 : ((Number) eventJson.get("sum(responsetime)")).doubleValue();
		             double avgresptime=0;
		             if(totalRequestCount > 0 ) {
		                 double tolerating = totalTolerating / 2.0;
		                 apdex =( totalSatisfied + tolerating ) / totalRequestCount;
		             }
		             objects[0] = StringUtils.roundOff(apdex);
		             objects[1] = totalSatisfied;
		             objects[2] = totalTolerating;
		             objects[3] = eventJson.get("sum(frustrated)");
		             if(totalRequestCount > 0 && totalResponseTime > 0) {
		                avgresptime= totalResponseTime/totalRequestCount;
		             }
		             objects[4] = StringUtils.roundOff(avgresptime);
		             objects[5] = eventJson.get("min(minresponsetime)");
		             objects[6] = eventJson.get("max(maxresponsetime)");
		             TimeWindow tw=requestInfo.getTimeWindow();
		             Long [] time = requestInfo.getTimePair();
		             int timeInterval=(!tw.equals(TimeWindow.SELECTED_DAY) && !tw.equals(TimeWindow.CUSTOM_RANGE)) ? tw.getTimeIntervalInMinutes() : tw.getTimeIntervalInMinutes(time);
		             // Throughput counts both successful and failed requests over the interval in
		             // minutes: 100 requests and 20 errors over 60 minutes give 2.0.
		             double throughput=(double)(totalRequestCount + ((Number)eventJson.get("sum(errorcount)")).longValue())/timeInterval;
		             objects[7]=StringUtils.roundOff(throughput);
		             objects[8]=totalRequestCount;
		             objects[9]=eventJson.get("sum(errorcount)");
		             objects[10]=eventJson.get("sum(warning)");
		             objects[11]=eventJson.get("sum(fatal)");
		             double avgcpu = eventJson.get("avg(cputime)") == null ? 0 : ((Number)eventJson.get("avg(cputime)")).doubleValue();
		             objects[12] =StringUtils.roundOff(avgcpu);
		             // Bytes are spread over the request's render interval, not the request count.
		             double avgbytesin = eventJson.get("sum(bytesin)") == null ? 0 : ((Number)eventJson.get("sum(bytesin)")).doubleValue()/requestInfo.getRenderInterval();
		             double avgbytesout = eventJson.get("sum(bytesout)") == null ? 0 : ((Number)eventJson.get("sum(bytesout)")).doubleValue()/requestInfo.getRenderInterval();
		             objects[13] = StringUtils.roundOff(avgbytesin);
		             objects[14] = StringUtils.roundOff(avgbytesout);
		             objects[15] = eventJson.get("sum(responsetime)");
		             objects[16] = eventJson.get("sum(cputime)");
		             // Instance rows are keyed by instance id; continue skips keying by
		             // application id. An id that is neither a Number nor a String becomes 0.
		             if(rType.equals(ResourceType.INSTANCE)) {
		            	 long instanceId = 0L;
		            	 if(eventJson.get("instanceid") instanceof Number) {
			                    instanceId = ((Number) eventJson.get("instanceid")).longValue();
			                }else if(eventJson.get("instanceid") instanceof String){
			                   instanceId =  Long.parseLong((String)eventJson.get("instanceid"));
			                }
		            	 apdexValues.put(instanceId,objects); 
		            	 continue;
		             }
		             long applicationId = 0L;
		             if(eventJson.get("applicationid") instanceof Number) {
		                    applicationId = ((Number) eventJson.get("applicationid")).longValue();
		                }else if(eventJson.get("applicationid") instanceof String){
		                   applicationId =  Long.parseLong((String)eventJson.get("applicationid"));
		                }
		             apdexValues.put(applicationId,objects);
		         }
			 }
			 for(long resrcId:resourceIds) {
				 if(!apdexValues.containsKey(resrcId)) {
			    	 Object[] objects=new Object[17];
		    	  apdexValues.put(resrcId,objects);
		    	  }
			 }
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while getting stack trace of exception.", e );
		}
            return apdexValues;
	}

    /**
     * Maps "txn", "bgtxn" and "keytxn" to their resource types; null or any other value gives
     * TRANSACTION.
     */
    public static ResourceType getResourceTypeWithTxnType(String txnType) {
        if(txnType!=null) {
            switch (txnType) {
                case "txn":
                    return ResourceType.TRANSACTION;
                case "bgtxn":
                    return ResourceType.BG_TRANSACTION;
                case "keytxn":
                    return ResourceType.KEY_TRANSACTION;
                default:
                    return ResourceType.TRANSACTION;
            }
        }
       return ResourceType.TRANSACTION;
    }

    /**
     * Builds list entries from log rows whose "org" field names a transaction. The type is HTTP
     * when the name contains "transaction/http/", otherwise BGT. The display name is "/" plus the
     * text after the first "//": "transaction/http//api/users" gives "/api/users", so the field
     * must contain "//". The value is the average duration. If fetching traces fails, the entry
     * has no "traces" key.
     */
    public static List<Object> processTxnDataListJson(RequestInfo requestInfo, JSONArray  txnJsonList, int traceLimit, String excName){
        List<Object> txnDataList = new ArrayList<>();
        for(Object eachData : txnJsonList) {
        JSONObject eachTrace = (JSONObject)eachData;
        Map<String,Object> txnDetails = new HashMap<String,Object>();
        Map<String,Object> txnInfoDetails = new HashMap<String,Object>();
        txnInfoDetails.put("transaction_id", String.valueOf(eachTrace.get("org")));
        txnInfoDetails.put("txn_type",(String.valueOf(eachTrace.get("org")).contains("transaction/http/"))?TransactionType.HTTP.name():TransactionType.BGT.name());
        txnInfoDetails.put("transaction_name","/"+String.valueOf(eachTrace.get("org")).split("//")[1]);
        txnInfoDetails.put("application_id", requestInfo.getApplicationId());
        txnDetails.put("value",eachTrace.get("avg(dur)"));
        try{
            List<Object> traces = TracesDataHelper.getTraceDetailsFromLogs(requestInfo, String.valueOf(eachTrace.get("org")), excName, traceLimit);
            txnDetails.put("traces",traces);
        }catch (Exception e){
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to fetch trace list from logs.", e);
        }
        txnDetails.put("type", (TracesDataHelper.isErrorCode(excName))?"http":"exc");
        txnDetails.put("info",txnInfoDetails);
        txnDataList.add(txnDetails);
    }
        return txnDataList;
    }

    /**
     * Same entry shape for the error listing, reading the transaction name field and using the
     * summed exception count as the value.
     */
    public static List<Object> processTxnErrorDataListJson(RequestInfo requestInfo, JSONArray  txnJsonList, int traceLimit, String excName){
        List<Object> txnDataList = new ArrayList<>();
        for(Object eachData : txnJsonList) {
            JSONObject eachTrace = (JSONObject)eachData;
            Map<String,Object> txnDetails = new HashMap<String,Object>();
            Map<String,Object> txnInfoDetails = new HashMap<String,Object>();
            String txnName=String.valueOf(eachTrace.get(com.calvodex.apminsight.server.APMInsightConstants.APM_APPLOG_KEYS.transactionname.name()));
            txnInfoDetails.put("transaction_id", txnName);
            txnInfoDetails.put("txn_type",(txnName.contains("transaction/http/") ? TransactionType.HTTP.name() : TransactionType.BGT.name()));
            txnInfoDetails.put("transaction_name","/"+txnName.split("//")[1]);
            txnInfoDetails.put("application_id", requestInfo.getApplicationId());
            txnDetails.put("value",eachTrace.get("sum(exceptioncount)"));
            try{
                List<Object> traces = TracesDataHelper.getTraceDetailsFromLogs(requestInfo, txnName, excName, traceLimit);
                txnDetails.put("traces",traces);
            }catch (Exception e){
                APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to fetch trace list from logs.", e);
            }
            txnDetails.put("type", (TracesDataHelper.isErrorCode(excName))?"http":"exc");
            txnDetails.put("info",txnInfoDetails);
            txnDataList.add(txnDetails);
        }
        return txnDataList;
    }

    /**
     * Builds apdex and response-time JSON for one transaction from all-traces logs. The field is
     * the URL for external transactions and the origin name otherwise. A fixed 2000 threshold is
     * used, with four times that, 8000, as the frustrated bound. The response-time query runs
     * after the apdex query; if it returns nothing, an empty object is returned even when apdex
     * was found.
     */
    public static JSONObject getAllTracesTxnApdexData(RequestInfo requestInfo, String name, Boolean isExtTxn)  throws Exception{
        JSONObject result = new JSONObject();
        try {
            JSONObject apdex = new JSONObject();
            String field = StringUtils.getAsBoolean(isExtTxn)?com.calvodex.apminsight.server.APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue():com.calvodex.apminsight.server.APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue();
            Long threshold= 2000L;
            String resrcIdCondition = ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo);
            Object[] queryParams = new Object[]{"s247apmtracedata", resrcIdCondition, field, name,threshold, threshold,threshold*4L,field};
            String query = SQLQueryAPI.getSQLString("logs.get.alltraces.apdex.bytxn", queryParams);
            JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
            Map<String, Double> txnVsApdex = TxnAPI.getTxnApdexScore(traceList, field);
            queryParams = new Object[]{"s247apmtracedata", resrcIdCondition, field, name,field};
            query = SQLQueryAPI.getSQLString("logs.get.alltraces.resptimedata.bytxn", queryParams);
             traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
            if (traceList.isEmpty()) {
                return result;
            }
            JSONObject jsonObj = (JSONObject) traceList.get(0);
            JSONObject responseTimeData = new JSONObject();
            responseTimeData.put("max_response_time", jsonObj.get("max(dur)"));
            responseTimeData.put("request_count", jsonObj.get("count"));
            responseTimeData.put("err_count", jsonObj.get("sum(err_cnt)"));
            // The error ratio is rounded before it is multiplied by 100, so the percentage carries
            // roundOff's precision of the ratio, not of the percentage.
            responseTimeData.put("error_count", (100.00 * StringUtils.roundOff(StringUtils.getAsDouble(jsonObj.get("sum(err_cnt)")) / StringUtils.getAsLong(jsonObj.get("count")))));
            responseTimeData.put("min_response_time", jsonObj.get("min(dur)"));
            responseTimeData.put("response_time", jsonObj.get("avg(dur)"));
            responseTimeData.put("throughput", (StringUtils.getAsLong(jsonObj.get("count")) / GraphsAPI.getrinterval(requestInfo)));
            // Only the first apdex value in the map's iteration order is used; an empty map gives
            // 0.0.
            apdex.put("apdex", StringUtils.roundOff(txnVsApdex.size() > 0 ? txnVsApdex.values().iterator().next() : 0.0));
            result.put(COMMON_DATA_KEYS.apdex_data.name(), apdex);
            result.put(com.calvodex.apminsight.server.APMInsightConstants.APM_APPLOG_KEYS.cputime, jsonObj.get("avg(cpu)"));
            result.put(COMMON_DATA_KEYS.response_time_data.name(), responseTimeData);
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching alltraces txn apdex data",e);
        }
        return result;
    }
    
    /**
     * Builds response-time JSON for one DB operation from all-traces logs, or an empty object when
     * nothing matches. Unlike the transaction version, the error percentage is multiplied by 100
     * before rounding: 3 errors in 7 calls give roundOff(42.857...).
     */
    public static JSONObject getAllTracesDBData(RequestInfo requestInfo, String name) throws Exception {
        JSONObject result = new JSONObject();
        try {
            Object[] queryParams = new Object[]{"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo),name};
            String query = SQLQueryAPI.getSQLString("logs.get.alltraces.resptimedata.bydb", queryParams);
            JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
            if (traceList.isEmpty()) {
                return result;
            }
            JSONObject responseTimeData = new JSONObject();
            JSONObject jsonObj = (JSONObject) traceList.get(0);
            responseTimeData.put("max_response_time", jsonObj.get("max(dur)"));
            responseTimeData.put("cputime", jsonObj.get("avg(cpu)"));
            responseTimeData.put("request_count", jsonObj.get("count"));
            responseTimeData.put("min_response_time", jsonObj.get("min(dur)"));
            responseTimeData.put("response_time", jsonObj.get("avg(dur)"));
            responseTimeData.put("throughput", (StringUtils.getAsLong(jsonObj.get("count")) / GraphsAPI.getrinterval(requestInfo)));
            responseTimeData.put("err_count", StringUtils.getAsLong(jsonObj.get("sum(err_cnt)")));
            responseTimeData.put("error_count", StringUtils.roundOff(StringUtils.getAsDouble(jsonObj.get("sum(err_cnt)")) * 100.0 / StringUtils.getAsLong(jsonObj.get("count"))));
            result.put(COMMON_DATA_KEYS.response_time_data.name(), responseTimeData);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching and processing db response data from logs", e);
        }
        return result;
    }
    
    /**
     * Queries app logs for apdex counts and response-time aggregates. The threshold is in seconds
     * and the bounds in milliseconds: 0.5 gives 500 for satisfied and 2000 for frustrated.
     * Application scope aggregates by application id, any other scope by instance id. Any failure
     * is logged and an empty map is returned.
     */
    public static Map<String, Object> getApdexAndRTValuesFromLogs(float apdexThreshold, RequestInfo requestInfo) {
        try {
            String resrcIdCondition = ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo);
            Object[] apdexQueryParams = new Object[]{"s247apmtracedata", resrcIdCondition, StringUtils.getAsLong(Float.valueOf(apdexThreshold * 1000.0F)
            ), StringUtils.getAsLong(Float.valueOf(apdexThreshold * 1000.0F)), StringUtils.getAsLong(Float.valueOf((apdexThreshold * 4.0F) * 1000.0F)), StringUtils.getAsLong(Float.valueOf((apdexThreshold * 4.0F) * 1000.0F))};
            String apdexQuery = SQLQueryAPI.getSQLString("logs.get.apdex.by.resid", apdexQueryParams);
            JSONArray apdexQueryResult = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", apdexQuery);

            Object[] rtQueryParams = new Object[]{"s247apmtracedata", resrcIdCondition,  (requestInfo.getScope().equals(ResourceType.APPLICATION) ? com.calvodex.apminsight.server.APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue() : com.calvodex.apminsight.server.APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue())};
            String responseTimeQuery = SQLQueryAPI.getSQLString("logs.get.responsetime.by.resid", rtQueryParams);
            JSONArray responseTimeQueryResult = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", responseTimeQuery);

            return constructApdexAndRTDataFromLogs(requestInfo, apdexQueryResult, responseTimeQueryResult);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching and processing apdex and response time data from logs", e);
        }
        return new HashMap<>();
    }

    /**
     * Builds the map from log results. Apdex needs exactly three rows, in the order satisfied,
     * tolerating, frustrated: counts 60, 30, 10 give (60 + 15) / 100 = 0.75 and percentages 60, 30
     * and 10. Response time needs exactly one row. Rates divide the window in milliseconds by
     * 60000 with whole-number division, so a 30-minute window divides by 30 and a window under a
     * minute divides by zero. Fatal and warning counts and CPU time are always 0.
     */
    protected static Map<String, Object> constructApdexAndRTDataFromLogs(RequestInfo requestInfo, JSONArray apdexValues, JSONArray respTimeValues) {
        Map<String, Object> apdexRtData = new HashMap<String, Object>();
        final long selectedNanoTime = requestInfo.getEndTime() - requestInfo.getStartTime();
        if (apdexValues != null && apdexValues.size() == 3) {
            double satisfiedCount = StringUtils.getAsDouble(((JSONObject) apdexValues.get(0)).get("count"),Double.valueOf(0));
            double toleratedCount = StringUtils.getAsDouble(((JSONObject) apdexValues.get(1)).get("count"),Double.valueOf(0));
            double frustratedCount = StringUtils.getAsDouble(((JSONObject) apdexValues.get(2)).get("count"),Double.valueOf(0));
            double totalCount = satisfiedCount + toleratedCount + frustratedCount;
            double apdexScore = (satisfiedCount + (toleratedCount * 0.5)) / totalCount;

            Map<String, Object> apdexData = new HashMap<String, Object>();
            apdexData.put("apdex", StringUtils.roundOff(apdexScore));
            apdexData.put("satisfied_count", satisfiedCount);
            apdexData.put("tolerating_count", toleratedCount);
            apdexData.put("frustrated_count", frustratedCount);
            apdexData.put("satisfied", StringUtils.roundOff(satisfiedCount / totalCount * 100));
            apdexData.put("tolerating", StringUtils.roundOff(toleratedCount / totalCount * 100));
            apdexData.put("frustrated", StringUtils.roundOff(frustratedCount / totalCount * 100));

            apdexRtData.put(COMMON_DATA_KEYS.apdex_data.name(), apdexData);
        }

        if (respTimeValues != null && respTimeValues.size() == 1) {
            final JSONObject rtValues = (JSONObject) respTimeValues.get(0);

            apdexRtData.put(COMMON_DATA_KEYS.cpu_usage.name(), null);

            Map<String, Object> exceptionInfo = new HashMap<String, Object>();
            exceptionInfo.put("fatal_count", 0);
            exceptionInfo.put("warning_count", 0);
            apdexRtData.put(COMMON_DATA_KEYS.exception_info.name(), exceptionInfo);

            // Per-minute byte rate: 9000 bytes in over a 30-minute window gives 300.
            apdexRtData.put(COMMON_DATA_KEYS.httpbytesin.name(), StringUtils.roundOff(StringUtils.getAsDouble(rtValues.get("sum(bin)"),Double.valueOf(0)) / (selectedNanoTime / 60000L)));
            apdexRtData.put(COMMON_DATA_KEYS.httpbytesout.name(), StringUtils.roundOff(StringUtils.getAsDouble(rtValues.get("sum(bout)"),Double.valueOf(0)) / (selectedNanoTime / 60000L)));

            Map<String, Object> rtData = new HashMap<String, Object>();
            rtData.put("min_response_time", rtValues.get("min(dur)"));
            rtData.put("max_response_time", rtValues.get("max(dur)"));
            rtData.put("min_bytes_in", rtValues.get("min(bin)"));
            rtData.put("max_bytes_in", rtValues.get("max(bin)"));
            rtData.put("min_bytes_out", rtValues.get("min(bout)"));
            rtData.put("max_bytes_out", rtValues.get("max(bout)"));
            rtData.put("total_http_bytes_in", rtValues.get("sum(bin)"));
            rtData.put("total_http_bytes_out", rtValues.get("sum(bout)"));
            rtData.put("avg_http_bytes_in", rtValues.get("avg(bin)"));
            rtData.put("avg_http_bytes_out", rtValues.get("avg(bout)"));
            rtData.put("cpu_time", 0);
            rtData.put("err_count", StringUtils.getAsLong(rtValues.get("sum(err_cnt)"),Long.valueOf(0)));
            rtData.put("error_count", StringUtils.roundOff((100.0 * StringUtils.getAsDouble(rtValues.get("sum(err_cnt)"),Double.valueOf(0))) / StringUtils.getAsLong(rtValues.get("count"),Long.valueOf(0))));
            rtData.put("request_count", rtValues.get("count"));
            rtData.put("total_response_time", rtValues.get("sum(dur)"));
            rtData.put("response_time", rtValues.get("avg(dur)"));
            rtData.put("throughput", StringUtils.roundOff(StringUtils.getAsDouble(rtValues.get("count")) / (selectedNanoTime / 60000L)));
            apdexRtData.put(COMMON_DATA_KEYS.response_time_data.name(), rtData);
            
            // Health is read for the scope, not the resource, so every resource under one scope
            // reports the same availability.
            AvailabilityHealthInfo availabilityHealthInfo = new AvailabilityHealthInfo(requestInfo.getScopeId(), requestInfo.getScope());
            apdexRtData.put(COMMON_DATA_KEYS.availability_health_info.name(), availabilityHealthInfo.getDataAsJSON(true));
        }

        return apdexRtData;
    }

    /**
     * Fetches ranked metric buckets from APM data logs. The resource condition uses the instance
     * id under instance scope and the application id otherwise. The sort field is mapped from the
     * request attribute, the sort order defaults to "desc", and a search on a group type returns
     * an empty array at once. The query template depends on DB operation, search, key or group
     * transaction, and error transaction. The buckets come from
     * tableValues[0].by_entityid.buckets; any exception gives an empty array.
     */
    public static JSONArray fetchMetricsDataListFromLogs(RequestInfo requestInfo, String search,String customPercentile, Boolean isKeyTxn) {
        JSONArray result = new JSONArray();
        String resourceIdCondition = ResourceType.INSTANCE.equals(requestInfo.getScope()) ? " and " + com.calvodex.apminsight.server.APMInsightConstants.APM_APPLOG_KEYS.instanceid + " CONTAINS "+ "\"" + requestInfo.getScopeId() + "\"" : " and " + com.calvodex.apminsight.server.APMInsightConstants.APM_APPLOG_KEYS.applicationid + " CONTAINS "+ "\"" + requestInfo.getScopeId() + "\"";
        String sort_field = com.calvodex.apminsight.server.APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.getFieldByKey(requestInfo.getAttribute().equalsIgnoreCase("Throughput") ? "throughput" : requestInfo.getAttribute());
        Object customSortOrder = requestInfo.getCustom("sort_order");
        String sortOrder = customSortOrder != null ? String.valueOf(customSortOrder) : null;
        sortOrder=!StringUtils.isEmptyString(sortOrder) ? sortOrder.toLowerCase() : "desc";
        Boolean isGroup  = requestInfo.getResourceType().equals(ResourceType.GROUP_TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.BGT_GROUP_TRANSACTION);
        boolean isWebGroup =requestInfo.getResourceType().equals(ResourceType.GROUP_TRANSACTION);
        if( isGroup && !StringUtils.isEmptyString(search)){
            return result;
        }
        try {
            String query;
            if(requestInfo.getResourceType().equals(ResourceType.DBOPERATION)) {
                if(!StringUtils.isEmptyString(search)) {
                    query = SQLQueryAPI.getSQLString("get.txns.with.search.list", new Object[]{"s247metricsapmdata", resourceIdCondition,search,APMDataTableType.DBO_TIME_DATA.name()}).trim();
                }
                else {
                    query = SQLQueryAPI.getSQLString("get.txns.list", new Object[]{"s247metricsapmdata", resourceIdCondition,APMDataTableType.DBO_TIME_DATA.name()}).trim();
                }
                }
                else if(!StringUtils.isEmptyString(search)) {
                  if(isKeyTxn){
                      query = SQLQueryAPI.getSQLString("get.business.with.search.txns.list", new Object[]{"s247metricsapmdata", resourceIdCondition , search}).trim();
                  }
                  else if(requestInfo.getResourceType().equals(ResourceType.ERROR_TRANSACTION)){
                      query = SQLQueryAPI.getSQLString("get.error.with.search.txns.list", new Object[]{"s247metricsapmdata", resourceIdCondition , search,"TRANSACTIONS","BG_TRANSACTION"}).trim();
                  }
                  else{
                      query = SQLQueryAPI.getSQLString("get.txns.with.search.list", new Object[]{"s247metricsapmdata", resourceIdCondition , search,(requestInfo.getResourceType().equals(ResourceType.BG_TRANSACTION))?"BG_TRANSACTION":"TRANSACTIONS"}).trim();
                  }
                }
                else if(isKeyTxn && isGroup){
                    query = SQLQueryAPI.getSQLString("get.group.txns.list", new Object[]{"s247metricsapmdata", resourceIdCondition,(isWebGroup) ? "TRANSACTIONS" : "BG_TRANSACTION" }).trim();
                }else if(isKeyTxn){
                    query = SQLQueryAPI.getSQLString("get.business.txns.list", new Object[]{"s247metricsapmdata", resourceIdCondition}).trim();
                }
                else if(requestInfo.getResourceType().equals(ResourceType.ERROR_TRANSACTION)){
                    query = SQLQueryAPI.getSQLString("get.error.txns.list", new Object[]{"s247metricsapmdata", resourceIdCondition,"TRANSACTIONS","BG_TRANSACTION"}).trim();
                }
                else{
                    query = SQLQueryAPI.getSQLString("get.txns.list", new Object[]{"s247metricsapmdata", resourceIdCondition,(requestInfo.getResourceType().equals(ResourceType.BG_TRANSACTION))?"BG_TRANSACTION":"TRANSACTIONS"}).trim();
                }

                // Group types are bucketed by group ids; every other type is bucketed by entity
                // id. The test is a substring match on the type's string form.
                String termsField = requestInfo.getResourceType().toString().contains("GROUP")?"_na_groupids":"entityid";
                // The list size gives both the result range "0-N" and the bucket count, so the top
                // N entities come back sorted by the chosen field.
                JSONObject response = InsightUtilApi.getApplogsScriptResponseData(requestInfo,"apmData",query,String.valueOf("0-"+requestInfo.getListSize()),"1000", sort_field, null, null, null,"1", String.valueOf(requestInfo.getListSize()), sortOrder,termsField,customPercentile);
                if(response.isEmpty()){
                    return result;
                }
                JSONArray queryResult=(JSONArray)response.get("tableValues");
                JSONObject tableValue=(JSONObject)queryResult.get(0);
                JSONObject data=(JSONObject)tableValue.get("by_entityid");
                result=(JSONArray)data.get("buckets");
            } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while fetching txn/db list data from APM Data Logs.", e);
        }
        return result;
    }
    
    /**
     * Builds list rows from log buckets, attaching meta info for each bucket key. Keys with no
     * meta info are skipped. With a positive trace limit each row carries the average response
     * time as its value, the error percentage for groups, and traces. Otherwise it carries apdex,
     * fatal count, percentiles and the full response-time set. Apdex is blank when there were no
     * successful requests, CPU and response time are blank when zero, and throughput is always
     * -1.0.
     */
    public static List<Object> getMetricDataListFromLogs(RequestInfo requestInfo, Integer traceLimit, String search) {
        List<Object> rowsWithConfigData = new ArrayList<Object>();
        int limit=traceLimit!=null ? traceLimit : -1;
        boolean trace = limit > 0;
        final String customPercentile = InsightUtilApi.getCustomPercentile();
        ResourceType resrcType = requestInfo.getResourceType();
        try {
            Long applicationId = requestInfo.getApplicationId();
			boolean isKeyTxn = requestInfo.getResourceType().equals(ResourceType.KEY_TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.GROUP_TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.BGT_GROUP_TRANSACTION) ||requestInfo.getResourceType().equals(ResourceType.BUSINESS_TRANSACTION);
            Map keyTxnConfigData=new HashMap<>();
            if(isKeyTxn){
                keyTxnConfigData=APMInsightDBUtil.getAllKeyTxnInfoByApp(applicationId);
            }
            Map configData;
            if(resrcType.equals(ResourceType.DBOPERATION)) {
                configData = requestInfo.getResourceType().getMetaInfoMap(applicationId);
            }else {
                configData = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
            }
            JSONArray topNData = fetchMetricsDataListFromLogs(requestInfo, search, customPercentile, isKeyTxn);

            for (Object record : topNData) {
                JSONObject eachElementData = new JSONObject();
                JSONObject recordJson = (JSONObject) record;
                Long uniqueId = StringUtils.getAsLong(recordJson.get("key"));
                Object info=null;

                // For key and group transactions the bucket key is a key-transaction id. Its
                // record gives the underlying transaction id, which is then looked up in the
                // transaction map, so the info shown is that of the transaction.
                if(isKeyTxn && keyTxnConfigData.containsKey(String.valueOf(uniqueId))){
                    String jsonString = String.valueOf(keyTxnConfigData.get(String.valueOf(uniqueId)));
                    KeyTransactionInfo keyInfo = (KeyTransactionInfo) JSONConverter.getDataAsObject(jsonString, KeyTransactionInfo.class);
                    long keyTxnId=keyInfo.getTransactionId();
                    if(configData.containsKey(String.valueOf(keyTxnId))){
                        jsonString = String.valueOf(configData.get(String.valueOf(keyTxnId)));
                        info = (TransactionInfo) JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
                    }
                }else if(resrcType.equals(ResourceType.DBOPERATION)) {
                    info= requestInfo.getResourceType().getMetaInfo(configData, uniqueId, applicationId);
                }
                else if (configData.containsKey(String.valueOf(uniqueId))) {
                    String jsonString = String.valueOf(configData.get(String.valueOf(uniqueId)));
                    info = JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
                }
                if(info==null){
                    continue;
                }
                Long requestCount = getMetricValue(recordJson, "total_requestcount", Long.class);

                eachElementData.put(COMMON_DATA_KEYS.info.name(), ((JSONConverter) info).getDataAsJSON(true));
                JSONObject txnInfo = (JSONObject) eachElementData.get("info");
                Double averageResponsetime=getMetricValue(recordJson,"average_responsetime", Double.class);

                if (txnInfo.get("key_transaction_id") != null && (Long) txnInfo.get("key_transaction_id") != -1) {
                    AvailabilityHealthInfo keyTxnHealthInfo = new AvailabilityHealthInfo((Long) txnInfo.get("key_transaction_id"), ResourceType.KEY_TRANSACTION);
                    JSONObject statusInfo = new JSONObject();
                    statusInfo.put("monitor_id", (Long) txnInfo.get("key_transaction_id"));
                    statusInfo.put("name", (txnInfo.get("transaction_name")));
                    statusInfo.put("monitor_type", "APM_Insight");
                    statusInfo.put("monStatus", keyTxnHealthInfo.getAvailability());
                    statusInfo.put("last_polled_time", keyTxnHealthInfo.getLastCommunicationTime());
                    statusInfo.put("down_reason", keyTxnHealthInfo.getStatusReason());
                    statusInfo.put("tooltipData", new JSONObject());
                    statusInfo.put("status", keyTxnHealthInfo.getStatus());
                    txnInfo.put("statusInfo", statusInfo);
                }
                if (trace) {
                    eachElementData.put(COMMON_DATA_KEYS.value.name(), averageResponsetime);
                    if(requestInfo.isGroup()) {
                        eachElementData.put(COMMON_DATA_KEYS.errors.name(),getMetricValue(recordJson,"errorCount_percentage", Double.class));
                    }
                    eachElementData.put(COMMON_DATA_KEYS.traces.name(), TracesDataHelper.getOtherTraces(requestInfo, uniqueId, traceLimit));
                } else {
                   if(!resrcType.equals(ResourceType.DBOPERATION)) {
                       Double apdex = getMetricValue(recordJson,"average_apdex", Double.class);
                    // A blank apdex separates "no successful requests" from a real score of 0.
                    eachElementData.put(COMMON_DATA_KEYS.apdex.name(), requestCount>0 ? StringUtils.roundOff(apdex): "");
                    eachElementData.put(COMMON_DATA_KEYS.fatal_count.name(), getMetricValue(recordJson,"total_fatal", Long.class));
                   }
                   JSONObject resTimeData = new JSONObject();
                   JSONObject percentiles=getMetricsValue(recordJson,"responsetime_percentiles");
                   if(percentiles!=null){
                       resTimeData.put("percentile_90",StringUtils.getAsDouble(percentiles.get("90.0"),Double.valueOf(0)));
                       resTimeData.put("percentile_95",StringUtils.getAsDouble(percentiles.get("95.0"),Double.valueOf(0)));
                       resTimeData.put("percentile_99",StringUtils.getAsDouble(percentiles.get("99.0"),Double.valueOf(0)));
                       if(customPercentile!=null){
                           resTimeData.put("percentile_N",StringUtils.getAsDouble(percentiles.get(customPercentile + ".0"),Double.valueOf(0)));
                       }
                   }
                    Double avgCpu=getMetricValue(recordJson,"average_cputime", Double.class);
                    Double avgResponseTime=getMetricValue(recordJson,"average_responsetime", Double.class);
                   resTimeData.put("max_response_time", getMetricValue(recordJson,"max_responsetime", Double.class));
                   resTimeData.put("cpu_time", avgCpu==0 ? "" : avgCpu);
                   resTimeData.put("max_bytes_out", getMetricValue(recordJson,"max_bytesout", Double.class));
                   resTimeData.put("total_http_bytes_out", getMetricValue(recordJson,"total_bytesout", Double.class));
                   resTimeData.put("min_bytes_in", getMetricValue(recordJson,"min_bytesin", Double.class));
                   resTimeData.put("error_count", getMetricValue(recordJson,"errorCount_percentage", Double.class));
                   resTimeData.put("succ_perc", getMetricValue(recordJson,"successCount_percentage", Double.class));
                   resTimeData.put("max_bytes_in", getMetricValue(recordJson,"max_bytesin", Double.class));
                   resTimeData.put("request_count", getMetricValue(recordJson,"total_txncount", Long.class));
                   resTimeData.put("avg_http_bytes_in", getMetricValue(recordJson,"average_bytesin", Double.class));
                   resTimeData.put("min_response_time", getMetricValue(recordJson,"min_responsetime", Double.class));
                   resTimeData.put("total_response_time", getMetricValue(recordJson,"total_responsetime", Double.class));
                   resTimeData.put("avg_http_bytes_out", getMetricValue(recordJson,"average_bytesout", Double.class));
                   resTimeData.put("min_bytes_out", getMetricValue(recordJson,"min_bytesout", Double.class));
                   resTimeData.put("succ_count", getMetricValue(recordJson,"total_requestcount", Long.class));
                   resTimeData.put("response_time", avgResponseTime==0 ? "" : avgResponseTime);
                   resTimeData.put("total_http_bytes_in", getMetricValue(recordJson,"total_bytesin", Double.class));
                   resTimeData.put("err_count", getMetricValue(recordJson,"total_errorcount", Long.class));
                   resTimeData.put("throughput", -1.0);
                   eachElementData.put(COMMON_DATA_KEYS.response_time_data.name(), resTimeData);
                }
                rowsWithConfigData.add(eachElementData);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while processing txn/db list data from APM Data Logs.", e);
            }
        return rowsWithConfigData;
    }
    
    /**
     * Reads a metric stored as {"value": x}. The field must be a JSONObject. An empty object or a
     * null value gives 0. Long truncates, so 7.9 gives 7; Double rounds through roundOff; any
     * other type returns the raw value. A missing field is read as null and fails on the isEmpty
     * call.
     */
    public static <T> T getMetricValue(JSONObject recordJson, String fieldName, Class<T> targetType) {
        Object fieldObject = recordJson.get(fieldName);
        JSONObject jsonObject = (JSONObject)fieldObject;
        Object value;
        if(jsonObject.isEmpty()) {
        	 value = 0;
        }
        else {
        	value= jsonObject.get("value");
        }
        if(value==null) {
        	value=0;
        }
        if (targetType == Long.class) {
            return (T) Long.valueOf(((Number) value).longValue()); // Convert to Long if targetType is Long
        } else if (targetType == Double.class) {
            return (T) StringUtils.roundOff(((Number) value).doubleValue()); // Convert to Double if targetType is Double
        } else {
            return (T) value; // Return as-is if targetType is neither Long nor Double
        }
    }
    
    /**
     * Returns the "values" child of a metric, such as percentiles keyed "90.0". An empty field
     * gives an empty object, and a missing "values" child gives null, which callers check.
     */
    public static JSONObject getMetricsValue(JSONObject recordJson, String fieldName) {
    	JSONObject fieldObject = (JSONObject)recordJson.get(fieldName);
		if(fieldObject.isEmpty()){
			return new JSONObject();		}
		return (JSONObject)fieldObject.get("values");
    }

	/**
	 * Builds a CSV report of transaction or DB operation metrics from logs: file name, headers,
	 * then one detail object per bucket. If the log query returns nothing, an empty object without
	 * headers is returned. DB operations whose info cannot be read are skipped. A transaction id
	 * absent from the config data still gives a row, without a transaction name. Apdex 0 is
	 * written as blank.
	 */
	public static JSONObject getMetricsDataCSVFromLogs(RequestInfo requestInfo, String search) {
		JSONObject metricsReport = new JSONObject();
		ResourceType resourceType=requestInfo.getResourceType();
		final String customPercentile = InsightUtilApi.getCustomPercentile();
		if(resourceType.equals(ResourceType.DBOPERATION)) {
          metricsReport.put(COMMON_DATA_KEYS.file_name.name(), "APM_DBOperation_List.csv");
          metricsReport.put(COMMON_DATA_KEYS.headers.name(),ReportDataHelper.getDBOCSVHeaders(true,null));
		}
		else {
          metricsReport.put(COMMON_DATA_KEYS.file_name.name(), "APM_Transaction_List.csv"); 
          metricsReport.put(COMMON_DATA_KEYS.headers.name(),ReportDataHelper.getTxnCSVheaders(true,null));
		}
              List<JSONObject> metricsDetails = new ArrayList<JSONObject>();
              try {
                  Long applicationId = requestInfo.getApplicationId();
                  Map configData = new HashMap<>();
      			  boolean isKeyTxn = requestInfo.getResourceType().equals(ResourceType.KEY_TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.GROUP_TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.BGT_GROUP_TRANSACTION) ||requestInfo.getResourceType().equals(ResourceType.BUSINESS_TRANSACTION);
                  if(resourceType.equals(ResourceType.DBOPERATION)) {
                     configData= requestInfo.getResourceType().getMetaInfoMap(applicationId);
                  }
                  else {
                     configData = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
                  }
                  JSONArray topNData = fetchMetricsDataListFromLogs(requestInfo, search, customPercentile,isKeyTxn);
                  if(topNData.isEmpty()) {
                	  return new JSONObject();
                  }
              for (Object record : topNData) {
                  JSONObject recordJson = (JSONObject) record;
                  JSONObject eachElementData = new JSONObject();
                  Long uniqueId=StringUtils.getAsLong(recordJson.get("key"));
                  if(resourceType.equals(ResourceType.DBOPERATION)) {
                	  // The config map is read with the id as a String key, matching how the
                	  // transaction branch reads it.
                	  DBOperationInfo dbInfo = (DBOperationInfo) JSONConverter.getDataAsObject((String) configData.get(uniqueId.toString()), DBOperationInfo.class);
                      if(dbInfo == null) {
                    	  continue;
                      }
                      else{
                          eachElementData.put(COMMON_DATA_KEYS.db_operation.name(), dbInfo.getOperationName());
                      }
                  }
                  else if (configData.containsKey(String.valueOf(uniqueId))) {
					String jsonString = String.valueOf(configData.get(String.valueOf(uniqueId)));
					TransactionInfo txnInfo = (TransactionInfo) JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
					if(txnInfo == null) {
						continue;
					}
					eachElementData.put(COMMON_DATA_KEYS.transaction_name.name(), txnInfo.getTransactionName());
				}
                  Double avgResponseTime = getMetricValue(recordJson, "average_responsetime", Double.class);
                  Long requestCount = getMetricValue(recordJson, "total_requestcount", Long.class);
                  eachElementData.put(COMMON_DATA_KEYS.count.name(),getMetricValue(recordJson, "total_txncount", Long.class));
                  eachElementData.put(COMMON_DATA_KEYS.error_rate.name(), getMetricValue(recordJson, "errorCount_percentage", Double.class));
                  eachElementData.put(COMMON_DATA_KEYS.avgrt.name(), avgResponseTime==0 ? "" :avgResponseTime);
                  eachElementData.put(COMMON_DATA_KEYS.min_rt.name(),getMetricValue(recordJson, "min_responsetime", Double.class));
                  eachElementData.put(COMMON_DATA_KEYS.max_rt.name(),getMetricValue(recordJson, "max_responsetime", Double.class));
                  eachElementData.put(COMMON_DATA_KEYS.total_rt.name(),getMetricValue(recordJson, "total_responsetime", Double.class));
                  JSONObject percentiles=getMetricsValue(recordJson,"responsetime_percentiles");
                  if(percentiles!=null){
                      eachElementData.put(COMMON_DATA_KEYS._90thpercentile.name(),percentiles.get("90.0"));
                      eachElementData.put(COMMON_DATA_KEYS._95thpercentile.name(),percentiles.get("95.0"));
                      eachElementData.put(COMMON_DATA_KEYS._99thpercentile.name(),percentiles.get("99.0"));
                      if(customPercentile!=null){
                          eachElementData.put(COMMON_DATA_KEYS.Nthpercentile.name(),percentiles.get(customPercentile + ".0"));
                      }
                  }
                  if(!resourceType.equals(ResourceType.DBOPERATION)) {
                      Double cpuTime = StringUtils.roundOff(getMetricValue(recordJson, "average_cputime", Double.class));
                	  eachElementData.put(COMMON_DATA_KEYS.error_count.name(), getMetricValue(recordJson, "total_errorcount", Long.class));
                      eachElementData.put(COMMON_DATA_KEYS.cputime.name(), cpuTime);
                      Double apdex=getMetricValue(recordJson,"average_apdex", Double.class);
                      eachElementData.put(COMMON_DATA_KEYS.apdex.name(), apdex==0?"": apdex);
                      eachElementData.put(COMMON_DATA_KEYS.fatal_count.name(), getMetricValue(recordJson, "total_fatal", Long.class));
                      eachElementData.put(COMMON_DATA_KEYS.httpbytesin.name(),getMetricValue(recordJson,"average_bytesin", Double.class));
                      eachElementData.put(COMMON_DATA_KEYS.totalbytesin.name(),getMetricValue(recordJson,"total_bytesin", Double.class));
                      eachElementData.put(COMMON_DATA_KEYS.httpbytesout.name(),getMetricValue(recordJson,"average_bytesout", Double.class));
                      eachElementData.put(COMMON_DATA_KEYS.totalbytesout.name(),getMetricValue(recordJson,"total_bytesout", Double.class));
                      eachElementData.put(COMMON_DATA_KEYS.minbytesin.name(),getMetricValue(recordJson,"min_bytesin", Double.class));
                      eachElementData.put(COMMON_DATA_KEYS.maxbytesin.name(), getMetricValue(recordJson,"max_bytesin", Double.class));
                      eachElementData.put(COMMON_DATA_KEYS.minbytesout.name(), getMetricValue(recordJson,"min_bytesout", Double.class));
                      eachElementData.put(COMMON_DATA_KEYS.maxbytesout.name(), getMetricValue(recordJson,"max_bytesout", Double.class));
                  }
                  metricsDetails.add(eachElementData);
              }
                  metricsReport.put(COMMON_DATA_KEYS.details.name(),metricsDetails);
              } catch (Exception e) {
                  APMInsightLogger.getLogger().log(Level.SEVERE, "csv download-Exception while processing txn/db list data from APM Data Logs.", e);
              }
              return metricsReport;
          }
    
    /**
     * Builds top-band data for a transaction group from aggregated log data using whole-number
     * arithmetic. Satisfied 7, tolerating 2, frustrated 1 give shares 70, 20 and 10. Apdex is
     * (satisfied + tolerating/2) over successful requests only: with 10 successes, (7 + 1) / 10 =
     * 0.8. Three failures against 10 successes give an error share of 300 / 13 = 23. No rows, or
     * zero apdex samples, throw inside the try, and an empty object is returned because all
     * entries are added at the end.
     */
    public static JSONObject getApdexDataForTxnGroup(RequestInfo requestInfo) {
        JSONObject result = new JSONObject();
        try {
            Long[] time = requestInfo.getTimePair();
            TimeWindow tw = requestInfo.getTimeWindow();
            int timeInterval = (!tw.equals(TimeWindow.SELECTED_DAY) && !tw.equals(TimeWindow.CUSTOM_RANGE)) ? tw.getTimeIntervalInMinutes()
                    : tw.getTimeIntervalInMinutes(time);
            // The group id is resolved from the transaction id and its parent id, and the query
            // filters by that group id, not by the transaction itself.
            Long txnGroupId = APMInsightDBUtil.getKeyTxnMonIdForTxnId(requestInfo.getResourceId(), requestInfo.getParentId());
            Object[] queryParams = new Object[]{"s247metricsapmdata", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                    txnGroupId,
                    (requestInfo.getResourceType().name().equals(ResourceType.BGT_GROUP_TRANSACTION.name())) ? "BG_TRANSACTION" : "TRANSACTIONS"};
            String query = SQLQueryAPI.getSQLString("logs.get.txngroup.topband.data", queryParams);
            JSONArray txnData = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
            JSONObject jsonObj = (JSONObject) txnData.get(0);
            JSONObject apdexData = new JSONObject();
            long totalSuccessReqCount = StringUtils.getAsLong(jsonObj.get("sum(requestcount)"), Long.valueOf(0));
            long totalFailedReqCount = StringUtils.getAsLong(jsonObj.get("sum(errorcount)"), Long.valueOf(0));
            long satisfied = StringUtils.getAsLong(jsonObj.get("sum(satisfied)"), Long.valueOf(0));
            long tolerating = StringUtils.getAsLong(jsonObj.get("sum(tolerating)"), Long.valueOf(0));
            long frustrated = StringUtils.getAsLong(jsonObj.get("sum(frustrated)"), Long.valueOf(0));
            long apdexCount = satisfied + tolerating + frustrated;
            double apdex = StringUtils.roundOff((StringUtils.getAsDouble(jsonObj.get("sum(satisfied)"), Double.valueOf(0))
                    + (tolerating / 2.0)) / totalSuccessReqCount);
            apdexData.put("satisfied", (satisfied * 100 / apdexCount));
            apdexData.put("satisfied_count", satisfied);
            apdexData.put("tolerating", (tolerating * 100) / apdexCount);
            apdexData.put("tolerating_count", tolerating);
            apdexData.put("frustrated", (frustrated * 100) / apdexCount);
            apdexData.put("frustrated_count", frustrated);
            apdexData.put("apdex", apdex);
            JSONObject exception_info = new JSONObject();
            exception_info.put("fatal_count", StringUtils.getAsLong(jsonObj.get("sum(fatal)"), Long.valueOf(0)));
            exception_info.put("warning_count", StringUtils.getAsLong(jsonObj.get("sum(warning)"), Long.valueOf(0)));
            JSONObject responseTimeData = new JSONObject();
            responseTimeData.put("avg_http_bytes_in", StringUtils.getAsLong(jsonObj.get("sum(bytesin)"), Long.valueOf(0)) / timeInterval);
            responseTimeData.put("avg_http_bytes_out", StringUtils.getAsLong(jsonObj.get("sum(bytesout)"), Long.valueOf(0)) / timeInterval);
            responseTimeData.put("cpu_time", StringUtils.getAsLong(jsonObj.get("sum(cputime)"), Long.valueOf(0)));
            responseTimeData.put("err_count", totalFailedReqCount);
            responseTimeData.put("error_count", (totalFailedReqCount * 100) / (totalFailedReqCount + totalSuccessReqCount));
            responseTimeData.put("max_bytes_in", StringUtils.getAsLong(jsonObj.get("max(bytesin)"), Long.valueOf(0)));
            responseTimeData.put("max_bytes_out", StringUtils.getAsLong(jsonObj.get("max(bytesout)"), Long.valueOf(0)));
            responseTimeData.put("max_response_time", StringUtils.getAsLong(jsonObj.get("max(maxresponsetime)"), Long.valueOf(0)));
            responseTimeData.put("min_bytes_in", StringUtils.getAsLong(jsonObj.get("min(bytesin)"), Long.valueOf(0)));
            responseTimeData.put("min_bytes_out", StringUtils.getAsLong(jsonObj.get("min(bytesout)"), Long.valueOf(0)));
            responseTimeData.put("min_response_time", StringUtils.getAsLong(jsonObj.get("min(minresponsetime)"), Long.valueOf(0)));
            responseTimeData.put("request_count", totalSuccessReqCount + totalFailedReqCount);
            // Average response time spreads the total over all requests, successful and failed,
            // with whole-number division.
            responseTimeData.put("response_time", StringUtils.getAsLong(jsonObj.get("sum(responsetime)"), Long.valueOf(0)) / (totalFailedReqCount + totalSuccessReqCount));
            responseTimeData.put("succ_count", totalSuccessReqCount);
            responseTimeData.put("succ_perc", (totalSuccessReqCount * 100) / (totalFailedReqCount + totalSuccessReqCount));
            responseTimeData.put("throughput", (totalFailedReqCount + totalSuccessReqCount) / timeInterval);
            responseTimeData.put("total_http_bytes_in", StringUtils.getAsLong(jsonObj.get("sum(bytesin)"), Long.valueOf(0)));
            responseTimeData.put("total_http_bytes_out", StringUtils.getAsLong(jsonObj.get("sum(bytesout)"), Long.valueOf(0)));
            responseTimeData.put("total_response_time", StringUtils.getAsLong(jsonObj.get("sum(responsetime)"), Long.valueOf(0)));
            // CPU time per request uses only the successful request count as the divisor, unlike
            // the response time above.
            result.put(COMMON_DATA_KEYS.cputime.name(), StringUtils.getAsLong(jsonObj.get("sum(cputime)"), Long.valueOf(0)) / (totalSuccessReqCount));
            result.put(COMMON_DATA_KEYS.apdex_data.name(), apdexData);
            result.put(COMMON_DATA_KEYS.uniqueTxnCount.name(), StringUtils.getAsLong(jsonObj.get("count_distinct(entityid)"), Long.valueOf(0)));
            result.put(COMMON_DATA_KEYS.response_time_data.name(), responseTimeData);
            result.put(COMMON_DATA_KEYS.exception_info.name(), exception_info);
            result.put(COMMON_DATA_KEYS.httpbytesin.name(), StringUtils.getAsLong(jsonObj.get("sum(bytesin)"), Long.valueOf(0)) / timeInterval);
            result.put(COMMON_DATA_KEYS.httpbytesout.name(), StringUtils.getAsLong(jsonObj.get("sum(bytesout)"), Long.valueOf(0)) / timeInterval);
            result.put(COMMON_DATA_KEYS.cpu_usage.name(),"");
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching alltraces txn apdex data", e);
        }
        return result;
    }
}
