/*
 * Serves the application views of the monitoring client: listings with status filtering and
 * paging, one application's detail, per-instance split-up, short lists, filtered lists, status
 * counts and bubble-chart rows. Public entry points taking a URI string build a RequestInfo with
 * constructRequestInfo and pass it to overloads that take a RequestInfo. Those overloads read from
 * APMInsightDBUtil, InsightUtilApi, the cache and the data helpers, and build maps or JSON objects
 * keyed by COMMON_DATA_KEYS names. The listing flow runs in a fixed order: user-visible ids are
 * fetched, getApplicationCountBasedOnstatus narrows that list in place to the status filter and
 * requested page, and getAllApplicationsDetails builds one row per remaining id. Most methods
 * catch their own exceptions, log them and return an empty or partial result, null, or the value
 * from handleApiException.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.client.struts.bean.AvailabilityHealthInfo;
import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationConfig;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.ServerlessApplicationInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.mo.ApmInsightAgentManagerAPI;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightAPIConstants.COMMON_DATA_KEYS;
import com.me.apminsight.client.api.APMInsightAPIConstants.RequestViewType;
import com.me.apminsight.client.api.data.helpers.APMAutoProfilerHelper;
import com.me.apminsight.client.api.data.helpers.BaseDataHelper;
import com.me.apminsight.client.api.data.helpers.BubbleChartContext;
import com.me.apminsight.client.api.data.helpers.InstanceDataHelper;
import com.me.apminsight.client.api.data.helpers.TxnDataHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * All members are static and the class holds no fields, so each call works only from its arguments
 * and the lookups it queries.
 */
public class ApplicationAPI extends APMInsightBaseAPI
{
	/**
	 * Gets the list of all applications
	 * @param requestURI
	 */	 	
	public static Object getAllApplications(String requestURI) throws Exception
	{
		try
		{
			APMInsightLogger.getClientLogger().log(Level.FINE, "request api url = " + requestURI);
			RequestInfo RequestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
			// Returns whatever the RequestInfo overload gives, which is null when the database
			// read failed, because that overload logs the exception instead of throwing it.
			return getAllApplications(RequestInfo);
		}
		catch(Exception e)
		{
			// Any failure in building the request or fetching is handed to handleApiException, and
			// its result becomes the return value.
			return handleApiException(e);
		}
	}
	
	/**
	 * Fetches all the applications and returns a Map of appId vs applicationInfo 
	 * @param requestInfo
	 * @return
	 */
	public static Map<Long, ApplicationInfo> getAllApplications(RequestInfo requestInfo)
	{
		// Stays null if getAllApplicationInfo throws, so callers of this overload must expect a
		// null map.
		Map<Long, ApplicationInfo> applicationInfoMap = null;
		try
		{
			applicationInfoMap=APMInsightDBUtil.getAllApplicationInfo();
			APMInsightLogger.getClientLogger().log(Level.INFO, "applicationInfoMap :: "+applicationInfoMap);
		}
		catch(Exception e)
		{
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching all the applications", e);
		}
		return applicationInfoMap;
	}
	
	/**
	 * Gets the list of applications with their data.
	 * @param requestURI
	 * @param status - filters the applications by their status, -1 when not given
	 * @param page - page number of the applications to get data for (50 per page), -1 when not given
	 * @param pattern
	 * @return
	 */
	public static Object getAllApplicationsData(String requestURI, Integer status, Integer page, String pattern) throws Exception
	{
		try
		{
			APMInsightLogger.getClientLogger().log(Level.FINE, "request api url = " + requestURI);
			RequestInfo RequestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
			// Serverless scope takes its own path, which does not use status, page or pattern.
			if(RequestInfo.getScope().equals(ResourceType.SERVERLESS))
			{
				return getAllServerlessApplicationsData(RequestInfo);
			}
			else
			{
				// A missing status or page becomes -1; with page -1
				// getApplicationCountBasedOnstatus keeps every matching id instead of cutting out
				// one page.
				return getAllApplicationsData(RequestInfo, status == null ? -1 : StringUtils.getAsInteger(status), page == null ? -1 : StringUtils.getAsInteger(page), pattern);	
			}
		}
		catch(Exception e)
		{
			return handleApiException(e);
		}
	}

	/**
	 * Builds the status-to-count summary for the application list: counts come from the filtered
	 * ids when a JSON filter is given and from all user-visible applications otherwise, while
	 * agent types are gathered from all user-visible ids whatever the filter.
	 */
	public static JSONObject getStatusVsMonitorsCount(String requestURI, String json) throws Exception
	{
		RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
        List<Long> allResourceIds = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.APPLICATION.getName(), null, Boolean.TRUE, Boolean.FALSE);
        List<Long> resourceIds = new ArrayList<>();

		if (!StringUtils.isEmptyString(json)) 
		{
			// The body is parsed with json-simple; a body that is not a JSON object fails the
			// cast, and the exception reaches the caller because this method has no catch.
			JSONObject inputJson = (JSONObject) new JSONParser().parse(json);
			resourceIds = getFilteredApplications(requestInfo, inputJson, null);
		} 
		else 
		{
			resourceIds = allResourceIds;
		}

