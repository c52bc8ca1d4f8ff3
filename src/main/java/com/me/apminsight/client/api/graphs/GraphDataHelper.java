/*
 * Turns monitoring data into graph series for the client API. It returns either maps from an
 * ISO-formatted collection time to a Double, or JSON objects holding a "0" chart entry plus
 * "legends" and "units". The SQL paths first set a DataTableType on the RequestInfo's
 * PartitionContext, build a positional parameter array, append a time-window tail through
 * addAdditionalParams, and hand the array to constructQuery, which reads that same context for
 * table lookup, so the table type must be set before the query is built. Application requests for
 * which isHeavyApplication() is true are answered by InsightUtilApi instead of SQL. Log-backed
 * methods format a named query with SQLQueryAPI.getSQLString and run it through ApplogsQueryAPI
 * over the request's time pair, and the JSON chart builders written here return an empty
 * JSONObject when their rows yield nothing.
 */
package com.me.apminsight.client.api.graphs;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.ArrayUtils;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ExceptionInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightAPIConstants;
import com.me.apminsight.client.api.AlltracesApplogQueryAPI;
import com.me.apminsight.client.api.GraphsAPI;
import com.me.apminsight.client.api.data.helpers.BaseDataHelper;
import com.me.apminsight.client.api.data.helpers.ExceptionDataHelper;
import com.me.apminsight.client.api.data.helpers.TracesDataHelper;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface.GraphType;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds only static members, so it keeps no state between calls; everything a call needs travels
 * in the RequestInfo argument, including the PartitionContext whose data table type the methods
 * overwrite.
 */
public class GraphDataHelper {

    /**
     * Besides labelling the FINE log lines, APDEX and CPU_UTIL are the only stat names that make
     * loadDataSetToHashMapForTimeSeries round values to two decimals, and the comparison ignores
     * case.
     */
    public static final String APDEX = "Apdex";
    /**
     * getQuery and getQueryForDBQueries test whether a query key contains this value lowercased,
     * "throughput", and then insert an extra render-interval parameter; the uppercased form is
     * also the attribute name passed to InsightUtilApi for heavy applications.
     */
    public static final String THROUGHPUT = "Throughput";
    public static final String RATE = "Rate";
    /**
     * Used only as a label in log messages, so unlike APDEX it leaves values unrounded.
     */
    public static final String RESPONSE_TIME = "Resp. Time";
    public static final String CPU_UTIL = "CpuUtil";
    public static final String EXCEPTION = "Exception";
    public static final String PARAMVALUE = "App Param Value";
    public static final String FATAL_WARNING = "Fatal & Warning Count";
    public static final String FAILCOUNT = "Fail Count";
    public static final String FAILRATE = "Fail Rate";
    /**
     * getQuery matches query keys containing this token, such as "get.datatp.graphdata", and
     * inserts two render-interval parameters; a key that also contained "throughput" would be
     * caught by the earlier throughput check instead.
     */
    public static final String DATA_THROUGHPUT ="datatp";
    public static final String ELEMENT_SIZE ="Element size";

