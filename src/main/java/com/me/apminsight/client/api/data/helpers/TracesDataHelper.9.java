package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.request.attribute.RequestAttributesConstants;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightAPIConstants;
import com.me.apminsight.client.api.AlltracesApplogQueryAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings("unchecked")

public class TracesDataHelper extends BaseDataHelper {

    public static JSONObject getTraceFilterResultFromTraceDataLogs(RequestInfo requestInfo, JSONObject filterInput)
    {
        try
        {
            String andOpr = " and ";
            String dynamicCondition = "";
            JSONObject resultJson = new JSONObject();
            if(requestInfo.getResourceType().equals(ResourceType.ERROR)) {
                dynamicCondition = andOpr+APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STATUS.getValue()+">=400";
            } else if (requestInfo.getResourceType().equals(ResourceType.DISTRIBUTED_TRACE)){
                dynamicCondition = andOpr+APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DISTRIBUTED_COUNT.getValue()+">0";
            }
            if (filterInput.containsKey("txn")) {
                dynamicCondition += andOpr + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue() + " contains \"" + filterInput.get("txn")+"\"";
            }
            if (filterInput.containsKey("excep")) {
                dynamicCondition += andOpr + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION.getValue() + " contains \"" + filterInput.get("excep")+"\"";
            }
            if (filterInput.containsKey("comp")) {
                dynamicCondition += andOpr + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue() + " contains \"" + filterInput.get("comp")+"\"";
            }
            if (filterInput.containsKey("db")) {
                dynamicCondition += andOpr + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DB_STATEMENT.getValue() + " contains \"" + filterInput.get("db")+"\"";
            }
            if (filterInput.containsKey("method")) {
                dynamicCondition += andOpr + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_METHOD.getValue() + " contains \"" + filterInput.get("method")+"\"";
            }
            if (filterInput.containsKey("rt")) {
                dynamicCondition += andOpr + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DURATION.getValue() + filterInput.get("rt");
            }
            if (filterInput.containsKey("status_code")) {
                dynamicCondition += andOpr + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STATUS.getValue() + " contains \"" + filterInput.get("status_code")+"\"";
            }
            if(filterInput.containsKey("trace_id"))
            {
                dynamicCondition+=andOpr+APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue()+ " contains \""+filterInput.get("trace_id") + "\"";
            }
            if(filterInput.containsKey(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_KEY.getDisplayName()))
            {
                dynamicCondition+=andOpr+ APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_KEY.getValue()+ " contains \""+filterInput.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_KEY.getDisplayName()) + "\"";
            }
            if(filterInput.containsKey(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_VALUE.getDisplayName()))
            {
                dynamicCondition+=andOpr+ APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_VALUE.getValue()+ " contains \""+filterInput.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_VALUE.getDisplayName()) + "\"";
            }
            if(filterInput.containsKey(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_KEY.getDisplayName()))
            {
                dynamicCondition+=andOpr+ APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_KEY.getValue()+ " contains \""+filterInput.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_KEY.getDisplayName()) + "\"";
            }
            if(filterInput.containsKey(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_VALUE.getDisplayName()))
            {
                dynamicCondition+=andOpr+ APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_VALUE.getValue()+ " contains \""+filterInput.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_VALUE.getDisplayName()) + "\"";
            }
            if(filterInput.containsKey(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_KEY.getDisplayName()))
            {
                dynamicCondition+=andOpr+ APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_KEY.getValue()+ " contains \""+filterInput.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_KEY.getDisplayName()) + "\"";
            }
            if(filterInput.containsKey(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_VALUE.getDisplayName()))
            {
                dynamicCondition+=andOpr+ APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_VALUE.getValue()+ " contains \""+filterInput.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_VALUE.getDisplayName()) + "\"";
            }
            // Request attribute keys
            for (Object k : filterInput.keySet()) {
                String key = (String) k;
                if(key.startsWith(RequestAttributesConstants.FieldType.STRING.getEsFieldPrefix())) {
                    dynamicCondition+=andOpr+ key + " contains \""+filterInput.get(key) + "\"";
                } else if(key.startsWith(RequestAttributesConstants.FieldType.NUMERIC.getEsFieldPrefix())) {
                    dynamicCondition+=andOpr+ key + " = \""+filterInput.get(key) + "\"";
                }
            }

            AllTraceAttribute traceAttribute = (requestInfo.getAttribute()!= null)?Enum.valueOf(AllTraceAttribute.class,requestInfo.getAttribute()):AllTraceAttribute.avgrt;
            AllTraceAttribute sortAttribute =  (requestInfo.getCustom("sortKey")!= null)?Enum.valueOf(AllTraceAttribute.class,(String)requestInfo.getCustom("sortKey")):traceAttribute;
            if(requestInfo.getAttribute() ==null){
                requestInfo.setAttribute(traceAttribute.toString());
            }
            String sortOrder = (requestInfo.getCustom("sortOrder")!= null)?(String)requestInfo.getCustom("sortOrder"):"DESC";

            long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
            int limit = requestInfo.getListSize();
            //defaults to 50
            limit = (limit > 0) ? limit : 50;

            String query = "";
            if (StringUtils.isEmptyString(dynamicCondition)) {
                Object[] queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), Enum.valueOf(AllTraceAttribute.class, requestInfo.getAttribute()).getQueryThresholdName(), threshold};
                query = SQLQueryAPI.getSQLString("logs.get.alltraces.dynamic.traces.list", queryParams);
            } else {
                // Replacing dynamic condition in alltraces query
                Object[] queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), Enum.valueOf(AllTraceAttribute.class, requestInfo.getAttribute()).getQueryThresholdName(), threshold, dynamicCondition.startsWith(andOpr) ? dynamicCondition.substring(andOpr.length()) : dynamicCondition};
                query = SQLQueryAPI.getSQLString("logs.get.all.slow.traces.by.dynamic.condition", queryParams);
            }
            if(Attribute.ct.equals(traceAttribute)){
                query = query.replace(traceAttribute.getApplogKey()+">=", traceAttribute.getApplogKey()+"<=");
            }
            //avg rt list passed on to the filter query
            Object[] params = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), Enum.valueOf(AllTraceAttribute.class, requestInfo.getAttribute()).getQueryThresholdName(), threshold,limit};
            String avgrqueryName="logs.get.alltraces.dynamic.traces.list.avgrt";
            String avgquery = SQLQueryAPI.getSQLString(avgrqueryName,params);
            Object avgrtList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", avgquery.trim());

            String allTracesSortOrder = (requestInfo.getCustom("sortOrder")!= null)?(String)requestInfo.getCustom("sortOrder"):"DESC";

            if(filterInput.containsKey("start_count") && filterInput.containsKey("end_count"))
            {
                resultJson = executeTraceDataFilterQueryWithRequestAttributes(query, requestInfo.getTimePair(), StringUtils.getAsInteger(filterInput.get("start_count")), StringUtils.getAsInteger(filterInput.get("end_count")), sortAttribute.getApplogKey(), allTracesSortOrder,avgrtList, requestInfo);
            }
            else if(filterInput.containsKey("page"))
            {
                int page = StringUtils.getAsInteger(filterInput.get("page"));
                page = (page < 0)?0:page;
                resultJson = executeTraceDataFilterQueryWithRequestAttributes(query, requestInfo.getTimePair(), page*limit, page*limit+limit, sortAttribute.getApplogKey(), allTracesSortOrder,avgrtList, requestInfo);
            }
            else
            {
                resultJson = executeTraceDataFilterQueryWithRequestAttributes(query, requestInfo.getTimePair(), 0, limit, sortAttribute.getApplogKey(), allTracesSortOrder,avgrtList, requestInfo);
            }

            if(resultJson.isEmpty() && StringUtils.getAsLong(resultJson.get("total_count"))==0)
            {
                resultJson.put("total_count",0);
                resultJson.put("traces",new ArrayList());
            }

            return resultJson;
        }
        catch (Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in filtering trace based on user input.",e);
        }

        return new JSONObject();
    }

    public static List<JSONObject> getFilterOptionsFromTraceDataLogs(RequestInfo requestInfo, String pattern, String value)
    {
        try
        {
            String logKey = "";
            String dynamicCondition = "";
            String additionalCriteria = "";
            switch (pattern)
            {
                case "txn":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue();
                    break;
                case "excep":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION.getValue();
                    break;
                case "comp":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue();
                    break;
                case "db":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DB_NAME.getValue();
                    break;
                case "method":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_METHOD.getValue();
                    break;
                case "status_code":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STATUS.getValue();
                    break;
                case "trace_id":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue();
                    break;
                case "c_param_key":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_KEY.getValue();
                    break;
                case "http_hdr_key":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_KEY.getValue();
                    break;
                case "in_param_key":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_KEY.getValue();
                    break;
                case "c_param_value":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_VALUE.getValue();
                    if(!StringUtils.isEmptyString(value)) {
                        dynamicCondition = " and " + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_KEY.getValue() + " = \"" + value + "\"";
                        additionalCriteria = " having " + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM_KEY.getValue() + " = \"" + value + "\"";
                    }
                    break;
                case "http_hdr_value":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_VALUE.getValue();
                    if(!StringUtils.isEmptyString(value)) {
                        dynamicCondition = " and " + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_KEY.getValue() + " = \"" + value + "\"";
                        additionalCriteria = " having " + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS_KEY.getValue() + " = \"" + value + "\"";
                    }
                    break;
                case "in_param_value":
                    logKey = APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_VALUE.getValue();
                    if(!StringUtils.isEmptyString(value)) {
                        dynamicCondition = " and " + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_KEY.getValue() + " = \"" + value + "\"";
                        additionalCriteria = " having " + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS_KEY.getValue() + " = \"" + value + "\"";
                    }
                    break;
                default:break;
            }

            if(!StringUtils.isEmptyString(logKey))
            {
                AllTraceAttribute traceAttribute = (requestInfo.getAttribute()!= null)?Enum.valueOf(AllTraceAttribute.class,requestInfo.getAttribute()):AllTraceAttribute.avgrt;
                AllTraceAttribute sortAttribute =  (requestInfo.getCustom("sortKey")!= null)?Enum.valueOf(AllTraceAttribute.class,(String)requestInfo.getCustom("sortKey")):traceAttribute;
                if(requestInfo.getAttribute() ==null){
                    requestInfo.setAttribute(traceAttribute.toString());
                }
                String sortOrder = (requestInfo.getCustom("sortOrder")!= null)?(String)requestInfo.getCustom("sortOrder"):"DESC";

                long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
                int limit = requestInfo.getListSize();
                //defaults to 50
                limit = (limit > 0) ? limit : 50;
                if(requestInfo.getResourceType().equals(ResourceType.ERROR)) {
                    dynamicCondition = " and status>=400 ";
                } else if (!requestInfo.getResourceType().equals(ResourceType.TRACE)){
                    dynamicCondition = " and "+APMInsightConstants.APM_APPLOG_KEYS.distributedtracecount+">0";
                }
                Object[] queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), Enum.valueOf(AllTraceAttribute.class, requestInfo.getAttribute()).getQueryThresholdName(), threshold, dynamicCondition, logKey + additionalCriteria};
                String query = SQLQueryAPI.getSQLString("logs.get.alltraces.groupby", queryParams);

                JSONArray queryResult = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", query.trim());

                if (queryResult != null && !queryResult.isEmpty()) return getFilterOptionsFromLogResult(queryResult, logKey, requestInfo.getApplicationId(), pattern);
            }
        }
        catch(Exception e)
        {
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception in getting options for trace advanced filter.",e);
        }

        return new ArrayList<JSONObject>();
    }

    public static List<Object> getTraceDetailsFromLogs(RequestInfo requestInfo, String txnName, String excName, int limit) throws Exception {
        String queryName;
        Object[] queryParams;
        String expName = "";
        if (!StringUtils.isEmptyString(excName)) {
            String condition =  isErrorCode(excName) ? "and status CONTAINS \"" + excName + "\"" : "and exps.key CONTAINS \"" + excName + "\"";
            if (!StringUtils.isEmptyString(txnName)){
                queryName = "logs.get.all.traces.by.exception.count.org";
                queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), condition, txnName};
            } else {
                queryName = "logs.get.all.traces.by.exception.count";
                queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), condition};
            }
            expName =  isErrorCode(excName) ? "" : excName;
        }
        else {
            queryName = "logs.get.all.traces.by.txnName";
            queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), txnName};
        }
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair(), "1-"+limit);
        return AlltracesApplogQueryAPI.processAllTracesErrTxnTrace(traceList, expName);
    }

    public static Boolean isErrorCode(String value){
        try{
            StringUtils.getAsInteger(value);
            return StringUtils.getAsInteger(value) > 200 && StringUtils.getAsInteger(value) < 600;
        }
        catch(NumberFormatException e){
            return false;
        }
    }
}