		JSONObject countOfMonitorsForStatus = InsightUtilApi.getMonitorsCountForAllStatus(resourceIds);
		String queryKey = "get.all.monitors.agent.type.for.applications";
		String query = "";
		String distinctAgents = "";
		// With no visible applications the counts are returned without the agents key or the
		// process discovery counts.
		if(allResourceIds.size() == 0)
		{
			return countOfMonitorsForStatus;
		}
		// Up to 500 ids fit in a single query's CSV id list; larger lists are split into batches
		// below.
		if(allResourceIds.size() <= 500)
		{
			query = SQLQueryAPI.getSQLString(queryKey, new Object[] { StringUtils.getAsCSV(allResourceIds, false) });
			distinctAgents = SQLQueryAPI.getAsCSV(query, 1, ',', false, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
		}
		else
		{
			// Query the agent types in batches of 500 ids, the last batch takes the remaining ids
			int index = 1;
			int total = allResourceIds.size();
			int startIndex = 0;
			List<Long> sublist = new ArrayList<>();
			// Trace with 1200 ids: batches 0–500 and 500–1000 run. Then the update clause sets
			// endIndex to 1200, because 1500 exceeds 1200 while 1000 is below it, so the last
			// batch is 1000–1200. The next endIndex of 2000 fails the second test, stays at 2000
			// and ends the loop. With exactly 1000 ids only two batches run.
			for(int endIndex = 500; total >= endIndex; endIndex = (endIndex > total && endIndex - 500 < total) ? total : endIndex)
			{
				sublist = allResourceIds.subList(startIndex, total >= endIndex ? endIndex : total);
				query = SQLQueryAPI.getSQLString(queryKey, new Object[] { StringUtils.getAsCSV(sublist, false) });
				// Each batch's CSV of agent types is appended after a comma, so types from all
				// batches are joined into one string; this code does not remove duplicates across
				// batches.
				distinctAgents = distinctAgents + "," + SQLQueryAPI.getAsCSV(query, 1, ',', false, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
				index++;
				endIndex = index * 500;
				startIndex = endIndex - 500;
			}
		}
        
		String[] agents = distinctAgents.split(",");
		countOfMonitorsForStatus.put(COMMON_DATA_KEYS.agents, agents);
		
		// getOrDefault gives 0 when the counts have no total key; the cast to int needs the stored
		// total to be an Integer.
		int totalCount = (int)countOfMonitorsForStatus.getOrDefault(COMMON_DATA_KEYS.total, 0);
		// Only when no application is counted does the response say whether the actual user has
		// discovered processes, once with the Kubernetes flag false and once with it true.
		if(totalCount<=0)
		{
			countOfMonitorsForStatus.put(COMMON_DATA_KEYS.process_discovery_count, APMAutoProfilerHelper.checkIfUserHasProcessList(InsightUtilApi.getActualUserId(), false)); 
			countOfMonitorsForStatus.put(COMMON_DATA_KEYS.k8s_process_discovery_count, APMAutoProfilerHelper.checkIfUserHasProcessList(InsightUtilApi.getActualUserId(), true)); 
		}
		return countOfMonitorsForStatus;

	}

	/**
	 * Lists the serverless applications the requesting user may see, each as a map holding only
	 * the application's JSON under application_info, in the order that getServerlessApplicationIds
	 * returns.
	 */
	public static List<Map<String, Object>> getAllServerlessApplicationsData(RequestInfo requestInfo)
	{
		Map<Long, ServerlessApplicationInfo> applicationInfoMap = null;
		List<Map<String, Object>> finalAppList = new ArrayList<>();
		try
		{
			applicationInfoMap = APMInsightDBUtil.getAllServerlessApplicationInfo();
			APMInsightLogger.getClientLogger().log(Level.INFO, "applicationInfoMap :: "+applicationInfoMap);

			List<Long> userSpecificIds = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.APPLICATION.getName());
			List<Long> allAppIds = InsightUtilApi.getServerlessApplicationIds();
			Long[] time = requestInfo.getTimePair();
			
			for(long appId : allAppIds)
			{
				// appInfo is looked up before the visibility check; if a visible id has no entry
				// in the map, getDataAsJSON throws, and the catch ends the whole loop and returns
				// the rows built so far.
				ServerlessApplicationInfo appInfo = applicationInfoMap.get(appId);
				if(userSpecificIds.contains(appId))
				{
					Map<String, Object> applicationData = new HashMap<String, Object>();

					applicationData.put(COMMON_DATA_KEYS.application_info.name(), appInfo.getDataAsJSON(true));
					finalAppList.add(applicationData);
				}
			}
		}
		catch(Exception e)
		{
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching all the applications", e);
		}

		return finalAppList;
	}

	/**
	 * Returns the detail rows for one page of user-visible applications matching pattern and
	 * status, or an empty list when nothing matches or a step throws.
	 */
	public static List<Map<String, Object>> getAllApplicationsData(RequestInfo requestInfo, int status, int page_no, String pattern)
	{
		try
		{
			List<Long> resourceIds=APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.APPLICATION.getName(), pattern, Boolean.TRUE, Boolean.FALSE);
			// This call rewrites resourceIds in place to the status-filtered page and returns the
			// number of matches before paging, which each row then carries as count.
			int totalCount=getApplicationCountBasedOnstatus(resourceIds, status, page_no);

			// This is checked after paging, so a page with no ids, such as one past the end, gives
			// an empty list.
			if(resourceIds!=null && !resourceIds.isEmpty())
			{
				return getAllApplicationsDetails(requestInfo, resourceIds, status, totalCount);					
			}
		}
		catch(Exception e)
		{
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching all the applications", e);
		}

