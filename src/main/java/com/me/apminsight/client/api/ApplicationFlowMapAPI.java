package com.me.apminsight.client.api;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.RequestInfo;
import com.me.apminsight.client.api.data.helpers.ApplicationFlowMapHelper;
import com.me.apminsight.client.api.data.helpers.dao.ApplicationPathFlowMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * This class holds the application flow map API's related methods.
 * getApplicationFlowMap     -  This method will return the application flow map data for the specified appilication_id URL and Filter parameters
 * getApplicationFlowMap     -  This method will return the application flow map data for the specified appilication_id URL and Filter parameters
 * getComponentLinkedData    -  This method will return the component linked data for the specified appilication_id
 * getPathFlowData           -  This method will return the path flow data for the specified appilication_id
 * getTxnSplitForFlow        -  This method will return the transaction split data for flow for the specified appilication_id
 * getTracesForPath          -  This method will return the traces data for the path for the specified appilication_id
 */
public class ApplicationFlowMapAPI extends APMInsightBaseAPI{

	/**
	 * To get the application flow map details for the specified application_id
	 * @param requestURI - URL path with the context of this API and application_id
	 * @param filterOptions - Optional filter options applied to filter the data
	 * @param jsonInput - Json parameters to customize the result data
	 * @param logs - Log flag
	 * @param defaultFilter - Default filter
	 * @param isDtCalls
	 * @param newFormat
	 * @return
	 * @throws Exception
	 */
	public static Object getApplicationFlowMap(String requestURI, String filterOptions, String jsonInput, Boolean logs, Boolean defaultFilter, Boolean isDtCalls, Boolean newFormat) throws Exception {
		// Any exception, including a bad filter string, goes to handleApiException, and its result
		// is returned instead of being thrown.
		try {
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
			requestInfo.addCustom("log",logs);
			// Null isDtCalls and newFormat default to false; log and default_filter are stored as
			// given, even when null.
			requestInfo.addCustom("isDtCalls",isDtCalls != null ? isDtCalls : false);
			requestInfo.addCustom("default_filter",defaultFilter);
			requestInfo.addCustom("newFormat",newFormat != null ? newFormat : false);
			// A missing or empty filter stores an empty JSONObject, so filter_json is always
			// present for the helper.
			if(filterOptions != null && !StringUtils.isEmptyString(filterOptions)){
				// The filter must be a JSON object; a JSON array fails the cast and is handled as
				// an error.
				JSONObject filterJSON = (JSONObject)new JSONParser().parse(filterOptions);
				requestInfo.addCustom("filter_json",filterJSON);
			}else{
				requestInfo.addCustom("filter_json",new JSONObject());
			}
			return getApplicationFlowMap(requestInfo);
		}catch(Exception e) {
			return handleApiException(e);
		}
	}
	
	/**
	 * To get the application flow map details for the specified application_id
	 * @param requestInfo - Request info holds the specified application_id details
	 * @return
	 * @throws Exception
	 */
	public static Object getApplicationFlowMap(RequestInfo requestInfo) throws Exception {
		// Callers that already built a RequestInfo enter here directly and get the same error
		// handling.
		try{
			return ApplicationFlowMapHelper.constructApplicationNodes(requestInfo);
		}catch(Exception e) {
			return handleApiException(e);
		}
	}

	/**
	 * To get the component linked data for the application_id and hostName
	 * @param requestURI - URL path with the context of this API and application_id
	 * @param hostName
	 * @return
	 * @throws Exception
	 */
	public static Object getComponentLinkedData(String requestURI, String hostName) throws Exception {
		try{
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
			return ApplicationFlowMapHelper.getReqCountDataForConnectedHost(requestInfo, hostName);
		}catch(Exception e) {
			return handleApiException(e);
		}
	}

	/**
	 * To get the path flow map data for the application_id specified in the requestURI
	 * @param requestURI - URL path with the context of this API and application_id
	 * @return
	 * @throws Exception
	 */
	public static Object getPathFlowData(String requestURI) throws Exception {
		try{
			RequestInfo rinfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
			// The "PATH" mode builds the path flow for the application in the request.
			ApplicationPathFlowMap pathFlowMap = new ApplicationPathFlowMap(rinfo,rinfo.getApplicationId(),"PATH");
			return pathFlowMap.getMappingDetails().toJSONPFM();
		}catch(Exception e) {
			return handleApiException(e);
		}
	}


	/**
	 * To get the transaction split data for flow for the application_id specified in the requestURI
	 * @param requestURI
	 * @return
	 * @throws Exception
	 */
	public static Object getTxnSplitForFlow(String requestURI) throws Exception {
		try{
			RequestInfo rinfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
			// A null request info gives an empty JSONArray, not an error.
			return rinfo != null ? ApplicationFlowMapHelper.getTxnWithPathSplitUp(rinfo) : new JSONArray();
		}catch(Exception e) {
			return handleApiException(e);
		}
	}

	/**
	 * To get the traces data for transaction for flow for the application_id specified in the requestURI
	 * @param requestURI
	 * @param txn_name
	 * @param path
	 * @param sort_key
	 * @return
	 * @throws Exception
	 */
	public static Object getTracesForPath(String requestURI, String txn_name, String path, String sort_key) throws Exception {
		try{
			RequestInfo rinfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
			// A null request info gives an empty JSONArray; txn_name, path and sort_key are passed
			// through unchecked.
			return rinfo != null ? ApplicationFlowMapHelper.getTracesForPath(rinfo,txn_name,path, sort_key) : new JSONArray();
		}catch(Exception e) {
			return handleApiException(e);
		}
	}

}
