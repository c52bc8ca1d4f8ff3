/*
 * Collects transaction lists, metrics, raw rows and CSV report payloads for one monitored
 * application, drawing on two sources: SQL built by APMInsightQueryConstructor over partitioned
 * data tables, and application-log queries run through ApplogsQueryAPI. Most methods first pick a
 * query key and a data table type from the request's resource type, view, attribute or URL. They
 * then build and run the query and reshape the rows into Object arrays, lists or JSONObjects,
 * often joined with the app's transaction configuration from APMInsightDBUtil. Several methods set
 * the table type or data type on the RequestInfo's own PartitionContext, so a caller reusing that
 * RequestInfo sees the last value set. Many methods catch and log failures and return an empty or
 * partly filled result; the report and raw-data methods throw instead.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightAPIConstants;
import com.me.apminsight.client.api.AlltracesApplogQueryAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Holds only static methods. Unqualified helpers such as getResourcesAsListByAttribute,
 * appendConfigurationInfo, replaceINOperator, getMatchedMetaData, getResourceIdParam and
 * getParentIdParam are not declared here and are reached through BaseDataHelper.
 */
public class TxnDataHelper extends BaseDataHelper {

    /**
     * Passes the transactionid column name as matchIds, the same value getSortedTransactionReport
     * uses for an empty pattern. A null traceLimit becomes -1, and because the conditional mixes
     * Integer and int its type is int, so the call resolves to the int overload below.
     */
    public static List<Object> getSortedTransactionsList(RequestInfo requestInfo, Integer traceLimit) {
        return getSortedTransactionsList(requestInfo, RawTableSchema.Column.transactionid.name(), traceLimit != null ? traceLimit : -1);
    }

    /**
     * The conditional unboxes to int, so this resolves to the int overload and does not call
     * itself; a null traceLimit is sent as -1.
     */
    public static List<Object> getSortedTransactionsList(RequestInfo requestInfo, String matchIds, Integer traceLimit) {
        return getSortedTransactionsList(requestInfo, matchIds, traceLimit != null ? traceLimit : -1);
    }

    /**
     * Chooses a metrics query key from view type, attribute, resource type and request URL, then
     * fetches the rows and appends configuration info. View and attribute are dereferenced before
     * the try block, so a null in either throws to the caller instead of giving an empty list.
     */
    public static List<Object> getSortedTransactionsList(RequestInfo requestInfo, String matchIds, int traceLimit) {
        ResourceType rType = requestInfo.getResourceType();
        String attribute = requestInfo.getAttribute();
        String view = requestInfo.getViewType();
        // Table choice: GROUP_TRANSACTION maps to WT_GROUP_APDEX_DATA, BGT_GROUP_TRANSACTION to
        // BGT_GROUP_TIME_DATA, and every other type to WT_APDEX_DATA. The next line then sends
        // BG_TRANSACTION to BGT_TIME_DATA. The choice is written into the request's shared
        // PartitionContext, which the query code reads.
        DataTableType dataTableType = rType.equals(ResourceType.GROUP_TRANSACTION) ? APMDataTableType.WT_GROUP_APDEX_DATA : rType.equals(ResourceType.BGT_GROUP_TRANSACTION) ? APMDataTableType.BGT_GROUP_TIME_DATA : APMDataTableType.WT_APDEX_DATA;
        requestInfo.getPartitionContext().setDataTableType(rType.equals(ResourceType.BG_TRANSACTION) ? APMDataTableType.BGT_TIME_DATA : dataTableType);
        String queryKey = "";
        // The table view uses the all-metrics queries. Throughput is renamed to count here, and
        // the renamed attribute is what getResourcesAsListByAttribute receives.
        if (view.equalsIgnoreCase("table")) {
            attribute = attribute.equalsIgnoreCase("Throughput") ? "count" : attribute;
            // Only TRANSACTION and GROUP_TRANSACTION get the web query; BG_TRANSACTION,
            // BGT_GROUP_TRANSACTION and any other type get the background query.
            queryKey = (rType.equals(ResourceType.TRANSACTION) || rType.equals(ResourceType.GROUP_TRANSACTION)) ? "get.allmetrics.transactions" : "get.allmetrics.bgtransactions";
            // A request URL containing errtxn switches only plain TRANSACTION to the error-metrics
            // query; GROUP_TRANSACTION keeps the web all-metrics key.
            if (requestInfo.getRequestUrl().contains("errtxn") && rType.equals(ResourceType.TRANSACTION)) {
                queryKey = "get.allerrormetrics.transactions";
            }
        } else if (attribute.equalsIgnoreCase("Apdex") && rType.equals(ResourceType.TRANSACTION)) {
            queryKey = "get.transactionsapdex.byresid";
        } else if (attribute.equalsIgnoreCase("TotalRT")) {
            queryKey = "get.transactionstotalrt.byresid";
        } else if (attribute.equalsIgnoreCase("Throughput")) {
            queryKey = "get.transactionsthroughput.byresid";
        } else if (attribute.equalsIgnoreCase("Errors")) {
            queryKey = "get.transactionserrors.byresid";
        } else if (attribute.equalsIgnoreCase("Fatal")) {
            queryKey = "get.transactionsfatal.byresid";
        }else if(attribute.equalsIgnoreCase("cpu")){
            queryKey = "get.transactionscpu.byresid";
        } else {
            queryKey = "get.transactionsavgrt.byresid";
        }
        try {
            // Rows are fetched with the chosen key and filtered by matchIds, then passed to
            // appendConfigurationInfo with traceLimit. Any failure in either step is logged and
            // yields an empty list.
            return appendConfigurationInfo(getResourcesAsListByAttribute(queryKey, requestInfo, matchIds), requestInfo, traceLimit);
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to fetch sorted transactions list.", e);
        }
        return new ArrayList<>();
    }

