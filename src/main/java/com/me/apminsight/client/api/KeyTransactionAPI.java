/*
 * Builds the key-transaction data served to monitor pages: a paged list of key transactions with
 * their application, transaction, tag, health and metric details, plus per-status monitor counts
 * with agent types. The string entry point turns a view URL into a RequestInfo and hands off to
 * the RequestInfo overload, which gathers visible key-transaction ids, pages them with
 * getApplicationCountBasedOnstatus and collects metrics with getApdexrtValue. getApdexrtValue
 * sends transaction groups to processGroupsData when app logs are enabled; that method filters by
 * group ids through constructApplogsIds. The shared RequestInfo is changed along the way, because
 * its application id is reset for each application processed.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.client.struts.bean.AvailabilityHealthInfo;
import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.KeyTransactionInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.dao.TransactionType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.BaseDataHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Static entry points only; constructRequestInfo, handleApiException, processErrorResponse and
 * API_VIEW_URL_PATTERN come from APMInsightBaseAPI.
 */
public class KeyTransactionAPI extends APMInsightBaseAPI{

	/**
	 * A null status or page number becomes -1 before the call is passed to the RequestInfo
	 * overload, and any exception is turned into a response by handleApiException instead of being
	 * thrown.
	 */
	public static Object getAllKeyTransaction(String viewPageUrl, Integer status, Integer page_no, String key_txn_search_pattern)  throws Exception {
		try {
			return getAllKeyTransaction(constructRequestInfo(API_VIEW_URL_PATTERN, viewPageUrl), status == null ? -1 : StringUtils.getAsInteger(status), page_no == null ? -1 : StringUtils.getAsInteger(page_no), key_txn_search_pattern);
		} catch (Exception e) {
			return handleApiException(e);
		}
	}
	
	
	
