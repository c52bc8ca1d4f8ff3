/*
 * Builds exception and error data for the client API from two sources: raw-data SQL tables,
 * queried through APMInsightQueryConstructor and the request's partition context, and
 * application-log queries run through ApplogsQueryAPI. Public entry points such as
 * getExceptionGraphData and getTransactionListByExceptionCount pick the source from the request's
 * "applogs_data" custom flag. Query results come back as Object[] rows, usually with an exception
 * or transaction id at index 0 and a count at index 1. Those rows are then enriched with stored
 * metadata into JSON objects keyed by COMMON_DATA_KEYS names. The RequestInfo is shared mutable
 * state: several methods set its partition context's table type, its resource type or a custom key
 * before or while querying. Most log-based methods catch every exception, log it and return an
 * empty collection instead of throwing.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ExceptionInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightAPIConstants;
import com.me.apminsight.client.api.graphs.GraphDataHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Holds only static members, so each call reads everything it needs from the RequestInfo and
 * arguments it is given.
 */
public class ExceptionDataHelper extends BaseDataHelper {
    public static final int SPLITUP_LIMIT = 10;

    /**
     * excIds is passed as the match value and txnPattern as the transaction filter of the
     * exceptions query. The raw rows are then turned into JSON entries by addExceptionInfo. Any
     * failure is logged and gives an empty list.
     */
    public static List<Object> getExceptionList(RequestInfo requestInfo, String excIds, String txnPattern) {
        try {
            return addExceptionInfo(getExceptionsList(requestInfo, "get.exceptions.list", txnPattern, excIds), requestInfo);
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Unable to fetch Exceptions list.",ex);
        }
        return new ArrayList<>();
    }

    /**
     * Unlike getExceptionList, the rows are returned as raw Object[] arrays without metadata, and
     * the match value is the exceptionid column name chosen by the three-argument overload.
     */
    public static Object getErrorsList(RequestInfo requestInfo, String txnPattern) {
        try {
            return getExceptionsList(requestInfo,"get.errors.list",txnPattern);
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Unable to fetch Exceptions list.",ex);
        }
        return new ArrayList<>();
    }

    /**
     * Passes the exceptionid column name as the match value, the same value
     * getTransactionSplitupData puts in that slot when no exception id is chosen.
     */
    private static List<Object[]> getExceptionsList(RequestInfo requestInfo, String queryname, String txnIds) throws Exception {
        return getExceptionsList(requestInfo, queryname, txnIds, RawTableSchema.Column.exceptionid.name());
    }

    public static List<Object[]> getExceptionsList(RequestInfo requestInfo, String queryname, String txnIds, String matchIds)
            throws Exception {

        // A list size of zero or below falls back to a row limit of 50 in the query call below.
        int listSize = requestInfo.getListSize();

        String query = getExceptionsListQuery(requestInfo, queryname, txnIds,matchIds,null);

        return (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, (listSize > 0 ? listSize : 50),
                new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

    }

    /**
     * Returns only the SQL text; callers run it themselves, with or without a row limit. When
     * partitionInfos is given, it must hold an entry for the request's application id, because
     * that entry supplies the table names.
     */
    public static String getExceptionsListQuery(RequestInfo requestInfo, String queryname, String txnIds, String matchIds, Map<Long, List<String>> partitionInfos) throws Exception {

        // Group transaction and background group transaction requests read the grouped error
        // table; every other resource type reads the plain raw error table.
        boolean isGroupData = requestInfo.getResourceType().equals(ResourceType.GROUP_TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.BGT_GROUP_TRANSACTION);

        DataTableType dataTableType = isGroupData ? APMDataTableType.ERRORS_GROUP_RAW : APMDataTableType.ERRORS_RAW;

        PartitionContext cxt = requestInfo.getPartitionContext();

        // The table type must be set on the shared partition context before constructQuery
        // receives cxt below, since that call resolves tables from the context. The change stays
        // on the request afterwards.
        cxt.setDataTableType(dataTableType);

        String lookUpInfo = dataTableType.getLookupInfo(DataType.RAW, requestInfo.getPartitionContext().getApplicationId());

        Long[] timeWindow = requestInfo.getTimePair();

        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);

        // The ATTRIBUTE_TH custom value is a count threshold. It is passed both as the last query
        // parameter and in the second parameter array.
        long ctThreshold = StringUtils.getAsLong((Object) requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));

        // Parameter order is fixed by the named query: a null first slot, parent id, match value,
        // transaction filter, window start, window end, threshold. A null txnIds becomes a CSV of
        // 0 and -1, the two values getTxnPattern returns for "txn" and "bgtxn", so both kinds are
        // covered.
        Object[] queryParams = new Object[]{null, getParentIdParam(requestInfo), matchIds, (txnIds == null ? StringUtils.getAsCSV(new Object[]{0, -1}, false) : txnIds), timeWindow[0], timeWindow[1], ctThreshold};