    /**
     * Log-based counterpart of getSortedTransactionsList: it queries the traces log type for the
     * ids in matchIds and shapes the rows with appendTxnInfoForLogsData.
     */
    public static List<Object> getSortedTransactionsListFromLogs(RequestInfo requestInfo, String matchIds,int traceLimit) {
        try{
            int limit = requestInfo.getListSize();
            // A list size of zero or less falls back to 50 rows.
            limit = limit > 0 ? limit : 50;
            // The attribute must match a TracesDataHelper.Attribute constant name exactly, case
            // included; Enum.valueOf throws IllegalArgumentException otherwise, which the catch
            // turns into an empty list. A null attribute uses avgrt.
            TracesDataHelper.Attribute traceAttribute = requestInfo.getAttribute() != null ? Enum.valueOf(TracesDataHelper.Attribute.class, requestInfo.getAttribute()) : TracesDataHelper.Attribute.avgrt;
            // The third parameter is a condition that replaceINOperator builds from matchIds over
            // the transactionid applog key, with = as the comparison and or as the joiner.
            Object[] queryParams = {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                    replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.transactionid.name(), matchIds,"=", " or ")};
            String query = SQLQueryAPI.getSQLString("logs.get.traces.by.dynamic.condition", queryParams);
            // Only BG_TRANSACTION is flagged as background here. The attribute's applog key is
            // handed to executeTxnQuery together with the row limit.
            List<Object[]> txnDetails = ApplogsQueryAPI.executeTxnQuery(query, requestInfo.getTimePair(), requestInfo.getResourceType().equals(ResourceType.BG_TRANSACTION), limit,traceAttribute.getApplogKey());
            return appendTxnInfoForLogsData(txnDetails,requestInfo, traceLimit);
        }catch(Exception e){
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception while fetching transactions list from applogs.",e);
        }
        return new ArrayList<>();
    }

    /**
     * Same flow as getSortedTransactionsListFromLogs, but with the error-traces query and no
     * attribute, so executeTxnQuery gets null for the applog key.
     */
    public static List<Object> getSortedErrorTransactionsListFromLogs(RequestInfo requestInfo, String matchIds,int traceLimit) {
        try {
            int limit = requestInfo.getListSize();
            // Zero or negative list sizes become 50, matching the non-error variant.
            limit = limit > 0 ? limit : 50;
            Object[] queryParams = {"s247apmtraces", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                    replaceINOperator(APMInsightConstants.APM_APPLOG_KEYS.transactionid.name(), matchIds, "=", " or ")};
            String query = SQLQueryAPI.getSQLString("logs.get.error.traces.by.txnids", queryParams);
            List<Object[]> txnDetails = ApplogsQueryAPI.executeTxnQuery(query, requestInfo.getTimePair(), requestInfo.getResourceType().equals(ResourceType.BG_TRANSACTION), limit, null);
            return appendTxnInfoForLogsData(txnDetails,requestInfo, traceLimit);
        } catch(Exception e){
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Exception while fetching transactions list from applogs.",e);
        }
        return new ArrayList<>();
    }

    /**
     * Reads raw rows for one transaction from the first data table type its resource type lists.
     * Failures propagate to the caller.
     */
    public static List<Object[]> getRawDataForTxn(RequestInfo rInfo) throws Exception {
        DataTableType dtType = rInfo.getResourceType().getDataTableTypes()[0];
        // Works on a clone of the PartitionContext, so setting the table type below leaves the
        // caller's context unchanged.
        PartitionContext cxt = (PartitionContext) rInfo.getPartitionContext().clone();
        cxt.setDataTableType(dtType);
        // The leading null is the first positional parameter passed to constructQuery; the others
        // are the table's id column, the resource and parent id parameters, and the request's
        // start and end times.
        Object[] queryParams = {null, dtType.getIdColumnName(), getResourceIdParam(rInfo), getParentIdParam(rInfo), rInfo.getStartTime(), rInfo.getEndTime()};
        String lookUpInfo = dtType.getLookupInfo(DataType.RAW, cxt.getApplicationId());
        Long[] timeWindow = rInfo.getTimePair();
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);
        // Every type except BG_TRANSACTION and BGT_GROUP_TRANSACTION reads apdex raw data. For
        // example, GROUP_TRANSACTION gets get.apdex.rawdata.byresid and BGT_GROUP_TRANSACTION gets
        // get.rt.rawdata.byresid.
        String queryKey = (!ResourceType.BG_TRANSACTION.equals(rInfo.getResourceType()) && !ResourceType.BGT_GROUP_TRANSACTION.equals(rInfo.getResourceType())) ? "get.apdex.rawdata.byresid" : "get.rt.rawdata.byresid";
        String sql = qC.constructQuery(queryKey, cxt, queryParams);
        List<Object[]> data = SQLQueryAPI.getAsListOfFillableArray(sql, -1, true, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
        return data;
    }

    /**
     * Probes the web apdex table and then, if needed, the background table for rows in timePair.
     * With getApdexAvailability true it returns whether web data exists. Otherwise it returns
     * false when web data exists and true only when web data is absent and background data is
     * present. A null getApdexAvailability fails on unboxing inside the try and yields false.
     */
    public static boolean isBackGroundApplication(RequestInfo requestInfo, long applicationId, long instanceId, Long[] timePair, Boolean getApdexAvailability) {
        try {
            PartitionContext context = requestInfo.getPartitionContext();
            // Sets the table type on the request's own PartitionContext, not a copy, so callers
            // see WT_APDEX_DATA or BGT_TIME_DATA afterwards.
            context.setDataTableType(APMDataTableType.WT_APDEX_DATA);
            String lookUpInfo = context.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
            APMInsightQueryConstructor queryConstructor = new APMInsightQueryConstructor(null, lookUpInfo, timePair, 1, true);
            // A positive instanceId is passed as the instance parameter; otherwise the literal
            // marker string is passed to the query constructor. timePair must hold at least two
            // entries.
            Object[] queryParams = {null, instanceId > 0 ? instanceId : "#VALUE_AS_VARIABLENAME#", timePair[0], timePair[1]};
            String query = queryConstructor.constructQuery("get.txn.metrics.count", context, queryParams);
            Object[] apdexValues = SQLQueryAPI.getFirstResultAsArray(query,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            // Presence is judged only by getting a non-null, non-empty first row; no value inside
            // that row is read.
            boolean apdexAvailability = apdexValues != null && apdexValues.length > 0;
            if(getApdexAvailability){
                return apdexAvailability;
            }
            if(apdexAvailability){
                return false;
            }
            // Reached only when the web table returned no row. The same queryParams array is
            // reused against the background table.
            context.setDataTableType(APMDataTableType.BGT_TIME_DATA);
            lookUpInfo = context.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
            queryConstructor = new APMInsightQueryConstructor(null, lookUpInfo, timePair, 1, true);
            query = queryConstructor.constructQuery("get.txn.metrics.count", context, queryParams);
            Object[] bgTxnValues = SQLQueryAPI.getFirstResultAsArray(query,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            boolean bgTxnAvailability = bgTxnValues != null && bgTxnValues.length > 0;
            return bgTxnAvailability;
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to get txn count.", e);
        }
        return false;
    }

    /**
     * Instance scope passes the scope id. Any other scope passes -1, which the full overload turns
     * into the marker parameter.
     */
    public static boolean isBackGroundApplication(RequestInfo requestInfo, long applicationId,Boolean getApdexAvailability) {
        return isBackGroundApplication(requestInfo,applicationId,ResourceType.INSTANCE.equals(requestInfo.getScope()) ? requestInfo.getScopeId() : -1l,requestInfo.getTimePair(),getApdexAvailability);
    }

    /**
     * Single-table version of the probe: it checks BGT_TIME_DATA when isBackground is true and
     * WT_APDEX_DATA otherwise, and returns true when a first row comes back. It also leaves that
     * table type set on the request's PartitionContext.
     */
    public static boolean hasTxnData(RequestInfo requestInfo, long applicationId,boolean isBackground) {
        try {
            boolean isInstanceScope = ResourceType.INSTANCE.equals(requestInfo.getScope());
            APMDataTableType dataTableType = isBackground ? APMDataTableType.BGT_TIME_DATA : APMDataTableType.WT_APDEX_DATA;
            long instanceId = isInstanceScope ? requestInfo.getScopeId() : -1L;
            Long[] timePair = requestInfo.getTimePair();
            PartitionContext context = requestInfo.getPartitionContext();
            context.setDataTableType(dataTableType);
            String lookUpInfo = context.getDataTableType().getLookupInfo(DataType.RAW, applicationId);
            APMInsightQueryConstructor queryConstructor = new APMInsightQueryConstructor(null, lookUpInfo, timePair, 1, true);
            // A positive scope id filters to that instance; non-instance scopes use -1 and so pass
            // the marker string instead.
            Object[] queryParams = {null, instanceId > 0 ? instanceId : "#VALUE_AS_VARIABLENAME#", timePair[0], timePair[1]};
            String query = queryConstructor.constructQuery("get.txn.metrics.count", context, queryParams);
            Object[] txnValues = SQLQueryAPI.getFirstResultAsArray(query,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            return txnValues != null && txnValues.length > 0;
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to get txn count.", e);
        }
        return false;
    }

    /**
     * Returns the configuration values stored for every transaction of the app, in the map's
     * iteration order. Each value is cast to String outside any try, so a non-String value throws
     * ClassCastException.
     */
    public static List<Object> getTransactionsList(long applicationId) {
        List<Object> txnList = new ArrayList<>();
        Map<Object, Object> allTxns = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
        for (Map.Entry<Object, Object> txn : allTxns.entrySet()) {
            txnList.add((String) txn.getValue());

        }
        return txnList;
    }

    /**
     * Builds id/name JSON pairs for an app's transactions and skips every type containing GROUP.
     * With isWebTxn set, it lists HTTP (true) or BGT (false) transactions and includes every
     * non-group one whatever the key flags. With isWebTxn null, onlyKeyTxn keeps only key
     * transactions, includeKeyTxn keeps all, and otherwise only non-key ones remain.
     */
    public static List<JSONObject> getTransactionListShortByAppId(long applicationId, boolean includeKeyTxn,
            boolean onlyKeyTxn, Boolean isWebTxn) {
        List<JSONObject> txnList = new ArrayList<>();
        Map<String, String> txnInfoMap;
        if(isWebTxn != null) {
            txnInfoMap = StringUtils.getAsBoolean(isWebTxn) ? APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP,
                    Boolean.FALSE) : APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT,
                    Boolean.FALSE);
        }else {
            txnInfoMap = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
        }
        for (String txnId : txnInfoMap.keySet()) {
            try {
                String txnObj = txnInfoMap.get(txnId);
                // Each stored value is JSON parsed into a TransactionInfo. A parse failure is
                // logged per id and the loop moves on to the next transaction.
                TransactionInfo txnInfo = (TransactionInfo) JSONConverter.getDataAsObject(txnObj, TransactionInfo.class);
                if (txnInfo.getType().contains("GROUP")) {
                    continue;
                }
                // Example with isWebTxn null, onlyKeyTxn false, includeKeyTxn false and key id 5:
                // the first test fails, and the second fails because includeKeyTxn is false and 5
                // is not at most 0, so the transaction is left out.
                if (isWebTxn != null || (onlyKeyTxn && txnInfo.getKeyTransactionId() > 0)) {
                    JSONObject txnJson = new JSONObject();
                    txnJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.id.name(), txnInfo.getTransactionId());
                    txnJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.name.name(), txnInfo.getTransactionName());
                    txnList.add(txnJson);
                } else if (!onlyKeyTxn && (includeKeyTxn || txnInfo.getKeyTransactionId() <= 0)) {
                    JSONObject txnJson = new JSONObject();
                    txnJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.id.name(), txnInfo.getTransactionId());
                    txnJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.name.name(), txnInfo.getTransactionName());
                    txnList.add(txnJson);
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting transaction info - " + txnId, e);
            }
        }
        return txnList;
    }
    
    /**
     * Builds the CSV payload for the transaction list: a fixed file name, headers from
     * ReportDataHelper, and detail rows from one or two fetches. For KEY_TRANSACTION and
     * ERROR_TRANSACTION it switches the caller's RequestInfo to BG_TRANSACTION, so the caller's
     * object is changed after this returns.
     */
    public static JSONObject getSortedTransactionReport(RequestInfo requestInfo, String pattern) throws Exception{
        JSONObject txnReport = new JSONObject();
        txnReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.file_name.name(), "APM_Transaction_List.csv");
        txnReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.headers.name(), ReportDataHelper.getTxnCSVheaders(false, null));      
        List <JSONObject> txnDetails = new ArrayList<>();
        // KEY_TRANSACTION always resolves the pattern through getMatchedMetaData, even when it is
        // empty. Other non-error types use the transactionid column name for an empty pattern.
        // ERROR_TRANSACTION leaves the pattern untouched here because it is matched separately for
        // web and background below.
        if(requestInfo.getResourceType().equals(ResourceType.KEY_TRANSACTION)){
            pattern = getMatchedMetaData(requestInfo, StringUtils.isEmptyString(pattern) ? "" : pattern);
        } else if(!requestInfo.getResourceType().equals(ResourceType.ERROR_TRANSACTION)){
            pattern = StringUtils.isEmptyString(pattern) ? RawTableSchema.Column.transactionid.name() : getMatchedMetaData(requestInfo, pattern);
        }
        if(requestInfo.getResourceType().equals(ResourceType.KEY_TRANSACTION)){
            RequestInfo cloneRequestInfo = (RequestInfo) requestInfo.clone();
            cloneRequestInfo.setResourceType(ResourceType.TRANSACTION);
            txnDetails.addAll(fetchTxnListReport(cloneRequestInfo, pattern));
            requestInfo.setResourceType(ResourceType.BG_TRANSACTION);
        } else if(requestInfo.getResourceType().equals(ResourceType.ERROR_TRANSACTION)){
            // Error transactions resolve the pattern once against a TRANSACTION clone for the web
            // rows and again after the switch to BG_TRANSACTION. Each half therefore gets ids
            // matched for its own type.
            RequestInfo cloneRequestInfo = (RequestInfo) requestInfo.clone();
            cloneRequestInfo.setResourceType(ResourceType.TRANSACTION);
            String matchedIds = StringUtils.isEmptyString(pattern) ? RawTableSchema.Column.transactionid.name() : getMatchedMetaData(cloneRequestInfo, pattern);
            txnDetails.addAll(fetchTxnListReport(cloneRequestInfo, matchedIds));
            requestInfo.setResourceType(ResourceType.BG_TRANSACTION);
            pattern = StringUtils.isEmptyString(pattern) ? RawTableSchema.Column.transactionid.name() : getMatchedMetaData(requestInfo, pattern);
        }
        // Every path ends with this fetch. For types other than key and error transactions it is
        // the only fetch and uses the request's own resource type.
        txnDetails.addAll(fetchTxnListReport(requestInfo, pattern));
        txnReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.details.name(), txnDetails);
        return txnReport; 
    }
    
    /**
     * An empty pattern, for example when matching found nothing, returns an empty list without
     * running a query. TRANSACTION uses the web all-metrics query and WT_APDEX_DATA, while any
     * other type uses the background query and BGT_TIME_DATA, set on the request's shared context.
     */
    private static List<JSONObject> fetchTxnListReport(RequestInfo requestInfo, String pattern) throws Exception{ 
        List<JSONObject> txnResult = new ArrayList<>();
        if (!StringUtils.isEmptyString(pattern)) {
            String queryKey;
            if (requestInfo.getResourceType().equals(ResourceType.TRANSACTION)) {
                queryKey = "get.allmetrics.transactions";
                requestInfo.getPartitionContext().setDataTableType(APMDataTableType.WT_APDEX_DATA);
            } else {
                queryKey = "get.allmetrics.bgtransactions";
                requestInfo.getPartitionContext().setDataTableType(APMDataTableType.BGT_TIME_DATA);
            }
            txnResult = ReportDataHelper.formatTxnInfoForExport(requestInfo, getResourcesAsListByAttribute(queryKey, requestInfo, pattern));

        }
        return txnResult;
    }
    
    /**
     * Wraps fetchRawData rows with headers chosen by resource type. It reuses the transaction-list
     * file name.
     */
    public static JSONObject getRawDataReport(RequestInfo reqInfo) throws Exception {
        JSONObject txnReport = new JSONObject();
        txnReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.file_name.name(), "APM_Transaction_List.csv");
        txnReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.headers.name(), ReportDataHelper.getRawDataCSVHeaders(reqInfo.getResourceType()));
        txnReport.put(APMInsightAPIConstants.COMMON_DATA_KEYS.details.name(), fetchRawData(reqInfo));
        return txnReport;
    }
    /**
     * Exports raw rows. The id column always comes from WT_APDEX_DATA. Only TRANSACTION reads
     * apdex raw data from WT_APDEX_DATA; every other type, GROUP_TRANSACTION included, reads
     * response-time raw data from BGT_TIME_DATA. Unlike getRawDataForTxn, it sets RAW and the
     * table type on the caller's PartitionContext.
     */
    public static List<JSONObject> fetchRawData(RequestInfo requestInfo) throws Exception {
        List<JSONObject> txnResult = new ArrayList<>();
        Object[] queryParams = {null, APMDataTableType.WT_APDEX_DATA.getIdColumnName(), getResourceIdParam(requestInfo), getParentIdParam(requestInfo), requestInfo.getStartTime(), requestInfo.getEndTime()};
        String queryKey = requestInfo.getResourceType().equals(ResourceType.TRANSACTION) ? "get.apdex.rawdata.byresid" : "get.rt.rawdata.byresid";
        requestInfo.getPartitionContext().setDataType(DataType.RAW);
        requestInfo.getPartitionContext().setDataTableType(requestInfo.getResourceType().equals(ResourceType.TRANSACTION) ? APMDataTableType.WT_APDEX_DATA : APMDataTableType.BGT_TIME_DATA);
        APMInsightQueryConstructor qC = new APMInsightQueryConstructor(requestInfo.getPartitionContext(), requestInfo.getTimePair());
        String query = qC.constructQuery(queryKey, requestInfo.getPartitionContext(), queryParams);
        txnResult = ReportDataHelper.formatRawDataForExport(requestInfo, SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()));
        return txnResult;
    }
    /**
     * Maps transaction name to error count for an app, taken from both the web and background
     * tables over timeWindow. Rows are expected as transaction id then count.
     */
    public static Map getTxnErrorCount(Long appId, Long[] timeWindow) {
        Map<String, Long> result = new HashMap<>();
        try {
            // Uses a fresh PartitionContext per call, so no request state is touched. The loop
            // resets the table type before building each query.
            PartitionContext context = new PartitionContext(appId);
            context.setDataType(DataType.RAW);
            APMDataTableType[] dataTables = new APMDataTableType[]{APMDataTableType.WT_APDEX_DATA, APMDataTableType.BGT_TIME_DATA};
            List<Object[]> txnVsError = new ArrayList<>();
            for (APMDataTableType dtType : dataTables) {
                context.setDataTableType(dtType);
                APMInsightQueryConstructor qC = new APMInsightQueryConstructor(context, timeWindow);
                String query = qC.constructQuery("get.transactions.errorcount", context, new Object[]{null, timeWindow[0], timeWindow[1]});
                txnVsError.addAll(SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()));
            }
            // The configuration map is keyed by the id as a String, hence the String.valueOf
            // lookups below.
            Map<String, String> txns = APMInsightDBUtil.getAllTransactionsByApp(appId);
            for (Object[] eachTxn : txnVsError) {
                Long txnId = StringUtils.getAsLong(eachTxn[0]);
                Long errCount = StringUtils.getAsLong(eachTxn[1]);
                if (txns.containsKey(String.valueOf(txnId))) {
                    TransactionInfo txnInfo = (TransactionInfo) JSONConverter.getDataAsObject(txns.get(String.valueOf(txnId)), TransactionInfo.class);
                    // Web rows come first, so when a name appears in both tables, or two ids share
                    // a name, the later background row overwrites the earlier count.
                    result.put(txnInfo.getTransactionName(), errCount);
                } else {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Transaction info is empty for id (application id) - " + txnId + " (" + appId + ")");
                }
            }
        } catch (Exception e) {
            // A failure part way through is logged, and whatever entries were already put are
            // still returned.
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception while fetching txn error count.",e);
        }
        return result;
    }

    /**
     * Fetches top transactions from the logs. A URL containing exc queries the exceptions log type
     * for an exception name or error code; any other URL queries the trace-data log type by
     * average duration. Both paths are optionally narrowed by txnName, and the rows are
     * post-processed by the BaseDataHelper method that matches the path.
     */
    public static List<Object> getTxnsDataListFromAllTracesLogs(RequestInfo requestInfo,Integer traceLimit,String txnName, String excName) {
        try {
            String condition = "";
            // A list size of -1 becomes 5; any other value, zero included, is used as is and
            // becomes the range 1-n below.
            int listSize = StringUtils.getAsInteger(requestInfo.getListSize()) == -1 ? 5 : requestInfo.getListSize();
            if(!StringUtils.isEmptyString(excName)){
               // Keeps only the last dot-separated segment, for example java.io.IOException
               // becomes IOException, before escaping and matching.
               String []exactExpName = excName.split("\\.");
               excName = exactExpName[exactExpName.length -1];
            }
            String queryName;
            Object[] queryParams;
            // Any URL that contains exc anywhere takes the exceptions path. The same test is
            // repeated for post-processing, so both steps always agree.
            if(requestInfo.getRequestUrl().contains("exc")){
                String logtype = "s247apmexceptions";
                String resourceIdCondition = ApplogsQueryAPI.constructResourceIdCheck(requestInfo);
                if(!StringUtils.isEmptyString(txnName)){
                    resourceIdCondition  = resourceIdCondition + " and transactionname CONTAINS \"" + ExceptionDataHelper.escapeQueryValue(txnName) + "\" ";
                }
                queryName = "logs.get.top.txns.by.error.exception.count";
                // The third parameter is 1 when TracesDataHelper.isErrorCode accepts excName and 0
                // otherwise; the fourth is the escaped name.
                queryParams = new Object[]{logtype, resourceIdCondition,TracesDataHelper.isErrorCode(excName) ? 1 : 0,ExceptionDataHelper.escapeQueryValue(excName)};
            } else {
                // With an exception name, the condition matches db_ops against it; without one it
                // matches root as true. Both end in the avg(dur) aggregate text, and the url
                // filter for txnName is appended after it.
                condition = !StringUtils.isEmptyString(excName) ? "and db_ops CONTAINS \"" + ExceptionDataHelper.escapeQueryValue(excName) + "\" avg(dur)" : " and root CONTAINS \"true\"  avg(dur)";
                if(!StringUtils.isEmptyString(txnName)){
                    condition = condition + " and url CONTAINS \"" + ExceptionDataHelper.escapeQueryValue(txnName) + "\" ";
                }
                String logtype = "s247apmtracedata";
                String resourceIdCondition = ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo);
                queryName = "logs.get.top.txns.by.avgrt";
                queryParams = new Object[]{logtype, resourceIdCondition, condition};
            }

            String query = SQLQueryAPI.getSQLString(queryName, queryParams);
            // The range string such as 1-5 limits the rows returned to listSize.
            JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair(),"1-" + listSize);
            return requestInfo.getRequestUrl().contains("exc") ? BaseDataHelper.processTxnErrorDataListJson(requestInfo,traceList, traceLimit, excName):BaseDataHelper.processTxnDataListJson(requestInfo, traceList, traceLimit, excName);
        }catch(Exception e){
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Unable to fetch top transactions list from logs.",e);
        }
        return new ArrayList<>();
    }

    /**
     * Same as getTxnsDataListFromAllTracesLogs without the txnName filter, and excName is escaped
     * whole rather than cut to its last dot segment.
     */
    public static List<Object> getTxnsDataListFromAllTracesLogsData(RequestInfo requestInfo,Integer traceLimit, String excName) {
        try {
            String condition = "";
            int listSize = StringUtils.getAsInteger(requestInfo.getListSize()) == -1 ? 5 : requestInfo.getListSize();

            String queryName;
            Object[] queryParams;
            if(requestInfo.getRequestUrl().contains("exc")){
                String logtype = "s247apmexceptions";
                String resourceIdCondition = ApplogsQueryAPI.constructResourceIdCheck(requestInfo);
                queryName = "logs.get.top.txns.by.error.exception.count";
                queryParams = new Object[]{logtype, resourceIdCondition,TracesDataHelper.isErrorCode(excName) ? 1 : 0,ExceptionDataHelper.escapeQueryValue(excName)};
            } else {
                condition = !StringUtils.isEmptyString(excName) ? "and db_ops CONTAINS \"" + ExceptionDataHelper.escapeQueryValue(excName) + "\" avg(dur)" : " and root CONTAINS \"true\"  avg(dur)";
                String logtype = "s247apmtracedata";
                String resourceIdCondition = ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo);
                queryName = "logs.get.top.txns.by.avgrt";
                queryParams = new Object[]{logtype, resourceIdCondition, condition};
            }

            String query = SQLQueryAPI.getSQLString(queryName, queryParams);
            JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair(),"1-" + listSize);
            return requestInfo.getRequestUrl().contains("exc") ? BaseDataHelper.processTxnErrorDataListJson(requestInfo,traceList, traceLimit, excName):BaseDataHelper.processTxnDataListJson(requestInfo, traceList, traceLimit, excName);
        }catch(Exception e){
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Unable to fetch top transactions list from logs.",e);
        }
        return new ArrayList<>();
    }

    /**
     * Builds a header row plus one row per errSplit item: collection time, apdex, rounded average
     * duration, count and error count.
     */
    public static JSONArray getAllTracesTxnRawList(JSONArray errSplit, Map<String, Double> txnVsApdex) {
        JSONArray result = new JSONArray();
        ArrayList<Object> arr = new ArrayList<>(Arrays.asList("collection_time", "apdex", "avgrt", "totalcount", "totalerrorcount"));
        result.add(arr);

        for(Object eachObj : errSplit){
            ArrayList<Object> list = new ArrayList<>();
            JSONObject item = (JSONObject) eachObj;
            // The collection time is turned into a String and used as the apdex lookup key, so a
            // missing time becomes "null" and is looked up under that text.
            String name = String.valueOf(item.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue()));
            list.add(name);
            if (txnVsApdex.containsKey(name)) {
                list.add(txnVsApdex.get(name));
            } else {
                // Times without an apdex entry get a dash, so the apdex column may mix numbers and
                // text.
                list.add("-");
            }
            // Math.round on a double yields a long, so 12.6 becomes 13 and 12.4 becomes 12.
            list.add(Math.round( StringUtils.getAsDouble(item.get("avg(dur)"))));
            list.add(StringUtils.getAsDouble(item.get("count")));
            // A missing err_cnt is reported as 0.0. Count is read without a fallback.
            list.add(StringUtils.getAsDouble(item.get("err_cnt"),0.0));
            result.add(list);
        }
        return result;
    }

    /**
     * The limit string is parsed; -1 becomes 5. The same listSize is both a query parameter and
     * the 1-n row range, and the trace rows are shaped by
     * AlltracesApplogQueryAPI.processExactTxnList. Failures give an empty list.
     */
    public static List<Object> getExactTxnsDataListFromLogs(RequestInfo requestInfo, String txnName, String limit) {
        try{
            Integer listSize = StringUtils.getAsInteger(limit) == -1 ? 5 : StringUtils.getAsInteger(limit);
            Object[] queryParams = {"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), txnName,listSize};
            String query = SQLQueryAPI.getSQLString("logs.get.top.exact.txns.by.avgrt",queryParams);
            JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair(),"1-"+listSize);
            return AlltracesApplogQueryAPI.processExactTxnList(traceList);
        }catch(Exception e){
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Unable to fetch exact transactions list from logs.",e);
        }
        return new ArrayList<>();
    }

    /**
     * Lists distinct transactions seen in the trace-data logs over the last month, ending at the
     * current time, in descending order. The org value is used as the id. Errors propagate to the
     * caller.
     */
    public static List<JSONObject> getTransactionListFromLogs(RequestInfo requestInfo) throws Exception{
        List<JSONObject> txnList = new ArrayList<>();
        Object[] queryParams = {"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo)};
        String query = SQLQueryAPI.getSQLString("logs.get.txnlist",queryParams);
        JSONArray arr = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", new Long[]{System.currentTimeMillis() - com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Month.getValue(),System.currentTimeMillis()}, "DESC", query.trim());
        for(Object obj : arr){
            JSONObject jsonObj = (JSONObject) obj;
            JSONObject txnJson = new JSONObject();
            txnJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.id.name(), jsonObj.get("org"));
            // When org contains //, the name is the second piece of the split. For example
            // GET//api/users gives api/users, and a//b//c gives b.
            if(String.valueOf(jsonObj.get("org")).contains("//")){
                txnJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.name.name(), String.valueOf(jsonObj.get("org")).split("//")[1]);
            } else {
                txnJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.name.name(), String.valueOf(jsonObj.get("org")));
            }
            txnList.add(txnJson);
        }
        return txnList;
    }


    /**
     * Returns a header row plus one row per time bucket of a transaction group, computed from
     * summed metrics in the logs. BGT_GROUP_TRANSACTION omits the apdex column. Failures are
     * logged and the rows built so far are returned.
     */
    public static Object getTxnGroupRawList(RequestInfo requestInfo) throws Exception {
        JSONArray result = new JSONArray();
        try {
            TimeWindow tw = requestInfo.getTimeWindow();
            // The group is identified by the key-transaction monitor id resolved for the requested
            // transaction, not by the resource id itself.
            Long txnGroupId = APMInsightDBUtil.getKeyTxnMonIdForTxnId(requestInfo.getResourceId(), requestInfo.getApplicationId());
            Object[] queryParams = {"s247metricsapmdata", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                    txnGroupId, requestInfo.getResourceType().name().equals(ResourceType.BGT_GROUP_TRANSACTION.name()) ? "BG_TRANSACTION" : "TRANSACTIONS",tw.getRenderString()};
            String query = SQLQueryAPI.getSQLString("logs.get.txngroup.raw.data", queryParams);
            JSONArray txnGroupRawData = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
            ArrayList<Object> arr = new ArrayList<>(Arrays.asList("collection_time", "apdex", "avgrt", "totalcount", "totalerrorcount"));
            if (requestInfo.getResourceType().name().equals(ResourceType.BGT_GROUP_TRANSACTION.name())) {
                // Removing index 1 drops apdex from the header, so background groups have four
                // columns.
                arr.remove(1);
            }
            result.add(arr);
            SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
            for (Object eachArrData : txnGroupRawData) {
                ArrayList<Object> list = new ArrayList<>();
                JSONObject item = (JSONObject) eachArrData;
                double satisfied = StringUtils.getAsDouble(item.get("sum(satisfied)"), 0d);
                long tolerating = StringUtils.getAsLong(item.get("sum(tolerating)"), 0L);
                long successRequestCount = StringUtils.getAsLong(item.get("sum(requestcount)"), 0L);
                // Apdex is (satisfied + tolerating/2) / request count, rounded by roundOff. For
                // example 80 satisfied, 10 tolerating and 100 requests give (80 + 5) / 100 = 0.85.
                // A count of zero gives 0 for both apdex and average response time instead of
                // dividing.
                double apdex = successRequestCount > 0 ? StringUtils.roundOff((double) (satisfied + (tolerating / 2.0)) / successRequestCount) : 0d;
                double avgrt = successRequestCount > 0 ? StringUtils.roundOff(StringUtils.getAsDouble(item.get("sum(responsetime)"), 0d) / (double) successRequestCount) : 0d;
                // The bucket start time in timehisto_raw is formatted with the ISO formatter from
                // I18NHandlerApi.
                list.add(local.format(StringUtils.getAsLong(item.get("timehisto_raw"))));
                // The apdex value is added only for GROUP_TRANSACTION, which matches the header
                // kept for web groups.
                if (requestInfo.getResourceType().name().equals(ResourceType.GROUP_TRANSACTION.name())) {
                    list.add(apdex);
                }
                list.add(avgrt);
                list.add(successRequestCount);
                list.add(StringUtils.getAsLong(item.get("sum(errorcount)")));
                result.add(list);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while processing txn group raw data.", e);
        }
        return result;
    }

    /**
     * Lists the transaction groups of a web or background group type as six-element rows: name,
     * average response time, request count, error count, entity id and group type name.
     */
    public static Object getTxnGroupList(RequestInfo requestInfo) throws Exception {
        List<Object[]> result = new ArrayList<>();
        try {
            boolean isHttpGroup = requestInfo.getResourceType().equals(ResourceType.GROUP_TRANSACTION);
            Long txnGroupId = APMInsightDBUtil.getKeyTxnMonIdForTxnId(requestInfo.getResourceId(), requestInfo.getApplicationId());
            Object[] queryParams = {"s247metricsapmdata", ApplogsQueryAPI.constructResourceIdCheck(requestInfo),
                    txnGroupId,isHttpGroup?"TRANSACTIONS":"BG_TRANSACTION"};
            String query = SQLQueryAPI.getSQLString("logs.get.txngroup.list.data", queryParams);
            JSONArray txnGroupData = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
            for (Object eachArrData : txnGroupData) {
                Object[] eachGroup = new Object[6];
                JSONObject item = (JSONObject) eachArrData;
                // Items without a Value(s) array are skipped. Only the first element of that array
                // is read.
                if(item.containsKey("Value(s)")) {
                    JSONArray arr = (JSONArray) item.get("Value(s)");
                    JSONObject obj = (JSONObject) arr.get(0);
                    eachGroup[0] = String.valueOf(item.get("entityname"));
                    long reqCount = StringUtils.getAsLong(obj.get("sum(requestcount)"), 0L);
                    // The average here is not rounded. For example 500 total response time over 4
                    // requests gives 125.0, and zero requests give 0.0.
                    eachGroup[1] = reqCount > 0 ? StringUtils.getAsDouble(obj.get("sum(responsetime)"), 0d) / reqCount : 0d;
                    eachGroup[2] = reqCount;
                    eachGroup[3] = StringUtils.getAsLong(obj.get("sum(errorcount)"), 0L);
                    eachGroup[4] = obj.get("entityid");
                    eachGroup[5] = isHttpGroup ? TransactionType.HTTP_GROUP.name() : TransactionType.BGT_GROUP.name();
                    result.add(eachGroup);
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception while processing txn group list data.", e);
        }
        return result;
    }

    /**
     * Lists the transactions that belong to the group the requested transaction is in, with up to
     * three metric columns per transaction. Each row is joined to the app's configuration for its
     * name, and rows with no configuration entry are dropped without logging.
     */
    public static List<Object[]> getUniqueTxnsInGroup(RequestInfo rInfo) throws Exception {
        List<Object[]> result = new ArrayList<>();
        try {
            boolean isWebGroup = rInfo.getResourceType().equals(ResourceType.GROUP_TRANSACTION);
            DataTableType dtType = isWebGroup ? APMDataTableType.WT_APDEX_DATA : APMDataTableType.BGT_TIME_DATA;
            // A cloned PartitionContext keeps the caller's table type unchanged.
            PartitionContext cxt = (PartitionContext) rInfo.getPartitionContext().clone();
            cxt.setDataTableType(dtType);
            TransactionInfo txnInfo = APMInsightDBUtil.getTxnInfoById(rInfo.getResourceId(), rInfo.getApplicationId());
            // The requested transaction's key-transaction id is the group filter; the query also
            // takes the parent id parameter and the start and end times.
            Object[] queryParams = {null, txnInfo.getKeyTransactionId(), getParentIdParam(rInfo), rInfo.getStartTime(), rInfo.getEndTime()};
            String lookUpInfo = dtType.getLookupInfo(DataType.RAW, cxt.getApplicationId());
            Long[] timeWindow = rInfo.getTimePair();
            APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);
            String queryKey = "get.txns.in.group";
            String sql = qC.constructQuery(queryKey, cxt, queryParams);
            List<Object[]> data = SQLQueryAPI.getAsListOfArray(sql, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
            Map configData = APMInsightDBUtil.getAllTransactionsByApp(rInfo.getApplicationId());
            for (Object[] obj : data) {
                Long txnId = StringUtils.getAsLong(obj[0]);
                Object[] val = new Object[6];
                if (configData.containsKey(String.valueOf(txnId))) {
                    String jsonString = String.valueOf(configData.get(String.valueOf(txnId)));
                    // txnInfo is reused here for each member, replacing the group lookup above,
                    // which is no longer needed after the query parameters are built.
                    txnInfo = (TransactionInfo) JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
                    val[0] = txnInfo.getTransactionName();
                    val[1] = obj[1];
                    val[2] = obj[2];
                    val[3] = obj[3];
                    val[4] = txnId;
                    // Stores the TransactionType constant itself, whereas getTxnGroupList stores
                    // its name string.
                    val[5] = isWebGroup ? TransactionType.HTTP_GROUP: TransactionType.BGT_GROUP;
                    result.add(val);
                }
            }
        }catch(Exception ex){
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception while processing unique txn list for a selected txn group.",ex);
        }
        return result;
    }
}
