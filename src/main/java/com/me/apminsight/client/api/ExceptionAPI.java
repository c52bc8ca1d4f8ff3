/*
 * Serves exception and error views for a request URI. Each entry point builds a RequestInfo and
 * then chooses a data source. The list methods check, in order, the all-traces or bttn flags
 * (log-based top lists), then the request's "applogs_data" custom flag (log-based lists), and
 * otherwise query stored metrics with a transaction pattern. That pattern is the resource id when
 * the request targets a transaction, and is derived from the transaction type otherwise. The
 * URI-based methods catch exceptions and return handleApiException's result.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.ExceptionDataHelper;
import com.me.apminsight.client.api.data.helpers.TxnDataHelper;
import com.me.apminsight.client.api.graphs.GraphDataHelper;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ExceptionAPI extends APMInsightBaseAPI {

    public static Object getExceptionsDataList(String requestURI, String search, Integer traceCount) throws Exception {
        return getExceptionsDataList(requestURI, search, traceCount, null, null);
    }

    public static Object getExceptionsDataList(String requestURI, String search, Integer traceCount, String txnType, String jsonInput) throws Exception {
        return getExceptionsDataList(requestURI, search, traceCount, txnType, jsonInput, null);
    }


    public static Object getExceptionsDataList(String requestURI, String search, Integer traceCount, String txnType, String jsonInput, Boolean alltraces) throws Exception {
        return getExceptionsDataList(requestURI, search, traceCount, txnType, jsonInput, alltraces, null, null, null);
    }

    public static Object getExceptionsDataList(String requestURI, String search, Integer traceCount, String txnType, String jsonInput, Boolean alltraces, Boolean bttn, String txnName, String expName) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            // Either flag alone routes to the top-exception list, with bttn and txnName forwarded.
            // This check runs before the applogs_data flag is read.
            if (StringUtils.getAsBoolean(alltraces) || StringUtils.getAsBoolean(bttn)) {
                return ExceptionDataHelper.getTopExceptionList(requestInfo, search, bttn, txnName);
            }
            if ((Boolean) requestInfo.getCustom("applogs_data")) {
                return ExceptionDataHelper.getExceptionsListFromLogs(requestInfo, search, traceCount, alltraces, txnName);
            }
            // For a TRANSACTION resource, its id becomes the pattern; resource id 42 gives "42".
            // Other resource types derive the pattern from txnType.
            Long transactionId = requestInfo.getResourceType().equals(ResourceType.TRANSACTION) ? requestInfo.getResourceId() : null;
            String txnPattern = transactionId == null ? ExceptionDataHelper.getTxnPattern(txnType) : transactionId.toString();
            // An empty search uses the exceptionid column name to list every exception. Any other
            // search first resolves matching ids.
            return StringUtils.isEmptyString(search) ? ExceptionDataHelper.getExceptionList(requestInfo, RawTableSchema.Column.exceptionid.name(), txnPattern) : getMatchedExc(requestInfo, search, txnPattern);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }


    public static Object getTransactionByExceptionCount(String requestURI, Integer traceLimit, String jsonInput) throws Exception {
        return getTransactionByExceptionCount(requestURI, traceLimit, jsonInput, null, null);
    }

    public static Object getTransactionByExceptionCount(String requestURI, Integer traceLimit, String jsonInput, Boolean isAllTraces, String entityName) throws Exception {
        return getTransactionByExceptionCount(requestURI, traceLimit, jsonInput, isAllTraces, null, entityName, null);
    }

    /**
     * The bttn flag is checked first, then isAllTraces, then stored exception counts by
     * transaction. A null traceLimit becomes 3 on each of the three paths.
     */
    public static Object getTransactionByExceptionCount(String requestURI, Integer traceLimit, String jsonInput, Boolean isAllTraces, Boolean bttn, String entityName, String expName) throws Exception {

        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if (StringUtils.getAsBoolean(bttn)) {
                return TxnDataHelper.getTxnsDataListFromAllTracesLogs(requestInfo, traceLimit != null ? traceLimit : 3, entityName, expName);
            }
            if (StringUtils.getAsBoolean(isAllTraces)) {
                return TxnDataHelper.getTxnsDataListFromAllTracesLogsData(requestInfo, traceLimit != null ? traceLimit : 3, entityName);
            }
            return ExceptionDataHelper.getTransactionListByExceptionCount(requestInfo, ResourceType.TRANSACTION, traceLimit != null ? traceLimit : 3);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    public static Object getExceptionsRawData(String requestURI) throws Exception {
        return getExceptionsRawData(requestURI, null);
    }

    public static Object getExceptionsRawData(String requestURI, String jsonInput) throws Exception {
        return getExceptionsRawData(requestURI, jsonInput, null, null);
    }

    public static Object getExceptionsRawData(String requestURI, Boolean isAllTraces, String entityName) throws Exception {
        return getExceptionsRawData(requestURI, null, isAllTraces, entityName);
    }

    /**
     * All-traces requests read raw rows from exception logs. Otherwise graph raw data is fetched
     * with the "get.exc.graphdata.byexcid" query key.
     */
    public static Object getExceptionsRawData(String requestURI, String jsonInput, Boolean isAllTraces, String entityName) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if (StringUtils.getAsBoolean(isAllTraces)) {
                return getExcepRawList(requestInfo, entityName);
            }
            return GraphDataHelper.getExceptionRawData(requestInfo, "get.exc.graphdata.byexcid", true, null);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }


    /**
     * An empty match result means no exception matched the search, so an empty list is returned
     * without querying.
     */
    public static Object getMatchedExc(RequestInfo rInfo, String search, String txnPattern) {
        String matchIds = ExceptionDataHelper.getMatchedMetaData(rInfo, search);
        return StringUtils.isEmptyString(matchIds) ? new ArrayList() : ExceptionDataHelper.getExceptionList(rInfo, matchIds, txnPattern);
    }


    public static Object getErrorsList(String requestURI) throws Exception {
        return getErrorsList(requestURI, null, null);
    }

    public static Object getErrorsList(String requestURI, String txnType, String jsonInput) throws Exception {
        return getErrorsList(requestURI, txnType, jsonInput, null, null);
    }

    public static Object getErrorsList(String requestURI, String txnType, String jsonInput, String search, Boolean alltraces) throws Exception {
        return getErrorsList(requestURI, txnType, jsonInput, search, alltraces, null, null, null);
    }

    /**
     * The same flag order as getExceptionsDataList applies here, but the error lists are used
     * instead of the exception lists.
     */
    public static Object getErrorsList(String requestURI, String txnType, String jsonInput, String search, Boolean alltraces, Boolean bttn, String txnName, String expName) throws Exception {
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if (StringUtils.getAsBoolean(alltraces) || StringUtils.getAsBoolean(bttn)) {
                return ExceptionDataHelper.getTopErrorList(requestInfo, search, bttn, txnName);
            }
            if ((Boolean) requestInfo.getCustom("applogs_data")) {
                return ExceptionDataHelper.getErrorListFromLogs(requestInfo, alltraces, txnName);
            }
            // The empty check runs before equals. Only the attribute "count" takes this
            // counts-only branch, which uses the transaction id pattern for a transaction
            // resource.
            if (!StringUtils.isEmptyString(requestInfo.getAttribute()) && requestInfo.getAttribute().equals("count")) {
                Long transactionId = requestInfo.getResourceType().equals(ResourceType.TRANSACTION) ? requestInfo.getResourceId() : null;
                String txnPattern = transactionId == null ? ExceptionDataHelper.getTxnPattern(txnType) : transactionId.toString();
                return ExceptionDataHelper.getErrorsList(requestInfo, txnPattern);
            }
            // The default response carries both error rate and error count. Here the count always
            // uses the txnType pattern, even when the request targets a transaction.
            JSONObject json = new JSONObject();
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.error_rate, ExceptionDataHelper.getErrorRateFromApmData(requestInfo));
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.error_count, ExceptionDataHelper.getErrorsList(requestInfo, ExceptionDataHelper.getTxnPattern(txnType)));
            return json;
        } catch (Exception e) {
            return handleApiException(e);
        }
    }


    /**
     * Returns the most recent exception trace for the request the URI and jsonInput describe.
     */
    public static Object getRecentExceptionTrace(String requestURI, String jsonInput) throws Exception {
        try {
            return ExceptionDataHelper.getRecentExceptionTrace(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput));
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    public static Object getExcepRawList(RequestInfo requestInfo, String txnName) throws Exception {
        // The third query parameter is 0 when the request URL contains "exc" and 1 otherwise. The
        // resource check uses constructResourceIdCheck, not the all-traces variant.
        Object query_params[] = new Object[]{"s247apmexceptions", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), requestInfo.getRequestUrl().contains("exc") ? 0 : 1};
        String query = SQLQueryAPI.getSQLString("logs.get.raw.alltraces.err.excep.list", query_params);
        JSONArray queryResult = InsightUtilApi.queryDataFromAppLogs("s247apmexceptions", requestInfo.getTimePair(), "DESC", query.trim());
        // A null log result becomes an empty array. Other rows are shaped by
        // getALlTracesErrorRawList.
        if (queryResult == null) {
            return new JSONArray();
        }
        return ExceptionDataHelper.getALlTracesErrorRawList(queryResult);
    }
}
