/*
 * Reads thread-profile, thread-dump and dump-analysis data, and starts on-demand profiling. Each
 * entry point builds a RequestInfo from the URI, fetches data through ThreadProfileDataHelper or
 * InsightUtilApi, and shapes the result as JSON or a map. sendProfilerRequest writes profiler
 * settings into the cache through storeStatusInCache, one entry per affected resource id, each
 * expiring after an hour. getAllThreadProfiles reads profiler status and enable time through
 * APMInsightUtil to report whether profiling is running or how long it stays disabled.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.attributes.AvailabilityState;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.ThreadProfileDataHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * ThreadProfileAPI will provide thread profile details.
 * getThreadProfileDetails(String requestURI) will return the JSONObject containing list of all threads and the profiling status.
 * This method actually create RequestInfo object and passes it to getAllThreadProfiles method.
 *
 */

public class ThreadProfileAPI extends APMInsightBaseAPI {

	public static Object getThreadProfileDetails(String requestURI) throws Exception {
		return getThreadProfileDetails(requestURI,null);
	}
	/**
	 * handleApiException's result is discarded here, so any failure returns null to the caller.
	 */
	public static Object getThreadProfileDetails(String requestURI,String jsonInput) throws Exception {

		try {
			RequestInfo rInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
			return getAllThreadProfiles(rInfo);
		}
		catch (Exception e) {
			handleApiException(e);
		}
		return null;
	}
	/**
	 * profilingInProgress defaults to false and becomes true when a profiler status is cached for
	 * the scope; that status is parsed as a Long and reported as profilingDuration. Failures are
	 * logged and answered with processErrorResponse.
	 */
	private static Object getAllThreadProfiles(RequestInfo requestInfo) {
		try {
			JSONObject responseJson = new JSONObject();
			long scopeId = requestInfo.getScopeId();
			List<List> threadList = ThreadProfileDataHelper.getAllThreadProfileDetails(scopeId, requestInfo);
			responseJson.put("threadList", threadList);
			responseJson.put("profilingInProgress", false);

			if (APMInsightUtil.getProfilerStatusFromCache(scopeId) != null) {
				responseJson.put("profilingInProgress", true);
				Long profilerDuration = Long.parseLong(APMInsightUtil.getProfilerStatusFromCache(scopeId).toString());
				responseJson.put("profilingDuration", profilerDuration);
			} else if (APMInsightUtil.getProfilerEnableTimeFromCache(scopeId) != null) {
				Long enableTime = Long.parseLong(APMInsightUtil.getProfilerEnableTimeFromCache(scopeId).toString());
				Long currentTimeInMillis = System.currentTimeMillis();
				// A future enable time yields the remaining period as text. When it has more than
				// three space-separated tokens only the first two are kept, e.g. "1 hour 20
				// minutes" becomes "1 hour".
				if (enableTime > currentTimeInMillis) {
					Long disablePeriod = enableTime - currentTimeInMillis;
					String profilerDisablePeriod = APMInsightClientUtilAPI.convertTimeStampToTimePeriod(disablePeriod).toString();
					if(profilerDisablePeriod.split(" ").length > 3) {
						String[] tempPeriod = profilerDisablePeriod.split(" ");
						profilerDisablePeriod = tempPeriod[0]+" "+tempPeriod[1];
					}
					responseJson.put("disablePeriod", profilerDisablePeriod);
				}
				else {
					// An enable time already in the past is removed, so later calls skip this
					// branch.
					APMInsightUtil.removeProfilerEnableTimeFromCache(scopeId);
				}
			}

			return responseJson;
		} 
		catch (Exception ex) {
			APMInsightLogger.getClientLogger().log(Level.WARNING, "ThreadProfileAPI : Unable to retrieve thread profile information.", ex);
			return processErrorResponse(ex);
		}
	}
	
/**
 * Same pattern as getThreadProfileDetails: errors go to handleApiException and null is returned.
 */
public static Object getThreadDump(String requestURI,String jsonInput) throws Exception {
		
		try{
			RequestInfo rInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
			return getThreadDump(rInfo);
		}
		catch(Exception e){
			handleApiException(e);
		}
		return null;
	}
	
