/*
 * Serves transaction views for an application: lists, single-transaction details, raw data, CSV
 * exports, milestones and key-transaction updates. Many public entry points take a request URI
 * (sometimes with a JSON body), build a RequestInfo from it with a URL pattern, and pass it to an
 * overload that takes the RequestInfo and calls the data helpers. When application logs are
 * enabled, data is read from logs first and the database is the fallback or serves the other
 * resource types. The all-traces paths build log queries directly from text conditions and sort
 * clauses, and add an apdex histogram that getApdexScore turns into per-transaction scores. Many
 * entry points catch exceptions and return the response from handleApiException instead of
 * throwing.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.client.struts.bean.AvailabilityHealthInfo;
import com.calvodex.apminsight.client.struts.bean.RTInfo;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.InsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.BaseDataHelper;
import com.me.apminsight.client.api.data.helpers.MilestoneDataHelper;
import com.me.apminsight.client.api.data.helpers.OtelApplogsDataHelper;
import com.me.apminsight.client.api.data.helpers.TxnDataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class TxnAPI extends APMInsightBaseAPI {
	
	/**
	 * Delegates with no JSON body and no all-traces flag, so the regular logs-or-database listing
	 * path is taken.
	 */
	public static Object getTxnsDataList(String requestURI, String search, Integer traceLimit, String sortOrder) throws Exception {
		return getTxnsDataList(requestURI, search, traceLimit, sortOrder, null);
		
	}
	
	public static Object getTxnsDataList(String requestURI, String search, Integer traceLimit, String sortOrder, String jsonInput) throws Exception {
		return getTxnsDataList(requestURI, search, traceLimit, sortOrder, jsonInput, null);
	}
	
	/**
	 * Chooses among three sources: the all-traces log queries, the application-log metric list,
	 * and the database. For the "table" view type, the list is wrapped with a total count. Any
	 * exception is caught and returned as the result of handleApiException.
	 */
	public static Object getTxnsDataList(String requestURI, String search, Integer traceLimit, String sortOrder, String jsonInput, Boolean alltraces) throws Exception {

		try {
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
			Object result = null;

			// With all traces and no limit, the list comes from getAllTracesTxnList. That method
			// reads the custom key "sortOrder", not the "sort_order" key set further down, so it
			// is set here and defaults to DESC when empty.
			if (StringUtils.getAsBoolean(alltraces) && traceLimit == null) {
				requestInfo.addCustom("sortOrder", StringUtils.isEmptyString(sortOrder) ? "DESC" : sortOrder);
				// applogs,otel
                return getAllTracesTxnList(requestInfo, search);
        	}else if (StringUtils.getAsBoolean(alltraces) && traceLimit == 3) {
				return TxnDataHelper.getTxnsDataListFromAllTracesLogsData(requestInfo, traceLimit, search);
			}

			// Stays true unless the log source returns at least one row, so an empty log result
			// still falls back to the database.
			boolean fetchFromDB = Boolean.TRUE;

			// Only ASC or DESC, in any case, is stored, and it is stored in upper case. Any other
			// value is ignored and the helpers use their own order.
			if(!StringUtils.isEmptyString(sortOrder) && (sortOrder.toUpperCase().matches("ASC|DESC"))){
				requestInfo.addCustom("sort_order", sortOrder.toUpperCase());
			}
			
			
			// Default result when app logs are disabled. The database branch below always
			// overwrites it in that case, because fetchFromDB stays true.
			result = new Object[]{};
		
			if(InsightUtilApi.isAppLogsEnabled()) {
				result = BaseDataHelper.getMetricDataListFromLogs(requestInfo, traceLimit, search);
				// The log helper's result is treated as a List. A size of zero means nothing was
				// found in logs, so the database path below still runs.
				if(((List)result).size()>0) {
					fetchFromDB = Boolean.FALSE;					
				}
			}
			
			if(fetchFromDB) {
				// Key, business and error transaction types return straight from the pattern
				// listing, so they skip the table wrapping and total count below.
				if (requestInfo.getResourceType().equals(ResourceType.KEY_TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.BUSINESS_TRANSACTION) || requestInfo.getResourceType().equals(ResourceType.ERROR_TRANSACTION)) {
					return getAllTxnsPatternDataList(requestInfo, search, traceLimit);
				}
				
				// An empty search lists every transaction; otherwise only transactions whose
				// metadata matches the search are listed.
				result = (StringUtils.isEmptyString(search)) ? getTxnsDataList(requestInfo, traceLimit) : getMatchsTxnsDataList(requestInfo, search, traceLimit); 
			}
			if (!requestInfo.getViewType().equals("table")) {
				return result;
			}
			// The total count is the length of the cached name-to-id map for the application. It
			// counts every cached transaction name, not only the rows in this result.
			Long size = APMInsightCacheAPI.getMapLength(APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_INFO_MAP_NAME_VS_ID", requestInfo.getApplicationId()));
			JSONObject txnData = new JSONObject();
			txnData.put("total_count", size);
			txnData.put("tabledata", result);
			return txnData;
		} catch (Exception e) {
			return handleApiException(e);
		}
	}

	/**
	 * Log-based listing that searches HTTP and background metadata separately for error
	 * transactions. A null limit becomes -1 before it is handed to the sorted-list helpers.
	 */
	public static Object getAllTxnsFromLogs(RequestInfo requestInfo, String search, Integer traceLimit) throws Exception {
		traceLimit = traceLimit != null ? traceLimit : -1;
		List txnData = new ArrayList();
		
		if(requestInfo.getResourceType().equals(ResourceType.ERROR_TRANSACTION)) {
			// The clone lets the metadata search run as plain HTTP and then as background
			// transactions, while the original requestInfo keeps the error type for the first
			// sorted call.
			RequestInfo clonedInfo = (RequestInfo) requestInfo.clone();
			clonedInfo.setResourceType(ResourceType.TRANSACTION);
			String matchedTxnIds = TxnDataHelper.getMatchedMetaData(clonedInfo, StringUtils.isEmptyString(search)?"":search);
			if(!StringUtils.isEmptyString(matchedTxnIds)) {
				txnData = TxnDataHelper.getSortedErrorTransactionsListFromLogs(requestInfo, matchedTxnIds, traceLimit);
			}
			// Background error matches are appended after the HTTP ones, so HTTP rows come first
			// in the returned list. If nothing matches in either search, the list stays empty.
			clonedInfo.setResourceType(ResourceType.BG_TRANSACTION);
			matchedTxnIds = TxnDataHelper.getMatchedMetaData(clonedInfo, StringUtils.isEmptyString(search)?"":search);
			if(!StringUtils.isEmptyString(matchedTxnIds)) {
				txnData.addAll(TxnDataHelper.getSortedErrorTransactionsListFromLogs(clonedInfo, matchedTxnIds, traceLimit));
			}
		}else {
			// Non-error types need a single search, and a null search becomes an empty string
			// before matching. No match returns the empty list.
			search = StringUtils.isEmptyString(search)?"":search;
			String matchedTxnIds = TxnDataHelper.getMatchedMetaData(requestInfo, search);
			if(!StringUtils.isEmptyString(matchedTxnIds)) {
				return TxnDataHelper.getSortedTransactionsListFromLogs(requestInfo, matchedTxnIds, traceLimit);
			}
		}
		return txnData;
	}
	
	/**
	 * Collects HTTP transactions and then background transactions into one list for key, business
	 * and error views, using a matched pattern or a column name as the filter.
	 */
	public static Object getAllTxnsPatternDataList(RequestInfo requestInfo, String search, Integer traceLimit) throws Exception {
		
		String attribute = requestInfo.getAttribute();
		// A clone is used so the resource type can be switched to TRANSACTION and later to
		// BG_TRANSACTION while requestInfo keeps its original type.
		RequestInfo cloneRequestInfo = (RequestInfo) requestInfo.clone();
		List txnData = new ArrayList();
		
		String pattern;
		cloneRequestInfo.setResourceType(ResourceType.TRANSACTION);
		if (requestInfo.getResourceType().equals(ResourceType.KEY_TRANSACTION)) {
			// For key transactions the metadata match runs on the original key-transaction
			// request, even when the search is empty.
			pattern = TxnDataHelper.getMatchedMetaData(requestInfo, StringUtils.isEmptyString(search) ? "" : search);
		}else if(!StringUtils.isEmptyString(search)) {
			pattern = TxnDataHelper.getMatchedMetaData(cloneRequestInfo, search);
		}else {
			// With no search on a non-key type, the transactionid column name is passed to the
			// helper as the pattern instead of a matched value.
			pattern = RawTableSchema.Column.transactionid.name();
		}
		if (!StringUtils.isEmptyString(pattern)) {
			txnData.addAll(TxnDataHelper.getSortedTransactionsList(cloneRequestInfo, pattern, traceLimit));
		}
		// Apdex and Fatal attributes stop after the HTTP transactions, so background transactions
		// are left out of those views. The match is case-insensitive.
		if (attribute.equalsIgnoreCase("Apdex") || attribute.equalsIgnoreCase("Fatal")) {
			return txnData;
		}
		
		cloneRequestInfo.setResourceType(ResourceType.BG_TRANSACTION);
		// For non-key types with a search, the pattern is matched again against background
		// metadata. Otherwise the HTTP pattern (key match or column name) is reused.
		pattern = !(requestInfo.getResourceType().equals(ResourceType.KEY_TRANSACTION)) && !StringUtils.isEmptyString(search) ? TxnDataHelper.getMatchedMetaData(cloneRequestInfo, search) : pattern;
		txnData.addAll(TxnDataHelper.getSortedTransactionsList(cloneRequestInfo, pattern, traceLimit));
		
		return txnData;
	}
	
	public static Object getTxnsDataList(RequestInfo requestInfo, Integer traceLimit) {
		return TxnDataHelper.getSortedTransactionsList(requestInfo, traceLimit);
	}
	
	/**
	 * Lists only transactions matching the search, and returns an empty list when the metadata
	 * match is empty.
	 */
	public static Object getMatchsTxnsDataList(RequestInfo requestInfo, String search, Integer traceLimit) {
		String pattern = TxnDataHelper.getMatchedMetaData(requestInfo, search);

		return StringUtils.isEmptyString(pattern) ? new ArrayList<>()
				: TxnDataHelper.getSortedTransactionsList(requestInfo, pattern, traceLimit);
	}
	
	
	public static Object getTxnData(String requestURI) throws Exception {
		return getTxnData(requestURI, null);
	}
	
	public static Object getTxnData(String requestURI, String jsonInput) throws Exception {
		return getTxnData(requestURI, jsonInput, null, null, null);

	}

	/**
	 * With all traces, details come from trace logs by transaction name. Otherwise they come from
	 * the RequestInfo-based lookup. Exceptions are caught and returned as the result of
	 * handleApiException.
	 */
	public static Object getTxnData(String requestURI, String jsonInput,Boolean isAllTraces, String txnName,Boolean isextTxn) throws Exception {
		try {

			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
			if (StringUtils.getAsBoolean(isAllTraces)){
				return getAlltracesTxnData(requestInfo,txnName,StringUtils.getAsBoolean(isextTxn));
			}
			return getTxnData(requestInfo);
		} catch (Exception e) {
			return handleApiException(e);
		}
	}

	/**
	 * Builds a map with transaction_info, plus apdex or response-time data that depends on the
	 * resource type. Each branch looks up TransactionInfo with a TransactionType that matches the
	 * group or plain variant of the resource type.
	 */
	public static Object getTxnData(RequestInfo requestInfo) {
		Map<String, Object> txnData = new HashMap<>();
		ResourceType rType = requestInfo.getResourceType();
		
		// The substring test on the enum name sends any type whose name contains GROUP to the
		// log-based group path, but only when app logs are enabled. With logs disabled, group
		// types fall into the two branches below.
		if(InsightUtilApi.isAppLogsEnabled() && requestInfo.getResourceType().name().contains("GROUP")) { //both http and bgt group
			// GROUP_TRANSACTION maps to HTTP_GROUP; every other type that reaches this line maps
			// to BGT_GROUP.
			TransactionType txnType = requestInfo.getResourceType().name().equals(ResourceType.GROUP_TRANSACTION.name()) ? TransactionType.HTTP_GROUP : TransactionType.BGT_GROUP;
			TransactionInfo txnInfo = APMInsightDBUtil.getTransactionInfo(requestInfo.getResourceId(), requestInfo.getApplicationId(), txnType);
			txnData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_info.name(), txnInfo.getDataAsJSON(true));
			txnData.putAll(BaseDataHelper.getApdexDataForTxnGroup(requestInfo));
		} else if (!ResourceType.BG_TRANSACTION.equals(rType) && !ResourceType.BGT_GROUP_TRANSACTION.equals(rType)){
			txnData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_info.name(), APMInsightDBUtil.getTransactionInfo(requestInfo.getResourceId(), requestInfo.getApplicationId(), ResourceType.GROUP_TRANSACTION.equals(rType) ? TransactionType.HTTP_GROUP : TransactionType.HTTP).getDataAsJSON(true));
			txnData.putAll(BaseDataHelper.getApdexAndRTvalues(requestInfo.getResourceId(),requestInfo));
		} else {
			txnData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_info.name(), APMInsightDBUtil.getTransactionInfo(requestInfo.getResourceId(), requestInfo.getApplicationId(), ResourceType.BGT_GROUP_TRANSACTION.equals(rType) ? TransactionType.BGT_GROUP : TransactionType.BGT).getDataAsJSON(true));
			RTInfo rtInfo = BaseDataHelper.getResTimeValues(requestInfo.getResourceId(), requestInfo);
			// Background transactions get only response-time data. When no RTInfo is found, an
			// empty string is stored under response_time_data instead of JSON.
			txnData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.response_time_data.name(), rtInfo != null ? rtInfo.getDataAsJSON(true) : "");
			
		}
		return txnData;
	}
	
	
	 /**
	  * The RequestInfo is built without jsonInput, which is passed only to the helper. The lists
	  * in the returned map are joined into one list in the map's iteration order.
	  */
	 public static Object getTxnCountByRt(String requestURI, String jsonInput) throws Exception {
	        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
	        Map<String, List<Object[]>> rangeSet = BaseDataHelper.getTxnCountByRt(requestInfo, jsonInput);
	        List<Object[]> data = new ArrayList<>();
	        for(List<Object[]> value : rangeSet.values()) {
	            data.addAll(value);
	        }
	        return data;
	    }

	 public static Object getReqVsErrCount(String requestURI) throws Exception {
	        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
	        return BaseDataHelper.getReqVsErrCount(requestInfo);
	    }
	
	public static List<Object[]> getTotalResponseTimeData(String requestURI) throws Exception {
		return getTotalResponseTimeData(requestURI, null);
	}
	
	public static List<Object[]> getTotalResponseTimeData(String requestURI, String jsonInput) throws Exception {
		RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
		// Count data is read with the named query "get.totalresponsetime.data" and no extra
		// parameters.
		return BaseDataHelper.getCountData(requestInfo, "get.totalresponsetime.data", null);
	}

	public static Object getTxnRawData(String requestURI) throws Exception {
		return getTxnRawData(requestURI, null);
	}
	
	public static Object getTxnRawData(String requestURI, String jsonInput) throws Exception {
		return getTxnRawData(requestURI, jsonInput,null,null);

	}

	/**
	 * With all traces, raw rows come from trace logs filtered by transaction name. Otherwise a
	 * RequestInfo is built and the database or log helper is used.
	 */
	public static Object getTxnRawData(String requestURI, String jsonInput, Boolean isAllTraces, String txnName) throws Exception {
		try {
			if(StringUtils.getAsBoolean(isAllTraces)){
				return getTxnRawList(requestURI, txnName);

			}
			return getTxnRawData(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput));
		} catch (Exception e) {
			return handleApiException(e);
		}
	}

	/**
	 * Group types read raw data from logs when app logs are enabled. On any exception the stack
	 * trace is printed, processErrorResponse runs, and an empty list is returned; the error
	 * response itself is not returned.
	 */
	public static Object getTxnRawData(RequestInfo requestInfo) {
		try{
			if(InsightUtilApi.isAppLogsEnabled() && requestInfo.getResourceType().name().contains("GROUP")) {
				return TxnDataHelper.getTxnGroupRawList(requestInfo);
			}
			return TxnDataHelper.getRawDataForTxn(requestInfo);
		}catch(Exception e){
			e.printStackTrace();
			processErrorResponse(e);
			return new ArrayList<>();
		}
   	}
	
	public static void updateTxn(String requestURI, String jsonInput) throws Exception {
		updateTxn(constructRequestInfo(API_ACTION_URL_PATTERN, requestURI), jsonInput);
	}
	
	/**
	 * Parses the JSON body's "action" and "txnid" list and applies fav, unfav or configure to the
	 * key-transaction flags. Parsing and database failures propagate to the caller.
	 */
	public static void updateTxn(RequestInfo requestInfo, String jsonInput) throws Exception {
		Long applicationId = requestInfo.getApplicationId();

		//Add key transaction
		JSONObject inputParams = (JSONObject) new JSONParser().parse(jsonInput);
		String action=(String)inputParams.get("action");
		List<Long> newKeyTxnList;
		String newKeyTxnIds;
		// Updates run only for the APM collector, or for an unfav action on any collector. Any
		// other case only logs a warning and changes nothing.
		if (InsightUtilApi.getCollectorName().equals(InsightUtil.COLLECTORNAME.APM) || action.equals("unfav")){
		   newKeyTxnList = (List<Long>)inputParams.get("txnid");
		   newKeyTxnIds = StringUtils.getAsCSV(newKeyTxnList, false);
		   switch(action) {
		    case "fav":
			// Marking a favourite fails with ApmApiException 6011 once the application already has
			// 50 or more key transactions. The limit is checked before this batch is added, so a
			// batch can take the total past 50.
			if(APMInsightDBUtil.getKeyTxnIds(applicationId).size() >= 50) {
	                   throw new ApmApiException(6011);
			}
			// The ids are passed as one comma-separated string, with 1 marking and 0 unmarking.
			APMInsightDBUtil.updateTxnKeyValue(applicationId, newKeyTxnIds, 1);
		    	break;
		    case "unfav": 
		    	APMInsightDBUtil.updateTxnKeyValue(applicationId, newKeyTxnIds, 0);
		        break;
		    case "configure": 
		    	APMInsightDBUtil.markKeyTxns(applicationId, newKeyTxnList);
		            break;
		    default:
		        }
		
		 // Runs after every action, including an action that matches no case.
		 APMInsightDBUtil.updateTransactionList(newKeyTxnList, applicationId);
		}else {
		        APMInsightLogger.getLogger().log(Level.WARNING, "Trying to mark Key Transaction for site24x7 application - " +applicationId);
		      }
	}
	
	/**
	 * Unlike most entry points, errors here are logged and an empty list is returned, so callers
	 * cannot tell a failure from an application with no transactions.
	 */
	public static List getAllTxnList(String requestURI) {
		 try {
		        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
		        return getAllTxnList(requestInfo);
		    } catch (Exception e) {
		        logApiError(e);
		        return new ArrayList<>();
		    }
	}
	/**
	 * Lists every transaction of the application. On failure processErrorResponse runs and an
	 * empty list is returned.
	 */
	public static List getAllTxnList(RequestInfo requestInfo) {
        try{
            return TxnDataHelper.getTransactionsList(requestInfo.getApplicationId());
        }catch(Exception e){
            processErrorResponse(e);
            return new ArrayList<>();
        }
	}

	public static JSONObject getTxnInfo(String requestURI) throws Exception {
		return getTxnInfo(requestURI,null,null,null);
	}

	/**
	 * Returns a transaction's details as JSON, with key-transaction availability, the all-traces
	 * config flag and a log-based unique count added when they apply.
	 */
	public static JSONObject getTxnInfo(String requestURI,Boolean isAllTraces,String txnName,Boolean isExactTxn) throws Exception {
		try {
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI,null);
			if (StringUtils.getAsBoolean(isAllTraces)) {
				// In all-traces mode the name arrives instead of an id. The cached name-to-id map
				// is searched with the part of the name after the last "//".
				String transactionIdVsNameMapKey = APMInsightCacheAPI.getCacheKeyWithId("TRANSACTION_INFO_MAP_NAME_VS_ID",requestInfo.getApplicationId());
				Map<String, String> txnMap = APMInsightCacheAPI.getMap(transactionIdVsNameMapKey);
				String transactionName = simplifiedTxnName(txnName);
				// Names missing from the cache are resolved from trace logs instead, and that
				// result is returned without the key-transaction or group enrichment below.
				if (!txnMap.containsKey(transactionName)) {
					return getAlltracesTxnInfo(requestInfo,txnName,isExactTxn);
				}
				requestInfo.setResourceId(StringUtils.getAsLong(txnMap.get(transactionName)));
			}
			TransactionInfo txnInfo = APMInsightDBUtil.getTxnInfoById(requestInfo.getResourceId(),requestInfo.getApplicationId());
			JSONObject TxnInfoData =txnInfo.getDataAsJSON();
			// A key transaction id of -1 means the transaction is not a key transaction, so the
			// availability and config details are skipped.
			if(txnInfo != null && txnInfo.getKeyTransactionId() != -1) {
				AvailabilityHealthInfo keyTxnHealthInfo = new AvailabilityHealthInfo(txnInfo.getKeyTransactionId(),ResourceType.KEY_TRANSACTION);
				JSONObject keyTxnHealthInfoData = keyTxnHealthInfo.getDataAsJSON();
				keyTxnHealthInfoData.put("availability", keyTxnHealthInfo.getAvailability().name().toString());
				TxnInfoData.put("availabilityInfo", keyTxnHealthInfoData);
				Map txnConfig = APMInsightDBUtil.getTransactionConfig(requestInfo.getApplicationId(), txnInfo.getKeyTransactionId());
				// btAllTracesEnabled is set only when the config has the "capture.all.traces"
				// entry, so the field can be missing from the response.
				if(txnConfig != null && txnConfig.containsKey("capture.all.traces")) {
					TxnInfoData.put("btAllTracesEnabled", StringUtils.getAsBoolean(txnConfig.get("capture.all.traces")));
				}
			}
			if(StringUtils.getAsBoolean(isAllTraces) && (TxnInfoData != null)) {
				// The stored name is replaced with the full name as given, including any prefix
				// before "//".
				TxnInfoData.put("transactionName", txnName);
			}
			// For group types with app logs enabled, the distinct-entity count from the first row
			// of a log query is added as uniqueTxnCount. The query is scoped to the
			// key-transaction monitor id of the transaction.
			if(txnInfo.getType().contains("GROUP") && InsightUtilApi.isAppLogsEnabled()){
				Long txnGroupId = APMInsightDBUtil.getKeyTxnMonIdForTxnId(txnInfo.getTransactionId(),requestInfo.getApplicationId());
				String resrcids = ApplogsQueryAPI.constructResourceIdCheck(requestInfo);
				Object[] queryParams = new Object[] { "s247metricsapmdata",resrcids,txnGroupId };
				String query = SQLQueryAPI.getSQLString("logs.get.txngroup.Info",queryParams);
				JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
				if (traceList != null && traceList.size() > 0) {
					JSONObject uniqueCountValue = (JSONObject) traceList.get(0);
					TxnInfoData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.uniqueTxnCount.name(), uniqueCountValue.get("_zlf_count_distinct(entityid)"));
				}
			}
			return (TxnInfoData != null) ?  TxnInfoData : new JSONObject();
		} catch (Exception e) {
			return handleApiException(e);
		}
	}
	
	/**
	 * Keeps the text after the last "//". For example "web//a//checkout" gives "checkout". A name
	 * without "//" comes back unchanged, and null returns null.
	 */
	public static String simplifiedTxnName(String fullTxn) {
		if (fullTxn == null) {
			return null;
		}
		int index = fullTxn.lastIndexOf("//");
		return (index != -1) ?  fullTxn.substring(index+2) : fullTxn;
	}

	public static JSONObject getMilestoneDataList(String requestURI) throws Exception {
		return getMilestoneDataList(requestURI, 1);
	}
	/**
	 * Fetches one page of milestone details for the application over the request's time range and
	 * formats it with the request's context. The one-argument overload asks for page 1.
	 */
	public static JSONObject getMilestoneDataList(String requestURI, Integer page) throws Exception {
		try {
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);
			
			JSONObject milestoneDetailsList = InsightUtilApi.getMilestoneDetailsList(requestInfo.getApplicationId(), page, requestInfo.getTimePair(), null);
			return MilestoneDataHelper.getMilestoneDataList(requestInfo,milestoneDetailsList);
        } catch (Exception e) {
            return handleApiException(e);
        }
    }
	
	public static JSONObject getMilestoneData(String requestURI) throws Exception {
		try{
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);
			JSONObject milestoneInfo = getMilestoneInfo(requestInfo);
			return MilestoneDataHelper.getMilestoneData(requestInfo, milestoneInfo);
		}catch(Exception e){
			return handleApiException(e);
		}
	}
	
	public static JSONObject getMilestoneInfo(String requestURI) throws Exception{
	    	try{
	            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);
	            return getMilestoneInfo(requestInfo);
	    	}catch(Exception e){
		    	return handleApiException(e);
		    }
    }
	public static JSONObject getMilestoneInfo(RequestInfo requestInfo){
	        // Looks up milestones for the request's resource id, with no page and no time range.
	        return InsightUtilApi.getMilestoneDetailsList(requestInfo.getApplicationId(), null, null, requestInfo.getResourceId());
    }
	
	
	public static Object getTransactionListShort(String requestURI ) throws Exception {
		return getTransactionListShort(requestURI,null,null);
	}
	
	/**
	 * Returns the short transaction list. The URI text decides whether only key transactions are
	 * listed: it must contain "keytxn" or "business_txn".
	 */
	public static Object getTransactionListShort(String requestURI, Boolean isAlltraces, Boolean isWeb) throws Exception {
    	try {
                RequestInfo requestInfo = constructRequestInfo(API_SHORT_URL_PATTERN, requestURI);
                boolean onlyKeyTxn = false;
                if(requestURI.contains("keytxn") || requestURI.contains("business_txn")) {
                	onlyKeyTxn = true;
                }
                // All-traces mode reads the list from logs and does not use the key-only or web
                // filters.
                if(StringUtils.getAsBoolean(isAlltraces)) {
                		return TxnDataHelper.getTransactionListFromLogs(requestInfo);
                }
                return TxnDataHelper.getTransactionListShortByAppId(requestInfo.getApplicationId(), false, onlyKeyTxn, isWeb);
        }
        catch (Exception e) {
            return handleApiException(e);
        }
    }
	
        /**
         * Exports the transaction listing, trying the application-log report first. An empty JSON
         * object from logs, or app logs being disabled, falls back to the database report.
         */
        public static Object getTxnDataCSV(String requestURI, String pattern, String sortOrder, String jsonInput, String exportType) throws Exception {
            try{
                RequestInfo reqInfo = constructRequestInfo(API_VIEW_URL_PATTERN , requestURI , jsonInput);
                // Same sort-order rule as the listing: only ASC or DESC, stored in upper case.
                if (!StringUtils.isEmptyString(sortOrder) && (sortOrder.toUpperCase().matches("ASC|DESC"))) {
                        reqInfo.addCustom("sort_order", sortOrder.toUpperCase());
                }
                JSONObject txnReport = new JSONObject();
                if(InsightUtilApi.isAppLogsEnabled()) {
					txnReport = BaseDataHelper.getMetricsDataCSVFromLogs(reqInfo, pattern);
				}
                if (!txnReport.isEmpty()) {
                	 return txnReport;
				}
                return getTxnDataCSV(reqInfo,pattern);
            } catch (Exception ex) {
                return handleApiException(ex);
            }
        }

        /**
         * Failures become the processErrorResponse result, so the public caller receives that
         * object instead of an exception.
         */
        private static Object getTxnDataCSV(RequestInfo requestInfo, String pattern) throws Exception {
            try {
                return TxnDataHelper.getSortedTransactionReport(requestInfo,pattern);
            } catch (Exception ex) {
                return processErrorResponse(ex);
            }
        }
        
        public static Object getTxnRawDataCSV(String requestURI , String exportType) throws Exception{
            try {
                return getTxnRawDataCSV(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI));
            } catch(Exception e) {
            	return handleApiException(e);
            }
        }

        /**
         * Exports raw transaction rows; failures return the processErrorResponse result.
         */
        private static Object getTxnRawDataCSV(RequestInfo requestInfo) throws Exception {
        	try {
        		return TxnDataHelper.getRawDataReport(requestInfo);
        	} catch(Exception e) {
        		return processErrorResponse(e);
        	}
        }

		/**
		 * Lists the transactions in a group, from logs when app logs are enabled and otherwise
		 * from the database's unique transactions in the group. Errors go through
		 * processErrorResponse.
		 */
		public static Object getTxnGroupList(String requestURI) throws Exception {
			try {
				RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);
				if(InsightUtilApi.isAppLogsEnabled()) {
					return TxnDataHelper.getTxnGroupList(requestInfo);
				}
				return TxnDataHelper.getUniqueTxnsInGroup(requestInfo);
			} catch(Exception e) {
            	return processErrorResponse(e);
            }
			
		}

	/**
	 * Lists transactions from trace logs. It builds a filter clause for the resource type and
	 * search, a sort clause for the requested attribute, and a resource-id check, then runs a list
	 * query and an apdex query and merges them through OtelApplogsDataHelper.
	 */
	public static JSONArray getAllTracesTxnList(RequestInfo requestInfo, String search) throws Exception {
		String condition = "";
		Object list = null;
		if (requestInfo.getResourceType().equals(ResourceType.BG_TRANSACTION)) {
			// Each condition begins with "and", because it is appended after other clauses in the
			// query templates. Background transactions are matched by their origin path.
			condition += "and org CONTAINS \"transaction/bckgrnd/\"";
		}else if (requestInfo.getResourceType().equals(ResourceType.ERROR_TRANSACTION)) {
			// The error view keeps traces whose status is 400 or higher.
			condition += "and status >= 400";
		}else if (requestInfo.getResourceType().equals(ResourceType.KEY_TRANSACTION)) {
			// The key-transaction view adds no condition. Instead it loads the application's key
			// transaction names, taking the application id from the instance when the scope is not
			// an application. Those names are passed to the result builder below.
			Long appId = requestInfo.getScopeId();
			if(!ResourceType.APPLICATION.equals(requestInfo.getScope())){
				appId = APMInsightDBUtil.getAppIdForInsId(requestInfo.getScopeId());
			}
			String query = SQLQueryAPI.getSQLString("get.keytransactions.names", new Object[]{appId});
			list = SQLQueryAPI.getResultAsListFromColumn(query, 1, "transactionname", SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		} else {
			// The default view keeps HTTP origins and drops any origin that also contains the
			// background path.
			condition += "and (org CONTAINS \"transaction/http/\" and org NOTCONTAINS \"transaction/bckgrnd/\")";
		}
		// The search is escaped before it is placed inside the quoted CONTAINS value. An empty
		// search adds nothing.
		condition += !StringUtils.isEmptyString(search) ? "and "+ APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue() +" CONTAINS \"" + TracesAPI.escapeQueryValue(search)+"\""  : "";
		Long threshold = InsightUtilApi.getThresholdForOtel(requestInfo.getScopeId());
		// A threshold of -1 falls back to 2000.
		threshold = (threshold == -1) ? 2000L : threshold;

		String filterAttr = requestInfo.getAttribute();
		// Only the exact value "DESC" sorts descending; anything else sorts ascending.
		String sortOrder = requestInfo.getCustom("sortOrder").equals("DESC") ? "desc" : "asc";
		// Sorts by count unless the attribute names a duration, CPU, bytes-in, bytes-out or error
		// measure. An attribute with no case keeps the count sort.
		String sortCondition = "sort _count " + sortOrder;

		switch (filterAttr) {
			case "avgrt" : sortCondition = "sort avg(dur) "+sortOrder;
			break;
			case "maxrt" : sortCondition = "sort max(dur) "+sortOrder;
			break;
			case "minrt" : sortCondition = "sort min(dur) "+sortOrder;
			break;
			case "totalrt" : sortCondition = "sort sum(dur) "+sortOrder;
			break;
			case "cpu" : sortCondition = "sort avg(cpu) "+sortOrder;
			break;
			case "avgbytesin" : sortCondition = "sort avg(bin) "+sortOrder;
			break;
			case "minbytesin" : sortCondition = "sort min(bin) "+sortOrder;
			break;
			case "maxbytesin" : sortCondition = "sort max(bin) "+sortOrder;
			break;
			case "totalbytesin" : sortCondition = "sort sum(bin) "+sortOrder;
			break;
			case "avgbytesout" : sortCondition = "sort avg(bout) "+sortOrder;
			break;
			case "minbytesout" : sortCondition = "sort min(bout) "+sortOrder;
			break;
			case "maxbytesout" : sortCondition = "sort max(bout) "+sortOrder;
			break;
			case "totalbytesout" : sortCondition = "sort sum(bout) "+sortOrder;
			break;
			case "errors" : sortCondition = "sort sum(err_cnt) "+sortOrder;
			break;
			default:
			break;
		}

		String resrcIdCondition = ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo);
		// Parentheses keep an OR'ed resource check grouped when the "and" conditions are joined to
		// it. The test is a plain substring test for "or".
		resrcIdCondition= (resrcIdCondition.contains("or")) ? "("+resrcIdCondition+")" : resrcIdCondition;
		// The apdex query gets the threshold twice and then four times the threshold; with the
		// default that is 2000, 2000 and 8000. Both queries are capped at 1000 rows.
		Object[] apdexQueryParams = {"s247apmtracedata", resrcIdCondition, condition, threshold, threshold, threshold * 4, "",1000};
		Object[] queryParams = { "s247apmtracedata", resrcIdCondition, condition, sortCondition,1000};
		JSONArray queryResult = OtelApplogsDataHelper.getResultForServiceBasedQuery(
			"logs.get.alltraces.txn.list.rangefilter", queryParams, requestInfo.getTimePair(), "");
		// A null list result returns an empty array and skips the apdex query.
		if(queryResult == null) {
			return new JSONArray();
		}
		JSONArray apdexHisto = OtelApplogsDataHelper.getResultForServiceBasedQuery(
			"logs.get.alltraces.apdex.resp.count.bytxn.rangefilter", apdexQueryParams, requestInfo.getTimePair(),
			"");
		Map<String, Double> txnVsApdex = getApdexScore(apdexHisto);
		// The key-transaction names are null for every view except key transactions.
		return OtelApplogsDataHelper.getTxnResData(queryResult, false, txnVsApdex,
		                (ArrayList) list, requestInfo);
	}

