package com.me.apminsight.client.api.data.helpers;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightAPIConstants;
import com.me.apminsight.client.api.GraphsAPI;
import com.me.apminsight.client.api.graphs.GraphDataHelper;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TracesDataHelper extends BaseDataHelper
{
	/*
	 * Builds the full trace detail payload for a single transaction: the root
	 * trace record, the exception and stack data, distributed trace entries,
	 * internal and external component counts, and the slowest-component and
	 * remote-call summaries.
	 */
	public static JSONObject getAllTraceDetails(RequestInfo requestInfo, String id, String sid, String resourceId)  throws Exception  
    {
        JSONObject json = new JSONObject();
		// An empty or null resourceId selects the regular trace log type and query; any other
		// value selects the sampling variants, and both choices must stay paired.
		String logType = StringUtils.isEmptyString(resourceId) ? "s247apmtracedata" : "s247apmsamplingtrace";
		// The id must hold at least three "_"-separated parts: the trace id at position 1 and a
		// millisecond timestamp at position 2; fewer parts throw ArrayIndexOutOfBoundsException
		// and a non-numeric time throws NumberFormatException.
		String trace_id = id.split("_")[1];
		Long time = Long.parseLong(id.split("_")[2]);
		String queryName = StringUtils.isEmptyString(resourceId) ? "logs.get.alltraces.root.trace.data" : "logs.get.sampling.alltraces.root.trace.data";
		// quotes and backslashes are stripped so the span id cannot break out of the quoted value
		String spanIdCondition = sid != null ? "and " + APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue() + " CONTAINS \"" + sid.replace("\\", "").replace("\"", "") + "\"" : "";
		Object[] queryParams = getQueryParam(requestInfo, new Object[]{trace_id, time, spanIdCondition}, logType);
		String query = SQLQueryAPI.getSQLString(queryName, queryParams);

		// The search window runs from one month before the trace time to one minute after it, so a
		// trace logged slightly after its id's timestamp is still found.
		JSONArray traceList = InsightUtilApi.queryDataFromAppLogs(logType, new Long[]{time - com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Month.getValue(), time + com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit.Minute.getValue()}, "DESC", query.trim());
		// No matching root record yields an empty object rather than an error, so callers must
		// treat an empty result as "not found".
		if (traceList.size() == 0) {
			return new JSONObject();
		}
		// Only the first record of the descending result is used as the root trace; its ins_id
		// must be a numeric string and s_time a Long, or the parse and cast fail.
		JSONObject eachObj = (JSONObject) traceList.get(0);
		long applicationId = requestInfo.getApplicationId();
		long instanceId = Long.parseLong((String) eachObj.get("ins_id"));

		double duration = StringUtils.getAsDouble(eachObj.get("dur"), 0.0D);
		List<APMRequestAttribute> requestAttributes = null;
		// Instance info and request attributes are loaded only for application or instance scope;
		// in other scopes requestAttributes stays null and the custom-attribute merge below is
		// skipped.
		if (requestInfo.getScope().equals(ResourceType.APPLICATION) || requestInfo.getScope().equals(ResourceType.INSTANCE)) {
			ApplicationInfo applicationInfoData = APMInsightDBUtil.getApplicationInfo(applicationId);
			requestAttributes = InsightUtilApi.getRequestAttributesForApplication(applicationId, InsightUtilApi.getActualUserId());
			json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.instance_info.name(), applicationInfoData.getInstanceInfoById(instanceId).getDataAsJSON(true));
		}
		long st_time = (Long) eachObj.get("s_time");

		JSONObject transaction_info = new JSONObject();
		transaction_info.put("name",  eachObj.get("org"));
		transaction_info.put("application_id",  applicationId);
		transaction_info.put("transaction_id", trace_id);
		transaction_info.put("transaction_name", eachObj.get("url")); 
		// Any origin path containing "/http/" is labelled HTTP; everything else is reported as a
		// background transaction.
		transaction_info.put("txn_type", ((String) eachObj.get("org")).contains("/http/") ? "HTTP" : "bgtxn");
		
		json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.transaction_info.name(), transaction_info);

		JSONObject trace_details = new JSONObject();
		trace_details.put("collection_time", eachObj.get("ct"));
		trace_details.put("cpu_time", eachObj.get("cpu"));
		trace_details.put("response_code", eachObj.get("status")); 
		trace_details.put("instance_id",  instanceId);
		trace_details.put("response_time", eachObj.get("dur"));
		trace_details.put("trace_info", id); 
		trace_details.put("request_bytes", eachObj.get("bin"));
		trace_details.put("response_bytes", eachObj.get("bout"));
		trace_details.put("memory_allocated", eachObj.get("mem_usg")!=null ? eachObj.get("mem_usg") : 0);

		JSONObject additional_metrics = new JSONObject();
		additional_metrics.put("thread_id",  eachObj.get("th_id")); 
		additional_metrics.put("thread_name", eachObj.get("th_name")); 
		additional_metrics.put("exact_url", eachObj.get("url")); 

		JSONArray arr, sqls = new JSONArray();
		JSONArray arrangedArr = TracesDataHelper.getAllTracesArray(requestInfo, id, null, logType);

		JSONObject trace_data = new JSONObject();
		JSONArray ret = new JSONArray();

		HashMap<String,Long> int_success = new HashMap<String,Long>();
		HashMap<String,Long> int_fail = new HashMap<String,Long>();
		HashMap<String,HashMap<String,JSONObject>> ext_success = new HashMap<String,HashMap<String,JSONObject>>();
		HashMap<String,HashMap<String,JSONObject>> ext_fail = new HashMap<String,HashMap<String,JSONObject>>();
		JSONObject disticntRemoteCalls = new JSONObject();
		String externalCallsRegex = TracesDataHelper.getExternalCallsRegex(applicationId);
		Map<String,Double> extComponents = new HashMap<String,Double>();
		JSONArray distributedTracesArray = new JSONArray();
		int dtcount = 1;
		JSONArray tracesArray = new JSONArray();
		JSONArray slowestItemsArray = new JSONArray();
		JSONArray componentsBreakupArray = new JSONArray();
		int slowestN = 5;
		Map componentsMap = new HashMap();
		HashMap<String, JSONObject> slowestItemMap = new HashMap<String, JSONObject>();
	   
		int level = -1;
		int sqlItemIdx = 1;
		int parent = 0;
		ArrayList pIds = new ArrayList(Arrays.asList(new Integer[] {0,-1}));
		JSONArray exceptions = new JSONArray();
		JSONArray exceptionstck = new JSONArray();
		int excIdx=0; 

		for(int index = 0; index < arrangedArr.size(); index++) {
			JSONObject eachTrace = (JSONObject)arrangedArr.get(index);
			// The level passed is index-1, so the first arranged entry gets -1 and each later one
			// is shifted down by one.
			JSONObject jsonObject = formTraceObjectByLevel(index-1, eachTrace,0,false,0,false);

			// err is compared as the string "true", so a Boolean true value would be counted as a
			// success.
			if(eachTrace.get("err") != null && eachTrace.get("err").equals("true")) {
				if(eachTrace.get("knd").equals("internal")) {
					if(int_fail.containsKey(eachTrace.get("type"))) {
						int_fail.put((String)eachTrace.get("type"), int_fail.get((String)eachTrace.get("type"))+1);
					}
					else {
						int_fail.put((String)eachTrace.get("type"), (long)1);
					}
				}
				else {
					// External calls are grouped by host, falling back to IP when no host is
					// present, with ":port" appended when a port exists; with neither host nor IP
					// the call is left out of the external counts.
					String extPort = (String)eachTrace.get("p_port");
					String extHost = eachTrace.get("p_host") != null ? (String)eachTrace.get("p_host")
							: (String)eachTrace.get("p_ip");
					if (!StringUtils.isEmptyString(extPort)) {
						extHost = extHost + ":" + eachTrace.get("p_port");
					}
					String extType = String.valueOf(eachTrace.get("type"));
					Long extExcl = StringUtils.getAsLong(eachTrace.get("excl"), 0L);
					if(!StringUtils.isEmptyString(extHost)) {
						if (!ext_fail.containsKey(extHost)) {
							ext_fail.put(extHost, new HashMap<>());
						}
						HashMap<String, JSONObject> hostFailMap = ext_fail.get(extHost);
						if(hostFailMap.containsKey(extType))
						{
							JSONObject typeData = hostFailMap.get(extType);
							typeData.put("count", StringUtils.getAsLong(typeData.get("count"))+1);
							typeData.put("excl", StringUtils.getAsLong(typeData.get("excl"))+extExcl);
						}
						else
						{
							JSONObject typeData = new JSONObject();
							typeData.put("count", 1L);
							typeData.put("excl", extExcl);
							hostFailMap.put(extType, typeData);
						}
						
						// extComponents counts calls per component type across successes and
						// failures alike.
						if(extComponents.containsKey(eachTrace.get("type")))
						{
							extComponents.put((String)eachTrace.get("type"), StringUtils.getAsDouble(extComponents.get((String)eachTrace.get("type")))+1);
						}
						else
						{
							extComponents.put((String)eachTrace.get("type"), 1D);
						}
					}
				}
			}
			else {
				if(eachTrace.get("knd").equals("internal")) {
					if(int_success.containsKey(eachTrace.get("type"))) {
						int_success.put((String)eachTrace.get("type"), int_success.get((String)eachTrace.get("type"))+1);
					}
					else {
						int_success.put((String)eachTrace.get("type"), (long)1);
					}
				}
				else {
					String extPort = (String)eachTrace.get("p_port");
					String extHost = eachTrace.get("p_host") != null ? (String)eachTrace.get("p_host")
							: (String)eachTrace.get("p_ip");
					if (!StringUtils.isEmptyString(extPort)) {
						extHost = extHost + ":" + eachTrace.get("p_port");
					}
					String extType = String.valueOf(eachTrace.get("type"));
					Long extExcl = StringUtils.getAsLong(eachTrace.get("excl"), 0L);
					if(!StringUtils.isEmptyString(extHost)) {
						if (!ext_success.containsKey(extHost)) {
							ext_success.put(extHost, new HashMap<>());
						}
						HashMap<String, JSONObject> hostSuccessMap = ext_success.get(extHost);
						if(hostSuccessMap.containsKey(extType))
						{
							JSONObject typeData = hostSuccessMap.get(extType);
							typeData.put("count", StringUtils.getAsLong(typeData.get("count"))+1);
							typeData.put("excl", StringUtils.getAsLong(typeData.get("excl"))+extExcl);
						}
						else
						{
							JSONObject typeData = new JSONObject();
							typeData.put("count", 1L);
							typeData.put("excl", extExcl);
							hostSuccessMap.put(extType, typeData);
						}
						
						if(extComponents.containsKey(eachTrace.get("type")))
						{
							extComponents.put(String.valueOf(eachTrace.get("type")), StringUtils.getAsDouble(extComponents.get(String.valueOf(eachTrace.get("type"))))+1);
						}
						else
						{
							extComponents.put(String.valueOf(eachTrace.get("type")), 1D);
						}
					}
				}
			}

			// String.valueOf turns a missing statement into "null", which is not empty, so this
			// check relies on isEmptyString for that case; each kept statement gets a 1-based
			// sqlIdx that is also set on its trace row so the two can be linked.
			if(!StringUtils.isEmptyString(String.valueOf(eachTrace.get("db_stmt")))) {
				JSONObject stmtObject = new JSONObject();
				String sqlquery=(String)eachTrace.get("db_stmt");
				// The SQL time is an offset from the root trace start, e.g. a statement starting
				// at 1500 under a root starting at 1200 is shown at 300.
				long  timeStamp=(Long) eachTrace.get("s_time")-st_time;
				stmtObject.put("time",timeStamp);
				stmtObject.put("sqlIdx",sqlItemIdx);
				jsonObject.put("hasSQL",true);
				jsonObject.put("sqlIdx",sqlItemIdx);
				sqlquery=sqlquery.replace("<br/>","");
				stmtObject.put("query",sqlquery);
				stmtObject.put("exclusive", eachTrace.get("excl"));
				sqls.add(stmtObject);
				sqlItemIdx++;
			}
			if( eachTrace.get("exp")!=null && !  eachTrace.get("exp").equals("")) {
				JSONObject excepObject= new JSONObject();
				JSONObject exceptionDetails= new JSONObject();
				// exp is read as a JSON array and only its first element is used as the exception
				// class.
				String exception = (String) ((JSONArray)eachTrace.get("exp")).get(0);
				excepObject.put("err_clz",exception);
				if((eachTrace.get("err") !=null) &&  (eachTrace.get("err").equals("true")))
				{
					excepObject.put("level", "ERROR");
				}
				else if((eachTrace.get("fault") !=null) &&  (eachTrace.get("fault").equals("true")))
				{
					excepObject.put("level", "FATAL");
				}
				// text inside parentheses, allowing one nested pair
				Pattern pattern=Pattern.compile("\\(([^()]*\\([^()]*\\)[^()]*)\\)|\\(([^()]*)\\)");
				if(eachTrace.get("s_tr") !=null) {
					JSONArray stacktrace= (JSONArray) eachTrace.get("s_tr");
					// A stack trace sent as one newline-joined string is split into one entry per
					// frame before parsing.
					if(((String)stacktrace.get(0)).contains("\n"))
					{
						String[] split = ((String) stacktrace.get(0)).split("\n");
						JSONArray jsonArray = new JSONArray();
						for (String s : split) {
							jsonArray.add(s);
						}
						stacktrace = jsonArray;
					}
					JSONArray stackLists= new JSONArray();
					for(int ind= 0;ind<stacktrace.size();ind++) {
						JSONArray stackList =new JSONArray();
						String stack=(String) stacktrace.get(ind);  
						Matcher matcher= pattern.matcher(stack);
						while(matcher.find()) {
							String value;
							if(matcher.group(1)!=null)
								value= matcher.group(1);
							else
								value=matcher.group(2);
							stackList.add(value);

						}
						// Every frame is expected to contain at least one parenthesised group; a
						// frame with none leaves stackList empty and get(-1) throws.
						int lastindex = stackList.size()-1;
						String classname = (String) stackList.get(lastindex);
						// A last group such as "Foo.java:42" is split into file and line; the file
						// name is inserted before the original group and the line number appended
						// at the end.
						if(classname.contains(":")) {
							stackList.add(lastindex,classname.split(":")[0]);
							stackList.add(classname.split(":")[1]);
						}
						stackLists.add(stackList);

					}
					excepObject.put("st",stackLists);
					trace_data.put("stack_trace", stackLists);
					// excIdx is incremented only when a stack trace is present, so exceptions
					// without one get no index in exceptionstck.
					exceptionDetails.put("excIdx", excIdx++);
					exceptionDetails.put("exctrace", stackLists);
				}
				if(eachTrace.get("cause")!=null) {
					JSONArray cause = new JSONArray();
					cause = (JSONArray) eachTrace.get("cause");	
					String key;
					for(int i=0;i<cause.size();i++) {
						key = (String) ((Map) cause.get(i)).get("key");
						if( key.equals("str")) {

							excepObject.put("str",((Map) cause.get(i)).get("value"));

						}
						else if(key.equals("time")) {

							excepObject.put("time", ((Map) cause.get(i)).get("value"));

						}
					}
				}
				exceptions.add(excepObject);
				exceptionstck.add(exceptionDetails);

			}
			if( eachTrace.get("dt_data")!=null) {
				String key,dt_insId="";
				Long start_time = 0L;
				String txnName = "";
				JSONObject dt_trace = new JSONObject();
				JSONArray dt_data = new JSONArray();
				dt_data = (JSONArray) eachTrace.get("dt_data");
				if(dt_data!=null &&  dt_data.size()>0) {
					for(int i=0;i<dt_data.size();i++) {
						key = (String) ((Map) dt_data.get(i)).get("key");
						if (key.equals("instance_id")) {
							dt_insId = (String) ((Map) dt_data.get(i)).get("value");
						}
						if ( key.equals("t_name")) {
							txnName = (String) ((Map) dt_data.get(i)).get("value");
							// The "transaction/http/" prefix, 17 characters long, is removed so
							// only the path is shown.
							if (txnName.startsWith("transaction/http/")) {
								txnName = txnName.substring(17);
							}
						}
						if(key.equals("s_time")) {
							start_time = (Long) ((Map) dt_data.get(i)).get("value");
						}
					}
					dt_trace.put("start_time",start_time);
					dt_trace.put("resp_time",eachTrace.get("dur"));
					dt_trace.put("txn_name", txnName);
					dt_trace.put("txn_id", eachTrace.get("tr_id"));
					// A negative instance id means the mapped key was not resolved; the entry is
					// still added with application id -1 and null instance info.
					long insId = InsightUtilApi.getInstanceIdFromMappedKey(dt_insId);
					InstanceInfo instanceInfo = null;
					long dtAppId = -1;
					if(insId >-1){
						instanceInfo = APMInsightDBUtil.getInstanceInfoForInsId(insId);
						dtAppId = instanceInfo != null ? instanceInfo.getApplicationId() : APMInsightDBUtil.getAppIdForInsId(insId);
					}
					dt_trace.put("application_id", dtAppId);
					dt_trace.put("instance_id", insId);
					dt_trace.put("ins_info", instanceInfo);
					// Distributed trace entries are numbered from 1 in the order they appear in
					// the arranged trace list.
					dt_trace.put("dtIdx", dtcount);
					dtcount++;
					distributedTracesArray.add(dt_trace);
				}
			}
			TracesDataHelper.processBasedOnExclusive(disticntRemoteCalls, externalCallsRegex, eachTrace, slowestItemMap, jsonObject, componentsMap);
			tracesArray.add(jsonObject);
		}
		// Slowest components can only be computed after the loop, once every trace has contributed
		// to slowestItemMap.
		TracesDataHelper.fillSlowestComponents(slowestItemMap, slowestN, duration, slowestItemsArray);

		TracesDataHelper.fillComponentTimeBreakup(componentsMap, componentsBreakupArray);
		Map<String, Double>  extComponentssplitup = new HashMap<String,Double>();

		for(Object comp : componentsBreakupArray)
		{
			Map<String, Object> compMap = (Map<String, Object>) comp;
			String compName = (String)compMap.get("component");
			Double compRt = StringUtils.getAsDouble(compMap.get("exclusive"));
			// Only non-negative exclusive times whose component name fully matches the
			// external-calls pattern are summed into the external splitup chart.
			if(compRt >= 0.0){
				if(Pattern.matches(externalCallsRegex,compName)){
					extComponentssplitup.put(compName,compRt+(extComponentssplitup.containsKey(compName) ? extComponentssplitup.get(compName) : 0));
				}
			}
		}
		JSONObject int_components = new JSONObject();
		int_components.put("success", int_success);
		int_components.put("fail",int_fail);

		JSONObject ext_components = new JSONObject();
		ext_components.put("success", ext_success);
		ext_components.put("fail",ext_fail);

		additional_metrics.put("int_components",int_components);
		// ext_components always holds two keys, so it is always added, even with empty maps.
		if(ext_components != null && ext_components.size() > 0) {
			additional_metrics.put("ext_components", ext_components);
		}
		additional_metrics.put("loginfo", exceptions);

		JSONObject reqParams = new JSONObject();

		if(eachObj.get("http_m") != null && !eachObj.get("http_m").equals("")) {
			reqParams.put("HTTP Method", eachObj.get("http_m"));
		}
		arr = new JSONArray();
		arr = (JSONArray) eachObj.get("http_hdr");
		JSONObject http = new JSONObject();
		if(arr != null && arr.size() > 0) {
			for(int i=0;i<arr.size();i++) {
				Map map = new HashMap();
				map.put(((Map) arr.get(i)).get("key"),((Map) arr.get(i)).get("value"));
				http.putAll(map);
			}
		}
		JSONObject http_headers= new JSONObject();
		http_headers.put("http_headers", http);
		// http_headers always has one key, so the headers entry is added even when no headers were
		// sent.
		if(http_headers.size() > 0) {
			reqParams.putAll(http_headers);
		}

		JSONArray custArr = new JSONArray();

		custArr = (JSONArray) eachObj.get("c_param");
		JSONObject custom = new JSONObject();
		if(custArr != null && custArr.size() > 0) {
			for(int i=0;i<custArr.size();i++) {
				Map map = new HashMap();
				map.put(((Map) custArr.get(i)).get("key"),((Map) custArr.get(i)).get("value"));
				custom.putAll(map);
			}
		}
		if(requestAttributes!=null && requestAttributes.size() > 0)
		{
			for (APMRequestAttribute reqAttrObj : requestAttributes)
			{
				Object value = eachObj.get(reqAttrObj.getEsField());
				if(value != null)
				{
					custom.put(reqAttrObj.getAttributeName(),value);
				}
			}
		}

		JSONObject appcode_params = new JSONObject();
		appcode_params.put("appcode_params", custom);
		if(appcode_params.size() > 0) {
			reqParams.putAll(appcode_params);
		}

		JSONArray httpArr = new JSONArray();

		httpArr = (JSONArray) eachObj.get("in_prms");
		String customParam = "";
		String value = "";
		JSONObject httpparams= new JSONObject();
		if(httpArr != null && httpArr.size() > 0) {
			for(int i=0;i<httpArr.size();i++) {
				Map map = new HashMap();
				map.put(((Map) httpArr.get(i)).get("key"),((Map) httpArr.get(i)).get("value"));
				httpparams.putAll(map);
				value = String.valueOf(((Map) httpArr.get(i)).get("value"));
				// The query string is rebuilt from the key/value pairs, e.g. a=1 and b=2 give
				// "a=1&b=2&", whose trailing "&" is then removed.
				customParam += ((Map) httpArr.get(i)).get("key") + "=" + value + "&";
			}
			if(customParam.length() > 2) {
				customParam = customParam.substring(0,customParam.length() - 1);
			}
		}

		JSONObject customParameters = new JSONObject();
		customParameters.put("Custom Parameters", httpparams);
		if(customParameters.size() > 0) {
			reqParams.putAll(customParameters);
		}
		// A query string of two characters or fewer is not reported.
		if(customParam.length() > 2) {
			reqParams.put("Query String", customParam);
		}

		trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.additional_metrics.name(), additional_metrics);
		trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.components_breakup.name(), componentsBreakupArray);
		if(distributedTracesArray.size() >0 ){
			trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.distributed_traces, distributedTracesArray);
		}
		
		trace_data.put("ext_info", new JSONArray());
		trace_data.put("http_args", reqParams);

		trace_data.put("exceptions", exceptionstck);
		JSONObject ext_componentValue=GraphsAPI.getGraphInstance(requestInfo).getSplitupChart(extComponentssplitup, GraphInterface.GraphType.RESPONSETIMESPLITUP); 
		if(ext_componentValue!=null && ext_componentValue.size()>0)
		trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.ext_components.name(),ext_componentValue);
		trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.remote_calls.name(), TracesDataHelper.processRemoteCalls(disticntRemoteCalls));
		trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.slowest_components.name(),slowestItemsArray);
		trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.slowest_components_graph.name(), GraphsAPI.getGraphInstance(requestInfo).getSplitupChart(GraphDataHelper.constrMap(slowestItemsArray, "metric", "exclusive"), GraphInterface.GraphType.RESPONSETIMESPLITUP));
		trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.sqls.name(), sqls);
		// The database query count equals the number of statements gathered into sqls.
		trace_details.put(APMInsightAPIConstants.COMMON_DATA_KEYS.db_query_count.name(), sqls.size());

		json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace_details.name(), trace_details);

		trace_data.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace.name(), tracesArray);		
		json.put(APMInsightAPIConstants.COMMON_DATA_KEYS.trace_data.name(), trace_data);

        return json;
     }
}
