package com.me.apminsight.client.api.data.helpers;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.QueryEnvironment;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.framework.request.attribute.RequestAttributesConstants;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TxnTraceInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.apminsight.server.util.TransactionTraceFileAPI;
import com.me.apminsight.client.api.APMInsightAPIConstants;
import com.me.apminsight.client.api.data.helpers.dao.SpanData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@SuppressWarnings("unchecked")
public class TracesDataHelper extends BaseDataHelper{
	public enum TraceType {ALL, SLOW_TRANSACTION, ERRORS};

	private static final Map<TraceType, String> TRACE_TYPE_MAP;

	public static List<SpanData> traceList;


	public static JSONObject deleteTrace(RequestInfo requestInfo) throws Exception{
		JSONObject json = new JSONObject();

		String traceInfoId = requestInfo.getCustom("traceInfoId").toString();
		long applicationId = requestInfo.getApplicationId();

		Map traceDetails = getTraceDetails(traceInfoId, applicationId, requestInfo.getTimePair());
		long instanceId = StringUtils.getAsLong(traceDetails.get("instanceid"));
		long time = StringUtils.getAsLong(traceDetails.get("collectiontime"));

		// Database rows are deleted only after the stored trace content has been removed. On
		// failure, nothing in the database is touched and status 500 is returned.
		if (TransactionTraceFileAPI.deleteStoredTraceInfo(instanceId, traceDetails)){
			// Using the same start and end time limits the lookup to the partition tables that
			// hold this trace's collection time.
			String[] tableNames = DefaultPartitionHandler.getTables(APMDataTableType.TRACE_INFO, DataType.META, applicationId, time, time);

			SQLQueryAPI.executeUpdate("delete.traceinfo", new Object[]{StringUtils.getAsCSV(tableNames,false),instanceId,traceDetails.get("transactionid"), time},SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());

			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.success_message.name(), I18NHandlerApi.getString("apminsight.deletetrace.success"));
			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_traces.name(), "yes");


			InsightUtilApi.auditData(requestInfo, "Trace deleted", "audit.ediscovery.delete");

