/*
 * Serves service-map data (the map itself, component lists, single-component details, transactions
 * per component and server metrics) as JSON built from a request URI and optional JSON input. Each
 * public chain of overloads fills absent arguments with null and ends in the widest overload,
 * which builds a RequestInfo with constructRequestInfo. When isAllTraces reads as true, that
 * overload hands the request to a ServiceMapHelper method working from logs; otherwise it builds
 * the response from database lookups in the private helpers here. Exceptions in the widest
 * overloads go to handleApiException, and its result becomes the return value.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.client.struts.bean.RTInfo;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationConfig;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.ServiceMapHelper;

import java.util.List;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * <p>
 * ServiceMapAPI will provide constructed service map values in JSONObject format based on resource id(s) & type(s)
 * <p>
 * getServiceMap(String requestURI) will return the service map structure in JSONObject format inorder to
 * to construct a particular view.
 * <p>
 * getServiceMap(String requestURI, String jsonInput) will return the service map structure for the request
 * described by requestURI and jsonInput.
 * <p>
 * getComponentsList(String requestURI) will return the list of all components available for a given resource.
 * <p>
 * getComponentsList(String requestURI, String jsonInput, Boolean isServer) will return the list of components based on the input given in jsonInput.
 * <p>
 * getComponentData(String requestURI, Long compId, String compType) will return the specific(based on component id or type) node information in JSONObject format inorder to
 * to construct a particular view.
 *
 *
 */
public class ServiceMapAPI extends APMInsightBaseAPI {
	
		
	public static JSONObject getServiceMap(String requestURI) throws Exception {
		return getServiceMap(requestURI,null);
	}

	public static JSONObject getServiceMap(String requestURI,String jsonInput) throws Exception{
		return getServiceMap(requestURI, jsonInput, null, null);
	}

	public static JSONObject getServiceMap(String requestURI, String txnName, Boolean isAllTraces) throws Exception {
		return getServiceMap(requestURI, null, txnName, isAllTraces);
	}

	/**
	 * Widest map overload: txnName is passed on only to the log-based branch; the database branch
	 * uses only requestInfo.
	 */
	public static JSONObject getServiceMap(String requestURI,String jsonInput, String txnName, Boolean isAllTraces) throws Exception{
		try{
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
			if(StringUtils.getAsBoolean(isAllTraces)) {
				return ServiceMapHelper.getAllMappedComponentDetails(requestInfo, txnName);
			}
			return constructServiceMapJson(requestInfo);
		}
		catch(Exception e){
			// The value from handleApiException is cast to JSONObject, so the error response must
			// be a JSONObject or the cast throws from inside the catch.
			return (JSONObject)handleApiException(e);
		}
	}
	
	public static Object getComponentsList(String requestURI) throws Exception{
		return getComponentsList(requestURI, null, null);
	}
	
	public static Object getComponentsList(String requestURI, String jsonInput, Boolean isServer) throws Exception {
		return getComponentsList(requestURI, jsonInput, isServer, null,  null);

	}
	
	/**
	 * Declared as Object because the error path returns handleApiException's result uncast, while
	 * the normal path returns a JSONArray.
	 */
	public static Object getComponentsList(String requestURI, String jsonInput, Boolean isServer, String txnName, Boolean isAllTraces) throws Exception {
		try {
			RequestInfo requestInfo = ServiceMapAPI.constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
			// isServer is stored on requestInfo before the branch, so the flag travels with the
			// request object whichever helper runs.
			requestInfo.addCustom("isServer", isServer);
			if(StringUtils.getAsBoolean(isAllTraces)) {
				return ServiceMapHelper.getComponentsListFromLogs(requestInfo, txnName);
			}

			return getComponentsList(requestInfo);
		} catch(Exception e) {
			return handleApiException(e);
		}
	}
	
	public static JSONObject getComponentData(String requestURI, Long compId, String compType)throws Exception{
		return getComponentData(requestURI, compId, compType, null);
	}

	public static JSONObject getComponentData(String requestURI, Long compId, String compType, String jsonInput)throws Exception{
		return getComponentData(requestURI, compId, compType, jsonInput, null, null, null);
	}

