package com.me.apminsight.client.api.data.helpers;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ExceptionInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.me.apminsight.client.api.APMInsightAPIConstants;
import com.me.apminsight.client.api.TracesAPI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Stream;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TracesDataHelper extends BaseDataHelper {

    public static Object getTracesForExceptionList(RequestInfo requestInfo, Object exceptionList, Integer traceCount) {
        if (requestInfo.getResourceType().equals(ResourceType.EXCEPTION)) {
            for (Object excObj : (List<Object>) exceptionList) {
                JSONObject excJson = (JSONObject) excObj;
                ExceptionInfo excInfo = (ExceptionInfo) excJson.get(APMInsightAPIConstants.COMMON_DATA_KEYS.exception_info.name());

                try {
                    String query = SQLQueryAPI.getSQLString("logs.get.traces.by.excep", new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), excInfo.getExceptionName()});
                    excJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.traces.name(), ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), traceCount, null));
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces for application (exception id) - " + requestInfo.getApplicationId() + " (" + excInfo.getExceptionId() + ")", e);
                }
            }

            return exceptionList;
        } else if (requestInfo.getResourceType().equals(ResourceType.ERROR)) {
            List<JSONObject> errorList = new ArrayList<>();
            for (Object[] errorArr : (List<Object[]>) exceptionList) {
                try {
                    JSONObject errorJson = new JSONObject();

                    String query = SQLQueryAPI.getSQLString("logs.get.traces.by.status", new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), errorArr[0]});
                    errorJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.id.name(), errorArr[0]);
                    errorJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.count.name(), errorArr[1]);
                    errorJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.traces.name(), ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), traceCount, null));

                    errorList.add(errorJson);
                } catch (Exception e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces for application (error) - " + requestInfo.getApplicationId() + " (" + errorArr[0] + ")", e);
                }
            }

            return errorList;
        }

        return new ArrayList<Object>();
    }

    public static Map getTxnIdForTraceIdFromLogs(Long[] timeWindow, String traceId, Long applicationId) throws Exception {

        PartitionContext context = new PartitionContext(applicationId);
        APMDataTableType tableType = APMDataTableType.TRACE_INFO;
        context.setDataTableType(tableType);
        context.setDataType(DataType.META);
        new APMInsightQueryConstructor(context, timeWindow);
        Object[] queryParams = {applicationId, traceId};
        Map traceInfoMap = new HashMap();
        String query = "";
        query = SQLQueryAPI.getSQLString("logs.get.trace.data.byid",queryParams);

        APMInsightLogger.getClientLogger().log(Level.FINE, "Query to fetch all traces is " + query);
        JSONArray result = ApplogsQueryAPI.executeTraceQuery(SQLQueryAPI.getSQLString(query, queryParams), new Long[]{timeWindow[0], timeWindow[1]});
        if (result != null && result.size() > 0) {
            traceInfoMap = (Map) result.get(0);
            APMInsightLogger.getLogger().log(Level.FINE, "Trace info from applogs = " + traceInfoMap);
        }
        return traceInfoMap;
    }

    private static JSONObject getTraceDetailsForTraceInfoFromLogs(Long[] timeWindow, String traceId, Long applicationId) throws Exception {
        Map traceInfoMap = getTxnIdForTraceIdFromLogs(timeWindow, traceId, applicationId);
        Long instanceId = (Long) traceInfoMap.get("instanceid");
        String trace_id = instanceId + "_" + traceInfoMap.get("transactionid") + "_" + traceInfoMap.get("collectiontime");

        String url = "/apminsight/ins/" + instanceId + "/tr/" + trace_id;

        JSONObject data = new JSONObject();
        data.put("trace", TracesAPI.getTraceDetails(url, null, null, null, null));
        data.put("nested_trace", TracesAPI.getNestedJSONTraceFormat(url + "/nested_trace", null, null, null));
        return data;
    }

    public static List<Object[]> getTraceQueryResult(RequestInfo requestInfo, String query, Integer page) {
        try {
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            int endLimit = (page + 1) * limit;
            int startLimit = endLimit - limit;
            String traceQuery = "logtype=\"s247apmtraces\"";

            if (!StringUtils.isEmptyString(query)) {
                // A leading logtype clause is dropped, the trace log type is already set above
                String filter = query.startsWith("logtype") ? query.substring(query.indexOf(' ') + 1) : query;
                if (!hasBalancedGroups(filter)) {
                    throw new IllegalArgumentException("Unbalanced parentheses or quotes in trace query");
                }
                traceQuery += " and (" + filter + ")";
            }

            return executeTraceQueryAndRequestAttributes(traceQuery.trim(), requestInfo.getTimePair(), startLimit + "-" + endLimit, requestInfo);
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception in executing applogs query to fetch traces.", e);
        }

        return new ArrayList<>();
    }

    private static boolean hasBalancedGroups(String query) {
        int depth = 0;
        boolean quoted = false;
        for (int i = 0; i < query.length(); i++) {
            char c = query.charAt(i);
            if (quoted && c == '\\') {
                i++;
            } else if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == '(') {
                depth++;
            } else if (!quoted && c == ')' && --depth < 0) {
                return false;
            }
        }
        return depth == 0 && !quoted;
    }

    public static Object[] getQueryParam(RequestInfo requestInfo, Object[] params, String logType) {
        Object[] queryParams;
        if(requestInfo.getScope().equals(ResourceType.APPLICATION) || requestInfo.getScope().equals(ResourceType.SERVERLESS))
        {
            long applicationId=requestInfo.getApplicationId();
            ApplicationInfo applicationInfoData=APMInsightDBUtil.getApplicationInfo(applicationId);
            String applicationName=applicationInfoData.getApplicationName();
            Long[] insIds=applicationInfoData.getInstanceIds();
            JSONObject json=applicationInfoData.getInstanceInfoById(insIds[0]).getDataAsJSON(true);
            String type=(String)json.get("ins_type");
            queryParams=new Object[]{logType,"and svc CONTAINS \""+applicationName+"\" and styp CONTAINS \""+type+"\""};
        }
        else
        {
            queryParams=new Object[]{logType, "and ins_id CONTAINS " + "\"" + requestInfo.getScopeId()+"\""};
        }

        Object[] result = Stream.concat(Arrays.stream(queryParams), Arrays.stream(params))
        .toArray();

        return result;
    }

}
