/*
 * Builds and runs SQL for transaction traces over a request's time window and partition. Query
 * text comes from named templates filled by APMInsightQueryConstructor, and TRACE_TYPE_MAP turns a
 * TraceType into the filter value those templates take. Each trace query uses a PartitionContext
 * set to TRACE_INFO metadata: either a clone of the request's context, which leaves the request's
 * own unchanged, or a fresh one built from an application id. Queries run against the raw-data DB
 * adapter, and appendConfigInfoandAvgrt enriches the resulting rows with transaction configuration
 * and average response times.
 */
package com.calvodex.apminsight.client.struts.actionhelpers;

import com.calvodex.apminsight.client.graphs.GraphDataRetreiver;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.db.PartitionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class TraceActionHelper extends APMinsightBaseActionHelper
{
    /**
     * Picks which traces a query returns; SLOW_TRANSACTION and ERRORS map to single flags and ALL
     * to both.
     */
    public enum TraceType
    {
        ALL, SLOW_TRANSACTION, ERRORS
    }

    /**
     * Built once in the static block and wrapped unmodifiable; each of the three TraceType
     * constants has an entry.
     */
    private static final Map<TraceType, String> TRACE_TYPE_MAP;

    static
    {
        EnumMap<TraceType, String> tempTraceTypeMap = new EnumMap(TraceType.class);
        tempTraceTypeMap.put(TraceType.ALL, "0 or 1");
        tempTraceTypeMap.put(TraceType.SLOW_TRANSACTION, "0");
        tempTraceTypeMap.put(TraceType.ERRORS, "1");
        TRACE_TYPE_MAP = Collections.unmodifiableMap(tempTraceTypeMap);
    }

    /**
     * Runs the trace query with no time bounds and reads collectiontime from the first row; with
     * no matching row the key is absent and the unboxing cast throws NullPointerException.
     */
    public static long getSnapshotTimeForTrace(long traceInfoId, long instanceId) throws Exception
    {
        Map traceInfoMap = new HashMap();
        SQLQueryAPI.fillFirstResultInMap(getTraceDetailsSQL(traceInfoId, instanceId, null), traceInfoMap, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        APMInsightLogger.getClientLogger().log(Level.FINE,"Trace info map = "+traceInfoMap);
        return (long) traceInfoMap.get("collectiontime");
    }

    /**
     * The instance's application selects the TRACE_INFO metadata lookup; a null time means no time
     * bounds, otherwise the same instant is both start and end, so 1000 gives {1000, 1000}.
     */
    public static String getTraceDetailsSQL(long traceInfoId, long instanceId, Long time) throws Exception
    {
        long applicationId = APMInsightDBUtil.getAppIdForInsId(instanceId);
        PartitionContext context = getPartitionContextForApp(applicationId);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, applicationId), time == null ? null : new Long[]{time, time});
        String sql = qC.constructQuery("get.trace.bytraceinfo", context, new Object[]{null, traceInfoId});
        APMInsightLogger.getClientLogger().log(Level.FINE,"Query to fetch trace info is "+sql);
        return sql;
    }

    public static List<Object[]> getOtherTraces(long traceId, long parentId, RequestInfo requestInfo, TraceType traceType) throws Exception
    {
        // Cloned so the table and data-type changes below don't alter the request's partition
        // context.
        PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
        context.setDataTableType(APMDataTableType.TRACE_INFO);
        context.setDataType(DataType.META);
        Long[] timeWindow = requestInfo.getTimePair();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, context.getApplicationId()), timeWindow);
        // Placeholder order must match the get.othertraces.bytraceid template: parent ids
        // processed for the app, the trace id, window start and end, the type filter, then 0.
        Object[] queryParams = {null, GraphDataRetreiver.processParamsForApp(parentId, requestInfo), traceId, timeWindow[0], timeWindow[1], TRACE_TYPE_MAP.get(traceType), 0};
        String query = qC.constructQuery("get.othertraces.bytraceid", context, queryParams);
        APMInsightLogger.getClientLogger().log(Level.FINE,"Query to fetch other traces of the transaction is "+query);
        List<Object[]> tracesList = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        APMInsightLogger.getClientLogger().log(Level.FINE,"Other traces of the transaction are "+tracesList.toArray().toString());
        return tracesList;
    }

    public static List<Object[]> getSlowTransactionTraces(long parentId, RequestInfo requestInfo) throws Exception
    {
        return getTraces(parentId, requestInfo, 50, TraceType.SLOW_TRANSACTION);
    }

    public static List<Object[]> getErrorTraces(long parentId, RequestInfo requestInfo) throws Exception
    {
        return getTraces(parentId, requestInfo, 50, TraceType.ERRORS);
    }

    /**
     * A limit of 0 or less falls back to 50 rows; both wrappers above pass 50.
     */
    public static List<Object[]> getTraces(long parentId, RequestInfo requestInfo, int limit, TraceType traceType) throws Exception
    {
        PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
        context.setDataTableType(APMDataTableType.TRACE_INFO);
        context.setDataType(DataType.META);
        Long[] timeWindow = requestInfo.getTimePair();
        String parentIdParams = GraphDataRetreiver.processParamsForApp(parentId, requestInfo);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, context.getApplicationId()), timeWindow);
        // Same layout as in getOtherTraces without the trace id, for the get.alltraces template.
        Object[] queryParams = {null, parentIdParams, timeWindow[0], timeWindow[1], TRACE_TYPE_MAP.get(traceType), 0};
        String query = qC.constructQuery("get.alltraces", context, queryParams);
        APMInsightLogger.getClientLogger().log(Level.FINE,"Query to fetch all traces is "+query);
        return (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, limit > 0 ? limit : 50, new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }

    /**
     * The cloned context is used unchanged here, and the query spans the raw WT apdex and BGT time
     * partitions in the window, capped at 50 rows.
     */
    public static List getDistinctSlowTransactions(long parentId, RequestInfo requestInfo) throws Exception
    {
        PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
        Long[] timeWindow = requestInfo.getTimePair();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, timeWindow);
        Object parentIdParam = GraphDataRetreiver.processParamsForApp(parentId, requestInfo);
        Object[] queryParams = {null, parentIdParam, "transactionid", timeWindow[0], timeWindow[1]};
        String[] wtTableNames = DefaultPartitionHandler.getTables(APMDataTableType.WT_APDEX_DATA, DataType.RAW, context.getApplicationId(), timeWindow[0], timeWindow[1]);
        String[] bgtTableNames = DefaultPartitionHandler.getTables(APMDataTableType.BGT_TIME_DATA, DataType.RAW, context.getApplicationId(), timeWindow[0], timeWindow[1]);
        // The two table lists are merged and turned back into a String array through a CSV round
        // trip for the table-based constructQuery overload.
        String[] tablesNames = StringUtils.getAsArrayFromCSV(StringUtils.getAsCSV(Utils.mergeArrays(wtTableNames, bgtTableNames), false));
        String query = qC.constructQuery("get.distinct.slowtransactionids", tablesNames, queryParams, 0, null);
        APMInsightLogger.getClientLogger().log(Level.FINE,"Query to fetch distinct slow transactions is "+query);
        return (List) SQLQueryAPI.executeQueryWithLimit(query, 50, new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }

    /**
     * Returns an empty list when transactionAvgRts is null, even if traces has rows. Each output
     * row is one longer than its trace: slot 0 becomes the TransactionInfo parsed from the JSON
     * under String.valueOf(trace[0]), the other columns are copied, and trace[0]'s average
     * response time goes last, so [17, a, b] with average 240 becomes [info(17), a, b, 240].
     */
    public static List<Object[]> appendConfigInfoandAvgrt(List<Object[]> traces, List<Object[]> transactionAvgRts, long applicationId) throws Exception
    {
        Map configData = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
        Map transAvgRtsMap = new HashMap();
        List<Object[]> rowsWithConfigData = new ArrayList();
        if (transactionAvgRts != null)
        {
            for (Object[] transRow : transactionAvgRts)
            {
                // Column 0 is the transaction key and column 1 its average; a repeated key keeps
                // the last value.
                transAvgRtsMap.put(transRow[0], transRow[1]);
            }
            for (Object[] trace : traces)
            {
                Object[] filledData = new Object[trace.length + 1];
                String jsonString = (String) configData.get(String.valueOf(trace[0]));
                filledData[0] = JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
                System.arraycopy(trace, 1, filledData, 1, trace.length - 1);
                // Keyed by the raw trace[0] object rather than its string form; a missing entry
                // appends null.
                filledData[filledData.length - 1] = transAvgRtsMap.get(trace[0]);
                rowsWithConfigData.add(filledData);
            }
        }
        return rowsWithConfigData;
    }

    /**
     * Used when only an application id is known, set up like the cloned contexts above.
     */
    private static PartitionContext getPartitionContextForApp(long applicationId)
    {
        PartitionContext context = new PartitionContext(applicationId);
        context.setDataTableType(APMDataTableType.TRACE_INFO);
        context.setDataType(DataType.META);
        return context;
    }
}