/**
 * Turns each histogram row into an apdex of (satisfied + tolerating / 2) / total. For example, 80
 * satisfied, 10 tolerating and 100 total give (80 + 5) / 100 = 0.85. A null histogram yields an
 * empty map.
 */
public static Map<String, Double> getApdexScore(JSONArray apdexHisto){
			Map<String, Double> txnVsApdex = new HashMap<>();
	if (apdexHisto == null) {
		return txnVsApdex;
	}				for (Object item : apdexHisto) {
				JSONObject values = (JSONObject) item;
				// The first value entry is read as the satisfied count and the second as the
				// tolerating count.
				JSONArray vals = (JSONArray) values.get("Value(s)");
				Double satisfied = StringUtils.getAsDouble(((JSONObject) vals.get(0)).get("count"));
				Double toleration = StringUtils.getAsDouble(((JSONObject) vals.get(1)).get("count"));
				Double apdex = (satisfied + (toleration * 0.5)) / StringUtils.getAsLong(values.get("count"));
				String txnName = "";
				if(values.containsKey(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue())) {
					// The name is the segment after the first "//" of the origin name.
					txnName = ((String) values.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue())).split("//")[1];
				}
				// The key is the collection time when the row has one. Otherwise it is "/" plus
				// the origin segment, or failing that the name field. Rows with the same key
				// overwrite one another.
				txnVsApdex.put(values.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue()) != null ? values.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue()).toString() :
								(!StringUtils.isEmptyString(txnName)? "/"+txnName : values.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.NAME.getValue()).toString())
						, apdex);
			}
			return txnVsApdex;
	}

	/**
	 * Same apdex formula, keyed by the given field's value as text. A row missing the field is
	 * stored under "null", and rows sharing a value overwrite one another.
	 */
	public static Map<String, Double> getTxnApdexScore(JSONArray apdexHisto,String field) {
		Map<String, Double> txnVsApdex = new HashMap<>();
		for (Object item : apdexHisto) {
			JSONObject values = (JSONObject) item;
			JSONArray vals = (JSONArray) values.get("Value(s)");
			Double satisfied = StringUtils.getAsDouble(((JSONObject) vals.get(0)).get("count"));
			Double toleration = StringUtils.getAsDouble(((JSONObject) vals.get(1)).get("count"));
			Double apdex = (satisfied + (toleration * 0.5)) / StringUtils.getAsLong(values.get("count"));
			String txnName = String.valueOf(values.get(field));
			txnVsApdex.put(txnName, apdex);
		}
		return txnVsApdex;
	}

	/**
	 * Builds a minimal transaction-info object from the newest matching trace. It uses placeholder
	 * ids, because the transaction is not in the database.
	 */
	public static JSONObject getAlltracesTxnInfo(RequestInfo requestInfo, String name, Boolean isExactTxn) throws Exception {
		JSONObject result = new JSONObject();
		try {
				// Exact lookups match on the URL field; others match on the origin name.
				String fieldToFetch = (StringUtils.getAsBoolean(isExactTxn))? APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue() : APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue();
				Object[] queryParams = new Object[] { "s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), fieldToFetch,name};
				String query = SQLQueryAPI.getSQLString("logs.get.alltraces.txn.info", queryParams);
	        	// The query window runs from one month (the ApmTimeUnit.Month value) before now
	        	// until now, in descending order.
	        	JSONArray traceList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata",new Long[]{(System.currentTimeMillis()-com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Month.getValue()),(System.currentTimeMillis())}, "DESC","1-2",query.trim());
				if(traceList.isEmpty()){
					return result;
				}
				JSONObject jsonobj = (JSONObject) traceList.get(0);
				result.put("transactionName", String.valueOf(jsonobj.get(fieldToFetch)));
				result.put("applicationId", requestInfo.getParentId());
				// The type is HTTP when the matched value contains the HTTP origin path, and BGT
				// otherwise.
				result.put("txnType", String.valueOf(jsonobj.get(fieldToFetch)).contains("transaction/http/") ? TransactionType.HTTP.name() : TransactionType.BGT.name());
				result.put("transactionId", 0);
				result.put("keyTransactionId", 0);
				// The ids are 0 and isKeyTransaction is -1, so callers such as getTxnInfo's key
				// checks treat the result as a non-key transaction.
				result.put("isKeyTransaction", -1);
	    } catch (Exception e) {
	        // Exceptions are only logged, so the result can be empty or only partly filled.
	        APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching alltraces txninfo data from logs", e);
	    }
		return result;
	}

	/**
	 * Combines the log-based transaction info with the all-traces apdex data into one map, using
	 * the same transaction_info key as getTxnData.
	 */
	public static Object getAlltracesTxnData(RequestInfo requestInfo, String name, Boolean isextTxn) throws  Exception{
		Map<String, Object> txnData = new HashMap<>();
		txnData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_info.name(), getAlltracesTxnInfo(requestInfo,name,isextTxn));
		txnData.putAll(BaseDataHelper.getAllTracesTxnApdexData(requestInfo, name, isextTxn));
		return  txnData;

	}

	/**
	 * Reads raw trace rows for one transaction from logs, together with the per-row apdex scores.
	 */
	public static Object getTxnRawList(String requestURI, String txnName) throws Exception {
		try{
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
			// The threshold here comes from the parent id, while the listing uses the scope id. A
			// value of -1 again falls back to 2000.
			Long threshold = InsightUtilApi.getThresholdForOtel(requestInfo.getParentId());
			threshold = (threshold == -1) ? 2000 : threshold;

			String resrcIdCondition = ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo);
			// URIs containing "txn" filter on the origin field and others on the name field. Both
			// use the escaped transaction name, and unlike the listing the condition has no
			// leading "and".
			String condition = requestURI.contains("txn") ? "org CONTAINS \"" +TracesAPI.escapeQueryValue(txnName)+"\"" : "name CONTAINS \"" +TracesAPI.escapeQueryValue(txnName)+"\"";
			Object[] apdexQueryParams = {"s247apmtracedata", resrcIdCondition, condition,threshold,threshold,threshold*4};
			Object[] queryParams = { "s247apmtracedata", resrcIdCondition, condition};
			JSONArray queryResult = OtelApplogsDataHelper.getResultForServiceBasedQuery(
					"logs.get.raw.alltraces.txn.list", queryParams, requestInfo.getTimePair(), "");
			// A null result returns an empty array before the apdex query runs.
			if(queryResult == null) {
				return new JSONArray();
			}
			JSONArray apdexHisto = OtelApplogsDataHelper.getResultForServiceBasedQuery(
					"logs.get.raw.alltraces.apdex.resp.count.bytxn", apdexQueryParams, requestInfo.getTimePair(), "");
			Map<String, Double> txnVsApdex = getApdexScore(apdexHisto);
			return TxnDataHelper.getAllTracesTxnRawList(queryResult,txnVsApdex);
		} catch(Exception e){
			return handleApiException(e);
		}

	}
	/**
	 * Lists exact transactions from logs for the given name and limit. Exceptions are returned as
	 * the result of handleApiException.
	 */
	public static Object getAllExactTxnList(String requestURI, String txnName, String limit) throws Exception {
		try{
			return TxnDataHelper.getExactTxnsDataListFromLogs(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI), txnName, limit);
		} catch(Exception e){
			return handleApiException(e);
		}
	}
	
}