	/**
	 * compDetails and txnName matter only to the log-based branch; the database branch relies on
	 * compType or the resource id.
	 */
	public static JSONObject getComponentData(String requestURI, Long compId, String compType, String jsonInput, Boolean isAllTraces, String compDetails, String txnName)throws Exception{
		try{
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
			// A positive compId replaces the resource id only when no compType is given, e.g.
			// compType null and compId 42 makes the later lookup use resource id 42. This happens
			// before the log branch, so both paths see it.
			if(compType == null && compId != null && compId > 0){
				requestInfo.setResourceId(compId);
			}
			if(StringUtils.getAsBoolean(isAllTraces)) {
				return ServiceMapHelper.getComponentDataFromLogs(requestInfo, compDetails, txnName);
			}
			return getComponentData(requestInfo, compType);
		}
		catch(Exception e){
			return (JSONObject)handleApiException(e);
		}
	}

	public static JSONObject getTxnsSpecificToComponent(String requestURI, Long compId, String compType) throws Exception {
		return getTxnsSpecificToComponent(requestURI, compId, compType, null);
	}

	public static JSONObject getTxnsSpecificToComponent(String requestURI, Long compId, String compType, String jsonInput) throws Exception{
		return getTxnsSpecificToComponent(requestURI, compId, compType, jsonInput, null, null);
	}

