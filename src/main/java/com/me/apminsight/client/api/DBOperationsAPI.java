/*
 * Serves database-operation views for a request URI. Each entry point turns the URI into a
 * RequestInfo through constructRequestInfo, then reads from DBOperationsDataHelper, the database
 * cache or app-log queries. A Boolean all-traces flag switches most entry points to log-backed
 * queries keyed by an operation name instead of a stored resource id. The list and CSV paths try
 * app logs first when logs are enabled, and fall back to stored metrics only when the logs give
 * nothing. The String-URI entry points catch exceptions and return handleApiException's result, so
 * callers get an error object instead of a throw.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.client.struts.bean.RTInfo;
import com.calvodex.apminsight.common.APMInsightConstants;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.DBOperationInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.BaseDataHelper;
import com.me.apminsight.client.api.data.helpers.DBOperationsDataHelper;
import com.me.apminsight.client.api.data.helpers.OtelApplogsDataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DBOperationsAPI extends APMInsightBaseAPI {

    public static Object getDBOperationsDataList(String requestURI, String search) throws Exception {
        return getDBOperationsDataList(requestURI, search, null);
    }

    public static Object getDBOperationsDataList(String requestURI, String search, String jsonInput) throws Exception {
        return getDBOperationsDataList(requestURI, search, jsonInput, null);
    }

    /**
     * When alltraces is set, the log-based list is returned at once, with no table wrapping and no
     * app-log or database fallback.
     */
    public static Object getDBOperationsDataList(String requestURI, String search, String jsonInput, Boolean alltraces) throws Exception {
        try {

            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            if (StringUtils.getAsBoolean(alltraces)) {
                return getAllTracesDBList(requestInfo);
            }
            // The empty array is only a placeholder. With app logs disabled, fetchFromDB stays
            // true and the database path always replaces it.
            Object result = new Object[0];
            boolean fetchFromDB = Boolean.TRUE;
            if (InsightUtilApi.isAppLogsEnabled()) {
                result = BaseDataHelper.getMetricDataListFromLogs(requestInfo, null, search);
                // Only a non-empty log result skips the database. If the logs return 0 rows,
                // fetchFromDB stays true and the stored metrics are still queried.
                if (((List) result).size() > 0) {
                    fetchFromDB = Boolean.FALSE;
                }
            }
            if (fetchFromDB) {
                // An empty search requests every operation. Any other search first goes through
                // metadata matching.
                result = StringUtils.isEmptyString(search) ? getDBOperationsDataList(requestInfo) : getMatchsDBOpnList(requestInfo, search);
            }
            // Any view type other than "table" gets the bare list. Table views get the list
            // wrapped together with a total count.
            if (!requestInfo.getViewType().equals("table")) {
                return result;
            }
            // total_count is the length of the cached name-to-id map for this application. It is
            // computed apart from result, so a filtered search still reports the application's
            // full operation count.
            Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("DBOPERATION_INFO_MAP_NAME_VS_ID", requestInfo.getApplicationId()));
            JSONObject txnData = new JSONObject();
            txnData.put("total_count", size);
            txnData.put("tabledata", result);
            return txnData;

        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * The operationid column name is passed as the pattern argument to request the unfiltered
     * list. getDboDataCSV uses the same convention when its pattern is empty.
     */
    public static Object getDBOperationsDataList(RequestInfo requestInfo) {
        return DBOperationsDataHelper.getSortedDBOperationsList(requestInfo, RawTableSchema.Column.operationid.name());
    }

    /**
     * getMatchedMetaData turns the search into a pattern. An empty pattern means nothing matched,
     * so an empty list is returned without querying metrics.
     */
    public static Object getMatchsDBOpnList(RequestInfo requestInfo, String search) {
        String pattern = DBOperationsDataHelper.getMatchedMetaData(requestInfo, search);
        return StringUtils.isEmptyString(pattern) ? new ArrayList() : DBOperationsDataHelper.getSortedDBOperationsList(requestInfo, pattern);

    }


    public static Object getDBOperationData(String requestURI) throws Exception {
        return getDBOperationData(requestURI, null);
    }

    public static Object getDBOperationData(String requestURI, String jsonInput) throws Exception {
        return getDBOperationData(requestURI, jsonInput, null, null);

    }

    public static Object getDBOperationData(String requestURI, String jsonInput, Boolean isAllTraces, String dbOpnName) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            if (StringUtils.getAsBoolean(isAllTraces)) {
                return getAlltracesDBData(requestInfo, dbOpnName);
            }
            return getDBOperationData(requestInfo);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }


    /**
     * Both lookups use the request's resource id. A missing piece is stored as an empty string
     * instead of being left out, so the map always carries both keys.
     */
    public static Object getDBOperationData(RequestInfo requestInfo) {
        Map<String, Object> dbOperationData = new HashMap<>();
        DBOperationInfo dbInfo = APMInsightDBUtil.getOperationInfo(requestInfo.getResourceId(), requestInfo.getApplicationId());
        dbOperationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.db_operation_info.name(), dbInfo != null ? dbInfo.getDataAsJSON(true) : "");
        RTInfo rtInfo = BaseDataHelper.getResTimeValues(requestInfo.getResourceId(), requestInfo);
        dbOperationData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.response_time_data.name(), rtInfo != null ? rtInfo.getDataAsJSON(true) : "");
        return dbOperationData;
    }

    public static Object getDBOperationRawData(String requestURI) throws Exception {
        return getDBOperationRawData(requestURI, null);
    }


    public static Object getDBOperationRawData(String requestURI, String jsonInput) throws Exception {
        return getDBOperationRawData(requestURI, jsonInput, null, null);
    }

    /**
     * With all traces, the raw rows come from app logs for dbOpnName. Otherwise they come from the
     * stored data for the parsed resource id.
     */
    public static Object getDBOperationRawData(String requestURI, String jsonInput, Boolean isAllTraces, String dbOpnName) throws Exception {
        try {
            if (StringUtils.getAsBoolean(isAllTraces)) {
                return getDbRawList(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI), dbOpnName);
            }
            return getDBOperationRawData(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI));
        } catch (Exception e) {
            return handleApiException(e);
        }
    }


    /**
     * Helper failures are printed and passed to processErrorResponse, whose return value is
     * dropped here. The caller receives an empty list, so it sees no rows instead of an error
     * object.
     */
    public static Object getDBOperationRawData(RequestInfo requestInfo) {
        try {
            return DBOperationsDataHelper.getRawDataForDBOperation(requestInfo);
        } catch (Exception e) {
            e.printStackTrace();
            processErrorResponse(e);
            return new ArrayList();
        }
    }


    public static JSONObject getDBOperationInfo(String requestURI) throws Exception {
        return getDBOperationInfo(requestURI, null, null);
    }

    /**
     * In all-traces mode dbOpnName is read as "operation/table"; for example, "SELECT/users" gives
     * operation SELECT and table users. If the database knows that pair, its id becomes the
     * resource id and the stored path runs. A result of -1 sends the request to the log-built info
     * instead.
     */
    public static JSONObject getDBOperationInfo(String requestURI, Boolean isAllTraces, String dbOpnName) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);
            if (StringUtils.getAsBoolean(isAllTraces)) {
                String operationName = dbOpnName.split("/")[0];
                String tableName = dbOpnName.split("/")[1];
                long opId = APMInsightDBUtil.getOperationIdByName(operationName, tableName, requestInfo.getApplicationId());
                if (opId == -1) {
                    return getAlltracesDBInfo(requestInfo, dbOpnName);
                } else {
                    requestInfo.setResourceId(opId);
                }
            }
            DBOperationInfo dbInfo = APMInsightDBUtil.getDBOpnInfoById(requestInfo.getResourceId(), requestInfo.getApplicationId());
            // An unknown operation id yields an empty JSON object, not an error.
            if (dbInfo == null) {
                return new JSONObject();
            }
            JSONObject result = dbInfo.getDataAsJSON();
            if (StringUtils.getAsBoolean(isAllTraces) && dbInfo != null) {
                // Setting operationId to the name the caller sent gives the same key that
                // getAlltracesDBInfo produces on the log path.
                result.put("operationId", dbOpnName);
            }
            return result;
        } catch (Exception e) {
            return handleApiException(e);
        }

    }

    public static Object getDBTraceDetails(String requestURI, Integer traceLimit, String jsonInput) throws Exception {
        return getDBTraceDetails(requestURI, traceLimit, jsonInput, null, null);
    }

    public static Object getDBTraceDetails(String requestURI, Integer traceLimit,
                                           String jsonInput, Boolean isAllTraces, String dbOpnName) throws Exception {
        try {
            // The all-traces branch hands the raw URI to TxnAPI, sorted "DESC", without building a
            // RequestInfo here.
            if (StringUtils.getAsBoolean(isAllTraces)) {
                return TxnAPI.getTxnsDataList(requestURI, dbOpnName, traceLimit, "DESC", jsonInput, true);
            }
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getDBTraceDetails(requestInfo, traceLimit);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Failures are logged at SEVERE and become an empty list. The public overload's catch
     * therefore sees only failures raised before this call.
     */
    private static List<Object> getDBTraceDetails(RequestInfo requestInfo, Integer traceLimit) throws Exception {
        try {
            return DBOperationsDataHelper.getDBTraceDetails(requestInfo, traceLimit);
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to fetch txn details for DBops", e);
            return new ArrayList();
        }
    }

    /**
     * dbReport starts empty, so with app logs disabled, or with an empty log report, the
     * stored-metrics CSV is built instead.
     */
    public static Object getDBOperationsDataCSV(String requestURI, String pattern, String jsonInput, String exportType) throws Exception {
        try {
            RequestInfo reqInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            JSONObject dbReport = new JSONObject();
            if (InsightUtilApi.isAppLogsEnabled()) {
                dbReport = BaseDataHelper.getMetricsDataCSVFromLogs(reqInfo, pattern);
            }
            if (!dbReport.isEmpty()) {
                return dbReport;
            }
            return getDboDataCSV(reqInfo, pattern);
        } catch (Exception ex) {
            return handleApiException(ex);
        }

    }

    private static Object getDboDataCSV(RequestInfo reqInfo, String pattern) throws Exception {
        try {
            // An empty pattern selects all operations through the operationid column name. Unlike
            // getMatchsDBOpnList, an empty match result is still passed on to
            // getDBOperationsReport.
            pattern = StringUtils.isEmptyString(pattern) ? RawTableSchema.Column.operationid.name() : DBOperationsDataHelper.getMatchedMetaData(reqInfo, pattern);
            return DBOperationsDataHelper.getDBOperationsReport(reqInfo, pattern);
        } catch (Exception e) {
            return processErrorResponse(e);
        }
    }


    public static Object getDboRawDataCSV(String requestURI, String exportType) throws Exception {
        try {
            return getDboRawDataCSV(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI));
        } catch (Exception e) {
            return handleApiException(e);
        }

    }

    /**
     * Errors become whatever processErrorResponse returns, so this method yields either a report
     * or an error response.
     */
    private static Object getDboRawDataCSV(RequestInfo requestInfo) throws Exception {
        try {
            return DBOperationsDataHelper.getRawDataReport(requestInfo);
        } catch (Exception e) {
            return processErrorResponse(e);
        }
    }


    /**
     * Runs the "logs.get.alltraces.db.list" service query with a trace-table name and an
     * all-traces resource-id condition, over the request's time pair. A null result becomes an
     * empty array; other rows are shaped by getTxnResData.
     */
    public static JSONArray getAllTracesDBList(RequestInfo requestInfo) throws Exception {
        Object query_params[] = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo)
        };
        JSONArray queryResult = OtelApplogsDataHelper.getResultForServiceBasedQuery("logs.get.alltraces.db.list",
                query_params, requestInfo.getTimePair(), "");
        if (queryResult == null) {
            return new JSONArray();
        }
        return OtelApplogsDataHelper.getTxnResData(queryResult, true, new HashMap(), null,requestInfo);
    }

    public static JSONObject getAlltracesDBInfo(RequestInfo requestInfo, String name) {
        JSONObject result = new JSONObject();
        try {
            Object query_params[] = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), name};
            String query = SQLQueryAPI.getSQLString("logs.get.alltraces.db.info", query_params);
            // The query looks back one month from the current time, ignoring the request's own
            // time window. Only the first returned row is used.
            JSONArray traceList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", new Long[]{System.currentTimeMillis() - APMInsightConstants.ApmTimeUnit.Month.getValue(), System.currentTimeMillis()}, "DESC", "1-2", query.trim());
            if (traceList.isEmpty()) {
                return result;
            }
            JSONObject jsonobj = (JSONObject) traceList.get(0);
            // Splits on "/" when present, otherwise on "-", so "SELECT/users" and "SELECT-users"
            // both give operation SELECT and table users.
            String[] fn_name = name.contains("/") ? name.split("/") : name.split("-");
            result.put("dbName", String.valueOf(jsonobj.get("db_n")));
            result.put("operationId", name);
            result.put("operationName", fn_name[0]);
            // applicationId takes the request's parent id here, not getApplicationId.
            result.put("applicationId", requestInfo.getParentId());
            result.put("tableName", fn_name[1]);
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception in fetching the db info data from logs", e);
        }
        return result;
    }

    /**
     * The info goes in first, then every entry from getAllTracesDBData is merged over it. A helper
     * key equal to db_operation_info would therefore replace the info.
     */
    public static Object getAlltracesDBData(RequestInfo requestInfo, String name) throws Exception {
        Map<String, Object> dbData = new HashMap<>();
        dbData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.db_operation_info.name(), getAlltracesDBInfo(requestInfo, name));
        dbData.putAll(BaseDataHelper.getAllTracesDBData(requestInfo, name));
        return dbData;
    }

    /**
     * Same query shape as getAllTracesDBList, but it uses the raw-list query key, adds the name as
     * a third parameter, and shapes rows through AlltracesApplogQueryAPI.
     */
    public static Object getDbRawList(RequestInfo requestInfo, String txn_name) throws Exception {
        Object query_params[] = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), txn_name
        };
        JSONArray queryResult = OtelApplogsDataHelper.getResultForServiceBasedQuery("logs.get.raw.alltraces.db.list",
                query_params, requestInfo.getTimePair(), "");
        if (queryResult == null) {
            return new JSONArray();
        }
        return AlltracesApplogQueryAPI.getDBRawListResult(queryResult);
    }

    /**
     * Returns the operation metrics for the transaction that the URI and jsonInput select.
     */
    public static Object getDBOperationsByTransaction(String requestURI, String jsonInput) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return DBOperationsDataHelper.getDBOperationMetricsForTransaction(requestInfo);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

}