    /**
     * Heavy applications are served from InsightUtilApi with the attribute "APDEX". Otherwise the
     * apdex table type for the resource type is set on the shared context before getQuery reads
     * it, and the rows become a map rounded to two decimals because the stat name is APDEX, so
     * 0.8765 becomes 0.88.
     */
    public static Map getApdex(RequestInfo requestInfo) throws Exception {
       
        if(requestInfo.getResourceType().equals(ResourceType.APPLICATION) && requestInfo.isHeavyApplication()) {
            return InsightUtilApi.getDataMapFromCasResult(requestInfo, "apdex".toUpperCase());
        }

        Map<String, Double> dataSetHM = new HashMap<>();

        String queryKey = "get.apdex.graphdata.byresid";
        // Setting the table type must come before getQuery, because
        // getQueryParamsForQueryConstructor reads its id column name and constructQuery reads its
        // lookup info from this same context.
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "apdex");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, requestInfo, true);

        return getResultAsMap(query, APDEX);
    }

    private static List getApdexConfigChanges(RequestInfo requestInfo) throws Exception {

        if (requestInfo.getScope().equals(ResourceType.INSTANCE)) {
            String queryKey = "get.apdexthreshold.history";
            String query = SQLQueryAPI.getSQLString(queryKey, new Object[]{ requestInfo.getScopeId(), "apdex", requestInfo.getStartTime(), requestInfo.getEndTime() });
            return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        }
        return null;
    }

    /**
     * Same flow as getApdex with the "time" table type; the heavy path asks InsightUtilApi for
     * "RESPONSETIME", and values are returned unrounded.
     */
    public static Map<String, Double> getResponseTime(RequestInfo requestInfo) throws Exception {
        if(requestInfo.getResourceType().equals(ResourceType.APPLICATION) && requestInfo.isHeavyApplication()) {
           return InsightUtilApi.getDataMapFromCasResult(requestInfo, "RESPONSETIME");
       }
        String queryKey = "get.responsetime.graphdata.byresid";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, requestInfo, true);
        return getResultAsMap(query, RESPONSE_TIME);
    }

    /**
     * Converts each component map in mapsList from a per-bucket total into an average by dividing
     * by the request count of the same bucket, then appends the overall response-time series as
     * the last element. The passed list and maps are changed in place and returned. Example: a
     * component value of 1200 at a time whose count is 400 becomes roundOff(3.0), while times with
     * no count or a count of 0 keep their original value.
     */
    public static List<Map> getComponentsRtAndApdexRt(List<Map> mapsList, RequestInfo requestInfo) throws Exception {
        String queryKey = "get.apdexandtxnrt.graphdata.byresid";
        Map<String,Double> reqCount = new HashMap<>();
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");        
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, requestInfo, true);
        // Each row is read twice: the count column builds reqCount below, and
        // loadDataSetToHashMapForTimeSeries takes column 0 as time and column 1 as the overall
        // response time.
        ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        for (Object[] data : dataSet) {
            String collectionTime = local.format(new BigDecimal(data[0].toString()).longValue());
            // Rows with more than four columns carry the count in column 3, shorter rows in column
            // 2. The key uses the same ISO formatter as the component maps, so the lookups below
            // match.
            reqCount.put(collectionTime, data.length > 4 ? StringUtils.getAsDouble(data[3]) : StringUtils.getAsDouble(data[2]));    
        }
        Map resTime = loadDataSetToHashMapForTimeSeries(dataSet, RESPONSE_TIME);
        for(Map<String,Double> eachComp : mapsList){
            // put replaces the value of a key already in the map, which is not a structural
            // change, so the entry-set iteration continues without a concurrent modification
            // error.
            for(Map.Entry entry : eachComp.entrySet()) {
                if(reqCount.containsKey(entry.getKey()) && reqCount.get(entry.getKey()) > 0.0){
                   Double avgTime = StringUtils.roundOff(StringUtils.getAsDouble(entry.getValue()) / reqCount.get(entry.getKey()));
                   eachComp.put(entry.getKey().toString(), avgTime);
                }
            }
        }
        mapsList.add(resTime);
        return mapsList;
    }
    /**
     * Plain alias of getResponseTime, including its heavy-application shortcut.
     */
    public static Map<String,Double> getJVMResponseTime(RequestInfo requestInfo) throws Exception {
        return getResponseTime(requestInfo);
    }

    /**
     * Uses the "db" table type of the resource type and includes its id column, so it charts one
     * database operation; getDBRTandThroughput calls it when a resource id is set.
     */
    public static Map<String, Double> getDBOpnResponseTime(RequestInfo requestInfo) throws Exception {
        String queryKey = "get.responsetime.graphdata.byresid";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "db");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, requestInfo, true);
        return getResultAsMap(query, RESPONSE_TIME);
    }

    /**
     * Unlike getDBOpnResponseTime, the table type comes from the scope, and getQueryForDBQueries
     * supplies only the id from processParamsForApp without a parent id, so this charts database
     * time for the whole scope.
     */
    public static Map<String, Double> getDBResponseTime(RequestInfo requestInfo) throws Exception {
        String queryKey = "get.dbresponsetime.graphdata.byresid";

        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getScope(), "db");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQueryForDBQueries(queryKey, requestInfo, false);

        return getResultAsMap(query, RESPONSE_TIME);
    }

    /**
     * A positive resource id selects the per-operation pair, otherwise the scope-wide pair; either
     * way the list holds response time at index 0 and throughput at index 1.
     */
    public static List<Map<String, Double>> getDBRTandThroughput(RequestInfo requestInfo) throws Exception {
        List<Map<String, Double>> mapsList = new ArrayList();

        if (requestInfo.getResourceId() > 0) {
            mapsList.add(getDBOpnResponseTime(requestInfo));
            mapsList.add(getDBOpnThroughput(requestInfo));
        } else {
            mapsList.add(getDBResponseTime(requestInfo));
            mapsList.add(getDBThroughput(requestInfo));
        }

        return mapsList;
    }

    /**
     * Index 0 is the JVM response time. Index 1 is the database time, taken from the DBO_TIME_DATA
     * table through getDBResTimeDBForTransaction for a transaction and from getDBResponseTime
     * otherwise.
     */
    public static List<Map<String, Double>> getResponseTimeBrokenByTier(RequestInfo requestInfo) throws Exception{
        List<Map<String, Double>> mapsList = new ArrayList();
        mapsList.add(getJVMResponseTime(requestInfo));
        if(requestInfo.getResourceType().equals(ResourceType.TRANSACTION)){
            mapsList.add(getDBResTimeDBForTransaction(requestInfo));
        }
        else {
            mapsList.add(getDBResponseTime(requestInfo));
        }
        return mapsList;
    }

    /**
     * Fills componentNames and returns one average-response-time map per component, followed by
     * the overall response time. componentNames must have at least components.size() + 1 slots,
     * because the overall label is written after the last component and this loop, unlike the
     * other component methods, is not bounded by the array length.
     */
    public static List<Map> getResponseTimeOfComponentsBrokenByWebTxn(String[] componentNames, List<Object[]> components, RequestInfo requestInfo, String compType) throws Exception {
        // Resource-type changes below are applied to this clone; the non-background path still
        // passes the unchanged requestInfo to getComponentsRtAndApdexRt.
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        long applicationId = clonedReqInfo.getApplicationId();
        List<Map> mapsList = new ArrayList<>();
        boolean isGroupType = clonedReqInfo.getResourceType().equals(ResourceType.GROUP_TRANSACTION)
                || clonedReqInfo.getResourceType().equals(ResourceType.BGT_GROUP_TRANSACTION);

        // The whole || chain is the condition of the ternary. Group and transaction types use
        // their own resource id, and every other type falls to the isBgn check, which yields -1
        // only when that custom value is present and true.
        long transactionId = isGroupType  // 0 -> overall transaction, -1 -> overall background transaction, otherwise the resource id
                || clonedReqInfo.getResourceType().equals(ResourceType.TRANSACTION) || clonedReqInfo.getResourceType().equals(ResourceType.BG_TRANSACTION)
                ? clonedReqInfo.getResourceId()
                : clonedReqInfo.getCustom("isBgn") != null && ((boolean) clonedReqInfo.getCustom("isBgn")) ? -1 : 0;

        // For the overall cases the clone is treated as a transaction, so
        // getComponentResponseTimeByWebTxn picks COMPONENTDETAILS_DATA rather than the group
        // table.
        if (transactionId == 0 || transactionId == -1) {
            clonedReqInfo.setResourceType(ResourceType.TRANSACTION);
        }

        Object idValue;
        for (int index = 0; index < components.size(); index++) {
            Object[] component = components.get(index);
            componentNames[index] = (String) component[0];
            // With no compType, the component name in column 0 is resolved to the ids of that type
            // through APMInsightDBUtil; with a compType, the id is read from column 5 as a string.
            idValue = compType == null? APMInsightDBUtil.getComponentIdsForType(applicationId, (String) component[0]) : component[5].toString();
            // false asks for the executed result map rather than the SQL text, and null partition
            // info makes the query resolve its tables from the clone's context.
            mapsList.add((Map) getComponentResponseTimeByWebTxn(clonedReqInfo, transactionId, "COMPONENTID", idValue, false, null));
        }
        
        // For the overall background case the clone is switched to BG_TRANSACTION, so
        // getComponentsRtAndApdexRt asks BaseDataHelper.getDataTableType for the BG_TRANSACTION
        // "time" table.
        if(transactionId == -1){
            clonedReqInfo.setResourceType(ResourceType.BG_TRANSACTION);
            mapsList = getComponentsRtAndApdexRt(mapsList, clonedReqInfo);
        }
        else {
            mapsList = getComponentsRtAndApdexRt(mapsList, requestInfo);
        }
        // The overall series appended by getComponentsRtAndApdexRt is last in mapsList, so its
        // label goes at index components.size() to keep names and maps aligned.
        componentNames[components.size()] = I18NHandlerApi.getString("rum.metric.overallrt");
        return mapsList;
    }

    /**
     * Builds the per-component response-time query for one transaction id. It returns the SQL text
     * when getQuery is true, otherwise it runs the query and returns the time map, so callers must
     * cast the Object result.
     */
    public static Object getComponentResponseTimeByWebTxn(RequestInfo requestInfo, long transactionId, String idColumnName, Object idValue, boolean getQuery,  Map<Long, List<String>> partitionInfos) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedReqInfo.getPartitionContext();
        long applicationId = cxt.getApplicationId();
        // Group transaction types read the group component table and every other type reads
        // COMPONENTDETAILS_DATA. The choice is made on requestInfo's resource type but applied to
        // the clone's context.
        DataTableType dataTableType = requestInfo.getResourceType().equals(ResourceType.GROUP_TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.BGT_GROUP_TRANSACTION) ? APMDataTableType.COMPONENTDETAILS_GROUP_DATA : APMDataTableType.COMPONENTDETAILS_DATA;
        cxt.setDataTableType(dataTableType);

        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();

        // The null at index 2 sits at the position later passed as table-name index 2. The
        // transaction id follows at index 3, and the time window and two render intervals close
        // the array.
        Object[] queryParams = new Object[]{rInterval, rInterval, null, transactionId, idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval};

        String lookupInfo = cxt.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, new Long[]{timeWindow[0], timeWindow[1]});
        String sql;
        // When partitionInfos is given it must hold an entry for the application id. Its table
        // names are passed directly instead of being resolved from the context, and a missing
        // entry makes toArray fail on null.
        if (partitionInfos != null) {
            List<String> tableNames = partitionInfos.get(requestInfo.getApplicationId());
            sql = qC.constructQuery("get.responsetimebycomp.graphdata.byinsid", tableNames.toArray(new String[tableNames.size()]), queryParams, 2, null);
        } else {
            sql = qC.constructQuery("get.responsetimebycomp.graphdata.byinsid", cxt, queryParams, 2);
        }
        return getQuery ? sql : getResultAsMap(sql, RESPONSE_TIME);
    }


    /**
     * Fills componentNames and returns one response-time map per component in list order. The loop
     * stops at the shorter of components and componentNames, so no slot is written past the array,
     * and no overall series is added.
     */
    public static List<Map> getResponseTimeOfComponentsBrokenByTxn(String[] componentNames, List<Object[]> components, RequestInfo requestInfo, String compType) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        long applicationId = clonedReqInfo.getApplicationId();
        List<Map> mapsList = new ArrayList<>();

        // Here transactionId only decides whether the clone is forced to TRANSACTION; the id
        // itself is not passed on, and getComponentResponseTimeByTxn reads the clone's resource id
        // instead.
        long transactionId = clonedReqInfo.getResourceType().equals(ResourceType.TRANSACTION) || clonedReqInfo.getResourceType().equals(ResourceType.BG_TRANSACTION) ? clonedReqInfo.getResourceId() : 0;  // 0 -> overall transaction
        if (transactionId == 0) {
            clonedReqInfo.setResourceType(ResourceType.TRANSACTION);
        }

        for (int index = 0; index < components.size() && index < componentNames.length; index++) {
            Object[] component = components.get(index);
            componentNames[index] = (String) component[0];
            Object idValue = compType == null? 
                    APMInsightDBUtil.getComponentIdsForType(applicationId, (String) component[0]) : component[5].toString();
            mapsList.add((Map) getComponentResponseTimeByTxn(clonedReqInfo, "COMPONENTID", idValue));
        }
        return mapsList;
    }
    
    /**
     * Picks between two query keys. If the resource id is positive and differs from the scope id,
     * the "bytxnid" key is used with that id inserted just after the null placeholder; otherwise
     * the "byinsid" key filters by component only. Example: scope id 7 and resource id 42 give the
     * bytxnid query with 42 at index 3, while a resource id of 7 or 0 keeps the shorter array.
     */
    public static Object getComponentResponseTimeByTxn(RequestInfo requestInfo, String idColumnName, Object idValue) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedReqInfo.getPartitionContext();
        long applicationId = cxt.getApplicationId();
        DataTableType dataTableType = APMDataTableType.COMPONENTDETAILS_DATA;
        cxt.setDataTableType(dataTableType);

        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();

        Object[] queryParams = new Object[]{rInterval, rInterval, null, idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval};

        // The lookup info is taken after COMPONENTDETAILS_DATA is set on the clone's context,
        // since getLookupInfo is called on that table type.
        String lookupInfo = cxt.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, new Long[]{timeWindow[0], timeWindow[1]});
        String queryString = "get.responsetimebyextcomp.graphdata.byinsid";
        if(clonedReqInfo.getResourceId() > 0 && clonedReqInfo.getResourceId() != requestInfo.getScopeId()) {
            queryParams = new Object[]{rInterval, rInterval, null, clonedReqInfo.getResourceId(), idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval};
            queryString = "get.responsetimebyextcomp.graphdata.bytxnid";
        }
        String sql = qC.constructQuery(queryString, cxt, queryParams, 2);
        return getResultAsMap(sql, RESPONSE_TIME);
    }
    
    /**
     * Same loop as getResponseTimeOfComponentsBrokenByTxn, but each map holds total rather than
     * average response time, through getComponentTotalResponseTimeByTxn.
     */
    public static List<Map> getTotalResponseTimeOfComponentsBrokenByTxn(String[] componentNames, List<Object[]> components, RequestInfo requestInfo, String compType) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        long applicationId = clonedReqInfo.getApplicationId();
        List<Map> mapsList = new ArrayList<>();
        long transactionId = clonedReqInfo.getResourceType().equals(ResourceType.TRANSACTION) || clonedReqInfo.getResourceType().equals(ResourceType.BG_TRANSACTION) ? clonedReqInfo.getResourceId() : 0;  // 0 -> overall transaction
        if (transactionId == 0) {
            clonedReqInfo.setResourceType(ResourceType.TRANSACTION);
        }
        for (int index = 0; index < components.size() && index < componentNames.length; index++) {
            Object[] component = components.get(index);
            componentNames[index] = (String) component[0];
            Object idValue = compType == null ?
                    APMInsightDBUtil.getComponentIdsForType(applicationId, (String) component[0]) : component[5].toString();
            mapsList.add((Map) getComponentTotalResponseTimeByTxn(clonedReqInfo, "COMPONENTID", idValue));
        }
        return mapsList;
    }

    /**
     * Mirrors getComponentResponseTimeByTxn with the "totalresponsetime" keys; the bytxnid variant
     * again puts the resource id at index 3.
     */
    public static Object getComponentTotalResponseTimeByTxn(RequestInfo requestInfo, String idColumnName, Object idValue) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedReqInfo.getPartitionContext();
        long applicationId = cxt.getApplicationId();
        DataTableType dataTableType = APMDataTableType.COMPONENTDETAILS_DATA;
        cxt.setDataTableType(dataTableType);

        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();

        Object[] queryParams = new Object[]{rInterval, rInterval, null, idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval};

        String lookupInfo = cxt.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, new Long[]{timeWindow[0], timeWindow[1]});

        String queryString = "get.totalresponsetimebyextcomp.graphdata.byinsid";
        if(clonedReqInfo.getResourceId() > 0 && clonedReqInfo.getResourceId() != requestInfo.getScopeId()) {
            queryString = "get.totalresponsetimebyextcomp.graphdata.bytxnid";
            queryParams = new Object[]{rInterval, rInterval, null, clonedReqInfo.getResourceId(), idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval};
        }
        
        String sql = qC.constructQuery(queryString, cxt, queryParams, 2);
        return getResultAsMap(sql, RESPONSE_TIME);
    }
    
    /**
     * Same loop as the other by-transaction component methods, producing one throughput map per
     * component.
     */
    public static List<Map> getThroughputOfComponentsBrokenByTxn(String[] componentNames, List<Object[]> components, RequestInfo requestInfo, String compType) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        long applicationId = clonedReqInfo.getApplicationId();
        List<Map> mapsList = new ArrayList<>();
        long transactionId = clonedReqInfo.getResourceType().equals(ResourceType.TRANSACTION) || clonedReqInfo.getResourceType().equals(ResourceType.BG_TRANSACTION) ? clonedReqInfo.getResourceId() : 0;  // 0 -> overall transaction
        if (transactionId == 0) {
            clonedReqInfo.setResourceType(ResourceType.TRANSACTION);
        }
        for (int index = 0; index < components.size() && index < componentNames.length; index++) {
            Object[] component = components.get(index);
            componentNames[index] = (String) component[0];
            Object idValue = compType == null ?
                    APMInsightDBUtil.getComponentIdsForType(applicationId, (String) component[0]) : component[5].toString();
            mapsList.add((Map) getComponentThroughputByTxn(clonedReqInfo, "COMPONENTID", idValue));
        }
        return mapsList;
    }

    /**
     * The throughput arrays carry a third render interval before the null, so the placeholder
     * moves to index 3 and constructQuery is given 3 instead of 2.
     */
    public static Object getComponentThroughputByTxn(RequestInfo requestInfo, String idColumnName, Object idValue) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedReqInfo.getPartitionContext();
        long applicationId = cxt.getApplicationId();
        DataTableType dataTableType = APMDataTableType.COMPONENTDETAILS_DATA;
        cxt.setDataTableType(dataTableType);

        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();

        Object[] queryParams = new Object[]{rInterval, rInterval, rInterval, null, idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval};

        String queryString = "get.throughputbyextcomp.graphdata.byinsid";
        if(clonedReqInfo.getResourceId() > 0 && clonedReqInfo.getResourceId() != requestInfo.getScopeId()) {
            queryParams = new Object[]{rInterval, rInterval, rInterval, null, clonedReqInfo.getResourceId(), idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval};
            queryString = "get.throughputbyextcomp.graphdata.bytxnid";
        }

        String lookupInfo = cxt.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, new Long[]{timeWindow[0], timeWindow[1]});
        String sql = qC.constructQuery(queryString, cxt, queryParams, 3);
        return getResultAsMap(sql, THROUGHPUT);
    }
    
    /**
     * Same loop, producing one request-count map per component.
     */
    public static List<Map> getReqCountOfComponentsBrokenByTxn(String[] componentNames, List<Object[]> components, RequestInfo requestInfo, String compType) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        long applicationId = clonedReqInfo.getApplicationId();
        List<Map> mapsList = new ArrayList<>();
        long transactionId = clonedReqInfo.getResourceType().equals(ResourceType.TRANSACTION) || clonedReqInfo.getResourceType().equals(ResourceType.BG_TRANSACTION) ? clonedReqInfo.getResourceId() : 0;  // 0 -> overall transaction
        if (transactionId == 0) {
            clonedReqInfo.setResourceType(ResourceType.TRANSACTION);
        }
        for (int index = 0; index < components.size() && index < componentNames.length; index++) {
            Object[] component = components.get(index);
            componentNames[index] = (String) component[0];
            Object idValue = compType == null ?
                    APMInsightDBUtil.getComponentIdsForType(applicationId, (String) component[0]) : component[5].toString();
            mapsList.add((Map) getComponentReqCountByTxn(clonedReqInfo, "COMPONENTID", idValue));
        }
        return mapsList;
    }
    
    /**
     * Mirrors getComponentResponseTimeByTxn with the "reqcount" keys; the THROUGHPUT stat name
     * only labels the log line and does not alter values.
     */
    public static Object getComponentReqCountByTxn(RequestInfo requestInfo, String idColumnName, Object idValue) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedReqInfo.getPartitionContext();
        long applicationId = cxt.getApplicationId();
        DataTableType dataTableType = APMDataTableType.COMPONENTDETAILS_DATA;
        cxt.setDataTableType(dataTableType);

        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();

        Object[] queryParams = new Object[]{rInterval, rInterval, null, idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval};

        String lookupInfo = cxt.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, new Long[]{timeWindow[0], timeWindow[1]});
        String queryString = "get.reqcountbyextcomp.graphdata.byinsid";
        
        if(clonedReqInfo.getResourceId() > 0 && clonedReqInfo.getResourceId() != requestInfo.getScopeId()) {
            queryParams = new Object[]{rInterval, rInterval, null, clonedReqInfo.getResourceId(), idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval};
            queryString = "get.reqcountbyextcomp.graphdata.bytxnid";
        }
        
        String sql = qC.constructQuery(queryString, cxt, queryParams, 2);
        return getResultAsMap(sql, THROUGHPUT);
    }
    
    /**
     * Same loop, producing one failure-count map per component.
     */
    public static List<Map> getFailCountOfComponentsBrokenByTxn(String[] componentNames, List<Object[]> components, RequestInfo requestInfo, String compType) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        long applicationId = clonedReqInfo.getApplicationId();
        List<Map> mapsList = new ArrayList<>();
        long transactionId = clonedReqInfo.getResourceType().equals(ResourceType.TRANSACTION) || clonedReqInfo.getResourceType().equals(ResourceType.BG_TRANSACTION) ? clonedReqInfo.getResourceId() : 0;  // 0 -> overall transaction
        if (transactionId == 0) {
            clonedReqInfo.setResourceType(ResourceType.TRANSACTION);
        }
        for (int index = 0; index < components.size() && index < componentNames.length; index++) {
            Object[] component = components.get(index);
            componentNames[index] = (String) component[0];
            Object idValue = compType == null ?
                    APMInsightDBUtil.getComponentIdsForType(applicationId, (String) component[0]) : component[5].toString();
            mapsList.add((Map) getComponentFailCountByTxn(clonedReqInfo, "COMPONENTID", idValue));
        }
        return mapsList;
    }
    
    /**
     * Mirrors getComponentResponseTimeByTxn with the "failcount" keys; the bytxnid variant puts
     * the resource id at index 3.
     */
    public static Object getComponentFailCountByTxn(RequestInfo requestInfo, String idColumnName, Object idValue) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedReqInfo.getPartitionContext();
        long applicationId = cxt.getApplicationId();
        DataTableType dataTableType = APMDataTableType.COMPONENTDETAILS_DATA;
        cxt.setDataTableType(dataTableType);

        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();

        Object[] queryParams = new Object[]{rInterval, rInterval, null, idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval};

        String lookupInfo = cxt.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, new Long[]{timeWindow[0], timeWindow[1]});

        String queryString = "get.failcountbyextcomp.graphdata.byinsid";
        if(clonedReqInfo.getResourceId() > 0 && clonedReqInfo.getResourceId() != requestInfo.getScopeId()) {
            queryParams = new Object[]{rInterval, rInterval, null, clonedReqInfo.getResourceId(), idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval};
            queryString = "get.failcountbyextcomp.graphdata.bytxnid";
        }
        String sql = qC.constructQuery(queryString, cxt, queryParams, 2);
        return getResultAsMap(sql, FAILCOUNT);
    }
    
    /**
     * Same loop, producing one failure-rate map per component.
     */
    public static List<Map> getFailRateOfComponentsBrokenByTxn(String[] componentNames, List<Object[]> components, RequestInfo requestInfo, String compType) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        long applicationId = clonedReqInfo.getApplicationId();
        List<Map> mapsList = new ArrayList<>();
        long transactionId = clonedReqInfo.getResourceType().equals(ResourceType.TRANSACTION) || clonedReqInfo.getResourceType().equals(ResourceType.BG_TRANSACTION) ? clonedReqInfo.getResourceId() : 0;  // 0 -> overall transaction
        if (transactionId == 0) {
            clonedReqInfo.setResourceType(ResourceType.TRANSACTION);
        }
        for (int index = 0; index < components.size() && index < componentNames.length; index++) {
            Object[] component = components.get(index);
            componentNames[index] = (String) component[0];
            Object idValue = compType == null ?
                    APMInsightDBUtil.getComponentIdsForType(applicationId, (String) component[0]) : component[5].toString();
            mapsList.add((Map) getComponentFailRateByTxn(clonedReqInfo, "COMPONENTID", idValue, false));
        }
        return mapsList;
    }
    
    /**
     * Mirrors the other by-transaction component queries with the "failrate" keys and table-name
     * index 2.
     */
    public static Object getComponentFailRateByTxn(RequestInfo requestInfo, String idColumnName, Object idValue, boolean getQuery) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedReqInfo.getPartitionContext();
        long applicationId = cxt.getApplicationId();
        DataTableType dataTableType = APMDataTableType.COMPONENTDETAILS_DATA;
        cxt.setDataTableType(dataTableType);

        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();

        Object[] queryParams = new Object[]{rInterval, rInterval, null, idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval};

        String lookupInfo = cxt.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, new Long[]{timeWindow[0], timeWindow[1]});

        String queryString = "get.failratebyextcomp.graphdata.byinsid";
        if(clonedReqInfo.getResourceId() > 0 && clonedReqInfo.getResourceId() != requestInfo.getScopeId()) {
            queryParams = new Object[]{rInterval, rInterval, null, clonedReqInfo.getResourceId(), idColumnName, idValue, BaseDataHelper.getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], rInterval, rInterval};
            queryString = "get.failratebyextcomp.graphdata.bytxnid";
        }
        String sql = qC.constructQuery(queryString, cxt, queryParams, 2);
        return getResultAsMap(sql, FAILRATE);
    }

    /**
     * Charts response time for one component or, when compType is given, for all component ids of
     * that type in the application. The parent id depends on scope: a scope equal to the resource
     * type gives the application id, an APPLICATION scope gives BaseDataHelper.getParentIdParam,
     * and any other scope keeps the scope id.
     */
    public static Map<String, Double> getComponentResponseTime(RequestInfo requestInfo, String compType) throws Exception {
        String queryKey = "get.responsetime.graphdata.bycomp";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);

        long applicationId = requestInfo.getApplicationId();
        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        Object resIdParam = compType != null ? 
                APMInsightDBUtil.getComponentIdsForType(applicationId, compType) : requestInfo.getResourceId();
        Object idColumnName = dtType.getIdColumnName();
        Object parentIdParam = requestInfo.getScopeId();
        if (requestInfo.getScope().equals(requestInfo.getResourceType())) {
            parentIdParam = new Long(applicationId);
        } else if(requestInfo.getScope().equals(ResourceType.APPLICATION)) {
            parentIdParam = BaseDataHelper.getParentIdParam(requestInfo);
        }

        String lookupInfo = dtType.getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, timeWindow);

        // This layout spells out the leading 0 and the time window inline instead of using
        // addAdditionalParams; the null at index 3 matches the table-name index 3 passed next.
        Object[] queryParams = new Object[]{0, rInterval, rInterval, null, idColumnName, resIdParam, parentIdParam, timeWindow[0], timeWindow[1], 0, rInterval, rInterval};
        String sql = qC.constructQuery(queryKey, requestInfo.getPartitionContext(), queryParams, 3);

        List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        resultSet.addAll(SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()));
        return loadDataSetToHashMapForTimeSeries(resultSet, RESPONSE_TIME);
    }

    /**
     * Same parameter logic as getComponentResponseTime; the extra render interval before the null
     * moves the placeholder to index 4, which is the index passed to constructQuery.
     */
    public static Map<String, Double> getComponentThroughputGraph(RequestInfo requestInfo, String compType) throws Exception {
        String queryKey = "get.throughput.graphdata.bycomp";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);

        long applicationId = requestInfo.getApplicationId();
        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        Object resIdParam = compType != null ? 
                APMInsightDBUtil.getComponentIdsForType(applicationId, compType) : requestInfo.getResourceId();
        Object idColumnName = dtType.getIdColumnName();
        Object parentIdParam = requestInfo.getScopeId();
        if (requestInfo.getScope().equals(requestInfo.getResourceType())) {
            parentIdParam = new Long(applicationId);
        } else if(requestInfo.getScope().equals(ResourceType.APPLICATION)) {
            parentIdParam = BaseDataHelper.getParentIdParam(requestInfo);
        }

        String lookupInfo = dtType.getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, timeWindow);

        Object[] queryParams = new Object[]{0, rInterval, rInterval, rInterval, null, idColumnName, resIdParam, parentIdParam, timeWindow[0], timeWindow[1], 0, rInterval, rInterval};
        String sql = qC.constructQuery(queryKey, requestInfo.getPartitionContext(), queryParams, 4);

        List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return loadDataSetToHashMapForTimeSeries(resultSet, THROUGHPUT);
    }
    
    /**
     * Same parameter logic as getComponentResponseTime with the total-response-time key; rows map
     * through column 0 as time and column 1 as value.
     */
    public static Map<String, Double> getComponentTotalResponseTimeGraph(RequestInfo requestInfo, String compType) throws Exception {
        String queryKey = "get.totalresptime.graphdata.bycomp";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);

        long applicationId = requestInfo.getApplicationId();
        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        Object resIdParam = compType != null ? 
                APMInsightDBUtil.getComponentIdsForType(applicationId, compType) : requestInfo.getResourceId();
        Object idColumnName = dtType.getIdColumnName();
        Object parentIdParam = requestInfo.getScopeId();
        if (requestInfo.getScope().equals(requestInfo.getResourceType())) {
            parentIdParam = new Long(applicationId);
        } else if(requestInfo.getScope().equals(ResourceType.APPLICATION)) {
            parentIdParam = BaseDataHelper.getParentIdParam(requestInfo);
        }

        String lookupInfo = dtType.getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, timeWindow);

        Object[] queryParams = new Object[]{0, rInterval, rInterval, null, idColumnName, resIdParam, parentIdParam, timeWindow[0], timeWindow[1], 0, rInterval, rInterval};
        String sql = qC.constructQuery(queryKey, requestInfo.getPartitionContext(), queryParams, 3);

        List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return loadDataSetToHashMapForTimeSeries(resultSet, RESPONSE_TIME);
    }
    
    /**
     * Same parameter logic with the total-request-count key.
     */
    public static Map<String, Double> getComponentTotalRequestCountGraph(RequestInfo requestInfo, String compType) throws Exception {
        String queryKey = "get.totalreqcount.graphdata.bycomp";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);

        long applicationId = requestInfo.getApplicationId();
        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        Object resIdParam = compType != null ? 
                APMInsightDBUtil.getComponentIdsForType(applicationId, compType) : requestInfo.getResourceId();
        Object idColumnName = dtType.getIdColumnName();
        Object parentIdParam = requestInfo.getScopeId();
        if (requestInfo.getScope().equals(requestInfo.getResourceType())) {
            parentIdParam = new Long(applicationId);
        } else if(requestInfo.getScope().equals(ResourceType.APPLICATION)) {
            parentIdParam = BaseDataHelper.getParentIdParam(requestInfo);
        }

        String lookupInfo = dtType.getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, timeWindow);

        Object[] queryParams = new Object[]{0, rInterval, rInterval, null, idColumnName, resIdParam, parentIdParam, timeWindow[0], timeWindow[1], 0, rInterval, rInterval};
        String sql = qC.constructQuery(queryKey, requestInfo.getPartitionContext(), queryParams, 3);

        List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return loadDataSetToHashMapForTimeSeries(resultSet, THROUGHPUT);
    }
    
    /**
     * Same parameter logic with the failed-count key.
     */
    public static Map<String, Double> getComponentFailedCountGraph(RequestInfo requestInfo, String compType) throws Exception {
        String queryKey = "get.failedcount.graphdata.bycomp";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);

        long applicationId = requestInfo.getApplicationId();
        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        Object resIdParam = compType != null ? 
                APMInsightDBUtil.getComponentIdsForType(applicationId, compType) : requestInfo.getResourceId();
        Object idColumnName = dtType.getIdColumnName();
        Object parentIdParam = requestInfo.getScopeId();
        if (requestInfo.getScope().equals(requestInfo.getResourceType())) {
            parentIdParam = new Long(applicationId);
        } else if(requestInfo.getScope().equals(ResourceType.APPLICATION)) {
            parentIdParam = BaseDataHelper.getParentIdParam(requestInfo);
        }

        String lookupInfo = dtType.getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, timeWindow);

        Object[] queryParams = new Object[]{0, rInterval, rInterval, null, idColumnName, resIdParam, parentIdParam, timeWindow[0], timeWindow[1], 0, rInterval, rInterval};
        String sql = qC.constructQuery(queryKey, requestInfo.getPartitionContext(), queryParams, 3);

        List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return loadDataSetToHashMapForTimeSeries(resultSet, FAILCOUNT);
    }
    
    /**
     * Same parameter logic with the failed-rate key.
     */
    public static Map<String, Double> getComponentFailedRateGraph(RequestInfo requestInfo, String compType) throws Exception {
        String queryKey = "get.failedrate.graphdata.bycomp";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);

        long applicationId = requestInfo.getApplicationId();
        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        Object resIdParam = compType != null ? 
                APMInsightDBUtil.getComponentIdsForType(applicationId, compType) : requestInfo.getResourceId();
        Object idColumnName = dtType.getIdColumnName();
        Object parentIdParam = requestInfo.getScopeId();
        if (requestInfo.getScope().equals(requestInfo.getResourceType())) {
            parentIdParam = new Long(applicationId);
        } else if(requestInfo.getScope().equals(ResourceType.APPLICATION)) {
            parentIdParam = BaseDataHelper.getParentIdParam(requestInfo);
        }

        String lookupInfo = dtType.getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, timeWindow);

        Object[] queryParams = new Object[]{0, rInterval, rInterval, null, idColumnName, resIdParam, parentIdParam, timeWindow[0], timeWindow[1], 0, rInterval, rInterval};
        String sql = qC.constructQuery(queryKey, requestInfo.getPartitionContext(), queryParams, 3);

        List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return loadDataSetToHashMapForTimeSeries(resultSet, FAILCOUNT);
    }

    /**
     * Fixes the table type to DBO_TIME_DATA regardless of the resource type and leaves out the id
     * column, so the head array is {0, interval, interval, null, resource parameter, parent
     * parameter}.
     */
    private static Map<String, Double> getDBResTimeDBForTransaction(RequestInfo requestInfo) throws Exception{
        String queryKey = "get.responsetime.fromdb.bytransaction";
        requestInfo.getPartitionContext().setDataTableType(APMDataTableType.DBO_TIME_DATA);
        String query = getQuery(queryKey, requestInfo, false);
        return getResultAsMap(query, RESPONSE_TIME);
    }

    /**
     * Heavy applications come from InsightUtilApi with "THROUGHPUT". Otherwise the "time" table
     * type is set, and getQuery, seeing "throughput" in the key, inserts a render interval at
     * index 3 and uses table-name index 4.
     */
    public static Map<String, Double> getThroughput(RequestInfo requestInfo) throws Exception {
        if (requestInfo.getResourceType().equals(ResourceType.APPLICATION) && requestInfo.isHeavyApplication()) {
            return InsightUtilApi.getDataMapFromCasResult(requestInfo, THROUGHPUT.toUpperCase());
        }
        String queryKey = "get.throughput.graphdata.byresid";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, requestInfo, true);
        return getResultAsMap(query, THROUGHPUT);
    }
    /**
     * A null txnType falls back to the single-argument overload. Otherwise the transaction type
     * picks the resource type, and from it both the table type and, for BG_TRANSACTION, the
     * background query key.
     */
    public static Map<String, Double> getThroughput(RequestInfo requestInfo, String txnType) throws Exception {

        if (txnType == null) {
            return getThroughput(requestInfo);
        }
        if (requestInfo.getResourceType().equals(ResourceType.APPLICATION) && requestInfo.isHeavyApplication()) {
            return InsightUtilApi.getDataMapFromCasResult(requestInfo, THROUGHPUT.toUpperCase());
        }
        ResourceType resourceType = BaseDataHelper.getResourceTypeWithTxnType(txnType);
        DataTableType dtType = BaseDataHelper.getDataTableType(resourceType, "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        // The array starts as {0, r, r, null, resource param, parent param, start, end, 0, r, r}.
        // Index 3 is then overwritten with the render interval, index 5 with processParamsForApp,
        // and index 4 is passed as the table-name index.
        Object[] queryParams = getQueryParamsForQueryConstructor(requestInfo, false);
        queryParams[3] = requestInfo.getRenderInterval();
        queryParams[5] = processParamsForApp(requestInfo);

        String queryKey = resourceType.equals(ResourceType.BG_TRANSACTION) ? "get.bgtxn.throughput.byresid" : "get.txn.throughput.byresid";

        String query = constructQuery(queryKey, queryParams, requestInfo, 4);
        return getResultAsMap(query, THROUGHPUT);
    }

    /**
     * Uses the per-operation "db" table with the id column; the key contains "throughput", so
     * getQuery inserts the extra render interval.
     */
    public static Map<String, Double> getDBOpnThroughput(RequestInfo requestInfo) throws Exception {
        String queryKey = "get.throughput.graphdata.byresid";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "db");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, requestInfo, true);
        return getResultAsMap(query, RESPONSE_TIME);
    }

    /**
     * For heavy applications the request URL decides the attribute: a URL containing "rate" asks
     * for ERRORPERCENT, any other for ERRORCOUNT. Otherwise raw exception rows come from
     * getExceptionRawData, with the pattern "0" when txnType is null; since that pattern is not
     * null, getExceptionRawData skips its rate branch on that path.
     */
    public static Map<String, Double> getExceptionCountData(RequestInfo requestInfo, String txnType) throws Exception {
        
        if(requestInfo.getResourceType().equals(ResourceType.APPLICATION) && requestInfo.isHeavyApplication()) {
            String attribute;
            if(requestInfo.getRequestUrl().contains("rate")) {
                attribute = "ERRORPERCENT";
            }
            else attribute = "ERRORCOUNT";
            return InsightUtilApi.getDataMapFromCasResult(requestInfo, attribute);
        }
        String txnPattern = txnType != null ? ExceptionDataHelper.getTxnPattern(txnType) : "0";
        List<Object[]> data = getExceptionRawData(requestInfo, "get.exc.graphdata.byexcid", false, txnPattern);
        return loadDataSetToHashMapForTimeSeries(data, EXCEPTION);
    }

    /**
     * A "rate" URL with no transaction pattern reads the scope's apdex table. Otherwise, when the
     * applogs_data custom value is true, rows come from ExceptionDataHelper's log path and no SQL
     * runs. The cast requires applogs_data to be set whenever the first branch is skipped, since
     * unboxing null throws. fillable and -1 are handed to getAsListOfFillableArray unchanged.
     */
    public static List<Object[]> getExceptionRawData(RequestInfo rInfo, String queryKey, boolean fillable, String txnPattern) throws Exception {
        
        DataTableType dtType = null;
        if (rInfo.getRequestUrl().contains("rate") && txnPattern == null) {
            dtType = BaseDataHelper.getDataTableType(rInfo.getScope(), "apdex");
            
        }
        else{
            if((boolean)rInfo.getCustom("applogs_data")){
                return ExceptionDataHelper.getExceptionRawDataFromLogs(rInfo, rInfo.getResourceId());
            }
            dtType = BaseDataHelper.getDataTableType(rInfo.getResourceType(), "exc");
        }
        rInfo.getPartitionContext().setDataTableType(dtType);
        String sql = getExceptionQuery(queryKey, rInfo, txnPattern);
        return SQLQueryAPI.getAsListOfFillableArray(sql, -1, fillable, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }
    
    /**
     * Delegates with the default error-rate key and no filling.
     */
    public static Map<String, Double> getTxnErrorRateData(RequestInfo rInfo) throws Exception {
        return getTxnErrorRateData(rInfo, "get.txn.graphdata.by.errorrate", false);
    }

    /**
     * Sets both the apdex table type and DataType.RAW before building the query, which comes from
     * constructCommonQuery through getErrorQuery, with the resource id in the last head slot.
     */
    public static Map<String, Double> getTxnErrorRateData(RequestInfo requestInfo,String queryKey, boolean fillable) throws Exception {
        DataTableType dataTableType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "apdex");
        requestInfo.getPartitionContext().setDataTableType(dataTableType);
        requestInfo.getPartitionContext().setDataType(DataType.RAW);
        String query = getErrorQuery(queryKey, requestInfo);
        List<Object[]> data = SQLQueryAPI.getAsListOfFillableArray(query, -1, fillable, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return loadDataSetToHashMapForTimeSeries(data, EXCEPTION);
    }

    /**
     * Only the "rate" case with a null pattern sets a table type here. In every other case the
     * query uses whatever table type the context already holds, so the caller must set it first.
     */
    public static Map<String, Double> getExceptionRateData(RequestInfo requestInfo,String queryKey, String txnPattern) throws Exception {
        if (requestInfo.getRequestUrl().contains("rate") && txnPattern == null) {
            requestInfo.getPartitionContext().setDataTableType(BaseDataHelper.getDataTableType(requestInfo.getScope(), "apdex"));
        }
        String sql = getExceptionQuery(queryKey, requestInfo, txnPattern);
        List<Object[]> data = SQLQueryAPI.getAsListOfFillableArray(sql, -1, false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return loadDataSetToHashMapForTimeSeries(data, EXCEPTION);
    }
    
    /**
     * Heavy applications return the two InsightUtilApi series in the order WARNINGCOUNT,
     * FATALCOUNT. The SQL path returns column 1 then column 2 of the same rows, each keyed by the
     * formatted time in column 0, with null values read as 0.0.
     */
    public static List<Map<String, Double>> getExceptionInfoData(RequestInfo requestInfo) throws Exception {

        if(requestInfo.getResourceType().equals(ResourceType.APPLICATION) && requestInfo.isHeavyApplication()) {
            return InsightUtilApi.getDataMapListFromCasResult(requestInfo, new String[] {"WARNINGCOUNT", "FATALCOUNT"});
        }

        List<Map<String, Double>> mapsList = new ArrayList<>();

        String queryKey = "get.excinfo.graphdata";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "apdex");
        requestInfo.getPartitionContext().setDataTableType(dtType);

        String query = getQuery(queryKey, requestInfo, true);
        ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        mapsList.add(constrMap(dataSet, true, 0, 1));
        mapsList.add(constrMap(dataSet, true, 0, 2));
        return mapsList;
    }

    /**
     * Returns three maps: bytes in and bytes out, both divided by one unit divisor, and a map
     * holding only "maxValue", the unscaled largest value of either series. The SQL path also runs
     * when the heavy-application call yields null.
     */
    public static List<Map<String, Double>> getDataThroughPutChart(RequestInfo requestInfo) throws Exception {
        
        List<Map<String, Double>> mapsListFromCass = null;
        List<Map<String, Double>> mapsList = new ArrayList<>();
        Map<String,Double> mp = new HashMap<>();

        if(requestInfo.getResourceType().equals(ResourceType.APPLICATION) && requestInfo.isHeavyApplication()) {
            mapsListFromCass =  InsightUtilApi.getDataMapListFromCasResult(requestInfo, new String[] {"BYTESIN", "BYTESOUT"});
        }
        Map bytesin;
        Map bytesout;
        if(mapsListFromCass == null){
            String queryKey = "get.datatp.graphdata";
            DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "apdex");
            requestInfo.getPartitionContext().setDataTableType(dtType);

            String query = getQuery(queryKey, requestInfo, true);
            ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            bytesin = constrMap(dataSet, true, 0, 1);
            bytesout = constrMap(dataSet, true, 0, 2);
        }
        else{
            bytesin = mapsListFromCass.get(0);
            bytesout = mapsListFromCass.get(1);
        }
        

        // The maximum is taken over both series so they share one divisor; an empty or null series
        // counts as 0.0.
        Double maxValue = getMaxValue(bytesin);
        maxValue = Math.max(maxValue, getMaxValue(bytesout));
        mp.put("maxValue", maxValue);

        // Only the first element of the returned list is used, as the divisor. Example: if it were
        // 1024.0, a bytes-in value of 2048.0 would be charted as 2.0.
        List unitAndValue = StringUtils.getDataThroughputUnits(maxValue);

        mapsList.add(convertToMaxValueUnits(bytesin, (Double)unitAndValue.get(0) ));
        mapsList.add(convertToMaxValueUnits(bytesout, (Double)unitAndValue.get(0) ));
        mapsList.add(mp);
        return mapsList;
    }

    /**
     * Collections.max needs comparable, non-null values; the maps built in this class hold Doubles
     * with nulls already replaced by 0.0.
     */
    private static Double getMaxValue(Map mapObj){
        if(mapObj != null && !mapObj.isEmpty()){
          return (Double)Collections.max(new ArrayList(mapObj.values()));
        }
        return 0.0;
    }

    /**
     * Divides every value in place and returns the same map instance. A divisor of 0.0 yields
     * Infinity or NaN rather than an exception, and a null value fails when unboxed.
     */
    public static Map<String,Double> convertToMaxValueUnits( Map<String,Double> map,  Double  conversionValue){
        Iterator<Map.Entry<String, Double>> iter = map.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<String, Double> entry = iter.next();
          map.put(entry.getKey(),(Double)entry.getValue()/conversionValue);
        }
        return map;
    }

    /**
     * With covert true, the key column holds epoch milliseconds, parsed through BigDecimal so a
     * decimal string such as "60000.0" also works, and formatted with the ISO formatter; otherwise
     * the raw value is used as text. A later row with the same key replaces an earlier one, and a
     * null value is stored as 0.0.
     */
    public static Map<String, Double> constrMap(List<Object[]> dataSet, boolean covert, int keyIndex, int valueIndex) {
        Map<String, Double> data = new HashMap<>();
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        if(dataSet.size() > 0) {
            for (Object[] temp : dataSet) {
                String collectionTime = covert == true ? local.format(new BigDecimal(temp[keyIndex].toString()).longValue()) : String.valueOf(temp[keyIndex]) ; 
                data.put(collectionTime, temp[valueIndex] == null ? 0.0 : StringUtils.getAsDouble(temp[valueIndex]));
            }
        }
        return data;
    }
    
    /**
     * Scope-wide database throughput: the key contains "throughput", so getQueryForDBQueries
     * inserts the render interval at index 3 and uses table-name index 4.
     */
    public static Map<String, Double> getDBThroughput(RequestInfo requestInfo) throws Exception {
        String queryKey = "get.dbthroughput.graphdata.byresid";
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getScope(), "db");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQueryForDBQueries(queryKey, requestInfo, false);

        return getResultAsMap(query, THROUGHPUT);
    }

    /**
     * Response time comes first and throughput second. Each call sets its own table type before
     * building its query, so running them one after the other on the same RequestInfo keeps each
     * query on its own table.
     */
    public static List<Map<String, Double>> getResTimeAndThroughput(RequestInfo requestInfo) throws Exception {
        List<Map<String, Double>> mapsList = new ArrayList();
        mapsList.add(getJVMResponseTime(requestInfo));
        mapsList.add(getThroughput(requestInfo));
        return mapsList;
    }

    /**
     * Runs the SQL on the raw-data adapter and maps column 0 to time and column 1 to value;
     * statName only affects rounding and logging.
     */
    public static Map<String, Double> getResultAsMap(String query, String statName) throws Exception {
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch data for plotting {0} graph is {1}", new String[]{statName, query});
        ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return loadDataSetToHashMapForTimeSeries(dataSet, statName);
    }

    /**
     * Same execution as getResultAsMap, but returns the rows unconverted.
     */
    public static List<Object[]> getResultAsArray(String query) throws Exception {
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch data for plotting {0}", new String[]{query});
        ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return dataSet;
    }

    /**
     * Rows with a null value column are skipped, extra columns are ignored, and a repeated
     * timestamp keeps the last row's value. For APDEX or CPU_UTIL, a value of 0.8765 becomes
     * Math.round(87.65) / 100.0 = 0.88.
     */
    public static Map<String, Double> loadDataSetToHashMapForTimeSeries(List<Object[]> dataSet, String statName) {
        HashMap<String, Double> dataSetHM = new HashMap<>();
        boolean isApdex = statName.equalsIgnoreCase(APDEX);
        boolean isCpuUtil = statName.equalsIgnoreCase(CPU_UTIL);

        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        for (Object[] data : dataSet) {
            if (data[1] != null) {
                String collectionTime = local.format(new BigDecimal(data[0].toString()).longValue());
                double value = StringUtils.getAsDouble(data[1].toString());
                value = isApdex || isCpuUtil ? Math.round(value * 100.0) / 100.0 : value;
                dataSetHM.put(collectionTime, value);
            }
        }
        APMInsightLogger.getClientLogger().log(Level.FINE, "Fetched data for plotting {0} graph is {1}", new Object[]{statName, dataSetHM});
        return dataSetHM;
    }

    /**
     * Groups rows of (time, id, count) into one time map per id. An id not found in
     * exceptionIdList is credited to the list's last entry, and counts landing on the same id and
     * time are added. Example: with a last entry "21,22,23", rows for ids 22 and 23 at the same
     * time with counts 3 and 4 give 7 under "21,22,23". The list must be non-empty once any row
     * has an unlisted id, because get(-1) throws.
     */
    public static Map<String, Map<String, Double>> loadDataSetToHashMapForTimeSeriesForExceptions(List<Object[]> dataSet, List<String> exceptionIdList) throws Exception {
        Map<String, Map<String, Double>> resultMap = new HashMap<>();
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        for (Object[] data : dataSet) {
            String excIdStr = String.valueOf(data[1]);
            excIdStr = exceptionIdList.contains(excIdStr) ? excIdStr : exceptionIdList.get(exceptionIdList.size()-1);
            String collectionTime = local.format(new BigDecimal(data[0].toString()).longValue());
            double value = StringUtils.getAsDouble(data[2].toString());
            if (resultMap.containsKey(excIdStr)) {
                if (resultMap.get(excIdStr).containsKey(collectionTime)) {
                    value += resultMap.get(excIdStr).get(collectionTime);
                }
                resultMap.get(excIdStr).put(collectionTime, value);
            } else {
                Map<String, Double> timeVsCountMap = new HashMap<>();
                timeVsCountMap.put(collectionTime, value);
                resultMap.put(excIdStr, timeVsCountMap);
            }
        }
        return resultMap;
    }
    
    /**
     * Buckets each log record's collection time down to a multiple of renderInterval milliseconds.
     * With 300000, a time of 1000450000 gives floor(3334.83) = 3334, so the key is 1000200000
     * formatted. Records falling into the same bucket are not summed; the last one's element count
     * wins.
     */
    public static Map<String, Double> loadLogDataToHashMapForTimeSeries(JSONArray jsonData, long renderInterval) {
        HashMap<String, Double> dataMap = new HashMap<>();
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        for (Object eachResult : jsonData) {
            JSONObject jsonResult = (JSONObject) eachResult;
            Double collTime = StringUtils.getAsDouble(jsonResult.get(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name()));
            collTime = Math.floor(collTime/renderInterval) * renderInterval;
            String collectionTime = local.format(collTime);
            dataMap.put(collectionTime, StringUtils.getAsDouble(jsonResult.get(APMInsightConstants.APM_APPLOG_KEYS.elementscount.name())));
        }
        return dataMap;
    }
    
    /**
     * type 1 charts column 1 as is, type 2 charts column 2 divided by column 1, and any other type
     * gives 0.0. Example: column 1 = 4 and column 2 = 100 give 25.0 for type 2, while a column 1
     * of 0 yields Infinity or NaN instead of an exception. Rows whose column 1 is null are skipped
     * for every type.
     */
    public static Map<String, Double> getAppParamsResultAsMap(String query, String statName, int type) throws Exception {
        ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        HashMap<String, Double> dataSetHM = new HashMap<>();
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        for (Object[] data : dataSet) {
            if (data[1] != null) {
                String collectionTime = local.format(new BigDecimal(data[0].toString()).longValue());
                double value = StringUtils.getAsDouble(data[1].toString());
                value = type == 1 ? value : type == 2 ? StringUtils.getAsDouble(data[2].toString()) / value : 0.0;
                dataSetHM.put(collectionTime, value);
            }
        }
        APMInsightLogger.getClientLogger().log(Level.FINE, "Fetched data for plotting {0} graph is {1}", new Object[]{statName, dataSetHM});
        return dataSetHM;
    }


    /**
     * Overload with no day shift.
     */
    public static String constructCommonQuery( String queryKey, Object[] queryParams, RequestInfo requestInfo, int tableNameIndex ) throws Exception{
        return constructCommonQuery( queryKey, queryParams, requestInfo, tableNameIndex, 0 );
    }

    /**
     * Builds the SQL the same way as constructQuery. Lookup info comes from the context's current
     * table type and the window from getDaysDiffTimePair, so a nonzero dayDiffMillis queries a
     * shifted window.
     */
    public static String constructCommonQuery( String queryKey, Object[] queryParams, RequestInfo requestInfo, int tableNameIndex, long dayDiffMillis ) throws Exception{
        PartitionContext context = requestInfo.getPartitionContext();
        String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
        Long[] time = requestInfo.getDaysDiffTimePair(dayDiffMillis);

        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, time);
        return qC.constructQuery(queryKey, context, queryParams, tableNameIndex);
    }

    /**
     * Overload with no day shift, used by getQuery and the other query helpers here.
     */
    public static String constructQuery(String queryKey, Object[] queryParams, RequestInfo requestInfo, int tableNameIndex) throws Exception {
        return constructQuery( queryKey, queryParams, requestInfo, tableNameIndex, 0 );
    }

    /**
     * The context's data table type must already be set, because its lookup info picks the tables.
     * tableNameIndex is handed to APMInsightQueryConstructor with the parameters, and on
     * getQuery's three paths it equals the index of the null placeholder.
     */
    public static String constructQuery(String queryKey, Object[] queryParams, RequestInfo requestInfo, int tableNameIndex, long dayDiffMillis) throws Exception {
        PartitionContext context = requestInfo.getPartitionContext();
        String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
        Long[] time = requestInfo.getDaysDiffTimePair(dayDiffMillis);

        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, time);
        String query = qC.constructQuery(queryKey, context, queryParams, tableNameIndex);

        return query;
    }

    /**
     * Picks one of three layouts from the query key. "throughput" keys get a render interval
     * inserted at index 3 and table-name index 4. "datatp" keys get two insertions, at 3 then 4,
     * turning {0, r, r, null, ...} into {0, r, r, r, r, null, ...} with table-name index 5. Every
     * other key keeps index 3. The check order matters, since a key containing both tokens takes
     * the throughput path.
     */
    public static String getQuery(String queryKey, RequestInfo requestInfo, boolean includeIdColumnName) throws Exception {
        Object[] queryParams = getQueryParamsForQueryConstructor(requestInfo, includeIdColumnName);
        if (queryKey.contains(THROUGHPUT.toLowerCase())) {
            return constructQuery(queryKey, getQueryParamsForThroughput(queryParams, requestInfo, 3), requestInfo, 4);
        } 
        if (queryKey.contains(DATA_THROUGHPUT)) {
            queryParams = getQueryParamsForThroughput(queryParams, requestInfo, 3);
            return constructQuery(queryKey, getQueryParamsForThroughput(queryParams, requestInfo, 4), requestInfo, 5);
        }
        // For background requests index 5 is forced to 0L; with the id column that slot is the
        // resource parameter, without it the parent parameter. Throughput and datatp keys have
        // already returned, so they never get this override.
        if(requestInfo.getCustom("isBgn") !=null && (boolean)requestInfo.getCustom("isBgn")){
            queryParams[5] = 0L;
        }
        return constructQuery(queryKey, queryParams, requestInfo, 3);
    }

    /**
     * The render interval goes in at location, and the callers pass a table-name index one higher
     * for each insertion.
     */
    public static Object[] getQueryParamsForThroughput(Object[] queryParams, RequestInfo requestInfo, int location) throws Exception {
        Object[] finalParams = ArrayUtils.insertElement(queryParams, requestInfo.getRenderInterval(), location);
        return finalParams;
    }

    /**
     * Same throughput rule as getQuery, but the DB layout has no parent id and no isBgn override.
     */
    public static String getQueryForDBQueries(String queryKey, RequestInfo requestInfo, boolean includeIdColumnName) throws Exception {
        Object[] queryParams = getQueryParamsForDBQueries(requestInfo, includeIdColumnName);
        if (queryKey.contains(THROUGHPUT.toLowerCase())) {
            return constructQuery(queryKey, getQueryParamsForThroughput(queryParams, requestInfo, 3), requestInfo, 4);
        }
        else 
        return constructQuery(queryKey, queryParams, requestInfo, 3);
    }

    /**
     * Appends the time-window tail, computed with no day shift, to the head array, so the usual
     * result is {0, r, r, null, [id column,] resource, parent, start, end, 0, r, r}.
     */
    public static Object[] getQueryParamsForQueryConstructor(RequestInfo requestInfo, boolean includeIdColumnName) {
        Object[] params = getQueryParamsForQueryConstructor(requestInfo, includeIdColumnName, 0);
        return addAdditionalParams(params, requestInfo, 0);
    }

    /**
     * Chooses the resource and parent parameters by scope. SERVERLESS takes both from the
     * application helpers. A scope equal to the resource type uses the application id as parent
     * and processParamsForApp as resource. An APPLICATION scope only swaps in BaseDataHelper's
     * parent. Any other scope keeps the raw resource and scope ids. The head always begins with
     * dayDiffMillis, two render intervals and the null placeholder at index 3.
     */
    public static Object[] getQueryParamsForQueryConstructor(RequestInfo requestInfo, boolean includeIdColumnName, long dayDiffMillis) {
        long rInterval = requestInfo.getRenderInterval();
        long transactionId = 0;
        Object resIdParam = requestInfo.getResourceId();
        Object parentIdParam = requestInfo.getScopeId();
        long applicationId = requestInfo.getApplicationId();
        
        if(requestInfo.getScope().equals(ResourceType.SERVERLESS)){
            resIdParam = processParamsForApp(requestInfo);
            parentIdParam = BaseDataHelper.getParentIdParam(requestInfo);
        }else if(requestInfo.getScope().equals(requestInfo.getResourceType())) {
            parentIdParam = new Long(applicationId);
            resIdParam = processParamsForApp(requestInfo);
        } else if(requestInfo.getScope().equals(ResourceType.APPLICATION)) {
            parentIdParam = BaseDataHelper.getParentIdParam(requestInfo);
        }
        if (includeIdColumnName) {
            String idColumnName = requestInfo.getPartitionContext().getDataTableType().getIdColumnName();
            // For a COMPONENT resource, the id is turned into a component name and then into the
            // ids that getComponentIdsForType returns for that name, so the query covers all of
            // them.
            if(requestInfo.getResourceType().equals(ResourceType.COMPONENT)){
                resIdParam = APMInsightDBUtil.getComponentIdsForType(applicationId, APMInsightDBUtil.getComponentNameById(applicationId, StringUtils.getAsLong(resIdParam)));
            }
            return new Object[]{dayDiffMillis, rInterval, rInterval, null, idColumnName, resIdParam, parentIdParam};
        }
        return new Object[]{dayDiffMillis, rInterval, rInterval, null, resIdParam, parentIdParam};
    }

    /**
     * Same as getQueryParamsForQueryConstructor but for database queries, with the time-window
     * tail appended.
     */
    public static Object[] getQueryParamsForDBQueries(RequestInfo requestInfo, boolean includeIdColumnName) {
        Object[] params = getQueryParamsForDBQueries(requestInfo, includeIdColumnName, 0);
        return addAdditionalParams(params, requestInfo, 0);
    }

    /**
     * Database queries carry only one id, from processParamsForApp, and no parent id, so the array
     * is one slot shorter than the general layout.
     */
    public static Object[] getQueryParamsForDBQueries(RequestInfo requestInfo, boolean includeIdColumnName, long dayDiffMillis) {
        long rInterval = requestInfo.getRenderInterval();

        Object resIdParam = processParamsForApp(requestInfo);

        if (includeIdColumnName) {
            String idColumnName = requestInfo.getPartitionContext().getDataTableType().getIdColumnName();
            return new Object[]{dayDiffMillis, rInterval, rInterval, null, idColumnName, resIdParam};
        }
        return new Object[]{dayDiffMillis, rInterval, rInterval, null, resIdParam};
    }

    /**
     * Concatenates head then tail into a new array; neither input array is modified.
     */
    public static Object[] addAdditionalParams(Object[] params, RequestInfo requestInfo, long dayDiffMillis) {
        
        Object[] tail = getQueryAdditionalParameters(requestInfo, dayDiffMillis);
        Object[] finalParams = new Object[params.length + tail.length];
        System.arraycopy(params, 0, finalParams, 0, params.length);
        System.arraycopy(tail, 0, finalParams, params.length, tail.length);
        return finalParams;
    }

    /**
     * The tail shifts the window by dayDiffMillis and passes its negation. Example: with a shift
     * of 86400000 and a window [S, E], the tail is {S+86400000, E+86400000, -86400000, r, r}; with
     * 0 it is {S, E, 0, r, r}.
     */
    public static Object[] getQueryAdditionalParameters(RequestInfo requestInfo, long dayDiffMillis) {
        Long[] time = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        return new Object[]{time[0] + dayDiffMillis, time[1] + dayDiffMillis, -(dayDiffMillis), rInterval, rInterval};
    }
    
    /**
     * Application scope appends "." and the type's short name, selecting a separate query variant;
     * every other scope returns the key unchanged.
     */
    public static String getQueryKeyForScope(String queryKey, RequestInfo requestInfo){
        if(requestInfo.getScope().equals(ResourceType.APPLICATION)){
            queryKey = queryKey + "." + ResourceType.APPLICATION.getShortName();
        }
        return queryKey;
    }
    
     /**
      * For APPLICATION or SERVERLESS scope, the resource parameter comes from
      * checkAndGetSubResourceParam(true). If that is the placeholder "#VALUE_AS_VARIABLENAME#" and
      * the current table's id column equals, ignoring case, the INS_APDEX_DATA id column, the
      * column name is returned in its place. Other scopes return the scope id as text. The null
      * checks let this run before any table type is set.
      */
     protected static String processParamsForApp(RequestInfo requestInfo) {
        
        if((requestInfo.getScope().equals(ResourceType.APPLICATION))||(requestInfo.getScope().equals(ResourceType.SERVERLESS))){
            String resIdParam = requestInfo.checkAndGetSubResourceParam(true);
            if(resIdParam.equals("#VALUE_AS_VARIABLENAME#") &&
                    requestInfo.getPartitionContext() != null && 
                    requestInfo.getPartitionContext().getDataTableType() != null){
                String idColumnName = requestInfo.getPartitionContext().getDataTableType().getIdColumnName();
                if(idColumnName !=null && idColumnName.equalsIgnoreCase(APMDataTableType.INS_APDEX_DATA.getIdColumnName())){
                    return idColumnName;
                }
            }
            return resIdParam;
        }
        else return String.valueOf(requestInfo.getScopeId());
     }

    /**
     * Appends the time-window tail to the exception head and builds with table-name index 3,
     * matching the null at index 3 of both head layouts.
     */
    public static String getExceptionQuery(String queryKey, RequestInfo requestInfo, String txnPattern) throws Exception {
        Object[] queryParams = getQueryParamsForException(requestInfo, txnPattern);
        queryParams = addAdditionalParams(queryParams, requestInfo, 0);
        return constructQuery(queryKey, queryParams, requestInfo, 3);
    }

    /**
     * A "rate" URL returns only {0, r, r, null, ids}. Other URLs add the exception id filter, an
     * HTTP flag of 1 for HTTP resources and 0 otherwise, and the transaction pattern, which
     * defaults to a CSV of 0 and -1 when empty. With no positive resource id, the filter is the
     * column name exceptionid instead of a number.
     */
    public static Object[] getQueryParamsForException(RequestInfo requestInfo, String txnPattern) {
        long rInterval = requestInfo.getRenderInterval();
        Object resIdParam = requestInfo.getResourceId() > 0 ? Long.valueOf(requestInfo.getResourceId()) : RawTableSchema.Column.exceptionid.name();
        Object ids = requestInfo.getScopeId();
        int isHttpCode = requestInfo.getResourceType().equals(ResourceType.HTTP)? 1 : 0;
        if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
             ids = requestInfo.checkAndGetSubResourceParam();
        }
        String txnPatternStr = StringUtils.isEmptyString(txnPattern) ? StringUtils.getAsCSV(new Object[]{0, -1}, false) : txnPattern;
        return requestInfo.getRequestUrl().contains("rate") ? new Object[]{0, rInterval, rInterval, null, ids} : new Object[]{0, rInterval, rInterval, null, ids, resIdParam, isHttpCode, txnPatternStr};
    }
    
    
     /**
      * Uses constructCommonQuery, which builds the same SQL as constructQuery.
      */
     public static String getErrorQuery(String queryKey, RequestInfo requestInfo ) throws Exception {
        Object[] queryParams = getQueryParamsForError(requestInfo);
        queryParams = addAdditionalParams(queryParams, requestInfo, 0);
        return constructCommonQuery(queryKey, queryParams, requestInfo, 3);
    }

    
    /**
     * The head is {0, r, r, null, ids, resource id}; APPLICATION scope replaces the scope id with
     * the sub-resource parameter.
     */
    public static Object[] getQueryParamsForError(RequestInfo requestInfo) {
        long rInterval = requestInfo.getRenderInterval();
        Object resId = requestInfo.getResourceId();
        Object ids = requestInfo.getScopeId();
        if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
             ids = requestInfo.checkAndGetSubResourceParam();
        }
        return  new Object[]{0, rInterval, rInterval, null, ids, resId};
    }
    
    
    
    
    /**
     * Reads key and value fields from each JSON object. A missing key becomes the text "null",
     * and, unlike the list version, a missing value is stored as null rather than 0.0. A repeated
     * key keeps the last value.
     */
    public static Map<String, Double> constrMap(JSONArray dataSet,  String key, String value) {
        Map<String, Double> data = new HashMap<>();
        for (Object each : dataSet) {
            JSONObject json = (JSONObject) each;
            String tempKey = String.valueOf(json.get(key));
            Double tempValue = json.get(value) == null ? null : StringUtils.getAsDouble(json.get(value));
            data.put(tempKey, tempValue);
        }
        return data;
    }
    
    /**
     * The parameter key fills the slot that holds the resource id in other layouts. The resource
     * follows it: the scope id, or the sub-resource parameter for APPLICATION scope.
     */
    public static String getParamValueQuery(RequestInfo requestInfo, Object parameterKey) throws Exception {
        long renderInterval = requestInfo.getRenderInterval();
        Object resourceId = requestInfo.getScopeId();
        if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
            resourceId = requestInfo.checkAndGetSubResourceParam();
        }
        Object[] queryParams = new Object[]{0, renderInterval, renderInterval, null, parameterKey, resourceId};
        queryParams = addAdditionalParams(queryParams, requestInfo, 0);
        return constructQuery("get.paramvalue.graphdata", queryParams, requestInfo, 3);
    }
    
    /**
     * The "appparam" table type is set before the query is built; paramType goes straight to
     * getAppParamsResultAsMap, where 1 means raw values and 2 a ratio.
     */
    public static Map<String, Double> getParamValue(RequestInfo requestInfo, int paramType) throws Exception {
        DataTableType dtType = BaseDataHelper.getDataTableType(requestInfo.getResourceType(), "appparam");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getParamValueQuery(requestInfo, requestInfo.getResourceId());
        return getAppParamsResultAsMap(query, PARAMVALUE, paramType);
    }
    
    /**
     * Reads growth records for the leak object named by the subCategoryId custom value from the
     * logs and buckets them by renderInterval * 60 * 1000, so a render interval of 5 gives buckets
     * of 300000 ms. A null query result yields an empty map.
     */
    public static Map<String, Double> getElementSizeGraphData(RequestInfo requestInfo) throws Exception{
        long renderInterval = requestInfo.getRenderInterval();
        Long memleakId = StringUtils.getAsLong(requestInfo.getCustom("subCategoryId"));
        Object[] queryParams = new Object[]{"s247apmleakobjgrowth", requestInfo.getApplicationId(), APMInsightConstants.APM_APPLOG_KEYS.objectid.name() + "=" + memleakId};
        String query = SQLQueryAPI.getSQLString("logs.get.memleak.obj.info.by.id", queryParams);
        JSONArray queryResult = ApplogsQueryAPI.executeMemoryLeakQuery("s247apmleakobjgrowth", query, requestInfo.getTimePair(), "ASC", 50);
        if(queryResult != null){
            return loadLogDataToHashMapForTimeSeries(queryResult, (renderInterval * 60 * 1000));
        }
        else {
            return new HashMap<>();
        }
    }

    /**
     * Charts counts per exception id for up to ten series plus an overall series, writing display
     * names into exceptionNames in the same order as the returned list. Names follow HashMap
     * iteration order, not the order of distinctExceptions. The merged series, if any, comes after
     * the individual ones, and the series from getExceptionCountData is last, so exceptionNames
     * needs room for the number of series plus one.
     */
    public static List<Map<String, Double>> getExceptionVsCountGraphData(RequestInfo requestInfo, String[] exceptionNames, List<Object[]> distinctExceptions) throws Exception{
        List<Map<String, Double>> result = new ArrayList<>();
        List<String> exceptionIdList = new ArrayList<>();
        for(Object[] exceptionData : distinctExceptions){
            exceptionIdList.add(String.valueOf(exceptionData[0]));
        }
        // Example: with 12 ids, the CSV of ids 10 to 12 is built from subList before the insert
        // and placed at index 9, and the list is then cut to 10 entries: nine single ids and one
        // comma-joined entry.
        if(exceptionIdList.size() > 10){
            exceptionIdList.add(9, StringUtils.getAsCSV(exceptionIdList.subList(9, exceptionIdList.size()), false));//remaining ids are merged into one "others" entry
            exceptionIdList = exceptionIdList.subList(0, 10);
        }
        Map<String,String> exceptionIdVsObj = ResourceType.EXCEPTION.getMetaInfoMap(requestInfo.getApplicationId());
        PartitionContext context = requestInfo.getPartitionContext();
        // ERRORS_RAW is set on the request's own context before the constructor is built from it;
        // getExceptionCountData later sets its own table type on the same context.
        context.setDataTableType(APMDataTableType.ERRORS_RAW);
        Long[] timePair = requestInfo.getTimePair();
        long renderInterval = requestInfo.getRenderInterval();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, timePair);
        Object resourceId = requestInfo.getScope().equals(ResourceType.APPLICATION) ? requestInfo.checkAndGetSubResourceParam() : requestInfo.getScopeId();
        // The id CSV, including the merged entry's ids, filters the query; the 0 after it is the
        // flag that getErrorVsCountGraphData sets to 1.
        String query = qC.constructQuery("get.exc.count.graphdata.byexcid", context, new Object[] {0, renderInterval, renderInterval, null, resourceId, StringUtils.getAsCSV(exceptionIdList, false), 0, timePair[0], timePair[1], 0, renderInterval, renderInterval});
        ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        // Rows whose id is not in the list go to its last entry, which is the merged entry when
        // more than ten ids were given.
        Map<String, Map<String, Double>> timeSeriesMap = loadDataSetToHashMapForTimeSeriesForExceptions(dataSet, exceptionIdList);
        Iterator itr = timeSeriesMap.entrySet().iterator(); 
        Map<String, Double> othersTimeSeries = new HashMap<>();
        int index = 0;
        while (itr.hasNext()) 
        { 
            Map.Entry<String, Map<String, Double>> timeSeriesEntry = (Map.Entry)itr.next(); 
            String excId = timeSeriesEntry.getKey();
            if(excId.contains(",")){//the merged "others" entry
                othersTimeSeries = timeSeriesEntry.getValue();
                continue;
            }
            // Each id's display name comes from the application's exception metadata, read as an
            // ExceptionInfo from its JSON.
            ExceptionInfo excInfo = (ExceptionInfo) JSONConverter.getDataAsObject(exceptionIdVsObj.get(excId), ExceptionInfo.class);
            exceptionNames[index++] = excInfo.getExceptionName();
            result.add(timeSeriesEntry.getValue());
        }
        if(othersTimeSeries.isEmpty() == false){
            exceptionNames[index++] = I18NHandlerApi.getString("apminsight.others");
            result.add(othersTimeSeries);
        }
        exceptionNames[index] = I18NHandlerApi.getString("apminsight.all");
        result.add(getExceptionCountData(requestInfo, null));
        return result;
    }
    
    /**
     * Builds per-code series from log rows, with names taken from the map keys; codes not in
     * errorCodes are credited to its last entry. The final series is the total from a second log
     * query, and distinctErrorCodes needs one slot per key plus one for the overall label.
     */
    public static List<Map<String, Double>> getErrorCountGraphData(RequestInfo requestInfo, String[] distinctErrorCodes, List errorCodes, Object[] queryParams) throws Exception{
        List<Map<String, Double>> result = new ArrayList<>();
        String query = SQLQueryAPI.getSQLString("logs.get.error.code.list", queryParams);
        ArrayList<Object[]> allErrorCodes = ApplogsQueryAPI.getErrorCodeCountList(query,requestInfo.getTimePair(),false);
        Map<String, Map<String, Double>> timeSeriesMap = loadDataSetToHashMapForTimeSeriesForExceptions(allErrorCodes, errorCodes);
        Iterator itr = timeSeriesMap.entrySet().iterator();
        int index = 0;
        while (itr.hasNext())
        {
            Map.Entry<String, Map<String, Double>> timeSeriesEntry = (Map.Entry)itr.next();
            distinctErrorCodes[index++] = timeSeriesEntry.getKey();
            result.add(timeSeriesEntry.getValue());
        }
        distinctErrorCodes[index] = I18NHandlerApi.getString("apminsight.all");
        query = SQLQueryAPI.getSQLString("logs.get.total.error.code.count", queryParams);
        // The total query returns rows of (time, count), which loadDataSetToHashMapForTimeSeries
        // maps directly; EXCEPTION only labels the log line.
        List<Object[]> totalerroCount = ApplogsQueryAPI.getErrorCodeCountList(query,requestInfo.getTimePair(),true);
        Map<String, Double> formatedTotalErrorData = loadDataSetToHashMapForTimeSeries(totalerroCount, EXCEPTION);
        result.add(formatedTotalErrorData);
        return result;
    }


    
    /**
     * Same flow as getExceptionVsCountGraphData for error codes, with names being the codes
     * themselves and no metadata lookup.
     */
    public static List<Map<String, Double>> getErrorVsCountGraphData(RequestInfo requestInfo, String[] errorCodes, List<Object[]> distinctErrors) throws Exception{
        List<Map<String, Double>> result = new ArrayList<>();
        List<String> errorCodeList = new ArrayList<>();
        for(Object[] errorData : distinctErrors){
            errorCodeList.add(String.valueOf(errorData[0]));
        }
        // Here the merge starts with more than nine codes. Example: 12 codes become the first nine
        // plus one comma-joined entry of codes 10 to 12.
        if(errorCodeList.size() > 9){
            errorCodeList.add(9, StringUtils.getAsCSV(errorCodeList.subList(9, errorCodeList.size()), false));//remaining codes are merged into one "others" entry
            errorCodeList = errorCodeList.subList(0, 10);
        }
        PartitionContext context = requestInfo.getPartitionContext();
        context.setDataTableType(APMDataTableType.ERRORS_RAW);
        Long[] timePair = requestInfo.getTimePair();
        long renderInterval = requestInfo.getRenderInterval();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, timePair);
        Object resourceId = requestInfo.getScope().equals(ResourceType.APPLICATION) ? requestInfo.checkAndGetSubResourceParam() : requestInfo.getScopeId();
        // Same query key as the exception variant, with the flag after the code list set to 1.
        String query = qC.constructQuery("get.exc.count.graphdata.byexcid", context, new Object[] {0, renderInterval, renderInterval, null, resourceId, StringUtils.getAsCSV(errorCodeList, false), 1, timePair[0], timePair[1], 0, renderInterval, renderInterval});
        ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        Map<String, Map<String, Double>> timeSeriesMap = loadDataSetToHashMapForTimeSeriesForExceptions(dataSet, errorCodeList);
        Iterator itr = timeSeriesMap.entrySet().iterator(); 
        Map<String, Double> othersTimeSeries = new HashMap<>();
        int index = 0;
        while (itr.hasNext()) 
        { 
            Map.Entry<String, Map<String, Double>> timeSeriesEntry = (Map.Entry)itr.next(); 
            if(timeSeriesEntry.getKey().contains(",")){//the merged "others" entry
                othersTimeSeries = timeSeriesEntry.getValue();
                continue;
            }
            errorCodes[index++] = timeSeriesEntry.getKey();
            result.add(timeSeriesEntry.getValue());
        }
        if(othersTimeSeries.isEmpty() == false){
            errorCodes[index++] = I18NHandlerApi.getString("apminsight.others");
            result.add(othersTimeSeries);
        }
        errorCodes[index] = I18NHandlerApi.getString("apminsight.all");
        result.add(getExceptionCountData(requestInfo, null));
        return result;
    }
    
    /**
     * Returns raw component-detail rows for the given instance ids over the request window, with a
     * fixed interval of 60 instead of the request's render interval; the null at index 2 matches
     * table-name index 2.
     */
    public static ArrayList<Object[]> getComponentsDetailsByIdandTime(RequestInfo requestInfo, String instanceIds) throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        PartitionContext cxt = clonedReqInfo.getPartitionContext();
        long applicationId = cxt.getApplicationId();
        DataTableType dataTableType = APMDataTableType.COMPONENTDETAILS_DATA;
        cxt.setDataTableType(dataTableType);

        Long[] timeWindow = requestInfo.getTimePair();
        long rInterval = 60l;

        Object[] queryParams = new Object[]{rInterval, rInterval, null, instanceIds ,timeWindow[0], timeWindow[1], rInterval, rInterval};

        String lookupInfo = cxt.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, new Long[]{timeWindow[0], timeWindow[1]});
        String queryString = "get.componentdetails.byidandtime";
        String query = qC.constructQuery(queryString, cxt, queryParams, 2);
        APMInsightLogger.getLogger().log(Level.SEVERE,"Query to be executed :: {0}",new Object[]{query});
        return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        
    }
    
    /**
     * Reads a transaction group's metrics from the logs and routes them by the custom "name"
     * value: response_throughput gives a throughput chart, group_throughput a bytes in/out chart,
     * and anything else average response time with throughput. The query key comes from the custom
     * "qs" value, and BGT group requests pass "BG_TRANSACTION" instead of "TRANSACTIONS". A null
     * or empty log result returns an empty object.
     */
    public static JSONObject getTxnGroupMetricsForGraphPlot(RequestInfo requestInfo) throws Exception {
        Long txnGroupId = APMInsightDBUtil.getKeyTxnMonIdForTxnId(requestInfo.getResourceId(), requestInfo.getApplicationId());
        TimeWindow tw = requestInfo.getTimeWindow();
        String queryName =  String.valueOf(requestInfo.getCustom("qs"));
        Object[] queryParams = new Object[]{"s247metricsapmdata", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), txnGroupId, requestInfo.getResourceType().name().equals(ResourceType.BGT_GROUP_TRANSACTION.name()) ? "BG_TRANSACTION" : "TRANSACTIONS",tw.getRenderString()};
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        JSONArray metricsDataList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        if(metricsDataList != null && !metricsDataList.isEmpty()) {
            String graphType = String.valueOf(requestInfo.getCustom(APMInsightAPIConstants.COMMON_DATA_KEYS.name.name()));
            if(graphType.equals(APMInsightAPIConstants.GROUP_DATA_KEYS.response_throughput.name())) {
                return processTxnGroupRespThroughputJson(requestInfo,metricsDataList);
            }
            else if(graphType.equals(APMInsightAPIConstants.GROUP_DATA_KEYS.group_throughput.name())) {
                return processTxnGroupDataThroughputJson(requestInfo,metricsDataList);
            }
            else{
                return processTxnGroupRtAndThroughputJson(requestInfo,metricsDataList);
            }
        }
        return new JSONObject();
    }
    
    /**
     * Builds a split-up chart for a transaction group from exception log rows, one row per
     * exception id as [label, summed count, id]. For EXCEPTION the label is the exception name
     * from the metadata; for other types, including ERROR, it is the id itself. The flag passed to
     * the query is 1 only for ERROR. Empty input returns an empty object.
     */
    public static JSONObject getTxnGroupExceptionAndErrorSplitupGraph(RequestInfo requestInfo, ResourceType resourceType) throws Exception{
        JSONObject finalResult = new JSONObject();
        Long txnGroupId = APMInsightDBUtil.getKeyTxnMonIdForTxnId(requestInfo.getResourceId(), requestInfo.getApplicationId());
        Map configData = resourceType.getMetaInfoMap(requestInfo.getApplicationId());
        Object[] queryParams = new Object[]{"s247apmexceptions", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), txnGroupId, resourceType.equals(ResourceType.ERROR) ? 1 : 0};
        String query = SQLQueryAPI.getSQLString("logs.get.txngroup.exception.error.splitup.chart.data", queryParams);
        JSONArray txnGroupExceptionSplitupData = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        JSONArray result = new JSONArray();
        if(txnGroupExceptionSplitupData != null && !txnGroupExceptionSplitupData.isEmpty()){
            for(Object eachArrData : txnGroupExceptionSplitupData){
                JSONObject jsonObj = (JSONObject) eachArrData;
                ArrayList<Object> arr = new ArrayList<>();
                Long excId = StringUtils.getAsLong(jsonObj.get("exceptionid"));
                if(resourceType.equals(ResourceType.EXCEPTION)){
                    ExceptionInfo excInfo = (ExceptionInfo) ResourceType.EXCEPTION.getMetaInfo(configData, excId, requestInfo.getApplicationId());
                    arr.add(excInfo.getExceptionName());
                }
                else {
                    arr.add(excId);
                }
                arr.add(StringUtils.getAsLong(jsonObj.get("sum(exceptioncount)")));
                arr.add(excId);
                result.add(arr);
            }
            if(result.size() == 0){
                   return finalResult;
            }
            JSONObject obj = new JSONObject();
            obj.put(GraphType.SPILITUP.name().toLowerCase() + "graph", ApplogsQueryAPI.processRespData(Arrays.asList(new String[]{"txn"}), result));
            finalResult.put("0", obj);
            finalResult.put("legends", Arrays.asList(GraphType.SPILITUP.getLegendName()));
            finalResult.put("units", Arrays.asList(GraphType.SPILITUP.getUnits()));  
        }
        return finalResult;
    }
    
    /**
     * Each point is (requests + errors) divided by the render interval and rounded, with missing
     * sums counted as 0.0. Example: 500 requests and 100 errors with an interval of 5 give 120.0.
     */
    public static JSONObject processTxnGroupRespThroughputJson(RequestInfo requestInfo,JSONArray traceJsonList) {
        JSONObject result = new JSONObject();
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        ArrayList<Object> chart = new ArrayList<>();
        for (Object eachData : traceJsonList) {
            JSONObject eachTrace = (JSONObject) eachData;
            String collectionTime = local.format(StringUtils.getAsLong(eachTrace.get("timehisto_raw")));
            ArrayList<Object> resultValue = new ArrayList<>();
            resultValue.add(collectionTime);
            resultValue.add(StringUtils.roundOff((StringUtils.getAsDouble(eachTrace.get("sum(requestcount)"), 0.0) + (StringUtils.getAsDouble(eachTrace.get("sum(errorcount)"), 0.0))) / requestInfo.getRenderInterval()));
            chart.add(resultValue);
        }
        if(chart.size() == 0) {
            return result;
        }
        JSONObject obj = new JSONObject();
        List<String> dataList = Arrays.asList(new String[]{GraphType.DBTHROUGHPUT.getLegendName()});
        obj.put(GraphType.DBTHROUGHPUT.getLegendName().toLowerCase() + "graph", ApplogsQueryAPI.processRespData(dataList, chart));
        result.put("0", obj);
        result.put("legends", dataList );
        result.put("units", Arrays.asList(GraphType.DBTHROUGHPUT.getUnits()));
        return result;
    }
    
    /**
     * Bytes in and bytes out are each divided by the render interval, so every point has two
     * values in the same order as the literal legends.
     */
    public static JSONObject processTxnGroupDataThroughputJson(RequestInfo requestInfo,JSONArray traceJsonList) {
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        JSONObject result = new JSONObject();
        ArrayList<Object> chart = new ArrayList<>();
        for (Object eachData : traceJsonList) {
            JSONObject eachTrace = (JSONObject) eachData;
            String collectionTime = local.format(StringUtils.getAsLong(eachTrace.get("timehisto_raw")));
            ArrayList<Object> resultValue = new ArrayList<>();
            resultValue.add(collectionTime);
            resultValue.add(StringUtils.roundOff(StringUtils.getAsDouble(eachTrace.get("sum(bytesin)"), 0.0) / requestInfo.getRenderInterval()));
            resultValue.add(StringUtils.roundOff(StringUtils.getAsDouble(eachTrace.get("sum(bytesout)"), 0.0) / requestInfo.getRenderInterval()));
            chart.add(resultValue);
        }
        if (chart.size() == 0) {
            return result;
        }
        JSONObject obj = new JSONObject();
        List<String> legends = new ArrayList();
        legends.add("Bytes In");
        legends.add("Bytes Out");
        obj.put(GraphType.DATATHROUGHPUT.getLegendName().toLowerCase() + "graph", ApplogsQueryAPI.processRespData(legends, chart));
        result.put("0", obj);
        result.put("legends", legends);
        result.put("units", Arrays.asList(GraphType.DATATHROUGHPUT.getUnits()));
        return result;
    }
    
    /**
     * Average response time divides summed response time by request count only, giving 0 when
     * there are no requests. Throughput divides requests plus errors by the render interval in
     * long arithmetic. Example: 10 requests, 2 errors, a response-time sum of 1500 and an interval
     * of 5 give 150.0 and 12 / 5 = 2. The units list matches the two legends in order.
     */
    public static JSONObject processTxnGroupRtAndThroughputJson(RequestInfo requestInfo, JSONArray traceJsonList) {
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        JSONObject result = new JSONObject();
        ArrayList<String> comp = new ArrayList<>();
        comp.add("Avg. Response Time");
        comp.add("Throughput");
        ArrayList<Object> chart = new ArrayList<>();

        for (Object eachData : traceJsonList) {
            JSONObject eachTrace = (JSONObject) eachData;
            String collectionTime = local.format(new BigDecimal(eachTrace.get("timehisto_raw").toString()).longValue());
            ArrayList<Object> compValue = new ArrayList<>();
            compValue.add(collectionTime);
            long totalCount = StringUtils.getAsLong(eachTrace.get("sum(requestcount)"), 0l) + StringUtils.getAsLong(eachTrace.get("sum(errorcount)"), 0l);
            double avgresponsetime = StringUtils.getAsLong(eachTrace.get("sum(requestcount)"), 0l) == 0 ? 0 : (StringUtils.getAsDouble(eachTrace.get("sum(responsetime)"), 0.0) / StringUtils.getAsLong(eachTrace.get("sum(requestcount)"), 0l));
            compValue.add(avgresponsetime);
            compValue.add(totalCount / requestInfo.getRenderInterval());
            chart.add(compValue);
        }
        if(chart.size() == 0) {
            return result;
        }
        JSONObject data = ApplogsQueryAPI.processRespData(comp, chart);
        JSONObject obj = new JSONObject();
        obj.put("avgresponsetimethroughputgraph", data);
        result.put("0", obj);
        result.put("legends", comp);
        result.put("units", Arrays.asList(new String[]{"ms", "rpm"}));
        return result;
    }
    
    /**
     * Builds a per-transaction exception split-up from logs. An exception name filter, escaped for
     * the log query, takes precedence; otherwise an HTTP URL whose resource id is an error code
     * filters on that code. Names containing "//" are cut from the second slash, so "GET//api" is
     * charted as "/api", while the "txnList" field of the output keeps the full names.
     */
    public static JSONObject getTxnExcepSplitup(RequestInfo requestInfo,String expName) throws Exception{
        String queryName = "logs.get.all.traces.excep.errtxn.splitup";
        String condition = "";
        if(!(StringUtils.isEmptyString(expName))) {
            condition = "and exceptionname CONTAINS " + "\"" + escapeLogQueryValue(expName) + "\"";
        }
        else if (requestInfo.getRequestUrl().contains("http") && TracesDataHelper.isErrorCode(String.valueOf(requestInfo.getResourceId()))) {
               condition = "and exceptionname CONTAINS " + "\"" + requestInfo.getResourceId() +"\"";
            }
        Object[] queryParams = new Object[]{"s247apmexceptions",ApplogsQueryAPI.constructResourceIdCheck(requestInfo), requestInfo.getRequestUrl().contains("http") ? 1 : 0,condition};
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        JSONArray result = new JSONArray();
        JSONArray txnList = new JSONArray();
        JSONArray txnNameList = new JSONArray();
  
        for(Object eachArrData : traceList){
            JSONObject jsonObj = (JSONObject) eachArrData;
            ArrayList<Object> arr = new ArrayList<>();
            String transactionName = String.valueOf(jsonObj.get(APMInsightConstants.APM_APPLOG_KEYS.transactionname.name()));
            txnList.add(transactionName);
            txnNameList.add(transactionName);
            if(transactionName.contains("//")){
                arr.add(transactionName.substring(transactionName.indexOf("//")+1));
            }else{
                arr.add(transactionName);
            }              
            arr.add(StringUtils.getAsDouble(jsonObj.get("sum(exceptioncount)")));
            result.add(arr);
        }
        JSONObject finalResult = new JSONObject();
        if(result.size() == 0) {
            return finalResult;
        }
        List<String> legends = Arrays.asList(new String[]{GraphType.SPILITUP.getLegendName()});
        JSONObject data = ApplogsQueryAPI.processRespData(legends, result);
        data.put("txnList", txnNameList);
        JSONObject obj = new JSONObject();
        obj.put(GraphType.SPILITUP.name().toLowerCase() + "graph", data);
        finalResult.put("0", obj);
        finalResult.put("legends", Arrays.asList(GraphType.SPILITUP.getLegendName()));
        finalResult.put("units", Arrays.asList(GraphType.SPILITUP.getUnits()));
        return finalResult;
    }
    
   /**
    * Filter precedence: when bttn is true, the transaction name is matched and an exception name
    * may be added; otherwise a non-empty txnName is matched against exception names; otherwise an
    * HTTP URL whose resource id is an error code filters on that code. The condition comes before
    * the HTTP flag here, the reverse of getTxnExcepSplitup.
    */
   public static JSONObject getErrorCount(RequestInfo requestInfo, Boolean bttn,String txnName,String expName)throws Exception{
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        String queryName = "logs.get.all.error.exc.cnt";
        String condition = "";
        if(StringUtils.getAsBoolean(bttn)){
         condition = "and transactionname CONTAINS " + "\"" + escapeLogQueryValue(txnName) +"\"";
         if (!StringUtils.isEmptyString(expName)) {
             condition += " and exceptionname CONTAINS " + "\"" + escapeLogQueryValue(expName) +"\"";
            }
         }else if (!(StringUtils.isEmptyString(txnName))) {
                  condition = "and exceptionname CONTAINS " + "\"" + escapeLogQueryValue(txnName) +"\"";
             }
          else if (requestInfo.getRequestUrl().contains("http") && TracesDataHelper.isErrorCode(String.valueOf(requestInfo.getResourceId()))) {
               condition = "and exceptionname CONTAINS " + "\"" + requestInfo.getResourceId() +"\"";
            }
        Object[] queryParams = new Object[]{"s247apmexceptions",ApplogsQueryAPI.constructResourceIdCheck(requestInfo), condition,requestInfo.getRequestUrl().contains("http") ? 1 : 0};
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        JSONArray overAllCnt = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        JSONArray chartObj = new JSONArray();
        for(Object jsonObj : overAllCnt){
            JSONObject eachValue = (JSONObject)jsonObj;
            JSONArray array = new JSONArray();
            array.add(local.format(StringUtils.getAsLong(eachValue.get("timehisto_raw"))));
            array.add(eachValue.get("sum(exceptioncount)"));
            chartObj.add(array);
        }
        JSONObject result = new JSONObject();
        if(chartObj.size() == 0) {
            return result;
    }
        List<String> legends = Arrays.asList(new String[]{GraphType.COLLECTIONCOUNT.getLegendName()});
        JSONObject obj = new JSONObject();
        obj.put(GraphType.COLLECTIONCOUNT.name().toLowerCase() + "graph", ApplogsQueryAPI.processRespData(legends, chartObj));
        result.put("0", obj);
        result.put("legends", legends);
        result.put("units", Arrays.asList(""));
        return result;
    }
    
    /**
     * Pairs each error-count bucket with the overall-count bucket at the same position, so both
     * queries must return buckets in the same order and the overall list must be at least as long.
     * Buckets with a zero time or a zero total are skipped, avoiding division by zero. The
     * percentage uses long division before Math.round, so 3 errors out of 7 give 300 / 7 = 42.
     */
    public static JSONObject getErrorRateFromLogs(RequestInfo requestInfo) throws Exception{
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        Object[] queryParams = new Object[]{"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), ""};

        String query = SQLQueryAPI.getSQLString("logs.get.all.errorcnt.rate", queryParams);
        JSONArray errorCnt = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        query = SQLQueryAPI.getSQLString("logs.get.all.count", queryParams);
        JSONArray overAllCnt = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        JSONArray finalResult = new JSONArray();
        int index = 0;
        for(Object eachArrData : errorCnt){
            JSONObject jsonObj = (JSONObject) eachArrData;
            JSONObject overAllObj = (JSONObject) overAllCnt.get(index);
            if(StringUtils.getAsLong(jsonObj.get("timehisto_raw")) > 0 && StringUtils.getAsLong(overAllObj.get("count")) > 0) {
                JSONArray result = new JSONArray();
                result.add(local.format(StringUtils.getAsLong(jsonObj.get("timehisto_raw"))));
                result.add(Math.round((100* StringUtils.getAsLong(jsonObj.get("count"))) / StringUtils.getAsLong(overAllObj.get("count"))));
                finalResult.add(result);
            }
            index++;
        }
        JSONObject result = new JSONObject();
        if(finalResult.size() == 0){
             return result;
        }
        List<String> legends = Arrays.asList(new String[]{GraphType.RATE.getLegendName()});
        JSONObject obj = new JSONObject();
        obj.put(GraphType.RATE.getLegendName().toLowerCase() + "graph", ApplogsQueryAPI.processRespData(legends, finalResult));
        result.put("0", obj);
        result.put("legends", Arrays.asList(GraphType.RATE.getLegendName()));
        result.put("units", Arrays.asList(GraphType.RATE.getUnits()));
        return result;
    }

    /**
     * The optional filter matches txnName, escaped, against the given field; rows become
     * [exception name, summed count].
     */
    public static JSONObject getExcepSplitup(RequestInfo requestInfo, String txnName,String field) throws Exception{
        String condition  = !StringUtils.isEmptyString(txnName) ? "and " + field +" CONTAINS " + "\"" + escapeLogQueryValue(txnName) +"\"" : "";
        Object[] queryParams = new Object[]{"s247apmexceptions",ApplogsQueryAPI.constructResourceIdCheck(requestInfo), condition};
        String query = SQLQueryAPI.getSQLString("logs.get.all.excep.splitup", queryParams);
        JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        JSONArray result = new JSONArray();
        for(Object eachArrData : traceList){
            JSONObject jsonObj = (JSONObject) eachArrData;
            ArrayList<Object> arr = new ArrayList<>();
            arr.add(jsonObj.get("exceptionname"));
            arr.add(StringUtils.getAsDouble(jsonObj.get("sum(exceptioncount)")));
            result.add(arr);
        }
        JSONObject finalResult = new JSONObject();
        if(result.size() == 0) {
            return finalResult;
        }
        JSONObject obj = new JSONObject();
        obj.put(GraphType.SPILITUP.name().toLowerCase() + "graph", ApplogsQueryAPI.processRespData(Arrays.asList(new String[]{"txn"}), result));
        finalResult.put("0", obj);
        finalResult.put("legends", Arrays.asList(GraphType.SPILITUP.getLegendName()));
        finalResult.put("units", Arrays.asList(GraphType.SPILITUP.getUnits()));
        return finalResult;
    }
    
    /**
     * Reads the application's apdex threshold and passes it multiplied by 1000 twice, then four
     * times that value twice, so a threshold of 0.5 gives 500, 500, 2000, 2000. Buckets are
     * requested in DESC order and turned into scores by processApdexResult.
     */
    public static ArrayList<Object> getApdexFromLogs(RequestInfo requestInfo) throws Exception {
        
        AgentConfigInfo agentConfInfo = APMInsightDBUtil.getAgentConfigForApplicationId(requestInfo.getApplicationId());
        
        Object[] apdexQueryParams = new Object[] {"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), 
                StringUtils.getAsLong(agentConfInfo.getApdexThreshold() * 1000), StringUtils.getAsLong(agentConfInfo.getApdexThreshold() * 1000),
                StringUtils.getAsLong((agentConfInfo.getApdexThreshold() * 4) * 1000), StringUtils.getAsLong((agentConfInfo.getApdexThreshold() * 4) * 1000)}; 
        String apdexQuery = SQLQueryAPI.getSQLString("logs.get.graph.apdex.by.resid",apdexQueryParams);
        
        JSONArray apdexGraphData = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", apdexQuery);
        
        return processApdexResult(apdexGraphData);
    }
    
    /**
     * Only buckets whose Value(s) array has exactly three entries are charted, read in order as
     * satisfied, tolerated and frustrated counts. The score is (satisfied + 0.5 * tolerated) /
     * total, so 80, 10 and 10 give 0.85, and a zero total gives 0.0. The output keeps the input
     * order.
     */
    private static ArrayList<Object> processApdexResult(JSONArray apdexArrayData){
        ArrayList<Object> chart = new ArrayList<>();
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        for(Object apdexDataObj : apdexArrayData){
            ArrayList<Object> apdexDataResult = new ArrayList<>();
            JSONObject apdexData =  (JSONObject) apdexDataObj;
            if(apdexData.containsKey("Value(s)")){
                JSONArray apdexValues = (JSONArray)apdexData.get("Value(s)");
                if(apdexValues != null && apdexValues.size() == 3){
                    double satisfiedCount = StringUtils.getAsLong(((JSONObject)apdexValues.get(0)).get("count"));
                    double toleratedCount = StringUtils.getAsLong(((JSONObject)apdexValues.get(1)).get("count"));
                    double frustratedCount = StringUtils.getAsLong(((JSONObject)apdexValues.get(2)).get("count"));
                    double totalCount =  satisfiedCount + toleratedCount + frustratedCount;
                    double apdexScore = totalCount > 0.0 ? (satisfiedCount + 0.5 * toleratedCount) / totalCount : 0.0;

                    apdexDataResult.add(local.format(StringUtils.getAsLong(apdexData.get("timehisto_raw"))));
                    apdexDataResult.add(StringUtils.roundOff(apdexScore));
                    chart.add(apdexDataResult);
                }
            }
        }
        return chart;
    }
    
    /**
     * A true isBgn custom value selects "bckgrnd", anything else "http". field and txnName go into
     * the query as given, and rows become [type, sum(excl)].
     */
    public static JSONObject getComponentSplitup(RequestInfo requestInfo, String txnName,String field) throws Exception{
        Object[] queryParams = new Object[]{"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), field, txnName, StringUtils.getAsBoolean(requestInfo.getCustom("isBgn")) ? "bckgrnd" : "http"};
        String query = SQLQueryAPI.getSQLString("logs.get.all.component.splitup", queryParams);
        JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        JSONArray result = new JSONArray();
        for(Object eachArrData : traceList){
            JSONObject jsonObj = (JSONObject) eachArrData;
            ArrayList<Object> arr = new ArrayList<>();
            arr.add(jsonObj.get("type"));
            arr.add(StringUtils.getAsDouble(jsonObj.get("sum(excl)")));
            result.add(arr);
        }
        JSONObject finalResult = new JSONObject();
        if(result.size() == 0) {
            return finalResult;
        }
        JSONObject obj = new JSONObject();
        obj.put(GraphType.SPILITUP.name().toLowerCase() + "graph", ApplogsQueryAPI.processRespData(Arrays.asList(new String[]{"txn"}), result));
        finalResult.put("0", obj);
        finalResult.put("legends", Arrays.asList(GraphType.SPILITUP.getLegendName()));
        finalResult.put("units", Arrays.asList(GraphType.SPILITUP.getUnits()));
        return finalResult;
    }
    
    /**
     * Rows become [exception name, count]; field and txnName are passed to the query as given.
     */
    public static JSONObject getErrorSplitup(RequestInfo requestInfo, String txnName,String field) throws Exception{
        Object[] queryParams = new Object[]{"s247apmexceptions",ApplogsQueryAPI.constructResourceIdCheck(requestInfo), field, txnName};
        String query = SQLQueryAPI.getSQLString("logs.get.all.traces.error.splitup", queryParams);
        JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        JSONArray result = new JSONArray();
        for(Object eachArrData : traceList){
            JSONObject jsonObj = (JSONObject) eachArrData;
            ArrayList<Object> arr = new ArrayList<>();
            arr.add(jsonObj.get("exceptionname"));
            arr.add(StringUtils.getAsLong(jsonObj.get("count")));
            result.add(arr);
        }
        JSONObject finalResult = new JSONObject();
        if(result.size() == 0) {
            return finalResult;
        }
        JSONObject obj = new JSONObject();
        obj.put(GraphType.SPILITUP.name().toLowerCase() + "graph", ApplogsQueryAPI.processRespData(Arrays.asList(new String[]{"txn"}), result));
        finalResult.put("0", obj);
        finalResult.put("legends", Arrays.asList(GraphType.SPILITUP.getLegendName()));
        finalResult.put("units", Arrays.asList(GraphType.SPILITUP.getUnits()));
        return finalResult;
    }
    
    /**
     * Charts avg(dur) per time bucket for the named database operation.
     */
    public static JSONObject getDBAvgRtGraph(RequestInfo requestInfo, String name) throws Exception {

        JSONObject result = new JSONObject();
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        Object[] queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), name};
        String query = SQLQueryAPI.getSQLString("logs.get.all.db.avgrt.graph", queryParams);
        JSONArray overAllCnt = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        JSONArray chartObj = new JSONArray();
        for(Object jsonObj : overAllCnt){
            JSONObject eachValue = (JSONObject)jsonObj;
            JSONArray array = new JSONArray();
            array.add(local.format(StringUtils.getAsLong(eachValue.get("timehisto_raw"))));
            array.add(StringUtils.getAsDouble(eachValue.get("avg(dur)")));
            chartObj.add(array);
        }
        if(chartObj.size() == 0) {
            return result;
    }
        List<String> legends = Arrays.asList(new String[]{GraphType.RESPONSETIME.getLegendName()});
        JSONObject obj = new JSONObject();
        obj.put(GraphType.RESPONSETIME.getLegendName().toLowerCase() + "graph", ApplogsQueryAPI.processRespData(legends, chartObj));
        result.put("0", obj);
        result.put("legends", legends);
        result.put("units", Arrays.asList(GraphType.RESPONSETIME.getUnits()));
        return result;
   }
    
    /**
     * Delegates to AlltracesApplogQueryAPI with the interval from GraphsAPI.getrinterval.
     */
    public static JSONObject getDBThroughputGraph(RequestInfo requestInfo, String dbOpnName) throws Exception{
        Object[] queryParams = new Object[]{"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), dbOpnName};
        String query = SQLQueryAPI.getSQLString("logs.get.all.traces.db.throughput", queryParams);
        JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        return AlltracesApplogQueryAPI.processAllTracesRespThroughputJson(traceList, GraphsAPI.getrinterval(requestInfo));
    }

    /**
     * Builds one row per time bucket: the time, then one count column per exception name in
     * first-seen order across buckets (at most ten names), then a final column filled from
     * getAllCount. Rows start at the width seen so far and grow when a new name appears, so
     * earlier rows can be shorter; the padding step later evens out the rows whose time is in the
     * getAllCount map.
     */
    public static JSONObject getExcepCount(RequestInfo requestInfo, String txnName)throws Exception{
        JSONObject result = new JSONObject();
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        String condition = ApplogsQueryAPI.constructResourceIdCheck(requestInfo);
        if (txnName != null && !txnName.isEmpty()) {
             condition += " and transactionname CONTAINS " + "\"" + escapeLogQueryValue(txnName) +"\"";
            }
        Object[] queryParams = new Object[]{"s247apmexceptions", condition, requestInfo.getRequestUrl().contains("http") ? 1 : 0};
        String query = SQLQueryAPI.getSQLString("logs.get.all.error.excep.graph", queryParams);
        JSONArray overAllCnt = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        if(overAllCnt == null || overAllCnt.size() ==0){
            return result;
        }
        JSONArray chartObj = new JSONArray();
        List<String> list = new ArrayList<>();
        int maxLength = 0;
        int cntIndex = 0;
        for(Object jsonObj : overAllCnt){
            JSONObject eachValue = (JSONObject)jsonObj;
            JSONArray values = (JSONArray)eachValue.get("Value(s)");
            if(values!=null && values.size() > 0)
            {
                // The starting width is the bucket's value count plus one for the time, capped at
                // 6, and never below the widest row so far.
                maxLength = Math.max(Math.min(6, values.size() + 1) , maxLength);
                // The row starts as all zeros, so a name missing from this bucket charts as 0
                // rather than null.
                List<Object> excepData = new ArrayList<>(Collections.nCopies(maxLength, 0));
                int index = 0;//first element will be samptime;
                excepData.set(index, local.format(StringUtils.getAsLong(eachValue.get("timehisto_raw"))));
                for(Object data : values){
                    JSONObject val = (JSONObject)data;
                    String field = String.valueOf(val.get(APMInsightConstants.APM_APPLOG_KEYS.exceptionname.name()));
                    // Example: a first bucket with names A and B gives [t, a, b] and width 3. A
                    // next bucket with one new name C starts as [t, 0, 0], reaches list size 3,
                    // gains one zero and becomes [t, 0, 0, c] with width 4.
                    if(!list.contains(field)){
                        // When ten names are listed, meeting an eleventh stops processing the rest
                        // of this bucket's values, including later values of names already listed.
                        if(list.size() == 10)
                        {//We cant have more than 10 excep values + all column
                            break;
                        }
                        list.add(field);
                        if(maxLength <= list.size()){
                            excepData.addAll(Collections.nCopies(list.size() - maxLength + 1, 0));//To accomodate increased sized columns;
                            maxLength = excepData.size();
                        }
                    }
                    // The name's position plus one is its column, so a name keeps the same column
                    // across buckets.
                    index = list.indexOf(field) + 1;//as sample time is stored in 0 position.
                    if(index < 11)
                       excepData.set(index, StringUtils.getAsDouble(val.get("sum(exceptioncount)"),0.0));
                }
                chartObj.add(excepData);
            }
        }
        if(chartObj.size() == 0) {
            return result;
        }
        // Continuing the example, both rows are padded to width 5 and the last slot holds the
        // count from getAllCount, matching the label appended to list.
        int length = maxLength;
        list.add(I18NHandlerApi.getString("apminsight.all"));
        Map<String, Long> allValues = getAllCount(requestInfo);
        chartObj.forEach(obj1 -> {
            List<Object> eachObj = (List<Object>)obj1;
            String time = String.valueOf(eachObj.get(0));
            if(allValues.containsKey(time))
            {
                    eachObj.addAll(Collections.nCopies(length - eachObj.size() + 1, 0));//Length size is fetched because the varibale is not effectivley final for lambda expression
                    eachObj.set(eachObj.size() - 1, allValues.get(time));
            }
        });
        JSONObject obj = new JSONObject();
        obj.put(GraphType.FAILEDCOUNT.name().toLowerCase() + "graph", ApplogsQueryAPI.processRespData(list, chartObj));
        result.put("0", obj);
        result.put("legends", list);
        result.put("units", Arrays.asList(GraphType.FAILEDCOUNT.getUnits()));
        return result;
    }
    
    
    /**
     * Backslashes are doubled before quotes are escaped, because the reverse order would double
     * the backslash just added. Example: a"b\c becomes a\"b\\c. A null value becomes the text
     * "null".
     */
    private static String escapeLogQueryValue(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Maps each formatted bucket time to its summed exception count, 0 when missing; keys use the
     * same formatter as getExcepCount's rows, so the lookups match.
     */
    public static Map<String, Long>  getAllCount(RequestInfo requestInfo) throws Exception{
        Map<String, Long> result  = new HashMap<>();
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        String allQuery = SQLQueryAPI.getSQLString("logs.get.all.error.data.allgraph", new Object[]{"s247apmexceptions", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), requestInfo.getRequestUrl().contains("http") ? 1 : 0});
        JSONArray overAllQueryCnt = ApplogsQueryAPI.executeTraceQuery(allQuery.trim(), requestInfo.getTimePair());
        for(Object jsonObj : overAllQueryCnt){
            JSONObject eachValue = (JSONObject)jsonObj;
            Map<String, Long> map = new HashMap<>();
            result.put(String.valueOf(local.format(StringUtils.getAsLong(eachValue.get("timehisto_raw")))), StringUtils.getAsLong(eachValue.get("sum(exceptioncount)"),0L));
        }
        return result;
    }
    
    /**
     * Charts one metric for two milestone starts, first milestones and then milestoneCompare, each
     * parsed as yyyy-MM-dd'T'HH:mm:ss in the I18N time zone and queried over [start, start + time
     * window value]. Both passes share one hash keyed by Long, with compareData 1 then 2 and the
     * first milestone's start-of-day millis passed to the AlltracesApplogQueryAPI processors.
     * graph "throughput" and "errorRate" select those metrics, and any other value selects apdex.
     */
    public static JSONObject getMilestoneData(String graph, RequestInfo requestInfo, String milestones, String milestoneCompare, int rInterval) throws Exception{
        ArrayList<Object> chart = new ArrayList<>();
        JSONArray milestoneList = new JSONArray();
        milestoneList.add(milestones);
        milestoneList.add(milestoneCompare);
        Object[] queryParams = new Object[]{"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo)};
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd"+"'T'"+"HH:mm:ss");
        sdf.setTimeZone(I18NHandlerApi.getAndSetTimeZone());
        RequestInfo info = (RequestInfo)requestInfo.clone();
        HashMap<Long,Object> hash = new HashMap<>();
        Date milestoneDate = sdf.parse(String.valueOf(milestoneList.get(0)));
        long startOfDayMillis = AlltracesApplogQueryAPI.getStartOfDayMillis(milestoneDate.getTime());
        int compareData = 1;
        for(Object milestone : milestoneList){
            milestoneDate = sdf.parse(String.valueOf(milestone));
            // Only the clone's time pair is set here; the queryParams resource check above was
            // built from the original request.
            info.setTimePair(new Long[]{milestoneDate.getTime(), milestoneDate.getTime() + info.getTimeWindow().getValue()});
            String query = "";
            switch(graph) {
                case "throughput":
                    query = SQLQueryAPI.getSQLString("logs.get.all.traces.throughput.all.txns", queryParams);
                    JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), info.getTimePair());
                    AlltracesApplogQueryAPI.processAllTracesRespThroughputData(traceList,rInterval,hash,startOfDayMillis,compareData);
                    break;
                case "errorRate":
                        // queryParams gets a third, empty slot for the error queries; repeating
                        // the copy on the second pass keeps it at three entries.
                        queryParams = Arrays.copyOf(queryParams, 3);
                        queryParams[2] = "";
                        query = SQLQueryAPI.getSQLString("logs.get.all.exceptions",queryParams);
                        String errQuery = SQLQueryAPI.getSQLString("logs.get.all.count", queryParams);
                        JSONArray tracesList = ApplogsQueryAPI.executeTraceQuery(query.trim(), info.getTimePair());
                        JSONArray errTraceList = ApplogsQueryAPI.executeTraceQuery(errQuery.trim(), info.getTimePair());
                        AlltracesApplogQueryAPI.processAllTracesRespErrorRateData(tracesList, errTraceList, hash, startOfDayMillis,compareData);
                        break;
                default :
                    // The apdex thresholds are built as in getApdexFromLogs but queried over the
                    // milestone window.
                    AgentConfigInfo agentConfInfo = APMInsightDBUtil.getAgentConfigForApplicationId(requestInfo.getApplicationId());
                    Object[] apdexQueryParams = new Object[] {"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), 
                            StringUtils.getAsLong(agentConfInfo.getApdexThreshold() * 1000), StringUtils.getAsLong(agentConfInfo.getApdexThreshold() * 1000),
                            StringUtils.getAsLong((agentConfInfo.getApdexThreshold() * 4) * 1000), StringUtils.getAsLong((agentConfInfo.getApdexThreshold() * 4) * 1000)}; 
                    String apdexQuery = SQLQueryAPI.getSQLString("logs.get.graph.apdex.by.resid",apdexQueryParams);
                    JSONArray apdexGraphData = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", info.getTimePair(), "DESC", apdexQuery);
                    AlltracesApplogQueryAPI.processAllTracesApdex(apdexGraphData, hash, startOfDayMillis,compareData);
                    break;
            }
            compareData++;
        }
        // Entries are sorted by key, so the chart rows come out in ascending key order whatever
        // the HashMap order.
        List<Map.Entry<Long,Object>> entryList = new ArrayList<>(hash.entrySet());
        Collections.sort(entryList, Map.Entry.comparingByKey());
        for(Map.Entry<Long, Object> entry : entryList)
        {
          chart.add((ArrayList) entry.getValue());
        }
        JSONObject result = new JSONObject();
        if(chart.size() == 0) {
            return result;
        }
        List<String> legends = Arrays.asList(GraphType.RATE.getLegendName(), "");
        JSONObject resultObject = new JSONObject();
         // Result keys and units follow the same graph switch; the legends entry is a single empty
         // string in every case.
         switch(graph) {
            case "throughput":
                 resultObject.put(GraphType.TXNTHROUGHPUT.getLegendName().toLowerCase() + "graph", ApplogsQueryAPI.processRespData(legends, chart));
                 result.put("legends", Arrays.asList(""));
                 result.put("units", Arrays.asList(GraphType.TXNTHROUGHPUT.getUnits()));
                 break;
            case "errorRate":
                 resultObject.put(GraphType.RATE.getLegendName().toLowerCase() + "graph", ApplogsQueryAPI.processRespData(legends, chart));
                 result.put("legends", Arrays.asList(""));
                 result.put("units", Arrays.asList(GraphType.RATE.getUnits()));
                 break;
            default :
                 resultObject.put(GraphType.APDEX.name().toLowerCase() + "graph", ApplogsQueryAPI.processRespData(legends, chart));
                 result.put("legends", Arrays.asList(""));
                 result.put("units", Arrays.asList(GraphType.APDEX.getLegendName()));
                 break;
        }
        result.put("0", resultObject);
        return result;
    }
    
    /**
     * Runs the metric once per time pair from CompareGraphHelper.getCompareDate, the first pair
     * being the current period. Each pass fills its own map, which is merged into hash, with a
     * later key replacing an earlier one; the first pass is also kept in todayHash. chart lists
     * hash values in HashMap order, while chart_data is todayHash sorted by key, falling back to
     * chart when that is empty.
     */
    public static JSONObject getCompareData(String graph, RequestInfo requestInfo, int rInterval,Integer compareWith) throws Exception{
        ArrayList<Object> chart = new ArrayList<>();
        ArrayList<Object> compChart = new ArrayList<>();
        HashMap<Long,Object> todayHash = new HashMap<>();
        HashMap<Long,Object> hash = new HashMap<>();
        Object[] queryParams = new Object[]{"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo)};
        ArrayList<Object> array = CompareGraphHelper.getCompareDate(requestInfo,new Integer[]{0, compareWith},compareWith);
        // Start-of-day millis come from the first pair's start and are shared by all passes, while
        // compareData counts 1, 2 and so on per pair.
        String today =  String.valueOf(((Long[])array.get(0))[0]);
        long startOfDayMillis = AlltracesApplogQueryAPI.getStartOfDayMillis(StringUtils.getAsLong(today));
        int index = 0;
        int compareData = 1;
        for(Object each : array){
            HashMap<Long,Object> hashMap = new HashMap<>();
            String query = "";
            switch(graph) {
                case "throughput":
                    query = SQLQueryAPI.getSQLString("logs.get.all.traces.throughput.all.txns", queryParams);
                    JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), (Long[])each);
                    AlltracesApplogQueryAPI.processAllTracesRespThroughputData(traceList,rInterval,hashMap,startOfDayMillis,compareData);
                    break;
                case "errorRate":
                        queryParams = Arrays.copyOf(queryParams, 3);
                        queryParams[2] = "";
                        query = SQLQueryAPI.getSQLString("logs.get.all.exceptions",queryParams);
                        String errQuery = SQLQueryAPI.getSQLString("logs.get.all.count", queryParams);
                        JSONArray tracesList = ApplogsQueryAPI.executeTraceQuery(query.trim(), (Long[])each);
                        JSONArray errTraceList = ApplogsQueryAPI.executeTraceQuery(errQuery.trim(), (Long[])each);
                        AlltracesApplogQueryAPI.processAllTracesRespErrorRateData(tracesList, errTraceList, hashMap, startOfDayMillis,compareData);
                        break;
                default :
                    AgentConfigInfo agentConfInfo = APMInsightDBUtil.getAgentConfigForApplicationId(requestInfo.getApplicationId());
                    Object[] apdexQueryParams = new Object[] {"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo),  
                            StringUtils.getAsLong(agentConfInfo.getApdexThreshold() * 1000), StringUtils.getAsLong(agentConfInfo.getApdexThreshold() * 1000),
                            StringUtils.getAsLong((agentConfInfo.getApdexThreshold() * 4) * 1000), StringUtils.getAsLong((agentConfInfo.getApdexThreshold() * 4) * 1000)}; 
                    String apdexQuery = SQLQueryAPI.getSQLString("logs.get.graph.apdex.by.resid",apdexQueryParams);
                    JSONArray apdexGraphData = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", (Long[])each, "DESC", apdexQuery);
                    AlltracesApplogQueryAPI.processAllTracesApdex(apdexGraphData, hashMap, startOfDayMillis,compareData);
                    break;
            }
            hash.putAll(hashMap);
            if(index==0){
                todayHash.putAll(hash);
            }
            index++;
            compareData++;
        }
        hash.forEach((key, value) -> {
            chart.add((ArrayList) value);
        });
        List<Map.Entry<Long,Object>> entryList = new ArrayList<>(todayHash.entrySet());
        Collections.sort(entryList, Map.Entry.comparingByKey());
        for(Map.Entry<Long, Object> entry : entryList)
        {
          compChart.add((ArrayList) entry.getValue());
        }
        JSONObject result = new JSONObject();
        if(chart.size() == 0) {
            return result;
        }
        List<String> legends = Arrays.asList(GraphType.RATE.getLegendName(), "");
        JSONObject data = ApplogsQueryAPI.processRespData(legends, chart);
        JSONObject resultObject = new JSONObject();
        data.put("chart_data", compChart.size() == 0 ? chart : compChart);
        result.put("legends", CompareGraphHelper.getDisplayName(requestInfo,compareWith));
        switch(graph) {
            case "throughput":
                 resultObject.put(GraphType.TXNTHROUGHPUT.getLegendName().toLowerCase() + "graph", data);
                 result.put("units", Arrays.asList(GraphType.TXNTHROUGHPUT.getUnits()));
                 break;
            case "errorRate":
                 resultObject.put(GraphType.RATE.getLegendName().toLowerCase() + "graph", data);
                 result.put("units", Arrays.asList(GraphType.RATE.getUnits()));
                 break;
            default :
                 resultObject.put(GraphType.APDEX.name().toLowerCase() + "graph", data);
                 result.put("units", Arrays.asList(GraphType.APDEX.getUnits()));
                 break;
        }
        result.put("0", resultObject);
        return result;
    }
    
    //--------------------Params name wise graph--------------------//
    public static JSONObject getAppParamValueGraphDataFromLogs(RequestInfo requestInfo, Integer groupType) {
        // Any failure is logged at SEVERE and turned into an empty JSON object, so callers see no
        // exception.
        try {
            Object[] queryParams = new Object[]{"s247metricsapmdata", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), ResourceType.APPPARAM.name(), requestInfo.getResourceId(), requestInfo.getTimeWindow().getRenderString()}; //No I18N
            String query = SQLQueryAPI.getSQLString("logs.get.appparams.graph.data", queryParams); //No I18N
            JSONArray appParamsGraphData = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
            return processAppParamValueGraphDataFromLogs(appParamsGraphData, groupType);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while processing app-params data from logs.", e); //No I18N
        }
        return new JSONObject();
    }

    /**
     * groupType 1 charts the summed value count; any other value charts total value divided by
     * count, or 0.0 when the count is 0. Example: a total of 50 over a count of 4 gives 12.5.
     * groupType must not be null, since comparing it with 1 unboxes it.
     */
    public static JSONObject processAppParamValueGraphDataFromLogs(JSONArray appParamsGraphData, Integer groupType) {
        JSONObject result = new JSONObject();
        ArrayList<String> comp = new ArrayList<>();
        ArrayList<Object> chart = new ArrayList<>();
        SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
        comp.add((groupType == 1) ? GraphType.PARAMVALUESTOTAL.getLegendName() : GraphType.PARAMVALUESAVG.getLegendName());

        for (Object eachData : appParamsGraphData) {
            ArrayList<Object> compValue = new ArrayList<>();
            JSONObject eachTrace = (JSONObject) eachData;
            String collectionTime = local.format(new BigDecimal(eachTrace.get("timehisto_raw").toString()).longValue());
            compValue.add(collectionTime);
            Double count = StringUtils.getAsDouble(eachTrace.get("sum(valuecount)"), 0.0);
            if (groupType == 1) {
                compValue.add(count);
            } else {
                compValue.add(count > 0.0 ? StringUtils.getAsDouble((StringUtils.getAsDouble(eachTrace.get("sum(totalvalue)"), 0.0)/count)) : 0.0);
            }
            chart.add(compValue);
        }

        if (chart.size() == 0) {
            return new JSONObject();
        }
        JSONObject data = ApplogsQueryAPI.processRespData(comp, chart);
        JSONObject obj = new JSONObject();
        obj.put((groupType == 1) ? GraphType.PARAMVALUESTOTAL.name().toLowerCase() + "graph" : GraphType.PARAMVALUESAVG.name().toLowerCase() + "graph", data);
        result.put("0", obj); //No I18N
        result.put("legends", comp); //No I18N
        result.put("units", Arrays.asList(""));
        return result;
    }

}
