/*
 * Takes a JSON array of trace span entries from the request body and attributes every entry to the
 * instance named by the instance_id request parameter and to that instance's application. Each
 * entry is dropped, with a log line, if the instance is not active, if its transaction name is
 * blank or matches a skip rule, if tracking for its transaction type is off, or if its HTTP code
 * is ignored. Entries that pass are grouped, enriched and turned into span and exception metrics
 * by the processor classes. The metrics from all entries are then written to app logs in one
 * batch.
 */
package com.me.apminsight.client.api.data.processor;

import com.calvodex.apminsight.collector.operation.Operation;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dataprocessor.RequestAttributeEvaluator;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class SpanDataProcessor {
	
	public static void process(HttpServletRequest request,HttpServletResponse response,Operation operation) throws Exception{
		JSONParser parser = new JSONParser();
		// The body must parse to a JSON array. Parse errors, a failed cast and lookup failures
		// before the loop are thrown to the caller, so nothing from the batch is stored.
		Object payLoadObj = parser.parse(InsightUtilApi.getStreamData(request, operation));
		JSONArray traceSpanDataList = (JSONArray)payLoadObj;
		JSONArray tracespanMetrics = new JSONArray();
		JSONArray errorsAndExceptionMetrics = new JSONArray();
		String agentIdKey = request.getParameter("instance_id");
		Long resourceId = InsightUtilApi.getIdFromMappedKey(agentIdKey);
		ApplicationInfo applicationInfo = APMInsightDBUtil.getApplicationInfoForInsId(resourceId);
		InstanceInfo instance_info = applicationInfo.getInstanceInfoById(resourceId);
		long appId = instance_info.getApplicationId();
		Long userId = InsightUtilApi.getActualUserId();
		APMInsightDBUtil.isAllTracesEnabled(applicationInfo, null, APMInsightDBUtil.getAgentConfigForInstanceId(resourceId));
		// Stays an empty list unless all traces are enabled for the current user, so request
		// attribute processing then gets no attributes.
		List<APMRequestAttribute> attributes = new ArrayList<APMRequestAttribute>();
		boolean isAllTracesEnabled = InsightUtilApi.isAllTracesEnabledForUser(userId);
		if(isAllTracesEnabled)
		{
			 attributes = InsightUtilApi.getRequestAttributesForApplication(appId, userId);
		}
		RequestAttributeEvaluator requestAttributeEvaluator = new RequestAttributeEvaluator();
		// Keyed by resourceId only, so every entry in the batch reads the same status.
		HashMap<Long, Long> monitorStatusVsUrlid = InsightUtilApi.getMonitorStatus(Arrays.asList(resourceId));
		JSONObject config = InsightUtilApi.getProfileIdForApplication(appId);

		for(Object traceSpans : traceSpanDataList) {
			// Each entry has its own try block, so a malformed entry or a missing config key only
			// loses that entry and the rest of the batch is still processed.
			try{
				JSONObject traceSpan = (JSONObject) traceSpans;
				if(traceSpan != null && traceSpan.containsKey("apm")) {	
					JSONObject apmdata = (JSONObject) traceSpan.get("apm");
					JSONObject application_info = (JSONObject)apmdata.get("application_info");
					JSONObject method_info = (JSONObject)apmdata.get("method_info");
					JSONArray span_info = (JSONArray) method_info.get("span_info");
					JSONObject transaction_info = (JSONObject)apmdata.get("transaction_info");
					if(StringUtils.isEmptyString(String.valueOf(application_info.get("instance_id")))){
						APMInsightLogger.getLogger().log(Level.WARNING,"Dropped {0} transaction because instance id is empty",new String[]{(String)transaction_info.get("t_name")});
						continue;	
					}
					application_info.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue(),resourceId);
					application_info.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue(),appId);
					Long monitorStatus = monitorStatusVsUrlid.get(resourceId);
					TxnInfoProcessor txnProcessor = new TxnInfoProcessor(transaction_info);
					MethodInfoProcessor methodProcessor = new MethodInfoProcessor(method_info);
					TraceSpanProcessor traceSpanProcessor = new TraceSpanProcessor();
					// A status of zero means the instance is active. Any other value drops the
					// entry.
					if(StringUtils.getAsInteger(monitorStatus) != 0) {
						APMInsightLogger.getLogger().log(Level.WARNING,"Dropped {0} transaction because instance is not active",new String[]{(String)transaction_info.get("t_name")});
						continue;
					}
					String transaction = (String)transaction_info.get("t_name");
					// The length check catches names made only of slashes. For example,
					// "/".split("/") gives an empty array because trailing empty strings are
					// removed.
					if(StringUtils.isEmptyString(transaction)||transaction.split("/").length == 0) {
						APMInsightLogger.getLogger().log(Level.WARNING,"Dropped APMData due to empty transaction name");
						continue;
					}
					APMInsightLogger.getLogger().log(Level.SEVERE,"Processing APMData for {0} transaction",new String[]{transaction});
					
					if(checkAndDropTransaction((JSONObject) config.get("agent_specific_info"), transaction_info)) continue;
						
					
					// Grouping may overwrite t_name, so every later step, including the request
					// attribute and name formatting in applyConfigInfo, sees the group name.
					checkAndGroupTransaction((JSONObject) config.get("agent_specific_info"), transaction_info);
					txnProcessor.setExactURL();
					txnProcessor.obfuscateURL((JSONObject) config.get("agent_specific_info"));
					
					// isTrackingEnabled returns a Boolean that is unboxed here. A missing flag in
					// config throws a NullPointerException, and the catch below drops the entry.
					if(!isTrackingEnabled(config, transaction_info))
					{
						if(((Long) transaction_info.get("transaction_type")) == 1L)
						APMInsightLogger.getLogger().log(Level.WARNING,"Dropping transaction because web transaction tracking is disabled");
						else
						APMInsightLogger.getLogger().log(Level.WARNING,"Dropping transaction because background transaction tracking is disabled");	
								continue;
					}
					if(checkIfErrorCodeSetToBeIgnored((JSONObject) config.get("agent_specific_info"), transaction_info))
					{
						APMInsightLogger.getLogger().log(Level.WARNING,"Dropping transaction because {0} status code is set to be ignored",new String[]{""+transaction_info.get("httpcode")});
								continue;
					}
					// The first element of span_info is passed as the transaction's root span. An
					// empty span_info throws, and the entry is dropped by the catch.
					if(txnProcessor.checkIfTransactionIsError((JSONObject) span_info.get(0))) {
						APMInsightLogger.getLogger().log(Level.SEVERE,"Transaction {0} marked as error transaction",new String[]{(String)transaction_info.get("t_name")});
										}	
					applyConfigInfo((JSONObject) config.get("agent_specific_info"), txnProcessor, appId, attributes, requestAttributeEvaluator);
					methodProcessor.applyConfigInfo((HashMap)config.get("agent_config"), application_info);
					// Both the result arrays and the running tracespanMetrics are passed in. The
					// returned span_data and exception_data must both be present, or the size
					// checks below throw and the entry is lost.
					JSONObject metricsData = traceSpanProcessor.processInstanceTrace(application_info, methodProcessor, txnProcessor, tracespanMetrics);
					JSONArray traceMetrics=(JSONArray) metricsData.get("span_data");
					JSONArray exceptionMetrics=(JSONArray) metricsData.get("exception_data");
					if(traceMetrics.size()>0)
					{
						tracespanMetrics.addAll(traceMetrics);
					}
					if(exceptionMetrics.size()>0)
					{
						errorsAndExceptionMetrics.addAll(exceptionMetrics);
					}
				}else {
					APMInsightLogger.getLogger().log(Level.WARNING,"Dropped invalid trace span data");
				}
			}catch(Exception e) {
				APMInsightLogger.getLogger().log(Level.SEVERE,"Exception occurred while processing the trace spans data",e);
			}
		}
		
		
		// Span metrics are stored only when app logs are enabled. Exception metrics below are
		// stored whenever any were collected, without checking that flag.
		if(InsightUtilApi.isAppLogsEnabled()){
			if(tracespanMetrics.size()>0)
			{
				InsightUtilApi.insertDataToAppLogs("s247apmtracedata", tracespanMetrics);
			}
		}
		if(!errorsAndExceptionMetrics.isEmpty()){
			InsightUtilApi.insertDataToAppLogs("s247apmexceptions", errorsAndExceptionMetrics);
		}
	}



	/**
	 * The steps run in a fixed order: the name is formatted first, the duration is set next, the
	 * header, parameter and resource steps follow, and checkEssentialHeaders runs last. Each step
	 * reads the agent-specific config, except the first three and the last, which take no config.
	 */
	private static void applyConfigInfo(JSONObject config, TxnInfoProcessor txnProcessor,Long applicationId, List<APMRequestAttribute> attributes, RequestAttributeEvaluator requestAttributeEvaluator) {
		

	    txnProcessor.formatTransactionName();
	    
	    txnProcessor.processRequestAttribute(attributes, requestAttributeEvaluator);
	    
	    txnProcessor.setTransactionDuration();
	    txnProcessor.processRequestHeaders(config);
	    txnProcessor.processResponseHeaders(config);
	    txnProcessor.processExtRequestHeaders(config);
	    txnProcessor.processExtResponseHeaders(config);
	    txnProcessor.processCustomParams(config);
	    txnProcessor.processRequestParams(config);
	    txnProcessor.processInputParams(config);
	    txnProcessor.processCPUTime(config);
	    txnProcessor.processMemoryAllocation(config);
	    txnProcessor.processNetworkBytes(config);
	    txnProcessor.checkEssentialHeaders();
	}



	private static boolean checkIfErrorCodeSetToBeIgnored(JSONObject config, JSONObject transaction_info) {
			// Compared as text, so a numeric code such as 404 becomes "404". A missing code
			// becomes "null".
			String httpcode = ""+transaction_info.get("httpcode");
			// The comma list is not trimmed. With "404, 500", a code of 500 does not match because
			// the entry is " 500". A missing key throws when cast and split.
			List<String> httpErrorsIgnoreList = Arrays.asList(((String)config.get("http.errors.ignore")).split(","));			
			return httpErrorsIgnoreList.contains(httpcode);
	}



	private static Boolean isTrackingEnabled(JSONObject config, JSONObject transaction_info) {
		// A transaction_type of 1 is treated as web and reads transaction.trace.enabled from
		// agent_config. Any other type reads bgtransaction.tracking.enabled from
		// agent_specific_info.
		return ((Long) transaction_info.get("transaction_type")) == 1L ?
				(Boolean)((HashMap) config.get("agent_config")).get("transaction.trace.enabled") : (Boolean)((HashMap) config.get("agent_specific_info")).get("bgtransaction.tracking.enabled");
	}



	/**
	 * Reads one rule per line in the form regex=name. Lines without exactly one "=" are skipped,
	 * and a later line with the same regex replaces an earlier one. For example,
	 * "/api/user/.*=users" maps "/api/user/42" to "/users".
	 */
	private static void checkAndGroupTransaction(JSONObject config, JSONObject transaction_info) {
		String TransactionGrouping = (String) config.get("transaction.grouping");
				
		String[] lines = TransactionGrouping.split("\n");
        Map<String, String> transactionGroupingmap = new HashMap<>();
        
        for (String line : lines) {
            String[] keyValue = line.split("=");
            if (keyValue.length == 2) {
                String groupName = keyValue[1];
                // A leading slash is added to group names that lack one.
                transactionGroupingmap.put(keyValue[0], groupName.startsWith("/") ? groupName : "/" + groupName);
            }
        }
        // A HashMap has no defined iteration order, so when several regexes match the same name,
        // which group is applied is not fixed. The loop stops at the first match found.
        for(Map.Entry<String, String> entry : transactionGroupingmap.entrySet()) {
        	        	
        	String transactionGroupingRegex = entry.getKey();
        	String transactionGroupingName = entry.getValue();
        	
        	Pattern pattern = Pattern.compile(transactionGroupingRegex);
        	Matcher matcher = pattern.matcher((String) transaction_info.get("t_name"));
        	// matches() needs the whole name to match the regex, not just a substring.
        	if(matcher.matches()) {
				transaction_info.put("t_name",transactionGroupingName);
				// This logs the new group name, because t_name was already replaced on the line
				// above.
				APMInsightLogger.getLogger().log(Level.SEVERE,"Grouped {0} transaction due to transaction.grouping {1}",new String[]{(String)transaction_info.get("t_name"),transactionGroupingRegex});     		
				break;
    		}
    	}
        	
}



	/**
	 * There are two tests. The first drops names ending in one of the listed extensions. The
	 * second drops names that fully match any comma-separated skip pattern. Either match makes the
	 * method return true at once.
	 */
	private static Boolean checkAndDropTransaction(JSONObject config, JSONObject transaction_info) {
		
		String transactionSkipListening = (String) config.get("transaction.skip.listening");
		
		Pattern pattern = Pattern.compile(getTransactionSkipListeningRegex(transactionSkipListening));
    	Matcher matcher = pattern.matcher((String) transaction_info.get("t_name"));
    	if(matcher.matches()) {
			APMInsightLogger.getLogger().log(Level.SEVERE,"Dropped {0} transaction due to transaction.skip.listening",new String[]{(String)transaction_info.get("t_name")});     		
			return true;
		}
		
		String transactionSkipPatterns = (String) config.get("transaction.skip.patterns");
		
		List<String> transactionSkipPatternsList = Arrays.asList(((String) config.get("transaction.skip.patterns")).split(","));
														
		for(String transactionSkipPattern : transactionSkipPatternsList) {
			// Only "*" is turned into a wildcard. Other characters keep their regex meaning, so a
			// "." matches any character, and "/health*" becomes "/health.*", which matches
			// "/healthcheck". Entries are not trimmed.
			transactionSkipPattern = transactionSkipPattern.replaceAll("\\*", ".*");
			pattern = Pattern.compile(transactionSkipPattern);
	    	matcher = pattern.matcher((String) transaction_info.get("t_name"));
	    	
	    	if(matcher.matches()) {
				APMInsightLogger.getLogger().log(Level.SEVERE,"Dropped {0} transaction due to transaction.skip.listening",new String[]{(String)transaction_info.get("t_name")});     		
				return true;
			}
		}
					
		return false;
	}



	// Turns a list like "*.css,*.js" into a regex matching names ending in one of those extensions
	private static String getTransactionSkipListeningRegex(String transactionSkipListening) {
		// For example, "*.css,*.js" becomes (.*)\.(css|js), which matches "/static/app.js" but not
		// "/static/app.json". Extensions are inserted into the regex without escaping.
		return "(.*)\\.("+transactionSkipListening.replaceAll("\\*\\.", "").replaceAll(",","|")+")";
	}
}