		return new ArrayList<Map<String, Object>>();
	}

	/**
	 * Filters resourceIds by status, replaces the list's contents with one 50-item page of the
	 * result, and returns the filtered total. The list is cleared and refilled, so it must be
	 * mutable. Example: 120 matching ids with page 3 gives endIndex 150 and startIndex 100, keeps
	 * positions 100 to 119, and returns 120. A page of 0 or below keeps all matches.
	 */
	public static int getApplicationCountBasedOnstatus(List<Long> resourceIds, int status, int pageno) throws Exception
	{
		List<Long> userSpecificIds=new ArrayList<Long>();
		int totalCount = 0;

		try
		{
			userSpecificIds= InsightUtilApi.getResourceIdsForStatus(status, resourceIds);

			// Cleared only after the status lookup succeeds, so a failure there leaves the
			// caller's list unchanged.
			resourceIds.clear();

			totalCount = userSpecificIds.size();
			if(pageno>0 && totalCount !=0)
			{
				int endIndex = pageno * 50;
				int startIndex = endIndex - 50;

				// Math.min trims the last page. A page whose start lies past totalCount makes
				// subList throw; the catch logs it, the list stays empty and the full count is
				// still returned.
				resourceIds.addAll(userSpecificIds.subList(startIndex, Math.min(totalCount, endIndex)));
			}
			else
			{
				resourceIds.addAll(userSpecificIds);
			}
		}
		catch(Exception e)
		{
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while processing applicationIds to get sorted based on status", e);
		}

		return totalCount;
	}
	
	/**
	 * Get an application specific data
	 * @param requestURI
	 * @return
	 */
	public static Object getApplicationData(String requestURI) throws Exception
	{
		try
		{
			RequestInfo RequestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
			return getApplicationData(RequestInfo, true, null);
		}
		catch(Exception e)
		{
			return handleApiException(e);
		}
	}
	
	/**
	 * Get ana application specific data with the given jsonInput
	 * @param requestURI
	 * @param txnType
	 * @param jsonInput
	 * @return
	 */
	public static Object getApplicationData(String requestURI,String txnType, String jsonInput) throws Exception
	{
		try
		{
			// jsonInput goes to constructRequestInfo together with the URI, and txnType is passed
			// on to the apdex and response-time lookup.
			RequestInfo RequestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
			return getApplicationData(RequestInfo, true, txnType);
		}
		catch(Exception e)
		{
			return handleApiException(e);
		}
	}
	
	/**
	 * Returns the same detail map, but application info and health are objects rather than JSON;
	 * an error is logged and gives null instead of an error response.
	 */
	public static Object getApplicationDataAsObject(String requestURI)
	{
		try
		{
			RequestInfo RequestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
			return getApplicationData(RequestInfo, false, null);
		}
		catch(Exception e)
		{
			logApiError(e);
			return null;
		}
	}
	
	public static Object getApplicationData(RequestInfo requestInfo, boolean asJSON, String txnType) throws Exception
	{
		ApplicationInfo appInfo = null;
		// If getApplicationInfo gives null, the overload that builds the map returns null.
		appInfo = getApplicationInfo(requestInfo);
		return getApplicationData(requestInfo, appInfo, asJSON, txnType);
	}
	
	public static Object getApplicationData(RequestInfo requestInfo, ApplicationInfo appInfo)
	{
		return getApplicationData(requestInfo, appInfo, true, null);
	}

	/**
	 * Builds one application's detail map. The all-traces state is checked first. Then one of
	 * three things is returned: only the top band, the per-instance split-up, or the full map. The
	 * full map holds application info, instance counts, health, config, tags, apdex and response
	 * time, the TLS warning, the background flag and request attributes. appIdVstags may carry
	 * tags fetched in advance; when it lacks this application, tags are fetched here.
	 */
	private static Object getApplicationData(RequestInfo requestInfo, ApplicationInfo appInfo, boolean asJSON, Map<Long, List<String>> appIdVstags, String txnType)
	{
		if(appInfo == null || requestInfo == null)
		{
			return null;
		}
		AgentConfigInfo agentConfig = APMInsightDBUtil.getAgentConfigForApplicationId(appInfo.getApplicationId());
		JSONObject alltracesAlert = isAllTracesEnabled(appInfo, requestInfo,agentConfig);
		// When all traces is on and the URL is not an info page, only the top band from
		// getApplicationTopBandData is returned and the rest is skipped. With no agent config,
		// alltracesAlert is empty, the get returns null and this branch is not taken.
		if(Boolean.TRUE.equals(alltracesAlert.get(COMMON_DATA_KEYS.isAllTracesEnabled.name())) && !requestInfo.getRequestUrl().contains(COMMON_DATA_KEYS.info.name())) // only the top band data is returned when all traces is enabled
		{
			return getApplicationTopBandData(requestInfo,  agentConfig);
		}
		
		// The partition context for WT_APDEX_DATA of this application is set on requestInfo before
		// either helper below receives it.
		PartitionContext context = new PartitionContext(appInfo.getApplicationId());
		context.setDataTableType(APMDataTableType.WT_APDEX_DATA);
		requestInfo.setPartitionContext(context);
		// A split-up view returns the per-instance data in place of the application map.
		if(RequestViewType.splitup.name().equalsIgnoreCase(requestInfo.getViewType()))
		{
			return InstanceDataHelper.getAllInstancesData(appInfo, requestInfo);
		}
		Map<String, Object> applicationData=new HashMap<>();
		ApplicationConfig appConfig = InsightUtilApi.getAppConfig(appInfo.getApplicationId());
		// RUM injection counts as allowed when there is no config or the config's flag is null;
		// only an explicit false skips the RUM mapping.
		boolean rumInjectionAllowed=appConfig!=null && appConfig.isRumInjectionEnabled()!=null ? appConfig.isRumInjectionEnabled():true;
		if(rumInjectionAllowed)
		{
			// Set before the application info is serialized on the next step, so the mapped RUM
			// application is already on appInfo at that point.
			appInfo.setRumInfo(InsightUtilApi.getMappedRUMApplication(appInfo.getApplicationId(), true, true));
		}
		applicationData.put(COMMON_DATA_KEYS.application_info.name(), asJSON ? appInfo.getDataAsJSON(true) : appInfo);
		Map<Long, Integer[]> appVsInsCount = InsightUtilApi.getInstanceCountByStateFromAppIds(Arrays.asList(appInfo.getApplicationId()));
		Integer[] insCountByState = appVsInsCount.get(appInfo.getApplicationId());
		// Counts are added only in JSON mode, where application_info is a JSONObject; index 0 is
		// stored as the managed count and index 1 as the unmanaged count, and values below 1
		// become 0.
		if(asJSON)
		{
			((JSONObject)applicationData.get(COMMON_DATA_KEYS.application_info.name())).put(COMMON_DATA_KEYS.managed_instance_count, insCountByState[0] > 0 ? insCountByState[0] : 0);
			((JSONObject)applicationData.get(COMMON_DATA_KEYS.application_info.name())).put(COMMON_DATA_KEYS.unmanaged_instance_count, insCountByState[1] > 0 ? insCountByState[1] : 0);
		}
		AvailabilityHealthInfo availabilityHealthInfo=new AvailabilityHealthInfo(appInfo.getApplicationId(), ResourceType.APPLICATION);
		applicationData.put(COMMON_DATA_KEYS.availability_health_info.name(), asJSON ? availabilityHealthInfo.getDataAsJSON(true) : availabilityHealthInfo);
		// A missing config still yields a JSON object, so is_cloud_app is present in this map in
		// every case.
		JSONObject appConfigJSON = appConfig!=null ? appConfig.getAsJSON() : new JSONObject();
		appConfigJSON.put(COMMON_DATA_KEYS.is_cloud_app.name(), InsightUtilApi.isCloudApp(appInfo.getApplicationId()));
		applicationData.put(COMMON_DATA_KEYS.app_config.name(), appConfigJSON);
		// Tags passed in advance are used only when they include this application; otherwise they
		// are fetched for this one id.
		if(appIdVstags==null || !appIdVstags.containsKey(appInfo.getApplicationId())) {
		appIdVstags = APMInsightClientUtilAPI.getTagsEntries(appInfo.getApplicationId());
		}
		// An empty tag map stores an empty array; a map with entries but none for this id makes
		// get return null, which is stored as is.
		applicationData.put(COMMON_DATA_KEYS.tags.name(), (appIdVstags != null && appIdVstags.size()>0) ? appIdVstags.get(appInfo.getApplicationId()) : new Object[0]);
		if(!requestInfo.getRequestUrl().contains(COMMON_DATA_KEYS.info.name())) {			//To exclude apdex and rt values for application info page
			Map<String, Object> apdexandRTValues = BaseDataHelper.getApdexAndRTvalues(appInfo.getApplicationId(), requestInfo, asJSON, txnType);
			applicationData.putAll(apdexandRTValues);
		}
		// The cache entry is read through getCacheKeyWithUserId; its values hold application ids
		// as strings, and the warning is shown when this application's id is among them.
		Map<String, String> tlsInstanceIdMap = (Map)APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_TLS_VERSION_WARNING_MONITOR_IDS"));
		applicationData.put(COMMON_DATA_KEYS.show_tls_warning.name(), tlsInstanceIdMap!=null && tlsInstanceIdMap.containsValue(String.valueOf(appInfo.getApplicationId())) ? true : false);
		
		applicationData.put(COMMON_DATA_KEYS.is_background.name(), TxnDataHelper.isBackGroundApplication(requestInfo, appInfo.getApplicationId(), false));
		boolean isDataArchivingEnabled = InsightUtilApi.isDataArchivingEnabled();
		// is_data_archiving_enabled is added only when true, so consumers see no key at all
		// otherwise.
		if(isDataArchivingEnabled)
		{
			applicationData.put(COMMON_DATA_KEYS.is_data_archiving_enabled.name(), isDataArchivingEnabled);
		}
		// Without an agent config, the instance port is shown by default.
		applicationData.put(COMMON_DATA_KEYS.show_instance_port_number.name(), agentConfig != null ? agentConfig.isShowInstancePortNumber() : true);
		applicationData.put(COMMON_DATA_KEYS.isAllTracesEnabled.name(), alltracesAlert.get(COMMON_DATA_KEYS.isAllTracesEnabled.name()));

		// Attributes are looked up for the actual user and mapped to their filter form; an empty
		// list is still stored, so the key is present either way.
		List<APMRequestAttribute> requestAttributes = InsightUtilApi.getRequestAttributesForApplication(appInfo.getApplicationId(), InsightUtilApi.getActualUserId());
		if(!requestAttributes.isEmpty())
		{
			applicationData.put(COMMON_DATA_KEYS.request_attributes.name(), requestAttributes.stream().map(APMRequestAttribute::getAttributeForFilter).collect(Collectors.toList()));
		}
		else
		{
			applicationData.put(COMMON_DATA_KEYS.request_attributes.name(),Collections.emptyList());
		}

		return applicationData;
	}

	/**
	 * Decides whether capture of all traces can be offered and builds an alert for instances whose
	 * agents are too old. It returns an empty object when agentConfig is null; otherwise it holds
	 * message, instances_details, isAllTracesEnabled and isRootTrackerEnabled. Java agents below
	 * 7.1, .NET below 6.9 and PHP below 4.0 count as too old. Example: three Java instances with
	 * one at 7.0 give insCount 1, the "1 instance" message and one [name, id, "ins"] entry, and
	 * the flag keeps its configured value.
	 */
	public static JSONObject isAllTracesEnabled(ApplicationInfo appInfo, RequestInfo requestInfo, AgentConfigInfo agentConfig)
	{
		JSONObject obj = new JSONObject();
		if (agentConfig != null) 
		{
			JSONObject agentSpecificInfo = agentConfig.getAgentSpecificInfo().getConfigDetails();
			List<Long> insIds = appInfo.getInstanceIdsAsList();
			String message = "";
			List<Object> insName = new ArrayList<Object>();
			Boolean isAllTracesEnabled = StringUtils.getAsBoolean(agentSpecificInfo.get("capture.all.traces"));
			Boolean isLowerAgentVersion = Boolean.FALSE;
			Boolean allowedApp = Boolean.FALSE;
			int insCount = 0;
			for(long id : insIds)
			{
				List<Object> eachinsName = new ArrayList<Object>();
				InstanceInfo insInfo = appInfo.getInstanceInfoById(id);
				// allowedApp is overwritten for each instance, so after the loop it reflects the
				// last instance only; with no instances it stays false.
				allowedApp = insInfo.getiType().isJava() || insInfo.getiType().isDotnet() || insInfo.getiType().isPhp();
				if((insInfo.getiType().isJava() && insInfo.getAgentVersion()<7.1F) || (insInfo.getiType().isDotnet() && insInfo.getAgentVersion()<6.9F) ||(insInfo.getiType().isPhp() && insInfo.getAgentVersion()<4.0F))
				{
					isLowerAgentVersion = Boolean.TRUE;
					insCount=insCount+1;
					eachinsName.add(insInfo.getInstanceName());
					eachinsName.add(id);
					eachinsName.add("ins");
					insName.add(eachinsName);
				}
			}
			// When every instance is too old, the "all instances" wording is used; a smaller
			// number puts the count in the message, singular for one.
			if(isLowerAgentVersion && insCount==insIds.size()) {
				message = I18NHandlerApi.getString("apminsight.message.alert.alltraces.application.level", new Object[] { "all instances" });
			}
			else if (isLowerAgentVersion) {
				message = I18NHandlerApi.getString("apminsight.message.alert.alltraces.application.level", new Object[] { insCount == 1 ? insCount + " instance" : insCount + " instances" });
			}
			// The flag is forced false when the last instance's type is not Java, .NET or PHP, or
			// when all instances are too old and the type is allowed. So with all three Java
			// instances below 7.1, the result is false even when capture.all.traces is set.
			if( (isAllTracesEnabled && insCount==insIds.size() && allowedApp) || !allowedApp ) //If all traces config is enabled, then need to disable it in the UI
			{
				isAllTracesEnabled=Boolean.FALSE;
			}
			obj.put(COMMON_DATA_KEYS.message.name(), message);
			obj.put(COMMON_DATA_KEYS.instances_details.name(), insName);
			obj.put(COMMON_DATA_KEYS.isAllTracesEnabled.name(), isAllTracesEnabled);
			obj.put(COMMON_DATA_KEYS.isRootTrackerEnabled.name(), StringUtils.getAsBoolean(agentSpecificInfo.get("capture.root.trackers")));
		}
		return obj;
	}

	public static Object getApplicationData(RequestInfo requestInfo, ApplicationInfo appInfo, boolean asJSON, String txnType)
	{
		// Passes null for the tags, so the map-building overload fetches tags for this application
		// itself.
		return getApplicationData(requestInfo, appInfo, asJSON, null, txnType);
	}
	
	/**
	 * Gets the request, error, apdex and response time for every instance of an application
	 * @param requestURI
	 * @return
	 */
	public static Object getInstanceWiseSplitUp(String requestURI) throws Exception
	{
		return getInstanceWiseSplitUp(requestURI, null);
	}
	
	/**
	 * Gets the request, error, apdex and response time for every instance of an application with the given jsonInput
	 * @param requestURI
	 * @param jsonInput
	 * @return
	 */
	public static Object getInstanceWiseSplitUp(String requestURI, String jsonInput) throws Exception
	{
		try
		{
			return getInstanceWiseSplitUp(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput));
		}
		catch(Exception e)
		{
			return handleApiException(e);
		}
	}
	
	/**
	 * Resolves the application and returns its per-instance data; on any failure the exception
	 * goes to processErrorResponse and null is returned.
	 */
	public static Object getInstanceWiseSplitUp(RequestInfo requestInfo)
	{
		ApplicationInfo appInfo = null;
		try
		{
			appInfo = getApplicationInfo(requestInfo);
			return InstanceDataHelper.getAllInstancesData(appInfo, requestInfo);
		}
		catch(Exception e)
		{
			processErrorResponse(e);
			return null;
		}
	}
	
	/**
	 * Gets the basic information of all applications registed to APM Insight.
	 * @param requestURI
	 * @return
	 */
	public static Object getApplicationListShort(String requestURI) throws Exception
	{
		try
		{
			// Uses the short URL pattern; getApplicationList returns id, name, agent type, key
			// transaction profile and all-traces flag for each non-serverless application.
			return getApplicationList(constructRequestInfo(API_SHORT_URL_PATTERN, requestURI));
		}
		catch(Exception e)
		{
			return handleApiException(e);
		}
	}
	
	/**
	 * Gets the basic information of all applications registed to APM Insight along with their instances
	 * @param url
	 * @return
	 * @throws Exception
	 */
	public static Object getApplicationAndInstanceListShort(String url) throws Exception
	{
		// Maps each visible application id to a plain map of name, id string, instance list,
		// suspended count, host and instance counts and the port-display flag. Ids that fail are
		// logged and left out, so the result can hold fewer entries than resourceIds.
		Map<Long, HashMap> applicationMap=new HashMap<>();
		try
		{
			List<Long> resourceIds=APMInsightClientUtilAPI.getUserSpecficResouces(constructRequestInfo(API_SHORT_URL_PATTERN, url), ResourceType.APPLICATION.getName(), null, Boolean.TRUE, Boolean.FALSE);
			Map<Long,ApplicationInfo> appMap=APMInsightDBUtil.getAllApplicationInfo(resourceIds);
			Map<Long,Integer[]> instanceMap=InsightUtilApi.getInstanceCountByStateFromAppIds(resourceIds);
			for(Long appId: resourceIds)
			{
				try
				{
					HashMap props=new HashMap();
					if(!appMap.containsKey(appId))
					{
						// Only logged here; the appMap.get calls below then throw for this id, and
						// the inner catch drops it.
						APMInsightLogger.getClientLogger().log(Level.SEVERE, "App Id "+appId+" not present in App info map ("+appMap.size()+" len) for customer "+InsightUtilApi.getActualUserId());
					}
					props.put("application_name", appMap.get(appId).getApplicationName());
					props.put("application_id", appId+"");
					props.put("instances", getInstanceData(appMap.get(appId).getInstances()));
					// Index 1 of the state counts, stored as the unmanaged count elsewhere in this
					// class, is reported here as suspended.
					props.put("suspended", instanceMap.get(appId)[1]);
					props.put("host_count", appMap.get(appId).getHostCount() );
					props.put("instance_count", appMap.get(appId).getInstanceCount());
					AgentConfigInfo agentConfigInfo=APMInsightDBUtil.getAgentConfigForApplicationId(appId);
					// Without an agent config, the port is shown by default and the entry is still
					// stored before going on to the next id.
					if(agentConfigInfo==null)
					{
						APMInsightLogger.getClientLogger().log(Level.SEVERE, "Agent config info for app id" + appId + " not present for customer " + InsightUtilApi.getActualUserId());
						props.put("show_instance_port_number", true);
						applicationMap.put(appId, props);
						continue;
					}
					props.put("show_instance_port_number", agentConfigInfo.isShowInstancePortNumber());					
					applicationMap.put(appId, props);
				}
				catch(Exception e)
				{
					APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while filtering APM applications monId:" + appId, e);
				}
			}
		}
		catch(Exception e)
		{
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while filtering APM applications", e);
		}
		return applicationMap;
	}

	/**
	 * Returns InstanceData Information as a map
	 * @param isntances
	 * @return
	 */
	private static ArrayList<HashMap> getInstanceData(InstanceInfo[] isntances)
	{
		// Builds one map per instance in array order, with instance and application ids written as
		// strings.
		ArrayList<HashMap> props=new ArrayList();
		for(InstanceInfo instance: isntances)
		{
			HashMap instanceProps=new HashMap();
			instanceProps.put("instanceId",instance.getInstanceId()+"");
			instanceProps.put("host", instance.getHost());
			instanceProps.put("port", instance.getPort());
			instanceProps.put("instanceName", instance.getInstanceName());
			instanceProps.put("applicationName", instance.getApplicationName());
			instanceProps.put("applicationId", instance.getApplicationId()+"");
			props.add(instanceProps);
		}
		return props;
	}
	
	/**
	 * Gets the basic information of all applications registed to APM Insight.
	 * @return
	 */
	public static List<JSONObject> getApplicationList(RequestInfo requestInfo) throws Exception {
		// Lists each user-visible non-serverless application as an application_info object. Ids
		// are fetched with a null request, and requestInfo only reaches isAllTracesEnabled.
		// agent_type comes from the first instance and is left out when there are none.
		// key_txn_config_id is added only when a profile is associated. An exception stops the
		// loop and returns the rows built so far.
		List<JSONObject> applicationsList = new ArrayList<>();
		try{
			List<Long> userSpecificIds = APMInsightClientUtilAPI.getUserSpecficResouces(null, ResourceType.APPLICATION.getName());
			Map<Long,ApplicationInfo> applicationInfoMap=APMInsightDBUtil.getAllApplicationInfo();
			List<Long> serverlessIds = InsightUtilApi.getServerlessApplicationIds();
			HashMap<Long, Long> appIdvsProfId = ApmInsightAgentManagerAPI.getAssociatedAPMKeyTxnConfigProfileIdForApplication(userSpecificIds);
			for(long appId : userSpecificIds){
				if(!serverlessIds.contains(appId))
				{
					JSONObject appJson = new JSONObject();
					appJson.put(COMMON_DATA_KEYS.id.name(), appId);
					appJson.put(COMMON_DATA_KEYS.name.name(), applicationInfoMap.get(appId).getApplicationName());
					if(applicationInfoMap.get(appId).getInstances().length > 0)
					{
						appJson.put(COMMON_DATA_KEYS.agent_type.name(), applicationInfoMap.get(appId).getInstances()[0].getiType().name());
					}
					if(appIdvsProfId.containsKey(appId))
					{
						appJson.put(COMMON_DATA_KEYS.key_txn_config_id.name(), appIdvsProfId.get(appId));
					}
					AgentConfigInfo agentConfig = APMInsightDBUtil.getAgentConfigForApplicationId(appId);
					JSONObject alltracesAlert = isAllTracesEnabled(applicationInfoMap.get(appId), requestInfo,agentConfig);
					// Only a true value is stored as TRUE and anything else as FALSE, so every
					// entry carries the key.
					if(StringUtils.getAsBoolean(alltracesAlert.get(COMMON_DATA_KEYS.isAllTracesEnabled.name()))){
						appJson.put(COMMON_DATA_KEYS.isAllTracesEnabled.name(), Boolean.TRUE);
					}
					else{
						appJson.put(COMMON_DATA_KEYS.isAllTracesEnabled.name(), Boolean.FALSE);
					}
					JSONObject json = new JSONObject();
					json.put(COMMON_DATA_KEYS.application_info.name(), appJson);
					applicationsList.add(json);
				}
			}
		}catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while getting APM applications", e);
		}
		return applicationsList;
	}

	/**
	 * Get  applications list with their data based on the json input provided
	 * @param requestURI
	 * @param json
	 * @param status
	 * @param page
	 * @param pattern
	 * @return Object
	 */
	public static Object getFilteredApplications(String requestURI, String json, Integer status, Integer page, String pattern) throws Exception
	{
		// Parses the filter JSON and returns detail rows the same way getAllApplicationsData does.
		// If ids starts with -1, the filter is skipped and every user-visible application matching
		// pattern is used; otherwise the ids are narrowed by selection_type. Errors in parsing or
		// lookups go to handleApiException, and a null status or page means -1.
		List<Map<String, Object>> applicationsList=new ArrayList<>();
		RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
		try
		{
			JSONObject inputJson = (JSONObject) new JSONParser().parse(json);
			List<Long> userSpecificIds=new ArrayList<>();
			// json-simple parses whole numbers as Long, which the cast depends on; only the first
			// element of ids is compared with -1.
			if(inputJson.containsKey("ids") && ((JSONArray)inputJson.get("ids")).size()>0 && ((Long)((JSONArray)inputJson.get("ids")).get(0)) == -1)
			{
				userSpecificIds = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.APPLICATION.getName(), pattern, Boolean.TRUE, Boolean.FALSE);
			}
			else
			{
				userSpecificIds=getFilteredApplications(constructRequestInfo(API_VIEW_URL_PATTERN, requestURI), inputJson, pattern);
			}
			// The full application map is read only to return early when no application exists at
			// all.
			Map<Long,ApplicationInfo> appInfoMap=APMInsightDBUtil.getAllApplicationInfo();
			int index=0;
			if(appInfoMap.isEmpty())
			{
				return applicationsList;
			}

			// As in getAllApplicationsData, userSpecificIds is narrowed in place to the requested
			// page, and the count from before paging is kept for the rows.
			int totalCount=getApplicationCountBasedOnstatus(userSpecificIds, status == null ? -1 : status, page == null ? -1 : page);

			if(userSpecificIds!=null && !userSpecificIds.isEmpty())
			{
				return getAllApplicationsDetails(requestInfo, userSpecificIds, status == null ? -1 : status, totalCount);	
			}
		}
		catch(Exception e)
		{
			return handleApiException(e);
		}
		return applicationsList;
	}

	/**
	 * Get filtered applications Ids based on the json input provided
	 * @param requestInfo
	 * @param jsonInput
	 * @param pattern
	 * @return
	 */
	public static List<Long> getFilteredApplications(RequestInfo requestInfo,JSONObject jsonInput,String pattern)
	{
		// Returns the user-visible non-serverless ids matching pattern, narrowed by
		// selection_type: 1 keeps ids with the given tags, 2 keeps ids in the given monitor
		// groups, and 3 keeps ids whose agent types are listed in agent_type. An absent or other
		// selection_type returns the list unfiltered, and on an exception the list built so far is
		// returned.
		List<Long> userSpecificIds = new ArrayList<>();
		try
		{			
			userSpecificIds.addAll(APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.APPLICATION.getName(), pattern, Boolean.TRUE, Boolean.FALSE));
			// Serverless ids are removed before any filter runs.
			userSpecificIds.removeAll(InsightUtilApi.getServerlessApplicationIds());
			if(jsonInput.containsKey("selection_type"))
			{
				// 1 - tags, 2 - monitor groups, 3 - agent types
				int filterType = StringUtils.getAsInteger(jsonInput.get("selection_type"));
				JSONArray ids = (JSONArray)jsonInput.get("ids");
				if(filterType== 1)
				{
					userSpecificIds=APMInsightClientUtilAPI.filterResourcesByAssociatedTags(userSpecificIds,ids);
				}
				else if(filterType==2)
				{
					userSpecificIds=APMInsightClientUtilAPI.filterResourcesByAssociatedGroups(userSpecificIds,ids);
				}
				else if(filterType==3)
				{
					JSONArray agents = (JSONArray)jsonInput.get("agent_type");
					userSpecificIds=APMInsightClientUtilAPI.filterResourcesByAgents(ResourceType.APPLICATION.getName(),userSpecificIds,agents);
				}
			}
		}
		catch(Exception e)
		{
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while filtering APM applications", e);
		}
		return userSpecificIds;
	}

	/**
	 * Get  applications list with their data based on the application ids provided
	 * @param requestInfo
	 * @param resourceIds
	 * @param status
	 * @param count
	 * @return list of application details.
	 */
	public static List<Map<String, Object>> getAllApplicationsDetails(RequestInfo requestInfo, List<Long> resourceIds, int status,int count){
		// Builds one detail row per id in resourceIds, in that order, after doing each lookup once
		// for the whole list before the loop. count is copied into every row; callers here pass
		// the status-filtered total from before paging. A failure for one id is logged and that
		// row is skipped, and an empty application map gives no rows.
		List<Map<String, Object>> applicationsList = new ArrayList<Map<String, Object>>();

		if(resourceIds!=null && !resourceIds.isEmpty())
		{
			Map<Long, List<String>> appIdVsTags = APMInsightClientUtilAPI.getTagsEntries(resourceIds.toArray(new Long[resourceIds.size()]));
			HashMap<Long, Long> monitorStatusList = InsightUtilApi.getMonitorStatus(resourceIds);
			Map<Long,ApplicationInfo> applicationInfoMap=APMInsightDBUtil.getAllApplicationInfo(resourceIds);
			
			if(applicationInfoMap.isEmpty())
			{
				APMInsightLogger.getClientLogger().log(Level.INFO, "No APM Insight application present.");
				return applicationsList;	
			}

			APMInsightLogger.getClientLogger().log(Level.INFO, "applicationInfoMap :: "+applicationInfoMap);
			boolean isDataArchivingEnabled = InsightUtilApi.isDataArchivingEnabled();
			Map<String, String> tlsInstanceIdMap = (Map)APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_TLS_VERSION_WARNING_MONITOR_IDS"));
			Long[] time = requestInfo.getTimePair();
			Map<Long, ApplicationConfig> appConfigs=InsightUtilApi.getAppConfigs(resourceIds);
			List<ApplicationInfo> applicationInfos = new ArrayList<>(applicationInfoMap.values());
			Map<Long,Map<String,Object>> apdex_rt_values=new HashMap<>();
			Map<Long, Integer[]> appVsInsCount = InsightUtilApi.getInstanceCountByStateFromAppIds(resourceIds);
			Map<Long, String[]> availabilityStatus = AttributeAndThresholdAPI.getAvailabilityAndReason(resourceIds);
			Map<Long, Integer> vulnerableJarCountByAppId = APMInsightDBUtil.getVulnerableJarsCount(resourceIds);
			HashMap<Long,Long> appID_vs_agentLastCommTime=APMInsightDBUtil.getAgentLastCommunicatedTime(resourceIds);
			// Info-page URLs leave out apdex and response time for all rows together.
			boolean includeApdexRT=!requestInfo.getRequestUrl().contains(COMMON_DATA_KEYS.info.name());	//To exclude apdex and rt values for application info page
			if(includeApdexRT){
				// With app logs enabled, one call covers all ids; otherwise partition tables are
				// resolved once and then reused for each group below.
				if(InsightUtilApi.isAppLogsEnabled())
				{
						apdex_rt_values.putAll(BaseDataHelper.getApdexAndRTFromApplogs(requestInfo, resourceIds));
				}
				else
				{
					List<PartitionContext> partContexts=BaseDataHelper.getAllPartitionContexts(requestInfo, resourceIds, time);
					Map<Long,List<String>> allPartitionInfo=DefaultPartitionHandler.getPartitionTablesForAllApps(resourceIds, partContexts, time[0], time[1]);
					// Apdex and response time are fetched in groups of 20 applications; for
					// example, 45 applications give the groups 0–20, 20–40 and 40–45.
					for(int i=0;i<applicationInfos.size();i+=20)
					{
						List<ApplicationInfo> eachAppInfos=applicationInfos.subList(i, Math.min(applicationInfos.size(), i+20));
						apdex_rt_values.putAll(BaseDataHelper.getApdexAndRtValuesByApplicationIds(eachAppInfos, requestInfo, true, allPartitionInfo));
					}
				}
			
			}
			for(long appId : resourceIds)
			{

				try
				{
					// appInfo is null for an id missing from the map; getDataAsJSON then throws,
					// and the catch skips that id.
					ApplicationInfo appInfo=applicationInfoMap.get(appId);
					Map<String, Object> applicationData=new HashMap<String, Object>();
					JSONObject applicationInfo = appInfo.getDataAsJSON(true);

					// vulnerable_jars_count is added only when the count is above zero.
					if(vulnerableJarCountByAppId.containsKey(appId))
					{
						int vulnerableJars = vulnerableJarCountByAppId.get(appId);
						if(vulnerableJars > 0)
						{
							applicationInfo.put("vulnerable_jars_count", vulnerableJars);
						}
					}

					Integer[] insCountByState = appVsInsCount.get(appId);
					applicationInfo.put(COMMON_DATA_KEYS.managed_instance_count, insCountByState[0] > 0 ? insCountByState[0] : 0);
					applicationInfo.put(COMMON_DATA_KEYS.unmanaged_instance_count, insCountByState[1] > 0 ? insCountByState[1] : 0);
					applicationData.put(COMMON_DATA_KEYS.application_info.name(), applicationInfo);
					AvailabilityHealthInfo availabilityHealthInfo=new AvailabilityHealthInfo(appInfo.getApplicationId(), ResourceType.APPLICATION,true);
					// Monitor status 5 is treated as unmanaged and 7 as under maintenance; the
					// same rule is applied in getAvailabilityHealthInfo.
					boolean isUnManaged=StringUtils.getAsInteger(monitorStatusList.get(appId))==5;
					availabilityHealthInfo.setManagedState(!isUnManaged);
					boolean isUnderMaintanence=StringUtils.getAsInteger(monitorStatusList.get(appId))==7;
					availabilityHealthInfo.setMaintenance(isUnderMaintanence);
					applicationData.put(COMMON_DATA_KEYS.availability_health_info.name(),  availabilityHealthInfo.getDataAsJSON(true));
					JSONObject appConfigJSON=appConfigs.get(appId)!=null ? appConfigs.get(appId).getAsJSON() : new JSONObject();
					appConfigJSON.put(COMMON_DATA_KEYS.is_cloud_app.name(), appInfo.isCloudApp());
					applicationData.put(COMMON_DATA_KEYS.app_config.name(), appConfigJSON);
					if(includeApdexRT){
						// HashMap.putAll throws on a null map, so an id with no apdex entry goes
						// to the catch and its row is skipped.
						applicationData.putAll(apdex_rt_values.get(appInfo.getApplicationId()));
					}
					// An empty tag map stores an empty array; otherwise the id's entry is stored,
					// which is null when the id has no tags.
					applicationData.put(COMMON_DATA_KEYS.tags.name(), (appIdVsTags != null && appIdVsTags.size()>0) ? appIdVsTags.get(appInfo.getApplicationId()) : new Object[0]);
					applicationData.put(COMMON_DATA_KEYS.show_tls_warning.name(), tlsInstanceIdMap!=null && tlsInstanceIdMap.containsValue(String.valueOf(appInfo.getApplicationId())) ? true : false);
					if(isDataArchivingEnabled)
					{
						applicationData.put(COMMON_DATA_KEYS.is_data_archiving_enabled.name(), isDataArchivingEnabled);
					}
					AgentConfigInfo agentConfig = APMInsightDBUtil.getAgentConfigForApplicationId(appId);
					applicationData.put(COMMON_DATA_KEYS.show_instance_port_number.name(), agentConfig != null ? agentConfig.isShowInstancePortNumber() : true);
					applicationData.put(COMMON_DATA_KEYS.count.name(), count);
					applicationsList.add(applicationData);
				}
				catch(Exception ex)
				{
					APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception in fetching the application info for - " + appId, ex);
				}
			}
		}
		return applicationsList;
	}

	/**
	 * Get  applications list with full details based on the filters provided(tags/groups/agent types chosen for filter by user)
	 * @param requestURI
	 * @param sort
	 * @param limit
	 * @param tagIds
	 * @param monitorGroupIds
	 * @param query
	 * @param agentTypes
	 * @return list of Application Details with data for bubble chart diplay.
	 */
	public static Object getApplicationDataForBubbleChart(String requestURI, String sort, String limit, String tagIds, String monitorGroupIds, String query, String agentTypes) throws Exception {
		// Passes the request, filters, sort and limit to BubbleChartContext.executeBubbleChart,
		// together with the application-id log key and "0", and supplies a factory that turns each
		// bucket into row details.
		APMInsightLogger.getClientLogger().log(Level.FINE, "request api url = " + requestURI);
		RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);

		return BubbleChartContext.executeBubbleChart(
				requestInfo,
				ResourceType.APPLICATION.getName(),
				ResourceType.APPLICATION.getName(),
				query,
				monitorGroupIds,
				tagIds,
				agentTypes,
				sort,
				limit,
				APMInsightConstants.APM_APPLOG_KEYS.applicationid.name(),
				"0",
				ctx -> {
					// The outer lambda loads all lookups for ctx.resourceIds once; checked
					// exceptions are rethrown as RuntimeException so they can leave the lambda.
					HashMap<Long,Long> monitorStatusList;
					Map<String, String> tlsInstanceIdMap;
					Map<Long, List<String>> appIdVsTags;
					Map<Long,ApplicationInfo> applicationInfoMap;
					Map<Long, Integer[]> appVsInsCount;
					try{
						monitorStatusList = InsightUtilApi.getMonitorStatus(ctx.resourceIds);
						tlsInstanceIdMap = (Map)APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_TLS_VERSION_WARNING_MONITOR_IDS"));
						appIdVsTags = APMInsightClientUtilAPI.getTagsEntries(ctx.resourceIds.toArray(new Long[0]));
						applicationInfoMap = APMInsightDBUtil.getAllApplicationInfo(ctx.resourceIds);
						appVsInsCount = InsightUtilApi.getInstanceCountByStateFromAppIds(ctx.resourceIds);
					} catch(Exception e) { throw new RuntimeException(e); }

					// The returned function is called for each bucket: it fills details and
					// returns the row label, which is the application name, or the id as text when
					// no application info is found.
					return (bucket, details) -> {
						Long resourceId = (Long)bucket.get("key");
						// Buckets with no key, a key of -1 or a deleted monitor return null.
						if(resourceId == null || ctx.deletedMonitors.contains(resourceId) || resourceId == -1) { return null; }
						JSONObject availInfo = getAvailabilityHealthInfo(resourceId, monitorStatusList);
						// An empty status reason is replaced, so the chart shows "is Available".
						if("".equals(availInfo.get("status_reason"))) {
							availInfo.put("status_reason","is Available");
						}
						details.put(COMMON_DATA_KEYS.availability_health_info.name(), availInfo);
						details.put(COMMON_DATA_KEYS.show_tls_warning.name(), tlsInstanceIdMap != null && tlsInstanceIdMap.containsValue(String.valueOf(resourceId)) ? true : false);
						details.put(COMMON_DATA_KEYS.tags.name(), appIdVsTags != null && !appIdVsTags.isEmpty() ? appIdVsTags.get(resourceId) : new Object[0]);
						ApplicationInfo appInfo = applicationInfoMap.get(resourceId);
						JSONObject appInfoJson = new JSONObject();
						if (appInfo != null) {
							appInfoJson = appInfo.getDataAsJSON(true);
						}
						// Instance counts are added only when an entry exists for the id; an
						// application with no info still gets an empty object that can take these
						// counts.
						Integer[] insCountByState = appVsInsCount.get(resourceId);
						if(insCountByState!=null)
						{
							appInfoJson.put(COMMON_DATA_KEYS.managed_instance_count, insCountByState[0] > 0 ? insCountByState[0] : 0);
							appInfoJson.put(COMMON_DATA_KEYS.unmanaged_instance_count, insCountByState[1] > 0 ? insCountByState[1] : 0);
						}
						details.put(COMMON_DATA_KEYS.application_info.name(), appInfoJson);
						String insType = "";
						// _insType is the ins_type of the first key in the instances map, or empty
						// when there are none; which instance comes first depends on that map's
						// ordering.
						if(appInfoJson.get("instances") instanceof Map && (!((Map)appInfoJson.get("instances")).isEmpty())) {
							Long insId = (Long)new ArrayList<>(((Map)appInfoJson.get("instances")).keySet()).get(0);
							insType = ((Map)((Map)appInfoJson.get("instances")).get(insId)).get("ins_type").toString();
						}
						details.put("_insType", insType);
						details.put("_appId", appInfo != null ? appInfo.getApplicationId() : null);
						return appInfo!=null ? appInfo.getApplicationName() : String.valueOf(resourceId);
					};
				});
	}

	/**
	 * Builds the availability JSON from the monitor status map: 5 marks the application unmanaged
	 * and 7 marks it under maintenance.
	 */
	private static JSONObject getAvailabilityHealthInfo(Long resourceId, HashMap<Long, Long> monitorStatusList)
	{
		AvailabilityHealthInfo availabilityHealthInfo=new AvailabilityHealthInfo(resourceId, ResourceType.APPLICATION,true);
		boolean isUnManaged=StringUtils.getAsInteger(monitorStatusList.get(resourceId))==5;
		availabilityHealthInfo.setManagedState(!isUnManaged);
		boolean isUnderMaintanence=StringUtils.getAsInteger(monitorStatusList.get(resourceId))==7;
		availabilityHealthInfo.setMaintenance(isUnderMaintanence);
		JSONObject availability_health_info = availabilityHealthInfo.getDataAsJSON(true);

		return availability_health_info;
	}


	/**
	 * Returns apdex and response time from logs, using the agent config's apdex threshold. In this
	 * class it is reached only after isAllTracesEnabled found an agent config, and any failure
	 * gives an empty map.
	 */
	public static Object getApplicationTopBandData(RequestInfo requestInfo, AgentConfigInfo agentConfInfo)
	{
		try
		{
			return BaseDataHelper.getApdexAndRTValuesFromLogs(agentConfInfo.getApdexThreshold(),requestInfo);	
		}
		catch (Exception e)
		{
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception in fetching the application topband info", e);
		}
		return new HashMap<String, Object>();
	}
}