	private static Object getThreadDump(RequestInfo requestInfo) {

        try{
			long scopeId = requestInfo.getScopeId();
			Object threadDump= ThreadProfileDataHelper.getThreadDumpDetails(scopeId, requestInfo);
			return threadDump;			   
		} catch(Exception ex){
			APMInsightLogger.getClientLogger().log(Level.WARNING, "ThreadProfileAPI : Unable to retrieve thread dump information.", ex);
			return processErrorResponse(ex);
		}
    }

	/**
	 * Acts only when the parsed input holds "duration"; without it the response carries only
	 * result true. For application scope, result starts false and turns true only if some instance
	 * qualifies. Each qualifying instance gets its own cache entry. For instance scope, the owning
	 * application also gets an entry. The scoped resource itself is stored whenever result is
	 * true, which covers every other scope.
	 */
	public static Object sendProfilerRequest(String requestURI, String jsonInput) throws Exception {
		JSONParser parser = new JSONParser();
		JSONObject response = new JSONObject();
		Boolean profilerDurationSet = Boolean.TRUE;

		try{
			RequestInfo requestInfo = constructRequestInfo(API_ACTION_URL_PATTERN, requestURI);
			JSONObject profilerParameters = (JSONObject) parser.parse(jsonInput); 
			ResourceType rType = requestInfo.getScope();
			Long resourceId = requestInfo.getScopeId();
			if(profilerParameters.containsKey("duration")) {
				Long profilerDuration = Long.parseLong(profilerParameters.get("duration").toString());
				Integer nValue = StringUtils.getAsInteger(profilerParameters.get("n_value")); 
				String reason="";
				if(profilerParameters.containsKey("reason")) {
					reason = profilerParameters.get("reason").toString();
				}

				if(rType.equals(ResourceType.APPLICATION)){
					profilerDurationSet = Boolean.FALSE;
					ApplicationInfo applicationInfo = APMInsightDBUtil.getApplicationInfo(resourceId);
					Long[] instanceList = applicationInfo.getInstanceIds();

					for(Long instanceId: instanceList){
						AvailabilityState availability = AttributeAndThresholdAPI.getAvailability(instanceId, ResourceType.INSTANCE);
						InstanceInfo iInfo = applicationInfo.getInstanceInfoById(instanceId);

						// An instance qualifies when its availability is AVAILABLE, TROUBLE or
						// CRITICAL and its agent version is at least 3.3.
						if((availability.equals(AvailabilityState.AVAILABLE) || availability.equals(AvailabilityState.TROUBLE) || availability.equals(AvailabilityState.CRITICAL)) && iInfo.getAgentVersion() >= 3.3){
							profilerDurationSet = Boolean.TRUE;
							storeStatusInCache(instanceId, profilerDuration, nValue, reason);
						}
					}
				} 

				if(rType.equals(ResourceType.INSTANCE)) {
					Long applicationId = APMInsightDBUtil.getAppIdForInsId(resourceId);
					storeStatusInCache(applicationId, profilerDuration, nValue, reason);
				}

				if(profilerDurationSet) {
					storeStatusInCache(resourceId, profilerDuration, nValue, reason);
				} else {
					// Nothing is cached for the application when no instance qualified; the
					// response carries an alert key instead.
					response.put("alertMessage", "apminsight.profiling.alert.version");
				}
				response.put("duration", profilerDuration);
			}
		}
		catch(Exception e) {
			// Parse, lookup and cache errors end here and return handleApiException's result
			// instead of the result map.
			return handleApiException(e, "ThreadProfileAPI : Unable to store profiler duration info in cache.");
		}

		response.put("result", profilerDurationSet);
		return response;
	}

	/**
	 * Stores one map under the INSID_VS_PROFILER key for the resource id. The duration is written
	 * both as duration and in_progress. enabletime is the start time plus one hour, e.g. start
	 * 1,000,000 ms gives 4,600,000. The entry then expires after 3600 seconds, matching that hour.
	 */
	private static void storeStatusInCache(Long resourceId, Long profilerDuration, Integer nValue, String profilingReason) {
		int HOUR_IN_SECS = 3600;
		Long HOUR_IN_MILLISECS = 3600000L;
		Long startTimeInMillis = System.currentTimeMillis();
		Long profilerEnableTime = startTimeInMillis + HOUR_IN_MILLISECS;
		String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", resourceId);
		Map<String, String> profilerMap=new HashMap<String, String>();
		profilerMap.put("duration",profilerDuration.toString());
		profilerMap.put("in_progress",profilerDuration.toString());
		profilerMap.put("enabletime", profilerEnableTime.toString());
		profilerMap.put("profile_start_time",startTimeInMillis.toString());
		// nValue is dereferenced here, so callers must pass a non-null value or this throws.
		profilerMap.put("n_value",nValue.toString());
		profilerMap.put("ondemand_reason", profilingReason);
		APMInsightCacheAPI.addToCache(cacheKey, profilerMap);
		APMInsightCacheAPI.setExpire(cacheKey, HOUR_IN_SECS);
	} 

