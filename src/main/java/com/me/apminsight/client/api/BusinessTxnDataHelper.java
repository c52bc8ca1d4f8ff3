/*
 * Runs business-transaction drill-downs against app-log trace data: the request's "subCategory"
 * custom value picks a named SQL query for slow or failed queries, or routes "stacktrace" to
 * getBusiTxnStackTrace for one trace and span. Exceptions in either method are returned through
 * handleApiException instead of being thrown.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.util.InsightUtilApi;

public class BusinessTxnDataHelper extends APMInsightBaseAPI {

	public static Object getBusiTxnSlowQueries(String requestURI, String sortBy, String txnName, String traceId, String spanId) throws Exception {
		try {
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);
			String queryName = null;
			// The null check comes before equals because getCustom returns null when the key is
			// absent.
			if (requestInfo.getCustom("subCategory") != null && requestInfo.getCustom("subCategory").equals("slowquery")) {
				queryName = "get.business.txn.slow.queries.list";
			} else if (requestInfo.getCustom("subCategory") != null && requestInfo.getCustom("subCategory").equals("failedquery")) {
					queryName = "get.business.txn.failed.queries.list";
			} else if (requestInfo.getCustom("subCategory") != null && requestInfo.getCustom("subCategory").equals("stacktrace")) {
				// Stack traces return early, skipping the list query and AlltracesApplogQueryAPI
				// post-processing.
				return getBusiTxnStackTrace(requestInfo, txnName, traceId, spanId);
			}
			Object[] queryParams = {"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), txnName, requestInfo.getListSize()};
			String query = SQLQueryAPI.getSQLString(queryName, queryParams);
			// The row range is derived from the list size, so a list size of 25 requests "1-25".
			Object slowQueriesList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", "1-" + requestInfo.getListSize(), query.trim());
			return AlltracesApplogQueryAPI.processBusiTxnQueriesList(slowQueriesList, requestInfo.getScopeId());
		} catch(Exception e) {
			return handleApiException(e);
		}
	}

	public static Object getBusiTxnStackTrace(RequestInfo requestInfo, String txnName, String traceId,  String spanId) throws Exception {
		try {
			Object[] queryParams = {"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), txnName, traceId, spanId};
			String query = SQLQueryAPI.getSQLString("get.business.tr.stacktrace", queryParams);
			// The range here is fixed as "1-2" instead of following the list size.
			return InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", "1-2", query.trim());
		} catch(Exception e) {
			return handleApiException(e);
		}
	}
}
