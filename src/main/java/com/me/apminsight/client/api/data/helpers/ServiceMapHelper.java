/*
 * Builds the service-map JSON for one application. It shows the external components its
 * transactions call, grouped by component name with per-host metrics, and adds instance and
 * transaction detail. One path reads rows from the raw-data SQL store: getMappedComponentDetails
 * runs getComponentsRawData, then getComponentsAndHostDetails, then constructSubgrpJson, and
 * appendComponentsMetaInfo feeds computeAndAppendComponentMetrics. A second path reads aggregated
 * trace rows from the app-logs store "s247apmtracedata". Grouping uses JSONObject keys in a
 * Hashtable; because JSONObject is a HashMap, keys with equal content share one bucket. Many
 * public methods catch every exception, log it and return an empty, partial or null result instead
 * of throwing.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.client.struts.bean.RTInfo;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.dao.ApplicationConfig;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ComponentInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.dao.TransactionInfo;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.APMInsightQueryConstructor;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightAPIConstants;
import com.me.apminsight.client.api.GraphsAPI;

import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ServiceMapHelper extends BaseDataHelper{
	
	/**
	 * Reads only the application id from the cloned context. It then fetches the raw component
	 * rows, buckets them by component and host, and flattens the buckets into an array. Any
	 * failure, including a row that getComponentsAndHostDetails cannot parse, is logged and turns
	 * into an empty array.
	 */
	public static JSONArray getMappedComponentDetails(RequestInfo requestInfo) throws Exception {

		try{
			PartitionContext cxt = (PartitionContext) requestInfo.getPartitionContext().clone();
			long applicationId = cxt.getApplicationId();
			
			// Each row is an Object[] read by position downstream: [0] component id, [1]
			// throughput, [2] request count, [3] response time, [4] failed count, [5] total
			// response time.
			List<Object[]> componentsInfo = getComponentsRawData(requestInfo);
			Hashtable componentsAndHostDetails = getComponentsAndHostDetails(applicationId, componentsInfo,requestInfo);
			return constructSubgrpJson(componentsAndHostDetails);

		}catch (Exception ex) {
			APMInsightLogger.getClientLogger().log(Level.WARNING, "Service Map Helper : Unable to fetch the mapped components info",ex);
			return new JSONArray();
		}
	}

	/**
	 * Returns the SQL text for component details over the request's time pair, or null after
	 * logging if anything throws. There are three cases. With a partition map, it queries the
	 * table names listed for the request's application id. With a positive resource id other than
	 * the scope id, it filters by that transaction. Otherwise it queries by parent id through the
	 * cloned partition context.
	 */
	public static String getComponentsQueryString(RequestInfo requestInfo, Map<Long, List<String>> partitionInfos) {

		try {
			// The clone absorbs the setDataTableType call below, so the caller's partition context
			// keeps its own table type.
			PartitionContext cxt = (PartitionContext) requestInfo.getPartitionContext().clone();
			DataTableType dtType = APMDataTableType.COMPONENTDETAILS_DATA;
			cxt.setDataTableType(dtType);
			String lookUpInfo = dtType.getLookupInfo(DataType.RAW, requestInfo.getPartitionContext().getApplicationId());
			Long[] timeWindow = requestInfo.getTimePair();
			String sql;
			
			APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);
			// This mutates the caller's RequestInfo, not a copy, so the TRANSACTION resource type
			// stays set after this method returns.
			requestInfo.setResourceType(ResourceType.TRANSACTION);
			// SELECTED_DAY and CUSTOM_RANGE windows derive their interval from the actual start
			// and end in timeWindow. Every other window uses its own fixed interval in minutes.
			int timeInterval = !(requestInfo.getTimeWindow().equals(TimeWindow.SELECTED_DAY) || requestInfo.getTimeWindow().equals(TimeWindow.CUSTOM_RANGE))  ? requestInfo.getTimeWindow().getTimeIntervalInMinutes() : requestInfo.getTimeWindow().getTimeIntervalInMinutes(timeWindow);
			// Positional parameters: interval, a null placeholder, the parent id param, start
			// time, end time. Their order must match the placeholders of the named query.
			Object[] queryParams = new Object[] { timeInterval, null, getParentIdParam(requestInfo), timeWindow[0], timeWindow[1] };
			// The runtime type of this array is String[], so storing any non-String element in it
			// would throw ArrayStoreException.
			Object unionQueryParams[] = new String[]{null};
			
			if(partitionInfos != null){
				// If the map has no entry for this application id, tableNames is null and the next
				// line throws. The catch below then returns null.
				List<String> tableNames = partitionInfos.get(requestInfo.getApplicationId());
				sql = qC.constructQuery("get.componentdetails.byid", tableNames.toArray(new String[tableNames.size()]),queryParams,1,unionQueryParams);
			}else if(requestInfo.getResourceId() != 0 && requestInfo.getResourceId() > 0 && requestInfo.getResourceId() != requestInfo.getScopeId()){
				// The transaction variant inserts the resource id just before the two time bounds,
				// matching the parameter order of "get.componentdetails.bytxnid".
				queryParams = new Object[] { timeInterval, null, getParentIdParam(requestInfo), requestInfo.getResourceId(), timeWindow[0], timeWindow[1] };
				sql = qC.constructQuery("get.componentdetails.bytxnid", cxt, queryParams,1,unionQueryParams);
			}else {
				sql = qC.constructQuery("get.componentdetails.byid", cxt, queryParams,1,unionQueryParams);
			}
			return sql;
		} catch (Exception ex) {
			APMInsightLogger.getClientLogger().log(Level.WARNING, "Service Map Helper : Unable to fetch forming components raw query",ex);
			return null;
		}
	}
	
	/**
	 * Passes a null partition map, so the query always comes from one of the two context-based
	 * branches of getComponentsQueryString.
	 */
	public static List<Object[]> getComponentsRawData(RequestInfo requestInfo) {
		try{
			String sql = getComponentsQueryString(requestInfo,null);
			return SQLQueryAPI.getAsListOfArray(sql,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		}catch (Exception ex) {
			APMInsightLogger.getClientLogger().log(Level.WARNING, "Service Map Helper : Unable to fetch the components raw data",ex);
			// JSONArray is a raw ArrayList, so an empty one satisfies the List<Object[]> return
			// type. Callers that only iterate simply see no rows.
			return new JSONArray();
		}
	}
	
	/**
	 * Queries response-time values for one resource, or for every component of compType when one
	 * is given, and wraps the first result row in an RTInfo. Row positions [0] and [1] become the
	 * first and fourth constructor arguments as doubles, and [2] and [3] become the last two as
	 * longs; the second and third arguments are fixed at 0. Returns null when the query throws.
	 */
	public static RTInfo getResTimeValues(RequestInfo requestInfo, String compType) {
		Object[] rtValues = null;
		try {
			// Unlike the other query builders, this sets the table type on the request's own
			// partition context, and that context is what is passed to constructQuery below. The
			// change is visible to later users of requestInfo.
			requestInfo.getPartitionContext().setDataTableType(getDataTableType(requestInfo.getResourceType(), "r_time"));
			DataTableType dtType = APMDataTableType.COMPONENTDETAILS_DATA;
			Long[] timeWindow = requestInfo.getTimePair();
			String lookUpInfo = dtType.getLookupInfo(DataType.RAW, requestInfo.getApplicationId());
			// The id column name is passed as a query parameter next to its value, so the named
			// query takes both the column and the id or ids to match.
			String idColumnName = dtType.getIdColumnName();
			// A non-null compType widens the filter from the single request resource to every
			// component id of that type in the application.
			Object resIdParam = compType != null ? APMInsightDBUtil.getComponentIdsForType(requestInfo.getApplicationId(), compType) : requestInfo.getResourceId();
			APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);
			int timeInterval = !(requestInfo.getTimeWindow().equals(TimeWindow.SELECTED_DAY) || requestInfo.getTimeWindow().equals(TimeWindow.CUSTOM_RANGE)) ? requestInfo.getTimeWindow().getTimeIntervalInMinutes() : requestInfo.getTimeWindow().getTimeIntervalInMinutes(timeWindow);
			Object[] queryParams = new Object[] { timeInterval, null, idColumnName, resIdParam, getParentIdParam(requestInfo),
					timeWindow[0], timeWindow[1] };
			// This query's union parameters carry the interval and a null, unlike the single-null
			// union array used by the other builders.
			String query = qC.constructQuery("get.rtvalues.bycomp", requestInfo.getPartitionContext(), queryParams, 1, new Object[] { timeInterval, null });
			rtValues = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
		} catch (Exception e) {
			APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching attributeValues for resource", e);
		}
		
		// rtValues is still null here if any step above threw, and in that case the method returns
		// null.
		if(rtValues != null) {
			RTInfo rtInfo = new RTInfo(StringUtils.getAsDouble(rtValues[0]), 0, 0, StringUtils.getAsDouble(rtValues[1]) , StringUtils.getAsLong(rtValues[2]), StringUtils.getAsLong(rtValues[3]));
			return rtInfo;
		}
		return null;
	}
    
    /**
     * Lists the transactions that called the given component, or all components of compType, with
     * their counts. The rows are enriched through assignMetaDataToTxnsDetails. On any failure it
     * returns whatever array was assigned last, which is empty unless enrichment already finished.
     */
    public static JSONArray retrieveAllTransactions(RequestInfo requestInfo, String compType) {
    	JSONArray txnsSpecificToComponents = new JSONArray();
		try {
				PartitionContext cxt = (PartitionContext) requestInfo.getPartitionContext().clone();
				long applicationId = cxt.getApplicationId();
				DataTableType dtType = APMDataTableType.COMPONENTDETAILS_DATA;
				cxt.setDataTableType(dtType);
				String lookUpInfo = dtType.getLookupInfo(DataType.RAW, requestInfo.getPartitionContext().getApplicationId());
				Long[] timeWindow = requestInfo.getTimePair();
				String sql;
				
				APMInsightQueryConstructor qC = new APMInsightQueryConstructor(lookUpInfo, timeWindow);
				String idColumnName = dtType.getIdColumnName();
				// Same selection as getResTimeValues: all ids for the component type, or the
				// request's resource id when compType is null.
				Object idValue = compType != null ? APMInsightDBUtil.getComponentIdsForType(applicationId, compType) : requestInfo.getResourceId();
				
				// Parameter order here is placeholder, parent id, start, end, id column, id value,
				// and constructQuery gets 0 rather than 1 as its fourth argument.
				Object[] queryParams = new Object[] { null, getParentIdParam(requestInfo), timeWindow[0], timeWindow[1], idColumnName , idValue};
				Object unionQueryParams[] = new String[]{null};
				sql = qC.constructQuery("get.txndetails.bycompid", cxt, queryParams,0,unionQueryParams);
				List<Object[]> txnDetails = SQLQueryAPI.getAsListOfArray(sql,SQLQueryAPI.getQueryEnvironment().getRawDataDBAdapter());
				// Rows are expected as [0] transaction id, [1] transaction count, [2] total count,
				// [3] failed count.
				txnsSpecificToComponents = assignMetaDataToTxnsDetails(applicationId,txnDetails);
		}catch(Exception ex) {
				APMInsightLogger.getClientLogger().log(Level.WARNING, "Service Map Helper : Unable to retrieve the transaction details",ex);
		}
		return txnsSpecificToComponents;
	}
    
    /**
     * Falls back to 1 when no availability is stored. 1 is the same status this file writes for
     * hosts without failures.
     */
    public static Integer getResourceAvailability(Long resourceId, ResourceType rType) {
    	Integer availability = AttributeAndThresholdAPI.getAvailabilityStatusFromCass(resourceId);
    	return availability != null ? availability : 1;
    }
    
    /**
     * Builds one instance node: id, display name, availability, mapped server id and response-time
     * data. On failure it returns the keys filled so far, so instance_id can appear alone.
     */
    public static JSONObject getInstanceInfoJson(Long instanceId, Boolean showInsPortNumber, RequestInfo requestInfo)
    {
    	JSONObject instanceJson = new JSONObject();
    	try {
    		InstanceInfo instanceInfo = APMInsightDBUtil.getInstanceInfoForInsId(instanceId); 
    		instanceJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.instance_id, instanceId);
    		
    		// For example, host "web1" and port 8080 give "web1:8080" when ports are shown and
    		// "web1" otherwise. A null showInsPortNumber fails on unboxing and ends in the catch
    		// below.
    		String insName = instanceInfo.getHost() + (showInsPortNumber ? ":"+instanceInfo.getPort() : "");
    		// Generated names starting with "Instance_" wrap the host text. Instance name
    		// "Instance_3" with "web1:8080" becomes "Instance_3(web1:8080)"; any other instance
    		// name is replaced by the host text alone.
    		insName = instanceInfo.getInstanceName().startsWith("Instance_") ? instanceInfo.getInstanceName()+"("+insName+")" : insName;
    		
    		instanceJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.instance_name, insName);
    		instanceJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.status, getResourceAvailability(instanceId, ResourceType.INSTANCE));
    		instanceJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.mapped_mon_id,instanceInfo.getServerId());
    		
    		// Works on a clone so that repointing resource and scope to this instance leaves the
    		// caller's request unchanged.
    		RequestInfo reqInfoClone = (RequestInfo)requestInfo.clone();
    		reqInfoClone.setResourceType(ResourceType.INSTANCE);
    		reqInfoClone.setResourceId(instanceId);
    		reqInfoClone.setScope(ResourceType.INSTANCE);
    		reqInfoClone.setScopeId(instanceId);
    		// Only the "response_time_data" entry of the returned map is kept.
    		instanceJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.response_time_data, BaseDataHelper.getApdexAndRTvalues(instanceId, reqInfoClone).get("response_time_data"));
    	}
    	catch(Exception ex) {
    		APMInsightLogger.getClientLogger().log(Level.WARNING, "Exception in constructing request info for instance " + instanceId, ex);
    	}
		return instanceJson;
    }
    
    /**
     * Buckets external-component rows by a small JSONObject key: component name plus four constant
     * flags. If a component is mapped to an instance, its name is replaced by "APPLICATION", so
     * all such components share one bucket. Inside a bucket, a row whose host text matches an
     * existing entry is merged into that entry; otherwise it becomes a new entry. A Long.parseLong
     * failure on the failed-count column is not caught here and reaches the caller.
     */
    private static Hashtable getComponentsAndHostDetails(Long applicationId, List<Object[]> componentsInfo, RequestInfo rInfo){
    	
    	Hashtable hashTable = new Hashtable();
    	// Counts up across every component in this call, so each new host entry gets a host_id
    	// suffix that is unique within the result.
    	int nodeId = 0;
    	// Maps component id strings to JSON strings of ComponentInfo, which is why the row id is
    	// turned into a String before lookup.
    	Map compInfo = APMInsightDBUtil.getAllComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_ID_VS_OBJECT");
    	Map<Long,String> instanceVsAppName = new HashMap();
    	for(Object[] eachRow : componentsInfo) {
    		
	    		String compIdString = String.valueOf(eachRow[0].toString());
	    		Long componentId = Long.parseLong(compIdString);
	    		String jsonStr = (String) compInfo.get(compIdString);
	    		ComponentInfo cInfo = (ComponentInfo) JSONConverter.getDataAsObject(jsonStr, ComponentInfo.class);
	    		
	    		
				// Rows are kept only for external components with a non-empty host; all other rows
				// are skipped without being counted anywhere.
				if(cInfo != null && cInfo.isExtComponent() && !StringUtils.isEmptyString(cInfo.getHost()))    		
	    		{
	    				String subgrpName = cInfo.getComponentName();
	    				JSONObject subgrpJson = new JSONObject();
	    				subgrpJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.component_type, subgrpName);
	    				subgrpJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.status, 1);
	    				subgrpJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.type, 1);
	    				subgrpJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.hideNode, 1);
	    				subgrpJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.fontBold, 1);
	    				
	    				JSONObject subgrpMonitorInfo = new JSONObject();
	    				// A port of -1 means no port suffix. Host "db1" with port 5432 becomes
	    				// "db1:5432", port -1 gives just "db1", and port 0 still gives "db1:0".
	    				String hostName = (String)cInfo.getHost()+(cInfo.getPort() > -1 ?":"+cInfo.getPort() : "");
	    				JSONArray subgrpMonitorsCheck = (JSONArray)hashTable.get(subgrpJson);
	    				JSONObject subgrpMonitorInfoCheck = new JSONObject();
	    				
	    				// When the component points to a monitored instance, the key changes to
	    				// "APPLICATION" before the bucket lookup at the second get, so it files
	    				// under that bucket.
	    				if(cInfo.getMappedInstanceId() > 0) {
	    					subgrpJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.component_type, "APPLICATION");
	    					try {
	    						String appName;
	    						
	    						// Caches application names per mapped instance so each instance is
	    						// fetched at most once per call. If the fetch throws, the host
	    						// text keeps no name suffix and the row is still processed.
	    						if(instanceVsAppName.get(cInfo.getMappedInstanceId()) != null) {
	    							appName = instanceVsAppName.get(cInfo.getMappedInstanceId());
	    							
	    						}
	    						else {
			    					InstanceInfo insInfo = APMInsightDBUtil.getInstanceInfoForInsId(cInfo.getMappedInstanceId());
			    					appName = insInfo.getApplicationName();
			    					instanceVsAppName.put(cInfo.getMappedInstanceId(), appName);
	    						}
	    						
			    				// For example, "db1:5432" mapped to an instance of application
			    				// "appA" becomes "db1:5432 (appA)", and this full text is what
			    				// later rows must match to merge.
			    				hostName = hostName + " (" + appName + ")";
	    					}
	    					catch(Exception e) {
	    						APMInsightLogger.getClientLogger().log(Level.SEVERE, "Service Map Helper : Unable to fetch instance details",e);
	    					}
	    				}
	    				
	    				// Looked up again after the key may have changed to "APPLICATION", so the
	    				// bucket found matches the final key.
	    				subgrpMonitorsCheck = (JSONArray)hashTable.get(subgrpJson);
	    				if(subgrpMonitorsCheck != null) {
	    					boolean  continueCheck = true; // looping stops on the first host match
	    					for(int index = 0; index < subgrpMonitorsCheck.size() && continueCheck; index++) {
	    						// containsValue compares hostName with every value in the entry,
	    						// not only host_name.
	    						if( ((JSONObject)subgrpMonitorsCheck.get(index)).containsValue(hostName) == true) {
	    							subgrpMonitorInfoCheck = ((JSONObject)subgrpMonitorsCheck.get(index));
	    							continueCheck = false; 
	    						}
	    					}
	    				}
	    				
	    				// The merge path sums into the existing entry. Example: stored 10 requests
	    				// and 500 total time, row 5 requests and 250 total time, giving 15
	    				// requests and response time 750/15 = 50. With zero combined requests,
	    				// response_time becomes null.
	    				if(subgrpMonitorInfoCheck.isEmpty() == false && subgrpMonitorInfoCheck.containsValue(hostName) == true) {
							Double throughPut = StringUtils.getAsDouble(subgrpMonitorInfoCheck.get(APMInsightAPIConstants.ServiceMapJsonKeys.throughput));
							Long requestCount = StringUtils.getAsLong(subgrpMonitorInfoCheck.get(APMInsightAPIConstants.ServiceMapJsonKeys.request_count));
							Long responseTime = StringUtils.getAsLong(subgrpMonitorInfoCheck.get(APMInsightAPIConstants.ServiceMapJsonKeys.total_response_time));
							Long failedCtOld = StringUtils.getAsLong(subgrpMonitorInfoCheck.get(APMInsightAPIConstants.ServiceMapJsonKeys.failed_count));
							subgrpMonitorInfoCheck.put(APMInsightAPIConstants.ServiceMapJsonKeys.throughput, StringUtils.getAsDouble(eachRow[1]) + throughPut);
							
							// After a merge, request_count is held as a Double even though
							// first-time entries hold the raw row value.
							Double totalReqCount = StringUtils.getAsDouble(eachRow[2]) + requestCount ;
							subgrpMonitorInfoCheck.put(APMInsightAPIConstants.ServiceMapJsonKeys.request_count, totalReqCount);
												
							subgrpMonitorInfoCheck.put(APMInsightAPIConstants.ServiceMapJsonKeys.response_time,totalReqCount.doubleValue() > 0.0 ? (StringUtils.getAsDouble(eachRow[5]) + responseTime)/ totalReqCount : null);

							// The failed count must parse as a whole number; text such as "2.0"
							// throws NumberFormatException.
							Long failedCt = Long.parseLong(eachRow[4].toString());
							Long newFailedCt = StringUtils.getAsLong(failedCt + failedCtOld);
							subgrpMonitorInfoCheck.put(APMInsightAPIConstants.ServiceMapJsonKeys.failed_count, newFailedCt);
							subgrpMonitorInfoCheck.put(APMInsightAPIConstants.ServiceMapJsonKeys.total_response_time, StringUtils.getAsDouble(eachRow[5]) + responseTime);
							// Any failure on any merged row marks the whole host entry as status
							// 0.
							subgrpMonitorInfoCheck.put(APMInsightAPIConstants.ServiceMapJsonKeys.status, newFailedCt > 0 ?0:1);
							// Skips the list add below, because the merged entry is already in its
							// bucket.
							continue;
	    				}
	    				else {
	    					// A first-seen host copies the row values as they are; only
	    					// failed_count is converted to a Long.
	    					subgrpMonitorInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.component_id, componentId);
	    					subgrpMonitorInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.host_name, hostName);
	    					// For example, the first new host gives "db1:5432_0" and the next one,
	    					// in any component, gets suffix _1.
	    					subgrpMonitorInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.host_id, hostName+"_"+(nodeId++));
		    				subgrpMonitorInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.throughput, eachRow[1]); 
		    				subgrpMonitorInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.request_count, eachRow[2]);
		    				subgrpMonitorInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.response_time, eachRow[3]);
		    				Long failedCt = Long.parseLong(eachRow[4].toString());
		    				subgrpMonitorInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.failed_count, failedCt);
		    				subgrpMonitorInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.total_response_time, eachRow[5]);
		    				subgrpMonitorInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.status, failedCt > 0 ?0:1);
		    				subgrpMonitorInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.type, 1);
		    				if(cInfo.getMappedInstanceId() > 0) {
		    					subgrpMonitorInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.mapped_mon_id, cInfo.getMappedInstanceId());
		    				}
	
	    				}
	    				// Reuses the bucket's list when the key exists and stores it back, so a
	    				// new key gets a one-element list.
	    				JSONArray subgrpMonitors = new JSONArray();
	    				if(hashTable.containsKey(subgrpJson)) {
	    					subgrpMonitors = ((JSONArray)hashTable.get(subgrpJson));
	    				}
	    				subgrpMonitors.add(subgrpMonitorInfo);
	    				hashTable.put(subgrpJson, subgrpMonitors);
				}
    	
    	}
    	return hashTable;
    }
    
    /**
     * Attaches each bucket's host list to its own key under "components" and returns the keys. The
     * order is the Hashtable's iteration order, not the row order.
     */
    public static JSONArray constructSubgrpJson(Hashtable componentsAndHostDetails)
    {
    	JSONArray subgrpList = new JSONArray();
    	Iterator subgrpIterator = componentsAndHostDetails.keySet().iterator();
    	while(subgrpIterator.hasNext())
    	{
    		JSONObject subgrpInfo = (JSONObject)subgrpIterator.next();
    		// The value must be read before the next line changes the key. Adding "components"
    		// alters the key's hash, so later lookups with it would miss.
    		JSONArray subgrpMonitors = (JSONArray)componentsAndHostDetails.get(subgrpInfo);
    		subgrpInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.components, subgrpMonitors);
    		subgrpList.add(subgrpInfo);
    	}
    	return subgrpList;
    }
    
    /**
     * Groups component rows by component name only, using the request's parent id as the
     * application id. Each host entry carries the component's info JSON and hidden=true, and, when
     * requested, server metrics. Repeated hosts within a component are merged into one entry.
     * Per-component totals are then computed by computeAndAppendComponentMetrics.
     */
    public static JSONArray appendComponentsMetaInfo(RequestInfo requestInfo, List<Object[]> componentsList) {
    	Long applicationId = requestInfo.getParentId();
    	Hashtable hashTable = new Hashtable();
    	requestInfo.getTimePair();
    	Object isServer = requestInfo.getCustom("isServer");
    	Map<String,Map<String,Object>> serverDetails = new HashMap();
    	
    	// equals(true) compares against Boolean.TRUE, so only a Boolean true custom value enables
    	// server metrics; a String "true" does not.
    	if(isServer != null && isServer.equals(true)) {
    		// These server details are keyed by bare host, without port, and are looked up that
    		// way below.
    		serverDetails = InsightUtilApi.getServerMetricsForMappedComponents(applicationId, componentsList, requestInfo.getTimeWindow().getPeriod());
    	}
    	
    	for(Object[] eachRow : componentsList) {
    		    Long componentId = Long.parseLong(eachRow[0].toString());
				ComponentInfo cInfo = APMInsightDBUtil.getComponentInfo(applicationId, componentId);

				if(cInfo != null && cInfo.isExtComponent() && !StringUtils.isEmptyString(cInfo.getHost()))    		
	    		{
					JSONObject componentJson = new JSONObject();
					componentJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.component_type, cInfo.getComponentName());
					
					JSONObject hostInfo = new JSONObject();
					// The host used for the name and for the server-metric lookup is the value
					// returned by getDecryptedValue, not the stored getHost() value.
					String host = InsightUtilApi.getDecryptedValue(applicationId, cInfo.getHost());
					String hostName = host + (cInfo.getPort() > -1 ?":"+cInfo.getPort() : "");
					hostInfo.put(APMInsightAPIConstants.COMMON_DATA_KEYS.component_info.name(), cInfo.getDataAsJSON(true));
					
					if(isServer != null && isServer.equals(true) && serverDetails.containsKey(host)) {
						hostInfo.putAll(serverDetails.get(host));
					}
					// Set on every host entry, whether new or merged.
					hostInfo.put("hidden", true);
					
					JSONArray hostList = new JSONArray();
					 
					// The key holds only component_type, so every host of the same component name
					// shares one list.
					if(hashTable.containsKey(componentJson)) {
						hostList = ((JSONArray)hashTable.get(componentJson));
					}
					boolean stopCheck = false;
					// Stops at the first entry whose host_name equals this host text, so at most
					// one existing entry is merged.
					for(int index = 0; index < hostList.size() && !stopCheck; index++) {
						Map hostDetails = (Map) hostList.get(index);
						if(hostDetails.get(APMInsightAPIConstants.COMMON_DATA_KEYS.host_name).equals(hostName)) {
							hostInfo.put(APMInsightAPIConstants.COMMON_DATA_KEYS.host_name, hostName);
							
							// Example: stored 10 requests with total 500, row 5 requests with
							// total 250. That gives 15 requests, total 750 and response_time
							// 750.0/15 = 50.0; failed counts and throughputs add the same way.
							Long totalReqCount = StringUtils.getAsLong(eachRow[2]) + StringUtils.getAsLong(hostDetails.get(APMInsightAPIConstants.ServiceMapJsonKeys.request_count));	
							hostInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.request_count, totalReqCount);
							hostInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.failed_count, StringUtils.getAsLong(eachRow[4]) + StringUtils.getAsLong(hostDetails.get(APMInsightAPIConstants.ServiceMapJsonKeys.failed_count)));
							hostInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.total_response_time, StringUtils.getAsLong(eachRow[5]) + StringUtils.getAsLong(hostDetails.get(APMInsightAPIConstants.ServiceMapJsonKeys.total_response_time)));
							
							hostInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.response_time,totalReqCount != null && totalReqCount > 0 ? (StringUtils.getAsDouble(hostInfo.get(APMInsightAPIConstants.ServiceMapJsonKeys.total_response_time)) / StringUtils.getAsDouble(totalReqCount)) : null);
							hostInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.throughput, StringUtils.getAsDouble(eachRow[1]) + StringUtils.getAsDouble(hostDetails.get(APMInsightAPIConstants.ServiceMapJsonKeys.throughput)));
							// The old entry is removed and the merged hostInfo is added below,
							// keeping one entry per host text. Removing inside the loop is fine
							// because stopCheck ends it right away.
							hostList.remove(index);
							stopCheck = true;
						}
					}
					
					// For a first-seen host, the raw row values are copied unchanged.
					if(!stopCheck) {
						hostInfo.put(APMInsightAPIConstants.COMMON_DATA_KEYS.host_name, hostName);
						hostInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.request_count, eachRow[2]);
						hostInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.response_time, eachRow[3]);
						hostInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.failed_count, eachRow[4]);
						hostInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.total_response_time, eachRow[5]);
						hostInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.throughput, eachRow[1]);
					}
					hostList.add(hostInfo);
					hashTable.put(componentJson, hostList);
	    		}
    		}
    	return computeAndAppendComponentMetrics(hashTable);
    }

	/**
	 * Sums the host metrics of each component as doubles, treating a missing value as 0. It sets
	 * the average response time and adds the host list under "hosts". The value is read before the
	 * key is changed, for the same hash reason as in constructSubgrpJson.
	 */
	private static JSONArray computeAndAppendComponentMetrics(Hashtable hashTable) {
			JSONArray componentList = new JSONArray();
			Iterator hashTableIterator = hashTable.keySet().iterator();
	        while (hashTableIterator.hasNext()) {
	        	JSONObject componentData= (JSONObject)hashTableIterator.next();
	        	JSONArray hostList = (JSONArray)hashTable.get(componentData);
	        	
	        	Double requestCount = 0.0;
	        	Double totalresponseTime = 0.0;
	        	Double failedCount = 0.0;
	        	Double throughput = 0.0;
	        	
	        	int count = 0;
	        	for(Object host : hostList) {
	        		Map hostMetrics = (Map) host;
	        		// Values are parsed via toString, so Long, Double or numeric text all work.
	        		// Non-numeric text throws NumberFormatException, which this method does not
	        		// catch.
	        		requestCount = requestCount + (hostMetrics.get(APMInsightAPIConstants.ServiceMapJsonKeys.request_count) != null ? Double.parseDouble(hostMetrics.get(APMInsightAPIConstants.ServiceMapJsonKeys.request_count).toString()): 0.0);
	        		failedCount = failedCount + (hostMetrics.get(APMInsightAPIConstants.ServiceMapJsonKeys.failed_count) != null ? Double.parseDouble(hostMetrics.get(APMInsightAPIConstants.ServiceMapJsonKeys.failed_count).toString()): 0.0);
	        		totalresponseTime = totalresponseTime + (hostMetrics.get(APMInsightAPIConstants.ServiceMapJsonKeys.total_response_time)!= null ?  Double.parseDouble(hostMetrics.get(APMInsightAPIConstants.ServiceMapJsonKeys.total_response_time).toString()) : 0.0);
	        		throughput = throughput + (hostMetrics.get(APMInsightAPIConstants.ServiceMapJsonKeys.throughput) != null ? Double.parseDouble(hostMetrics.get(APMInsightAPIConstants.ServiceMapJsonKeys.throughput).toString()) : 0.0);
	        		count++;
	        	}
	        	
	        	// Leaves out a component whose host list is empty.
	        	if(count > 0) {	
	        		       componentData.put(APMInsightAPIConstants.ServiceMapJsonKeys.request_count, requestCount);
	        		       componentData.put(APMInsightAPIConstants.ServiceMapJsonKeys.failed_count, failedCount);
	        		       // Example: hosts with 10 and 5 requests and totals 500 and 250 give
	        		       // 750/15 = 50.0. Zero requests gives null instead of dividing.
	        		       componentData.put(APMInsightAPIConstants.ServiceMapJsonKeys.response_time, requestCount > 0 ? (totalresponseTime / requestCount ) : null);
	        		       componentData.put(APMInsightAPIConstants.ServiceMapJsonKeys.total_response_time, totalresponseTime );
	        		       componentData.put(APMInsightAPIConstants.ServiceMapJsonKeys.throughput, throughput );
	        		       componentData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.hosts, hostList );	   
	        		       componentList.add(componentData);
	        	}
	        }    	
	        return componentList;
	}
			
    /**
     * Turns transaction rows into JSON. Rows whose id has no TransactionInfo for this application
     * are dropped.
     */
    private static JSONArray assignMetaDataToTxnsDetails(Long applicationId, List<Object[]> txnDetails) {
    	JSONArray txnsJsonArray = new JSONArray();
    	
    	for(Object[] txn: txnDetails){
    		String transactionId = txn[0].toString();
    		TransactionInfo  txnInfo = APMInsightDBUtil.getTxnInfoById(transactionId, applicationId);
    		if(txnInfo != null){
    			txnsJsonArray.add(formTxnJSONObject(txnInfo,txn[1],txn[2],txn[3]));
    		}
    	}
    	return txnsJsonArray;
    }

	/**
	 * Merges two row lists of the same shape. Ids seen in the first list are indexed by id. A
	 * second-list row with one of those ids removes the earlier object and adds a new one with
	 * summed counts, for example 3/10/1 plus 2/4/0 giving 5/14/1. Ids seen only in the second list
	 * are added when their TransactionInfo exists.
	 */
	private static JSONArray assignMetaDataToTxnsDetails(Long applicationId, List<Object[]> txnDetails,List<Object[]> txnDetails2) {
		JSONArray txnsJsonArray = new JSONArray();
    	JSONObject txnsJSONObject = new JSONObject();
    	for(Object[] txn: txnDetails){
    		String transactionId = txn[0].toString();
    		TransactionInfo  txnInfo = APMInsightDBUtil.getTxnInfoById(transactionId, applicationId);
    		if(txnInfo != null){
    			JSONObject txnJsonObj = formTxnJSONObject(txnInfo,txn[1],txn[2],txn[3]);
    			txnsJsonArray.add(txnJsonObj);
    			txnsJSONObject.put(transactionId,txnJsonObj);
    		}
    	}
    	
    	for(Object[] txn: txnDetails2){
    		String transactionId = txn[0].toString();
    		TransactionInfo  txnInfo = APMInsightDBUtil.getTxnInfoById(transactionId, applicationId);
    		if(txnsJSONObject.containsKey(transactionId)){
    			// merge the counts into the entry already collected from the first list
    			JSONObject txnJsonObj = (JSONObject)txnsJSONObject.get(transactionId);
    			// remove matches by content, since JSONObject equality compares entries.
    			txnsJsonArray.remove(txnJsonObj);
    			long txnCount = StringUtils.getAsLong(txnJsonObj.get("txn_count")) + StringUtils.getAsLong(txn[1]);
    			long totalCount = StringUtils.getAsLong(txnJsonObj.get("total_count"))+ StringUtils.getAsLong(txn[2]);
    			long failedCount = StringUtils.getAsLong(txnJsonObj.get("failed_count")) + StringUtils.getAsLong(txn[3]);
    			txnsJsonArray.add(formTxnJSONObject(txnInfo,txnCount,totalCount,failedCount));
    		}else{
    			if(txnInfo !=null){
    				txnsJsonArray.add(formTxnJSONObject(txnInfo,txn[1],txn[2],txn[3]));	
    			}
    		}
    	}
		return txnsJsonArray;
	}
	
	@SuppressWarnings("unchecked")
	private static JSONObject formTxnJSONObject(TransactionInfo txnInfo,Object txnCount,Object totalCount,Object failedCount){
		JSONObject txnObject = new JSONObject();
		txnObject.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_info.name(), txnInfo.getDataAsJSON(true));
		txnObject.put("txn_count",txnCount);
		// Only total_count is converted to a long; txn_count and failed_count are stored as passed
		// in.
		txnObject.put("total_count", StringUtils.getAsLong(totalCount));
		txnObject.put("failed_count",failedCount);
		return txnObject;
	}
	
	/**
	 * Expects at least two epoch-millisecond values. Each becomes a java.sql.Date whose toString
	 * gives a yyyy-mm-dd day in the JVM's default time zone.
	 */
	public static Date[] getDateFromTimestamp(Long[] timePair) {
		Date[] dates = new Date[2];
		dates[0]=new Date(timePair[0]);
		dates[1]=new Date(timePair[1]);
		return dates;
	}
	/**
	 * Returns the top-band metrics for the monitor matched to this host, or null when the monitor
	 * lookup gives -1.
	 */
	public static Map<String,Object> getServerMetricsData(RequestInfo requestInfo, String host) {
		String startDate = null,endDate = null;
		Long serverId = InsightUtilApi.getMonitorIdForComp(null, host);
		
		// Only for period 50 are explicit start and end dates passed; otherwise both stay null.
		if(requestInfo.getTimeWindow().getPeriod() == 50) {
			Date[] dates = getDateFromTimestamp(requestInfo.getTimePair());
			startDate = dates[0].toString();
			endDate = dates[1].toString();
		}
		return (serverId != -1) ? InsightUtilApi.getTopBand(serverId, requestInfo.getTimeWindow(), startDate, endDate) : null;
	}
	
	/*** SERVICE MAP METHODS FOR LOGS - START ***/
    
	@SuppressWarnings("unchecked")
	public static JSONObject getAllMappedComponentDetails(RequestInfo requestInfo, String txnName) {
		// Builds a complete map object from app-log traces: instances, application identity and
		// status, plus component nodes from constructCompData. Any failure returns an empty
		// object.
		try {
			JSONObject result = new JSONObject();
			
			long applicationId = requestInfo.getApplicationId();
			JSONArray instancesArray = new JSONArray();
			
			ApplicationInfo applicationInfo = APMInsightDBUtil.getApplicationInfo(applicationId);
			Boolean showInstancePortNumber = APMInsightDBUtil.getAgentConfigForInstanceId(applicationId).isShowInstancePortNumber();
			
			// A transaction name replaces the instance list with a single node named after the
			// transaction, fixed at status 1.
			if(!StringUtils.isEmptyString(txnName)) {
				JSONObject instanceInfoJson = new JSONObject();
				instanceInfoJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.instance_name, txnName);
				instanceInfoJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.status, 1);
				instancesArray.add(instanceInfoJson);
			}
			else if(requestInfo.getScope().equals(ResourceType.INSTANCE)) {
				instancesArray.addAll(getInstanceInfoJsonFromLogs(new Object[] { requestInfo.getScopeId() }, showInstancePortNumber, requestInfo, applicationInfo));
			}
			else {
				
    			ApplicationConfig appConfig = InsightUtilApi.getAppConfig(requestInfo.getApplicationId());
    			// Autoscaling counts as enabled if the application config says so or if it is
    			// enabled at account level.
    			boolean isAutoScaleEnabled = (appConfig != null && appConfig.isAutoScaleEnabled()) || InsightUtilApi.isAccountLevelAutoscaleEnabled();
    			
    			List<Long> instanceIdList = new ArrayList<>();
    			for(Long instanceId : requestInfo.checkAndGetSubResourceIds()) {
    				// Keeps every instance when autoscaling is off; when it is on, only managed
    				// instances are kept.
    				if(!isAutoScaleEnabled || !InsightUtilApi.isUnManaged(instanceId))
    					instanceIdList.add(instanceId);
    			}
				instancesArray.addAll(getInstanceInfoJsonFromLogs(instanceIdList.toArray(), showInstancePortNumber, requestInfo, applicationInfo));
			}
			// The transaction name is escaped before being quoted into the org CONTAINS clause. An
			// empty name adds no clause, so all traces in scope count.
			Object[] queryParams = new Object[] {"s247apmtracedata",  ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), (!StringUtils.isEmptyString(txnName) ? "and org CONTAINS \"" + ExceptionDataHelper.escapeQueryValue(txnName) + "\"" : "")};
			String query = SQLQueryAPI.getSQLString("logs.get.all.traces.servicemap.data", queryParams);
			JSONArray traceList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(),"DESC",query);
			
			result.put(APMInsightAPIConstants.ServiceMapJsonKeys.instances, instancesArray);
			result.put(APMInsightAPIConstants.ServiceMapJsonKeys.application_id, applicationId);
			// With a transaction name, that name also replaces the application name.
			result.put(APMInsightAPIConstants.ServiceMapJsonKeys.application_name, (!StringUtils.isEmptyString(txnName) ? txnName : applicationInfo.getApplicationName()));
			result.put(APMInsightAPIConstants.ServiceMapJsonKeys.status, getResourceAvailability(applicationId, ResourceType.APPLICATION));
			// Type 0 marks this top node, while the component and host entries built in this file
			// carry type 1.
			result.put(APMInsightAPIConstants.ServiceMapJsonKeys.type, 0);
			result.put(APMInsightAPIConstants.ServiceMapJsonKeys.components, constructCompData(traceList, requestInfo));
			return result;
		} catch (Exception ex) {
			APMInsightLogger.getClientLogger().log(Level.WARNING, "Service Map Helper : Unable to fetch the mapped components info" , ex);
			return new JSONObject();
		}
	}
	
	/**
	 * Queries error and request aggregates per instance in batches of 25 ids and builds one
	 * instance node per returned trace row. An empty id array runs no query and returns an empty
	 * array. If a row's instance is unknown to applicationInfo, building fails at that row. The
	 * nodes added so far are returned after logging.
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray getInstanceInfoJsonFromLogs(Object[] instanceIdArray, Boolean showInsPortNumber, RequestInfo requestInfo, ApplicationInfo applicationInfo) {
		JSONArray instanceDataArray = new JSONArray();
		try {
			JSONArray traceList = new JSONArray();
			String query;
			// query the instances in batches of 25 ids
			for (int index = 0; index < instanceIdArray.length; index += 25) {
				String instanceIds = "";
				StringBuilder builder = new StringBuilder();
				
				// For example, 60 ids give the ranges [0,25), [25,50) and [50,60); the final batch
				// is the one where index + 25 reaches or passes the length.
				if(index + 25 >= instanceIdArray.length) {
					instanceIds = StringUtils.getAsCSV(Arrays.asList(Arrays.copyOfRange(instanceIdArray, index,instanceIdArray.length)), true, true);
				}
				else {
					instanceIds = StringUtils.getAsCSV(Arrays.asList(Arrays.copyOfRange(instanceIdArray, index,index + 25)), true, true);
				}
				builder.append(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()).append(" in (").append(instanceIds).append(")");
				query = SQLQueryAPI.getSQLString("logs.get.alltraces.servicemap.err.info", new Object[] {"s247apmtracedata", builder.toString()});
				traceList.addAll(InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(),"DESC",query));
				builder.setLength(0);
			}
		
			if (traceList.isEmpty()) {
				return instanceDataArray;
			}
			
			for(Object obj : traceList) {
				JSONObject instanceJson = new JSONObject();
				JSONObject eachTrace = (JSONObject)obj;
				// The instance is resolved from the id carried in the trace row, not from the id
				// list passed in.
				InstanceInfo instanceInfo = applicationInfo.getInstanceInfoById(StringUtils.getAsLong(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue())));
				
				instanceJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.instance_id, StringUtils.getAsLong(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue())));
				
				// Same naming rule as getInstanceInfoJson: host, optional ":port", wrapped by
				// instance names that start with "Instance_".
				String insName = instanceInfo.getHost() + (showInsPortNumber ? ":"+instanceInfo.getPort() : "");
				insName = instanceInfo.getInstanceName().startsWith("Instance_") ? instanceInfo.getInstanceName()+"("+insName+")" : insName;
				
				instanceJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.instance_name, insName);
				instanceJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.status, getResourceAvailability(StringUtils.getAsLong(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue())), ResourceType.INSTANCE));
				instanceJson.put(APMInsightAPIConstants.ServiceMapJsonKeys.mapped_mon_id, instanceInfo.getServerId());
				JSONObject insInfoData = new JSONObject();
				insInfoData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.error_count, eachTrace.get("sum(err_cnt)"));
				insInfoData.put(APMInsightAPIConstants.ServiceMapJsonKeys.request_count, eachTrace.get("count"));
				insInfoData.put(APMInsightAPIConstants.ServiceMapJsonKeys.response_time, eachTrace.get("avg(dur)"));
				// Throughput is the count divided by the render interval, computed in floating
				// point because the count is read as a Double; for example, 120 requests over 60
				// gives 2.0.
				insInfoData.put(APMInsightAPIConstants.ServiceMapJsonKeys.throughput, StringUtils.getAsDouble(eachTrace.get("count")) / requestInfo.getRenderInterval());
				
				instanceJson.put(APMInsightAPIConstants.COMMON_DATA_KEYS.response_time_data, insInfoData);
				instanceDataArray.add(instanceJson);
			}
			
		} catch (Exception ex) {
			APMInsightLogger.getClientLogger().log(Level.WARNING, "Exception in constructing request info for instance " + requestInfo.getScopeId(), ex);
		}
		return instanceDataArray;
	}
	
	/**
	 * Builds one component node per trace row from its "type". The node is filled from a nested
	 * "Value(s)" tree: port groups, each holding host rows with count, sum(exp_cnt) and sum(dur).
	 * A row with a null "Value(s)" still yields a node, just without components. A row with an
	 * empty array is skipped.
	 */
	@SuppressWarnings({"unused", "unchecked" })
	public static JSONArray constructCompData(JSONArray traceList, RequestInfo requestInfo) {
		JSONArray arr = new JSONArray();
		for(Object eachData: traceList) {
			JSONObject eachTrace = (JSONObject)eachData;
			JSONObject compData = new JSONObject();
			compData.put(APMInsightAPIConstants.ServiceMapJsonKeys.component_type, eachTrace.get("type"));
			compData.put(APMInsightAPIConstants.ServiceMapJsonKeys.status, 1);
			compData.put(APMInsightAPIConstants.ServiceMapJsonKeys.type, 1);
			compData.put(APMInsightAPIConstants.ServiceMapJsonKeys.hideNode, 1);
			compData.put(APMInsightAPIConstants.ServiceMapJsonKeys.fontBold, 1);
			if(eachTrace.get("Value(s)") != null) {
				JSONArray hostPortData = new JSONArray();
				JSONArray array = (JSONArray)eachTrace.get("Value(s)");
				
				// Returning early skips the add at the end, so no node is created for this type.
				if(array.isEmpty()) {
					continue;
				}
				for (Object eachArrData : array) {
					JSONObject eachTypeData = (JSONObject) eachArrData;
					String hostPort = String.valueOf(eachTypeData.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PEER_PORT.getValue()));
					// Port 0 means no suffix; port 3306 becomes ":3306". A missing or non-numeric
					// port throws NumberFormatException, which is not caught here.
					hostPort = Integer.parseInt(hostPort) == 0 ? "" : ":" +hostPort;
					JSONArray portArray = (JSONArray) eachTypeData.get("Value(s)");
					for (Object eachPortArrData : portArray) {
						JSONObject eachPortData = (JSONObject) eachPortArrData;
						JSONObject compHost = new JSONObject();
						long totalRequestCount = StringUtils.getAsLong(eachPortData.get("count") , 0L);
						// The count defaults to 0 when missing.
						compHost.put(APMInsightAPIConstants.ServiceMapJsonKeys.throughput, totalRequestCount / requestInfo.getRenderInterval());
						compHost.put(APMInsightAPIConstants.ServiceMapJsonKeys.failed_count, eachPortData.get("sum(exp_cnt)"));
						compHost.put(APMInsightAPIConstants.ServiceMapJsonKeys.host_name, eachPortData.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PEER_HOST.getValue())+hostPort);
						compHost.put(APMInsightAPIConstants.ServiceMapJsonKeys.request_count, totalRequestCount);
						compHost.put(APMInsightAPIConstants.ServiceMapJsonKeys.type, 1);
						// Status turns 0 only when more than one exception is counted; exactly one
						// keeps status 1.
						compHost.put(APMInsightAPIConstants.ServiceMapJsonKeys.status, StringUtils.getAsLong(eachPortData.get("sum(exp_cnt)")) > 1 ? 0 : 1);
						// Double division: a zero count gives NaN or Infinity rather than an
						// exception.
						compHost.put(APMInsightAPIConstants.ServiceMapJsonKeys.response_time, StringUtils.getAsDouble(eachPortData.get("sum(dur)"), 0d) /totalRequestCount);
						// Every host node from logs gets component_id 1.
						compHost.put(APMInsightAPIConstants.ServiceMapJsonKeys.component_id, 1);
						hostPortData.add(compHost);
					}
				}	
				compData.put(APMInsightAPIConstants.ServiceMapJsonKeys.components, hostPortData);
			}
			arr.add(compData);
		}
		
		return arr;
	}
	
	/**
	 * Returns one entry per component type, with summed failures, total time, count, throughput
	 * and average time. Each entry has its host list from getComponentsHostFromLogs; types with no
	 * hosts are dropped. On failure it returns the entries built so far.
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray getComponentsListFromLogs(RequestInfo requestInfo , String txnName) throws Exception {
		JSONArray result = new JSONArray();
		try {
			Object[] queryParams = new Object[] {"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), (!StringUtils.isEmptyString(txnName) ? "and org CONTAINS \"" + txnName + "\"" : "") };
			String query = SQLQueryAPI.getSQLString("logs.get.all.traces.type.info", queryParams);
			JSONArray compList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(), "DESC", query);
			for (Object eachData : compList) {
				JSONObject eachTrace = (JSONObject) eachData;
				JSONObject typeList = new JSONObject();
				// The count defaults to 0 when missing, so a zero count makes the response-time
				// division below give NaN or Infinity.
				long requestCount = StringUtils.getAsLong(eachTrace.get("count") , 0L);
				
				typeList.put(APMInsightAPIConstants.ServiceMapJsonKeys.failed_count, eachTrace.get("sum(exp_cnt)"));
				typeList.put(APMInsightAPIConstants.ServiceMapJsonKeys.component_type, eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue()));
				typeList.put(APMInsightAPIConstants.ServiceMapJsonKeys.total_response_time, StringUtils.getAsDouble(eachTrace.get("sum(dur)"), 0d));
				typeList.put(APMInsightAPIConstants.ServiceMapJsonKeys.request_count, requestCount);
				// Throughput here divides by GraphsAPI.getrinterval, while host and instance
				// entries divide by the render interval.
				typeList.put(APMInsightAPIConstants.ServiceMapJsonKeys.throughput, (requestCount) / GraphsAPI.getrinterval(requestInfo));
				typeList.put(APMInsightAPIConstants.ServiceMapJsonKeys.response_time, StringUtils.getAsDouble(eachTrace.get("sum(dur)"), 0d) /requestCount);
				
				
				JSONArray hostDetails =  getComponentsHostFromLogs(requestInfo , String.valueOf(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue())), txnName);
				if(hostDetails.isEmpty()) {
					continue;	
				}
				typeList.put(APMInsightAPIConstants.COMMON_DATA_KEYS.hosts,hostDetails);
				result.add(typeList);
			}
			return result;
		} catch (Exception ex) {
			APMInsightLogger.getClientLogger().log(Level.WARNING, "Service Map Helper : Unable to fetch the mapped components info" , ex);
			return result;
		}

	}
	
	/**
	 * Lists the hosts of one component type from a host/port aggregate query. Each host entry gets
	 * a component_info stub whose component_id counts 0, 1, 2 and so on across all hosts in this
	 * call. On failure it returns the hosts built so far.
	 */
	@SuppressWarnings("unchecked")
	public static JSONArray getComponentsHostFromLogs(RequestInfo requestInfo , String type, String txnName) throws Exception {
		JSONArray hostList = new JSONArray();
		try {
			int indexId = 0;
			Object[] queryParams = new Object[] {"s247apmtracedata",  ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), type, (!StringUtils.isEmptyString(txnName) ? "and org CONTAINS \"" + txnName + "\"" : "")};
			String query = SQLQueryAPI.getSQLString("logs.get.all.traces.hostport.info", queryParams);
			JSONArray traceList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(),"DESC",query);

			for(Object eachData: traceList) {
				JSONObject eachTrace = (JSONObject)eachData;
				if(eachTrace.get("Value(s)") != null) {
					JSONArray hostPortData = (JSONArray)eachTrace.get("Value(s)");
					for (Object eachArrData : hostPortData) {
						JSONObject hostObj = new JSONObject();
						JSONObject eachArrTrace = (JSONObject) eachArrData;
						long totalRequestCount = StringUtils.getAsLong(eachArrTrace.get("count") , 0L);
						// The port comes from the outer trace row, so every host nested under one
						// row shares that port; 0 means no suffix.
						String port = String.valueOf(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PEER_PORT.getValue()));
						port = Integer.parseInt(port) == 0 ? "" : ":" +port;
						hostObj.put(APMInsightAPIConstants.ServiceMapJsonKeys.host_name, eachArrTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PEER_HOST.getValue()) + port);
						hostObj.put(APMInsightAPIConstants.ServiceMapJsonKeys.request_count, totalRequestCount);
						hostObj.put(APMInsightAPIConstants.ServiceMapJsonKeys.throughput, totalRequestCount / requestInfo.getRenderInterval());
						hostObj.put(APMInsightAPIConstants.ServiceMapJsonKeys.total_response_time, StringUtils.getAsDouble(eachArrTrace.get("sum(dur)"), 0d));
						hostObj.put(APMInsightAPIConstants.ServiceMapJsonKeys.failed_count, eachArrTrace.get("sum(exp_cnt)"));
						hostObj.put(APMInsightAPIConstants.ServiceMapJsonKeys.response_time, StringUtils.getAsDouble(eachArrTrace.get("sum(dur)"), 0d) /totalRequestCount);
						JSONObject comp = new JSONObject();
						comp.put("component_name", type);
						comp.put("is_ext_component", true);
						comp.put(APMInsightAPIConstants.ServiceMapJsonKeys.component_id, indexId++);
						hostObj.put(APMInsightAPIConstants.COMMON_DATA_KEYS.component_info, comp);
						hostList.add(hostObj);
					}
				}
			}
		} catch (Exception ex) {
			APMInsightLogger.getClientLogger().log(Level.WARNING, "Service Map Helper : Unable to fetch the mapped components info" , ex);
		}
		
		return hostList;
	}
	
	/**
	 * compDetails is "component:host" or "component:host:port". For example, "MYSQL:db1:3306"
	 * queries MYSQL on db1 port 3306, while "MYSQL:db1" uses port "0". Text with no colon fails at
	 * index 1 and returns the empty object.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject getComponentDataFromLogs(RequestInfo requestInfo , String compDetails, String txnName) throws Exception {
		
		JSONObject typeList = new JSONObject();
		try {
			String[] externalComponentData = compDetails.split(":");
			String comp = externalComponentData[0];
			String host = externalComponentData[1];
			String port = externalComponentData.length == 3 ? externalComponentData[2] : "0";
			Object[] queryParams = new Object[] {"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), comp, host, port, (!StringUtils.isEmptyString(txnName) ? "and org CONTAINS \"" + txnName + "\"" : "")};
			String query = SQLQueryAPI.getSQLString("logs.get.all.traces.compData", queryParams);
			JSONArray traceList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(),"DESC",query);
			// host_name always includes the port, so a missing port shows as "db1:0".
			typeList.put(APMInsightAPIConstants.ServiceMapJsonKeys.host_name, host + ":" + port);
			// Each trace row overwrites the same two keys, so when several rows come back the last
			// one wins.
			for(Object eachData: traceList) {
				JSONObject eachTrace = (JSONObject) eachData;
				JSONObject compInfo = new JSONObject();
				JSONObject respData = new JSONObject();
				long requestCount = StringUtils.getAsLong(eachTrace.get("count"));
	            compInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.component_id, 1);
	            compInfo.put("component_name", comp);
	            compInfo.put("is_ext_component", true);
	            // Average time here uses sum(excl) rather than sum(dur).
	            respData.put(APMInsightAPIConstants.ServiceMapJsonKeys.response_time, StringUtils.getAsDouble(eachTrace.get("sum(excl)") , 0d) / requestCount);
	            respData.put(APMInsightAPIConstants.ServiceMapJsonKeys.throughput, requestCount / requestInfo.getRenderInterval());
	            respData.put(APMInsightAPIConstants.ServiceMapJsonKeys.request_count, requestCount);
	            respData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.error_count, eachTrace.get("sum(exp_cnt)"));
				typeList.put(APMInsightAPIConstants.COMMON_DATA_KEYS.response_time_data, respData);
				typeList.put(APMInsightAPIConstants.COMMON_DATA_KEYS.component_info, compInfo);
			}
		} catch (Exception ex) {
			APMInsightLogger.getClientLogger().log(Level.WARNING, "Service Map Helper : Unable to fetch the mapped components info" , ex);
		}
		return typeList;
	}
	
	/**
	 * Lists the transactions that called one component. hostName is "type", "type:host" or
	 * "type:host:port", and the host and port filter is added only when a host is present.
	 */
	@SuppressWarnings("unchecked")
	public static JSONObject getComponentTxnFromLogs(RequestInfo requestInfo, String hostName) throws Exception{
		JSONObject result = new JSONObject();
		try {
			String[] externalComponentData = hostName.split(":");
			int extComplength = externalComponentData.length;
			
			String type = externalComponentData[0];
			// With one part only, host is empty and the query is filtered by type alone; a missing
			// port defaults to "0".
			String host = extComplength >= 2 ? externalComponentData[1] : "";
			String port =  extComplength == 3 ? externalComponentData[2]: "0";
			// Host and port are escaped before being quoted into the CONTAINS clauses.
			String condition = !StringUtils.isEmptyString(host) ? ("and p_host CONTAINS \"" + ExceptionDataHelper.escapeQueryValue(host) + "\" and p_port CONTAINS \"" + ExceptionDataHelper.escapeQueryValue(port) + "\"") : "";
			Object[] queryParams = new Object[] {"s247apmtracedata",  ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), type, condition};
			String query = SQLQueryAPI.getSQLString("logs.get.all.traces.comp.txndata", queryParams);
			
			JSONArray traceList = InsightUtilApi.queryDataFromAppLogs("s247apmtracedata", requestInfo.getTimePair(),"DESC",query);
			JSONArray typeList = new JSONArray();
			for(Object eachData :traceList) {
				JSONObject eachTrace = (JSONObject) eachData;
				String name = String.valueOf(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue()));
				int httpIndex = name.indexOf("http");
				String txnName;
				// For background origins, the name starts at the first "http". For example,
				// "transaction/bckgrnd/httpPoller" gives "httpPoller".
				if(httpIndex != -1 && (name.contains("transaction/bckgrnd/"))) {
					txnName = name.substring(httpIndex);
				}
				else {
					// Otherwise the name is the text between the first and second "//". For
					// example, "transaction/http//orders/list" gives "orders/list", and a name
					// without "//" is kept whole.
					String[] nameParts = name.split("//");
					txnName = nameParts.length > 1 ? nameParts[1] : name;
				}
				JSONObject compInfo = new JSONObject();
				JSONObject respData = new JSONObject();
				compInfo.put(APMInsightAPIConstants.ServiceMapJsonKeys.failed_count, StringUtils.getAsDouble(eachTrace.get("sum(exp_cnt)"), 0d));
				compInfo.put("total_count", eachTrace.get("count"));
				respData.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_name, txnName);
				// Only origins containing "transaction/http/" count as "txn"; everything else is
				// "bgtxn". transaction_id keeps the full origin name.
				respData.put("txn_type", String.valueOf(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue())).contains("transaction/http/") ? "txn" : "bgtxn");
				respData.put("transaction_id",eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue()));
				compInfo.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_info, respData);
				typeList.add(compInfo);
			}
			result.put("txn_list", typeList);
			return result;
			
		}catch (Exception ex) {
			APMInsightLogger.getClientLogger().log(Level.WARNING, "Service Map Helper : Unable to fetch the mapped components info" , ex);
			return result;
		}
	}
	
	/*** SERVICE MAP METHODS FOR LOGS - END ***/

}