	/**
	 * RequestInfo and application info are fetched outside the try, so failures there reach the
	 * caller, while failures in the loop are passed to handleApiException and the rows gathered so
	 * far are returned.
	 */
	public static JSONArray getThreadDumpList(String requestURI) throws Exception {
		RequestInfo rInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
		ApplicationInfo appInfo = APMInsightDBUtil.getApplicationInfo(rInfo.getApplicationId());
		JSONArray data = new JSONArray();
		try{
			List<Object[]> threadDumpList = ThreadProfileDataHelper.getAutomationThreadDumpList(rInfo);
			for(Object[] dumpItem: threadDumpList){
				// Arrays.asList gives a fixed-size list, so each row is copied into an ArrayList
				// before the instance name can be appended.
				List<Object> items = new ArrayList<Object>(Arrays.asList(dumpItem));
				// Column 1 of each row is read as the instance id; when the application has no
				// matching instance, the row is added without a name, so rows can differ in
				// length.
				InstanceInfo iInfo = appInfo.getInstanceInfoById(StringUtils.getAsLong(items.get(1))); 
				if(iInfo != null) {
					items.add(iInfo.getInstanceName());
				}
				data.add(items);
			}
		} catch(Exception e) {
			handleApiException(e);
		}

		return data;
	}

	public static Object getThreadDumpFile(String requestURI, Long ct) throws Exception {
		RequestInfo rInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI); 
		Map<String, String> resp = new HashMap<String, String>();
		try{
			Object[] dumpRow = ThreadProfileDataHelper.getThreadDumpFileRow(rInfo, ct);
			// Column 4 of the dump row holds the stored file path and column 2 the block id read
			// from it.
			String filepath = (String)dumpRow[4];
			String blockId = (String)dumpRow[2];
			String content = InsightUtilApi.readStoredDateFromFile(filepath, blockId, false);
			resp.put("content", content);
			// Math.min keeps the logged excerpt at up to 200 characters without failing on shorter
			// content.
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Analysing thread dump file of user: "+InsightUtilApi.getActualUserId()+ " with content"+ content.substring(0, Math.min(200, content.length())));
		} catch(Exception e) {
			handleApiException(e);
		}

		// On failure the map is returned empty, with no content key.
		return resp; 
	}

	public static JSONObject getAnalysedThreadDumpFile(String requestURI, Long ct) throws Exception {
		RequestInfo rInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI); 
		JSONObject analysedThreadDump = new JSONObject();
		try{
			/** Check if DB has analysed threaddump content **/
			Object[] dumpRow = ThreadProfileDataHelper.getThreadDumpFileRow(rInfo, ct);
			// Column 5 holds the path of an already analysed dump. When it is present the stored
			// JSON is parsed and returned; otherwise InsightUtilApi builds and stores the
			// analysis.
			if(dumpRow[5] != null) {
				String filepath = (String)dumpRow[5];
				String blockId = (String)dumpRow[2];
				String content = InsightUtilApi.readStoredDateFromFile(filepath, blockId, false);
				JSONParser parser = new JSONParser();
				analysedThreadDump = (JSONObject) parser.parse(content);
			} else {
			/** Else construct and store the analysed JSONObject **/
			analysedThreadDump = InsightUtilApi.storeAnalysedThreadDumpFile(rInfo, dumpRow);
			}
		} catch(Exception e) {
			// After handling, the error is also logged, and the JSONObject is returned as it
			// stood, which is empty if the failure came before any assignment.
			handleApiException(e);
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Analysing thread dump file of user: "+InsightUtilApi.getActualUserId()+ " with exception thrown"+ e.getMessage());
		}

		return analysedThreadDump; 
	}	
}
