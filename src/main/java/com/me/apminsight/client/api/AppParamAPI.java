package com.me.apminsight.client.api;

import com.calvodex.apminsight.client.struts.bean.AvailabilityHealthInfo;
import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.AppParameterInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.schema.RawTableSchema;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.AppParamDataHelper;
import com.me.apminsight.client.api.data.helpers.BaseDataHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONObject;

/**
 * This class holds the app param API methods.
 * getAppParamDataList        - This method will return app param data for the specified application_id
 * getAllAppParameters        - This method will return app parameter data for the specified application_id
 * getAllAppParamterMonitor   - This method will return all the key app params of the user's applications with their metric and availability data
 * getShortAppParam           - This method will return the id and name of the app params of an application that are not key app params
 */
public class AppParamAPI extends APMInsightBaseAPI {

	/**
	 * To get the application param data list for the specified application_id url
	 * @param requestURI - requestURI holds the application_id details
	 * @param search - search holds the filter parameters details
	 * @return
	 * @throws Exception
	 */
	public static Object getAppParamDataList(String requestURI, String search) throws Exception {
		// The application id is taken from requestURI using the API view URL pattern.
		RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
		// An empty search lists every app param by the parameter key column; otherwise only the
		// matched params are listed.
		return StringUtils.isEmptyString(search) ? AppParamDataHelper.getAppParamList(requestInfo, RawTableSchema.Column.parameterkey.name()) : getMatchedAppParams(requestInfo, search);
	}

	/**
	 * To get the matched app param data list for the specified filter details
	 * @param requestInfo - requestInfo holds the application_id details
 	 * @param search - search holds the filter parameters details
	 * @return
	 * @throws Exception
	 */
	public static Object getMatchedAppParams(RequestInfo requestInfo, String search) throws Exception{
		String matchIds = AppParamDataHelper.getMatchedMetaData(requestInfo, search);
		// When nothing matches, an empty list is returned and the list query is not run.
		return StringUtils.isEmptyString(matchIds) ? new ArrayList() : AppParamDataHelper.getAppParamList(requestInfo, matchIds);
	}

	/**
	 * To get the all the app parameter details
	 * @param requestURI
	 * @return
	 * @throws Exception
	 */
	public static Object getAllAppParameters(String requestURI) throws Exception {
		// jsonInput is passed as null when the caller has no customisation.
		return getAllAppParameters(requestURI, null);
	}

	/**
	 * To get the all the app parameter details
	 * @param requestURI- requestURI holds the application_id details
	 * @param jsonInput
	 * @return
	 * @throws Exception
	 */
	public static Object getAllAppParameters(String requestURI, String jsonInput) throws Exception {
		RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
		return AppParamDataHelper.getAllAppParameters(requestInfo, jsonInput);
	}


