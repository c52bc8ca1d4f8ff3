/*
 * Builds the map and JSON payloads behind the instance views: instance lists, status counts, one
 * instance's details, agent info, mapped server, Azure and VMware monitors, and bubble chart rows.
 * Each public String-based entry point turns the request URI into a RequestInfo with
 * constructRequestInfo and hands it to a RequestInfo overload. Instance lists follow one path: the
 * user's application ids become an application info map, then an instance-to-application map, then
 * an optional name or selection filter, then getInstanceIdsBasedOnstatus. That method pages the
 * ids and appends the total count as a last element, which getAllInstancesDetails receives
 * separately after callers strip it. Several methods read the same per-user TLS warning cache map,
 * keyed by instance id strings.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.client.struts.bean.AvailabilityHealthInfo;
import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.AgentConfigInfo;
import com.calvodex.apminsight.server.dao.ApplicationConfig;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.DefaultPartitionHandler;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.APMAutoProfilerHelper;
import com.me.apminsight.client.api.data.helpers.BaseDataHelper;
import com.me.apminsight.client.api.data.helpers.BubbleChartContext;
import com.me.apminsight.client.api.data.helpers.InstanceDataHelper;
import com.me.apminsight.client.api.data.helpers.ServiceMapHelper;
import com.me.apminsight.client.api.data.helpers.TxnDataHelper;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class InstanceAPI extends APMInsightBaseAPI {

	/**
	 * A null status or page becomes -1 before delegating. A page of -1 turns paging off in
	 * getInstanceIdsBasedOnstatus, and the status value is passed on unchanged to the status
	 * lookup. Any exception is turned into the response by handleApiException, and that result is
	 * returned.
	 */
	public static Object getAllInstancesData (String requestURI, Integer status, Integer page_no, String pattern) throws Exception {
		try {
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
			return getAllInstancesData (requestInfo, status == null ? -1  : StringUtils.getAsInteger(status), page_no == null ? -1 : StringUtils.getAsInteger(page_no), pattern);
		} catch (Exception ex) {
			return handleApiException(ex);
		}
	}



	/**
	 * Returns per-status monitor counts together with an agent-type list. The counts use the
	 * filtered ids when a filter JSON is given and all of the user's instance ids otherwise. The
	 * agent list is always built from all of the user's instance ids, whatever filter was applied.
	 */
	public static JSONObject getStatusVsMonitorsCount (String requestURI, String json) throws Exception {
		
		RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
		List<Long> allResourceIds = new ArrayList();
		// Instances are reached through the applications the user may see, not through instance
		// permissions directly.
		List<Long> userSpecificAppIds = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo, ResourceType.APPLICATION.getName());
		Map<Long, ApplicationInfo> applicationInfoMap = APMInsightDBUtil.getAllApplicationInfo(userSpecificAppIds);
		if (applicationInfoMap != null && !applicationInfoMap.isEmpty()) {
			Map<Long,Long> insIdVsAppId = APMInsightDBUtil.getAppIdByInsId(applicationInfoMap);
			allResourceIds = new ArrayList<>(insIdVsAppId.keySet());
		} 
		List<Long> resourceIds = new ArrayList();
		// The JSON is parsed only when non-empty. It is then read for selection_type, ids and
		// agent_type by getFilteredInstances, with no name pattern.
		if(!StringUtils.isEmptyString(json)) {
			JSONObject inputJson = (JSONObject) new JSONParser().parse(json);
			resourceIds = getFilteredInstances(requestInfo, inputJson, null);
		}
		else {
			resourceIds = allResourceIds;
		}
		JSONObject countOfMonitorsForStatus = InsightUtilApi.getMonitorsCountForAllStatus(resourceIds);
		
		String queryKey = "get.all.monitors.agent.type.for.instances";
		String query = "";
		String distinctAgents = "";
		
		// With no instances at all, the counts are returned without the agents key and without the
		// process discovery flags.
		if(allResourceIds.size() == 0) {
			return countOfMonitorsForStatus;
		} else if(allResourceIds.size() <= 500) {
			query = SQLQueryAPI.getSQLString(queryKey, new Object[] {StringUtils.getAsCSV(allResourceIds, false)});
			distinctAgents = SQLQueryAPI.getAsCSV(query,1,',',false, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
		} else {
			int index = 1;
			int total = allResourceIds.size();
			int startIndex = 0;
			List<Long> sublist = new ArrayList();
			
			int endIndex = 500;
			while(total >= endIndex ) {
				
				sublist = allResourceIds.subList(startIndex, total >= endIndex ? endIndex : total);
				query = SQLQueryAPI.getSQLString(queryKey, new Object[] {StringUtils.getAsCSV(sublist, false)});
				
				// Each chunk's CSV is appended after a leading comma. In this branch the joined
				// string therefore starts with a comma, and the split array's first entry is
				// empty. An agent type found in more than one chunk appears more than once.
				distinctAgents += "," + SQLQueryAPI.getAsCSV(query,1,',',false, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
				index = index + 1;
				endIndex = index*500;
				startIndex = endIndex - 500;
				endIndex = endIndex > total && endIndex-500 < total ? total : endIndex;
			}
		}
		String[] agents = distinctAgents.split(",");
		countOfMonitorsForStatus.put(APMInsightAPIConstants.COMMON_DATA_KEYS.agents, agents);
		int totalCount = (Integer) countOfMonitorsForStatus.getOrDefault(APMInsightAPIConstants.COMMON_DATA_KEYS.total,0);
		
		// The process discovery flags are added only when no monitors are counted. They are
		// checked once for the plain process list (false) and once for the Kubernetes list (true).
		if(totalCount <=0) {
			countOfMonitorsForStatus.put(APMInsightAPIConstants.COMMON_DATA_KEYS.process_discovery_count, APMAutoProfilerHelper.checkIfUserHasProcessList(InsightUtilApi.getActualUserId(), false));
			countOfMonitorsForStatus.put(APMInsightAPIConstants.COMMON_DATA_KEYS.k8s_process_discovery_count, APMAutoProfilerHelper.checkIfUserHasProcessList(InsightUtilApi.getActualUserId(), true));
		}
		return countOfMonitorsForStatus;
		
	}
	
	/**
	 * Returns the ids that match the status, optionally cut to one page of 50, with the unpaged
	 * match count appended as an extra last element. Callers read that last element as the total
	 * and pass the rest on as ids. For example, 120 matches and page 3 give ids 100 to 119
	 * followed by the value 120.
	 */
	public static List<Long> getInstanceIdsBasedOnstatus(List<Long> resourceIds, int status, int pageno) throws Exception {

		List<Long> userSpecificIds = new ArrayList<>();
		try {
			userSpecificIds = InsightUtilApi.getResourceIdsForStatus(status, resourceIds);
			// When pageno is 0 or less, or nothing matched, the whole match list passes through.
			// An empty match list therefore comes back as just [0].
			if(pageno > 0 && userSpecificIds.size()!=0)
			{
				// Page numbers start at 1. Page 3 covers indexes 100 to 149, clamped to the list
				// size. A page that starts past the end is empty.
				int endIndex = pageno * 50;
				int startIndex = Math.min(endIndex - 50, userSpecificIds.size());
				resourceIds = userSpecificIds.subList(startIndex, userSpecificIds.size() >= endIndex ? endIndex : userSpecificIds.size());
			}
			else
			{
				resourceIds = userSpecificIds;
			}
			// The size is read before the add runs, so the total does not count itself. When
			// resourceIds is a subList view, the add also inserts into the backing list at the end
			// of the view.
			resourceIds.add((long)userSpecificIds.size()); // to get the total size of resource ids.
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while processing applicationIds to get sorted based on status", e);
			resourceIds = new ArrayList<>();
		}

		// If the lookup throws, an empty list comes back, without a trailing total
		// count.
		return resourceIds;
	}
	
	/**
	 * Lists every instance under the user's applications, optionally narrowed by a name pattern,
	 * then filtered by status and paged. Each row is built by getAllInstancesDetails. Exceptions
	 * are logged and converted through processErrorResponse.
	 */
	public static Object getAllInstancesData(RequestInfo requestInfo, int status, int page, String pattern) {

		List<Map<String, Object>> finalInsList = new ArrayList<Map<String, Object>>();
		List<Long> allInsId = new ArrayList();
		Map<Long,Long> insIdVsAppId = new HashMap<>();
		try {
			List<Long> userSpecificAppIds = APMInsightClientUtilAPI.getUserSpecficResouces (requestInfo, ResourceType.APPLICATION.getName());
			Map<Long, ApplicationInfo> applicationInfoMap = APMInsightDBUtil.getAllApplicationInfo(userSpecificAppIds);
			if (applicationInfoMap != null && !applicationInfoMap.isEmpty()) {
				 insIdVsAppId = APMInsightDBUtil.getAppIdByInsId(applicationInfoMap);
				allInsId = new ArrayList<>(insIdVsAppId.keySet());
			}
			// The pattern is a case-insensitive substring match on the instance name. A null
			// pattern skips the step, and an empty pattern keeps every instance.
			if(pattern!=null) {
				List<Long> insIds = new ArrayList();
				for(Long insId:allInsId) {
					Long applicationId = insIdVsAppId.get(insId);
					ApplicationInfo appInfo = applicationInfoMap.get(applicationId);
					InstanceInfo instanceInfo = appInfo.getInstanceInfoById(insId);
					if(instanceInfo.getInstanceName().toUpperCase().contains(pattern.toUpperCase())) {
						insIds.add(insId);
					}
				}
				allInsId = insIds;
			}
			allInsId = getInstanceIdsBasedOnstatus(allInsId, status, page);
			
			// After a successful status step the list holds at least the trailing count, so an
			// empty list here means the status lookup failed.
			if (allInsId.size() <= 0) {
				return finalInsList;
			}
			// The last element is the total count appended by getInstanceIdsBasedOnstatus. It is
			// split off so that only real instance ids are detailed.
			return getAllInstancesDetails(requestInfo, allInsId.subList(0, allInsId.size()-1), allInsId.get(allInsId.size()-1));
		} catch (Exception ex) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching metrics for all the instances", ex);
			return processErrorResponse(ex);
		}
	}

	/**
	 * Any exception is passed to handleApiException, and its result is returned in place of the
	 * inventory.
	 */
	public static Object getInventory (String requestURI) throws Exception {
		try {
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
			return getInventoryData(requestInfo);
		} catch (Exception ex) {
			return handleApiException(ex);
		}
	}
	
	/**
	 * Returns instance_info and environment_info for the instance given by the request's resource
	 * id. If a step throws, the error response is built but discarded, and the map is returned
	 * with whatever was added before the failure.
	 */
	public static Object getInventoryData(RequestInfo requestInfo) {
		Map<String, Object> inventoryData =  new HashMap<String, Object>();
		requestInfo.getResourceId();
		ApplicationInfo appInfo = null;
		try {
			appInfo = getApplicationInfo(requestInfo);
			InstanceInfo instanceInfo = appInfo.getInstanceInfoById(requestInfo.getResourceId());
			JSONObject instanceInfoJson = instanceInfo.getDataAsJSON(true);
			inventoryData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.instance_info.name(), instanceInfoJson);
			// The environment info is looked up by the request's scope id, while the instance
			// itself is looked up by the resource id.
			HashMap<String, Object> jvmConfigHashMap = InstanceDataHelper.getEnvironmentInfo(requestInfo.getScopeId());
			inventoryData.put("environment_info", jvmConfigHashMap);
		} catch(Exception ex) {
			processErrorResponse(ex);
		}
		
		
		return inventoryData;
		
	}

	/**
	 * Any exception is handed to handleApiException, and its result is returned in place of the
	 * instance data.
	 */
	public static Object getInstanceData (String requestURI, String txnType) throws Exception {
		try {
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
			return getInstanceData(requestInfo, txnType);
		} catch (Exception ex) {
			return handleApiException(ex);
		}
	}

	/**
	 * Builds the detail payload for one instance. When all traces are enabled and the request URL
	 * does not contain "info", it returns only top-band apdex and response-time data from
	 * getInstanceTopBandData. Otherwise it combines application info and config, availability,
	 * tags, vulnerable jar count, agent and service upgrade alerts, managed state messages,
	 * metrics, flags and request attributes into one map.
	 */
	public static Object getInstanceData(RequestInfo requestInfo, String txnType) {

		Map<String, Object> instanceData = new HashMap<String, Object>();

		long resourceId = requestInfo.getResourceId();

		JSONObject alltraces_alert = new JSONObject();
		ApplicationInfo appInfo = null;
		InstanceInfo instanceInfo = null;
		AgentConfigInfo insAgentConfig = null;
		
		try {
			appInfo = getApplicationInfo(requestInfo);
			instanceInfo = appInfo.getInstanceInfoById(requestInfo.getResourceId());
			insAgentConfig = APMInsightDBUtil.getAgentConfigForInstanceId(instanceInfo.getInstanceId());
			alltraces_alert=isAllTracesEnabled(appInfo,requestInfo,insAgentConfig);
			// The "info" check in the URL forces the full payload even when all traces are
			// enabled, so the info view still gets application and config details.
			if(!(boolean)alltraces_alert.get(APMInsightAPIConstants.COMMON_DATA_KEYS.isAllTracesEnabled.name()) || requestInfo.getRequestUrl().contains(APMInsightAPIConstants.COMMON_DATA_KEYS.info.name()))
			{
				boolean rumInjectionAllowed;
				ApplicationConfig appConfig = InsightUtilApi.getAppConfig(appInfo.getApplicationId());
					   // RUM injection is treated as allowed when there is no application config
					   // or its flag is null. Only an explicit false turns it off.
					   rumInjectionAllowed = appConfig != null && appConfig.isRumInjectionEnabled()!=null ? appConfig.isRumInjectionEnabled() : true ;
				if(rumInjectionAllowed) {
					appInfo.setRumInfo(InsightUtilApi.getMappedRUMApplication(appInfo.getApplicationId(), false, true));
				}
				instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.application_info.name(), appInfo.getDataAsJSON(true));
				// A missing application config still yields a JSON object, so is_cloud_app is
				// always present in app_config once this branch is reached.
				JSONObject appConfigJSON = appConfig != null ? appConfig.getAsJSON() : new JSONObject();
				appConfigJSON.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_cloud_app.name(), InsightUtilApi.isCloudApp(appInfo.getApplicationId()));
				instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.app_config.name(), appConfigJSON);
			} else {
				return getInstanceTopBandData(requestInfo, insAgentConfig);
			}
			
		} catch (Exception ex) {
			// A failure in the steps above is run through processErrorResponse, but its result is
			// not returned. Execution continues to the sections below with whatever was set.
			processErrorResponse(ex);
		}
		
		AvailabilityHealthInfo availabilityHealthInfo = new AvailabilityHealthInfo(resourceId, requestInfo.getScope());
		instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.availability_health_info.name(), availabilityHealthInfo.getDataAsJSON(true));
		
		// The IT automation entry is added only when the cache holds both its time and reason for
		// this instance.
		JSONObject itAutomation = getInstanceThreadDumpItAutomation(resourceId, requestInfo.getScope());
		if (itAutomation != null) {
			instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.it_automation.name(), itAutomation);
		}

		JSONObject instanceInfoJson = instanceInfo.getDataAsJSON(true);
		String vulnerableJars=APMInsightDBUtil.getVulnerableJarsForInstance(appInfo.getApplicationId(), requestInfo.getResourceId());
		// A vulnerable jar value of "Invulnerable" is treated as no finding, so no count is added
		// to the instance JSON.
		if(vulnerableJars!=null && !vulnerableJars.equals("Invulnerable")) {
			instanceInfoJson.put("vulnerable_jars_count", vulnerableJars);
		}
		instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.instance_info.name(), instanceInfoJson);
		
		Map<Long, List<String>> instanceIdVsTags = APMInsightClientUtilAPI.getTagsEntries(instanceInfo.getInstanceId());
		// Tags are this instance's list from the lookup. An empty array is used only when the tag
		// map is null or empty.
		instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.tags.name(), instanceIdVsTags != null && instanceIdVsTags.size()>0 ? instanceIdVsTags.get(instanceInfo.getInstanceId()) : new Object[0]);
		
		// Agent update permission is checked only for Java instances. Every other agent type
		// counts as allowed.
		boolean allowUpdate =  instanceInfo.getiType().isJava() ? APMInsightUtil.isJavaAgentUpdateAllowed(resourceId) : true;
		float agentVersion = instanceInfo.getAgentVersion();
		InstanceType insType = instanceInfo.getiType();
		Boolean agentVersionChange = false;
		// Upgrade alerts are skipped for instances added through the auto profiler.
		if(!APMInsightDBUtil.isInstanceAddedViaAutoProfiler(instanceInfo.getInstanceId())) {
			// The branches pick the alert in order. Java below 1.9, .NET below 2.0 or any Node.js
			// agent gets the generic version alert. PHP below 1.2 or any Ruby agent gets a
			// download and support link message. Other types that are not PHP or Python use the
			// helper's upgrade status. PHP whose current version is below 4.0 also uses the
			// helper. The remaining PHP and Python cases get a support-link message.
			if (instanceInfo.getAgentVersion() < instanceInfo.getiType().getCurrentAgentVersion() && allowUpdate) {
				if(  (insType == InstanceType.JAVA && agentVersion < 1.9f) || (insType.isDotnet() && agentVersion < 2.0f) || insType == InstanceType.NODEJS ) {
					instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.alert_message.name(), I18NHandlerApi.getString("apminsight.version.update.alert.msg", new Object[] { I18NHandlerApi.formatDecimal(instanceInfo.getAgentVersion()), I18NHandlerApi.formatDecimal(instanceInfo.getiType().getCurrentAgentVersion()) }));
				} else if((insType.isPhp() && agentVersion < 1.2f) || insType == InstanceType.RUBY) {
					String downloadLink, supportLink;
					if(instanceInfo.getiType().isPhp()) {
						downloadLink =  "https://downloads.example/agents/agent_php.zip";
						supportLink = "https://help.example/articles/upgrading-from-php-agent-1-0-to-php-agent-1-1";
					} else {
						downloadLink = "https://downloads.example/agents/apm_agent.gem";
						supportLink = "https://help.example/articles/methods-to-upgrade-ruby-agent";
					}
					instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.alert_message.name(), I18NHandlerApi.getString("apminsight.agent.php.update.alert.msg", new Object[] { I18NHandlerApi.formatDecimal(instanceInfo.getAgentVersion()), downloadLink, I18NHandlerApi.formatDecimal(instanceInfo.getiType().getCurrentAgentVersion()),supportLink }));
				} else if (!insType.isPhp() && !insType.isPython()) {
					InstanceDataHelper.setAgentUpgradeStatusMessage(instanceData,instanceInfo,availabilityHealthInfo.getAvailability().getNumericalForm());
				} else if(insType.isPhp() && instanceInfo.getiType().getCurrentAgentVersion()<4.0f){
					InstanceDataHelper.setAgentUpgradeStatusMessage(instanceData,instanceInfo,availabilityHealthInfo.getAvailability().getNumericalForm());
				} else {
					// The flag stops the service upgrade check below from running again after this
					// branch has already considered the service version.
					agentVersionChange = true;
					String supportLink;
					// The link is chosen by the type's string form. Any PHP or Python type whose
					// string is neither "PHP" nor "PYTHON" gets the third link.
					if (insType.toString().equals("PHP")) {
						supportLink = I18NHandlerApi.getString("apminsight.agent.php.linux.link");
					} else if (insType.toString().equals("PYTHON")) {
						supportLink = I18NHandlerApi.getString("apminsight.agent.python.link");
					} else {
						supportLink = I18NHandlerApi.getString("apminsight.agent.php.windows.link");
					}
					// The combined agent-and-service message is used only when a service version
					// is set, is not "0.0" and has an update available. Otherwise the message
					// covers the agent alone.
					if(!StringUtils.isEmptyString(instanceInfo.getServiceVersion()) && !instanceInfo.getServiceVersion().equals("0.0") && APMInsightUtil.isServiceUpdateAvilable(instanceInfo)) {
						instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.alert_message.name(), I18NHandlerApi.getString("apminsight.agent.and.service.update.msg", new Object[] { I18NHandlerApi.formatDecimal(instanceInfo.getAgentVersion()),instanceInfo.getServiceVersion() ,supportLink, I18NHandlerApi.formatDecimal(instanceInfo.getiType().getCurrentAgentVersion()),InsightUtilApi.getServiceCurrentVersion() }));
					} else {
						instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.alert_message.name(), I18NHandlerApi.getString("apminsight.agent.update.alert.msg", new Object[] { I18NHandlerApi.formatDecimal(instanceInfo.getAgentVersion()), I18NHandlerApi.formatDecimal(instanceInfo.getiType().getCurrentAgentVersion()),supportLink }));
					}
				}
			}
			// In every upgrade branch except the support-link one, and when no agent upgrade is
			// due, a pending service update still sets its own status message.
			if(!agentVersionChange && !StringUtils.isEmptyString(instanceInfo.getServiceVersion()) && !instanceInfo.getServiceVersion().equals("0.0") && APMInsightUtil.isServiceUpdateAvilable(instanceInfo)) {
				InstanceDataHelper.setServiceUpgradeStatusMessage(instanceData,instanceInfo,availabilityHealthInfo.getAvailability().getNumericalForm());
			}
		}
		
		
		// An unmanaged monitor takes precedence: the maintenance message is shown only for a
		// managed instance.
		if(!availabilityHealthInfo.getManagedState()) {
			instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.message.name(),I18NHandlerApi.getString("apminsight.message.alert.unmanaged"));
		} else if(availabilityHealthInfo.isUnderMaintenance()) {
			instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.message.name(),I18NHandlerApi.getString("apminsight.message.alert.undermaintenance"));
		}
		
		// Apdex and response-time values are merged in only for non-"info" requests, and can add
		// keys at the top level of the map.
		if(!requestInfo.getRequestUrl().contains(APMInsightAPIConstants.COMMON_DATA_KEYS.info.name())) {
			Map<String,Object> apdexandRTValues=BaseDataHelper.getApdexAndRTvalues(resourceId, requestInfo,true, txnType);
			instanceData.putAll(apdexandRTValues);
		}
		
		Map<String, String> tlsInstanceIdMap = APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_TLS_VERSION_WARNING_MONITOR_IDS"));
		// The warning is true only when the user's TLS warning cache map exists and contains this
		// instance id as a string.
		instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_tls_warning.name(), tlsInstanceIdMap != null && tlsInstanceIdMap.containsKey(String.valueOf(instanceInfo.getInstanceId())));

		instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_background.name(), TxnDataHelper.isBackGroundApplication(requestInfo, appInfo.getApplicationId(), false));
		
		boolean isDataArchivingEnabled = InsightUtilApi.isDataArchivingEnabled();
		if(isDataArchivingEnabled) {
			instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_data_archiving_enabled.name(), isDataArchivingEnabled);
		}
		
		// Without an agent config the port number is shown by default.
		instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_instance_port_number.name(), insAgentConfig!=null ? insAgentConfig.isShowInstancePortNumber() : true);
		
		// The flag comes from the all-traces check made earlier. If that check never ran because
		// an earlier step failed, the value is null.
		instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.isAllTracesEnabled.name(), alltraces_alert.get(APMInsightAPIConstants.COMMON_DATA_KEYS.isAllTracesEnabled.name()));
		
		// Adding attributes if user configured for the application.
		List<APMRequestAttribute> requestAttributes = InsightUtilApi.getRequestAttributesForApplication(appInfo.getApplicationId(), InsightUtilApi.getActualUserId());
		// When there are no attributes an empty list is stored, so the key is always present.
		if(requestAttributes != null && !requestAttributes.isEmpty()) {
			instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.request_attributes.name(), requestAttributes.stream().map(APMRequestAttribute::getAttributeForFilter).collect(Collectors.toList()));
		} else {
			instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.request_attributes.name(), Collections.emptyList());
		}
		
		return instanceData;
	}

	/**
	 * Returns a JSON object with a message and an isAllTracesEnabled flag for the instance given
	 * by the request's scope id. Only Java, .NET and PHP agents can report true, and only when
	 * their agent config sets capture.all.traces. With no agent config the result is false with an
	 * empty message.
	 */
	public static JSONObject isAllTracesEnabled(ApplicationInfo appInfo, RequestInfo requestInfo, AgentConfigInfo insAgentConfig) {
		Long insId = requestInfo.getScopeId();
		String message = "";
		JSONObject agentSpecificInfo;
		Boolean isAllTracesEnabled = Boolean.FALSE;
		InstanceInfo insInfo=appInfo.getInstanceInfoById(insId);
		Boolean allowedApp=insInfo.getiType().isJava()||insInfo.getiType().isDotnet()||insInfo.getiType().isPhp();
		
		if (insAgentConfig != null) {
			agentSpecificInfo = insAgentConfig.getAgentSpecificInfo().getConfigDetails();
			isAllTracesEnabled = (agentSpecificInfo.get("capture.all.traces") != null&&allowedApp) ? (Boolean) agentSpecificInfo.get("capture.all.traces") : Boolean.FALSE;
			// Agents below the version thresholds (Java 7.1, .NET 6.9, PHP 4.0) are forced to
			// false and get the instance-level message. For example, a Java agent at 7.0 with
			// capture.all.traces true returns false together with that message.
			if ((insInfo.getiType().isJava() && insInfo.getAgentVersion() < 7.1f) || (insInfo.getiType().isDotnet() && insInfo.getAgentVersion() < 6.9f)||(insInfo.getiType().isPhp() && insInfo.getAgentVersion() < 4.0f)){
				message = I18NHandlerApi.getString("apminsight.message.alert.alltraces.instances.level");
				isAllTracesEnabled = Boolean.FALSE;
			}
		}
		JSONObject obj=new JSONObject();
		obj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.message.name(), message);
		obj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.isAllTracesEnabled.name(), isAllTracesEnabled);
		return obj;
	}

	/**
	 * Returns the time and reason of a thread dump IT automation from the profiler cache entry for
	 * the instance. It returns null when the scope is not an instance, when either key is missing,
	 * or when the cache read throws.
	 */
	public static JSONObject getInstanceThreadDumpItAutomation(long resourceId, ResourceType resourceType) {
		if (resourceType == ResourceType.INSTANCE) {
			try {
				JSONObject itAutomation = new JSONObject();
				String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("INSID_VS_PROFILER", resourceId);
				Map<String, String> profilerMap = APMInsightCacheAPI.getMap(cacheKey);
				// Both keys must be present. A half-filled entry is treated the same as no entry.
				if (!profilerMap.containsKey("it_automation_reason") || !profilerMap.containsKey("it_automation_time")) {
					return null;
				}
				itAutomation.put("time", profilerMap.get("it_automation_time"));
				itAutomation.put("reason", profilerMap.get("it_automation_reason"));
				return itAutomation;
			} catch (Exception ex) {
				// The failure is logged as a warning, and the caller simply leaves out the
				// it_automation key.
				APMInsightLogger.getLogger().log(Level.WARNING, "Exception while getting Instance Thread Dump Map from Cache", ex);
				return null;
			}
		} 
		return null;
	}
	
	/**
	 * Any exception is handed to handleApiException, and its result is returned in place of the
	 * agent list.
	 */
	public static Object getAgentInfo (String requestURI) throws Exception {
		try {
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
			return getAgentInfo(requestInfo);
		} catch (Exception ex) {
			return handleApiException(ex);
		}
	}
	
	/**
	 * Returns one map per instance the user may see, holding instance JSON, availability, status,
	 * status reason, last communication time and an agent upgrade status string. The instance ids
	 * come from the user's instance resources. The application map is used only as a gate: when it
	 * is empty the list stays empty. Any exception ends the loop, is logged, and the rows gathered
	 * so far are returned.
	 */
	public static Object getAgentInfo(RequestInfo requestInfo)
	{
		List<Map> agentDetails = new ArrayList<>();
		try{
			Map<Long, ApplicationInfo> applicationInfoMap = APMInsightDBUtil.getAllApplicationInfo();
			if (applicationInfoMap != null && !applicationInfoMap.isEmpty()) {
				List<Long> userSpecificIds = APMInsightClientUtilAPI.getUserSpecficResouces (requestInfo, ResourceType.INSTANCE.getName());
				for (Long eachInsId : userSpecificIds){
					Map<String, Object> eachInsData = new HashMap<>();
					InstanceInfo insInfo = APMInsightDBUtil.getInstanceInfoForInsId(eachInsId);
					JSONObject insJson = insInfo.getDataAsJSON(true);
					AvailabilityHealthInfo availabilityInfo = new AvailabilityHealthInfo(eachInsId, ResourceType.INSTANCE);
					eachInsData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.instance_info.name(),insJson);
					eachInsData.put("availability",availabilityInfo.getAvailability());
					eachInsData.put("status", availabilityInfo.getStatus());
					eachInsData.put("status_reason", availabilityInfo.getStatusReason());
					eachInsData.put("last_communication_time", availabilityInfo.getLastCommunicationTime());
					// The default text reports the agent as up to date, with the raw current
					// version number rather than a formatted decimal.
					String agentUpdateStatus = I18NHandlerApi.getString("apminsight.agent.upgrade.status.message.uptodate", new Object[] {insInfo.getiType().getCurrentAgentVersion()});
					if(!APMInsightDBUtil.isInstanceAddedViaAutoProfiler(insInfo.getInstanceId())) {
						boolean allowUpdate =  insInfo.getiType().isJava() ? APMInsightUtil.isJavaAgentUpdateAllowed(eachInsId) : true;
						if (insInfo.getAgentVersion() < insInfo.getiType().getCurrentAgentVersion() && allowUpdate) {
							float agentVersion = insInfo.getAgentVersion();
							InstanceType insType = insInfo.getiType();
							float currentVersion = insType.getCurrentAgentVersion();
							// This list groups more cases under the generic version message than
							// getInstanceData does: Node.js, Ruby and PHP below 1.2 are included
							// as well. All other outdated agents get the helper's status text.
							if( (insType == InstanceType.JAVA && agentVersion < 1.9f) || (insType.isDotnet() && agentVersion < 2.0f) ||
									insType == InstanceType.NODEJS || (insType.isPhp() && agentVersion < 1.2f) || insType == InstanceType.RUBY ) {
								agentUpdateStatus = I18NHandlerApi.getString("apminsight.version.update.alert.msg", new Object[] { I18NHandlerApi.formatDecimal(agentVersion), I18NHandlerApi.formatDecimal(currentVersion) });
							} else {
								agentUpdateStatus = InstanceDataHelper.getAgentUpgradeStatusMessage(insInfo);
							}
						}
					}
					eachInsData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.agent_upgrade_status.name(),agentUpdateStatus);
					agentDetails.add(eachInsData);
				}
			}
		}
		catch(Exception e)
		{
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting agent info.", e);
		}
		return agentDetails;
	}
	
	/**
	 * The result carries status true unless the instance scope mapping finds no server or an
	 * exception is handled.
	 */
	public static JSONObject serverMapping (String requestURI) throws Exception {
		// Status starts as true and is set to false only when no server is found or an exception
		// occurs.
		JSONObject json = new JSONObject();
		json.put("status", Boolean.TRUE);
		try {
			RequestInfo requestInfo = constructRequestInfo(API_ACTION_URL_PATTERN, requestURI);
			// Server mapping is attempted only for instance scope. Any other scope returns status
			// true without doing anything.
			if (requestInfo.getScope().equals(ResourceType.INSTANCE)) {
				String serverId = InsightUtilApi.mapServerMonitor(requestInfo.getApplicationId(), requestInfo.getResourceId(), null, false, null, null, null);
				if (serverId == null) {
					json.put("status", Boolean.FALSE);
					json.put("message", "server resource not found");
				}
			}
  		} catch (Exception ex) {
			// The result of handleApiException is not used here. The caller only sees status
			// false, without a message.
			handleApiException(ex);
			json.put("status", Boolean.FALSE);
		}
		return json;
	}
	
	/**
	 * Returns the server ids mapped for the request's application id, together with their details
	 * over the request's time window. On any exception the failure is logged and the JSON is
	 * returned with whatever keys were set before it.
	 */
	public static Object getInstanceMappedServerMonitorDetails(String requestURI) throws Exception {
		JSONObject json = new JSONObject();
		Set<Long> totalServerIds = new HashSet<Long> ();
		try {
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
			List<Long> serverIdsForIns = InsightUtilApi.getServerIdsForIns(requestInfo.getApplicationId());
			// The set removes duplicate ids before the details lookup, while serverIdforIns still
			// reports the list as returned.
			totalServerIds.addAll(serverIdsForIns);
			String startDate = null;
			String endDate = null;
			// Only when the time window period equals 50 are explicit start and end dates derived
			// from the time pair. Otherwise both stay null.
			if(requestInfo.getTimeWindow().getPeriod() == 50){
				Date[] dates = ServiceMapHelper.getDateFromTimestamp(requestInfo.getTimePair());
				startDate = dates[0].toString();
				endDate = dates[1].toString();
			}
			Map<Long, Properties> serverDetailsForIns = InsightUtilApi.getServerDetailsForServerIds(new ArrayList<>(totalServerIds), requestInfo.getTimeWindow(), startDate, endDate);
			json.put("serverIdforIns",serverIdsForIns);
			json.put("serverDetailsForIns", serverDetailsForIns);
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting instance and component associated server monitors details.", e);
		}
		return json;
	}

	/**
	 * Passes the server id straight to InsightUtilApi and returns its details unchanged.
	 */
	public static Object getMappedServerDetails(Long serverId) throws Exception {
		return InsightUtilApi.getServerDetailsForServerId(serverId);
	}
	
	/**
	 * Gathers Azure VM and VMware VM monitors mapped to the request's application and merges them
	 * into one id set and one details map. Failures are logged, and the JSON is returned without
	 * the keys that were not yet set.
	 */
	public static Object getInstanceMappedAzureMonitorDetails(String requestURI) throws Exception{
		JSONObject json = new JSONObject();
		Set<Long> totalAzureIds = new HashSet<Long> ();
		Set<Long> totalVMIds = new HashSet<Long>();
		try {
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
			// The lookup type used for ids ("Azure") differs from the one used for details
			// ("AZURE-VM"). The VMware type uses the same string in both places.
			List<Long> azureIdsForIns = InsightUtilApi.getAzureIdsForIns(requestInfo.getApplicationId(), "Azure");
			List<Long> vmIdsForIns = InsightUtilApi.getAzureIdsForIns(requestInfo.getApplicationId(), "VMWAREVM");
			totalAzureIds.addAll(azureIdsForIns);
			totalVMIds.addAll(vmIdsForIns);
			Map<Long, Properties> azureDetailsForIns = InsightUtilApi.getAzureDetailsForAzureIds(new ArrayList<>(totalAzureIds), "AZURE-VM");
			Map<Long, Properties> vmDetailsForIns = InsightUtilApi.getAzureDetailsForAzureIds(new ArrayList<>(totalVMIds), "VMWAREVM");
			totalAzureIds.addAll(totalVMIds);
			// When an id appears in both maps, the VMware details replace the Azure details.
			azureDetailsForIns.putAll(vmDetailsForIns);
			json.put("serverIdforIns",totalAzureIds);
			json.put("serverDetailsForIns", azureDetailsForIns);
		} catch (Exception e) {
			APMInsightLogger.getLogger().log(Level.SEVERE, "Exception in getting instance and component associated server monitors details.", e);
		}
		return json;
	}

	/**
	 * Parses the filter JSON, applies the filters, status and page, and then details the resulting
	 * instances. The last id element is the total count from getInstanceIdsBasedOnstatus. Parse
	 * errors and other failures go to handleApiException.
	 */
	public static Object getFilteredInstances (String requestURI,String json, Integer status, Integer page, String pattern) throws Exception {
		List<Map<String, Object>> instancesList = new ArrayList<Map<String, Object>>();
		RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
		List<Long> userSpecificIds = new ArrayList<Long>();
		try {
			JSONObject inputJson = (JSONObject) new JSONParser().parse(json);
			userSpecificIds = getFilteredInstances(requestInfo, inputJson, pattern);
			userSpecificIds = getInstanceIdsBasedOnstatus(userSpecificIds, status == null ? -1 : status, page == null ? -1 : page);
			Long totalCount = userSpecificIds.get(userSpecificIds.size() - 1);
			if(userSpecificIds == null || userSpecificIds.isEmpty()) {
				return instancesList;
			}
			// Only the ids before the trailing count are detailed. The count itself is passed as
			// totalCount and is set on every row.
			return getAllInstancesDetails(requestInfo, userSpecificIds.subList(0, userSpecificIds.size()-1), totalCount);
		} catch(Exception ex) {
			return handleApiException(ex); 
		}
		
	}
	/**
	 * Returns the instance ids under the user's applications after optional filtering.
	 * selection_type 2 narrows the applications by groups before their instances are expanded. The
	 * name pattern is then applied. selection_type 1 filters instances by tags, and 3 filters them
	 * by agent_type. Any other value applies no selection filter. Exceptions are logged, and the
	 * ids reached at that point are returned.
	 */
	public static List<Long> getFilteredInstances(RequestInfo requestInfo,JSONObject jsonInput, String pattern) {
		List<Map<String, Object>> instancesList = new ArrayList<Map<String, Object>>();
		List<Long> userSpecificIds = new ArrayList<Long>();
		Map<Long, Long> insIdVsAppId = new HashMap<Long, Long>();
		try {
			List<Long> userSpecificAppIds = APMInsightClientUtilAPI.getUserSpecficResouces(requestInfo,ResourceType.APPLICATION.getName());
			// With no visible applications the result is an empty list, and the filter JSON is not
			// read.
			if(userSpecificAppIds == null || userSpecificAppIds.isEmpty()) {
				return userSpecificIds;
			}
			// A missing selection_type gives -1, which matches none of the filter branches.
			int filterType = jsonInput.containsKey("selection_type") ? StringUtils.getAsInteger(jsonInput.get("selection_type")) : -1;
			if(filterType == 2) {
				JSONArray ids = (JSONArray)jsonInput.get("ids");
				userSpecificAppIds = APMInsightClientUtilAPI.filterResourcesByAssociatedGroups(userSpecificAppIds, ids);
			}
			Map<Long, ApplicationInfo> applicationInfoMap = APMInsightDBUtil.getAllApplicationInfo(userSpecificAppIds);
			if (applicationInfoMap != null && !applicationInfoMap.isEmpty()) {
				 insIdVsAppId =  APMInsightDBUtil.getAppIdByInsId(applicationInfoMap);
				userSpecificIds = new ArrayList<>(insIdVsAppId.keySet());
			}
			if(pattern!=null) {
				List<Long> insIds = new ArrayList();
				for(Long insId:userSpecificIds) {
					Long applicationId = insIdVsAppId.get(insId);
					ApplicationInfo appInfo = applicationInfoMap.get(applicationId);
					InstanceInfo instanceInfo = appInfo.getInstanceInfoById(insId);
					if(instanceInfo.getInstanceName().toUpperCase().contains(pattern.toUpperCase())) {
						insIds.add(insId);
					}
				}
				userSpecificIds = insIds;
			}
			// The tag and agent filters run after the pattern filter, so they only see instances
			// whose names already matched.
			if(jsonInput.containsKey("selection_type")) {
				filterType = StringUtils.getAsInteger(jsonInput.get("selection_type"));
				JSONArray ids = (JSONArray)jsonInput.get("ids");
				if(filterType == 1) {
					userSpecificIds = APMInsightClientUtilAPI.filterResourcesByAssociatedTags(userSpecificIds, ids);
				}else if(filterType == 3) {
					JSONArray agents = (JSONArray)jsonInput.get("agent_type");
					userSpecificIds = APMInsightClientUtilAPI.filterResourcesByAgents(ResourceType.INSTANCE.getName(),userSpecificIds, agents);
				}
			}
			return userSpecificIds;
		} catch(Exception ex) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while filtering APM instances", ex);
		}
		return userSpecificIds;
	}

	/**
	 * Builds one row per instance id, with totalCount set on each row. Shared lookups
	 * (applications, monitor status, Docker instances, tags, vulnerable jars, TLS cache, metrics)
	 * are fetched once before the loop. A failure for one instance is logged and only that row is
	 * dropped. A failure in the shared lookups returns processErrorResponse.
	 */
	public static Object getAllInstancesDetails(RequestInfo requestInfo, List<Long> userSpecificIds,long totalCount) {
		List<Map<String, Object>> instancesList = new ArrayList<Map<String, Object>>();
		try {
			Map<Long, ApplicationInfo> applicationInfoMap =APMInsightDBUtil.getAllApplicationInfo();
			// The application map is loaded before this empty check, so even an empty id list
			// costs one application lookup.
			if(userSpecificIds == null || userSpecificIds.isEmpty()) {
				return instancesList;
			}
			List<Long> allAppIds = new ArrayList<Long>(applicationInfoMap.keySet());
			List<ApplicationInfo> allAppInfos = new ArrayList<ApplicationInfo>(applicationInfoMap.values());
			HashMap<Long, Long> monitorStatusList = InsightUtilApi.getMonitorStatus(userSpecificIds);
			List<Long> dockerInstances = InsightUtilApi.getAllDockerInstances();
			Map<Long, List<String>> instanceIdVsTags =APMInsightClientUtilAPI.getTagsEntries(userSpecificIds.toArray(new Long[userSpecificIds.size()]));
			Map<String, String> vulnerableJarsMap = APMInsightDBUtil.getAllVulnerableJars(userSpecificIds);
			// Show TLS warning
			Map<String, String> tlsInstanceIdMap = APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_TLS_VERSION_WARNING_MONITOR_IDS"));
			
			Map<Long,Object> apdex_rt_values=new HashMap<>();
			Long[] time = requestInfo.getTimePair();
			boolean isDataArchivingEnabled = InsightUtilApi.isDataArchivingEnabled();
			// Requests whose URL contains "info" skip all apdex and response-time work, and their
			// rows carry no metric keys.
			boolean includeMetrics = !requestInfo.getRequestUrl().contains(APMInsightAPIConstants.COMMON_DATA_KEYS.info.name());
			if(includeMetrics) {
				if(InsightUtilApi.isAppLogsEnabled()) {
					apdex_rt_values.putAll(BaseDataHelper.getApdexAndRTFromApplogsForInstances(requestInfo, userSpecificIds));
				} else {
					List<PartitionContext> contexts = BaseDataHelper.getAllPartitionContexts(requestInfo,allAppIds,time);
					Map<Long, List<String>> allPartitionInfo =  DefaultPartitionHandler.getPartitionTablesForAllApps(allAppIds, contexts, time[0], time[1]);
					// Metrics are fetched in groups of 20 applications. For example, 45
					// applications give groups 0–20, 20–40 and 40–45, and every group's results go
					// into one map keyed by instance id.
					for(int i = 0; i < allAppInfos.size(); i = i+20) {
						List<ApplicationInfo> eachAppInfos = allAppInfos.subList(i, Math.min(allAppInfos.size(), i+ 20));
						apdex_rt_values.putAll(BaseDataHelper.getApdexAndRtValuesForInstances(eachAppInfos, requestInfo, true,allPartitionInfo));
					}
				}
			}
			for (Long insId : userSpecificIds) {
				try {
					Map<String, Object> instanceData = new HashMap<String, Object>();
					// The application is looked up per instance. An instance whose application is
					// missing from the map, or whose info is missing, is left out without logging.
					Long appId = APMInsightDBUtil.getAppIdForInsId(insId);
					ApplicationInfo appInfo = applicationInfoMap.get(appId);
					if(appInfo != null) {
						InstanceInfo instanceInfo = appInfo.getInstanceInfoById(insId);
						if(instanceInfo != null) {
							instanceInfo.setApplicationName(appInfo.getApplicationName());
							if (userSpecificIds.contains(insId)) {
								JSONObject instanceInfoJson = instanceInfo.getDataAsJSON(true);
								if (dockerInstances.contains(insId)) {
									// For Docker instances, actual_host is set to the server name
									// resolved from the container host.
									instanceInfoJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.actual_host.name(), InsightUtilApi.getServerNameForDocker(instanceInfo.getHost()));
								}
								String vulnerableJar = vulnerableJarsMap.get(insId.toString());
								if(!StringUtils.isEmptyString(vulnerableJar) && !vulnerableJar.equals("Invulnerable")) {
									instanceInfoJson.put("vulnerable_jars_count", vulnerableJar);
								}
								
								instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.instance_info.name(), instanceInfoJson);
								
								instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.tags.name(), instanceIdVsTags != null && instanceIdVsTags.size()>0 ? instanceIdVsTags.get(instanceInfo.getInstanceId()) : new Object[0]);
								
								if(includeMetrics) {
									Object[] apdexRTValues = apdex_rt_values.containsKey(insId) ? (Object[]) apdex_rt_values.get(insId) : null;
									// An instance with no metrics passes null, with 0.0 as the
									// default value given to the helper.
									instanceData.putAll(BaseDataHelper.constructApdexAndRTData(apdexRTValues, 0.0D));
								}
								AvailabilityHealthInfo availabilityHealthInfo = new AvailabilityHealthInfo(instanceInfo.getInstanceId(), ResourceType.INSTANCE, true);
								// A monitor status of 5 clears the managed state and 7 sets
								// maintenance. Any other status keeps the instance managed and not
								// under maintenance.
								boolean isUnManaged = StringUtils.getAsInteger(monitorStatusList.get(insId)) == 5;
								availabilityHealthInfo.setManagedState(!isUnManaged);
								boolean isUnderMaintanence = StringUtils.getAsInteger(monitorStatusList.get(insId)) == 7;
								availabilityHealthInfo.setMaintenance(isUnderMaintanence);
								instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.availability_health_info.name(), availabilityHealthInfo.getDataAsJSON(true));
								
								instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_tls_warning.name(), tlsInstanceIdMap != null && tlsInstanceIdMap.containsKey(insId.toString()));
								
								if(isDataArchivingEnabled) {
									instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.is_data_archiving_enabled.name(), isDataArchivingEnabled);
								}
								AgentConfigInfo insAgentConfig = APMInsightDBUtil.getAgentConfigForInstanceId(insId);
								instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_instance_port_number.name(), insAgentConfig!=null ? insAgentConfig.isShowInstancePortNumber() : true);
								// Every row carries the same unpaged total, so the client can size
								// its pager from any row.
								instanceData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.count.name(), totalCount);
								instancesList.add(instanceData);
							}
						}
					}
				} catch (Exception ex) {
					APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception in fetching the instance details of - " + insId, ex);
				}
			}
			return instancesList;
		} catch (Exception ex) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while filtering APM instances", ex);
			return processErrorResponse(ex);
		}
	}
	
	/**
	 * Feeds the bubble chart helper with application and instance resource types, the filters,
	 * sort, limit and the instanceid log key. The lambda receives a context whose resourceIds are
	 * used as application ids. It preloads application info, the instance map, tags and the TLS
	 * cache, then returns a per-bucket function that fills the detail map for each bucket and
	 * returns its label. Setup exceptions are rethrown wrapped in RuntimeException.
	 */
	public static Object getInstanceDataForBubbleChart(String requestURI, String sort, String limit, String tagIds, String monitorGroupIds, String query, String agentTypes) throws Exception {
		APMInsightLogger.getClientLogger().log(Level.FINE, "request api url = " + requestURI);
		RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
		return BubbleChartContext.executeBubbleChart(requestInfo, ResourceType.APPLICATION.getName(), ResourceType.INSTANCE.getName(), query, monitorGroupIds, tagIds, agentTypes, sort, limit, APMInsightConstants.APM_APPLOG_KEYS.instanceid.name(), "1", ctx -> {
			try {
				Map<String,String> tlsInstanceIdMap = APMInsightCacheAPI.getMap(APMInsightCacheAPI.getCacheKeyWithUserId("APM_TLS_VERSION_WARNING_MONITOR_IDS"));
				Map<Long, ApplicationInfo> applicationInfoMap = APMInsightDBUtil.getAllApplicationInfo(ctx.resourceIds);
				Map<Long,Long> insIdVsAppId;
				List<Long> allInsId;
				if (applicationInfoMap != null && !applicationInfoMap.isEmpty()) {
					insIdVsAppId = APMInsightDBUtil.getAppIdByInsId(applicationInfoMap);
					allInsId = new ArrayList<>(insIdVsAppId.keySet());
				} else {
					insIdVsAppId = new HashMap<>();
					allInsId = new ArrayList<Long>();
				}
				Map<Long,List<String>> instanceIdVsTags = APMInsightClientUtilAPI.getTagsEntries(allInsId.toArray(new Long[0]));
				// The list is copied into a final local so that the inner lambda can capture it.
				// Its size becomes the count on every bucket.
				List<Long> allInsIdFinal = allInsId;
				return (bucket, details) -> {
					Long resourceId = (Long) bucket.get("key");
					// Buckets with no key, a deleted monitor, or the key -1 return null and add no
					// details.
					if(resourceId == null || ctx.deletedMonitors.contains(resourceId) || resourceId == -1) {
						return null;
					}
					Long appId = APMInsightDBUtil.getAppIdForInsId(resourceId);
					ApplicationInfo appInfo = applicationInfoMap.get(appId);
					InstanceInfo instanceInfo =  null;
					String insType = "";
					if(appInfo!=null) {
						instanceInfo = appInfo.getInstanceInfoById(resourceId);
						if(instanceInfo != null) {
							instanceInfo.setApplicationName(appInfo.getApplicationName());
							insType = instanceInfo.getiType().getDisplayName();
						}
					}
					// count is the number of instances across all of the context's applications,
					// not the number of buckets.
					details.put(APMInsightAPIConstants.COMMON_DATA_KEYS.count.name(), allInsIdFinal.size());
					details.put(APMInsightAPIConstants.COMMON_DATA_KEYS.show_tls_warning.name(),tlsInstanceIdMap != null && tlsInstanceIdMap.containsKey(resourceId.toString()));
					details.put(APMInsightAPIConstants.COMMON_DATA_KEYS.tags.name(),instanceIdVsTags != null && !instanceIdVsTags.isEmpty() && instanceInfo != null ? instanceIdVsTags.get(instanceInfo.getInstanceId()) : new Object[0]);
					if (instanceInfo != null) {
						AvailabilityHealthInfo availInfo = new AvailabilityHealthInfo(instanceInfo.getInstanceId(), ResourceType.INSTANCE, true);
						// An empty status reason is replaced with "is Available" before the
						// availability JSON is built.
						if("".equals(availInfo.getStatusReason())) {
							availInfo.setStatusReason("is Available");
						}
						details.put(APMInsightAPIConstants.COMMON_DATA_KEYS.availability_health_info.name(),availInfo.getDataAsJSON(true));
					}
					// Instance info is read again from the database by id, so instance_info is
					// filled even when the application map has no entry. It becomes an empty JSON
					// object when the database has none.
					InstanceInfo insInfo = APMInsightDBUtil.getInstanceInfoForInsId(resourceId);
					JSONObject insJson = new JSONObject();
					if(insInfo!=null) {
						insJson = insInfo.getDataAsJSON(true);
					}
					details.put(APMInsightAPIConstants.COMMON_DATA_KEYS.instance_info.name(), insJson);
					details.put("_insType", insType);
					details.put("_appId", appId);
					
					// The label is the instance name followed by the application name in
					// parentheses, such as "web-1(shop)". It falls back to the bare id when either
					// the instance or the application is unknown.
					String entryKey = insInfo!=null && appInfo !=null ? insInfo.getInstanceName()+"("+appInfo.getApplicationName()+")" : String.valueOf(resourceId);
					return entryKey;
				};
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/**
	 * Returns apdex and response-time values from logs, using the instance's agent apdex
	 * threshold. Any exception, including one from a null agent config, is logged and yields an
	 * empty map.
	 */
	public static Map<String, Object> getInstanceTopBandData(RequestInfo requestInfo, AgentConfigInfo agentConfInfo) throws Exception {
		try {
			return BaseDataHelper.getApdexAndRTValuesFromLogs(agentConfInfo.getApdexThreshold(), requestInfo);
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching instance topband data", e);
		}
		return new HashMap<>();
	}
	
}