	public static JSONObject getTxnsSpecificToComponent(String requestURI, Long compId, String compType, String jsonInput, Boolean isAllTraces, String compDetails) throws Exception{
		try{
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
			// Unlike getComponentData, the log branch is checked first, so the compId override
			// below never reaches ServiceMapHelper.getComponentTxnFromLogs.
			if(StringUtils.getAsBoolean(isAllTraces)) {
				return ServiceMapHelper.getComponentTxnFromLogs(requestInfo, compDetails);
			}
			if(compType == null && compId > 0){
				requestInfo.setResourceId(compId);
			}
			return getTxnsSpecificToComponent(requestInfo, compType);
		}
		catch(Exception e){
			return (JSONObject)handleApiException(e);
		}
	}

	
  /**
   * Fills the root node, then adds the components array. constructRootNode catches its own errors,
   * so this catch covers the component lookup; on failure the JSON is returned holding only the
   * root fields.
   */
  public static JSONObject constructServiceMapJson(RequestInfo requestInfo) {
	  JSONObject serviceMapJson = new JSONObject();
        try {
		constructRootNode(requestInfo, serviceMapJson);
		//add the mapped component details
		serviceMapJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.components, ServiceMapHelper.getMappedComponentDetails(requestInfo));
        } catch(Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE,"Service Map API : Unable to construct service map json", ex);
        }
        return serviceMapJson;
}
	
    /**
     * Method to get applicationId from the requestInfo Object and add the basic information of the application as the Root node JSON
     *
     * <pre>
     *  Adds to serviceMapJson
     *  {
     *     application_id :
     *     application_name :
     *     status :
     *     type :
     *     instances : [ ... ]
     *  }
     * </pre>
     *
     * @param reqInfo
     * @param serviceMapJson
     */
    private static void constructRootNode(RequestInfo reqInfo, JSONObject serviceMapJson) {
        // application_name first gets the application's name and is replaced by a transaction name
        // when the request targets a transaction of this application. Any exception is logged and
        // leaves serviceMapJson with whatever keys were put before it.
        try {
            long applicationId = reqInfo.getApplicationId();
            long scopeId = reqInfo.getScopeId();
            ResourceType rType = reqInfo.getScope();
	    ApplicationInfo applicationInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
            serviceMapJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.application_id, applicationId);
            serviceMapJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.application_name, applicationInfo.getApplicationName());
	    TransactionInfo txnInfo = null;
	    // A transaction is looked up only for a positive resource id that differs from the
	    // application id, e.g. application 10 with resource 25 calls getTxnInfoById(25, 10).
	    if(reqInfo.getResourceId() != 0L && reqInfo.getResourceId() > 0 && reqInfo.getResourceId() != reqInfo.getApplicationId()){
			txnInfo = APMInsightDBUtil.getTxnInfoById(reqInfo.getResourceId(), applicationId);
			if(txnInfo != null) {
				serviceMapJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.application_name, txnInfo.getTransactionName());
			}
		} 
            serviceMapJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.status, ServiceMapHelper.getResourceAvailability(applicationId,ResourceType.APPLICATION));
            serviceMapJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.type, 0); // 0 represents application node
            JSONArray instancesArray = new JSONArray();
	    // The port-number flag comes from the agent config of the application's first instance.
	    // The instance array needs at least one entry; otherwise indexing throws, the catch logs
	    // it and the instances key is never put.
	    Boolean showInstancePortNumber = APMInsightDBUtil.getAgentConfigForInstanceId(applicationInfo.getInstanceIds()[0]).isShowInstancePortNumber();
            // Three cases: instance scope lists just that instance; a transaction view lists one
            // entry named after the transaction with status 1; any other scope lists the request's
            // sub-resource instances.
            if (rType.equals(ResourceType.INSTANCE)) {
		JSONObject instanceInfoJson = ServiceMapHelper.getInstanceInfoJson(scopeId, showInstancePortNumber, reqInfo);
                instancesArray.add(instanceInfoJson); 
            } else if(txnInfo != null){
		    JSONObject instanceInfoJson = new JSONObject();
            	    instanceInfoJson.put("instance_name", txnInfo.getTransactionName());
		    instanceInfoJson.put("status", 1);
		    instancesArray.add(instanceInfoJson);
            } else {
                //To get instance Id & status
			    ApplicationConfig appConfig = InsightUtilApi.getAppConfig(reqInfo.getApplicationId());
	            // && binds tighter than ||, so account-level autoscale turns filtering on even
	            // when appConfig is null.
	            boolean isAutoScaleEnabled = appConfig != null && appConfig.isAutoScaleEnabled() || InsightUtilApi.isAccountLevelAutoscaleEnabled();
                for (Long instanceId : reqInfo.checkAndGetSubResourceIds()) {       	            
	                // With autoscale off every instance is listed; with it on, instances reported
	                // as unmanaged are skipped.
	                if(!isAutoScaleEnabled || !InsightUtilApi.isUnManaged(instanceId)){
	            	    JSONObject instanceInfoJson = ServiceMapHelper.getInstanceInfoJson(instanceId, showInstancePortNumber, reqInfo);
	            	    instancesArray.add(instanceInfoJson);			    
	                }
                }
            }
            serviceMapJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.instances, instancesArray);
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Service Map API : assignRootNodeDetails : Exception while assigning root node details", ex);
        }
    }

    /**
     * Two steps: raw component rows come from the helper, then the helper adds meta information to
     * each row and returns the array.
     */
    private static JSONArray getComponentsList(RequestInfo requestInfo) {
    	JSONObject filterData = new JSONObject();
    	    	
    	//get components raw data
		List<Object[]> componentsList = ServiceMapHelper.getComponentsRawData(requestInfo);
    	
		//append the components information to each of the components retrieved               
		return ServiceMapHelper.appendComponentsMetaInfo(requestInfo,componentsList);
	}

	/**
	 * A lookup by type leaves host_name as an empty string. A lookup by resource id decrypts the
	 * stored host and appends the port, giving a value such as "host:8080".
	 */
	private static JSONObject getComponentData(RequestInfo requestInfo, String compType) {
		JSONObject responseJson = new JSONObject();
		String hostName = "";
	    ComponentInfo compInfo;
		if(compType != null){
			compInfo = APMInsightDBUtil.getComponentInfoByType(requestInfo.getApplicationId(), compType);
		} else {
			compInfo = APMInsightDBUtil.getComponentInfo(requestInfo.getApplicationId(), requestInfo.getResourceId());
			hostName = InsightUtilApi.getDecryptedValue(requestInfo.getApplicationId(), compInfo.getHost())+":"+compInfo.getPort();
		}
		responseJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.host_name.name(), hostName);
		// Missing component info or response-time data is written as an empty string instead of
		// leaving the key out.
		responseJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.component_info.name(), compInfo != null ? compInfo.getDataAsJSON(true):"");
		// compType is passed even when it is null, as it is for lookups by resource id.
		RTInfo rtInfo = ServiceMapHelper.getResTimeValues(requestInfo, compType); 
		responseJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.response_time_data.name(), rtInfo != null ? rtInfo.getDataAsJSON(true):"");
		return responseJson;
	}
	
	private static JSONObject getTxnsSpecificToComponent(RequestInfo requestInfo, String compType){
		JSONObject responseJson = new JSONObject();
		// The helper's transaction list is wrapped under the key "txn_list".
		responseJson.put("txn_list", ServiceMapHelper.retrieveAllTransactions(requestInfo, compType));
		return responseJson;	
	}

    /**
     * requestInfo is built outside the try, so errors parsing the URI reach the caller. A null
     * host returns null before any metrics query; query errors are logged and also give null.
     */
    public static Object getServerMetrics(String requestURI, String host) throws Exception{
        JSONArray serverMetricsJSONArray = new JSONArray();
		RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN,requestURI);
		try{
			if(host == null)
				return null;
			return ServiceMapHelper.getServerMetricsData(requestInfo, host);
		}
		catch(Exception ex){
		    APMInsightLogger.getClientLogger().log(Level.SEVERE,"Service Map API : Exception while getting server metrics",ex);
		}
		    return null;
    }

}
