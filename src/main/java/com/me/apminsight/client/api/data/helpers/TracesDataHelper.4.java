package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.DBOperationInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.me.apminsight.client.api.APMInsightAPIConstants;
import com.me.apminsight.client.api.data.helpers.dao.SpanData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

public class TracesDataHelper extends BaseDataHelper {
    private static final Map<TraceType, String> TRACE_TYPE_MAP;
    public static List<SpanData> traceList;

    public enum TraceType {ALL, SLOW_TRANSACTION, ERRORS}

    public static List<Object[]> getSlowTxnTracesFromLogs(RequestInfo requestInfo, String pattern, int page)
            throws Exception {
        Attribute traceAttribute = requestInfo.getAttribute() != null ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
        Attribute sortAttribute = requestInfo.getCustom("sortKey") != null ? Enum.valueOf(Attribute.class, (String) requestInfo.getCustom("sortKey")) : traceAttribute;
        String sortOrder = requestInfo.getCustom("sortOrder") != null ? (String) requestInfo.getCustom("sortOrder") : "DESC";
        long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
        int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
        String queryName = null;
        Object[] queryParams = null;
        int endLimit = (page + 1) * limit;
        int startLimit = endLimit - limit;
        if (StringUtils.isEmptyString(pattern)) {
            queryName = "logs.get.slow.txn.traces";
            queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), traceAttribute.getApplogKey(), threshold};
        } else {
            queryName = "logs.get.slow.txn.traces.by.pattern";
            queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), pattern, traceAttribute.getApplogKey(), threshold};
        }
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        if (requestInfo.getCustom("groupId") != null) {
            Long txnGroupId = APMInsightDBUtil.getKeyTxnMonIdForTxnId(StringUtils.getAsLong(requestInfo.getCustom("groupId")), requestInfo.getApplicationId());
            query = query.trim() + " and " + APMInsightConstants.APM_APPLOG_KEYS.groupids + " contains " + txnGroupId;
        }
        return executeTraceQueryWithSortAndRequestAttributes(query, requestInfo.getTimePair(), startLimit + "-" + endLimit, sortAttribute.getApplogKey(), sortOrder, requestInfo);
    }

    public static List<Object[]> getSlowTxnTracesFromLogsWithTxnIds(RequestInfo requestInfo, String matchIds, int page)
            throws Exception {
        Attribute traceAttribute = requestInfo.getAttribute() != null ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
        Attribute sortAttribute = requestInfo.getCustom("sortKey") != null ? Enum.valueOf(Attribute.class, (String) requestInfo.getCustom("sortKey")) : traceAttribute;
        String sortOrder = requestInfo.getCustom("sortOrder") != null ? (String) requestInfo.getCustom("sortOrder") : "DESC";
        long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
        threshold = threshold < 0 ? 0 : threshold;
        int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
        String queryName = null;
        Object[] queryParams = null;
        int endLimit = (page + 1) * limit;
        int startLimit = endLimit - limit;
        if (StringUtils.isEmptyString(matchIds)) {
            queryName = "logs.get.slow.txn.traces";
            queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), traceAttribute.getApplogKey(), threshold};
        } else {
            queryName = "logs.get.slow.txn.traces.by.ids";
            queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), matchIds, traceAttribute.getApplogKey(), threshold};
        }
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        return executeTraceQueryWithSortAndRequestAttributes(query, requestInfo.getTimePair(), startLimit + "-" + endLimit, sortAttribute.getApplogKey(), sortOrder, requestInfo);
    }

    public static List<Object[]> getErrorTracesFromLogs(RequestInfo requestInfo, String pattern, int page)
            throws Exception {
        Attribute traceAttribute = requestInfo.getAttribute() != null ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
        Attribute sortAttribute = requestInfo.getCustom("sortKey") != null ? Enum.valueOf(Attribute.class, (String) requestInfo.getCustom("sortKey")) : traceAttribute;
        String sortOrder = requestInfo.getCustom("sortOrder") != null ? (String) requestInfo.getCustom("sortOrder") : "DESC";
        long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
        int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
        String queryName = null;
        Object[] queryParams = null;
        int endLimit = (page + 1) * limit;
        int startLimit = endLimit - limit;
        if (StringUtils.isEmptyString(pattern)) {
            queryName = "logs.get.error.traces";
            queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), traceAttribute.getApplogKey(), threshold};
        } else {
            queryName = "logs.get.error.traces.by.pattern";
            queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), pattern, traceAttribute.getApplogKey(), threshold};
        }
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        return executeTraceQueryWithSortAndRequestAttributes(query, requestInfo.getTimePair(), startLimit + "-" + endLimit, sortAttribute.getApplogKey(), sortOrder, requestInfo);
    }

    public static List<Object[]> getTxnTracesFromLogs(RequestInfo requestInfo, Long txnId, int limit)
            throws Exception {
        RequestInfo clonedReqInfo = (RequestInfo) requestInfo.clone();
        clonedReqInfo.setResourceId(txnId);
        clonedReqInfo.setListSize(limit);
        return getTxnTracesFromLogs(clonedReqInfo, TraceType.ALL, APMInsightConstants.APM_APPLOG_KEYS.responsetime.name(), 0);
    }

    public static List<Object[]> getTxnTracesFromLogs(RequestInfo requestInfo, TraceType traceType, String orderBy, int page) throws Exception {
        String traceAttribute = APMInsightConstants.APM_APPLOG_KEYS.responsetime.name();
        String sortAttribute = requestInfo.getCustom("sortKey") != null ? Enum.valueOf(Attribute.class, (String) requestInfo.getCustom("sortKey")).getApplogKey() : orderBy;
        String sortOrder = requestInfo.getCustom("sortOrder") != null ? (String) requestInfo.getCustom("sortOrder") : "DESC";
        long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
        int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
        String queryName = null;
        Object[] queryParams = null;
        int endLimit = (page + 1) * limit;
        int startLimit = endLimit - limit;
        String txnIdCondition;
        if ((requestInfo.getResourceType().name().contains("GROUP"))) {
            txnIdCondition = APMInsightConstants.APM_APPLOG_KEYS.groupids + " CONTAINS " + APMInsightDBUtil.getKeyTxnMonIdForTxnId(requestInfo.getResourceId(), requestInfo.getScopeId());

        } else {
            txnIdCondition = APMInsightConstants.APM_APPLOG_KEYS.transactionid + "=" + requestInfo.getResourceId();
        }
        if (traceType.equals(TraceType.ALL)) {
            queryName = "logs.get.txn.traces.by.id";
            queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), txnIdCondition, traceAttribute, threshold};
        } else {
            queryName = "logs.get.txn.traces.by.type";
            queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), TRACE_TYPE_MAP.get(traceType), txnIdCondition, traceAttribute, threshold};
        }
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        return ApplogsQueryAPI.executeTxnTraceQueryWithSort(query, requestInfo.getTimePair(), startLimit + "-" + endLimit, sortAttribute, sortOrder, false);
    }

    public static Object getExceptionTracesFromLogs(RequestInfo requestInfo, Boolean txnInfo) throws Exception {
        Long resourceId = requestInfo.getResourceId();
        int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
        List<Object[]> traceList = null;

        if (requestInfo.getResourceType().equals(ResourceType.HTTP)) {
            Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), resourceId};
            String query = SQLQueryAPI.getSQLString("logs.get.traces.by.status", queryParams);
            traceList = ApplogsQueryAPI.executeTxnTraceQuery(query, requestInfo.getTimePair(), limit, APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name(), true);
        } else {
            String exceptionName = APMInsightDBUtil.getExceptionInfoById(resourceId, requestInfo.getApplicationId()).getExceptionName();
            Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), exceptionName};
            String query = SQLQueryAPI.getSQLString("logs.get.traces.by.excep", queryParams);
            traceList = ApplogsQueryAPI.executeTxnTraceQuery(query, requestInfo.getTimePair(), limit, APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name(), true);
        }
        if (txnInfo != null && txnInfo) {
            return addConfigData(traceList, requestInfo.getApplicationId());
        }
        return traceList;
    }

    public static Object getTracesByOpnFromLogs(RequestInfo requestInfo, Boolean txnInfo) throws Exception {
        Long dbOpnId = requestInfo.getResourceId();
        DBOperationInfo dbOpnInfo = APMInsightDBUtil.getDBOpnInfoById(dbOpnId, requestInfo.getApplicationId());
        int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
        Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), dbOpnInfo.getOperationName() + "-" + dbOpnInfo.getTableName()};
        String query = SQLQueryAPI.getSQLString("logs.get.traces.by.dbopn", queryParams);
        List<Object[]> traceList = ApplogsQueryAPI.executeTxnTraceQuery(query, requestInfo.getTimePair(), limit, APMInsightConstants.APM_APPLOG_KEYS.sqltime.name(), true);
        if (txnInfo != null && txnInfo) {
            return addConfigData(traceList, requestInfo.getApplicationId());
        }
        return traceList;
    }

    public static Object getTracesByComponentFromLogs(RequestInfo requestInfo, String matchCompIds, Boolean isFailed,
                                                      String txnName) throws Exception {
        try {
            Attribute traceAttribute = requestInfo.getAttribute() != null ? Enum.valueOf(Attribute.class, requestInfo.getAttribute()) : Attribute.avgrt;
            int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
            String componentsCheck = null;
            if (isFailed != null) {
                if (StringUtils.isEmptyString(matchCompIds)) {
                    componentsCheck = isFailed ? "IsNotEmpty(" + APMInsightConstants.APM_APPLOG_KEYS.failedcomponents + ")" : "IsEmpty(" + APMInsightConstants.APM_APPLOG_KEYS.failedcomponents + ")";
                } else {
                    componentsCheck = replaceINOperator(isFailed ? APMInsightConstants.APM_APPLOG_KEYS.failedcomponents.name() : APMInsightConstants.APM_APPLOG_KEYS.externalcomponents.name(), matchCompIds, " " + "contains" + " ", " or ");
                    if (!isFailed) {
                        componentsCheck += " and " + replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.failedcomponents.name(), matchCompIds, "!=", " and ");
                    }
                }
            } else {
                componentsCheck = StringUtils.isEmptyString(matchCompIds) ? "IsNotEmpty(" + APMInsightConstants.APM_APPLOG_KEYS.externalcomponents + ")" : replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.externalcomponents.name(), matchCompIds, " contains ", " or ");
            }
            Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), componentsCheck};
            String query = SQLQueryAPI.getSQLString("logs.get.traces.by.dynamic.condition", queryParams);
            query = StringUtils.isEmptyString(txnName) ? query : SQLQueryAPI.getSQLString("logs.get.traces.by.txn.name", new Object[]{query, txnName});
            List<Object[]> traceList = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, traceAttribute.getApplogKey());
            return addTxnInfo(traceList, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on components", e);
        }
        return new ArrayList<>();
    }

    public static Object getTracesByDbOpnFromLogs(RequestInfo requestInfo, String tableName, String operationName,
                                                  String txnName) {
        try {
            operationName = StringUtils.isEmptyString(operationName) ? operationName : operationName.toUpperCase();
            int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
            String query = null;
            if (!StringUtils.isEmptyString(operationName) && !StringUtils.isEmptyString(tableName)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), operationName + "-" + tableName};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.dbopn", queryParams);
            } else if (!StringUtils.isEmptyString(tableName)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), tableName};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.dbopn", queryParams);
            } else if (!StringUtils.isEmptyString(operationName)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), operationName};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.dbopn", queryParams);
            } else {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), APMInsightConstants.APM_APPLOG_KEYS.operations};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.non.empty.field", queryParams);
            }
            query = StringUtils.isEmptyString(txnName) ? query : SQLQueryAPI.getSQLString("logs.get.traces.by.txn.name", new Object[]{query, txnName});
            List<Object[]> traceList = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, Attribute.avgrt.getApplogKey());
            return addTxnInfo(traceList, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on db operation.", e);
            return new ArrayList<>();
        }
    }

    public static Object getTracesByExceptionFromLogs(RequestInfo requestInfo, String pattern, Integer count,
                                                      String txnName) {
        try {
            int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
            String query = null;
            boolean filterByCount = false;
            if (!StringUtils.isEmptyString(pattern) && (count != null && count > 0)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), pattern};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.excep", queryParams);
                filterByCount = true;
            } else if (!StringUtils.isEmptyString(pattern)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), pattern};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.excep", queryParams);
            } else if (count != null && count > 1) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), count};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.excep.count", queryParams);
            } else {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), APMInsightConstants.APM_APPLOG_KEYS.exceptions};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.non.empty.field", queryParams);
            }
            query = StringUtils.isEmptyString(txnName) ? query : SQLQueryAPI.getSQLString("logs.get.traces.by.txn.name", new Object[]{query, txnName});
            List<Object[]> traceList = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, Attribute.exc.getApplogKey());
            if (filterByCount) {
                traceList = filterTracesBasedOnExcepCount(traceList, pattern, count);
            }
            return addTxnInfo(traceList, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on exception name.", e);
            return new ArrayList<>();
        }
    }

    public static Object getTracesByMethodCallFromLogs(RequestInfo requestInfo, String pattern, String txnName) {
        try {
            int limit = requestInfo.getListSize() > 0 ? requestInfo.getListSize() : 50;
            String query = null;
            if (StringUtils.isEmptyString(pattern)) {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), APMInsightConstants.APM_APPLOG_KEYS.message};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.non.empty.field", queryParams);
            } else {
                Object[] queryParams = new Object[]{"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), pattern};
                query = SQLQueryAPI.getSQLString("logs.get.traces.by.method", queryParams);
            }
            query = StringUtils.isEmptyString(txnName) ? query : SQLQueryAPI.getSQLString("logs.get.traces.by.txn.name", new Object[]{query, txnName});
            List<Object[]> traceList = ApplogsQueryAPI.executeTraceQuery(query, requestInfo.getTimePair(), limit, Attribute.avgrt.getApplogKey());
            return addTxnInfo(traceList, requestInfo.getApplicationId());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting traces based on given method name.", e);
        }
        return new ArrayList<>();
    }
}
