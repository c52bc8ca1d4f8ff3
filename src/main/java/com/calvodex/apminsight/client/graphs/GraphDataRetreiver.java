/*
 * Turns raw performance rows into time-series maps for graphs: apdex, response time and throughput
 * for a resource over the request's time window. Each getter picks a data table type and stores it
 * on the request's partition context. It then builds positional query parameters and calls
 * `constructQuery`, which reads that stored table type to find the raw table. The query runs on
 * the raw-data adapter, and `loadDataSetToHashMapForTimeSeries` maps each formatted collection
 * time to a float. Setting the table type must come before building the query, because the context
 * carries it between calls.
 */
package com.calvodex.apminsight.client.graphs;

import com.calvodex.apminsight.client.struts.actionhelpers.APMinsightBaseActionHelper;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.ArrayUtils;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class GraphDataRetreiver {

    public static final String APDEX = "Apdex";
    /**
     * Its lower-case form is matched against query keys to decide whether a render-interval
     * parameter is inserted.
     */
    public static final String THROUGHPUT = "Throughput";
    public static final String RESPONSE_TIME = "Resp. Time";
    public static final String CPU_UTIL = "CpuUtil";

    /**
     * Returns a map with "data" holding the time series and "configChanges" holding the raw
     * threshold-history rows.
     */
    public static Map getApdex(long resId, RequestInfo requestInfo) throws Exception {
        Map apdexGraphData = new HashMap();
        String queryKey = "get.apdex.graphdata.byresid";
        DataTableType dtType = APMinsightBaseActionHelper.getDataTableType(requestInfo.getResourceType(),
                "apdex");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, resId, requestInfo, true);
        apdexGraphData.put("data", getResultAsMap(query,APDEX));
        // For transaction resources, threshold history is looked up under the parent id; for other
        // types it uses the resource id.
        apdexGraphData.put("configChanges", getApdexConfigChanges(requestInfo.getResourceType().equals(ResourceType.TRANSACTION) ? requestInfo.getParentId() : resId, requestInfo));
        return apdexGraphData;
    }

    private static List getApdexConfigChanges(long resId, RequestInfo requestInfo) throws Exception {
        String queryKey = "get.apdexthreshold.history";
        String query = SQLQueryAPI.getSQLString(queryKey,new Object[]{resId, "apdex", requestInfo.getStartTime(), requestInfo.getEndTime()});
        // History is read through the default adapter, not the raw-data adapter that serves the
        // graph series.
        return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
    }

    public static Map getResponseTime(long resId, RequestInfo requestInfo)
            throws Exception {
        String queryKey = "get.responsetime.graphdata.byresid";
        DataTableType dtType = APMinsightBaseActionHelper.getDataTableType(requestInfo.getResourceType(),
                "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, resId, requestInfo, true);
        return getResultAsMap(query,RESPONSE_TIME);
    }

    public static Map getJVMResponseTime(long resId, RequestInfo requestInfo)
            throws Exception {
        return getResponseTime(resId,requestInfo);
    }

    /**
     * Uses the generic response-time key with the id column name. `getDBResponseTime` below
     * instead uses a DB-specific key without that column and expands the resource id for
     * application scope.
     */
    public static Map getDBOpnResponseTime(long resId, RequestInfo requestInfo)
            throws Exception {
        String queryKey = "get.responsetime.graphdata.byresid";
        DataTableType dtType = APMinsightBaseActionHelper.getDataTableType(requestInfo.getResourceType(),
                "db");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, resId, requestInfo, true);
        return getResultAsMap(query,RESPONSE_TIME);
    }

    public static Map getDBResponseTime(long resId, RequestInfo requestInfo) throws Exception{
        String queryKey = "get.dbresponsetime.graphdata.byresid";
        DataTableType dtType = APMinsightBaseActionHelper.getDataTableType(requestInfo.getResourceType(), "db");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQueryForDBQueries(queryKey, resId, requestInfo, false);
        return getResultAsMap(query, RESPONSE_TIME);
    }

    public static Map getThroughput(long resId, RequestInfo requestInfo)
            throws Exception {
        String queryKey = "get.throughput.graphdata.byresid";
        DataTableType dtType = APMinsightBaseActionHelper.getDataTableType(requestInfo.getResourceType(),
                "time");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, resId, requestInfo, true);
        return getResultAsMap(query,THROUGHPUT);
    }

    public static Map getDBOpnThroughput(long resId, RequestInfo requestInfo)
            throws Exception {
        // The key contains "throughput", so `getQuery` inserts the render interval and uses
        // table-name index 3.
        String queryKey = "get.throughput.graphdata.byresid";
        DataTableType dtType = APMinsightBaseActionHelper.getDataTableType(requestInfo.getResourceType(),"db");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQuery(queryKey, resId, requestInfo, true);
        return getResultAsMap(query,RESPONSE_TIME);
    }

    public static Map getDBThroughput(long resId, RequestInfo requestInfo) throws Exception{
        String queryKey = "get.dbthroughput.graphdata.byresid";
        DataTableType dtType = APMinsightBaseActionHelper.getDataTableType(requestInfo.getResourceType(),
                "db");
        requestInfo.getPartitionContext().setDataTableType(dtType);
        String query = getQueryForDBQueries(queryKey, resId, requestInfo, false);
        return getResultAsMap(query,THROUGHPUT);
    }

    /**
     * The stat name only labels the log lines and decides rounding in the conversion step.
     */
    public static Map getResultAsMap(String query, String statName) throws Exception {
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch data for plotting {0} graph is {1}",
                new String[]{statName, query});
        ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return loadDataSetToHashMapForTimeSeries(dataSet, statName);
    }

    /**
     * Column 0 is a collection time parsed through `BigDecimal`, so a fractional value is
     * truncated by `longValue`. Column 1 is the value, and rows with a null value are skipped. Two
     * rows that format to the same time string keep the later value.
     */
    public static HashMap<String, Float> loadDataSetToHashMapForTimeSeries(ArrayList<Object[]> dataSet, String statName) {
        HashMap<String, Float> dataSetHM = new HashMap<String, Float>();
        boolean isApdex = statName.equalsIgnoreCase(APDEX);
        boolean isCpuUtil = statName.equalsIgnoreCase(CPU_UTIL);
        I18NHandlerApi.getAndSetTimeZone();
        for (Object[] data : dataSet) {
            if (data[1] != null) {
                String collectionTime = I18NHandlerApi.getDateAndTimeString(new BigDecimal(data[0].toString()).longValue(), false);
                float value = StringUtils.getAsFloat(data[1].toString());
                // Apdex and CPU values are rounded to two decimals; for example 0.8765 becomes
                // 87.65, rounds to 88 and ends as 0.88.
                value = (isApdex||isCpuUtil) ?  (float) (Math.round(value * 100.0f) / 100.0f) : value;
                dataSetHM.put(collectionTime, value);
            }
        }
        APMInsightLogger.getClientLogger().log(Level.FINE, "Fetched data for plotting {0} graph is {1}",
                new Object[]{statName, dataSetHM});
        return dataSetHM;
    }

    /**
     * Lookup info comes from the table type currently set on the context, for raw data of the
     * context's application. `tableNameIndex` is the position of the null placeholder in
     * `queryParams`, and it is passed on with them.
     */
    public static String constructQuery(String queryKey, Object[] queryParams, RequestInfo requestInfo, int tableNameIndex) throws Exception {
        PartitionContext context = requestInfo.getPartitionContext();
        String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
        Long[] time = requestInfo.getTimePair();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookupInfo, time);
        String query = qC.constructQuery(queryKey, context, queryParams, tableNameIndex);
        return query;
    }

    public static String getQuery(String queryKey, long resId, RequestInfo requestInfo, boolean includeIdColumnName) throws Exception {
        Object[] queryParams = getQueryParamsForQueryConstructor(resId, requestInfo, includeIdColumnName);
        // Throughput keys need an extra render-interval parameter, which shifts the null
        // placeholder from index 2 to 3.
        if (queryKey.contains(THROUGHPUT.toLowerCase())) {
            return constructQuery(queryKey, getQueryParamsForThroughput(queryParams, requestInfo),requestInfo, 3);
        }
        return constructQuery(queryKey, queryParams, requestInfo, 2);
    }

    public static Object[] getQueryParamsForThroughput(Object[] queryParams, RequestInfo requestInfo) throws Exception{
        // Inserts at index 2 and returns a new array one element longer; for example a 10-element
        // array becomes 11.
        Object[] finalParams = ArrayUtils.insertElement(queryParams, requestInfo.getRenderInterval(), 2);
        return finalParams;
    }

    public static String getQueryForDBQueries(String queryKey, long resourceId, RequestInfo requestInfo, boolean includeIdColumnName) throws Exception {
        Object[] queryParams = getQueryParamsForDBQueries(resourceId, requestInfo, includeIdColumnName);
        if (queryKey.contains(THROUGHPUT.toLowerCase())) {
            return constructQuery(queryKey, getQueryParamsForThroughput(queryParams, requestInfo),requestInfo, 3);
        }
        return constructQuery(queryKey, queryParams, requestInfo, 2);
    }

    /**
     * Builds 10 parameters with the id column name, or 9 without: two render intervals, a null
     * placeholder, resource id, parent id, start, end, and two more render intervals.
     */
    public static Object[] getQueryParamsForQueryConstructor(long resId, RequestInfo requestInfo, boolean includeIdColumnName){
        Long[] time = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        Object resIdParam = resId;
        Object parentIdParam = requestInfo.getParentId();
        if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
            // A parent id of 0 means the resource itself is the application; for example resId 7
            // with parent 0 gives application 7.
            long applicationId = requestInfo.getParentId() == 0 ? resId : requestInfo.getParentId();
            Long[] instanceIds = APMInsightDBUtil.getApplicationInfo(applicationId).getInstanceIds();
            // If the target is the application, the resource id slot becomes the CSV of instance
            // ids and the parent slot holds the application id. Otherwise the parent slot holds
            // that CSV.
            if(requestInfo.getResourceType().equals(ResourceType.APPLICATION) || resId == applicationId) {
                resIdParam = StringUtils.getAsCSV(instanceIds, false);
                parentIdParam = String.valueOf(applicationId);
            } else {
                parentIdParam = StringUtils.getAsCSV(instanceIds, false);
            }
        }
        if(includeIdColumnName){
            String idColumnName = requestInfo.getPartitionContext().getDataTableType().getIdColumnName();
            return new Object[]{ rInterval, rInterval, null, idColumnName, resIdParam, parentIdParam, time[0], time[1], rInterval, rInterval };
        }
        return new Object[]{rInterval, rInterval, null, resIdParam, parentIdParam, time[0], time[1], rInterval, rInterval};
    }

    /**
     * Same layout as `getQueryParamsForQueryConstructor` but without a parent id, giving 9 or 8
     * parameters. The resource id is expanded to instance ids in application scope.
     */
    public static Object[] getQueryParamsForDBQueries(long resourceId, RequestInfo requestInfo, boolean includeIdColumnName){
        Long[] time = requestInfo.getTimePair();
        long rInterval = requestInfo.getRenderInterval();
        Object resIdParam = processParamsForApp(resourceId, requestInfo);
        if(includeIdColumnName){
            String idColumnName = requestInfo.getPartitionContext().getDataTableType().getIdColumnName();
            return new Object[]{ rInterval, rInterval, null, idColumnName, resIdParam, time[0], time[1], rInterval, rInterval };
        }
        return new Object[]{rInterval, rInterval, null, resIdParam, time[0], time[1], rInterval, rInterval};
    }

    /**
     * In application scope the key gets "." plus the application type's short name appended; in
     * any other scope it is returned unchanged.
     */
    public static String getQueryKeyForScope(String queryKey, RequestInfo requestInfo) {
        if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
            queryKey = queryKey + "." + ResourceType.APPLICATION.getShortName();
        }
        return queryKey;
    }

    /**
     * In application scope the id is treated as an application id and replaced by a
     * comma-separated list of its instance ids; otherwise it is returned as its decimal string.
     */
    public static String processParamsForApp(long resourceId, RequestInfo requestInfo) {
        if (requestInfo.getScope().equals(ResourceType.APPLICATION)) {
            Long[] instanceIds = APMInsightDBUtil.getApplicationInfo(resourceId).getInstanceIds();
            return StringUtils.getAsCSV(instanceIds, false);
        }
        return String.valueOf(resourceId);
    }


}