	/**
	 * Returns null when the user has no visible applications or they yield no resource ids,
	 * otherwise the per-status counts with an added array of agent types.
	 */
	public static JSONObject getStatusVsMonitorsCount(String viewPageUrl, String url)throws Exception {
		List<Long> resourceIds = new ArrayList<>();
		RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, viewPageUrl);
		List<Long> appIdList = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.APPLICATION.getName(), null, true, false);
		if (appIdList != null && !appIdList.isEmpty()) {	
			// For an APPPARAM scope the counted resources are key app params; for any other scope
			// they are the key-transaction ids of the applications.
			if (requestInfo.getScope().getName().equals(ResourceType.APPPARAM.getName())) {
				resourceIds.addAll(APMInsightDBUtil.getKeyAppParams(appIdList));
			} else {
				HashMap<Long, Long> keytxnIdVsAppId = APMInsightDBUtil.getKeyTxnIdsForApplicationIds(appIdList);
				resourceIds = new ArrayList<>(keytxnIdVsAppId.keySet());
				 APMInsightLogger.getLogger().log(Level.SEVERE,"keytxn map ---changes- "+keytxnIdVsAppId+"????--????"+resourceIds);
			}	
		}
		// Counts are fetched before the empty check below, so an empty id list still reaches
		// getMonitorsCountForAllStatus even though null is returned afterwards.
		JSONObject countOfMonitorsForStatus = InsightUtilApi.getMonitorsCountForAllStatus(resourceIds);

		String queryKey = "get.all.monitors.agent.type.for.applications";
		String query = "";
		String distinctAgents = "";
		// Ids are sent to the agent-type query in chunks of at most 500. For 1200 ids the loop
		// queries 0-500, 500-1000 and 1000-1200; after the third pass endIndex becomes 2000, which
		// exceeds the total, and the loop stops.
		if (resourceIds.size() == 0) {
			return null;
		} else if (resourceIds.size() <= 500) {
			query = SQLQueryAPI.getSQLString(queryKey, new Object[] { StringUtils.getAsCSV(resourceIds, false) });
			distinctAgents = SQLQueryAPI.getAsCSV(query, 1, ',', false, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
		} else {
			int index = 1, total = resourceIds.size();
			int startIndex = 0;
			int endIndex = 500;
			List<Long> sublist = new ArrayList<>();
			while (total >= endIndex) {
				sublist = resourceIds.subList(startIndex, total >= endIndex ? endIndex : total);
				query = SQLQueryAPI.getSQLString(queryKey, new Object[] { StringUtils.getAsCSV(sublist, false) });
				// Each chunk's CSV result is appended with a leading comma, so the joined string
				// is split on commas below.
				distinctAgents += ("," + SQLQueryAPI.getAsCSV(query, 1, ',', false, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()));
				index++;
				endIndex = (index * 500);
				startIndex = endIndex - 500;
				// Clamps the last window to the total only while its start still lies below the
				// total; once start has passed the total, endIndex stays above it and ends the
				// loop.
				endIndex = endIndex > total && endIndex - 500 < total ? total : endIndex;
			}
		}
		String[] agents = distinctAgents.split(",");
		countOfMonitorsForStatus.put(APMInsightAPIConstants.COMMON_DATA_KEYS.agents, agents);

		return countOfMonitorsForStatus;
	}

	/**
	 * Works through keyTxnIdList as an in/out parameter: the ids in longSet are appended to it,
	 * and the count of ids matching the status is returned. When pageno is positive and some ids
	 * match, the list is replaced with that page of 50 matching ids. Example: pageno 3 with 120
	 * matches gives the window 100-150, clipped to subList(100, 120). A start past the total
	 * leaves the list empty. When pageno is not positive or nothing matches, the list keeps the
	 * ids appended from longSet.
	 */
	public static int getApplicationCountBasedOnstatus(List<Long> keyTxnIdList, Set<Long> longSet, int status,int pageno)throws Exception {
			List<Long> userSpecificIds = new ArrayList<Long>();
			int totalCount = 0;
			try {
			keyTxnIdList.addAll(longSet.stream().collect(Collectors.toList()));
			userSpecificIds = InsightUtilApi.getResourceIdsForStatus(status,keyTxnIdList);
			totalCount = userSpecificIds.size();
			if (pageno > 0 && totalCount != 0) {
				int endIndex = pageno * 50;
				int startIndex = endIndex - 50;
				keyTxnIdList.clear();
				if (startIndex <= totalCount) {
					keyTxnIdList.addAll(userSpecificIds.subList(startIndex,Math.min(totalCount, endIndex)));
				}
			}
			} catch (Exception e) {
				APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching all the Business transaction monitors", e);
			}
			return totalCount;
	}
		
	/**
	 * Returns metric data for every key transaction of every application in keyTxnInfoMap, not
	 * only the current page. Plain transactions are keyed by transaction id; group results from
	 * processGroupsData are keyed by the bucket key of the group.
	 */
	public static Map<Long,Object> getApdexrtValue(RequestInfo requestInfo,Map<Long,Map> keyTxnInfoMap){
		List<Long> appIds = new ArrayList<>(keyTxnInfoMap.keySet());
		Map<Long,Object> apdex_rt_values = new HashMap<>();
		for(Long appId : appIds) {
				List<List<Long>> webList = new ArrayList<>();
				List<List<Long>> bgList = new ArrayList<>();
				List<Long> txnGroupIds = new ArrayList<>();
				List<Long> webTxnGroupIds = new ArrayList<>();
				List<Long> bgTxnGroupIds = new ArrayList<>();
				// Changes the caller's RequestInfo; after the loop it holds the id of the last
				// application processed.
				requestInfo.setApplicationId(appId);
				Map txnInfoMap = APMInsightDBUtil.getAllTransactionsByApp(appId);
				Map<String, String> keyTxnMap = keyTxnInfoMap.get(appId);
				List<Long> webTxnIdList = new ArrayList<>();
				List<Long> bgTxnIdList = new ArrayList<>();
				for(String keyTxnIdStr : keyTxnMap.keySet()) {
					try {
						Long keyTxnId = StringUtils.getAsLong(keyTxnIdStr);
						KeyTransactionInfo keyTxnInfo = (KeyTransactionInfo) JSONConverter.getDataAsObject(keyTxnMap.get(keyTxnIdStr), KeyTransactionInfo.class);
						TransactionInfo txnInfo = (TransactionInfo) JSONConverter.getDataAsObject((String) txnInfoMap.get(String.valueOf(keyTxnInfo.getTransactionId())), TransactionInfo.class);
						// HTTP is an exact match and is checked before the group names, which are
						// substring matches. Any type that matches none of these goes to the
						// background list.
						if(txnInfo.getType().equals(TransactionType.HTTP.name())) {
							webTxnIdList.add(txnInfo.getTransactionId());
						}else if(txnInfo.getType().contains(TransactionType.HTTP_GROUP.name())){
							webTxnGroupIds.add(txnInfo.getTransactionId());
							// Group lists hold transaction ids, while txnGroupIds collects the
							// key-transaction ids that are used to filter the app-logs query.
							txnGroupIds.add(keyTxnId);
						}else if(txnInfo.getType().contains(TransactionType.BGT_GROUP.name())){
							bgTxnGroupIds.add(txnInfo.getTransactionId());
							txnGroupIds.add(keyTxnId);
						}else {
							bgTxnIdList.add(txnInfo.getTransactionId());
						} 
					}catch(Exception e) {
						APMInsightLogger.getLogger().log(Level.WARNING, "Exception in getting keytxn info for resource - "+keyTxnIdStr, e);
					}
				}
				// Index 0 of each list holds plain transaction ids and index 1 holds group
				// transaction ids; the removal below relies on this order.
				webList.add(webTxnIdList);
				webList.add(webTxnGroupIds);
				bgList.add(bgTxnIdList);
				bgList.add(bgTxnGroupIds);
				boolean fetchFromDB = Boolean.TRUE;
				// Group metrics come from app logs only when groups exist and app logs are
				// enabled. In that case the group entries at index 1 are dropped so BaseDataHelper
				// handles plain transactions only; otherwise both plain and group ids go to
				// BaseDataHelper.
				if(!txnGroupIds.isEmpty() && InsightUtilApi.isAppLogsEnabled()){
					Map<Long, Object> map = processGroupsData(requestInfo, txnGroupIds, appId);
					apdex_rt_values.putAll(map);
					fetchFromDB = !fetchFromDB;
				}
				if(!fetchFromDB) {
					webList.remove(1);
					bgList.remove(1);
					apdex_rt_values.putAll(BaseDataHelper.getApdexAndRtValuesForTransactions(webList, bgList, requestInfo,true));
				}else {
					apdex_rt_values.putAll(BaseDataHelper.getApdexAndRtValuesForTransactions(webList, bgList, requestInfo,true));
				}
		}
		return apdex_rt_values;
	}
	
	/**
	 * Queries app logs for the given groups of one application and returns one JSON object per
	 * returned bucket, keyed by that bucket's key. Any failure, including a missing part in the
	 * response structure, is wrapped in a RuntimeException that getApdexrtValue does not catch.
	 */
	public static Map<Long,Object> processGroupsData(RequestInfo requestInfo,List<Long> groupIds,Long appId){
			Map<Long,Object> apdex_rt_values = new HashMap<>();
		try {
			JSONArray result = new JSONArray();
			String query = SQLQueryAPI.getSQLString("get.group.txns.list.for.monitorpage", new Object[] { "s247metricsapmdata",appId, constructApplogsIds(requestInfo, groupIds)}).trim();
			JSONObject response = InsightUtilApi.getApplogsScriptResponseData(requestInfo, "apmData", query, "1-1000", "1000", "total_txncount", null, null, null, "1", "1000", "desc", "_na_groupids", null);
			// An empty response, or one without tableValues, yields an empty map, so these groups
			// get no metrics.
			if(response.isEmpty() || !response.containsKey("tableValues")) {
				return apdex_rt_values;
			}
			JSONArray queryResult = (JSONArray)response.get("tableValues");
			JSONObject tableValue = (JSONObject)queryResult.get(0);
			JSONObject data = (JSONObject)tableValue.get("by_entityid");
			result = (JSONArray)data.get("buckets");
			TimeWindow tw = requestInfo.getTimeWindow();
			// For a selected day or custom range the minutes come from the request's time pair;
			// for other windows they come from the window alone.
			int timeInterval = tw.equals(TimeWindow.SELECTED_DAY) || requestInfo.getTimeWindow().equals(TimeWindow.CUSTOM_RANGE) ? tw.getTimeIntervalInMinutes(requestInfo.getTimePair()) : tw.getTimeIntervalInMinutes();
			for(Object record : result){
				JSONObject eachElementData = new JSONObject();
				JSONObject recordJson = (JSONObject)record;
				Long totalRequestCount = BaseDataHelper.getMetricValue(recordJson, "total_txncount", Long.class);
				Double avgCpuTime = BaseDataHelper.getMetricValue(recordJson, "average_cputime", Double.class);
				Double avgResponseTime = BaseDataHelper.getMetricValue(recordJson, "average_responsetime", Double.class);
				double apdex = BaseDataHelper.getMetricValue(recordJson, "average_apdex", Double.class).doubleValue();
				// A zero average apdex, CPU time or response time is written as an empty string so
				// it is not shown as a measured zero.
				eachElementData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.apdex.name(),apdex == 0.0 ? "" : (Double) apdex);
				// apdex_data
				JSONObject apdexData = new JSONObject();
				apdexData.put("frustrated", BaseDataHelper.getMetricValue(recordJson, "total_frustrated", Double.class));
				apdexData.put("satisfied", BaseDataHelper.getMetricValue(recordJson, "total_satisfied", Double.class));
				apdexData.put("tolerating", BaseDataHelper.getMetricValue(recordJson, "total_tolerating", Double.class));
				apdexData.put("apdex",apdex);
				eachElementData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.apdex_data.name(),apdexData);
				// exception_info
				JSONObject exception_info = new JSONObject();
				exception_info.put("fatal_count", BaseDataHelper.getMetricValue(recordJson, "total_fatal", Long.class));
				eachElementData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.exception_info.name(),exception_info);
				// response_time_data
				JSONObject resTimeData = new JSONObject();
				resTimeData.put("max_response_time" , BaseDataHelper.getMetricValue(recordJson, "max_responsetime", Double.class));
				resTimeData.put("cpu_time", avgCpuTime.doubleValue() == 0.0?"":avgCpuTime);
				resTimeData.put("max_bytes_out", BaseDataHelper.getMetricValue(recordJson, "max_bytesout", Double.class));
				resTimeData.put("total_http_bytes_out", BaseDataHelper.getMetricValue(recordJson, "total_bytesout", Double.class));
				resTimeData.put("min_bytes_in", BaseDataHelper.getMetricValue(recordJson, "min_bytesin", Double.class));
				resTimeData.put("error_count", BaseDataHelper.getMetricValue(recordJson, "errorCount_percentage", Double.class));
				resTimeData.put("succ_perc", BaseDataHelper.getMetricValue(recordJson, "successCount_percentage", Double.class));
				resTimeData.put("max_bytes_in", BaseDataHelper.getMetricValue(recordJson, "max_bytesin", Double.class));
				resTimeData.put("request_count", totalRequestCount);
				resTimeData.put("avg_http_bytes_in", BaseDataHelper.getMetricValue(recordJson, "average_bytesin", Double.class));
				resTimeData.put("min_response_time", BaseDataHelper.getMetricValue(recordJson, "min_responsetime", Double.class));
				resTimeData.put("total_response_time", BaseDataHelper.getMetricValue(recordJson, "total_responsetime", Double.class));
				resTimeData.put("avg_http_bytes_out", BaseDataHelper.getMetricValue(recordJson, "average_bytesout", Double.class));
				resTimeData.put("min_bytes_out", BaseDataHelper.getMetricValue(recordJson, "min_bytesout", Double.class));
				resTimeData.put("succ_count", BaseDataHelper.getMetricValue(recordJson, "total_requestcount", Long.class));
				resTimeData.put("response_time", avgResponseTime.doubleValue() == 0.0?"":avgResponseTime);
				resTimeData.put("total_http_bytes_in", BaseDataHelper.getMetricValue(recordJson, "total_bytesin", Double.class));
				resTimeData.put("err_count", BaseDataHelper.getMetricValue(recordJson, "total_errorcount", Long.class));
				// Long divided by int gives whole requests per minute, so 125 requests over 60
				// minutes gives 2.
				resTimeData.put("throughput", totalRequestCount/timeInterval);
				eachElementData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.response_time_data.name(),resTimeData);
				apdex_rt_values.put(StringUtils.getAsLong(recordJson.get("key")),eachElementData);
			}
			return apdex_rt_values;
		}catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Builds an OR of "in" clauses with at most 25 ids each. For 60 ids the pieces cover 0-25,
	 * 25-50 and 50-60, and only the last has no trailing " or ". An empty list gives an empty
	 * string.
	 */
	public static String constructApplogsIds(RequestInfo requestInfo,List<Long> groupIds) {
		StringBuilder builder = new StringBuilder();
		for(int index = 0;index < groupIds.size();index+=25) {
			if(index+25 >= groupIds.size()) {
				String groupIdString = StringUtils.getAsCSV(new ArrayList<>(groupIds.subList(index, groupIds.size())),false);
				builder.append(APMInsightConstants.APM_APPLOG_KEYS.groupids).append(" in (").append(groupIdString).append(")");
			}else {
				String groupIdString = StringUtils.getAsCSV(new ArrayList<>(groupIds.subList(index, index+25)),false);
				builder.append(APMInsightConstants.APM_APPLOG_KEYS.groupids).append(" in (").append(groupIdString).append(")").append(" or ");
			}
		}
		return builder.toString();
	}
	/**
	 * Returns a list of JSON rows for the requested page; any failure outside the per-row handling
	 * is logged and turned into an error response by processErrorResponse.
	 */
	public static Object getAllKeyTransaction(RequestInfo requestInfo, int status, int page_no, String key_txn_search_pattern) throws Exception {

		List<JSONObject> keyTxnsList = new ArrayList<>();
		try {
			Boolean isAllMonitors = InsightUtilApi.isAllMonitors();
			List<Long> appIdList = new ArrayList<Long>();
			List<Long> userSpecificIds = new ArrayList<Long>();
			appIdList = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.APPLICATION.getName(), null, false, false);
			// When all monitors are allowed, the key-transaction lookup does not restrict to
			// user-specific resources (last flag false), and only the application ids are used to
			// build the app-to-key-transaction map below.
			if(!isAllMonitors) {
			userSpecificIds = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.KEY_TRANSACTION.getName(), key_txn_search_pattern, false, true);
			}else {
			userSpecificIds = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.KEY_TRANSACTION.getName(), key_txn_search_pattern, false, false);
			}
			Map<Long, Set<Long>> appIdVsKeyTxnIds = new HashMap<>();
			Set<Long> keyTxnIds = new HashSet<>();
			List<Long> validAppIds = new ArrayList<>();
			if(isAllMonitors) {
				if (appIdList != null && !appIdList.isEmpty()) {
					InsightUtilApi.getAppIdVsKeyTransactionIdsForAppIds(appIdList, appIdVsKeyTxnIds, keyTxnIds,isAllMonitors, key_txn_search_pattern);
				}
			}else {
				if (appIdList != null && !appIdList.isEmpty()) {
					InsightUtilApi.getAppIdVsKeyTransactionIdsForAppIds(appIdList, appIdVsKeyTxnIds, keyTxnIds,isAllMonitors, key_txn_search_pattern);
				}
				if (userSpecificIds != null && !userSpecificIds.isEmpty()) {
					InsightUtilApi.getAppIdVsKeyTransactionIdsForTxnIds(userSpecificIds, appIdVsKeyTxnIds, keyTxnIds,isAllMonitors, key_txn_search_pattern);
				}
			}


			// validAppIds is filled by this call and then limits the key-transaction info and
			// id-to-app mapping fetched below.
			InsightUtilApi.getAllAppIdsWithKeyTxn(validAppIds);
			if (appIdVsKeyTxnIds != null && !appIdVsKeyTxnIds.isEmpty()) {
				Map<Long, Map> keyTxnInfoMap = APMInsightDBUtil.getAllKeyTxnInfoByApp(new ArrayList<> (appIdVsKeyTxnIds.keySet()), validAppIds);
				Map<Long, List<String>> txnIdVsTags = APMInsightClientUtilAPI.getTagsEntries(keyTxnIds.toArray(new Long[keyTxnIds.size()]));	
				txnIdVsTags = txnIdVsTags != null ? txnIdVsTags : new HashMap<>();
				HashMap<Long, Long> keytxnIdVsAppId = APMInsightDBUtil.getKeyTxnIdsForApplicationIds(validAppIds);
				Map<Long, ApplicationInfo> appInfoMap = APMInsightDBUtil.getAllApplicationInfo();
				
				/* If the instance is having tls warning enabled application, it will show */
				Map<String, String> tlsInstanceIdMap = APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_TLS_VERSION_WARNING_MONITOR_IDS"));
				Long[] longArray = keyTxnIds.toArray(new Long[keyTxnIds.size()]);
				List<Long> KeyTxnIdList = new ArrayList<>();
				// Fills KeyTxnIdList with the page of ids for this status, so only these rows are
				// built, while totalcount keeps the full match count.
				int totalcount = getApplicationCountBasedOnstatus(KeyTxnIdList,keyTxnIds,status,page_no);
				Map<Long,Object[]> monitorInfoMap = InsightUtilApi.getMonitorNameWithStatus(KeyTxnIdList);
				// Metrics are computed for all applications before the loop; RequestInfo's
				// application id is then set again for each row.
				Map<Long,Object> apdex_rt_values = getApdexrtValue(requestInfo, keyTxnInfoMap);
				for (Long keytxnId: KeyTxnIdList) {
					Long appId = keytxnIdVsAppId.get(keytxnId);
					// Ids whose application is missing from keyTxnInfoMap are skipped silently.
					if (keyTxnInfoMap.containsKey(appId)) {

							ApplicationInfo appInfo = appInfoMap.get(appId);
							requestInfo.setApplicationId(appId);
							Map txnInfoMap = APMInsightDBUtil.getAllTransactionsByApp(appId);
							Map<String, String> keyTxnMap = keyTxnInfoMap.get(appId);
							try {
								KeyTransactionInfo keyTxnInfo = (KeyTransactionInfo) JSONConverter.getDataAsObject(keyTxnMap.get(keytxnId.toString()), KeyTransactionInfo.class);
								Long txnId = keyTxnInfo.getTransactionId();
								JSONObject keyTxnObj = new JSONObject();
								TransactionInfo txnInfo = (TransactionInfo) JSONConverter.getDataAsObject((String) txnInfoMap.get(String.valueOf(keyTxnInfo.getTransactionId())), TransactionInfo.class);
								// Falls back to a direct lookup when the transaction is missing
								// from the application's transaction map.
								if (txnInfo == null) {
									txnInfo = APMInsightDBUtil.getTxnInfoById(String.valueOf(txnId), appId);
								}
								Object[] monInfo = monitorInfoMap.get(keytxnId);
								keyTxnObj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.id.name(), keytxnId);
								// monInfo holds the monitor name at index 0 and a status code at
								// index 1, read below for the managed and maintenance flags.
								keyTxnObj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.name.name(), monInfo[0]);
								keyTxnObj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.application_info.name(), appInfo.getDataAsJSON(true));
								keyTxnObj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_info.name(), txnInfo.getDataAsJSON(true));
								keyTxnObj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.isTxnGroup.name(), txnInfo.getType().contains("GROUP"));
								keyTxnObj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.groupType.name(), txnInfo.getType());
								keyTxnObj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.tags.name(), txnIdVsTags.containsKey(keytxnId) ? txnIdVsTags.get(keytxnId) : new Object[0]);

								// Metric fields are added only when the request URL does not
								// contain the info key.
								if(!requestInfo.getRequestUrl().contains(APMInsightAPIConstants.COMMON_DATA_KEYS.info.name())) {
									// Group rows use the data from processGroupsData, keyed by
									// key-transaction id. Any other row, or a group without
									// app-logs data, uses the array keyed by transaction id, or
									// null, and constructApdexAndRTData builds the fields from it.
									if(txnInfo.getType().contains("GROUP") && apdex_rt_values.containsKey(keytxnId)){
											keyTxnObj.putAll((Map<? extends String, ? extends String>) apdex_rt_values.get(keytxnId));
									}else {
										Object[] apdexRTValues = apdex_rt_values.containsKey(txnId) ? (Object[])(apdex_rt_values.get(txnId)) : null;
										keyTxnObj.putAll(BaseDataHelper.constructApdexAndRTData(apdexRTValues, 0.0));
									}
								}
								AvailabilityHealthInfo availabilityHealthInfo = new AvailabilityHealthInfo(keytxnId, ResourceType.KEY_TRANSACTION, true);
								// Status code 5 marks the monitor as unmanaged and 7 as under
								// maintenance; other codes leave it managed and out of
								// maintenance.
								boolean isUnManaged = (StringUtils.getAsInteger(monInfo[1]) == 5);
								boolean isUnderMaintanence	= (StringUtils.getAsInteger(monInfo[1]) == 7);

								availabilityHealthInfo.setManagedState(!isUnManaged);
								availabilityHealthInfo.setMaintenance(isUnderMaintanence);
								keyTxnObj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.availability_health_info.name(), availabilityHealthInfo.getDataAsJSON(true));							
								keyTxnObj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_tls_warning.name(), (tlsInstanceIdMap != null ? tlsInstanceIdMap.containsValue(String.valueOf(appInfo.getApplicationId())) : false));
								// Every row carries the same total so the client can page without
								// a separate count call.
								keyTxnObj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.count.name(), totalcount);
								keyTxnsList.add(keyTxnObj);
								
							}catch(Exception ex) {
								APMInsightLogger.getLogger().log(Level.WARNING, "Couldn't get txninfo for keytxn - "+keytxnId, ex);	
							}
					}
				
				}
			}
			return keyTxnsList;
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting Key Transaction Monitor List", e);
			return processErrorResponse(e);
		}

	}

}
