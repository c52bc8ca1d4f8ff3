package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.common.util.Utils;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.dao.TxnTraceInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.TransactionTraceFileAPI;
import com.me.apminsight.client.api.APMInsightAPIConstants;
import com.me.apminsight.client.api.GraphsAPI;
import com.me.apminsight.client.api.data.helpers.dao.SpanData;
import com.me.apminsight.client.api.graphs.GraphDataHelper;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class TracesDataHelper extends BaseDataHelper {

    public static List<SpanData> traceList;
    public static SpanData rootSpan;

    public static Long dtIndex=-1L;

    public static List getDistinctSlowTransactions(long parentId, RequestInfo requestInfo, String matchIds) throws Exception {
        // Works on a clone, so the request's own partition context is not changed by the query
        // constructor.
        PartitionContext context = (PartitionContext) requestInfo.getPartitionContext().clone();
        Long[] timeWindow = requestInfo.getTimePair();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, timeWindow);

        Object parentIdParam = processParamsForApp(parentId, requestInfo);

        Object[] queryParams = {null, parentIdParam, matchIds, timeWindow[0], timeWindow[1]};

        String[] wtTableNames = DefaultPartitionHandler.getTables(APMDataTableType.WT_APDEX_DATA, DataType.RAW, context.getApplicationId(), timeWindow[0], timeWindow[1]);
        String[] bgtTableNames = DefaultPartitionHandler.getTables(APMDataTableType.BGT_TIME_DATA, DataType.RAW, context.getApplicationId(), timeWindow[0], timeWindow[1]);
        String[] wtGroupTableNames = DefaultPartitionHandler.getTables(APMDataTableType.WT_GROUP_APDEX_DATA, DataType.RAW, context.getApplicationId(), timeWindow[0], timeWindow[1]);
        String[] bgtGroupTableNames = DefaultPartitionHandler.getTables(APMDataTableType.BGT_GROUP_TIME_DATA, DataType.RAW, context.getApplicationId(), timeWindow[0], timeWindow[1]);

        // Web and background tables, both plain and group, are merged and then round-tripped
        // through CSV to get a flat String array for the query.
        Object[] arrays = Utils.mergeArrays(Utils.mergeArrays(wtTableNames, bgtTableNames), Utils.mergeArrays(wtGroupTableNames, bgtGroupTableNames));
        String[] tablesNames = StringUtils.getAsArrayFromCSV(StringUtils.getAsCSV(arrays, false));

        String query = qC.constructQuery("get.distinct.slowtransactionids", tablesNames, queryParams, 0, null);
        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch distinct slow transactions is " + query);
        // At most 50 rows are returned.
        return (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, 50, new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE), null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
    }

    public static List<Object[]> appendConfigInfoandAvgrt(List<Object[]> traces, List<Object[]> transactionAvgRts, long applicationId) throws Exception {
        List<Object[]> rowsWithConfigData = new ArrayList<>();
        JSONParser parser = new JSONParser();
        // An empty trace list returns before the transaction config is loaded.
        if (traces.size() < 1) {
            return rowsWithConfigData;
        }

        Map configData = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
        Map<Object, Object> transAvgRtsMap = new HashMap<>();
        // When transactionAvgRts is null, no rows are produced and the returned list is empty.
        if (transactionAvgRts != null) {
            for (Object[] transRow : transactionAvgRts) {
                transAvgRtsMap.put(transRow[0], transRow[1]);
            }

            for (Object[] trace : traces) {
                Long id = StringUtils.getAsLong(trace[0]);
                // Rows whose id is not positive are dropped, as are ids with no transaction
                // config, which are logged.
                if (id > 0) {
                    String jsonString = (String) configData.get(id.toString());
                    TransactionInfo txnInfo = (TransactionInfo) JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
                    if (txnInfo != null) {
                        Object[] filledData = new Object[trace.length + 1];
                        filledData[0] = txnInfo.getDataAsJSON(true);
                        // Copies trace columns 1 through length-2. The last two slots of the new
                        // row are overwritten next, with the average response time and then the
                        // parsed parameters. The new row is one element longer than the trace row.
                        System.arraycopy(trace, 1, filledData, 1, trace.length - 2);
                        filledData[filledData.length - 2] = transAvgRtsMap.get(trace[0]);
                        // Assumes rows long enough that positions 12 to 14 exist, and converts
                        // those values to Double.
                        filledData[12] = StringUtils.getAsDouble(filledData[12]);
                        filledData[13] = StringUtils.getAsDouble(filledData[13]);
                        filledData[14] = StringUtils.getAsDouble(filledData[14]);
                        try {
                            filledData[filledData.length - 1] = parser.parse(castAndFormatParameterString(trace[trace.length - 1]));
                        } catch (ParseException e) {
                            // Unparseable parameter text is replaced with an empty JSON object, so
                            // the row is still kept.
                            filledData[filledData.length - 1] = new JSONObject();
                        }
                        rowsWithConfigData.add(filledData);
                    } else {
                        APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to find txnInfo for :: " + id);
                    }
                }
            }
        }
        return rowsWithConfigData;
    }

    private static void constructTraceJSON(List<SpanData> children) {
        if (children.size() == 0) {
            return;
        }
        for (SpanData span : children) {
            if (span.isDtTrace() != null && span.isDtTrace()) {
                // A span that carries a distributed trace gets one placeholder child instead of
                // its real children. Each placeholder takes the next lower negative id from the
                // shared dtIndex (-2, -3, ...) so that ids stay unique within one nested trace.
                SpanData sd = new SpanData(-1L, null, dtIndex = dtIndex - 1, "LOAD-SPAN", "Fetching Trace Data ....", null, null, new ArrayList<>(), null, null, null, null, null, null, null, null, null, null, null, null);
                span.setChildren(new ArrayList<SpanData>() {{
                    add(sd);
                }});
            } else {
                // Children are resolved from the static traceList by parent id, so traceList must
                // be filled before this runs.
                span.setChildren(getChildren(span.getId()));
            }
            // Recursion descends through every span reached from the root. Placeholder children
            // have an empty child list, so the recursion stops at them.
            constructTraceJSON(span.getChildren());
        }
    }

    private static List<SpanData> getChildren(long metricId) {
        return traceList.stream().filter(spanData -> spanData.getParentId() == metricId).collect(Collectors.toList());
    }

    /**
     * Assumes traceList is non-empty because it reads element 0.
     */
    private static JSONObject getTraceMetaData() {
        JSONObject metaData = new JSONObject();
        JSONArray tickValuesForXaxis = new JSONArray();
        JSONArray filterOptions = new JSONArray();
        SpanData firstNode = traceList.get(0);
        long minStartTime = firstNode.getTime();
        long maxEndTime = 0;
        int index = 0;
        boolean isUninstrumentCodePresent = false;
        for (SpanData span : traceList) {
            if (span.getTime() < minStartTime) {
                minStartTime = span.getTime();
            }
            if (span.getTime() + span.getTotal() > maxEndTime) {
                maxEndTime = span.getTime() + span.getTotal();
            }
            // Each non-empty component name is added to the filter options once, in the order it
            // first appears.
            if (!span.getComponent().isEmpty() && !filterOptions.contains(span.getComponent())) {
                filterOptions.add(span.getComponent());
            }
            // An empty component on any span other than the first marks the trace as containing
            // uninstrumented code.
            if (span.getComponent().isEmpty() && index != 0) {
                isUninstrumentCodePresent = true;
            }
            index++;
        }
        // The trace span is split into 8 equal steps, giving 8 ticks that start at the minimum
        // start time. For example, a minimum of 1000 and a maximum of 1800 give ticks at 1000,
        // 1100, ..., 1700. Integer division truncates the step size.
        long difference = (maxEndTime - minStartTime) / 8;
        for (int i = 0; i < 8; i++) {
            tickValuesForXaxis.add(minStartTime + (i * difference));
        }
        metaData.put("min_starttime", minStartTime);
        metaData.put("max_endtime", maxEndTime);
        metaData.put("span_count", traceList.size());
        metaData.put("tick_values_for_xaxis", tickValuesForXaxis);
        metaData.put("component_filter_options", filterOptions);
        metaData.put("uninstrumented_code", isUninstrumentCodePresent);
        return metaData;
    }

    public static JSONObject getNestedJSONTraceFormat(RequestInfo rInfo) {
        String traceInfoId = rInfo.getCustom("traceInfoId").toString();
        JSONObject json = new JSONObject();


        try {
            long applicationId = rInfo.getApplicationId();
            Map traceDetails = (Boolean) rInfo.getCustom("applogs_data") ? getTraceDetailsFromAppLogs(traceInfoId, applicationId) : getTraceDetails(traceInfoId, applicationId, rInfo.getTimePair());
            long instanceId = StringUtils.getAsLong(traceDetails.get("instanceid"));

            JSONArray traceData = (JSONArray) ((List<?>) TransactionTraceFileAPI.getStoredTraceInfo(instanceId, traceDetails)).get(0);
            // traceList, rootSpan and dtIndex are static, so every call shares them. The stored
            // trace's first span is taken as the root.
            traceList = SpanData.fromJSON(traceData);
            SpanData root = traceList.get(0);
            rootSpan = new SpanData(root.getParentId(), root.getExclusive(), root.getId(), root.getComponent(), root.getName(), root.getTotal(), root.getTime(), getChildren(root.getId()), root.isHasSQL(), root.isHasSqlTrace(), root.getSqlIdx(), root.isHasExcTrace(), root.getExcIdx(), root.isHasExtInfo(), root.getExtInfoIdx(), root.isDtTrace(), root.getDtIdx(), null, null, null);
            constructTraceJSON(rootSpan.getChildren());
            json.put("meta_data", getTraceMetaData());
            json.put("nested_trace", JSONConverter.getDataAsJSONExcludingNull(rootSpan));
            // Resets the placeholder counter for the next call. If an exception is thrown earlier,
            // this reset is skipped.
            dtIndex = -1L;
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to fetch nested trace details.", e);
        }
        return json;
    }

    public static JSONObject getTraceDetails(RequestInfo rInfo, String trace_id, String sid, String resourceId) throws Exception {
        if (trace_id != null) {
            return getAllTraceDetails(rInfo, trace_id, sid, resourceId);
        }

        JSONObject json = new JSONObject();

        String traceInfoId = rInfo.getCustom("traceInfoId").toString();
        try {
            long applicationId = rInfo.getApplicationId();
            int lastIndex = traceInfoId.lastIndexOf("_");
            long collectionTime = StringUtils.getAsLong(traceInfoId.substring(lastIndex + 1));

            Map traceDetails = null;
            // The trace is read from app logs when the request asks for it, or when the collection
            // time embedded after the last "_" of traceInfoId is older than the META retention
            // period.
            boolean useAppLogs = (Boolean) rInfo.getCustom("applogs_data") || collectionTime < System.currentTimeMillis() - DataType.META.getRetentionPeriod();
            if (useAppLogs) {
                traceDetails = getTraceDetailsFromAppLogs(traceInfoId, applicationId);
            }
            // Falls back to the stored trace details when app logs were not used or gave nothing
            // back.
            if (!useAppLogs || traceDetails == null || traceDetails.isEmpty()) {
                traceDetails = getTraceDetails(traceInfoId, applicationId, rInfo.getTimePair());
            }
            long instanceId = StringUtils.getAsLong(traceDetails.get("instanceid"));


            Object traceDataObj = TransactionTraceFileAPI.getStoredTraceInfo(instanceId, traceDetails);
            TransactionInfo transactionInfoData = APMInsightDBUtil.getTransactionInfo(StringUtils.getAsLong(traceDetails.get("transactionid")), applicationId, null);

            // Instance info is only added for application or instance scope.
            if (rInfo.getScope().equals(ResourceType.APPLICATION) || rInfo.getScope().equals(ResourceType.INSTANCE)) {
                ApplicationInfo applicationInfoData = APMInsightDBUtil.getApplicationInfo(applicationId);
                json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.instance_info.name(), applicationInfoData.getInstanceInfoById(instanceId).getDataAsJSON(true));
            }
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_info.name(), transactionInfoData.getDataAsJSON(true));

            JSONObject traceData = new JSONObject();
            if (traceDataObj instanceof List) {
                List traceDataList = (List) traceDataObj;
                // Positions 0 to 3 hold the trace, sqls, slowest components and components
                // breakup. Positions 4 and 5 are read unconditionally once the size reaches 4.
                // Positions 6 to 10 are optional and each one is guarded by its own size check.
                if (traceDataList.size() >= 4) {
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace.name(), traceDataList.get(0));
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.sqls.name(), traceDataList.get(1));
                    // db_query_count is taken from the size of the sqls list. When the stored data
                    // is not a list, it is set to 0 further down.
                    traceDetails.put(APMInsightAPIConstants.COMMON_DATA_KEYS.db_query_count.name(), ((List<?>) traceDataList.get(1)).size());
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.slowest_components.name(), traceDataList.get(2));
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.components_breakup.name(), traceDataList.get(3));
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.slowest_components_graph.name(), GraphsAPI.getGraphInstance(rInfo).getSplitupChart(GraphDataHelper.constrMap((JSONArray) traceDataList.get(2), "metric", "exclusive"), GraphInterface.GraphType.RESPONSETIMESPLITUP));
                    if (traceDataList.get(4) != null) {
                        traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.stack_trace.name(), traceDataList.get(4));
                    }
                    if (traceDataList.get(5) != null) {
                        HashMap httpInputParam = (HashMap) traceDataList.get(5);
                        if (httpInputParam.containsKey("Custom Parameters") || httpInputParam.containsKey("http_headers")) {
                            httpInputParam = APMInsightClientUtilAPI.removeMatchedElements(httpInputParam);
                        }
                        traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.http_args.name(), httpInputParam);
                    }
                    Map miData = null;
                    if (traceDataList.size() >= 7) {
                        miData = (Map) traceDataList.get(6);
                        if (miData != null && miData.containsKey("ext_components")) {
                            JSONArray extComponentsArr = (JSONArray) traceDataList.get(3);
                            if (extComponentsArr != null && !extComponentsArr.isEmpty()) {
                                Set<String> extCompNames = new HashSet();
                                Map<String, Double> extComponents = new HashMap();
                                Map extComp = (Map) miData.get("ext_components");
                                for (Object key : extComp.keySet()) {
                                    Object value = extComp.get(key);
                                    // A map value adds its inner keys as component names. Any
                                    // other value adds the outer key itself.
                                    if (value instanceof Map) {
                                        extCompNames.addAll(((Map) value).keySet());
                                    } else {
                                        extCompNames.add(String.valueOf(key));
                                    }
                                }
                                for (Object comp : extComponentsArr) {
                                    Map<String, Object> compMap = (Map<String, Object>) comp;
                                    String compName = (String) compMap.get("component");
                                    Double compRt = StringUtils.getAsDouble(compMap.get("exclusive"));
                                    // Sums the exclusive times per external component name. Only
                                    // names listed in ext_components are counted, and only
                                    // non-negative times are added. For example, two "HTTP" rows
                                    // of 20.0 and 5.0 give HTTP=25.0.
                                    if (extCompNames.contains(compName) && compRt >= 0.0) {
                                        extComponents.put(compName, compRt + (extComponents.containsKey(compName) ? extComponents.get(compName) : 0.0));
                                    }
                                }
                                traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.ext_components.name(), GraphsAPI.getGraphInstance(rInfo).getSplitupChart(extComponents, GraphInterface.GraphType.RESPONSETIMESPLITUP));
                            }
                        }
                    }
                    // additional_metrics is always put, and is null when the list has fewer than 7
                    // entries.
                    traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.additional_metrics.name(), miData);

                    Map remoteCalls = null;
                    if (traceDataList.size() >= 8) {
                        remoteCalls = (Map)traceDataList.get(7);
                        if (remoteCalls != null) {
                            traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.remote_calls.name(), remoteCalls);
                        }
                    }

                    if (traceDataList.size() >= 9) {
                        JSONArray excArray = (JSONArray) traceDataList.get(8);
                        if (excArray != null) {
                            traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.exceptions.name(), excArray);
                        }
                    }

                    if (traceDataList.size() >= 10) {
                        JSONArray dtArray = (JSONArray) traceDataList.get(9);
                        if (dtArray != null) {
                            AgentConfigInfo agentConfig = APMInsightDBUtil.getAgentConfigForApplicationId(applicationId);
                            String skipGroupingTxnPattern="";
                            if(agentConfig!=null){
                                skipGroupingTxnPattern=(String)agentConfig.getAgentSpecificConfig().get("transaction.keyword.skip.grouping");
                            }

                            if (StringUtils.isEmptyString(skipGroupingTxnPattern)) {
                                // With no keywords the lookahead is empty, so every digit-bearing
                                // segment is grouped.
                                skipGroupingTxnPattern="";
                            }else {
                                skipGroupingTxnPattern=skipGroupingTxnPattern+"(\\/|\\z)";
                                // Turns the comma-separated keyword list into one negative
                                // lookahead, so a segment that starts with any listed keyword,
                                // followed by "/" or end of string, is left as is. For "abc,def"
                                // the result is "(?!abc(\/|\z)|def(\/|\z))". The doubled
                                // backslashes are needed because replaceAll treats backslashes in
                                // the replacement specially.
                                skipGroupingTxnPattern="(?!"+skipGroupingTxnPattern.replaceAll(",","(\\\\/|\\\\z)|")+")";
                            }
                            int id = 0;
                            for(Object eachTrace : dtArray) {
                                JSONObject eachObj = (JSONObject) eachTrace;
                                // A downstream entry that already has a txn_id, or whose instance
                                // id is -1, ends the loop. All later entries keep their stored
                                // values.
                                if(eachObj.get("txn_id")!=null || StringUtils.getAsLong((Object)eachObj.get("instance_id"))==-1) {
                                    break;
                                }
                                id++;
                                String dtTransactionName = (String) eachObj.get("txn_name");
                                long dtStartTime = (Long) eachObj.get("start_time");
                                long dtInsId = (Long) eachObj.get("instance_id");

                                long dtAppId = APMInsightDBUtil.getAppIdForInsId(dtInsId);
                                InstanceInfo instanceInfo = APMInsightDBUtil.getInstanceInfoForInsId(dtInsId);

                                eachObj.put("application_id",dtAppId);
                                eachObj.put("ins_info",instanceInfo);
                                if(dtTransactionName.indexOf("?")>-1){
                                    dtTransactionName = dtTransactionName.substring(0,dtTransactionName.indexOf("?"));
                                }

                                // Replace path segments containing digits with "*" unless they match a skip-grouping keyword
                                TransactionType tType=dtTransactionName.startsWith("transaction/bckgrnd/")?TransactionType.BGT:TransactionType.HTTP;
                                dtTransactionName=dtTransactionName.replaceAll("(?<!^)(\\/)"+skipGroupingTxnPattern+"[a-zA-Z$_+!*(),%-.:]*[0-9*]+[a-zA-Z0-9$_+!*(),%-.:]*(?=(\\/|\\z))","$1*");
                                // Strips the prefix of the detected transaction type, so the name
                                // matches the keys of the per-type transaction maps below.
                                dtTransactionName=dtTransactionName.substring(tType.getTxnNamePrefix().length());
                                // Names longer than 150 characters are cut to their first 149
                                // characters.
                                dtTransactionName=dtTransactionName.length()>150?dtTransactionName.substring(0,149):dtTransactionName;

                                eachObj.put("txn_name",dtTransactionName);
                                long transactionId = -1;
                                Map allWebTxnsInfo=APMInsightDBUtil.getAllTransactionsByApp(dtAppId,TransactionType.HTTP,true);
                                Map allBGTxnsInfo=APMInsightDBUtil.getAllTransactionsByApp(dtAppId,TransactionType.BGT,true);
                                transactionId = tType.equals(TransactionType.HTTP)?StringUtils.getAsLong(allWebTxnsInfo.get(dtTransactionName)):StringUtils.getAsLong(allBGTxnsInfo.get(dtTransactionName));
                                // If the name is not in the cached map, a direct lookup by name is
                                // tried. An id of -1 after both lookups means no response time can
                                // be fetched, so resp_time is set to an empty string.
                                if (transactionId == -1) {
                                    transactionId = APMInsightDBUtil.getTransactionIdByName(dtTransactionName, dtAppId, tType.name());
                                }
                                eachObj.put("txn_id", transactionId);
                                if(transactionId!=-1) {
                                    // Builds the trace key in the same
                                    // "instance_transaction_starttime" shape that the top of
                                    // getTraceDetails splits on the last "_".
                                    String dtTraceInfoId = (dtInsId + "_" + transactionId + "_" + dtStartTime).toString();
                                    Map dtTraceDetails = getTraceDetails(dtTraceInfoId, dtAppId, null);
                                    eachObj.put("resp_time", dtTraceDetails.get("rt"));
                                } else {
                                    eachObj.put("resp_time", "");
                                }
                            }
                            traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.distributed_traces.name(), dtArray);
                        }
                    }

                    if (traceDataList.size() > 10) {
                        traceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.ext_info.name(), traceDataList.get(10));
                    }
                }
                json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace_data.name(), traceData);
            } else {
                traceDetails.put(APMInsightAPIConstants.COMMON_DATA_KEYS.db_query_count.name(), 0);
                json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace_data.name(), traceDataObj);
            }
            TxnTraceInfo txnTraceInfo = new TxnTraceInfo(traceDetails);
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace_details.name(), txnTraceInfo.getDataAsJSON(true));
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to fetch trace details.", e);
        }
        return json;
    }

}
