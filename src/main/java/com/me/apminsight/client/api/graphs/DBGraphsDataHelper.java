/*
 * Builds database operation graph data: caller throughput from raw DB data, per-operation response
 * time or throughput series, and caller throughput from application trace logs. The raw-data
 * methods set a data table type on the request's partition context and build a query from a named
 * key and positional parameters. They run it on the raw-data adapter, then replace the transaction
 * or operation id in each row with a name from application metadata. Rows whose metadata converts
 * to null are dropped. Caller data goes to the inherited constrMap, and per-operation rows go to
 * loadDataSetToHashMapForTimeSeries.
 */
package com.me.apminsight.client.api.graphs;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.DBOperationInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DBGraphsDataHelper extends GraphDataHelper
{

    /**
     * Evaluates to "select|insert|update|delete" and is checked with String.contains, a substring
     * test; only the enum loop at the end of getDataSeperatedByOperation limits output to exactly
     * these four names.
     */
    private static String allowedOperations = new StringBuilder(DBOperationNames.select.name()).append('|').append(DBOperationNames.insert.name()).append('|').append(DBOperationNames.update.name()).append('|').append(DBOperationNames.delete.name()).toString();

    public static Map getDBOpnThroughputByCaller(RequestInfo requestInfo) throws Exception
    {
        Long[] timeWindow = requestInfo.getTimePair();
        PartitionContext context = requestInfo.getPartitionContext();
        context.setDataTableType(APMDataTableType.DBO_TIME_DATA);
        // The table type must be set first, because the lookup info is read back from the same
        // context for raw data of the request's application.
        String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
        // Positional parameters: a null slot, resource id, application filter, then the start and
        // end of the time pair.
        Object[] queryParams = new Object[]{null, requestInfo.getResourceId(), processParamsForApp(requestInfo), timeWindow[0], timeWindow[1]};
        APMInsightQueryConstructor qc = new APMInsightQueryConstructor(lookupInfo, timeWindow);
        String query = qc.constructQuery("get.callerinfo.fordbops", context, queryParams);

        ArrayList<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

        Long applicationId = requestInfo.getApplicationId();
        Map allTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP, false);
        // HTTP and background transactions share one map keyed by id string; a key present in both
        // keeps the background entry, because putAll overwrites it.
        allTxnsInfo.putAll(APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT, false));

        List<Object[]> dataList = new ArrayList<>();
        for(Object[] rows : dataSet)
        {
            // Column 0 holds a transaction id and is replaced in place by the transaction name,
            // which constrMap then reads with column 1.
            String jsonString = (String) allTxnsInfo.get(rows[0].toString());
            Object infoObj = JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
            //ignore invalid txn ids
            if(infoObj != null)
            {
                rows[0] = ((TransactionInfo) infoObj).getTransactionName();
                dataList.add(rows);
            }
        }

        return constrMap(dataList, false, 0, 1);
    }

    public static List<Map<String, Double>> getDBRespTimebyOperation(RequestInfo requestInfo) throws Exception
    {
        String queryKey = "get.responsetimebytier.dbopsgraph";
        return getDataSeperatedByOperation("Resp. Time", queryKey, requestInfo);
    }

    public static List<Map<String, Double>> getDBThroughputbyOperation(RequestInfo requestInfo) throws Exception
    {
        String queryKey = "get.throughputbytier.dbopsgraph";
        return getDataSeperatedByOperation("Throughput", queryKey, requestInfo);
    }

    /**
     * Returns an empty list when the application has no DB operation ids or no metadata map.
     * Otherwise it returns four maps in enum order, with an empty series for any operation that
     * has no rows.
     */
    public static List<Map<String, Double>> getDataSeperatedByOperation(String statName, String queryKey, RequestInfo requestInfo) throws Exception
    {
        String dbOpnsQueryKey = "get.dboperationids.byapp";
        String dbOpnsQuery = SQLQueryAPI.getSQLString(dbOpnsQueryKey, new Object[]{requestInfo.getApplicationId()});
        // The ids are joined into one comma-separated string taken from column 1, which then fills
        // a single query parameter.
        String dbOperationIds = SQLQueryAPI.getAsCSV(dbOpnsQuery, 1, ',', false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

        if(StringUtils.isEmptyString(dbOperationIds))
        {
            return new ArrayList<>();
        }

        requestInfo.getPartitionContext().setDataTableType(APMDataTableType.INS_DB_TIME_DATA);

        Long[] time = requestInfo.getTimePair();
        final long rInterval = requestInfo.getRenderInterval();
        // Slot 2 is null and slot 4 carries the id list; the render interval fills slots 0, 1, 7
        // and 8.
        Object[] queryParams = new Object[]{
                rInterval,
                rInterval,
                null,
                processParamsForApp(requestInfo),
                dbOperationIds,
                time[0],
                time[1],
                rInterval,
                rInterval
        };

        String query;
        // Throughput queries add throughput parameters at position 2 and give constructQuery 3;
        // response time keeps the base parameters with 2.
        if (queryKey.contains("Throughput".toLowerCase()))
        {
            query = constructQuery(queryKey, getQueryParamsForThroughput(queryParams, requestInfo, 2), requestInfo, 3);
        }
        else
        {
            query = constructQuery(queryKey, queryParams, requestInfo, 2);
        }

        List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        Map<String, List<Object[]>> operationsData = new HashMap<>();
        Map allDbOperations = requestInfo.getResourceType().getMetaInfoMap(requestInfo.getApplicationId());
        if(allDbOperations == null)
        {
            return new ArrayList<>();
        }
        for (Object[] eachRow : resultSet)
        {
            // Column 2 holds the operation id and is replaced by the lowercased name, so grouping
            // and the enum lookups below match names such as select.
            String jsonStr = (String) allDbOperations.get(eachRow[2].toString());
            Object infoObj = JSONConverter.getDataAsObject(jsonStr, DBOperationInfo.class);
            //ignore invalid operationIds
            if(infoObj != null)
            {
                String operationName = ((DBOperationInfo) infoObj).getOperationName().toLowerCase();
                eachRow[2] = operationName;

                // A name outside the joined list, such as commit, is dropped here; each group's
                // list is created on its first row.
                if (allowedOperations.contains(operationName))
                {
                    if (!operationsData.containsKey(operationName))
                    {
                        operationsData.put(operationName, new ArrayList<>());
                    }
                    operationsData.get(operationName).add(eachRow);
                }

            }
        }

        List<Map<String, Double>> mapsList = new ArrayList<>();
        // Iterating the enum rather than the map fixes the order and the count of four, whichever
        // operations had rows.
        for(DBOperationNames operation : DBOperationNames.values())
        {
            if(operationsData.containsKey(operation.name()))
            {
                mapsList.add(loadDataSetToHashMapForTimeSeries(operationsData.get(operation.name()), statName));
            }
            else
            {
                mapsList.add(loadDataSetToHashMapForTimeSeries(new ArrayList<>(), statName));
            }
        }
        return mapsList;
    }

    /**
     * Declaration order sets the order of the four series returned above, and each constant's name
     * is the lowercase grouping key used there.
     */
    enum DBOperationNames
    {
        select, insert, update, delete;

        ArrayList<Object[]> opsList = null;
        DBOperationNames()
        {
            opsList = new ArrayList<>();
        }

        public void addRowToList(Object[] row)
        {
            opsList.add(row);
        }
    }

    public static Map getAllDBOpnThroughputByCaller(RequestInfo requestInfo, String dbname) throws Exception
    {
        String queryName = "logs.get.throughputbycaller.graph.byopn";
        // The trace table name is passed both as a query parameter and to the app-logs call below,
        // together with the request's time pair and descending order.
        Object[] queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), dbname};

        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        JSONArray traceList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", "1-" + 10, query);

        List<Object[]> dataList = new ArrayList<>();
        for (Object eachData : traceList)
        {
            JSONObject eachTrace = (JSONObject) eachData;
            Object[] traceDetails = new Object[2];
            // When org contains "//", only the text between the first "//" and any next one is
            // kept, so "a//b" and "a//b//c" both become "b".
            if (String.valueOf(eachTrace.get("org")).contains("//"))
            {
                traceDetails[0] = String.valueOf(eachTrace.get("org")).split("//")[1];
            }
            else
            {
                // A missing org becomes the text "null" through String.valueOf.
                traceDetails[0] = String.valueOf(eachTrace.get("org"));
            }

            traceDetails[1] = eachTrace.get("count");
            dataList.add(traceDetails);
        }
        // Column 0 is the caller text and column 1 the count taken from each trace.
        return constrMap(dataList, false, 0, 1);
    }

}
