package com.me.apminsight.client.api.data.helpers;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.request.attribute.RequestAttributesConstants;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.me.apminsight.client.api.APMInsightAPIConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class TracesDataHelper extends BaseDataHelper {

    public static Object getTracesByParametersFromLogs(RequestInfo requestInfo, String method, String pattern, String txnName) {
        try {
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            String query = null;
            if (!StringUtils.isEmptyString(method) && !StringUtils.isEmptyString(pattern)) {
                String condition = "HTTP Method=" + method + "," + pattern;
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.parameters.name(), condition, " contains ", " and ")};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.dynamic.condition", queryParams);
            } else if (!StringUtils.isEmptyString(method)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), "HTTP Method=" + method};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.params", queryParams);
            } else if (!StringUtils.isEmptyString(pattern)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), pattern};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.params", queryParams);
            } else {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), APMInsightConstants.APM_APPLOG_KEYS.parameters};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.non.empty.field", queryParams);
            }
            query = StringUtils.isEmptyString(txnName) ? query : SQLQueryAPI.getSQLString("logs.get.traces.by.txn.name", new Object[]{query, txnName});
            List<Object[]> traces = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, Attribute.avgrt.getApplogKey());
            return addTxnInfo(traces, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on parameters.", e);
            return new ArrayList<>();
        }
    }

    public static Object getTracesByTxnNameFromLogs(RequestInfo requestInfo, String pattern) {
        try {
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            String query = null;
            if (StringUtils.isEmptyString(pattern)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo)};
                query = SQLQueryAPI.getSQLString("logs.get.all.data", queryParams);
            } else {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), pattern};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.txn", queryParams);
            }
            List<Object[]> traces = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, Attribute.avgrt.getApplogKey());
            return addTxnInfo(traces, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on txn name.", e);
            return new ArrayList<>();
        }
    }

    public static List<Object[]> filterTracesBasedOnExcepCount(List<Object[]> traces, String pattern, Integer count) {
        List<Object[]> tracesList = new ArrayList<>();
        for (Object[] eachTrace : traces) {
            Map<String, List<Map<String, String>>> stackTraceMap = (Map<String, List<Map<String, String>>>) eachTrace[17];
            int stackTraceCount = 0;
            for (String eachExcep : stackTraceMap.keySet()) {
                if (eachExcep.contains(pattern)) {
                    stackTraceCount += stackTraceMap.get(eachExcep).size();
                }
            }
            if (stackTraceCount >= count) {
                Object[] resultTrace = new Object[eachTrace.length + 1];
                System.arraycopy(eachTrace, 0, resultTrace, 0, eachTrace.length);
                resultTrace[resultTrace.length - 1] = stackTraceCount;
                tracesList.add(resultTrace);
            }
        }
        ApplogsQueryAPI.sortResultJson(tracesList, 18);
        return tracesList;
    }

    public static JSONObject getTraceFilterResultFromLogs(RequestInfo requestInfo, JSONObject filterInput) {
        try {
            String andOpr = " and ";
            String dynamicCondition = "";
            JSONObject resultJson = new JSONObject();
            if (requestInfo.getScope() == ResourceType.SERVERLESS && (Boolean) requestInfo.getCustom("serverless_sub_type")) {
                if (requestInfo.getSubResources() == null) {
                    resultJson.put("total_count", 0);
                    resultJson.put("traces", new ArrayList<>());
                    return resultJson;
                }
                String condition = "";
                if (requestInfo.getCustom("child_type").equals(ResourceType.FUNCTION.getShortName())) {
                    condition = " != \"" + ResourceType.APPLOGIC.getShortName() + "\"";
                } else {
                    condition = " = \"" + requestInfo.getCustom("child_type") + "\"";
                }
                dynamicCondition = andOpr + APMInsightConstants.APM_APPLOG_KEYS.childtype.toString() + condition;
            }
            if (filterInput.containsKey("groupId") && StringUtils.getAsBoolean(requestInfo.getCustom("isGroup"))) {
                Long txnGroupId = APMInsightDBUtil.getKeyTxnMonIdForTxnId(StringUtils.getAsLong(filterInput.get("groupId")), requestInfo.getApplicationId());
                dynamicCondition = andOpr + APMInsightConstants.APM_APPLOG_KEYS.groupids + " contains " + txnGroupId;
            }
            if (requestInfo.getResourceType().equals(ResourceType.ERROR)) {
                dynamicCondition = andOpr + APMInsightConstants.APM_APPLOG_KEYS.iserrortrace + "=1";
            } else if (requestInfo.getResourceType().equals(ResourceType.DISTRIBUTED_TRACE)) {
                dynamicCondition = andOpr + APMInsightConstants.APM_APPLOG_KEYS.distributedtracecount + ">0";
            }
            if (filterInput.containsKey("txn")) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.transactionname + " contains \"" + filterInput.get("txn") + "\"";
            }
            if (filterInput.containsKey("excep")) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.exceptions + " contains \"" + filterInput.get("excep") + "\"";
            }
            if (filterInput.containsKey("comp")) {
                String compIds = APMInsightDBUtil.getComponentIdsForType(requestInfo.getApplicationId(), (String) filterInput.get("comp"));
                dynamicCondition += andOpr + replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.externalcomponents.name(), compIds, " contains ", " or ");
            }
            if (filterInput.containsKey("db")) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.operations + " contains \"" + filterInput.get("db") + "\"";
            }
            if (filterInput.containsKey("param")) {
                String paramValue = (String) filterInput.get("param");
                List<String> params = StringUtils.splitContainsValue(paramValue, 255);
                dynamicCondition += andOpr + replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.parameters.name(), params, " contains ", " and ");
            }
            if (filterInput.containsKey("code")) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.message + " contains \"" + filterInput.get("code") + "\"";
            }
            if (filterInput.containsKey("method")) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.parameters + " contains \"HTTP Method=" + filterInput.get("method") + "\"";
            }
            if (filterInput.containsKey("rt")) {

                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.responsetime + filterInput.get("rt");
            }

            if (filterInput.containsKey("ext")) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.externalcomponentcount + filterInput.get("ext");
            }
            if (filterInput.containsKey("status_code")) {
                dynamicCondition += andOpr + APMInsightConstants.APM_APPLOG_KEYS.httpstatuscode + " contains \"" + filterInput.get("status_code") + "\"";
            }
            for (Object k : filterInput.keySet()) {
                String key = (String) k;
                if (key.startsWith(RequestAttributesConstants.FieldType.STRING.getEsFieldPrefix())) {
                    dynamicCondition += andOpr + key + " contains \"" + filterInput.get(key) + "\"";
                } else if (key.startsWith(RequestAttributesConstants.FieldType.NUMERIC.getEsFieldPrefix())) {
                    dynamicCondition += andOpr + key + " = \"" + filterInput.get(key) + "\"";
                }
            }
            Attribute traceAttribute = requestInfo.getAttribute() != null ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
            Attribute sortAttribute = requestInfo.getCustom("sortKey") != null ? Enum.valueOf(Attribute.class, (String) requestInfo.getCustom("sortKey")) : traceAttribute;
            long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
            int limit = requestInfo.getListSize();
            limit = limit > 0 ? limit : 50;
            String query = "";
            if (StringUtils.isEmptyString(dynamicCondition)) {
                query = SQLQueryAPI.getSQLString("logs.get.slow.txn.traces", new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), traceAttribute.getApplogKey(), threshold});
            } else {
                query = SQLQueryAPI.getSQLString("logs.get.slow.traces.by.dynamic.condition", new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), traceAttribute.getApplogKey(), threshold, dynamicCondition.startsWith(andOpr) ? dynamicCondition.substring(andOpr.length()) : dynamicCondition});
            }
            if (Attribute.ct.equals(traceAttribute)) {
                query = query.replace(traceAttribute.getApplogKey() + ">=", traceAttribute.getApplogKey() + "<=");
            }
            String sortOrder = requestInfo.getCustom("sortOrder") != null ? (String) requestInfo.getCustom("sortOrder") : "DESC";
            if (filterInput.containsKey("start_count") && filterInput.containsKey("end_count")) {
                resultJson = executeTraceFilterQueryWithRequestAttributes(query, requestInfo.getTimePair(), StringUtils.getAsInteger((filterInput.get("start_count"))), StringUtils.getAsInteger((filterInput.get("end_count"))), sortAttribute.getApplogKey(), sortOrder, requestInfo);
            } else if (filterInput.containsKey("page")) {
                int page = StringUtils.getAsInteger((filterInput.get("page")));
                page = page < 0 ? 0 : page;
                resultJson = executeTraceFilterQueryWithRequestAttributes(query, requestInfo.getTimePair(), page * limit, page * limit + limit, sortAttribute.getApplogKey(), sortOrder, requestInfo);
            } else {
                resultJson = executeTraceFilterQueryWithRequestAttributes(query, requestInfo.getTimePair(), 0, limit, sortAttribute.getApplogKey(), sortOrder, requestInfo);
            }
            if (!resultJson.isEmpty() && StringUtils.getAsLong(resultJson.get("total_count")) > 0) {
                resultJson.put("traces", appendConfigInfoandAvgrtForLogsData(requestInfo, (List<Object[]>) resultJson.remove("traces"), RawTableSchema.Column.transactionid.name()));
            } else {
                resultJson.put("total_count", 0);
                resultJson.put("traces", new ArrayList<>());
            }
            return resultJson;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in filtering trace based on user input.", e);
            return new JSONObject();
        }
    }

    public static List<JSONObject> getFilterOptionsFromLogs(RequestInfo requestInfo, String pattern, String keyTxnName) {
        try {
            // pattern is the field whose filter options are fetched, for example txn name, exception etc.
            String logKey = "";
            switch (pattern) {
                case "txn":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.transactionname.name();
                    break;
                case "excep":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.exceptions.name();
                    break;
                case "comp":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.externalcomponents.name();
                    break;
                case "db":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.operations.name();
                    break;
                case "param":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.parameters.name();
                    break;
                case "code":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.message.name();
                    break;
                case "method":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.parameters.name();
                    break;
                case "status_code":
                    logKey = APMInsightConstants.APM_APPLOG_KEYS.httpstatuscode.name();
                    break;
                default:
                    logKey = pattern;
                    break;
            }
            if (!StringUtils.isEmptyString(logKey)) {
                Attribute traceAttribute = requestInfo.getAttribute() != null ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
                long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
                String dynamicCondition = "";
                if (requestInfo.getResourceType().equals(ResourceType.ERROR)) {
                    dynamicCondition = " and " + APMInsightConstants.APM_APPLOG_KEYS.iserrortrace + "=1";
                } else if (!requestInfo.getResourceType().equals(ResourceType.TRACE)) {
                    dynamicCondition = " and " + APMInsightConstants.APM_APPLOG_KEYS.distributedtracecount + ">0";
                }
                if (keyTxnName != null) {
                    dynamicCondition = " and transactionname contains \"" + keyTxnName + "\" ";
                }
                String query = SQLQueryAPI.getSQLString("logs.get.groupby", new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), traceAttribute.getApplogKey(), threshold, dynamicCondition, logKey});
                JSONArray queryResult = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair());
                if (queryResult != null && !queryResult.isEmpty()) {
                    return getFilterOptionsFromLogResult(queryResult, logKey, requestInfo.getApplicationId(), pattern);
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting options for trace advanced filter.", e);
        }
        return new ArrayList<>();
    }

    private static List<JSONObject> getFilterOptionsFromLogResult(JSONArray queryResult, String logKey, Long applicationId, String pattern) {
        List<JSONObject> optionsList = new ArrayList<>();
        Set<String> distinctValues = new HashSet<>();
        if (pattern.equals("method") && logKey.equals("parameters")) {
            for (Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                String paramValue = (String) recordJson.get(logKey);
                if (!StringUtils.isEmptyString(paramValue)) {
                    if (paramValue.contains("HTTP Method")) {
                        try {
                            JSONObject paramJson = (JSONObject) new JSONParser().parse(paramValue);
                            if (paramJson.containsKey("HTTP Method")) {
                                distinctValues.add((String) paramJson.get("HTTP Method"));
                            }
                        } catch (Exception e) {
                            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in parsing the custom parameters.", e);
                        }
                    }
                }
            }
        } else if (pattern.equals("method") && logKey.equals("http_m")) {
            for (Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                String paramValue = (String) recordJson.get(logKey);
                if (!StringUtils.isEmptyString(paramValue)) {
                    distinctValues.add(paramValue);
                }
            }
        } else if (pattern.equals("param")) {
            for (Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                String paramValue = (String) recordJson.get(logKey);
                if (!StringUtils.isEmptyString(paramValue)) {
                    distinctValues.add(paramValue);
                }
            }
        } else if(pattern.equals("status_code")) {
            for (Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                String paramValue = String.valueOf(recordJson.get(logKey));
                if (!StringUtils.isEmptyString(paramValue)) {
                    distinctValues.add(paramValue);
                }
            }
        } else if (pattern.equals("txn") && logKey.equals("url")) {
            for (Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                String paramValue = (String) recordJson.get(logKey);
                if (!StringUtils.isEmptyString(paramValue)) {
                    distinctValues.addAll(Arrays.asList(paramValue.split(",")));
                }
            }
        } else if (logKey.contains("num_req")) {
            for (Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                // numbers rendered in exponent notation are turned into plain long values
                Object numValue = (recordJson.get(logKey) instanceof Number) && ((String.valueOf(recordJson.get(logKey))).contains("E")) ? ((Number) recordJson.get(logKey)).longValue() : recordJson.get(logKey);
                if (numValue != null) {
                    String paramValue = String.valueOf(numValue);
                    if (!StringUtils.isEmptyString(paramValue)) {
                        distinctValues.add(paramValue);
                    }
                }
            }
        } else {
            for (Object eachRecord : queryResult) {
                JSONObject recordJson = (JSONObject) eachRecord;
                String paramValue = (String) recordJson.get(logKey);
                if (!StringUtils.isEmptyString(paramValue)) {
                    distinctValues.addAll(Arrays.asList(paramValue.split(",")));
                }
            }
        }
        if (logKey.equals(APMInsightConstants.APM_APPLOG_KEYS.externalcomponents.name())) {
            Map compsMap = ResourceType.COMPONENT.getMetaInfoMap(applicationId);
            Set compNameSet = new HashSet<>();
            for (String eachValue : distinctValues) {
                JSONObject filterOption = new JSONObject();
                String compName = ((ComponentInfo) ResourceType.COMPONENT.getMetaInfo(compsMap, StringUtils.getAsLong(eachValue), applicationId)).getComponentName();
                if (!compNameSet.contains(compName)) {
                    compNameSet.add(compName);
                    filterOption.put("id", optionsList.size() + 1);
                    filterOption.put("name", compName);
                    optionsList.add(filterOption);
                }
            }
        } else if (logKey.equals(APMInsightConstants.APM_APPLOG_KEYS.message.name())) {
            for (String eachValue : distinctValues) {
                if (eachValue.contains("()")) {
                    JSONObject filterOption = new JSONObject();
                    filterOption.put("id", optionsList.size() + 1);
                    filterOption.put("name", eachValue.substring(0, (eachValue.indexOf("()") + 2)));
                    optionsList.add(filterOption);
                }
            }
        } else {
            for (String eachValue : distinctValues) {
                JSONObject filterOption = new JSONObject();
                filterOption.put("id", optionsList.size() + 1);
                filterOption.put("name", eachValue);
                optionsList.add(filterOption);
            }
        }
        return optionsList;
    }

}