        // With explicit partition infos, table names come from the map rather than from the
        // partition context. This is the only path that skips the context-based constructQuery
        // overload.
        if (partitionInfos != null) {

            List<String> tableNames = partitionInfos.get(requestInfo.getApplicationId());

            return qC.constructQuery(queryname, tableNames.toArray(new String[tableNames.size()]), queryParams, 0, new Object[]{null, ctThreshold});
        }
        return qC.constructQuery(queryname, cxt, queryParams, 0, new Object[]{null, ctThreshold});

    }

    /**
     * Mirrors getExceptionsListQuery, but always uses the plain raw error table and puts an HTTP
     * flag where the transaction filter would be. It also runs the query itself, with the same
     * default limit of 50.
     */
    private static List<Object[]> getTxnList(RequestInfo requestInfo, String queryname, Object uniqueId) throws Exception {

        ResourceType rType = requestInfo.getResourceType();

        // 1 for HTTP resources and 0 otherwise. The log-based methods pass the same 1/0 flag into
        // their queries.
        int httpcode = rType.equals(ResourceType.HTTP) ? 1 : 0;

        int listSize = requestInfo.getListSize();

        PartitionContext cxt = requestInfo.getPartitionContext();

        // Set before constructQuery uses cxt, for the same reason as in getExceptionsListQuery.
        cxt.setDataTableType(APMDataTableType.ERRORS_RAW);

        String lookUpInfo = APMDataTableType.ERRORS_RAW.getLookupInfo(DataType.RAW, requestInfo.getPartitionContext().getApplicationId());

        Long[] timeWindow = requestInfo.getTimePair();

        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);

        long ctThreshold = StringUtils.getAsLong((Object) requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));

        Object[] queryParams = new Object[]{null, getParentIdParam(requestInfo), uniqueId, httpcode, timeWindow[0], timeWindow[1], ctThreshold};

        String query = qC.constructQuery(queryname, cxt, queryParams, 0, new Object[]{null, ctThreshold});

        return (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, (listSize > 0 ? listSize : 50),

                new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }

    /**
     * Each row must carry an exception id at index 0 and a count at index 1. When the resource
     * type has no metadata map, the result is empty. Rows whose id has no ExceptionInfo are
     * dropped, so the output can be shorter than the input.
     */
    private static List<Object> addExceptionInfo(List<Object[]> rows, RequestInfo rInfo) {
        ResourceType rType = rInfo.getResourceType();

        long applicationId = rInfo.getApplicationId();

        List<Object> all = new ArrayList<>();

        Map configData = rType.getMetaInfoMap(applicationId);

        if (configData != null) {

            for (Object[] each : rows) {

                JSONObject eachElementData = new JSONObject();

                // For example, a row {42, 7} looks up exception 42 and, if it is found, yields an
                // entry with its info JSON and count 7.
                long excId = StringUtils.getAsLong(each[0]);

                ExceptionInfo excInfo = (ExceptionInfo) rType.getMetaInfo(configData, excId, applicationId);

                if (excInfo != null) {

                    eachElementData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.exception_info.name(), excInfo.getDataAsJSON(true));
                    eachElementData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.count.name(), each[1]);
                    all.add(eachElementData);
                }
            }
        }
        return all;
    }

    /**
     * Runs the "get.group.toperrors.list" query once per application and returns a JSON object
     * mapping application name to a map of row key (index 0) to count (index 1). The rows argument
     * is not read.
     */
    public static Object addGroupErrorInfo(List<Object[]> rows, RequestInfo rInfo,List<Long> applicationIds) throws Exception {
        JSONObject errAppCount = new JSONObject();
        String queryKey = "get.group.toperrors.list";
        // The request's resource type is switched to HTTP before the queries are built, and it
        // remains HTTP for the caller after this method returns.
        rInfo.setResourceType(ResourceType.HTTP);
        List<String> queryList = GroupsDataHelper.getQueryList(queryKey, rInfo, applicationIds);
        Map errAppMapper;
        // i pairs each query with applicationIds by position, so getQueryList must return one
        // query per application id, in the same order.
        int i = 0;

        for (String query : queryList) {
            errAppMapper = new HashMap<>();
            String appName = APMInsightDBUtil.getApplicationInfo(applicationIds.get(i++)).getApplicationName();
            List<Object[]> topErrors = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, (rInfo.getListSize() > 0 ? rInfo.getListSize() : 50), new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            for (Object[] each : topErrors) {
                errAppMapper.put(each[0], each[1]);
            }
            // Applications whose query returned no rows are left out of the result entirely, not
            // given an empty map.
            if (!errAppMapper.isEmpty()) {
                errAppCount.put(appName, errAppMapper);
            }
        }
        return errAppCount;
    }

    /**
     * Unlike addExceptionInfo, metadata for all the given applications is loaded in one mapper,
     * keyed by the exception id as a string. Entries with the same exception name are merged
     * through checkAlreadyContains. The list is rebuilt for each row, so order follows the last
     * merge.
     */
    public static List<Object> addGroupExceptionInfo(List<Object[]> rows, RequestInfo rInfo, List<Long> applicationIds) {
        List<Object> all = new ArrayList<>();
        JSONObject eachElementData = new JSONObject();
        List<Long> appIds = new ArrayList<>();
        appIds.addAll(applicationIds);
        // The ids are copied into a fresh list before the lookup, so the caller's list is not the
        // one handed on.
        Map configData = APMInsightDBUtil.getComponentInfoMapper(APMInsightDBUtil.getAllExceptionsForAllApp(appIds, "EXCEPTION_INFO_MAP_ID_VS_OBJECT"));

        if (configData != null) {
            for (Object[] each : rows) {
                eachElementData = new JSONObject();
                long excId = StringUtils.getAsLong(each[0]);
                // A row whose id has no stored JSON gives a null string here. It is expected to
                // convert to a null ExceptionInfo, in which case the row is skipped.
                String jsonString = (String) configData.get(String.valueOf(excId));
                ExceptionInfo excInfo = (ExceptionInfo) JSONConverter.getDataAsObject(jsonString, ExceptionInfo.class);
                if (excInfo != null) {
                    eachElementData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.exception_info.name(), excInfo.getDataAsJSON(true));
                    eachElementData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.count.name(), each[1]);

                    // Merging by name means the same exception raised in two applications shows up
                    // once, with the summed count.
                    all=checkAlreadyContains(all,eachElementData);
                }
            }
        }
        return all;
    }

    /**
     * Returns a single-element list whose only item is a JSON object mapping application name to a
     * map of exception name to count. The application is found from each exception's own
     * application id in the full application-info map.
     */
    public static List<Object> addGroupExceptionInfoGraph(List<Object[]> rows, RequestInfo rInfo, List<Long> applicationIds) {
        List<Object> all = new ArrayList<>();
        Map appExcCountMapper;
        JSONObject excAppCount = new JSONObject();
        Map allAppInfo = APMInsightDBUtil.getAllApplicationInfo();
        Map configData = APMInsightDBUtil.getComponentInfoMapper(APMInsightDBUtil.getAllExceptionsForAllApp(applicationIds , "EXCEPTION_INFO_MAP_ID_VS_OBJECT"));

        if (configData != null) {
            for (Object[] each : rows) {
                appExcCountMapper = new HashMap();
                long excId = StringUtils.getAsLong(each[0]);
                String jsonString = (String) configData.get(String.valueOf(excId));
                ExceptionInfo excInfo = (ExceptionInfo) JSONConverter.getDataAsObject(jsonString, ExceptionInfo.class);
                if (excInfo != null) {
                    ApplicationInfo appInfo = (ApplicationInfo) allAppInfo.get(excInfo.getApplicationId());
                    // appExcCountMapper is recreated for every row, so it is always empty here.
                    // The branch therefore depends only on whether the application name already
                    // has a map. The first exception for an app creates that map, and later ones
                    // add to it.
                    if(appExcCountMapper.isEmpty() && excAppCount.get(appInfo.getApplicationName())==null){
                        appExcCountMapper.put(excInfo.getExceptionName(), each[1]);
                        excAppCount.put(appInfo.getApplicationName(), appExcCountMapper);
                    }
                    else{
                        // The existing map for the application is reused. A repeated exception
                        // name within one application keeps the count of the last row seen.
                        appExcCountMapper = (Map) excAppCount.get(appInfo.getApplicationName());
                        appExcCountMapper.put(excInfo.getExceptionName(), each[1]);
                        excAppCount.put(appInfo.getApplicationName(), appExcCountMapper);
                    }

                }
            }
        }
        // Even with no metadata or no rows, the list still holds one, possibly empty, JSON object.
        all.add(excAppCount);
        return all;
    }

    /**
     * Removes every earlier entry with the same exception_name, adds their counts to the new
     * entry's count, and appends the new entry at the end. For example, existing {IOException, 4}
     * and new {IOException, 3} leave one entry with count 7.0 in last position. The list is
     * changed in place and also returned.
     */
    private static List<Object> checkAlreadyContains(List<Object> all, JSONObject data) {

        String excName = ((JSONObject) data.get(APMInsightAPIConstants.COMMON_DATA_KEYS.exception_info.name())).get("exception_name").toString();
        // Counts are summed as doubles, so a merged or single entry ends up with a Double count
        // even when the query returned an integer.
        Double totalcount = StringUtils.getAsDouble((Object) data.get("count"));
        Iterator<Object> iter = all.iterator();
        while(iter.hasNext()){
            Object each = iter.next();
            JSONObject excDataCheck = (JSONObject) ((JSONObject) each).get("exception_info");
            if(excName.equals(excDataCheck.get("exception_name"))){
                Double count2 = StringUtils.getAsDouble((Object) ((JSONObject) each).get("count"));
                totalcount = totalcount + count2;
                // Removal goes through the iterator, so the list can be changed while it is being
                // scanned.
                iter.remove();
            }
        }
        data.put("count", totalcount);

        all.add(data);
        return all;
    }


    /**
     * A positive resource id is used as the transaction filter; otherwise txnType gives "0", "-1"
     * or null. The "applogs_data" custom value must be present, because it is unboxed directly to
     * choose the log-based graph over the SQL exceptions list.
     */
    public static List<Object[]> getExceptionGraphData(RequestInfo requestInfo, ResourceType changeReource, String txnType) throws Exception{
        Long transactionId = requestInfo.getResourceId() > 0 ? requestInfo.getResourceId() : null;
        String txnPattern = transactionId == null ? getTxnPattern(txnType) : transactionId.toString();
        return (Boolean) requestInfo.getCustom("applogs_data") ? getGraphData(requestInfo,changeReource) : getExceptionsList(requestInfo, "get.exceptions.list", txnPattern);
    }

    public static Map getErrorsGraphData(RequestInfo requestInfo, ResourceType changeReource) throws Exception{
        Long transactionId = requestInfo.getResourceId() > 0 ? requestInfo.getResourceId() : null;
        // Errors take the SQL path with the transaction id or null. A null makes
        // getExceptionsListQuery fall back to the 0/-1 CSV. Columns 0 and 1 of the rows are passed
        // to GraphDataHelper.constrMap.
        List<Object[]> data = (Boolean) requestInfo.getCustom("applogs_data") ? getGraphData(requestInfo, changeReource) : getExceptionsList(requestInfo, "get.errors.list", transactionId == null ? null : transactionId.toString());
        return GraphDataHelper.constrMap(data,false,0,1);
    }


    public static List<Object[]> getTransactionSplitupData(RequestInfo requestInfo, ResourceType changeReource)throws Exception{
        // A positive resource id is passed as the exception to match. Otherwise the exceptionid
        // column name fills that slot.
        Object uniqueId = requestInfo.getResourceId() > 0 ? requestInfo.getResourceId() : RawTableSchema.Column.exceptionid.name();
        return getTxnList(requestInfo, "get.transactions.byexc",uniqueId);
    }


    public static Object getTransactionListByExceptionCount(RequestInfo requestInfo, ResourceType resourceType,int traceLimit) throws Exception {

        Long applicationId = requestInfo.getApplicationId();
        // Rows come from the logs or from SQL depending on the "applogs_data" flag. Either way,
        // index 0 is a transaction id and index 1 a count.
        List<Object[]> excTxnData = (Boolean)requestInfo.getCustom("applogs_data") ? getTransactionListFromLogs(requestInfo) : getTransactionSplitupData(requestInfo,resourceType);
        // Puts "exc" under the "sortKey" custom key, so the request keeps this value after the
        // call.
        requestInfo.addCustom("sortKey", "exc");
        JSONArray txnDataList = new JSONArray();
        for(Object[] each: excTxnData) {
            JSONObject txnData;
            // The metadata map is fetched again for every row. A transaction id with no metadata
            // is skipped, and so are its traces.
            Map configData = resourceType.getMetaInfoMap(applicationId);
            long txnId = StringUtils.getAsLong(each[0]);
            Object infoObj = resourceType.getMetaInfo(configData, txnId, requestInfo.getApplicationId());
            if (infoObj != null) {
                txnData = new JSONObject();
                txnData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.info.name(), ((JSONConverter) infoObj).getDataAsJSON(true));
                txnData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.value.name(), each[1]);
                // The request's resource id is passed with each transaction id, so the traces
                // fetched are tied to both the chosen resource and that transaction.
                List<Object[]> traces = TracesDataHelper.getOtherExcTraces(requestInfo, requestInfo.getResourceId(), txnId,traceLimit);
                List<Object[]> resultTraces = new ArrayList<>();
                for(Object[] trace: traces) {
                    // Only traces whose ninth column is a positive number are kept in the
                    // response.
                    if(StringUtils.getAsLong(trace[8]) > 0) {
                        resultTraces.add(trace);
                    }
                }
                txnData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.traces.name(), resultTraces);
                txnDataList.add(txnData);
            }
        }
        return txnDataList;
    }

    /**
     * Chooses one of three log queries. All traces with a transaction name counts by resource,
     * with a trailing 0. An empty pattern counts all exceptions. Any other pattern filters by it.
     * Counts below the ATTRIBUTE_TH threshold are filtered and at most the list size (default 50)
     * rows are kept.
     */
    public static Object getExceptionsListFromLogs(RequestInfo requestInfo, String pattern, Integer traceCount, Boolean isAllTraces, String txnName) {
        try {

            int limit = requestInfo.getListSize();
            limit = (limit > 0) ? limit : 50;


            //fetch th for filtering exceptions
            long threshold = StringUtils.getAsLong((Object) requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));

            String queryName = null;

            Object[] queryParams = null;

            // For example, isAllTraces true with txnName "checkout" takes this branch even when a
            // pattern is also given. With an empty txnName, the pattern decides between the other
            // two branches.
            if(StringUtils.getAsBoolean(isAllTraces) && !StringUtils.isEmptyString(txnName)) {
                queryName = "logs.get.excep.count.list.by.resource";
                queryParams = new Object[]{"s247apmexceptions", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),txnName, 0};
            }
            else if (StringUtils.isEmptyString(pattern)) {
                queryName = "logs.get.excep.count.list";
                queryParams = new Object[]{"s247apmexceptions", ApplogsQueryAPI.constructResourceIdCheck(requestInfo)};
            }
            else {
                queryName = "logs.get.excep.count.list.by.pattern";
                queryParams = new Object[]{"s247apmexceptions", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), pattern};
            }

            String query = SQLQueryAPI.getSQLString(queryName, queryParams);

            List<Object[]> exceptionList = ApplogsQueryAPI.getExceptionCountList(query, requestInfo.getTimePair(), APMInsightConstants.APM_APPLOG_KEYS.exceptionid.name(), threshold, limit);
            // The by-resource case returns the enriched list without traces. The other two cases
            // also attach up to traceCount traces per exception.
            if(StringUtils.getAsBoolean(isAllTraces) && !StringUtils.isEmptyString(txnName)) {
                return addExceptionInfo(exceptionList, requestInfo);
            }
            return TracesDataHelper.getTracesForExceptionList(requestInfo,addExceptionInfo(exceptionList, requestInfo),traceCount);

        }
        catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting exceptions count from applogs",ex);
        }
        return new ArrayList<>();
    }

    public static List<Object[]> getExceptionRawDataFromLogs(RequestInfo requestInfo, long excepId) {
        try {
            String query = null;
            // A positive id counts that one exception over time. Zero or a negative id counts all
            // exceptions of the resource. Both queries end with the same HTTP 1/0 flag.
            if(excepId > 0) {
                Object[] queryParams = new Object[]{"s247apmexceptions", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), excepId, requestInfo.getResourceType().equals(ResourceType.HTTP) ? 1 : 0};
                query = SQLQueryAPI.getSQLString("logs.get.excep.count.by.id", queryParams);
            }
            else {
                Object[] queryParams = new Object[]{"s247apmexceptions", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), requestInfo.getResourceType().equals(ResourceType.HTTP) ? 1 : 0};
                query = SQLQueryAPI.getSQLString("logs.get.excep.count", queryParams);
            }
            // Counts are bucketed by the request's render interval across the time pair.
            return ApplogsQueryAPI.getTimeVsExceptionCount(query, requestInfo.getTimePair(), requestInfo.getRenderInterval());
        }
        catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting exception raw data",ex);
        }
        return new ArrayList<>();
    }


    public static Object getErrorListFromLogs(RequestInfo requestInfo, Boolean isAllTraces, String txnName) {
        try {

            int limit = requestInfo.getListSize();
            limit = (limit > 0) ? limit : 50;

            //fetch th for filtering exceptions
            long threshold = StringUtils.getAsLong((Object) requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
            // The default query counts by type with a flag of 1, the value the other methods pass
            // for HTTP resources, so it lists errors rather than exceptions.
            Object[] queryParams = new Object[]{"s247apmexceptions", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), 1};
            String query = SQLQueryAPI.getSQLString("logs.get.excep.count.by.type", queryParams);
            // When isAllTraces is set and txnName is non-empty, the default query is replaced by
            // the by-resource query for that transaction, still with the 1 flag.
            if(StringUtils.getAsBoolean(isAllTraces) && !StringUtils.isEmptyString(txnName)) {
                queryParams = new Object[]{"s247apmexceptions", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), txnName, 1};
                query = SQLQueryAPI.getSQLString("logs.get.excep.count.list.by.resource", queryParams);
            }
            return ApplogsQueryAPI.getExceptionCountList(query, requestInfo.getTimePair(), APMInsightConstants.APM_APPLOG_KEYS.exceptionid.name(), threshold, limit);
        }
        catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting exceptions count from applogs",ex);
        }
        return new ArrayList<>();
    }

    public static List<Object[]> getTxnMethodSplitupData(RequestInfo requestInfo,String txnName, Map metaData, String expName) {
        try {
            // Builds a log filter for the application, then narrows it in four cases. HTTP with a
            // name matches that exact status. HTTP without one matches any non-200 status. A named
            // exception matches its simple name. Otherwise any non-empty exception matches.
            String condition = "app_id contains \"" + requestInfo.getApplicationId() + "\"" ;
            if(requestInfo.getResourceType().equals(ResourceType.HTTP) && expName != null && !expName.isEmpty()) {
                condition += " and isNotEmpty(status) and  status = \"" + escapeQueryValue(expName) + "\"";
            }
            else if(requestInfo.getResourceType().equals(ResourceType.HTTP)) {
                condition += " and isNotEmpty(status) and  status != \"200\"";
            }
            else if(expName != null && !expName.isEmpty()) {
                // Only the part after the last dot is matched, so "java.io.IOException" becomes a
                // CONTAINS test on "IOException". A name with no dot is used whole.
                String[] exactExpName = expName.split("\\.");
                condition += " and exp CONTAINS \"" + escapeQueryValue(exactExpName[exactExpName.length - 1]) + "\"";
            }
            else {
                condition += " and isNotEmpty(exp)";
            }
            Object[] queryParams = new Object[]{"s247apmtracedata",condition, txnName};
            String query = SQLQueryAPI.getSQLString("logs.get.method.splitup.by.txnname",queryParams);
            return ApplogsQueryAPI.getExpTxnMethodCountList( query,requestInfo.getTimePair(), metaData);
        }catch ( Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting method splitup data for transaction",ex);
        }
        return new ArrayList<>();
    }

    public static List<Object[]> getGraphData(RequestInfo requestInfo,ResourceType resourceType) {
        try {
            int limit = requestInfo.getListSize();
            limit = (limit > 0) ? limit : 50;
            //fetch th for filtering exceptions
            long threshold = StringUtils.getAsLong((Object) requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
            String query = null;

            // Only a transaction request with a positive resource id narrows the count to that
            // transaction; all other requests count by type for the whole resource. The 1/0 flag
            // comes from the resourceType argument, not from the request.
            if(requestInfo.getResourceType().equals(ResourceType.TRANSACTION) && requestInfo.getResourceId() > 0) {
                Object[] queryParams = new Object[]{ "s247apmexceptions", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), resourceType.equals(ResourceType.HTTP) ? 1 : 0, requestInfo.getResourceId()};
                query = SQLQueryAPI.getSQLString("logs.get.excep.count.by.txnid", queryParams);
            }
            else {
                Object[] queryParams = new Object[]{ "s247apmexceptions", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), resourceType.equals(ResourceType.HTTP) ? 1 : 0};
                query = SQLQueryAPI.getSQLString("logs.get.excep.count.by.type", queryParams);
            }

            return ApplogsQueryAPI.getExceptionCountList(query, requestInfo.getTimePair(), APMInsightConstants.APM_APPLOG_KEYS.exceptionid.name(), threshold, limit);
        }
        catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting graph data",ex);
        }
        return new ArrayList<>();
    }

    public static List<Object[]> getTransactionListFromLogs(RequestInfo requestInfo) {
        try {
            int limit = requestInfo.getListSize();
            limit = (limit > 0) ? limit : 50;
            //fetch th for filtering exceptions
            long threshold = StringUtils.getAsLong((Object) requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
            String query = null;
            if(requestInfo.getResourceId() > 0 ) {
                Object[] queryParams = new Object[]{ "s247apmexceptions",ApplogsQueryAPI.constructResourceIdCheck(requestInfo), requestInfo.getResourceType().equals(ResourceType.HTTP) ? 1 : 0, requestInfo.getResourceId()};
                query = SQLQueryAPI.getSQLString("logs.get.txn.list.by.exc", queryParams);
            }
            else {
                Object[] queryParams = new Object[]{ "s247apmexceptions",ApplogsQueryAPI.constructResourceIdCheck(requestInfo),  requestInfo.getResourceType().equals(ResourceType.HTTP) ? 1 : 0};
                query = SQLQueryAPI.getSQLString("logs.get.txn.list", queryParams);
            }
            // Groups by the transactionid key instead of exceptionid, so each row is a transaction
            // id with its exception count, as getTransactionListByExceptionCount expects.
            return ApplogsQueryAPI.getExceptionCountList(query, requestInfo.getTimePair(), APMInsightConstants.APM_APPLOG_KEYS.transactionid.name(), threshold, limit);
        }
        catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting txn list for exception",ex);
        }
        return new ArrayList<>();
    }

    public static List<Object[]> getExceptionDataForGroups(RequestInfo requestInfo, List<Long> appIds, int isHttpError) {
        List<Object[]> exceptionsList = new ArrayList<>();
        int limit = requestInfo.getListSize();
        limit = (limit > 0) ? limit : 50;
        try {

            // The application ids are joined into one CSV, so a single log query covers the whole
            // group. isHttpError fills the same 1/0 flag slot as in the other queries.
            Object[] queryParams = new Object[]{ "s247apmexceptions", APMInsightConstants.APM_APPLOG_KEYS.applicationid.name(), StringUtils.getAsCSV(appIds,false), isHttpError};
            String query = SQLQueryAPI.getSQLString("logs.get.excep.count.for.apm.group", queryParams);
            JSONArray logsResult = ApplogsQueryAPI.executeExceptionQuery(query, requestInfo.getTimePair());
            if (logsResult != null) {
                for(Object eachExcep : logsResult) {
                    JSONObject excepJson = (JSONObject) eachExcep;
                    Object[] excepData = new Object[2];
                    excepData[0] = excepJson.get(APMInsightConstants.APM_APPLOG_KEYS.exceptionid.name());
                    excepData[1] = excepJson.get("sum(" + APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name() + ")");
                    exceptionsList.add(excepData);
                }
            }
        }
        catch(Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting exceptions data for APM group",ex);
        }
        // The limit is applied after all rows are read. The result can be a subList view of the
        // collected list. If the query fails partway, the rows gathered so far are still returned,
        // limited the same way.
        return exceptionsList.size() > limit ? exceptionsList.subList(0, limit) : exceptionsList;
    }

    public static Object getRecentExceptionTrace(RequestInfo requestInfo) {
        try {
            long exceptionId = requestInfo.getResourceId();
            ExceptionInfo excepInfo = APMInsightDBUtil.getExceptionInfoById(exceptionId, requestInfo.getApplicationId());
            // The resource id is treated as an exception id. The exception's name is passed twice
            // to the stack-trace query, and the query asks for the range "1-2".
            String query = SQLQueryAPI.getSQLString("logs.get.trace.by.excep.stack_trace", new Object[]{"s247apmtraces",ApplogsQueryAPI.constructResourceIdCheck(requestInfo),excepInfo.getExceptionName(),excepInfo.getExceptionName()});
            JSONArray applogResult = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), "1-2");
            JSONObject excepJson = new JSONObject();
            excepJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.exception_info.name(),excepInfo.getDataAsJSON(true));
            // With no trace rows, the result holds only exception_info, without transaction_info,
            // stack_traces or count.
            if(applogResult != null && applogResult.size() > 0) {
                JSONObject traceData = (JSONObject)applogResult.get(0);
                Long txnId = StringUtils.getAsLong((Object) traceData.get(APMInsightConstants.APM_APPLOG_KEYS.transactionid.name()));
                excepJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_info.name(),APMInsightDBUtil.getTxnInfoById(txnId,requestInfo.getApplicationId()));
                // The stacktrace field holds a JSON string whose keys are exception names. Only
                // the list under this exception's name is kept, and its length becomes the count.
                JSONObject stackTrace = (JSONObject) new JSONParser().parse((String)traceData.get(APMInsightConstants.APM_APPLOG_KEYS.stacktrace.name()));
                List stackTraceList = (List) stackTrace.get(excepInfo.getExceptionName());
                excepJson.put("stack_traces",stackTraceList);
                excepJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.count.name(),stackTraceList.size());
            }
            return excepJson;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception while getting stack trace of exception.",e);
        }
        return new JSONObject();
    }

    public static List<Object[]> getDistinctExceptionsByCount(RequestInfo requestInfo) {

        try {
            // EXCEPTION resources use the exceptions query; every other resource type uses the
            // errors query.
            String queryName = requestInfo.getResourceType().equals(ResourceType.EXCEPTION) ? "get.exceptions.list" : "get.errors.list";
            String query = getExceptionsListQuery(requestInfo, queryName, null, RawTableSchema.Column.exceptionid.name(), null);
            // Unlike getExceptionsList, this runs with no row limit, so every distinct row in the
            // window is returned.
            return SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        }
        catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in fetching distinct exceptions / errors.", ex);
        }

        return new ArrayList<>();
    }

    /**
     * Maps "txn" to "0" and "bgtxn" to "-1". Null or any other value gives null, which the SQL
     * path turns into the combined 0/-1 filter.
     */
    public static String getTxnPattern(String txnType) {
        if (txnType != null) {

            switch (txnType) {

                case "txn":
                    return "0";

                case "bgtxn":
                    return "-1";

                default:
                    return null;
            }
        }
        return null;
    }

    public static List<Object[]> getErrorRateFromApmData(RequestInfo requestInfo) {

        List<Object[]> result = new ArrayList<>();
        try {
            // An INSTANCE scope filters the metrics logs by instance id; any other scope filters
            // by application id, in both cases using the scope id.
            String resourceIdCondition = ResourceType.INSTANCE.equals(requestInfo.getScope()) ? (" and " + APMInsightConstants.APM_APPLOG_KEYS.instanceid + " CONTAINS \"" + requestInfo.getScopeId() + "\"") : (" and " + APMInsightConstants.APM_APPLOG_KEYS.applicationid + " CONTAINS \"" + requestInfo.getScopeId() + "\"");
            Object[] queryParams = new Object[]{"s247metricsapmdata", resourceIdCondition, "Instances"};
            String query = SQLQueryAPI.getSQLString("logs.get.error.rate", queryParams);
            JSONArray queryResult = InsightUtilApi.queryDataFromAppLogs("s247metricsapmdata", requestInfo.getTimePair(), "DESC", "0-5", query.trim());
            if (queryResult != null && !queryResult.isEmpty()) {
                JSONObject resultObject = (JSONObject) queryResult.get(0);
                double fourXxCount = StringUtils.getAsDouble(resultObject.get("sum(fourxxcount)"), 0D);
                double fiveXxCount = StringUtils.getAsDouble(resultObject.get("sum(fivexxcount)"), 0D);
                double fourXxErrorRate = 0d;
                double fiveXxErrorRate = 0d;
                long successCount = StringUtils.getAsLong(resultObject.get("sum(requestcount)"), 0L);
                long errorCount = StringUtils.getAsLong(resultObject.get("sum(errorcount)"), 0L);
                // Each rate is a share of requests plus errors. For example, 30 4xx and 10 5xx out
                // of 900 requests and 100 errors give 30*100/1000 = 3.0 and 1.0 before
                // StringUtils.roundOff. When both totals are zero, the division is skipped and
                // both rates stay 0.
                if (successCount > 0 || errorCount > 0) {
                    fourXxErrorRate = StringUtils.roundOff(fourXxCount * 100 / (successCount + errorCount));
                    fiveXxErrorRate = StringUtils.roundOff(fiveXxCount * 100 / (successCount + errorCount));
                }
                // Zero rates are left out, so the result can hold zero, one or two [label, rate]
                // rows.
                if (fourXxErrorRate > 0) {
                    result.add(new Object[]{"4xx", fourXxErrorRate});
                }
                if (fiveXxErrorRate > 0) {
                    result.add(new Object[]{"5xx", fiveXxErrorRate});
                }
            }
        }
        catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in fetching 4xx & 5xx error rate from APM Data logs", ex);
        }
        return result;
    }


    public static Object getTopExceptionList(RequestInfo requestInfo, String search, Boolean bttn, String txnName) {
        JSONArray result = new JSONArray();

        try {
            // User text is escaped before it goes inside the quoted CONTAINS values. The
            // transaction filter is added only when bttn is true.
            String condition = !StringUtils.isEmptyString(search) ? "and exceptionname CONTAINS \"" + escapeQueryValue(search) + "\"" : "";
            condition += (bttn != null && bttn) ? " and transactionname CONTAINS \"" + escapeQueryValue(txnName) + "\"" : "";
            Object[] queryParams = new Object[]{"s247apmexceptions", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), 0, condition};
            String query = SQLQueryAPI.getSQLString("logs.get.all.traces.toperror.excep.list", queryParams);
            JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
            if(traceList == null || traceList.isEmpty()) {
                return result;
            }
            long ctThreshold = StringUtils.getAsLong((Object) requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
            for(Object eachArrData: traceList) {
                JSONObject jsonObj = (JSONObject) eachArrData;
                JSONObject resultObj = new JSONObject();
                // Rows whose summed count is below the ATTRIBUTE_TH threshold are left out. A
                // missing or unparseable sum counts as 0.
                if (StringUtils.getAsLong(jsonObj.get("sum("+APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name()+")"), 0L) >= ctThreshold ) {
                    resultObj.put("count", jsonObj.get("sum(" + APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name() + ")"));
                    JSONObject exceptionInfo = new JSONObject();
                    exceptionInfo.put("exception_name", jsonObj.get(APMInsightConstants.APM_APPLOG_KEYS.exceptionname.name()));
                    // Log rows carry only the exception name, so the id is fixed at 0 and the
                    // entry has the same shape as the ones addExceptionInfo builds.
                    exceptionInfo.put("exception_id", 0);
                    resultObj.put("exception_info", exceptionInfo);
                    result.add(resultObj);
                }
            }
        }
        catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting exceptions count from applogs",ex);
        }
        return result;
    }

    public static Object getTopErrorList(RequestInfo requestInfo, String search, Boolean bttn, String txnName) {
        JSONObject result = new JSONObject();
        ArrayList<Object > errorCount = new ArrayList<>();
        ArrayList<Object > errorRate = new ArrayList<>();
        try {
            String condition = !StringUtils.isEmptyString(search) ? "and exceptionname CONTAINS \"" + escapeQueryValue(search) + "\"" : "";
            condition += (bttn != null && bttn) ? " and transactionname CONTAINS \"" + escapeQueryValue(txnName) + "\"" : "";
            String resourceIdCondition = ApplogsQueryAPI.constructResourceIdCheck(requestInfo);
            String query = SQLQueryAPI.getSQLString("logs.get.all.traces.toperror.excep.list", new Object[]{"s247apmexceptions",resourceIdCondition, 1, condition});
            JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
            long ctThreshold = StringUtils.getAsLong((Object) requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
            long fourXXCount = 0;
            long fiveXXCount = 0;
            for(Object eachArrData: traceList) {
                JSONObject jsonObj = (JSONObject) eachArrData;
                Object[] errorCountObj = new Object[2];
                Object[] rateObj = new Object[2];
                if (StringUtils.getAsLong(jsonObj.get("sum("+APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name()+")"), 0L) >= ctThreshold ) {
                    errorCountObj[0] = String.valueOf(jsonObj.get(APMInsightConstants.APM_APPLOG_KEYS.exceptionname.name()));
                    errorCountObj[1] = jsonObj.get("sum(" + APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name() + ")");
                    errorCount.add(errorCountObj);
                    // Error names are grouped by their first character. For example, "404" with 7,
                    // "500" with 2 and "503" with 1 give 4xx = 7 and 5xx = 3. Names starting with
                    // anything else add to neither total.
                    fourXXCount += (String.valueOf(errorCountObj[0]).startsWith("4")) ? StringUtils.getAsLong(errorCountObj[1]) : 0;
                    fiveXXCount += (String.valueOf(errorCountObj[0]).startsWith("5")) ? StringUtils.getAsLong(errorCountObj[1]) : 0;
                }
            }
            // An attribute of exactly "count" returns only the [name, count] list and skips the
            // rate totals.
            if(!StringUtils.isEmptyString(requestInfo.getAttribute()) && requestInfo.getAttribute().equals("count")) {
                return errorCount;
            }
            // The loop runs for 400 and 500 only, so error_rate always holds two rows, "4xx" then
            // "5xx", even when a total is zero.
            for(int err = 400; err <= 500; err+=100) {
                Object[] errRateObj = new Object[2];
                errRateObj[0] = err == 400 ? "4xx" : "5xx";
                errRateObj[1] = err == 400 ? fourXXCount : fiveXXCount;
                errorRate.add(errRateObj);
            }
            result.put(APMInsightAPIConstants.COMMON_DATA_KEYS.error_rate, errorRate);
            result.put(APMInsightAPIConstants.COMMON_DATA_KEYS.error_count, errorCount);
        }
        catch (Exception ex) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting exceptions count from applogs",ex);
        }
        return result;
    }

    static String escapeQueryValue(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of
        // each quote is not doubled again. For example, a"b\c becomes a\"b\\c. Null stays null.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Turns log rows into a table whose first row is the header ["collection_time", "count"]. Each
     * following row holds the collection time as a string and the summed exception count as a
     * Double.
     */
    public static JSONArray getALlTracesErrorRawList(JSONArray errSplit) {
        JSONArray result = new JSONArray();
        ArrayList<Object> arr = new ArrayList<>(Arrays.asList("collection_time", "count"));
        result.add(arr);

        for(Object data: errSplit) {
            ArrayList<Object> list = new ArrayList<>();
            JSONObject item = (JSONObject) data;
            list.add(String.valueOf(item.get(APMInsightConstants.APM_APPLOG_KEYS.collectiontime.name())));
            list.add(StringUtils.getAsDouble((Object) item.get("sum(" + APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name() + ")")));
            result.add(list);
        }

        return result;
    }

}
