/*
 * Builds database-operation graph data for one resource over the request's time window by querying
 * raw DB timing data and relabelling numeric ids with names from metadata maps. One path keeps
 * throughput rows per caller transaction, another pairs overall response time with throughput, and
 * a third splits response time or throughput into one series per SQL verb. The per-verb path fills
 * lists owned by the `DBOperationNames` constants, which every call shares, so the clear, fill and
 * convert steps all run under one lock on that enum class.
 */
package com.calvodex.apminsight.client.graphs;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.DBOperationInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DBGraphsDataRetreiver extends GraphDataRetreiver {

	/**
	 * Lower-case names of the four `DBOperationNames` constants; checked before `valueOf` so an
	 * operation name outside those four is skipped instead of throwing `IllegalArgumentException`.
	 */
	private static final List<String> ALLOWED_OPERATIONS;

	static {
		List<String> tempCopy = new ArrayList<>();
		for(DBOperationNames dbOperationName: DBOperationNames.values()) {
			tempCopy.add(dbOperationName.name());
		}
		ALLOWED_OPERATIONS = Collections.unmodifiableList(tempCopy);
	}



	public static List<Object[]> getDBOpnThroughputByCaller(long resId, RequestInfo requestInfo) throws Exception {
		List<Object[]> dataList;
		Long[] timeWindow = requestInfo.getTimePair();
		PartitionContext context = requestInfo.getPartitionContext();
		// The table type is stored on the request's shared partition context and is read back on
		// the next line, so it must be set before the lookup info is derived.
		context.setDataTableType(APMDataTableType.DBO_TIME_DATA);
		String lookupInfo = context.getDataTableType().getLookupInfo(DataType.RAW, context.getApplicationId());
		// Slot 0 is left null; the parent id becomes a CSV of instance ids in application scope,
		// otherwise its plain string form.
		Object[] queryParams = new Object[]{null, resId, processParamsForApp(requestInfo.getParentId(), requestInfo), timeWindow[0], timeWindow[1]};
		APMInsightQueryConstructor qc = new APMInsightQueryConstructor(lookupInfo, timeWindow);
		String query = qc.constructQuery("get.callerinfo.fordbops", context, queryParams);
		List<Object[]> dataSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		Long applicationId = requestInfo.getApplicationId();
		Map allTxnsInfo = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP, false);
		// Background transactions are merged into the HTTP map, so on a duplicate id the
		// background entry wins.
		allTxnsInfo.putAll(APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT, false));
		dataList = new ArrayList<Object[]>();

		// Each row is changed in place: column 0 holds a transaction id and is swapped for its
		// name. Rows whose id has no transaction info are dropped.
		for ( Object[] rows : dataSet ){
			String jsonString = (String)allTxnsInfo.get(rows[0].toString());
			Object infoObj = JSONConverter.getDataAsObject(jsonString, TransactionInfo.class);
			if ( infoObj != null ) {
				rows[0] = ((TransactionInfo)infoObj).getTransactionName();
				dataList.add(rows);
			}
		}
		return dataList;
	}

	/**
	 * The list always holds two maps in fixed order, response time at index 0 and throughput at
	 * index 1.
	 */
	public static List<Map> getDBOverallRTandThroughput(long resId, RequestInfo requestInfo) throws Exception {
		List<Map> mapsList = new ArrayList<Map>();

		mapsList.add(getDBResponseTime(resId, requestInfo));
		mapsList.add(getDBThroughput(resId, requestInfo));
		
		return mapsList;

	}

	public  static List<Map> getDBRespTimebyOperation(long resourceId, RequestInfo requestInfo) throws Exception {
		String queryKey = "get.responsetimebytier.dbopsgraph";
		return getDataSeperatedByOperation(resourceId, RESPONSE_TIME, queryKey, requestInfo);
	}


	public static List<Map> getDBThroughputbyOperation(long resourceId, RequestInfo requestInfo) throws Exception {
		String queryKey = "get.throughputbytier.dbopsgraph";
		return getDataSeperatedByOperation(resourceId,THROUGHPUT,queryKey,requestInfo);
	}


	/**
	 * Returns an empty list when the application has no DB operation ids or the resource type has
	 * no metadata map. Otherwise it always returns four maps in enum order: select, insert,
	 * update, delete.
	 */
	public static List<Map> getDataSeperatedByOperation(long resId, String statName, String queryKey, RequestInfo requestInfo) throws Exception{
		String dbOpnsQueryKey = "get.dboperationids.byapp";
		String dbOpnsQuery = SQLQueryAPI.getSQLString(dbOpnsQueryKey,new Object[]{requestInfo.getPartitionContext().getApplicationId()});
		String dbOperationIds = SQLQueryAPI.getAsCSV(dbOpnsQuery, 1, ',', false, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		if(!com.calvodex.apminsight.common.util.StringUtils.isEmptyString(dbOperationIds)) {
			requestInfo.getPartitionContext().setDataTableType(APMDataTableType.INS_DB_TIME_DATA);
			Long[] time = requestInfo.getTimePair();
			long rInterval = requestInfo.getRenderInterval();
			Object[] queryParams = new Object[]{rInterval, rInterval, null,
					processParamsForApp(resId, requestInfo), dbOperationIds, time[0], time[1], rInterval, rInterval};
			String query;
			// A key containing "throughput" gets the render interval inserted at index 2, so
			// params `[r, r, null, …]` become `[r, r, r, null, …]`. The null slot moves from index
			// 2 to 3, which is why 3 is passed here.
			if (queryKey.contains(THROUGHPUT.toLowerCase())) {
				query = constructQuery(queryKey, getQueryParamsForThroughput(queryParams, requestInfo),
						requestInfo, 3);
			} else {
				query = constructQuery(queryKey, queryParams, requestInfo, 2);
			}
			List<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());


			Map allDbOperations = requestInfo.getResourceType().getMetaInfoMap(requestInfo.getApplicationId());
			if(allDbOperations!=null) {

				// Every caller shares the enum's lists, so clearing, filling and converting them
				// stay in one block; otherwise concurrent calls would mix rows.
				synchronized (DBOperationNames.class) {
				// The per-operation lists are shared, so drop rows left over from earlier calls
				for(DBOperationNames operation : DBOperationNames.values()){
					operation.opsList.clear();
				}
				for(Object[] eachRow:resultSet){
					// Column 2 holds the operation id. It is replaced by the lower-cased operation
					// name before the row is bucketed.
					String jsonStr = (String)allDbOperations.get(eachRow[2].toString());
					Object infoObj = JSONConverter.getDataAsObject(jsonStr, DBOperationInfo.class);
					if(infoObj != null) {
						String operationName =  ((DBOperationInfo)infoObj).getOperationName().toLowerCase();
						eachRow[2] = operationName;
						if (isDBOperationNameAllowed(operationName.toLowerCase())) {
							DBOperationNames.valueOf(operationName).addRowToList(eachRow);
						}
					}
				}
				List<Map> mapsList = new ArrayList<Map>();
				// An operation with no rows still adds an empty map, so the result keeps its four
				// positions.
				for(DBOperationNames operation : DBOperationNames.values()){
					mapsList.add(loadDataSetToHashMapForTimeSeries(operation.opsList,statName));
				}
				return mapsList;
				}

			}
		}
		return new ArrayList<>();

	}

	private static boolean isDBOperationNameAllowed(String operationName) {
		return ALLOWED_OPERATIONS.contains(operationName);
	}


	/**
	 * Each constant owns one mutable row list, and constants are singletons, so these lists
	 * persist across calls. Touch them only while holding the lock on this class.
	 */
	enum DBOperationNames {
		select, insert, update, delete;

		ArrayList<Object[]> opsList = null;

		DBOperationNames() {
			opsList = new ArrayList<Object[]>();
		}

		public void addRowToList(Object[] row) {
			opsList.add(row);
		}

	}

}