			return json;
		}
		else{
			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.failure_message.name(), I18NHandlerApi.getString("apminsight.deletetrace.failure"));
			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.status.name(), "500");
		}

		return json;

	}

	public static JSONObject deleteAllTrace(RequestInfo requestInfo) throws Exception
	{
		JSONObject json = new JSONObject();

		long applicationId = requestInfo.getApplicationId();

		try {
			DataType dType = DataType.META;
			APMDataTableType dtType = APMDataTableType.TRACE_INFO;
			String[] tableNames =  DefaultPartitionHandler.getTables(dtType, dType, applicationId);
			// The partition is swapped before the old tables are dropped. The dropped tables are
			// the ones listed before the swap.
			DefaultPartitionHandler.swapPartition(APMDataTableType.TRACE_INFO, applicationId);
			if(tableNames!= null && tableNames.length>0)
			{
				String dropQuery = "DROP TABLE "+StringUtils.getAsCSV(tableNames, false);

				SQLQueryAPI.executeUpdate(dropQuery,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
				// The partition registry rows are removed from the default database, while the
				// drop itself runs on the raw-data database.
				SQLQueryAPI.executeUpdate("delete.partition.bytable",new Object[]{StringUtils.getAsCSV(tableNames, true)},SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());

			}

			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.success_message.name(), I18NHandlerApi.getString("apminsight.deletetrace.success"));
			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_traces.name(), "yes");

			InsightUtilApi.auditData(requestInfo, "All trace deleted", "audit.ediscovery.delete");
		}
		catch(Exception e)
		{
			APMInsightLogger.getClientLogger().log(Level.WARNING,"Unable to delete trace for applicationId ::"+applicationId,e);
			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.failure_message.name(), I18NHandlerApi.getString("apminsight.deletetrace.failure"));
			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.status.name(), "500");
		}

		return json;

	}


	


	public static Object getExceptionTraces(RequestInfo requestInfo, Boolean txnInfo) throws Exception{

		ResourceType rType = requestInfo.getResourceType();
		Long excId = requestInfo.getResourceId();
		String sql = null;
		Object lookUp = null;
		// HTTP resources match traces by the status code value directly. Other resources match
		// traces through a LIKE pattern built from the id.
		if(rType.equals(ResourceType.HTTP)){
			sql = "get.traces.byhttpcode";
			lookUp = excId;
		}
		else{
			sql = "get.traces.byexc";
			lookUp = getLookUp(new Long[]{excId});
		}
		return getTracesByLookup(requestInfo, sql, lookUp, txnInfo);
	}

	public static Object getTracesByOpn(RequestInfo requestInfo, Boolean txnInfo) throws Exception{
		return getTracesByLookup(requestInfo, "get.traces.byopn", getLookUp(new Long[]{requestInfo.getResourceId()}), txnInfo);
	}

	public static Object getTracesByLookup(RequestInfo requestInfo, String sql, Object lookUp, Boolean txnInfo) throws Exception{
		long applicationId = requestInfo.getPartitionContext().getApplicationId();//monitor id

		Long parentId = requestInfo.getScopeId();//trans scope id
		boolean info = txnInfo!=null?txnInfo:false;

		// The partition context is cloned so that setting the table and data type does not change
		// the request's own context.
		PartitionContext context = (PartitionContext)requestInfo.getPartitionContext().clone();
		context.setDataTableType(APMDataTableType.TRACE_INFO);
		context.setDataType(DataType.META);
		int limit = requestInfo.getListSize();
		Long[] timeWindow = requestInfo.getTimePair();
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, context.getApplicationId()), timeWindow);
		// The first parameter is null, and the trace type is always ALL here, whatever the
		// caller's resource type.
		Object[] queryParams = new Object[]{null, processParamsForApp(parentId, requestInfo), timeWindow[0], timeWindow[1], TRACE_TYPE_MAP.get(TraceType.ALL), lookUp};
		String query = qC.constructQuery(sql, context, queryParams);
		APMInsightLogger.getClientLogger().log(Level.FINE,"Query to fetch exception occured traces is "+query);
		// With no positive list size, the query is capped at 50 rows.
		List<Object[]> traces = (List<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, limit>0?limit:50, new DefaultRSHandlers.ListOfFillableArrayHandler(-1, !info),null, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		if(info){
			return addConfigData(traces, applicationId);
		}
		return traces;
	}

	private static Object addConfigData(List<Object[]> traces, Long applicationId) {
		Map configData = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
		List<JSONObject> rowsWithConfigData = new ArrayList<>();
		for(Object[] trace : traces){
			// In these query results the transaction id is at column 2. The applog rows used
			// further down carry it at column 0.
			Long txnId = StringUtils.getAsLong(trace[2]);
			// Rows with a non-positive transaction id, or whose id has no stored config, are left
			// out of the result.
			if(txnId>0){
				String jsonString = (String) configData.get(txnId.toString());
				TransactionInfo transactionInfo = (TransactionInfo) JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
				if(transactionInfo!=null){
					TxnTraceInfo txnTraceInfo = new TxnTraceInfo(trace);
					JSONObject temp = transactionInfo.getDataAsJSON(true);
					temp.putAll(txnTraceInfo.getDataAsJSON(true));
					rowsWithConfigData.add(temp);
				}
			}
		}
		return rowsWithConfigData;
	}

	private static Object addTxnInfo(List<Object[]> traceList, Long applicationId) {
		Map txnInfoMap = APMInsightDBUtil.getAllTransactionsByApp(applicationId);
		TransactionInfo transactionInfo;
		String jsonString;
		Long txnId;
		List<Object[]> traceResult = new ArrayList<>();
		for(Object[] trace : traceList){
			// In these rows the transaction id is in column 0, and it is replaced in place by the
			// transaction's JSON.
			txnId = StringUtils.getAsLong(trace[0]);
			if(txnId>0){
				jsonString = (String) txnInfoMap.get(txnId.toString());
				transactionInfo = (TransactionInfo) JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
				if(transactionInfo!=null){
					trace[0] = transactionInfo.getDataAsJSON();
					traceResult.add(trace);
				}
			}
		}
		return traceResult;
	}

	private static String getLookUp(Long[] excIds) {
		StringBuilder sb = new StringBuilder();
		sb.append("%");
		if(SQLQueryAPI.getQueryEnvironment().getDBType().equals(QueryEnvironment.DBType.MSSQL)){
			for(Long id : excIds){
				// MSSQL LIKE uses brackets to make "_" literal, so an id of 42 gives "%[_]42[_%]".
				// Other databases escape with a backslash and give "%\_42\_%". The pattern finds
				// the id wrapped in literal underscores inside a delimited column.
				sb.append("[").append("_").append("]").append(id).append("[").append("_%").append("]");//No I18N
			}
		}
		else{
			for(Long id : excIds){
				sb.append("\\").append("_").append(id).append("\\").append("_%");//No I18N
			}
		}	
		// With no ids, the pattern falls back to "_%", which matches any non-empty value.
		return excIds.length>0?sb.toString():"_%";//No I18N
	}

	private static Map groupTracesByTxnId(List<Object[]> traceList){
		Map txnTraces = new HashMap();
		List value;
		for(Object[] eachRow : traceList){
			// Rows are grouped by the transaction id held in column 2, keyed as Long, with row
			// order kept within each group.
			Long txnId = StringUtils.getAsLong(eachRow[2]);
			value = (List) txnTraces.get(txnId);
			if(value == null){
				value = new ArrayList();
				txnTraces.put(txnId, value);
			}
			value.add(eachRow);
		}
		return txnTraces;
	}
	
	public static void enrichTraceListFromAppLogs(org.json.simple.JSONArray traceJsonList, List<Object[]> traces,  RequestInfo requestInfo) {
		if(traceJsonList==null || traceJsonList.isEmpty() || traces==null || traces.isEmpty() || requestInfo==null) {
			return;
		}
		List<APMRequestAttribute> requestAttributes = InsightUtilApi.getRequestAttributesForApplication(requestInfo.getApplicationId(), InsightUtilApi.getActualUserId());
		if(requestAttributes == null || requestAttributes.isEmpty()) {
			return;
		}

		JSONParser parser = new JSONParser();
		// Result JSON and processed rows are paired by position. Any surplus on the longer side is
		// ignored.
		int size = Math.min(traceJsonList.size(), traces.size());
		for(int i = 0; i < size; i++) {
			JSONObject eachTrace = (JSONObject) traceJsonList.get(i);
			Object[] trace = traces.get(i);
			// Rows too short to hold the params column at index 18 are left untouched.
			if(trace.length <= 18) {
				continue;
			}

			try {
				JSONObject paramsJson = resolveTraceParamsJson(trace, parser);
				mergeRequestAttributesIntoParams(paramsJson, eachTrace, requestAttributes);
				// The params column is always written back as a parsed JSONObject, even when it
				// started as a string or was empty.
				trace[18] = paramsJson;
			} catch(Exception e) {
				APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while enriching trace with request attributes.", e);  //No I18N
			}
		}
	}
	
	private static JSONObject resolveTraceParamsJson(Object[] trace, JSONParser parser) throws ParseException {
		Object paramsObj = trace[18];
		if(paramsObj instanceof JSONObject) {
			return (JSONObject) paramsObj;
		}
		if(paramsObj == null || StringUtils.isEmptyString(String.valueOf(paramsObj))) {
			return new JSONObject();
		}
		return (JSONObject) parser.parse(paramsObj.toString());
	}
	
	private static void mergeRequestAttributesIntoParams(JSONObject paramsJson, JSONObject eachTrace, List<APMRequestAttribute> requestAttributes) {
		// Each configured attribute value is stored under both its storage field name and its
		// display name.
		for(APMRequestAttribute reqAttrObj : requestAttributes) {
			Object value = eachTrace.get(reqAttrObj.getEsField());
			if(value != null) {
				paramsJson.put(reqAttrObj.getEsField(), value);
				paramsJson.put(reqAttrObj.getAttributeName(), value);
			}
		}

		// All string- and numeric-prefixed fields on the trace are also copied, including ones not
		// in the configured attribute list.
		for(Object keyObj : eachTrace.keySet()) {
			String key = String.valueOf(keyObj);
			if(!key.startsWith(RequestAttributesConstants.FieldType.STRING.getEsFieldPrefix()) && !key.startsWith(RequestAttributesConstants.FieldType.NUMERIC.getEsFieldPrefix())) {
				continue;
			}
			Object value = eachTrace.get(key);
			if(value != null) {
				paramsJson.put(key, value);
			}
		}
	}

	public static List<Object[]> executeTraceQueryWithSortAndRequestAttributes(String query, Long[] timeWindow, String limit, String sortByField, String orderBy, RequestInfo requestInfo) {
		query = ApplogsQueryAPI.getQueryWithSort(query, sortByField, orderBy);

		org.json.simple.JSONArray queryResult = InsightUtilApi.queryDataFromAppLogs("s247apmtraces", timeWindow, orderBy, limit, query);
		if(queryResult == null || queryResult.isEmpty()) {
			return new ArrayList<>();
		}

		List<Object[]> traces = ApplogsQueryAPI.processResultJson(queryResult);
		enrichTraceListFromAppLogs(queryResult, traces, requestInfo);
		return traces;
	}

	public static List<Object[]> executeTraceQueryAndRequestAttributes(String query, Long[] timeWindow, String limit, RequestInfo requestInfo) {
		org.json.simple.JSONArray queryResult = ApplogsQueryAPI.executeTraceQuery(query, timeWindow, limit);
		if(queryResult == null || queryResult.isEmpty()) {
			return new ArrayList<>();
		}
		List<Object[]> traces = ApplogsQueryAPI.processResultJson(queryResult);
		enrichTraceListFromAppLogs(queryResult, traces, requestInfo);
		return traces;
	}
	
	public static JSONObject executeTraceFilterQueryWithRequestAttributes(String query, Long[] timeWindow, int startLimit, int endLimit, String orderBy, String sort, RequestInfo requestInfo) {
		
		// Collection time is passed separately as the sort argument, so an explicit sort clause is
		// added only for other fields.
		if(!StringUtils.isEmptyString(orderBy) && !orderBy.equals(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime.name())) {
			query = ApplogsQueryAPI.getQueryWithSort(query, orderBy, sort);
		}
		
		org.json.simple.JSONObject queryResult = InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247apmtraces", timeWindow, sort, startLimit+"-"+endLimit, query);
		if(queryResult == null || queryResult.isEmpty()) {
			return new JSONObject();
		}
		
		// The "values" array is taken out of the result so it does not appear in the response.
		// "matched_count" is likewise renamed to "total_count".
		org.json.simple.JSONArray tracesJson = (org.json.simple.JSONArray) queryResult.remove("values");
		List<Object[]> traces = ApplogsQueryAPI.processResultJson(tracesJson);
		enrichTraceListFromAppLogs(tracesJson, traces, requestInfo);
		
		queryResult.put("traces", traces);
		queryResult.put("total_count", queryResult.remove("matched_count"));
		
		return queryResult;
	}



	

	public static void enrichAllTraceListFromAppLogs(org.json.simple.JSONArray traceJsonList, JSONArray traces, RequestInfo requestInfo) {
		if(traceJsonList==null || traceJsonList.isEmpty() || traces==null || traces.isEmpty() || requestInfo==null) {
			return;
		}
		List<APMRequestAttribute> requestAttributes = InsightUtilApi.getRequestAttributesForApplication(requestInfo.getApplicationId(), InsightUtilApi.getActualUserId());
		if(requestAttributes == null || requestAttributes.isEmpty()) {
			return;
		}

		int size = Math.min(traceJsonList.size(), traces.size());
		for(int i = 0; i < size; i++) {
			
			JSONObject eachTrace = (JSONObject) traceJsonList.get(i);
			
			Object[] trace = (Object[]) traces.get(i);
			
			// In this row layout the params column sits at index 19. Any existing non-JSONObject
			// value there, such as a string, is discarded and replaced by a fresh object.
			if(trace.length <= 19) {
				continue;
			}
			
			JSONObject paramsJson = trace[19] instanceof JSONObject ? (JSONObject) trace[19] : new JSONObject();
			mergeRequestAttributesIntoParams(paramsJson, eachTrace, requestAttributes);
			trace[19] = paramsJson;
		}
	}
	
	public static JSONObject executeTraceDataFilterQueryWithRequestAttributes(String query, Long[] timeWindow, int startLimit, int endLimit, String orderBy, String sort, Object avgrtList, RequestInfo requestInfo) throws Exception {
		
		if(!StringUtils.isEmptyString(orderBy) && !orderBy.equals(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue())) {
			query = ApplogsQueryAPI.getQueryWithSort(query, orderBy, sort);
		}
		
		org.json.simple.JSONObject queryResult = InsightUtilApi.queryDataFromAppLogsWithMatchedCount("s247apmtracedata", timeWindow, sort, startLimit+"-"+endLimit, query);
		if(queryResult == null || queryResult.isEmpty()) {
			return new JSONObject();
		}
		
		org.json.simple.JSONArray tracesJson = (org.json.simple.JSONArray) queryResult.remove("values");
		JSONArray traces = ApplogsQueryAPI.processTraceList(tracesJson, avgrtList);
		enrichAllTraceListFromAppLogs(tracesJson, traces, requestInfo);
		
		queryResult.put("traces", traces);
		queryResult.put("total_count", queryResult.remove("matched_count"));
		
		return queryResult;
	}

	/**
	 * Add configuration data for the app logs traces data
	 */
	public static List<Object[]> appendConfigInfoandAvgrtForLogsData(RequestInfo requestInfo, List<Object[]> traces, String matchTxnIds) throws Exception {
		List<Object[]> transactionsWithAvgRts = getDistinctSlowTransactions(requestInfo.getScopeId(), requestInfo, matchTxnIds);

		List<Object[]> rowsWithConfigData = new ArrayList<Object[]>();
		// Returns early when there are no traces, but the slow-transaction query above has already
		// run.
		if(traces.size() < 1)return rowsWithConfigData;
		Map configData = APMInsightDBUtil.getAllTransactionsByApp(requestInfo.getApplicationId());
		Map<Object, Object> transAvgRtsMap = new HashMap<Object, Object>();
		org.json.simple.parser.JSONParser parser = new org.json.simple.parser.JSONParser();
		// When the slow-transaction lookup yields null, no rows are built and an empty list is
		// returned, even if traces exist.
		if(transactionsWithAvgRts != null){

			for(Object[] transRow : transactionsWithAvgRts){
				transAvgRtsMap.put(transRow[0], transRow[1]);
			}	
			for(Object[] trace : traces){
				Long id = StringUtils.getAsLong(trace[0]);
				// Ids of zero or less are dropped silently. Ids with no stored config are logged
				// and dropped.
				if(id>0){
					String jsonString = (String) configData.get(id.toString());
					TransactionInfo txnInfo = (TransactionInfo) JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
					if(txnInfo!=null){
						Object filledData[] = new Object[trace.length+1];
						filledData[0] = txnInfo.getDataAsJSON(true);
						// Copies trace[1]..trace[length-5] into the same slots. For a 25-element
						// row that is indices 1..20, and slots 18..20 are then overwritten by the
						// next two steps.
						System.arraycopy(trace, 1, filledData, 1, trace.length-5);
						// Average response time for this transaction, keyed by the raw trace[0]
						// value. The value is null when the transaction is not among the distinct
						// slow transactions.
						filledData[18] = transAvgRtsMap.get(trace[0]);
						// Shifts seven source columns, trace[18]..trace[24], up by one into
						// filledData[19..25]. This frees slot 18 for the average response time, so
						// trace rows are assumed to have at least 25 elements.
						System.arraycopy(trace, 18, filledData, 19, 7);
						// The params column, now at index 19, arrives as JSON text and is parsed
						// into an object. A null value there makes toString throw, and a malformed
						// string raises ParseException out of this method.
						filledData[19] = parser.parse(filledData[19].toString());
						rowsWithConfigData.add(filledData);
					}
					else {
						APMInsightLogger.getClientLogger().log(Level.WARNING,"Unable to find txnInfo for :: "+id);
					}
				}
			}
		}
		return rowsWithConfigData;
	}





}
