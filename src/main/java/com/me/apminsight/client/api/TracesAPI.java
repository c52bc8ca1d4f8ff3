/*
 * Serves trace lists, trace details and trace deletions for the client API, mostly as static
 * methods that turn a request URI (plus optional JSON input) into a RequestInfo and then route it.
 * A request goes down one of three routes. The all-traces or business-transaction flags lead to
 * app-log queries built here from named SQL templates. Otherwise, when app logs are enabled,
 * TracesDataHelper's log readers are used, and if not, its database readers. Sort options are
 * parsed into the RequestInfo customs "sortKey", "sortOrder", "groupId" and "isGroup", which later
 * steps read back, so they must be stored before routing. The URI overloads wrap their work in
 * try/catch and return handleApiException's result, so callers get an error payload rather than an
 * exception in most paths.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.BaseDataHelper;
import com.me.apminsight.client.api.data.helpers.TracesDataHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Static API class; constructRequestInfo, handleApiException, processErrorResponse and
 * API_VIEW_URL_PATTERN come from APMInsightBaseAPI. No instance state is kept, so each request
 * carries its whole context in its own RequestInfo.
 */
public class TracesAPI extends APMInsightBaseAPI {

    /**
     * <p/>
     * This method is used to fetch the Transaction traces for a given request.Returns empty ArrayList if traces
     * are not available
     * <p/>
     *
     * @param requestURI URI for accessing Transactions offered by the given Application.
     * @return Object
     * @throws Exception
     */
    public static Object getSlowTxnTraces(String requestURI,String search) throws Exception {
        // All options null means no sorting, page 0, no all-traces routing, and a pattern taken
        // from the search text rather than a transaction type.
        return getSlowTxnTraces(requestURI,search,null,null,null,null,null);
    }
    /**
     * <p/>
     * This method is used to fetch the Transaction traces for a given request.Returns empty ArrayList if traces
     * are not available
     * <p/>
     *
     * @param requestURI URI for accessing Transactions offered by the given Application.
     * @return Object
     * @throws Exception
     */
    public static Object getSlowTxnTraces(String requestURI,String search, String sortOption,String jsonInput,Boolean alltraces,String txnType,Boolean busiTxnTr) throws Exception {
        try {
            // Parsed first because every branch below reads or writes customs and the attribute on
            // this RequestInfo.
            RequestInfo rInfo = APMInsightBaseAPI.constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            int page = 0;
            if (!StringUtils.isEmptyString(sortOption)) {
                // A sort option that is not a JSON object fails the cast; the catch at the end of
                // this method turns that into an API error response.
                JSONObject sortJson = (JSONObject) new JSONParser().parse(sortOption);
                rInfo.addCustom("sortKey", sortJson.get("sort_key"));
                // Only the exact string "ASC" gives ascending order; "asc", any other value or a
                // missing key all give "DESC".
                rInfo.addCustom("sortOrder", sortJson.containsKey("sort_order") ? sortJson.get("sort_order").equals("ASC") ? "ASC" : "DESC" : "DESC");
                page = StringUtils.getAsInteger(sortJson.get("page"));
                // Negative pages are clamped to 0, so page -3 reads as page 0.
                page = page > 0 ? page : 0;
                // groupId is stored here so it can take over as the match pattern further down
                // when no transaction type is given.
                if (sortJson.containsKey("groupId")) {
                    rInfo.addCustom("groupId", sortJson.get("groupId"));
                }
                // Only the presence of groupType counts; whatever its value, isGroup is set to
                // true.
                if (sortJson.containsKey("groupType")) {
                    rInfo.addCustom("isGroup", true);
                }
            }
            // With either all-traces flag set, the attribute picks the query: "sql" gives SQL
            // traces, "exc" gives exception traces, anything else (including no attribute) gives
            // the slow trace list searched on the URL key. Only the last of these uses the parsed
            // page; the search text is ignored on all three.
            if((StringUtils.getAsBoolean(alltraces) || StringUtils.getAsBoolean(busiTxnTr)) && rInfo.getAttribute()!= null && rInfo.getAttribute().equals("sql")){
                return getAlltracesSQLTraces(rInfo);
            }
            else if((StringUtils.getAsBoolean(alltraces) || StringUtils.getAsBoolean(busiTxnTr)) && rInfo.getAttribute()!= null && rInfo.getAttribute().equals("exc")) {
                return getAlltracesExpTraces(rInfo, null,null);
            }
            else if((StringUtils.getAsBoolean(alltraces) || StringUtils.getAsBoolean(busiTxnTr))) {
                return getAlltracesSlowTxnTraces(rInfo, null, null, page,false,APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue());
            }
            // The pattern comes from the first source that applies: a transaction type, then a
            // stored groupId, then the search text.
            String pattern = null;
            if(txnType != null){
                ResourceType txnResType = BaseDataHelper.getResourceTypeWithTxnType(txnType);
                // A null search is passed as "" so the metadata lookup still runs with the
                // transaction type's resource type.
                pattern = search == null? BaseDataHelper.getMatchedMetaData(txnResType,rInfo.getApplicationId(),"") : BaseDataHelper.getMatchedMetaData(txnResType,rInfo.getApplicationId(),search);
            }
            else if(rInfo.getCustom("groupId") != null) {
                pattern = String.valueOf(rInfo.getCustom("groupId"));
            }
            else {
                // With no search text the transactionid column name itself becomes the pattern,
                // which keeps it non-empty so the database route below still queries.
                pattern = StringUtils.isEmptyString(search) ? RawTableSchema.Column.transactionid.name() : TracesDataHelper.getMatchedMetaData(rInfo, search);
            }
            if (InsightUtilApi.isAppLogsEnabled()) {
                // With a transaction type the resolved pattern is treated as transaction ids;
                // without one the raw search text goes to the log reader and the pattern is used
                // only when appending config info and average response time.
                List<Object[]> traceList = txnType != null ? TracesDataHelper.getSlowTxnTracesFromLogsWithTxnIds(rInfo, pattern, page) : TracesDataHelper.getSlowTxnTracesFromLogs(rInfo, search, page);
                return TracesDataHelper.appendConfigInfoandAvgrtForLogsData(rInfo, traceList, pattern);
            }
            // An empty pattern means the search matched no metadata, so an empty list is returned
            // without querying.
            return StringUtils.isEmptyString(pattern) ? new ArrayList<>() : getSlowTxnTraces(rInfo, pattern, page);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * <p/>
     * This method is used to fetch the Transaction traces for a given request.
     * <p/>
     *
     * @param requestInfo - All traces data
     * @return Object
     * @throws Exception
     */
    public static Object getAlltracesSlowTxnTraces(RequestInfo requestInfo,String traceName,Boolean isError, int page,Boolean dttrace,String field) throws Exception {
        // The attribute must be a constant name of AllTraceAttribute or valueOf throws; no
        // attribute defaults to avgrt. Exceptions are not caught here, and the callers in this
        // class reach this method from inside a try block.
        TracesDataHelper.AllTraceAttribute traceAttribute = requestInfo.getAttribute() != null ? Enum.valueOf(TracesDataHelper.AllTraceAttribute.class, requestInfo.getAttribute()) : TracesDataHelper.AllTraceAttribute.avgrt;
        // Resolving the sort key also checks it: an unknown "sortKey" name throws here before any
        // query is built.
        TracesDataHelper.AllTraceAttribute sortAttribute = requestInfo.getCustom("sortKey") != null ? Enum.valueOf(TracesDataHelper.AllTraceAttribute.class, (String) requestInfo.getCustom("sortKey")) : traceAttribute;
        // Storing the default attribute matters because the threshold column name is later
        // resolved again from requestInfo.getAttribute(), which would fail on null.
        if (requestInfo.getAttribute() == null) {
            requestInfo.setAttribute(traceAttribute.toString());
        }
        String sortOrder = requestInfo.getCustom("sortOrder") != null ? (String) requestInfo.getCustom("sortOrder") : "DESC";
        // The threshold comes from the ATTRIBUTE_TH custom the URI parsing stored; it is dropped
        // to 0 for the exception attribute below.
        long threshold = StringUtils.getAsLong(requestInfo.getCustom(APMInsightAPIConstants.RequestURITokens.ATTRIBUTE_TH.name()));
        int limit = requestInfo.getListSize();
        // A list size of 0 or less falls back to 50 rows per page.
        limit = limit > 0 ? limit : 50;
        // Each condition fragment begins with " and ", so any combination of the filters below can
        // be concatenated in sequence onto an empty string.
        String andOpr = " and ";
        // The window is half-open by page: page 2 with limit 50 gives endLimit 150 and startLimit
        // 100, sent as "100-150"; page 0 gives "0-50".
        int endLimit = (page + 1) * limit;
        int startLimit = endLimit - limit;
        String condition = "";
        // With no field given, name searches match on the origin-name key.
        field = StringUtils.isEmptyString(field) ?  APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue() : field;
        // Exception lists filter to traces with a non-empty exception value and drop the
        // threshold. They also rewrite the attribute to avgrt, so the threshold column is avgrt's
        // and the caller's RequestInfo keeps avgrt afterwards.
        if(traceAttribute.name().equals("exc")){
            condition = condition + andOpr+" IsNotEmpty(" + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION.getValue() + ")";
            threshold = 0L;
            requestInfo.setAttribute(TracesDataHelper.AllTraceAttribute.avgrt.toString());
        }
        // dttrace is unboxed, so it must not be null; each call in this class passes a literal
        // true or false.
        if (dttrace) {
            condition = condition + andOpr + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DISTRIBUTED_COUNT.getValue() + ">0";
        }
        // Only Boolean.TRUE adds the status >= 400 filter.
        if (Boolean.TRUE.equals(isError)) {
            condition = condition + andOpr + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STATUS.getValue() + " >=400 ";
        }
        // The name is escaped and wrapped in double quotes: trace name a"b becomes field CONTAINS
        // "a\"b".
        if (!StringUtils.isEmptyString(traceName)) {
            condition = condition + andOpr+field + " CONTAINS \"" + escapeQueryValue(traceName) + "\"";
        }
        String resourceIdCondition = ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo);

        // Parameter order must match the "logs.get.alltraces.trace.list" template: source,
        // resource-id check, extra conditions, threshold column, threshold, row limit. The column
        // is resolved from the current attribute, which may have just been switched to avgrt.
        Object[] queryParams = new Object[]{"s247apmtracedata", resourceIdCondition, condition, Enum.valueOf(TracesDataHelper.AllTraceAttribute.class, requestInfo.getAttribute()).getQueryThresholdName(), threshold, limit};
        String query = SQLQueryAPI.getSQLString("logs.get.alltraces.trace.list", queryParams);
        // The same source name used in the template goes to the log query together with the
        // request's time range, the sort order and the start-end window.
        JSONArray traceList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), sortOrder, startLimit + "-" + endLimit, query.trim());
        // The raw log rows are shaped by processTracesList, which is given the field so it knows
        // which key carries the trace name.
        return AlltracesApplogQueryAPI.processTracesList(traceList, field);
    }

    /**
     * Database route for slow traces. It reads one page of matching traces and separately the
     * distinct transactions with their average response time for the same ids. It then merges both
     * with the application's config info.
     */
    public static Object getSlowTxnTraces(RequestInfo requestInfo, String matchIds, Integer page) throws Exception {
        long scopeId = requestInfo.getScopeId();
        long applicationId = requestInfo.getPartitionContext().getApplicationId();
        List<Object[]> allTraces = TracesDataHelper.getSlowTransactionTraces(scopeId, requestInfo, matchIds, page);
        List<Object[]> transactionsWithAvgRt = TracesDataHelper.getDistinctSlowTransactions(scopeId, requestInfo, matchIds);
        return TracesDataHelper.appendConfigInfoandAvgrt(allTraces, transactionsWithAvgRt, applicationId);
    }


    /**
     * <p/>
     * This method is used to fetch the Error traces for a given request.Return empty ArrayList if error traces
     * are not available.
     * <p/>
     *
     * @param requestURI URI for accessing Transactions offered by the given Application.
     * @return Object
     * @throws Exception
     */
    public static Object getErrorTxnTraces(String requestURI, String search,Boolean alltraces, Boolean busiTxnTr) throws Exception {
        // Passes no sort option or JSON input, so the page is 0 and the descending default applies
        // unless the all-traces flags reroute it.
        return getErrorTxnTraces(requestURI,search,null,null,alltraces,busiTxnTr);
    }

    public static Object getErrorTxnTraces(String requestURI, String search, String sortOption,String jsonInput,Boolean alltraces, Boolean busiTxnTr) throws Exception {
        try {
            RequestInfo rInfo = APMInsightBaseAPI.constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            // Unlike the slow-trace path, the pattern here is resolved before sorting is parsed
            // and ignores any groupId or transaction type.
            String pattern = StringUtils.isEmptyString(search) ? RawTableSchema.Column.transactionid.name() : TracesDataHelper.getMatchedMetaData(rInfo, search);
            int page = 0;
            if (!StringUtils.isEmptyString(sortOption)) {
                JSONObject sortJson = (JSONObject) new JSONParser().parse(sortOption);
                rInfo.addCustom("sortKey", sortJson.get("sort_key"));
                rInfo.addCustom("sortOrder", sortJson.containsKey("sort_order") ? sortJson.get("sort_order").equals("ASC") ? "ASC" : "DESC" : "DESC");
                page = StringUtils.getAsInteger(sortJson.get("page"));
                page = page > 0 ? page : 0;
            }
            // The all-traces route ignores the search text, the page and the sort options; its row
            // count comes only from the request's list size.
            if (StringUtils.getAsBoolean(alltraces) || StringUtils.getAsBoolean(busiTxnTr)) {
                return getAlltracesErrorTraces(rInfo);
            }
            if (InsightUtilApi.isAppLogsEnabled()) {
                // The log reader gets the raw search text and the page; the resolved pattern is
                // used only when appending config and average response time.
                List<Object[]> traceList = TracesDataHelper.getErrorTracesFromLogs(rInfo, search, page);
                return TracesDataHelper.appendConfigInfoandAvgrtForLogsData(rInfo, traceList, pattern);
            }
            // An empty pattern means the search matched nothing, so no database query is made.
            return StringUtils.isEmptyString(pattern) ? new ArrayList<>() : getErrorTxnTraces(rInfo, pattern, page);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Same merge as the slow-trace database route, but the rows come from the error-trace reader;
     * average response times still come from the distinct slow-transaction query for the same ids.
     */
    public static Object getErrorTxnTraces(RequestInfo requestInfo, String txnIds, Integer page) throws Exception {
        long scopeId = requestInfo.getScopeId();
        long applicationId = requestInfo.getPartitionContext().getApplicationId();
        List<Object[]> allErrorTraces = TracesDataHelper.getErrorTraces(scopeId, requestInfo, txnIds, page);
        List<Object[]> transactionsWithAvgRt = TracesDataHelper.getDistinctSlowTransactions(scopeId, requestInfo, txnIds);
        return TracesDataHelper.appendConfigInfoandAvgrt(allErrorTraces, transactionsWithAvgRt, applicationId);
    }

    public static Object getDistributedTraces(String requestURI, String search) throws Exception {
        // No sort input, no JSON input and the all-traces flag off, so this reaches the database
        // route unless the pattern is empty.
        return getDistributedTraces(requestURI, search,null,null,false);
    }


    public static Object getDistributedTraces(String requestURI, String search, String sortOption,String jsonInput,Boolean alltraces) throws Exception {
        try {
            RequestInfo rInfo = APMInsightBaseAPI.constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            String pattern = StringUtils.isEmptyString(search) ? RawTableSchema.Column.transactionid.name() : TracesDataHelper.getMatchedMetaData(rInfo, search);
            int page = 0;
            if (!StringUtils.isEmptyString(sortOption)) {
                JSONObject sortJson = (JSONObject) new JSONParser().parse(sortOption);
                rInfo.addCustom("sortKey", sortJson.get("sort_key"));
                rInfo.addCustom("sortOrder", sortJson.containsKey("sort_order") ? sortJson.get("sort_order").equals("ASC") ? "ASC" : "DESC" : "DESC");
                page = StringUtils.getAsInteger(sortJson.get("page"));
                page = page > 0 ? page : 0;
            }
            // The all-traces route asks the shared slow-trace query for distributed traces only:
            // dttrace true adds the distributed-count filter, and a null field falls back to the
            // origin-name key.
            if(StringUtils.getAsBoolean(alltraces)){
                return getAlltracesSlowTxnTraces(rInfo,null, null,page,true,null);
            }
            // An empty pattern ends the request with an empty list instead of a database query.
            return StringUtils.isEmptyString(pattern) ? new ArrayList<>() : getDistributedTraces(rInfo, pattern, page);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Same merge as the slow and error database routes, with rows from the distributed-trace
     * reader.
     */
    public static Object getDistributedTraces(RequestInfo requestInfo, String txnIds, Integer page) throws Exception {
        long scopeId = requestInfo.getScopeId();
        long applicationId = requestInfo.getPartitionContext().getApplicationId();
        List<Object[]> allDistributedTraces = TracesDataHelper.getDistributedTraces(scopeId, requestInfo, txnIds, page);
        List<Object[]> transactionsWithAvgRt = TracesDataHelper.getDistinctSlowTransactions(scopeId, requestInfo, txnIds);
        return TracesDataHelper.appendConfigInfoandAvgrt(allDistributedTraces, transactionsWithAvgRt, applicationId);
    }


    /**
     * <p/>
     * This method is used to fetch the other traces and the slowest traces for a given request.Returns JSONObject with
     * the traces assigned to the key 'other_traces' if traces are available for the transaction
     * <p/>
     *
     * @param requestURI URI for accessing all traces offered by the given Application.
     * @return JSONObject
     * @throws Exception
     */

    public static Object getOtherSlowTraces(String requestURI) throws Exception {
        // No sort input and no JSON input; the next overload then passes null names and a null
        // external-transaction flag.
        return getOtherSlowTraces(requestURI,null,null);
    }
    public static Object getOtherSlowTraces(String requestURI,String sortInput,String jsonInput) throws Exception {
        return getOtherSlowTraces(requestURI,sortInput,jsonInput,null,null,null);
    }

    /**
     * Passes false for the external-transaction flag, so a transaction name switches the search
     * field back to the origin-name key.
     */
    public static Object getOtherSlowTraces(String requestURI,String sortInput,String jsonInput,String traceName,String txnName) throws Exception {
        try {
            return getOtherSlowTraces(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput), sortInput, traceName, txnName,false);
        }  catch (Exception e) {
            return handleApiException(e);
        }
    }

    public static Object getOtherSlowTraces(String requestURI,String sortInput,String jsonInput,String traceName,String txnName,Boolean isextTxn) throws Exception {
        try {
            return getOtherSlowTraces(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput), sortInput, traceName, txnName,isextTxn);
        }  catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Builds an object with up to three keys: other_traces, slowest_traces and transaction_info.
     * When no trace name is given and no transaction info is found, the object is returned empty.
     */
    public static Object getOtherSlowTraces(RequestInfo requestInfo, String sortInput,String traceName,String txnName,Boolean isExtTxn) throws Exception {
        JSONObject json = new JSONObject();
        // A transaction name, when given, is the text searched for; the trace name is used
        // otherwise.
        String transactionName = !StringUtils.isEmptyString(txnName) ? txnName : traceName;
        // Field choice, traced for the trace-name branch where the field is used. traceName "/a"
        // with no txnName picks the URL key. Adding txnName "T" with isExtTxn not true switches to
        // the origin-name key and searches "T".
        String field = !StringUtils.getAsBoolean(isExtTxn) && StringUtils.isEmptyString(traceName) ? APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue() : APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue();
        field = !StringUtils.isEmptyString(txnName) && !StringUtils.getAsBoolean(isExtTxn) ? APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue() : field;
        // With a trace name, both lists come from the all-traces query for page 0, and the sort
        // input is not read.
        if (!StringUtils.isEmptyString(traceName)) {
            // The attribute and sort key are set to the collection-time key before the first
            // query, because the all-traces query resolves both as AllTraceAttribute names.
            requestInfo.setAttribute(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue());
            requestInfo.addCustom("sortKey", APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue());
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.other_traces.name(), getAlltracesSlowTxnTraces(requestInfo, transactionName, null, 0, false,field));
            // Reset to avgrt before the second query, so the slowest list uses avgrt's threshold
            // column instead of the collection-time one.
            requestInfo.setAttribute("avgrt");
            // Passing false adds no status filter to the slowest list.
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.slowest_traces.name(), getAlltracesSlowTxnTraces(requestInfo, transactionName, false, 0, false,field));
            // This branch has no database transaction lookup, so transaction_info is an empty
            // string rather than an object.
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_info.name(), ""); //NO I18N
            return json;
        }
        // Without a trace name, the transaction must exist in the database; if it is not found,
        // the method returns the empty JSON object.
        TransactionInfo transactionInfo = APMInsightDBUtil.getTransactionInfo(requestInfo.getResourceId(), requestInfo.getApplicationId(), null);
        if (transactionInfo != null) {
            try {
                int page = 0;
                if (!StringUtils.isEmptyString(sortInput)) {
                    JSONObject sortJson = (JSONObject) new JSONParser().parse(sortInput);
                    requestInfo.addCustom("sortKey", sortJson.get("sort_key"));
                    requestInfo.addCustom("sortOrder", sortJson.containsKey("sort_order") ? sortJson.get("sort_order").equals("ASC") ? "ASC" : "DESC" : "DESC");
                    page = StringUtils.getAsInteger(sortJson.get("page"));
                    // Negative pages are clamped to 0; both lists below are read for the same
                    // page.
                    page = page > 0 ? page : 0;
                }
                if (InsightUtilApi.isAppLogsEnabled()) {
                    // The log route reads both lists for the same transaction, passing the
                    // collection-time key name for all traces and the response-time key name for
                    // slow traces.
                    json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.other_traces.name(), TracesDataHelper.getTxnTracesFromLogs(requestInfo, TracesDataHelper.TraceType.ALL, APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name(), page));
                    json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.slowest_traces.name(), TracesDataHelper.getTxnTracesFromLogs(requestInfo, TracesDataHelper.TraceType.SLOW_TRANSACTION, APMInsightConstants.APM_APPLOG_KEYS.responsetime.name(), page));
                } else {
                    List<Object[]> otherTraces = TracesDataHelper.getOtherTraces(requestInfo.getResourceId(), requestInfo.getScopeId(), requestInfo, TracesDataHelper.TraceType.ALL, page);
                    json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.other_traces.name(), otherTraces);
                    List<Object[]> slowTraces = TracesDataHelper.getSlowTraces(requestInfo.getResourceId(), requestInfo.getScopeId(), requestInfo, TracesDataHelper.TraceType.SLOW_TRANSACTION, page);
                    json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.slowest_traces.name(), slowTraces);
                }
            } catch (Exception e) {
                // A failure while fetching either list is logged and swallowed, so the response
                // still carries transaction_info and whichever list was stored before the failure.
                APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching other traces of transaction.", e);
            }
            json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_info.name(), transactionInfo); //NO I18N
        }
        return json;
    }

    /**
     * <p/>
     * This method is used to fetch the error traces for a given request.Returns JSONObject with the traces assigned to
     * the key 'other_traces' along with the transaction info
     * <p/>
     *
     * @param requestURI URI for accessing all traces offered by the given Application.
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject getOtherErrorTraces(String requestURI) throws Exception {
        return getOtherErrorTraces(requestURI,null);
    }
    public static JSONObject getOtherErrorTraces(String requestURI,String jsonInput) throws Exception {
        try {
            // Builds the RequestInfo from the URI and JSON input; errors while parsing end in
            // handleApiException.
            return getOtherErrorTraces(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput));
        }  catch (Exception e) {
            return handleApiException(e);
        }
    }
    /**
     * Error-trace counterpart of getOtherSlowTraces without paging or sorting: the log route
     * always asks for page 0, and the database route uses the getOtherTraces overload that takes
     * no page.
     */
    public static JSONObject getOtherErrorTraces(RequestInfo requestInfo) {
        JSONObject json = new JSONObject();
        TransactionInfo transactionInfo = APMInsightDBUtil.getTransactionInfo(requestInfo.getResourceId(), requestInfo.getApplicationId(), null);
        try {
            if (InsightUtilApi.isAppLogsEnabled()) {
                json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.other_traces.name(), TracesDataHelper.getTxnTracesFromLogs(requestInfo, TracesDataHelper.TraceType.ERRORS, APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name(), 0));
            } else {
                List<Object[]> otherErrorTraces = TracesDataHelper.getOtherTraces(requestInfo.getResourceId(), requestInfo.getScopeId(), requestInfo, TracesDataHelper.TraceType.ERRORS);
                json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.other_traces.name(), otherErrorTraces);
            }
        } catch (Exception e) {
            // Errors are logged and swallowed so transaction_info is still added to the response.
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching other traces of transaction.", e);
        }
        // Unlike the slow-trace version, transaction_info is stored even when the lookup returned
        // null.
        json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_info.name(), transactionInfo); //NO I18N
        return json;
    }

    /**
     * <p/>
     * This method is used to fetch the nested JSON object Format for the slow/error traces.
     * <p/>
     *
     * @param requestURI URI for accessing a nested level JSON Format of the requested trace.
     * @param traceId Trace Id
     * @param isdtCall True if called from distributed trace module
     * @return JSONObject
     * @throws Exception
     */
    public static JSONObject getNestedJSONTraceFormat(String requestURI, String traceId, Boolean isdtCall) throws Exception {
        try {
            // Builds the RequestInfo from the URI alone, without JSON input, and passes no
            // resource id.
            return getNestedJSONTraceFormat(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI), traceId, isdtCall,null);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    public static JSONObject getNestedJSONTraceFormat(String requestURI, String traceId, Boolean isdtCall,String resourceId) throws Exception {
        try {
            return getNestedJSONTraceFormat(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI), traceId, isdtCall,resourceId);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * A trace id selects the all-traces nested format, which also receives the distributed-call
     * flag and resource id; without one, the nested format is built from the RequestInfo alone.
     */
    public static JSONObject getNestedJSONTraceFormat(RequestInfo requestInfo, String traceId,Boolean isdtcall,String resourceId) {
        if(traceId != null){
            return TracesDataHelper.getAlltracesNestedJSONTraceFormat(requestInfo,traceId,isdtcall,resourceId);
        }
        return TracesDataHelper.getNestedJSONTraceFormat(requestInfo);
    }


    /**
     * <p/>
     * This method is used to delete the corresponding trace.
     * <p/>
     *
     * @param requestURI URI for deleting the requested trace.
     * @throws Exception
     */
    public static JSONObject deleteTrace(String requestURI) throws Exception {
        try {
            RequestInfo rInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            // Parsing errors end in handleApiException, while failures inside the delete end in
            // processErrorResponse in the RequestInfo overload.
            return deleteTrace(rInfo);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Errors from the helper are turned into an error response with processErrorResponse rather
     * than thrown.
     */
    public static JSONObject deleteTrace(RequestInfo requestInfo) {
        try {
            return TracesDataHelper.deleteTrace(requestInfo);
        } catch (Exception e) {
            return processErrorResponse(e);
        }
    }


    /**
     * <p/>
     * This method is used to delete all traces of the corresponding transaction.
     * <p/>
     *
     * @param requestURI URI for deleting the requested traces.
     * @throws Exception
     */
    public static JSONObject deleteAllTrace(String requestURI) throws Exception {
        try {
            RequestInfo rInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
            // Same split of error handling as deleteTrace: parsing errors here, delete errors in
            // the RequestInfo overload.
            return deleteAllTrace(rInfo);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Helper failures become a processErrorResponse payload.
     */
    public static JSONObject deleteAllTrace(RequestInfo requestInfo) {
        try {
            return TracesDataHelper.deleteAllTrace(requestInfo);
        } catch (Exception e) {
            return processErrorResponse(e);
        }
    }


    /**
     * This method can be used to fetch all Exception Traces which are available in App Insight's database.
     * <p>
     * This method does not support paging.
     *
     * @param requestURI request URI
     */
    public static Object getExceptionTraces(String requestURI, Boolean txnInfo) throws Exception {
        // No JSON input; the chain then sets both all-traces flags and the exception name to null,
        // which leads to the plain exception-trace route.
        return getExceptionTraces(requestURI, txnInfo, null);
    }
    public static Object getExceptionTraces(String requestURI, Boolean txnInfo, String jsonInput) throws Exception {
        return getExceptionTraces(requestURI, txnInfo, jsonInput, null, null);
    }
    public static Object getExceptionTraces(String requestURI, Boolean txnInfo, String jsonInput, Boolean isAllTraces,String entityName) throws Exception {
        return getExceptionTraces(requestURI, txnInfo, jsonInput, isAllTraces, null, entityName, null);
    }
    /**
     * The business-transaction flag takes precedence over the all-traces flag. With it, entityName
     * is searched as the transaction name together with the exception name. With the all-traces
     * flag alone, entityName is the exception name.
     */
    public static Object getExceptionTraces(String requestURI, Boolean txnInfo, String jsonInput, Boolean isAllTraces,Boolean bttn,String entityName,String expName) throws Exception {
        try {
            if(StringUtils.getAsBoolean(bttn)) {
                return getAlltracesExpTraces(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput), entityName,expName);
            }
            if(StringUtils.getAsBoolean(isAllTraces)) {
            return getAlltracesExpTracesData(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput), entityName);
            }
            return getExceptionTraces(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput), txnInfo);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Reads from app logs when they are enabled and from the database otherwise; failures become a
     * processErrorResponse payload.
     */
    public static Object getExceptionTraces(RequestInfo requestInfo, Boolean txnInfo) {
        try {
            if (InsightUtilApi.isAppLogsEnabled()) {
                return TracesDataHelper.getExceptionTracesFromLogs(requestInfo, txnInfo);
            }
            return TracesDataHelper.getExceptionTraces(requestInfo, txnInfo);
        } catch (Exception e) {
            return processErrorResponse(e);
        }
    }

    public static Object getTracesByOpn(String requestURI, Boolean txnInfo, String jsonInput,String name) throws Exception {
        // Passes false for the all-traces flag, so the request always takes the log or database
        // route.
        return getTracesByOpn(requestURI, txnInfo, jsonInput, name,false);
    }

    public static Object getTracesByOpn(String requestURI, Boolean txnInfo, String jsonInput,String name,Boolean isAllTraces) throws Exception {
        try {
            if(StringUtils.getAsBoolean(isAllTraces)) {
                // The all-traces route searches database traces by the given operation name and
                // does not use txnInfo.
                return getAlltracesDBTraces(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput), name);
            }
            return getTracesByOpn(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput), txnInfo);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Reads from app logs when they are enabled and from the database otherwise; failures become a
     * processErrorResponse payload.
     */
    public static Object getTracesByOpn(RequestInfo requestInfo, Boolean txnInfo) {
        try {
            if (InsightUtilApi.isAppLogsEnabled()) {
                return TracesDataHelper.getTracesByOpnFromLogs(requestInfo, txnInfo);
            }
            return TracesDataHelper.getTracesByOpn(requestInfo, txnInfo);
        } catch (Exception e) {
            return processErrorResponse(e);
        }
    }

    public static Object getTracesByComponent(String requestURI, String compType, Boolean isFailed, String txnName, String jsonInput) throws Exception {
        try {
            return getTracesByComponent(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput), compType, isFailed, txnName);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * Works on a clone so that setting the COMPONENT resource type affects only the metadata
     * lookup, while the original RequestInfo goes to the log reader with its own type.
     */
    public static Object getTracesByComponent(RequestInfo requestInfo, String compType, Boolean isFailed, String txnName) throws Exception {
        try {
            RequestInfo clonedInfo = (RequestInfo)requestInfo.clone();
            clonedInfo.setResourceType(ResourceType.COMPONENT);
            if (!StringUtils.isEmptyString(compType)) {
                // The component name is replaced by its matched metadata; when nothing matches the
                // result is an empty list, and an empty compType skips the lookup and is passed
                // through as given.
                compType = TracesDataHelper.getMatchedMetaData(clonedInfo, compType);
                if (StringUtils.isEmptyString(compType)) {
                    return new ArrayList<>();
                }
            }
            return TracesDataHelper.getTracesByComponentFromLogs(requestInfo, compType, isFailed, txnName);
        } catch (Exception e) {
            return processErrorResponse(e);
        }
    }

    public static Object getTracesByDbOpn(String requestURI, String tableName, String operation, String txnName, String jsonInput) throws Exception {
        try {
            // Always reads from app logs, with no check on whether they are enabled; errors end in
            // handleApiException.
            return TracesDataHelper.getTracesByDbOpnFromLogs(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput), tableName, operation, txnName);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    public static Object getTracesByException(String requestURI, String pattern, Integer count, String txnName, String jsonInput) throws Exception {
        try {
            // Log-only lookup of traces by exception pattern, capped by the given count as the
            // helper applies it.
            return TracesDataHelper.getTracesByExceptionFromLogs(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput), pattern, count, txnName);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    public static Object getTracesByMethodCall(String requestURI, String pattern, String txnName, String jsonInput) throws Exception {
        try {
            // Log-only lookup of traces by method-call pattern, optionally narrowed to a
            // transaction name.
            return TracesDataHelper.getTracesByMethodCallFromLogs(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput), pattern, txnName);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }

    public static Object getTracesByParameters(String requestURI,String method,String pattern,String txnName,String jsonInput) throws  Exception{
        try{
            // Log-only lookup of traces by parameter values for the given method and pattern.
            return TracesDataHelper.getTracesByParametersFromLogs(constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput),method,pattern,txnName);
        }catch (Exception e) {
            return handleApiException(e);
        }
    }

    public static Object getTracesByTxnName(String requestURI,String pattern,String jsonInput) throws  Exception{
        try{
            // Log-only lookup of traces by transaction-name pattern.
            return TracesDataHelper.getTracesByTxnNameFromLogs(constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput),pattern);
        }catch (Exception e) {
            return handleApiException(e);
        }
    }



    /**
     * Applies a JSON filter to a trace list. Sort keys are taken out of the filter and stored as
     * customs, then the request is routed to the all-traces logs, the app logs or the database
     * reader for the resource type.
     */
    public static Object getTraceFilterResult (String requestURI, String filterInput, String jsonInput,Boolean alltraces, Boolean busiTxnTr) throws Exception{
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            // An empty filter input gives a null filter object, which the log helpers receive as
            // is.
            JSONObject filterObj = StringUtils.isEmptyString(filterInput) ? null : (JSONObject) new JSONParser().parse(filterInput);
            int page = 0;
            if (filterObj != null && !filterObj.isEmpty()) {
                page = StringUtils.getAsInteger(filterObj.get("page"));
                // sort_key and sort are removed from the filter object, so the filter passed on no
                // longer holds them; page, groupId and groupType stay in it.
                requestInfo.addCustom("sortKey", filterObj.remove("sort_key"));
                // This method reads the order from "sort", not "sort_order"; only the exact "ASC"
                // gives ascending, anything else or a missing key gives "DESC".
                requestInfo.addCustom("sortOrder", (filterObj.containsKey("sort")) ? filterObj.remove("sort").equals("ASC") ? "ASC" : "DESC" : "DESC");
                page = page > 0 ? page : 0;
                if (filterObj.containsKey("groupId")) {
                    requestInfo.addCustom("groupId", filterObj.get("groupId"));
                }
                if (filterObj.containsKey("groupType")) {
                    requestInfo.addCustom("isGroup", true);
                }
            }
            if (StringUtils.getAsBoolean(alltraces) || StringUtils.getAsBoolean(busiTxnTr)) {
                return TracesDataHelper.getTraceFilterResultFromTraceDataLogs(requestInfo,filterObj);
            }
            if (InsightUtilApi.isAppLogsEnabled()) {
                return TracesDataHelper.getTraceFilterResultFromLogs(requestInfo,filterObj);
            }
            else if((Boolean)requestInfo.getCustom("serverless_sub_type") && requestInfo.getSubResources() == null){
                return new ArrayList<>();
            }
            else if (requestInfo.getResourceType().equals(ResourceType.TRACE)) {
               // Traces use the filter's groupId as the match pattern when one is given, and the
               // transactionid column name otherwise; the error and distributed routes always use
               // the column name.
               return getSlowTxnTraces(requestInfo,filterObj != null && filterObj.containsKey("groupId") ? String.valueOf(filterObj.get("groupId")) : RawTableSchema.Column.transactionid.name(),page);
            }
            else if (requestInfo.getResourceType().equals(ResourceType.ERROR)) {
               return getErrorTxnTraces(requestInfo,RawTableSchema.Column.transactionid.name(),page);
            }
            else if (requestInfo.getResourceType().equals(ResourceType.DISTRIBUTED_TRACE)) {
                return getDistributedTraces(requestInfo,RawTableSchema.Column.transactionid.name(),page);
            }
            // Any other resource type yields an empty list.
            return new ArrayList<>();
        }
        catch(Exception e) {
            return handleApiException(e);
        }
    }


    public static Object getFilterOptions(String requestURI,String pattern,String jsonInput) throws Exception {
        // Chains with the transaction name, both flags and the value all null, which leads to the
        // plain log route.
        return getFilterOptions(requestURI,pattern,jsonInput,null,null,null);
    }
    public static Object getFilterOptions(String requestURI,String pattern,String jsonInput,String keyTxnName,Boolean alltraces, Boolean busiTxnTr) throws Exception{
        return getFilterOptions(requestURI,pattern,jsonInput,keyTxnName,alltraces,busiTxnTr,null);
    }
    public static Object getFilterOptions(String requestURI,String pattern,String jsonInput,String keyTxnName,Boolean alltraces, Boolean busiTxnTr,String value) throws Exception{
        try{
            // The all-traces route uses the value argument and ignores keyTxnName; the log route
            // does the reverse.
            if (StringUtils.getAsBoolean(alltraces) || StringUtils.getAsBoolean(busiTxnTr)) {
                return TracesDataHelper.getFilterOptionsFromTraceDataLogs(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput),pattern,value);
            }
            return TracesDataHelper.getFilterOptionsFromLogs(constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput),pattern,keyTxnName);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }


    /**
     * Reads the newest error traces from app logs, newest first, as the rows from 0 up to the list
     * size (50 when the size is 0 or less); paging and sort options are not used.
     */
    public static Object getAlltracesErrorTraces(RequestInfo requestInfo) throws Exception {
        int limit = requestInfo.getListSize();
        limit = limit > 0 ? limit : 50;
        Object[] queryParams = new Object[]{"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo)};
        String query = SQLQueryAPI.getSQLString("logs.get.error.traces.list", queryParams);
        org.json.simple.JSONArray traceList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", "0-" + limit, query.trim());
        return AlltracesApplogQueryAPI.processTracesList(traceList,null);
    }

    public static Object getAlltracesDBTraces(RequestInfo requestInfo,String name) throws Exception {
        // The operation name is escaped before it goes into the "logs.get.db.traces.list"
        // template.
        Object[] queryParams = new Object[]{"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo),escapeQueryValue(name)};
        String query = SQLQueryAPI.getSQLString("logs.get.db.traces.list", queryParams);
        // Fixed window "0-10" in descending order, so at most ten rows come back from the first
        // page.
        org.json.simple.JSONArray traceList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", "0-10", query.trim());
        return AlltracesApplogQueryAPI.processDBTracesList(traceList);
    }

    public static Object getAlltracesSQLTraces(RequestInfo requestInfo) throws Exception {
        String queryName = "logs.get.sql.traces.list";
        Object[] queryParams = new Object[]{"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo)};
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        // Fixed window "0-5"; the rows are shaped with the URL key as the name field.
        org.json.simple.JSONArray traceList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", "0-5", query.trim());
        return AlltracesApplogQueryAPI.processTracesList(traceList,APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue());
    }

    public static Object getAlltracesExpTracesData(RequestInfo requestInfo,String name) throws Exception {
        // A name with an http request URL selects the exception-count query over root traces whose
        // status contains the name; any other case goes to the exception-name or plain exception
        // route.
        if (!StringUtils.isEmptyString(name) && requestInfo.getRequestUrl().contains("http")) {
            String condition = "and root CONTAINS \"true\" and status CONTAINS \"" + escapeQueryValue(name) + "\"";
            Object[] queryParams = new Object[]{"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), condition};
            String query = SQLQueryAPI.getSQLString("logs.get.all.traces.by.exception.count", queryParams);
            org.json.simple.JSONArray traceList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", "0-5", query.trim());
            return AlltracesApplogQueryAPI.processErrorTraceList(traceList, name);
        }
        return getAlltracesExcepTracesData(requestInfo,name);
    }

    public static Object getAlltracesExpTraces(RequestInfo requestInfo,String txnName,String expName) throws Exception {
        if(!StringUtils.isEmptyString(expName)){
            // Only the last dot-separated segment of the exception name is matched:
            // "java.lang.NullPointerException" becomes "NullPointerException", and a name with no
            // dot is unchanged.
            String[] exactExpName = expName.split("\\.");
            expName = exactExpName[exactExpName.length - 1];
        }
        if (!StringUtils.isEmptyString(expName) && requestInfo.getRequestUrl().contains("http")) {
            String condition = "and root CONTAINS \"true\" and status CONTAINS \"" + escapeQueryValue(expName) + "\"";
            // With a transaction name the condition is replaced, not extended: the URL match takes
            // the place of the root filter, and the status match stays.
            if(!StringUtils.isEmptyString(txnName)){
               condition = "and url CONTAINS \"" + escapeQueryValue(txnName) + "\" and status CONTAINS \"" + escapeQueryValue(expName) + "\"";
            }
            Object[] queryParams = new Object[]{"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), condition};
            String query = SQLQueryAPI.getSQLString("logs.get.all.traces.by.exception.count", queryParams);
            org.json.simple.JSONArray traceList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", "0-5", query.trim());
            // The error rows are shaped with the transaction name, which may be null.
            return AlltracesApplogQueryAPI.processErrorTraceList(traceList, txnName);
        }
        return getAlltracesExcepTraces(requestInfo,expName,txnName);
    }

    /**
     * With an exception name, it queries the exceptions source through the template. A 1 or 0 flag
     * tells whether the request URL contains "http". Without a name, it lists exception traces
     * from the trace data and builds the rows here.
     */
    public static Object getAlltracesExcepTraces(RequestInfo requestInfo,String expName,String txnName) throws Exception {
        JSONArray result = new JSONArray();
        String query;
        if (!StringUtils.isEmptyString(expName)) {
            String condition = !StringUtils.isEmptyString(expName) ? "and exceptionname CONTAINS \"" + escapeQueryValue(expName) + "\"" : "";
            if (!StringUtils.isEmptyString(txnName)) {
                // A transaction name replaces the exception-name condition, so only the
                // transaction name is matched in that case.
                condition = " and transactionname CONTAINS \"" + escapeQueryValue(txnName) + "\"";
            }
            query = SQLQueryAPI.getSQLString("logs.get.all.traces.exceptraces", new Object[]{"s247apmexceptions", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), requestInfo.getRequestUrl().contains("http") ? 1 : 0, condition});
        } else {
            query = SQLQueryAPI.getSQLString("logs.get.all.traces.excep.traces", new Object[]{"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo)});
        }
        // Fixed window "0-5" in descending order for both query shapes.
        org.json.simple.JSONArray traceList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", "0-5", query.trim());
        if (!StringUtils.isEmptyString(expName)) {
            return AlltracesApplogQueryAPI.processExceptionTraceList(traceList, expName);
        }
        // Each row is a 23-slot array with only slots 0, 1, 2, 3, 9 and 22 set. Slot 0 holds a
        // JSON object with the transaction name, 1 the collection time, 3 the instance id, 9 the
        // exception count and 22 the plain name.
        for (Object expData : traceList) {
            JSONObject excepObj = (JSONObject) expData;
            Object[] array = new Object[23];
            // The transaction name is the text after the first "//" in the origin name and before
            // any second one: "x//y" gives "y", "x//y//z" gives "y". The origin name must contain
            // "//".
            String transactionName = String.valueOf(excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue())).split("//")[1];
            JSONObject obj = new JSONObject();
            obj.put("transaction_name",transactionName);
            array[0] = obj;
            array[1] = StringUtils.getAsLong(excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue()), 0L);
            array[3] = StringUtils.getAsLong(excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()), 0L);
            // The trace key joins instance id, trace id and collection time with underscores:
            // instance 7, trace "t1" and time 1000 give "7_t1_1000". Slot 3 is filled first
            // because this key reads it.
            array[2] = array[3] + "_" + excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue()) + "_" + array[1];
            array[9] = excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION_COUNT.getValue());
            array[22] = transactionName;
            result.add(array);
        }
        return result;
    }

    /**
     * Same shape as getAlltracesExcepTraces but with no transaction-name override, so a given name
     * always filters by exception name.
     */
    public static Object getAlltracesExcepTracesData(RequestInfo requestInfo,String name) throws Exception {
        JSONArray result = new JSONArray();
        String query;
        if (!StringUtils.isEmptyString(name)) {
            String condition = !StringUtils.isEmptyString(name) ? "and exceptionname CONTAINS \"" + escapeQueryValue(name) + "\"" : "";
            query = SQLQueryAPI.getSQLString("logs.get.all.traces.exceptraces", new Object[]{"s247apmexceptions", ApplogsQueryAPI.constructResourceIdCheck(requestInfo), requestInfo.getRequestUrl().contains("http") ? 1 : 0, condition});
        } else {
            query = SQLQueryAPI.getSQLString("logs.get.all.traces.excep.traces", new Object[]{"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo)});
        }
        org.json.simple.JSONArray traceList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", "0-5", query.trim());
        if (!StringUtils.isEmptyString(name)) {
            return AlltracesApplogQueryAPI.processExceptionTraceList(traceList, name);
        }
        // Rows use the same 23-slot layout as the transaction-aware variant, so both feed the same
        // consumers.
        for (Object expData : traceList) {
            JSONObject excepObj = (JSONObject) expData;
            Object[] array = new Object[23];
            // The name is the text between the first and second "//" of the origin name, which
            // must contain "//".
            String txnName = String.valueOf(excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue())).split("//")[1];
            JSONObject obj = new JSONObject();
            obj.put("transaction_name",txnName);
            array[0] = obj;
            array[1] = StringUtils.getAsLong(excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue()), 0L);
            array[3] = StringUtils.getAsLong(excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()), 0L);
            array[2] = array[3] + "_" + excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue()) + "_" + array[1];
            array[9] = excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION_COUNT.getValue());
            array[22] = txnName;
            result.add(array);
        }
        return result;
    }



    public static Object getTraceQueryResult (String requestURI, String query, Integer page, String jsonInput) throws Exception {
        try{
            RequestInfo reqInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            // Runs the user query for the given page, then appends config info and average
            // response time using the transactionid column name as the pattern.
            List<Object[]> traceList = TracesDataHelper.getTraceQueryResult(reqInfo,query,page);
            return TracesDataHelper.appendConfigInfoandAvgrtForLogsData(reqInfo,traceList,RawTableSchema.Column.transactionid.name());
        }catch(Exception e) {
            return handleApiException(e);
        }
    }

    public static JSONObject getTraceDetails (String requestURI,String jsonInput,String trace_id) throws Exception{
        // No span id and no resource id are passed.
        return getTraceDetails(requestURI,jsonInput,trace_id,null,null);
    }
    public static JSONObject getTraceDetails (String requestURI,String jsonInput,String trace_id,String sid,String resourceId) throws Exception{
        try{
            return getTraceDetails(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput),trace_id,sid,resourceId);
        }catch(Exception e) {
            return handleApiException(e);
        }
    }

    /**
     * No catch here: helper exceptions propagate to the caller, unlike the URI overload.
     */
    public static JSONObject getTraceDetails (RequestInfo requestInfo, String trace_id, String sid,String resourceId) throws Exception{
        return TracesDataHelper.getTraceDetails(requestInfo,trace_id,sid,resourceId);
    }

    /**
     * Escapes backslashes before quotes so that the backslashes added for quotes are not doubled:
     * a"b becomes a\"b, and a\b becomes a\\b. A null value stays null.
     */
    static String escapeQueryValue(String value) {
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

}