	/**
	 * To get the all the key app parameter list
	 * @param requestURI- requestURI holds the application_id details
	 * @return
	 * @throws Exception
	 */
	public static List<JSONObject> getAllAppParamterMonitor(String requestURI) throws Exception {
		List<JSONObject> appParamList = new ArrayList<>();
		Map<Long, Object> appParamMetric = new HashMap<>();
		Map<Long, Integer> paramIdsVsResId = new HashMap<>();
		List<Integer> paramIds = new ArrayList<>();
		try {
			// Both application ids and key param ids are limited to the resources this user can
			// see.
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
			List<Long> appIdList = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.APPLICATION.getName());
			Map<Long, Map> appParamInfoMap = APMInsightDBUtil.getAllAppParamInfoByApp(appIdList);
			Map<Long, ApplicationInfo> appInfoMap = APMInsightDBUtil.getAllApplicationInfo();
			List<Long> userSpecificIds = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.KEYPARAM.getName());
			// Tags are fetched once for all visible key params and looked up by monitor id below.
			Map<Long, List<String>> paramIdVsTags = APMInsightClientUtilAPI.getTagsEntries(userSpecificIds.toArray(new Long[userSpecificIds.size()]));
			List<Long> appParamMonIds = new ArrayList<>();
			for (Long appId : appIdList) {
				// Each app param info map is keyed by the parameter key string, which is the
				// second column of a key app param row.
				Map<String, String> keyAppParamMap = (Map<String, String>) appParamInfoMap.get(appId);
				ApplicationInfo appInfo = appInfoMap.get(appId);
				// A failure for one application is logged, and the loop continues with the next
				// application.
				try {
					List<Object[]> result = APMInsightDBUtil.getKeyAppParams(appId);
					for (Object eachAppParam[] : result) {
						// A bad row is logged and skipped, so one unreadable app param does not
						// drop the rest of the application.
						try {
							JSONObject keyAppParamObj = new JSONObject();
							// Row layout: index 0 is the monitor id (Long), index 1 is the
							// parameter key used to look up the stored JSON.
							AppParameterInfo appParamInfo = (AppParameterInfo) JSONConverter.getDataAsObject(keyAppParamMap.get(eachAppParam[1].toString()), AppParameterInfo.class);
							appParamInfo.setMonId((Long) eachAppParam[0]);
							keyAppParamObj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.id.name(),appParamInfo.getMonId());
							keyAppParamObj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.name.name(),appParamInfo.getAppParameterName());
							keyAppParamObj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.application_info,appInfo.getDataAsJSON(true));
							keyAppParamObj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.info.name(),appParamInfo.getDataAsJSON());
							// Params without tags get an empty array, so the tags key is always
							// present.
							keyAppParamObj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.tags.name(),paramIdVsTags.containsKey(appParamInfo.getMonId()) ? paramIdVsTags.get(appParamInfo.getMonId()) : new Object[0]);
							keyAppParamObj.put("application_id",appId);
							// appParamMonIds and appParamList are appended together, so entry i of
							// each refers to the same param; the second loop relies on this.
							appParamMonIds.add(appParamInfo.getMonId());
							appParamList.add(keyAppParamObj);
							paramIds.add(appParamInfo.getAppParameterId());
							// Maps monitor id to parameter id, because metrics are keyed by
							// parameter id and availability by monitor id.
							paramIdsVsResId.put(appParamInfo.getMonId(), appParamInfo.getAppParameterId());
						} catch (Exception e) {
							APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while retrieving the key app parameters - '" + Arrays.toString(eachAppParam) + "' of the application - '" + appId + "'.", e);
						}
					}
					// Metrics are merged into one map across all applications, keyed by parameter
					// id.
					appParamMetric.putAll(BaseDataHelper.getMetricDataForAppParam(paramIds, requestInfo, appId));
				} catch (Exception e) {
					APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting all key app params of application - "+appId, e);
				}
			}
			// Status values are looked up per monitor id in the loop below.
			HashMap <Long, Long>monitorStatusList = (HashMap<Long, Long>) InsightUtilApi.getMonitorStatus(appParamMonIds);
			int index = 0;
			// index walks appParamList in step with appParamMonIds, so the two lists must stay the
			// same length.
			for (long resId : appParamMonIds) {
				AvailabilityHealthInfo availabilityHealthInfo = new AvailabilityHealthInfo(resId, ResourceType.APPPARAM, true);
				InsightUtilApi.getMonitorCurrentStatusFromRedis(resId);
				// monitor status 5 = unmanaged, 7 = under maintenance
				boolean isUnManaged = StringUtils.getAsInteger(monitorStatusList.get(resId)) == 5;
				boolean isUnderMaintanence = StringUtils.getAsInteger(monitorStatusList.get(resId)) == 7;
				availabilityHealthInfo.setManagedState(!isUnManaged);
				availabilityHealthInfo.setMaintenance(isUnderMaintanence);
				// The Integer parameter id is turned into a Long, because a HashMap lookup with an
				// Integer would not match Long keys.
				Object[] metrics = (Object[]) appParamMetric.get(StringUtils.getAsLong(paramIdsVsResId.get(resId)));
				JSONObject metricData = new JSONObject();
				// Metric array order is Total, count, Average, Min, Max; params without metrics
				// get no data key.
				if (metrics != null) {
					metricData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.Total, metrics[0]);
					metricData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.count, metrics[1]);
					metricData.put("Average", metrics[2]);
					metricData.put("Min", metrics[3]);
					metricData.put("Max", metrics[4]);
					appParamList.get(index).put(APMInsightAPIConstants.COMMON_DATA_KEYS.data, metricData);
				}
				appParamList.get(index).put(APMInsightAPIConstants.COMMON_DATA_KEYS.availability_health_info.name(), availabilityHealthInfo.getDataAsJSON(true));
				index++;
			}
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting App Param Transaction Monitor List", e);
		}
		return appParamList;

	}

	/**
	 * To get the id and name of the app params that are not key app params
	 * @param appId - application_id
	 * @return
	 */
	public static Object getShortAppParam(Long appId) {
		List<JSONObject> paramList = new ArrayList<>();
		Map<String, String> appParamInfoMap = APMInsightDBUtil.getAllAppParametersByApp(appId, "APP_PARAMETER_INFO_MAP_ID_VS_OBJECT");
		Map keyParamIdsMap = APMInsightDBUtil.getAllKeyAppParamIdsMap(appId);
		for (String id : appParamInfoMap.keySet()) {
			try {
				String obj = appParamInfoMap.get(id);
				AppParameterInfo paramInfo = (AppParameterInfo) JSONConverter.getDataAsObject(obj, AppParameterInfo.class);
				// The match uses the String id key, so keyParamIdsMap must be keyed by the same
				// String ids for key params to be excluded.
				if (!keyParamIdsMap.containsKey(id)) {
					JSONObject json = new JSONObject();
					json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.id.name(), paramInfo.getAppParameterId());
					json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.name.name(), paramInfo.getAppParameterName());
					paramList.add(json);
				}
			} catch (Exception e) {
				APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting app param info - " + id, e);
			}
		}
		return paramList;
	}
}
