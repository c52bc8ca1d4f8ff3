/*
 * Builds database-operation lists, raw samples, per-transaction traces and CSV export payloads
 * from the DBO time-data table. Each public method points a partition context at DBO_TIME_DATA and
 * builds a keyed SQL query with parameters from the RequestInfo. It runs the query on a raw-data
 * database adapter, then joins the rows with per-id metadata decoded from JSON strings. Some
 * methods change the request's own partition context, so later calls on the same RequestInfo
 * inherit that table type. The report methods wrap the fetchers into a JSON object with file name,
 * headers and details.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.DefaultRSHandlers;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.DBOperationInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.me.apminsight.client.api.APMInsightAPIConstants.COMMON_DATA_KEYS;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONObject;

public class DBOperationsDataHelper extends BaseDataHelper {

	 /**
	  * Picks a query key from view and attribute. A "table" view always uses the all-metrics
	  * query. Otherwise Throughput, TotalRT and Errors are matched ignoring case, and any other
	  * attribute falls back to the average-response-time query. For example, view "chart" with
	  * attribute "errors" selects the errors query. The attribute must be non-null, because it is
	  * read before the try block. Failures inside the try are logged and give an empty list, never
	  * null.
	  */
	 public static List<Object> getSortedDBOperationsList(RequestInfo requestInfo, String matchDbOpnIds)
	 {
		String attribute = requestInfo.getAttribute();
		String view = requestInfo.getViewType();
		// Changes the request's shared partition context, not a copy, so later calls on this
		// RequestInfo see DBO_TIME_DATA.
		requestInfo.getPartitionContext().setDataTableType(APMDataTableType.DBO_TIME_DATA);
		String queryKey;
		ResourceType rtype = ResourceType.DBOPERATION;
		if (!StringUtils.isEmptyString(view) && view.equalsIgnoreCase("table")) 
		{
			queryKey = "get.allmetrics.dboperations";
			attribute = (attribute.equalsIgnoreCase("Throughput")) ? "count" : attribute;
		} 
		else if (attribute.equalsIgnoreCase("Throughput")) 
		{
			queryKey = "get.dboperationsthroughput.byresid";
		} 
		else if (attribute.equalsIgnoreCase("TotalRT")) 
		{
			queryKey = "get.dboperationstotalrt.byresid";
		}
		else if(attribute.equalsIgnoreCase("Errors"))
		{
			queryKey = "get.dboperationserrors.byresid";
		}
		else 
		{
			queryKey = "get.dboperationsavgrt.byresid";
		}
		attribute = "table".equalsIgnoreCase(view) ? attribute : null;
		try 
		{
			// Rows are limited to the ids in matchDbOpnIds, then enriched with configuration info.
			return appendConfigurationInfo(getResourcesAsListByAttribute(queryKey, requestInfo, matchDbOpnIds), requestInfo);
		} 
		catch (Exception e) 
		{
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception occured while fetching DB operations in sorted order.", e);
		}
		
		return new ArrayList<Object>();
	}

	 
	/**
	 * Returns raw DBO samples for one resource within the request's start and end time.
	 */
	public static List<Object[]> getRawDataForDBOperation(RequestInfo rInfo) throws Exception {
		APMDataTableType dtType = APMDataTableType.DBO_TIME_DATA;
		// The clone keeps the caller's context unchanged when the table type is set below.
		PartitionContext cxt = (PartitionContext) rInfo.getPartitionContext().clone();
		cxt.setDataTableType(dtType);
		// The order of the parameters must match the placeholders of "get.dbo.rawdata.byresid": a
		// leading null, then resource id, parent id, start time and end time.
		Object[] queryParams = new Object[] {
				null, //no i18n
				getResourceIdParam(rInfo), getParentIdParam(rInfo), rInfo.getStartTime(), rInfo.getEndTime() };
		String lookUpInfo = APMDataTableType.DBO_TIME_DATA.getLookupInfo(DataType.RAW, cxt.getApplicationId());
		Long[] timeWindow = rInfo.getTimePair();
		APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);
		String sql = qC.constructQuery("get.dbo.rawdata.byresid", //no i18n
				cxt, queryParams);
		List<Object[]> data = SQLQueryAPI.getAsListOfFillableArray(sql, -1, true, SQLQueryAPI.getQueryEnvironment()
				.getRawDataDBAdapter());
		return data;
	}

	/**
	 * Lists the transactions that ran the requested DB operation in the time window, each with its
	 * metadata JSON and value. When traceLimit is positive, it also adds up to traceLimit other
	 * traces per transaction. traceLimit must be non-null, since it is unboxed for the comparison.
	 */
	public static List<Object> getDBTraceDetails(RequestInfo requestInfo, Integer traceLimit) throws Exception {
		List<Object> rowsWithConfigData = new ArrayList<>();
		boolean trace = (traceLimit > 0);
		int limit = requestInfo.getListSize();
		Long[] timeWindow = requestInfo.getTimePair();
		PartitionContext context = requestInfo.getPartitionContext();
		context.setDataTableType(APMDataTableType.DBO_TIME_DATA);
		String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
		Object[] queryParams = { null, requestInfo.getResourceId(), processParamsForApp(requestInfo), timeWindow[0],
				timeWindow[1] };
		APMInsightQueryConstructor qc = new APMInsightQueryConstructor(lookupInfo, timeWindow);
		String query = qc.constructQuery("get.txninfo.fordbops", context, queryParams); //no i18n
		// A list size of zero or less falls back to a cap of 10 rows. Column 0 of each row holds
		// the transaction id and column 1 the value.
		List<Object[]> dataSet = (ArrayList<Object[]>) SQLQueryAPI.executeQueryWithLimit(query, (limit > 0) ? limit : 10,
				new DefaultRSHandlers.ListOfFillableArrayHandler(-1, Boolean.FALSE), null, SQLQueryAPI
						.getQueryEnvironment().getRawDataDBAdapter());
		Long applicationId = requestInfo.getApplicationId();
		Map allTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP, false);
		// HTTP and background transactions share one map keyed by the id as a string, and a BGT
		// entry replaces an HTTP entry with the same key.
		allTxnsInfo.putAll(APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT, false));
		List<Object> traces = new ArrayList<>();
		for (Object[] rows : dataSet) {
			JSONObject eachElementData = new JSONObject();
			Long uniqueId = StringUtils.getAsLong(rows[0]);
			String jsonString = (String) allTxnsInfo.get(rows[0].toString()); //No i18n
			Object infoObj = JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
			// Rows whose transaction has no stored metadata are dropped, so the result can be
			// shorter than the query result.
			if (infoObj == null) {
				continue;
			}
			eachElementData.put(COMMON_DATA_KEYS.info.name(), ((JSONConverter) infoObj).getDataAsJSON(true));
			eachElementData.put(COMMON_DATA_KEYS.value.name(), rows[1]);
			if (trace) {
				eachElementData.put(COMMON_DATA_KEYS.traces.name(), TracesDataHelper.getOtherTraces(requestInfo,
						uniqueId, traceLimit));
			}
			rowsWithConfigData.add(eachElementData);
		}
		return rowsWithConfigData;
	}

	/**
	 * Gives the scope value for the transaction query. Application and serverless scopes use the
	 * sub-resource parameter, and any other scope uses its scope id as text, so scope id 42 yields
	 * "42".
	 */
	protected static String processParamsForApp(RequestInfo requestInfo) {
		if ((requestInfo.getScope().equals(ResourceType.APPLICATION) || requestInfo.getScope().equals(ResourceType.SERVERLESS))) {
			String resIdParam = requestInfo.checkAndGetSubResourceParam(true);
			// The placeholder is replaced by the id column name only when the context's table type
			// uses the same id column as INS_APDEX_DATA. Otherwise the placeholder is returned
			// unchanged.
			if (resIdParam.equals("#VALUE_AS_VARIABLENAME#")
					&& (requestInfo.getPartitionContext() != null && requestInfo.getPartitionContext()
							.getDataTableType() != null)) {
				String idColumnName = requestInfo.getPartitionContext().getDataTableType().getIdColumnName();
				if (idColumnName != null) {
					if (idColumnName.equalsIgnoreCase(APMDataTableType.INS_APDEX_DATA.getIdColumnName())) {
						return idColumnName;
					}
				}
			}
			return resIdParam;
		}
		return String.valueOf(requestInfo.getScopeId());
	}
	
	/**
	 * Packs the DBO list for CSV export under the file name, headers and details keys.
	 */
	public static JSONObject getDBOperationsReport(RequestInfo reqInfo, String pattern) throws Exception {
		JSONObject dboReport = new JSONObject();
		dboReport.put(COMMON_DATA_KEYS.file_name.name(), "APM_DBOperation_List.csv"); //No I18n
		dboReport.put(COMMON_DATA_KEYS.headers.name(), ReportDataHelper.getDBOCSVHeaders(false, null));
		dboReport.put(COMMON_DATA_KEYS.details.name(), fetchDBOReport(reqInfo, pattern));
		return dboReport;
	}

	/**
	 * A null or empty pattern returns an empty list without running a query or touching the
	 * partition context.
	 */
	public static List<JSONObject> fetchDBOReport(RequestInfo reqInfo, String pattern) throws Exception {
		List<JSONObject> dboResult = new ArrayList();
		if (!StringUtils.isEmptyString(pattern)) {
			reqInfo.getPartitionContext().setDataTableType(APMDataTableType.DBO_TIME_DATA);
			String queryKey = "get.allmetrics.dboperations";
			dboResult = ReportDataHelper.formatDBOInfoForExport(reqInfo, getResourcesAsListByAttribute(queryKey,
					reqInfo, pattern));
		}
		return dboResult;
	}
	
	/**
	 * Raw-sample export. The CSV headers depend on the request's resource type.
	 */
	public static JSONObject getRawDataReport(RequestInfo reqInfo) throws Exception {
		JSONObject txnReport = new JSONObject();
		txnReport.put(COMMON_DATA_KEYS.file_name.name(), "APM_DBOperation_List.csv"); //No I18n
		txnReport.put(COMMON_DATA_KEYS.headers.name(), ReportDataHelper.getRawDataCSVHeaders(reqInfo.getResourceType()));
		txnReport.put(COMMON_DATA_KEYS.details.name(), fetchRawData(reqInfo));
		return txnReport;
	}

	public static List<JSONObject> fetchRawData(RequestInfo reqInfo) throws Exception {
		// Sets the data type on the request's own context, so the change outlasts this call.
		reqInfo.getPartitionContext().setDataType(DataType.RAW);
		// Uses the same parameter order as getRawDataForDBOperation.
		Object[] queryParams = new Object[] {
				null, //no i18n
				getResourceIdParam(reqInfo), getParentIdParam(reqInfo), reqInfo.getStartTime(), reqInfo.getEndTime() };
		String query = SQLQueryAPI.getSQLString("get.dbo.rawdata.byresid", queryParams); //no i18n
		return ReportDataHelper.formatRawDataForExport(reqInfo, SQLQueryAPI
				.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter()));
	}
	
	/**
	 * Lists the DB operations called by the transaction given as the resource id, with average
	 * response time, count and error count per operation.
	 */
	public static List<JSONObject> getDBOperationMetricsForTransaction(RequestInfo requestInfo) {
		List<JSONObject> dbOperations = new ArrayList<>();
		try {
			// A fresh context for the application leaves the request's context untouched.
			PartitionContext context = new PartitionContext(requestInfo.getApplicationId()); //No I18N
			context.setDataTableType(APMDataTableType.DBO_TIME_DATA);
			Long[] timePair = requestInfo.getTimePair();
			int limit = requestInfo.getListSize();
			APMInsightQueryConstructor queryConstructor = new APMInsightQueryConstructor(context, timePair);
			// Here the order differs: a leading null, then the scope value, start and end of the
			// window, and last the transaction id. Application scope passes the placeholder string
			// instead of a scope id.
			Object[] queryParams = new Object[] { null, requestInfo.getScope().equals(ResourceType.APPLICATION)
					? "#VALUE_AS_VARIABLENAME#" : requestInfo.getScopeId(), timePair[0], timePair[1],
					requestInfo.getResourceId() };
			String query = queryConstructor.constructQuery("get.dbopn.avgrt.by.txnid", context, queryParams); //No I18N
			// Runs on the raw-data slave adapter, with a default cap of 10 rows when the list size
			// is not positive.
			List<Object[]> dbOpsResult = (ArrayList<Object[]>) SQLQueryAPI.executeQueryWithLimit(query,
					(limit > 0) ? limit : 10, new DefaultRSHandlers.ListOfFillableArrayHandler(-1, false), null,
					SQLQueryAPI.getQueryEnvironment().getRawDataSlaveAdapter());
			if (dbOpsResult != null && !dbOpsResult.isEmpty()) {
				Map dbOpnMap = ResourceType.DBOPERATION.getMetaInfoMap(requestInfo.getApplicationId());
				for (Object[] dbOpn : dbOpsResult) {
					JSONObject dbOpnJson = new JSONObject();
					Long dbOpnId = StringUtils.getAsLong(dbOpn[0]);
					// An id missing from the meta info map gives a null info object, and that row
					// is skipped.
					DBOperationInfo dbOpnInfo = (DBOperationInfo) JSONConverter.getDataAsObject((String) dbOpnMap.get(String.valueOf(dbOpnId)), DBOperationInfo.class);
					if (dbOpnInfo == null) {
						continue;
					}
					dbOpnJson.put(COMMON_DATA_KEYS.id.name(), dbOpnId);
					// The display name joins the operation and table, so SELECT on orders becomes
					// "SELECT - orders".
					dbOpnJson.put(COMMON_DATA_KEYS.name.name(), dbOpnInfo.getOperationName() + " - " + dbOpnInfo.getTableName()); //No I18N
					dbOpnJson.put(COMMON_DATA_KEYS.avgrt.name(), StringUtils.getAsDouble(dbOpn[1]));
					dbOpnJson.put(COMMON_DATA_KEYS.count.name(), StringUtils.getAsLong(dbOpn[2]));
					dbOpnJson.put(COMMON_DATA_KEYS.error_count.name(), StringUtils.getAsLong(dbOpn[3])); //No I18N
					dbOperations.add(dbOpnJson);
				}
			}
		} catch (Exception e) {
			// If the failure happens partway through the loop, the rows added so far are still
			// returned.
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching DB operations for transaction.", e); //No I18N
		}
		return dbOperations;
	}
}
