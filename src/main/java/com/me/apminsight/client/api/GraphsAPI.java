/*
 * Builds chart JSON for graph requests. Most public entry points parse a request URI, plus
 * optional JSON input, into a RequestInfo using constructRequestInfo and API_VIEW_URL_PATTERN.
 * They then pick a data source: stored metrics through GraphDataHelper, DBGraphsDataHelper,
 * JVMGraphsDataHelper or CompareGraphHelper; app-logs group queries; or "all traces" log queries
 * built by SQLQueryAPI, run by ApplogsQueryAPI and shaped by AlltracesApplogQueryAPI. Stored
 * results go to a fresh chart builder from getGraphInstance or getclientGraphInstance. Shorter
 * overloads fill missing arguments with null and call the fullest overload. Flags such as isBgn,
 * txnType and qs travel to later steps as RequestInfo custom values, so they must be set before
 * the delegate runs.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.client.fc.FCBean;
import com.calvodex.apminsight.client.graphs.ClientGraphInterface;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.AppParameterInfo;
import com.calvodex.apminsight.server.dao.AppParameterViewInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.JSONConverter;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.AppParamDataHelper;
import com.me.apminsight.client.api.data.helpers.BaseDataHelper;
import com.me.apminsight.client.api.data.helpers.ComponentDataHelper;
import com.me.apminsight.client.api.data.helpers.ExceptionDataHelper;
import com.me.apminsight.client.api.graphs.CompareGraphHelper;
import com.me.apminsight.client.api.graphs.DBGraphsDataHelper;
import com.me.apminsight.client.api.graphs.GraphDataHelper;
import com.me.apminsight.client.api.graphs.JVMGraphsDataHelper;
import com.me.apminsight.client.api.graphs.constructor.GraphDataConstructor;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface.GraphType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class GraphsAPI extends APMInsightBaseAPI {

	/**
	 * Creates a new FCBean for each call and copies the request's time window and selected day
	 * into it, so no builder state is shared between requests; only the tier-breakdown graph uses
	 * this builder.
	 */
	public static ClientGraphInterface getclientGraphInstance(RequestInfo requestInfo){
        // The bean must get the window before any chart call, because the chart is bucketed over
        // that window.
        FCBean fcbean = new FCBean();
        fcbean.setTimeWindow(requestInfo.getTimeWindow());
        fcbean.setTimeWindowSelectedDay(requestInfo.getTimeWindowSelectedDay());
        return fcbean;
    }
    /**
     * Returns a new GraphDataConstructor whose time window comes from the request; every graph
     * method below asks for its own instance instead of reusing one.
     */
    public static GraphInterface getGraphInstance(RequestInfo requestInfo){
        GraphDataConstructor graphDataConstructor=new GraphDataConstructor();
        graphDataConstructor.setTimeWindow(requestInfo);
        return graphDataConstructor;
    }
	
	/**
	 * URI entry point for the Apdex chart: it parses the URI and hands the RequestInfo to the
	 * overload below. A parse failure reaches handleApiException, while failures inside the
	 * delegate are already turned into a response by processErrorResponse.
	 */
	public static JSONObject getApdexGraphData(String requestURI) throws Exception {
		try{
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI);
			return getApdexGraphData(requestInfo);
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	
	/**
	 * Takes the Apdex series from GraphDataHelper as an untyped object and draws it as a single
	 * line chart of type APDEX. If the helper returns something other than a Map, the cast throws
	 * and the catch answers with processErrorResponse.
	 */
	public static JSONObject getApdexGraphData(RequestInfo requestInfo) {
            try {
                Object apdexGraphMap = GraphDataHelper.getApdex(requestInfo);
                        return getGraphInstance(requestInfo).getLineChart((Map)apdexGraphMap, GraphType.APDEX);
                } catch (Exception ex) {
                     return processErrorResponse(ex);
                }
	}
        /**
         * Draws several periods on one chart. CompareGraphHelper runs the named query for the
         * given metric column over the number of days asked for, and getDisplayName supplies one
         * legend per period for the same day count. Both calls must use the same days value so
         * that legends and series line up. The data is cast unchecked to a list of maps.
         */
        public static JSONObject getCompareGraph(RequestInfo requestInfo, String queryName, String metric, GraphInterface.GraphType graphType, Integer days){
            try {
                Object respGraphData = CompareGraphHelper.getCompareGraphData(requestInfo,queryName,metric,days);
                List<String> legends = CompareGraphHelper.getDisplayName(requestInfo, days);
                return getGraphInstance(requestInfo).getMultilineChart((List<Map<String, Double>>)respGraphData, legends, graphType);
            } catch (Exception ex) {
                return processErrorResponse(ex);
            }
        }
        /**
         * Convenience overload with no JSON body; it passes null as jsonInput.
         */
        public static JSONObject getResponseTimeGraphData(String requestURI,Boolean compare, Integer days) throws Exception {         
            return getResponseTimeGraphData(requestURI,compare, days, null);	
	}
        /**
         * A null compare counts as false, so only an explicit true takes the comparison path. That
         * path uses the response-time query keyed by resource id with the "time" metric. Any other
         * request gets the plain line chart.
         */
        public static JSONObject getResponseTimeGraphData(String requestURI,Boolean compare, Integer days,String jsonInput) throws Exception {         
		try{
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
                       if(compare != null && compare){
                           return getCompareGraph(requestInfo,"get.responsetime.graphdata.byresid","time",GraphInterface.GraphType.RESPONSETIME,days);
                       }
                       return getResponseTimeGraphData(requestInfo);
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	
	/**
	 * Single-series response time: the helper's result is cast to a HashMap of time keys to values
	 * and drawn as a RESPONSETIME line chart.
	 */
	public static JSONObject getResponseTimeGraphData(RequestInfo requestInfo){
            try {
                HashMap<String, Double> dataMap = (HashMap<String, Double>) GraphDataHelper.getResponseTime(requestInfo);
                return getGraphInstance(requestInfo).getLineChart(dataMap, GraphType.RESPONSETIME);
            } catch (Exception ex) {
                return processErrorResponse(ex);
            }
	}
	/**
	 * Defaults: no JSON input and no background flag.
	 */
	public static JSONObject getResTimeBrokenByTierGraph(String requestURI)
	{
            return getResTimeBrokenByTierGraph(requestURI,null,null);
	}
        /**
         * Adds null for the all-traces flag, the transaction name and the external-transaction
         * flag.
         */
        public static JSONObject getResTimeBrokenByTierGraph(String requestURI,String jsonInput, Boolean isBgn)
	{
            return getResTimeBrokenByTierGraph(requestURI,jsonInput,isBgn, null, null, null);
	}
	/**
	 * Decides between the log-based all-traces breakdown and the stored-metric breakdown by
	 * component for web transactions. Errors from either path are answered with
	 * processErrorResponse.
	 */
	public static JSONObject getResTimeBrokenByTierGraph(String requestURI,String jsonInput,Boolean isBgn,Boolean isAllTraces, String txnName,Boolean isExtTxn)
	{
		try{
			RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                        // A URI containing "bgtxn" forces background mode whatever the caller
                        // passed; otherwise the caller's flag is read through
                        // StringUtils.getAsBoolean. For example, a URI with "/bgtxn/" and
                        // isBgn=false still sets true.
                        isBgn=requestURI.contains("bgtxn") ? true : StringUtils.getAsBoolean(isBgn);
			// Stored as a custom value so that getAllResTimeBrokenByTierGraph's per-transaction
			// query can read it back later.
			requestInfo.addCustom("isBgn", isBgn);
	        if(StringUtils.getAsBoolean(isAllTraces)){
	            // Plain transactions are matched on the origin-name log key and external
	            // transactions on the URL key; the same choice is repeated in the throughput,
	            // split-up and data-throughput entry points.
	            String field=!StringUtils.getAsBoolean(isExtTxn)?APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue():APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue();
	            return getAllResTimeBrokenByTierGraph(requestInfo,txnName,isBgn,field);
	        }
		// Without all traces, the component breakdown for web transactions is returned; the isBgn
		// custom value stays on the request.
		return getTxnResponseTimeBrokenByComponentsGraph(requestInfo);
		}
		catch(Exception ex){
			return processErrorResponse(ex);
		}
	}
	
	/**
	 * Tier breakdown drawn by the FCBean builder. The instance type is read from the application's
	 * first registered instance and becomes null when the application has none. For example, with
	 * two instances only the first one's type is passed.
	 */
	public static JSONObject getResTimeBrokenByTierGraph(RequestInfo requestInfo){
		try{
			List<Map<String, Double>> mapsList = GraphDataHelper.getResponseTimeBrokenByTier(requestInfo);
			ApplicationInfo appInfo=APMInsightDBUtil.getApplicationInfo(requestInfo.getApplicationId());
			// Guarding on the array length avoids an index error for applications with no
			// instances.
			String iType=appInfo.getInstances().length > 0 ? String.valueOf(appInfo.getInstances()[0].getiType().toString()) : null;
			return getclientGraphInstance(requestInfo).getResTimeBrokenByTier(mapsList, iType);
		}
		catch(Exception ex){
			return processErrorResponse(ex);
		}
	}
	
	/**
	 * Fetches the distinct web-transaction components. It sizes the name array one larger than the
	 * component count, so three components give four slots, and the helper fills those slots.
	 */
	public static JSONObject getTxnResponseTimeBrokenByComponentsGraph(RequestInfo requestInfo) throws Exception{
	List<Object[]> distinctComponents = ComponentDataHelper.getDistinctComponentsWebTxns(requestInfo, null, true, null);
		String[] componentNames = new String[distinctComponents.size()+1];
		return getTxnResponseTimeBrokenByComponentsGraph(componentNames, distinctComponents, requestInfo);
	}

	/**
	 * The helper fills componentNames in place while building the series, so the same array then
	 * serves as the chart legends. Afterwards an array with one slot per distinct component is
	 * attached as "average" under the first chart entry. That entry is found at key "0" and then
	 * at the lowercase type name plus "graph", which gives "responsetimegraph".
	 */
	public static JSONObject getTxnResponseTimeBrokenByComponentsGraph(String[] componentNames, List<Object[]> distinctComponents, RequestInfo requestInfo) throws Exception{
		Object mapsList = GraphDataHelper.getResponseTimeOfComponentsBrokenByWebTxn(componentNames, distinctComponents, requestInfo, null);
		JSONObject graph = getGraphInstance(requestInfo).getMultiAreaChart((List<Map<String, Double>>)mapsList, componentNames, GraphType.RESPONSETIME, null);
		Object[] average = new Object[distinctComponents.size()];
		// A null or empty graph gets no average entry; this keeps the nested lookup from failing
		// on charts the builder left empty.
		if(graph !=null && graph.size()>0){
			((JSONObject)((JSONObject)graph.get("0")).get(GraphInterface.GraphType.RESPONSETIME.name().toLowerCase()+"graph")).put("average",average);
		}
		return graph;
	}
	/**
	 * Defaults: no component type and no JSON input.
	 */
	public static JSONObject getExtCompResTimeBrokenByTierGraph(String requestURI){
            return getExtCompResTimeBrokenByTierGraph(requestURI,null,null);
	}
	/**
	 * Adds a null all-traces flag.
	 */
	public static JSONObject getExtCompResTimeBrokenByTierGraph(String requestURI,String compType,String jsonInput)
	{
          return getExtCompResTimeBrokenByTierGraph(requestURI,compType,jsonInput, null);
	}
	/**
	 * With all traces and a component type, the type is passed as the name filter of
	 * getAllExtResTimeGraph, which picks the metric from the URL path. With all traces and no
	 * type, the overall external-call breakdown from logs is used. Otherwise the stored-metric
	 * path runs.
	 */
	public static JSONObject getExtCompResTimeBrokenByTierGraph(String requestURI,String compType,String jsonInput,Boolean isAllTraces)
	{
            try{
                RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                if(StringUtils.getAsBoolean(isAllTraces)){
                    if(!StringUtils.isEmptyString(compType)){
	                return getAllExtResTimeGraph(requestInfo,compType);
	            }
                    return getAllExtResTimeBrokenByTierGraph(requestInfo);
                }
                return getExtCompTxnResponseTimeBrokenByComponentsGraph(requestInfo, compType);
            }
            catch(Exception ex){
                return processErrorResponse(ex);
            }
	}

        /**
         * Fixes the legend array at five slots, so at most five components are charted. The
         * distinct external components are fetched for the given type with false as the third
         * argument.
         */
        public static JSONObject getExtCompTxnResponseTimeBrokenByComponentsGraph(RequestInfo requestInfo,String compType) throws Exception{    
            String[] componentNames = new String[5];
            List<Object[]> distinctComponents = ComponentDataHelper.getDistinctComponentsTxns(requestInfo, compType, false);
            return getExtCompTxnResponseTimeBrokenByComponentsGraph(componentNames, distinctComponents, requestInfo, compType);
        }
        
        /**
         * Draws response time broken down by component. For each charted component, the value in
         * column 1 of its row in distinctComponents is copied into the averages.
         */
        public static JSONObject getExtCompTxnResponseTimeBrokenByComponentsGraph(String[] componentNames,List<Object[]> distinctComponents, RequestInfo requestInfo,String compType) throws Exception{       
            Object mapsList = GraphDataHelper.getResponseTimeOfComponentsBrokenByTxn(componentNames, distinctComponents, requestInfo, compType);
	    JSONObject graph = getGraphInstance(requestInfo).getMultiAreaChart((List<Map<String, Double>>)mapsList, componentNames, GraphInterface.GraphType.RESPONSETIME, null);
	    // The averages array takes the smaller of the component count and the legend slots. For
	    // example, seven components with five slots give five averages, and three components give
	    // three.
	    Object[] average = new Object[distinctComponents.size()>=componentNames.length?componentNames.length:distinctComponents.size()];	
            // The double bound stops the copy at whichever runs out first, so rows beyond the five
            // charted components are ignored.
            for(int i=0;i<distinctComponents.size() && i < componentNames.length;i++){
        	average[i]=distinctComponents.get(i)[1];
            }
	    if(graph !=null && graph.size()>0){
                ((JSONObject)((JSONObject)graph.get("0")).get(GraphInterface.GraphType.RESPONSETIME.name().toLowerCase()+"graph")).put("average",average);
            }
	    return graph;
        }
        
        /**
         * Default with no JSON input.
         */
        public static JSONObject getExtCompThroughputBrokenByTierGraph(String requestURI,String compType){
            return getExtCompThroughputBrokenByTierGraph(requestURI,compType,null);
	}
	/**
	 * Adds a null all-traces flag.
	 */
	public static JSONObject getExtCompThroughputBrokenByTierGraph(String requestURI,String compType,String jsonInput)
	{
            return getExtCompThroughputBrokenByTierGraph(requestURI,compType,jsonInput, null);   
	}
        /**
         * With all traces and a component type, it shares getAllExtResTimeGraph with the
         * response-time path; that method reads the "/tpbyextcomp" path to choose throughput.
         * Without a type, getAllExtRespThroughputGraph parses the URI again and does not receive
         * jsonInput.
         */
        public static JSONObject getExtCompThroughputBrokenByTierGraph(String requestURI,String compType,String jsonInput,Boolean allTraces)
	{
            try{
		RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                if(StringUtils.getAsBoolean(allTraces)){
                    if(!StringUtils.isEmptyString(compType)){
	                return getAllExtResTimeGraph(requestInfo,compType);
	            }
                    return getAllExtRespThroughputGraph(requestURI);
	        }
                return getExtCompTxnThroughputBrokenByComponentsGraph(requestInfo, compType);
	    }
            catch(Exception ex){
                return processErrorResponse(ex);
            }
	}

        /**
         * Same component selection as the response-time path: five legend slots and distinct
         * external components of the given type.
         */
        public static JSONObject getExtCompTxnThroughputBrokenByComponentsGraph(RequestInfo requestInfo,String compType) throws Exception{    
            String[] componentNames = new String[5];
            List<Object[]> distinctComponents = ComponentDataHelper.getDistinctComponentsTxns(requestInfo, compType, false);
            return getExtCompTxnThroughputBrokenByComponentsGraph(componentNames, distinctComponents, requestInfo, compType);
        }
        
        /**
         * Throughput per component as a TXNTHROUGHPUT multi-area chart; unlike response time, no
         * averages are attached.
         */
        public static JSONObject getExtCompTxnThroughputBrokenByComponentsGraph(String[] componentNames,List<Object[]> distinctComponents, RequestInfo requestInfo,String compType) throws Exception{       
            Object mapsList = GraphDataHelper.getThroughputOfComponentsBrokenByTxn(componentNames, distinctComponents, requestInfo, compType);
	    JSONObject graph = getGraphInstance(requestInfo).getMultiAreaChart((List<Map<String, Double>>)mapsList, componentNames, GraphInterface.GraphType.TXNTHROUGHPUT, null);
	    return graph;
        }
        
        /**
         * Default with no JSON input.
         */
        public static JSONObject getExtCompReqCountBrokenByTierGraph(String requestURI,String compType){
            return getExtCompReqCountBrokenByTierGraph(requestURI,compType,null);
	}
	/**
	 * Adds a null all-traces flag.
	 */
	public static JSONObject getExtCompReqCountBrokenByTierGraph(String requestURI,String compType,String jsonInput)
	{
            return getExtCompReqCountBrokenByTierGraph(requestURI,compType,jsonInput, null);
	}
        /**
         * All-traces routing matches the throughput variant: with a component type the URL path
         * "/rcbyextcomp" selects the count label, and without one getAllExtRespThroughputGraph
         * checks "rcbyextcomp" to count calls.
         */
        public static JSONObject getExtCompReqCountBrokenByTierGraph(String requestURI,String compType,String jsonInput,Boolean isAllTraces)
	{
            try{
		RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                if(StringUtils.getAsBoolean(isAllTraces)){    
                    if(!StringUtils.isEmptyString(compType)){
	                return getAllExtResTimeGraph(requestInfo,compType);
	            }
                    return getAllExtRespThroughputGraph(requestURI);
	        }
                return getExtCompTxnReqCountBrokenByComponentsGraph(requestInfo, compType);
	    }
            catch(Exception ex){
                return processErrorResponse(ex);
            }
	}

        /**
         * Five legend slots and distinct external components of the given type, as in the sibling
         * breakdowns.
         */
        public static JSONObject getExtCompTxnReqCountBrokenByComponentsGraph(RequestInfo requestInfo,String compType) throws Exception{    
            String[] componentNames = new String[5];
            List<Object[]> distinctComponents = ComponentDataHelper.getDistinctComponentsTxns(requestInfo, compType, false);
            return getExtCompTxnReqCountBrokenByComponentsGraph(componentNames, distinctComponents, requestInfo, compType);
        }
        
        /**
         * Request counts per component drawn as a REQUESTCOUNT multi-area chart.
         */
        public static JSONObject getExtCompTxnReqCountBrokenByComponentsGraph(String[] componentNames,List<Object[]> distinctComponents, RequestInfo requestInfo,String compType) throws Exception{       
            Object mapsList = GraphDataHelper.getReqCountOfComponentsBrokenByTxn(componentNames, distinctComponents, requestInfo, compType);
	    JSONObject graph = getGraphInstance(requestInfo).getMultiAreaChart((List<Map<String, Double>>)mapsList, componentNames, GraphInterface.GraphType.REQUESTCOUNT, null);
	    return graph;
        }
        
        /**
         * Default with no JSON input.
         */
        public static JSONObject getExtCompTotalResTimeBrokenByTierGraph(String requestURI,String compType){
            return getExtCompTotalResTimeBrokenByTierGraph(requestURI,compType,null);
	}
	/**
	 * Adds a null all-traces flag.
	 */
	public static JSONObject getExtCompTotalResTimeBrokenByTierGraph(String requestURI,String compType,String jsonInput)
	{
            return getExtCompTotalResTimeBrokenByTierGraph(requestURI,compType,jsonInput, null);   
	}
        /**
         * All traces with a type goes to the per-component log graph; all traces without a type
         * goes to the overall external response-time breakdown; otherwise total response time
         * comes from stored metrics.
         */
        public static JSONObject getExtCompTotalResTimeBrokenByTierGraph(String requestURI,String compType,String jsonInput,Boolean isAllTraces)
	{
            try{
		RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                if(StringUtils.getAsBoolean(isAllTraces)){    
                    if(!StringUtils.isEmptyString(compType)){
	                return getAllExtResTimeGraph(requestInfo,compType);
	            }
                    return getAllExtResTimeBrokenByTierGraph(requestInfo);
	        }
                return getExtCompTxnTotalResponseTimeBrokenByComponentsGraph(requestInfo, compType);
	    }
            catch(Exception ex){
                return processErrorResponse(ex);
            }
	}
        /**
         * Five legend slots and distinct external components of the given type.
         */
        public static JSONObject getExtCompTxnTotalResponseTimeBrokenByComponentsGraph(RequestInfo requestInfo,String compType) throws Exception{    
            String[] componentNames = new String[5];
            List<Object[]> distinctComponents = ComponentDataHelper.getDistinctComponentsTxns(requestInfo, compType, false);
            return getExtCompTxnTotalResponseTimeBrokenByComponentsGraph(componentNames, distinctComponents, requestInfo, compType);
        }
        
        /**
         * Total response time per component; the chart type is RESPONSETIME, the same as the
         * average chart, and only the helper's data differs.
         */
        public static JSONObject getExtCompTxnTotalResponseTimeBrokenByComponentsGraph(String[] componentNames,List<Object[]> distinctComponents, RequestInfo requestInfo,String compType) throws Exception{       
            Object mapsList = GraphDataHelper.getTotalResponseTimeOfComponentsBrokenByTxn(componentNames, distinctComponents, requestInfo, compType);
	    JSONObject graph = getGraphInstance(requestInfo).getMultiAreaChart((List<Map<String, Double>>)mapsList, componentNames, GraphInterface.GraphType.RESPONSETIME, null);
	    return graph;
        }
        /**
         * Default with no JSON input.
         */
        public static JSONObject getExtCompFailCountBrokenByTierGraph(String requestURI,String compType){
            return getExtCompFailCountBrokenByTierGraph(requestURI,compType,null);
	}        
	/**
	 * Adds a null all-traces flag.
	 */
	public static JSONObject getExtCompFailCountBrokenByTierGraph(String requestURI,String compType,String jsonInput)
	{
            return getExtCompFailCountBrokenByTierGraph(requestURI,compType,jsonInput, null);        
	}
        /**
         * The all-traces branches take the raw URI and build their own RequestInfo, so jsonInput
         * is used only on the stored-metric path, which parses the URI after the flag check.
         */
        public static JSONObject getExtCompFailCountBrokenByTierGraph(String requestURI,String compType,String jsonInput,Boolean isAllTraces)
        {
            try{
                if(StringUtils.getAsBoolean(isAllTraces)){    
                    if(!StringUtils.isEmptyString(compType)){
	                // With a component type, the failed-count log graph is filtered by that type;
	                // whether a count or a rate is returned depends on "/fcbyextcomp" in the URI.
	                return getExtfailedCntGraph(requestURI,compType);
	            }
                    return getAllfailedCntGraph(requestURI);
                }
                RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
    		return getExtCompTxnFailCountBrokenByComponentsGraph(requestInfo, compType);
	    }
            catch(Exception ex){
                return processErrorResponse(ex);
            }
	}

        /**
         * Five legend slots and distinct external components of the given type.
         */
        public static JSONObject getExtCompTxnFailCountBrokenByComponentsGraph(RequestInfo requestInfo,String compType) throws Exception{    
            String[] componentNames = new String[5];
            List<Object[]> distinctComponents = ComponentDataHelper.getDistinctComponentsTxns(requestInfo, compType, false);
            return getExtCompTxnFailCountBrokenByComponentsGraph(componentNames, distinctComponents, requestInfo, compType);
        }
        
        /**
         * Failed counts per component drawn as a FAILEDCOUNT multi-area chart.
         */
        public static JSONObject getExtCompTxnFailCountBrokenByComponentsGraph(String[] componentNames,List<Object[]> distinctComponents, RequestInfo requestInfo,String compType) throws Exception{       
            Object mapsList = GraphDataHelper.getFailCountOfComponentsBrokenByTxn(componentNames, distinctComponents, requestInfo, compType);
	    JSONObject graph = getGraphInstance(requestInfo).getMultiAreaChart((List<Map<String, Double>>)mapsList, componentNames, GraphInterface.GraphType.FAILEDCOUNT, null);
	    Object[] average = new Object[distinctComponents.size()];
            return graph;
        }
        /**
         * Three-argument form under this spelling; it calls the four-argument
         * getExtCompFailRateBrokenByTierGraph with a null all-traces flag through the
         * three-argument overload below.
         */
        public static JSONObject getExtCompFailRateBrokeByTierGraph(String requestURI,String compType){
            return getExtCompFailRateBrokenByTierGraph(requestURI,compType,null);
	}
	/**
	 * Adds a null all-traces flag.
	 */
	public static JSONObject getExtCompFailRateBrokenByTierGraph(String requestURI,String compType,String jsonInput)
	{
            return getExtCompFailRateBrokenByTierGraph(requestURI,compType,jsonInput, null);
        }
        /**
         * Shares the all-traces helpers with the failed-count path. For a rate URI without
         * "/fcbyextcomp", those helpers combine failures with totals instead of returning raw
         * counts.
         */
        public static JSONObject getExtCompFailRateBrokenByTierGraph(String requestURI,String compType,String jsonInput,Boolean isAllTraces)
	{
            try{
                if(StringUtils.getAsBoolean(isAllTraces)){    
                    if(!StringUtils.isEmptyString(compType)){
	                return getExtfailedCntGraph(requestURI,compType);
	            }
                    return getAllfailedCntGraph(requestURI);
                }
                RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
		return getExtCompTxnFailRateBrokenByComponentsGraph(requestInfo, compType);
	    }
            catch(Exception ex){
                return processErrorResponse(ex);
            }
	}

        /**
         * Five legend slots and distinct external components of the given type.
         */
        public static JSONObject getExtCompTxnFailRateBrokenByComponentsGraph(RequestInfo requestInfo,String compType) throws Exception{    
            String[] componentNames = new String[5];
            List<Object[]> distinctComponents = ComponentDataHelper.getDistinctComponentsTxns(requestInfo, compType, false);
            return getExtCompTxnFailRateBrokenByComponentsGraph(componentNames, distinctComponents, requestInfo, compType);
        }
        
        /**
         * Failure rate per component drawn as a RATE multi-area chart.
         */
        public static JSONObject getExtCompTxnFailRateBrokenByComponentsGraph(String[] componentNames,List<Object[]> distinctComponents, RequestInfo requestInfo,String compType) throws Exception{       
            Object mapsList = GraphDataHelper.getFailRateOfComponentsBrokenByTxn(componentNames, distinctComponents, requestInfo, compType);
	    JSONObject graph = getGraphInstance(requestInfo).getMultiAreaChart((List<Map<String, Double>>)mapsList, componentNames, GraphInterface.GraphType.RATE, null);
	    return graph;
        }
	/**
	 * Defaults: no milestones, transaction type or JSON input.
	 */
	public static JSONObject getThroughputGraph(String requestURI,Boolean compare, Integer days) throws Exception {
            return getThroughputGraph(requestURI,compare, days, null,null,null,null);
	}
	/**
	 * Same as above but keeps the caller's JSON input.
	 */
	public static JSONObject getThroughputGraph(String requestURI,Boolean compare, Integer days,String jsonInput) throws Exception {
            return getThroughputGraph(requestURI,compare, days, null,null,null,jsonInput);
	}

	/**
	 * Adds null for the all-traces flag, transaction name and external flag.
	 */
	public static JSONObject getThroughputGraph(String requestURI,Boolean compare, Integer days, String milestone,String milestoneCompare,String txnType,String jsonInput) throws Exception {
            return getThroughputGraph(requestURI,compare, days, milestone, milestoneCompare, txnType, jsonInput, null, null, null);
	}

        /**
         * Precedence is all traces first, then compare, then the milestone pair, then the plain
         * chart. A request with both compare=true and milestones gets only the comparison. If only
         * one of the two milestones is given, milestone comparison is skipped and the plain chart
         * is returned.
         */
        public static JSONObject getThroughputGraph(String requestURI,Boolean compare, Integer days, String milestone,String milestoneCompare,String txnType,String jsonInput,Boolean isAllTraces, String txnName,Boolean isExtTxn) throws Exception {   
            try{
	        RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
	        if(StringUtils.getAsBoolean(isAllTraces)){
	            String field=!StringUtils.getAsBoolean(isExtTxn)?APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue():APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue();
	            return getAllRespThroughputGraph(requestInfo, compare, days, milestone,  milestoneCompare, txnName,field);
	       }
          if (compare != null && compare) {
                // The transaction type must be stored before the compare helper runs, because the
                // helper reads it from the request.
                requestInfo.addCustom("txnType", txnType);
                return getCompareGraph(requestInfo, "get.throughput.graphdata.byresid", "time", GraphInterface.GraphType.TXNTHROUGHPUT, days);
            }
             if (milestone != null && milestoneCompare != null) {
                // Milestone comparison depends on the license; without that feature the
                // package-error response is returned instead of data.
                if (InsightUtilApi.getLicenseHandler().isCompareMilestonesSupported()) {
                    JSONArray milestoneList = new JSONArray();
                    milestoneList.add(milestone);
                    milestoneList.add(milestoneCompare);
                    requestInfo.addCustom("txnType", txnType);
                    Object respGraphData = CompareGraphHelper.getCompareGraphData(requestInfo, "get.throughput.graphdata.byresid", "time", null, milestoneList);
                    // The two milestone names serve as legends and are also passed again as the
                    // builder's last argument, in the order given, milestone first.
                    return getGraphInstance(requestInfo).getMultilineChart((List<Map<String, Double>>) respGraphData, milestoneList, GraphInterface.GraphType.TXNTHROUGHPUT, milestoneList);
                } else {
                    return getPackageErrorMilestoneResponse();
                }
            }
            return getThroughputGraph(requestInfo,txnType);
        } catch (Exception ex) {
            return handleApiException(ex);
        }
    }

    /**
     * For a resource type whose name contains "GROUP", with app logs enabled, it names the group
     * throughput metric and the query key "logs.get.txngroup.throughput" in custom values and
     * delegates to the group plot. Those values must be set before that call. All other requests
     * draw the stored throughput line chart.
     */
    public static JSONObject getThroughputGraph(RequestInfo requestInfo, String txnType) {
        try {
            if (InsightUtilApi.isAppLogsEnabled() && requestInfo.getResourceType().name().contains("GROUP")) {
                requestInfo.addCustom(APMInsightAPIConstants.COMMON_DATA_KEYS.name.name(), APMInsightAPIConstants.GROUP_DATA_KEYS.response_throughput.name());
                requestInfo.addCustom("qs", "logs.get.txngroup.throughput");
                return GraphDataHelper.getTxnGroupMetricsForGraphPlot(requestInfo);
            }
            Object dataMap = GraphDataHelper.getThroughput(requestInfo, txnType);
            return getGraphInstance(requestInfo).getLineChart((HashMap<String, Double>) dataMap, GraphInterface.GraphType.TXNTHROUGHPUT);
        } catch (Exception ex) {
            return processErrorResponse(ex);
        }
    }
   
	/**
	 * Defaults: no JSON input and no transaction name.
	 */
	public static JSONObject getRTandThroughputGraph(String requestURI)throws Exception {    
		return getRTandThroughputGraph(requestURI,null,null);
	}
	/**
	 * Group resources with app logs enabled use the group response-time query. A non-empty
	 * transaction name switches to the all-traces log query, with background mode taken from
	 * "bgtxn" in the URI. Otherwise the stored combined chart is drawn.
	 */
	public static JSONObject getRTandThroughputGraph(String requestURI,String jsonInput, String txnName) throws Exception {    
		try{
			RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
                        if (InsightUtilApi.isAppLogsEnabled() && requestInfo.getResourceType().name().contains("GROUP")) {
                            requestInfo.addCustom(APMInsightAPIConstants.COMMON_DATA_KEYS.name.name(), APMInsightAPIConstants.GROUP_DATA_KEYS.group_response_time.name());
                            requestInfo.addCustom("qs", "logs.get.txngroup.resptime.throughput");
                            return GraphDataHelper.getTxnGroupMetricsForGraphPlot(requestInfo);
                        }
                        if (!StringUtils.isEmptyString(txnName) ) {
                            // Stored before the call because getAllTxnRespAndThroughputGraph reads
                            // isBgn back from the request to choose between the background and
                            // http filter.
                            requestInfo.addCustom("isBgn", requestURI.contains("bgtxn"));
                            return getAllTxnRespAndThroughputGraph(requestInfo, txnName);
                        }
			return getRTandThroughputGraph(requestInfo);
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
        /**
         * Combined chart: the helper's list of maps goes to a line-with-bar builder together with
         * the types in the order average response time, then throughput.
         */
        public static JSONObject getRTandThroughputGraph(RequestInfo requestInfo){
            try {
                Object mapsList = GraphDataHelper.getResTimeAndThroughput(requestInfo);
                List<GraphInterface.GraphType> types = Arrays.asList(GraphType.AVGRESPONSETIME,GraphType.TXNTHROUGHPUT);
                return getGraphInstance(requestInfo).getlineWithBarChart((List<Map<String, Double>>)mapsList, types);
            } catch (Exception ex) {
                    return processErrorResponse(ex);
            }
        }
	/**
	 * Default with no JSON input.
	 */
	public static JSONObject getComponentsSplitupGraph(String requestURI) throws Exception {
		return getComponentsSplitupGraph(requestURI, null);
	}
	/**
	 * Adds null for the all-traces flag, transaction name and external flag.
	 */
	public static JSONObject getComponentsSplitupGraph(String requestURI, String jsonInput) throws Exception {
		return getComponentsSplitupGraph(requestURI, jsonInput, null, null, null);
	}
        /**
         * The all-traces split-up comes straight from GraphDataHelper as finished JSON, filtered
         * by transaction name on the origin-name or URL key. It also stores isBgn from "bgtxn" in
         * the URI for that helper.
         */
        public static JSONObject getComponentsSplitupGraph(String requestURI, String jsonInput, Boolean isAllTraces, String txnName, Boolean isExtTxn) throws Exception {
		try{
			RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
			if(StringUtils.getAsBoolean(isAllTraces)){
                            String field=!StringUtils.getAsBoolean(isExtTxn)?APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue():APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue();
                                requestInfo.addCustom("isBgn", requestURI.contains("bgtxn"));
                            return GraphDataHelper.getComponentSplitup(requestInfo,txnName,field);
                        }
			return getComponentsSplitupGraph(requestInfo);
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	
	/**
	 * Reads the component split-up of one transaction as a raw Map and draws it as a SPILITUP
	 * split-up chart.
	 */
	public static JSONObject getComponentsSplitupGraph(RequestInfo requestInfo){
            try {
                Map ComponentsSplitUpData = ComponentDataHelper.getComponentSplitupForTransaction(requestInfo);
                return getGraphInstance(requestInfo).getSplitupChart(ComponentsSplitUpData, GraphType.SPILITUP);
            } catch (Exception ex) {
                return processErrorResponse(ex);
            }
	}
	/**
	 * Default with no JSON input.
	 */
	public static JSONObject getComponentResponseTimeGraph(String requestURI, Long compId,String compType) throws Exception{ 
            return getComponentResponseTimeGraph(requestURI, compId, compType, null);	
	}
        /**
         * Adds null for the all-traces flag, component info and transaction name.
         */
        public static JSONObject getComponentResponseTimeGraph(String requestURI, Long compId,String compType, String jsonInput) throws Exception{ 
            return getComponentResponseTimeGraph(requestURI, compId, compType, jsonInput, null, null, null);
        }
        /**
         * All traces uses the per-host log graph with the query field "avg(excl)". Otherwise
         * compId replaces the parsed resource id only when compType is null and compId is above
         * zero. A null compId with a null compType fails on unboxing and the exception goes to
         * handleApiException.
         */
        public static JSONObject getComponentResponseTimeGraph(String requestURI, Long compId,String compType, String jsonInput, Boolean isAllTraces, String componentInfo, String txnName) throws Exception{ 
		try{
                    if(StringUtils.getAsBoolean(isAllTraces)){
                        return getAllExtCompHostRelatedGraph(requestURI, "avg(excl)", componentInfo, txnName);
                    }
			RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                        if(compType==null && compId>0){
                            requestInfo.setResourceId(compId);
                        }
                        return getComponentResponseTimeGraph(requestInfo,compType);
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	
	/**
	 * The component's response-time series, cast to a HashMap, is drawn as a RESPONSETIME line
	 * chart.
	 */
	public static JSONObject getComponentResponseTimeGraph(RequestInfo requestInfo,String compType) {
            try {
                HashMap<String, Double> dataMap =  (HashMap<String, Double>)GraphDataHelper.getComponentResponseTime(requestInfo,compType);
                return getGraphInstance(requestInfo).getLineChart(dataMap, GraphType.RESPONSETIME);
            } catch (Exception ex) {
                return processErrorResponse(ex);
            }
	}
	
	/**
	 * Default with no JSON input.
	 */
	public static JSONObject getComponentThroughputGraph(String requestURI, Long compId,String compType) throws Exception{  
            return getComponentThroughputGraph(requestURI, compId, compType, null);	
	}
	
        /**
         * Adds null for the all-traces flag, component info and transaction name.
         */
        public static JSONObject getComponentThroughputGraph(String requestURI, Long compId,String compType, String jsonInput) throws Exception{  
            return getComponentThroughputGraph(requestURI, compId, compType, jsonInput, null, null, null);	
	}
	
        /**
         * All traces uses the per-host log graph with an empty query field, which
         * getAllExtCompHostRelatedGraph appends unchanged. The compId rule is the same as for
         * response time: it is applied only with no compType and an id above zero.
         */
        public static JSONObject getComponentThroughputGraph(String requestURI, Long compId,String compType, String jsonInput, Boolean isAllTraces, String componentInfo, String txnName) throws Exception{ 
		try{
                    if(StringUtils.getAsBoolean(isAllTraces)){
                        return getAllExtCompHostRelatedGraph(requestURI, "", componentInfo, txnName);
                    }
			RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                        if(compType==null && compId>0){
                            requestInfo.setResourceId(compId);
                        }
            return getComponentThroughputGraph(requestInfo,compType);	
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	
	/**
	 * The component throughput series is drawn as a TXNTHROUGHPUT line chart.
	 */
	public static JSONObject getComponentThroughputGraph(RequestInfo requestInfo,String compType) {
            try {
                HashMap<String, Double> dataMap =  (HashMap<String, Double>)GraphDataHelper.getComponentThroughputGraph(requestInfo,compType);
                return getGraphInstance(requestInfo).getLineChart(dataMap, GraphType.TXNTHROUGHPUT);
            } catch (Exception ex) {
                return processErrorResponse(ex);
            }
	}
	
	/**
	 * Default with no JSON input.
	 */
	public static JSONObject getComponentTotalResponseTimeGraph(String requestURI, Long compId,String compType)throws Exception {
            return getComponentTotalResponseTimeGraph(requestURI, compId, compType, null);	
	}
        /**
         * Adds null for the all-traces flag and component info.
         */
        public static JSONObject getComponentTotalResponseTimeGraph(String requestURI, Long compId,String compType, String jsonInput)throws Exception {
            return getComponentTotalResponseTimeGraph(requestURI, compId, compType, jsonInput, null, null);
	}
	/**
	 * All traces queries logs with the "sum(excl)" field and no transaction filter. Otherwise it
	 * overrides the resource id under the same compType/compId rule and draws stored totals.
	 */
	public static JSONObject getComponentTotalResponseTimeGraph(String requestURI, Long compId,String compType, String jsonInput,Boolean isAllTraces, String componentInfo)throws Exception {
		try{
			if(StringUtils.getAsBoolean(isAllTraces)){
                            return getAllExtCompHostRelatedGraph(requestURI, "sum(excl)", componentInfo, null);
                        }
                        RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                        if(compType==null && compId>0){
                            requestInfo.setResourceId(compId);
                        }
            return getComponentTotalResponseTimeGraph(requestInfo,compType);	
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	
	/**
	 * The total response time series is drawn as a RESPONSETIME line chart.
	 */
	public static JSONObject getComponentTotalResponseTimeGraph(RequestInfo requestInfo,String compType) {
            try {
                HashMap<String, Double> dataMap =  (HashMap<String, Double>)GraphDataHelper.getComponentTotalResponseTimeGraph(requestInfo,compType);
                return getGraphInstance(requestInfo).getLineChart(dataMap, GraphType.RESPONSETIME);
            } catch (Exception ex) {
                return processErrorResponse(ex);
            }
	}
	
	/**
	 * Default with no JSON input.
	 */
	public static JSONObject getComponentTotalRequestCountGraph(String requestURI, Long compId,String compType)throws Exception {
            return getComponentTotalRequestCountGraph(requestURI, compId, compType, null);	
	}
        /**
         * Adds null for the all-traces flag and component info.
         */
        public static JSONObject getComponentTotalRequestCountGraph(String requestURI, Long compId,String compType, String jsonInput)throws Exception {
            return getComponentTotalRequestCountGraph(requestURI, compId, compType, jsonInput, null, null);
	}
	/**
	 * All traces passes "count", which getAllExtCompHostRelatedGraph maps to no extra field. The
	 * stored path uses the same resource id override rule as its siblings.
	 */
	public static JSONObject getComponentTotalRequestCountGraph(String requestURI, Long compId,String compType, String jsonInput,Boolean isAllTraces, String componentInfo)throws Exception {
		try{
            if(StringUtils.getAsBoolean(isAllTraces)){
                return getAllExtCompHostRelatedGraph(requestURI, "count", componentInfo, null);
            }
			RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                        if(compType==null && compId>0){
                            requestInfo.setResourceId(compId);
                        }
            return getComponentTotalRequestCountGraph(requestInfo,compType);	
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	
	/**
	 * The request-count series is drawn as a REQUESTCOUNT line chart.
	 */
	public static JSONObject getComponentTotalRequestCountGraph(RequestInfo requestInfo,String compType) {
            try {
                HashMap<String, Double> dataMap =  (HashMap<String, Double>)GraphDataHelper.getComponentTotalRequestCountGraph(requestInfo,compType);
                return getGraphInstance(requestInfo).getLineChart(dataMap, GraphType.REQUESTCOUNT);
            } catch (Exception ex) {
                return processErrorResponse(ex);
            }
	}
	
	/**
	 * Default with no JSON input.
	 */
	public static JSONObject getComponentFailedCountGraph(String requestURI, Long compId,String compType)throws Exception {
            return getComponentFailedCountGraph(requestURI, compId, compType, null);	
	}
        
	/**
	 * No all-traces branch: it always parses the URI, applies the compType/compId override and
	 * draws stored failed counts.
	 */
	public static JSONObject getComponentFailedCountGraph(String requestURI, Long compId,String compType, String jsonInput)throws Exception {
		try{
			RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                        if(compType==null && compId>0){
                            requestInfo.setResourceId(compId);
                        }
            return getComponentFailedCountGraph(requestInfo,compType);	
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	
	/**
	 * The failed-count series is drawn as a FAILEDCOUNT line chart.
	 */
	public static JSONObject getComponentFailedCountGraph(RequestInfo requestInfo,String compType) {
            try {
                HashMap<String, Double> dataMap =  (HashMap<String, Double>)GraphDataHelper.getComponentFailedCountGraph(requestInfo,compType);
                return getGraphInstance(requestInfo).getLineChart(dataMap, GraphType.FAILEDCOUNT);
            } catch (Exception ex) {
                return processErrorResponse(ex);
            }
	}
	
	/**
	 * Default with no JSON input.
	 */
	public static JSONObject getComponentFailedRateGraph(String requestURI, Long compId,String compType)throws Exception {
            return getComponentFailedRateGraph(requestURI, compId, compType, null);	
	}
        
	/**
	 * Stored-metric path only, with the same compId override rule as the other component charts.
	 */
	public static JSONObject getComponentFailedRateGraph(String requestURI, Long compId,String compType, String jsonInput)throws Exception {
		try{
			RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                        if(compType==null && compId>0){
                            requestInfo.setResourceId(compId);
                        }
            return getComponentFailedRateGraph(requestInfo,compType);	
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	
	/**
	 * The failure-rate series is drawn as a RATE line chart.
	 */
	public static JSONObject getComponentFailedRateGraph(RequestInfo requestInfo,String compType) {
            try {
                HashMap<String, Double> dataMap =  (HashMap<String, Double>)GraphDataHelper.getComponentFailedRateGraph(requestInfo,compType);
                return getGraphInstance(requestInfo).getLineChart(dataMap, GraphType.RATE);
            } catch (Exception ex) {
                return processErrorResponse(ex);
            }
	}
	
	/**
	 * Defaults: no transaction type and no JSON input.
	 */
	public static JSONObject getExceptionSplitupGraph(String requestURI) throws Exception {
		return getExceptionSplitupGraph(requestURI, null, null);
	}
	/**
	 * Adds null for the all-traces flag, transaction name and external flag.
	 */
	public static JSONObject getExceptionSplitupGraph(String requestURI, String txnType, String jsonInput) throws Exception {
		return getExceptionSplitupGraph(requestURI, txnType, jsonInput, null, null, null);
	}
        
	/**
	 * All traces splits exceptions from logs by transaction name, matched on transactionname for
	 * plain transactions or exacttransactionname for external ones. Group resources with app logs
	 * use the group split-up for EXCEPTION. Anything else gets the stored split-up with EXCEPTION
	 * as the change type.
	 */
	public static JSONObject getExceptionSplitupGraph(String requestURI, String txnType, String jsonInput,Boolean allTraces,String txnName,Boolean isExtTxn) throws Exception {
		try{
			RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                if(StringUtils.getAsBoolean(allTraces)) {
                    String field=!StringUtils.getAsBoolean(isExtTxn)?APMInsightConstants.APM_APPLOG_KEYS.transactionname.name():APMInsightConstants.APM_APPLOG_KEYS.exacttransactionname.name();
                    return GraphDataHelper.getExcepSplitup(requestInfo, txnName, field);
                }
                if (InsightUtilApi.isAppLogsEnabled() && requestInfo.getResourceType().name().contains("GROUP")) {
                    return GraphDataHelper.getTxnGroupExceptionAndErrorSplitupGraph(requestInfo, ResourceType.EXCEPTION);
                }
		    	return getExceptionSplitupGraph(requestInfo, ResourceType.EXCEPTION, txnType);
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	
	/**
	 * The change type and transaction type select the rows. The metadata always comes from
	 * ResourceType.EXCEPTION for the application, whatever change was passed, and drives the
	 * drill-down of the split-up chart.
	 */
	public static JSONObject getExceptionSplitupGraph(RequestInfo requestInfo,ResourceType change, String txnType) throws Exception {
		List<Object[]> ExceptionSplitUpData = ExceptionDataHelper.getExceptionGraphData(requestInfo, change, txnType);
        ResourceType rType = ResourceType.EXCEPTION;
        Map metaData = (Map) rType.getMetaInfoMap(requestInfo.getApplicationId());
		return getGraphInstance(requestInfo).getSplitupChartWithDrillDown(ExceptionSplitUpData, metaData, rType);
	}
	
	
	/**
	 * Default with no JSON input.
	 */
	public static JSONObject getErrorsSplitupGraph(String requestURI) throws Exception {
		return getErrorsSplitupGraph(requestURI, null);
	}
	
	/**
	 * Adds null for the all-traces flag, transaction name and external flag.
	 */
	public static JSONObject getErrorsSplitupGraph(String requestURI, String jsonInput) throws Exception {
		return getErrorsSplitupGraph(requestURI, jsonInput,null,null,null);
	}
        /**
         * The routing mirrors the exception split-up. The group path uses ResourceType.ERROR, and
         * the stored path passes ResourceType.HTTP as the change type.
         */
        public static JSONObject getErrorsSplitupGraph(String requestURI, String jsonInput,Boolean isAllTraces,String txnName,Boolean isExtTxn) throws Exception {
		try{
			RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                        if(StringUtils.getAsBoolean(isAllTraces)) {
                            String field=!StringUtils.getAsBoolean(isExtTxn)?APMInsightConstants.APM_APPLOG_KEYS.transactionname.name():APMInsightConstants.APM_APPLOG_KEYS.exacttransactionname.name();
                            return GraphDataHelper.getErrorSplitup(requestInfo,txnName,field);
                        }
                        if (InsightUtilApi.isAppLogsEnabled() && requestInfo.getResourceType().name().contains("GROUP")) {
                            return GraphDataHelper.getTxnGroupExceptionAndErrorSplitupGraph(requestInfo, ResourceType.ERROR);
                        }
		    	return getErrorsSplitupGraph(requestInfo, ResourceType.HTTP);
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}

    /**
     * Parses the URI without JSON input and draws the error-code chart. Parse failures are not
     * caught here and reach the caller.
     */
    public static JSONObject getErrorCodeList(String requestURI, Long errorCodeSplit) throws Exception {
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);
        return getErrorCodeGraph(requestInfo,errorCodeSplit);
    }

	/**
	 * Stored error rows for the given change type, drawn as a plain SPILITUP split-up chart with
	 * no drill-down metadata.
	 */
	public static JSONObject getErrorsSplitupGraph(RequestInfo requestInfo,ResourceType change) {
            try {
                Map ExceptionSplitUpData = ExceptionDataHelper.getErrorsGraphData(requestInfo, change);
                return getGraphInstance(requestInfo).getSplitupChart(ExceptionSplitUpData, GraphType.SPILITUP);
            } catch (Exception ex) {
                return processErrorResponse(ex);
            }
	}

    /**
     * Builds one series per distinct error code. Time bounds are first snapped to the render
     * interval so the query buckets line up with the chart's buckets.
     */
    public static JSONObject getErrorCodeGraph(RequestInfo requestInfo, Long errorCodeSplit) {
        try {
            // The pair is changed and then set back on the request, so later calls on this request
            // see the aligned bounds. For example, with a 5-minute interval the bucket is 300000
            // ms and a start of 1000000 ms becomes 900000.
            Long[] times = requestInfo.getTimePair();
            Long interval = requestInfo.getRenderInterval();
            // align both ends of the time window to the render interval (in minutes)
            times[0] = (long) (Math.floor(times[0] / (interval * 60L * 1000L)) * (interval * 60L * 1000L));
            times[1] = (long) (Math.floor(times[1] / (interval * 60L * 1000L)) * (interval * 60L * 1000L));
            requestInfo.setTimePair(times);
            String renderInterval = requestInfo.getTimeWindow().getRenderString();
            // The same parameter array is used to find the distinct error codes and is then handed
            // to the count helper, so both queries match the same application, split value and
            // render string.
            Object[] queryParams = new Object[]{"s247apmexceptions", requestInfo.getApplicationId(), errorCodeSplit, renderInterval};
            String query = SQLQueryAPI.getSQLString("logs.get.distinct.error.code.list", queryParams);
            List<String> errorCodes = ApplogsQueryAPI.getDistinctErrorCodeCountList(query, requestInfo.getTimePair());
            // One legend slot more than the number of error codes; for example, four codes give
            // five slots, and the helper fills the slots while it builds the chart data.
            String[] legends = new String[errorCodes.size() + 1];
            List<Map<String, Double>> chartData = GraphDataHelper.getErrorCountGraphData(requestInfo, legends, errorCodes, queryParams);
            JSONObject result = getGraphInstance(requestInfo).getMultiAreaChart(chartData, legends, GraphType.COLLECTIONCOUNT, null);
            return result;
        } catch (Exception ex) {
            return processErrorResponse(ex);
        }
    }
	
	/**
	 * Default with no JSON input.
	 */
	public static JSONObject getTransactionSplitupGraph(String requestURI) throws Exception {
		return getTransactionSplitupGraph(requestURI, null);
	}
	
	/**
	 * Adds null for the all-traces flag and the exception name.
	 */
	public static JSONObject getTransactionSplitupGraph(String requestURI, String jsonInput) throws Exception {
		return getTransactionSplitupGraph(requestURI, jsonInput, null, null);
	}
        /**
         * Passes null for the bttn flag and the transaction name, so this form can never reach the
         * method split-up.
         */
        public static JSONObject getTransactionSplitupGraph(String requestURI, String jsonInput,Boolean allTraces,String expName) throws Exception {
		return getTransactionSplitupGraph(requestURI, jsonInput, allTraces, null, expName, null);
	}
        
	/**
	 * Checks bttn with a non-empty transaction name first, which gives the method split-up. Then
	 * all traces gives the transaction exception split-up from GraphDataHelper. Otherwise it
	 * returns the stored transaction split-up with TRANSACTION as the change type.
	 */
	public static JSONObject getTransactionSplitupGraph(String requestURI, String jsonInput,Boolean allTraces,Boolean bttn,String txnName,String expName) throws Exception {
		try{
			RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
			if(StringUtils.getAsBoolean(bttn) && !StringUtils.isEmptyString(txnName)){
				return getTxnMethodSplitupGraph(requestInfo, txnName, expName);
			}
            if(StringUtils.getAsBoolean(allTraces)){
                return GraphDataHelper.getTxnExcepSplitup(requestInfo,txnName);
            }
		    	return getTransactionSplitupGraph(requestInfo, ResourceType.TRANSACTION);
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	/**
	 * The empty metadata map is passed to the split-up helper and then to the chart builder, so
	 * the drill-down sees whatever the helper put into it; the chart type is EXCEPTION.
	 */
	public static JSONObject getTxnMethodSplitupGraph(RequestInfo requestInfo,String txnName,String expName) throws Exception{
		Map metaData = new HashMap<>();

		List<Object[]> methodSplitUpData = ExceptionDataHelper.getTxnMethodSplitupData(requestInfo, txnName,metaData,expName);
        ResourceType rType = ResourceType.EXCEPTION;
		return getGraphInstance(requestInfo).getSplitupChartWithDrillDown(methodSplitUpData, metaData, rType);
	}
	/**
	 * The "applogs_data" custom value picks logs or stored rows and must be present as a Boolean,
	 * because a missing value fails on the unboxing cast. The drill-down metadata is the
	 * TRANSACTION map with the BG_TRANSACTION map merged in, so both kinds of transaction resolve.
	 */
	public static JSONObject getTransactionSplitupGraph(RequestInfo requestInfo,ResourceType change) throws Exception{
            List<Object[]> txnSplitUpData = (boolean)requestInfo.getCustom("applogs_data") ? ExceptionDataHelper.getTransactionListFromLogs(requestInfo): ExceptionDataHelper.getTransactionSplitupData(requestInfo, change);
            ResourceType rType = ResourceType.TRANSACTION;
            Map metaData = (Map) rType.getMetaInfoMap(requestInfo.getApplicationId());
            metaData.putAll((Map) ResourceType.BG_TRANSACTION.getMetaInfoMap(requestInfo.getApplicationId()));
            return getGraphInstance(requestInfo).getSplitupChartWithDrillDown(txnSplitUpData, metaData, rType);
	}
	
	/**
	 * Default with no JSON input.
	 */
	public static JSONObject getDBRTandThroughputGraph(String requestURI)throws Exception {    
		return getDBRTandThroughputGraph(requestURI,null);	
	}
	/**
	 * Adds a null all-traces flag.
	 */
	public static JSONObject getDBRTandThroughputGraph(String requestURI,String jsonInput) throws Exception {    
		return getDBRTandThroughputGraph(requestURI,jsonInput, null);	
	}
	/**
	 * All traces reads database response time and throughput from trace logs; otherwise it uses
	 * stored metrics.
	 */
	public static JSONObject getDBRTandThroughputGraph(String requestURI,String jsonInput,Boolean allTraces) throws Exception {    
		try{
			RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
            if(StringUtils.getAsBoolean(allTraces)){
                return getAllDbRespAndThroughputGraph(requestInfo);
            }
			return getDBRTandThroughputGraph(requestInfo);
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	/**
	 * Stored DB response time and throughput as a line-with-bar chart, with types in the order
	 * average response time, then DB throughput.
	 */
	public static JSONObject getDBRTandThroughputGraph(RequestInfo requestInfo){
		try{
			List<Map<String, Double>> mapsList = DBGraphsDataHelper.getDBRTandThroughput(requestInfo);
			List<GraphType> types = Arrays.asList(GraphType.AVGRESPONSETIME,GraphType.DBTHROUGHPUT);
                        return getGraphInstance(requestInfo).getlineWithBarChart(mapsList, types);
		}
		catch(Exception ex){
			return processErrorResponse(ex);
		}
	}
	/**
	 * Default with no JSON input.
	 */
	public static JSONObject getDBRespTimebyOperationGraph(String requestURI)throws Exception {    
		return getDBRespTimebyOperationGraph(requestURI,null);	
	}
	/**
	 * Adds a null all-traces flag.
	 */
	public static JSONObject getDBRespTimebyOperationGraph(String requestURI,String jsonInput) throws Exception {    
		return getDBRespTimebyOperationGraph(requestURI, jsonInput, null);	
	}
	/**
	 * All traces uses the log query per database operation; otherwise it uses the stored
	 * per-operation series.
	 */
	public static JSONObject getDBRespTimebyOperationGraph(String requestURI,String jsonInput,Boolean allTraces) throws Exception {    
		try{
			RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                        if(StringUtils.getAsBoolean(allTraces)){
                            return getAllDBRespTimebyOperationGraph(requestInfo);
                        }
			return getDBRespTimebyOperationGraph(requestInfo);
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	/**
	 * One line per database operation, with the fixed DBOPN_SERIES names as legends and
	 * RESPONSETIME as the type.
	 */
	public static JSONObject getDBRespTimebyOperationGraph(RequestInfo requestInfo){
		try{
			List<Map<String, Double>> mapsList = DBGraphsDataHelper.getDBRespTimebyOperation(requestInfo);
                        GraphInterface graphInstance = getGraphInstance(requestInfo);
			return graphInstance.getMultilineChart(mapsList,GraphInterface.DBOPN_SERIES,GraphType.RESPONSETIME);
		}
		catch(Exception ex){
			return processErrorResponse(ex);
		}
	}
	/**
	 * Default with no JSON input.
	 */
	public static JSONObject getDBThroughputbyOperationGraph(String requestURI)throws Exception {    
		return getDBThroughputbyOperationGraph(requestURI,null);	
	}
	/**
	 * Adds a null all-traces flag.
	 */
	public static JSONObject getDBThroughputbyOperationGraph(String requestURI,String jsonInput) throws Exception {    
		return getDBThroughputbyOperationGraph(requestURI, jsonInput, null);	
	}
	/**
	 * All traces uses the log-based throughput per operation; otherwise it uses stored series.
	 */
	public static JSONObject getDBThroughputbyOperationGraph(String requestURI,String jsonInput,Boolean allTraces) throws Exception {    
		try{
			RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                        if(StringUtils.getAsBoolean(allTraces)){
                            return getAllDbThroughputByOperationGraph(requestInfo);
                        }
			return getDBThroughputbyOperationGraph(requestInfo);
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	/**
	 * One line per database operation, with DBOPN_SERIES legends and DBTHROUGHPUT as the type.
	 */
	public static JSONObject getDBThroughputbyOperationGraph(RequestInfo requestInfo){
		try{
			List<Map<String, Double>> mapsList = DBGraphsDataHelper.getDBThroughputbyOperation(requestInfo);
                        getGraphInstance(requestInfo);
			return getGraphInstance(requestInfo).getMultilineChart(mapsList,GraphInterface.DBOPN_SERIES,GraphType.DBTHROUGHPUT);
		}
		catch(Exception ex){
			return processErrorResponse(ex);
		}
	}
	
	
	/**
	 * Default with no JSON input.
	 */
	public static JSONObject getDBOpnThroughputByCaller(String requestURI) throws Exception {    
		return getDBOpnThroughputByCaller(requestURI,null);	
	}
	
		/**
		 * Adds null for the all-traces flag and the name.
		 */
		public static JSONObject getDBOpnThroughputByCaller(String requestURI,String jsonInput) throws Exception {    
		return getDBOpnThroughputByCaller(requestURI,jsonInput,null,null);	
	}
        
	/**
	 * Both paths end in a SPILITUP split-up chart. All traces fetches callers for the given name
	 * from logs, and the stored path fetches callers of the request's operation.
	 */
	public static JSONObject getDBOpnThroughputByCaller(String requestURI,String jsonInput,Boolean isAllTraces,String name) throws Exception {    
		try{
                    RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                    if(StringUtils.getAsBoolean(isAllTraces)){
                            Object dataList = DBGraphsDataHelper.getAllDBOpnThroughputByCaller(requestInfo,name);
                            return getGraphInstance(requestInfo).getSplitupChart((HashMap<String, Double>)dataList, GraphType.SPILITUP);
                    }
                    return getDBOpnThroughputByCaller(requestInfo);
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	
	/**
	 * The stored caller split-up, cast to a HashMap and drawn as a split-up chart.
	 */
	public static JSONObject getDBOpnThroughputByCaller(RequestInfo requestInfo){
		try{
			Object dataList = DBGraphsDataHelper.getDBOpnThroughputByCaller(requestInfo);
			return getGraphInstance(requestInfo).getSplitupChart((HashMap<String, Double>)dataList, GraphType.SPILITUP);
		}
		catch(Exception ex){
			return processErrorResponse(ex);
		}
	}
	
	/**
	 * Default with no JSON input.
	 */
	public static JSONObject getDBOpnResponseTimeGraph(String requestURI,Boolean compare, Integer days) throws Exception {    
		return getDBOpnResponseTimeGraph(requestURI,compare, days, null);	
	}
	
	/**
	 * Adds null for the all-traces flag and the name.
	 */
	public static JSONObject getDBOpnResponseTimeGraph(String requestURI,Boolean compare, Integer days,String jsonInput) throws Exception {    
		return getDBOpnResponseTimeGraph(requestURI, compare, days, jsonInput, null, null);	
	}
        
	/**
	 * All traces returns the log-based average-time graph by name directly. compare=true runs the
	 * response-time comparison on the "r_time" metric; otherwise the stored single-operation line
	 * is drawn.
	 */
	public static JSONObject getDBOpnResponseTimeGraph(String requestURI,Boolean compare, Integer days,String jsonInput,Boolean isAllTraces,String name) throws Exception {    
	try{
                RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                if(StringUtils.getAsBoolean(isAllTraces)){
                        return GraphDataHelper.getDBAvgRtGraph(requestInfo,name);
                }
                if(compare != null && compare){
                    return getCompareGraph(requestInfo,"get.responsetime.graphdata.byresid","r_time",GraphInterface.GraphType.RESPONSETIME,days);
                }
                return getDBOpnResponseTimeGraph(requestInfo);
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	
	/**
	 * Stored response time of one database operation, drawn as a RESPONSETIME line chart.
	 */
	public static JSONObject getDBOpnResponseTimeGraph(RequestInfo requestInfo) {
            try {
                HashMap<String, Double> dataMap = (HashMap<String, Double>) DBGraphsDataHelper.getDBOpnResponseTime(requestInfo);
                return getGraphInstance(requestInfo).getLineChart(dataMap, GraphType.RESPONSETIME);
            } catch (Exception ex) {
                return processErrorResponse(ex);
            }
	}
	
	/**
	 * Default with no JSON input.
	 */
	public static JSONObject getDBOpnThroughputGraph(String requestURI,Boolean compare, Integer days) throws Exception {    
		return getDBOpnThroughputGraph(requestURI,compare, days, null);	
	}
	
	/**
	 * Adds null for the all-traces flag and the name.
	 */
	public static JSONObject getDBOpnThroughputGraph(String requestURI,Boolean compare, Integer days,String jsonInput) throws Exception {    
		return getDBOpnThroughputGraph(requestURI,compare, days, jsonInput, null, null);	
	}
        
	/**
	 * All traces returns the log-based throughput graph by name. compare=true runs the throughput
	 * comparison on "r_time" with DBTHROUGHPUT; otherwise the stored line chart is drawn.
	 */
	public static JSONObject getDBOpnThroughputGraph(String requestURI,Boolean compare, Integer days,String jsonInput,Boolean isAllTraces,String name) throws Exception {    
            try{
                RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
                if(StringUtils.getAsBoolean(isAllTraces)){
                        return GraphDataHelper.getDBThroughputGraph(requestInfo,name);
                }
                if(compare != null && compare){
                    return getCompareGraph(requestInfo,"get.throughput.graphdata.byresid","r_time",GraphInterface.GraphType.DBTHROUGHPUT,days);
                }
                return getDBOpnThroughputGraph(requestInfo);
            }
            catch(Exception ex){
                return handleApiException(ex);
            }
	}
	
	/**
	 * Stored throughput of one database operation, drawn as a DBTHROUGHPUT line chart.
	 */
	public static JSONObject getDBOpnThroughputGraph(RequestInfo requestInfo) {
            try {
                HashMap<String, Double> dataMap = (HashMap<String, Double>) DBGraphsDataHelper.getDBOpnThroughput(requestInfo);
                return getGraphInstance(requestInfo).getLineChart(dataMap, GraphType.DBTHROUGHPUT);
            } catch (Exception ex) {
                return processErrorResponse(ex);
            }
	}
	
	/**
	 * Default with no JSON input.
	 */
	public static JSONObject getDBResponseTimeGraph(String requestURI)throws Exception {    
		return getDBResponseTimeGraph(requestURI,null);	
	}
	
	/**
	 * Parses the URI and lets the resource id choose the chart.
	 */
	public static JSONObject getDBResponseTimeGraph(String requestURI,String jsonInput)throws Exception {    
		try{
			RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
			return getDBResponseTimeGraph(requestInfo);
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	
	/**
	 * A resource id above zero names one operation and gives its single line; zero or below gives
	 * the chart split by operation. For example, id 42 draws operation 42 alone.
	 */
	public static JSONObject getDBResponseTimeGraph(RequestInfo requestInfo){
		return (requestInfo.getResourceId()>0)?getDBOpnResponseTimeGraph(requestInfo):getDBRespTimebyOperationGraph(requestInfo);
	}
	
	/**
	 * Default with no JSON input.
	 */
	public static JSONObject getDBThroughputGraph(String requestURI)throws Exception {    
		return getDBThroughputGraph(requestURI,null);	
	}
	
	/**
	 * Parses the URI and lets the resource id choose the chart.
	 */
	public static JSONObject getDBThroughputGraph(String requestURI,String jsonInput)throws Exception {    
		try{
			RequestInfo requestInfo=constructRequestInfo(API_VIEW_URL_PATTERN,requestURI,jsonInput);
			return getDBThroughputGraph(requestInfo);
		}
		catch(Exception ex){
			return handleApiException(ex);
		}
	}
	
	/**
	 * Same id rule as response time: above zero draws one operation's throughput, otherwise
	 * throughput by operation.
	 */
	public static JSONObject getDBThroughputGraph(RequestInfo requestInfo){
		return (requestInfo.getResourceId()>0)?getDBOpnThroughputGraph(requestInfo):getDBThroughputbyOperationGraph(requestInfo);
	}
	
	//JVM graphs
	public static JSONObject getJvmCpuUtilGraph(RequestInfo requestInfo) throws Exception{
		// The JVM chart methods take an already built RequestInfo and do not catch errors, apart
		// from the thread charts below, so callers handle any exception; CPU use is drawn as a
		// USAGE line chart.
		HashMap<String, Double> dataMap = (HashMap<String,Double>) JVMGraphsDataHelper.getJvmCpuUtil(requestInfo);
                return getGraphInstance(requestInfo).getLineChart(dataMap, GraphType.USAGE);
	}
	
	public static JSONObject getJvmRuntimeMemoryInfoGraph(RequestInfo requestInfo) throws Exception{
		// Runtime memory figures are drawn as a split-up chart with MEMORY as the type.
		Map<String,Double> dataList = JVMGraphsDataHelper.getJvmRuntimeMemoryInfo(requestInfo);
                return getGraphInstance(requestInfo).getSplitupChart(dataList, GraphType.MEMORY);
	}
	
	public static JSONObject getJitCompilerTimeGraph(RequestInfo requestInfo) throws Exception{
		// JIT compiler time is drawn as a TIMESPENT line chart.
		HashMap<String, Double> dataMap = (HashMap<String,Double>) JVMGraphsDataHelper.getJitCompilerTime(requestInfo);
                return getGraphInstance(requestInfo).getLineChart(dataMap, GraphType.TIMESPENT);
	}
	
	public static JSONObject getClassesInfoGraph(RequestInfo requestInfo) throws Exception{
		// Class counts are drawn as a multiline chart with the fixed CLASS_SERIES legends.
		List<Map<String, Double>> mapsList = JVMGraphsDataHelper.getClassesInfo(requestInfo);
		GraphInterface graphInstance = getGraphInstance(requestInfo);
                return graphInstance.getMultilineChart(mapsList,GraphInterface.CLASS_SERIES,GraphType.COLLECTIONCOUNT);
	}
	
	public static JSONObject getHeapMemoryDetailsGraph(RequestInfo requestInfo) throws Exception{
		// The helper returns series names and data together under "series_names" and "graph_data",
		// so the legends always match the pools it found.
		Map<String, List> heapMemoryDetails = JVMGraphsDataHelper.getHeapMemoryDetails(requestInfo);
		List<String> seriesNames = (List<String>)heapMemoryDetails.get("series_names");
		List<Map<String, Double>> mapsList = (List<Map<String, Double>>) heapMemoryDetails.get("graph_data");
		GraphInterface graphInstance = getGraphInstance(requestInfo);
                return graphInstance.getMultilineChart(mapsList,seriesNames,GraphType.MEMORY);
	}
	
	public static JSONObject getNonHeapMemoryDetailsGraph(RequestInfo requestInfo) throws Exception{
		// Non-heap pools, read the same way as heap pools under the "series_names" and
		// "graph_data" keys.
		Map<String, List> nonHeapMemoryDetails = JVMGraphsDataHelper.getNonHeapMemoryDetails(requestInfo);
		List<String> seriesNames = (List<String>)nonHeapMemoryDetails.get("series_names");
		List<Map<String, Double>> mapsList = (List<Map<String, Double>>) nonHeapMemoryDetails.get("graph_data");
		GraphInterface graphInstance = getGraphInstance(requestInfo);
		return graphInstance.getMultilineChart(mapsList,seriesNames,GraphType.MEMORY);
	}
	
	public static JSONObject getCurrentObjCollectionCtGraph(String gcToLoad, RequestInfo requestInfo) throws Exception{
		// The name array is sized to the number of instances and filled by getMapList while it
		// flattens the map, so it can then serve as legends for the multi-area chart.
		Map<String, HashMap<String, Double>> instanceDataMap = JVMGraphsDataHelper.getObjCollectionCount(gcToLoad,requestInfo);
		String[] instanceNames = new String[instanceDataMap.size()];
		List<Map<String, Double>> mapsList = JVMGraphsDataHelper.getMapList(instanceDataMap, instanceNames);
                return getGraphInstance(requestInfo).getMultiAreaChart(mapsList, instanceNames, GraphType.COLLECTIONCOUNT, null);
	}
	
	public static JSONObject getCurrentObjCollectionTimeGraph(String gcToLoad, RequestInfo requestInfo) throws Exception{
		// Same flattening as the collection count, drawn as a TIMESPENT chart for the chosen
		// collector.
		Map<String, HashMap<String, Double>> instanceDataMap = JVMGraphsDataHelper.getObjCollectionTime(gcToLoad,requestInfo);
		String[] instanceNames = new String[instanceDataMap.size()];
		List<Map<String, Double>> mapsList = JVMGraphsDataHelper.getMapList(instanceDataMap, instanceNames);
                return getGraphInstance(requestInfo).getMultiAreaChart(mapsList, instanceNames, GraphType.TIMESPENT, null);
	}
	
	public static JSONObject getOverallCollectionCountGraph(RequestInfo requestInfo) throws Exception{
		// Overall collection count across collectors, one area per instance name filled by
		// getMapList.
		Map<String, HashMap<String, Double>> instanceDataMap = JVMGraphsDataHelper.getOverallObjCollectionCount(requestInfo);
		String[] instanceNames = new String[instanceDataMap.size()];
		List<Map<String, Double>> mapsList = JVMGraphsDataHelper.getMapList(instanceDataMap, instanceNames);
                return getGraphInstance(requestInfo).getMultiAreaChart(mapsList, instanceNames, GraphType.COLLECTIONCOUNT, null);
	}
	
	public static JSONObject getOverallCollectionTimeGraph(RequestInfo requestInfo) throws Exception{
		// Overall collection time, one area per instance, drawn as TIMESPENT.
		Map<String, HashMap<String, Double>> instanceDataMap = JVMGraphsDataHelper.getOverallObjCollectionTime(requestInfo);
		String[] instanceNames = new String[instanceDataMap.size()];
		List<Map<String, Double>> mapsList = JVMGraphsDataHelper.getMapList(instanceDataMap, instanceNames);
                return getGraphInstance(requestInfo).getMultiAreaChart(mapsList, instanceNames, GraphType.TIMESPENT, null);
	}
	
	/**
	 * Unlike the other JVM charts, failures here are caught and answered with
	 * processErrorResponse; live and daemon threads use the THREAD_APP_SERIES legends.
	 */
	public static JSONObject getLiveandDaemonThreadsGraph(RequestInfo requestInfo){
		try{
			List<Map<String, Double>> mapsList = JVMGraphsDataHelper.getLiveandDaemonThreads(requestInfo);
			GraphInterface graphInstance = getGraphInstance(requestInfo);
			return graphInstance.getMultilineChart(mapsList,GraphInterface.THREAD_APP_SERIES, GraphType.COLLECTIONCOUNT);
		}
		catch(Exception ex){
			return  processErrorResponse(ex);
		}
	}
	
	/**
	 * CPU and user time per thread use the THREAD_DEV_SERIES legends, and errors go to
	 * processErrorResponse.
	 */
	public static JSONObject getCpuandUserTimeGraph(RequestInfo requestInfo){
		try{
			List<Map<String, Double>> mapsList = JVMGraphsDataHelper.getCpuandUserTime(requestInfo);
                        getGraphInstance(requestInfo);
			return getGraphInstance(requestInfo).getMultilineChart(mapsList,GraphInterface.THREAD_DEV_SERIES,GraphType.TIMESPENT);
		}
		catch(Exception ex){
			return  processErrorResponse(ex);
		}
	}
	
	/**
	 * Defaults: no transaction type and no JSON input.
	 */
	public static Object getExceptionLineChart(String requestURI, Boolean compare, Integer days) throws Exception{
		return getExceptionLineChart(requestURI,compare, days, null, null);
	}
	/**
	 * Adds null for the all-traces, bttn, transaction name and exception name arguments.
	 */
	public static Object getExceptionLineChart(String requestURI, Boolean compare, Integer days, String txnType, String jsonInput) throws Exception{
		return getExceptionLineChart(requestURI,compare, days, txnType, jsonInput,null,null,null,null);
	}
        
	/**
	 * Either the all-traces flag or bttn sends the request to the log-based error count with the
	 * bttn flag, transaction name and exception name. Otherwise compare=true compares exception
	 * counts by exception id on the "exc" metric, and the remaining requests get the stored line.
	 */
	public static Object getExceptionLineChart(String requestURI, Boolean compare, Integer days, String txnType, String jsonInput,Boolean allTraces,Boolean bttn,String txnName,String expName) throws Exception{
            try {
                RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
                if (StringUtils.getAsBoolean(allTraces) || StringUtils.getAsBoolean(bttn)) {
                    return GraphDataHelper.getErrorCount(requestInfo, bttn, txnName, expName);
                }
                if (compare != null && compare) {
                    return getCompareGraph(requestInfo, "get.exc.graphdata.byexcid", "exc", GraphInterface.GraphType.COLLECTIONCOUNT, days);
                }
                return getExceptionLineChartData(requestInfo, txnType);
            } catch (Exception ex) {
                return handleApiException(ex);
            }
	}
        
	/**
	 * Exception counts for the optional transaction type are drawn as a COLLECTIONCOUNT line
	 * chart.
	 */
	public static Object getExceptionLineChartData(RequestInfo requestInfo, String txnType){
            try {
                HashMap<String, Double> exceptionCountData = (HashMap<String, Double>) GraphDataHelper.getExceptionCountData(requestInfo, txnType);
                return getGraphInstance(requestInfo).getLineChart(exceptionCountData, GraphType.COLLECTIONCOUNT);
            }
            catch(Exception e){
                return processErrorResponse(e);
            }
	}
        
        /**
         * Transaction error rate is drawn as a RATE line chart, and both parse and data failures
         * reach handleApiException.
         */
        public static Object getTxnErrorRateLineChart (String requestURI, String jsonInput) throws Exception{
            try {                       
                    RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
                    HashMap<String, Double> txnErrorRateData = (HashMap<String, Double>) GraphDataHelper.getTxnErrorRateData(requestInfo);
                    return getGraphInstance(requestInfo).getLineChart(txnErrorRateData, GraphInterface.GraphType.RATE);
            } catch (Exception e) {
                return handleApiException(e);
            }
        }
	
	/**
	 * Default with no JSON input.
	 */
	public static Object getExceptionInfoChart(String requestURI) throws Exception{
		return getExceptionInfoChart(requestURI, null);
	}
	/**
	 * Adds a null all-traces flag.
	 */
	public static Object getExceptionInfoChart(String requestURI, String jsonInput) throws Exception{
		return getExceptionInfoChart(requestURI, jsonInput,null);
	}
        /**
         * Adds null for bttn and the transaction name.
         */
        public static Object getExceptionInfoChart(String requestURI, String jsonInput,Boolean allTraces) throws Exception{
		return getExceptionInfoChart(requestURI, jsonInput,allTraces,null,null);
	}
	
	/**
	 * bttn takes precedence and uses the variant filtered by transaction name; all traces uses the
	 * unfiltered variant. Both parse the URI again and ignore jsonInput, and only the stored path
	 * uses it.
	 */
	public static Object getExceptionInfoChart(String requestURI, String jsonInput,Boolean allTraces,Boolean bttn,String txnName) throws Exception{
            try {
                if(StringUtils.getAsBoolean(bttn)){
                    return getAlltracesExceptionInfoChart(requestURI, txnName);   
                }
                if(StringUtils.getAsBoolean(allTraces)){
                    return getAlltracesExceptionInfoChart(requestURI);   
                }
                RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
                return getExceptionInfoData(requestInfo);
            } catch (Exception ex) {
                return handleApiException(ex);
            }
	}
	
	/**
	 * Stored exception figures are drawn as a multiline chart with the fixed EXC_SERIES legends.
	 */
	public static Object getExceptionInfoData(RequestInfo requestInfo) throws Exception{
		List<Map<String,Double>> mapsList = GraphDataHelper.getExceptionInfoData(requestInfo);
                return getGraphInstance(requestInfo).getMultilineChart(mapsList, GraphInterface.EXC_SERIES, GraphInterface.GraphType.COLLECTIONCOUNT);
	}
	
	/**
	 * Default with no JSON input.
	 */
	public static Object getDataThroughPutChart(String requestURI) throws Exception{
		return getDataThroughPutChart(requestURI, null);
	}
	
	/**
	 * Adds null for the all-traces flag, transaction name and external flag.
	 */
	public static Object getDataThroughPutChart(String requestURI, String jsonInput) throws Exception{
		return getDataThroughPutChart(requestURI, jsonInput,null,null,null);
	}
        /**
         * Same as above but without JSON input.
         */
        public static Object getDataThroughPutChart(String requestURI, Boolean isAllTraces,String txnName,Boolean isExtTxn) throws Exception{
		return getDataThroughPutChart(requestURI, null,isAllTraces,txnName,isExtTxn);
	}
	
	/**
	 * All traces picks the origin-name or URL key and reads data throughput from trace logs. Group
	 * resources with app logs use the group data-throughput query through custom values. Otherwise
	 * the stored chart is drawn.
	 */
	public static Object getDataThroughPutChart(String requestURI, String jsonInput,Boolean isAllTraces,String txnName,Boolean isExtTxn) throws Exception{
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if (StringUtils.getAsBoolean(isAllTraces)) {
                String field = !StringUtils.getAsBoolean(isExtTxn) ? APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue() : APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue();
                return getAllDataThroughputGraph(requestInfo, txnName, field);
            }
            if (InsightUtilApi.isAppLogsEnabled() && requestInfo.getResourceType().name().contains("GROUP")) {
                requestInfo.addCustom(APMInsightAPIConstants.COMMON_DATA_KEYS.name.name(), APMInsightAPIConstants.GROUP_DATA_KEYS.group_throughput.name());
                requestInfo.addCustom("qs", "logs.get.txngroup.datathroughput");
                return GraphDataHelper.getTxnGroupMetricsForGraphPlot(requestInfo);
            }
            return getDataThroughPutChart(requestInfo);
        } catch (Exception ex) {
            return handleApiException(ex);
        }
	}
	
	/**
	 * The helper's list must hold at least three maps. The third map is taken out before charting
	 * and its first value picks the display unit, so only the remaining series are drawn under
	 * HTTP_SERIES.
	 */
	public static Object getDataThroughPutChart(RequestInfo requestInfo) throws Exception{
		List<Map<String,Double>> mapsList = GraphDataHelper.getDataThroughPutChart(requestInfo);
		Map<String,Double> avgMap = mapsList.remove(2);
		// The unit list is looked up from the first value of the removed map, and its element at
		// index 1 is used as the unit label.
		List units = StringUtils.getDataThroughputUnits(new ArrayList<Double>(avgMap.values()).get(0));
		String unit=(String) units.get(1);
                return getGraphInstance(requestInfo).getMultilineChart(mapsList, GraphInterface.HTTP_SERIES, GraphInterface.GraphType.DATATHROUGHPUT, unit);
	}
	

        /**
         * Default with no JSON input.
         */
        public static JSONObject getParamValueGraph(String requestURI, Integer graphType, Boolean compare, Integer days,Boolean logs) throws Exception {
                return getParamValueGraph(requestURI, graphType, compare, days, null, logs);
        }
	/**
	 * compare=true looks the parameter up by the request's resource id. Type 1 compares totals and
	 * type 2 compares averages. Any other type falls through to the plain chart, and an unknown id
	 * throws ApmApiException 6005, which goes to handleApiException.
	 */
	public static JSONObject getParamValueGraph(String requestURI, Integer graphType, Boolean compare, Integer days,String jsonString,Boolean logs) throws Exception {
            try {
                RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonString);
                if (compare != null && compare) {
                    Map appParamInfoMap = APMInsightDBUtil.getAllAppParametersByApp(requestInfo.getApplicationId(), "APP_PARAMETER_INFO_MAP_ID_VS_OBJECT");
                    long paramId = requestInfo.getResourceId();
                    // Keys in the parameter map are id strings, so the numeric resource id is
                    // converted before the lookup.
                    if (appParamInfoMap.containsKey(String.valueOf(paramId))) {
                        String jsonStr = (String) appParamInfoMap.get(String.valueOf(paramId));
                        AppParameterInfo paramInfo = (AppParameterInfo) JSONConverter.getDataAsObject(jsonStr, AppParameterInfo.class);
                        if (paramInfo.getAppParameterType() == 1) {
                            return getCompareGraph(requestInfo, "get.paramvalue.graphdata", "appparam", GraphInterface.GraphType.PARAMVALUESTOTAL, days);

                        } else if (paramInfo.getAppParameterType() == 2) {
                            return getCompareGraph(requestInfo, "get.paramvalue.graphdata", "appparam", GraphInterface.GraphType.PARAMVALUESAVG, days);
                        }
                    } else {
                        throw new ApmApiException(6005);
                    }
                }
                return getParamValueGraphData(requestInfo, graphType,logs);
            } catch (Exception ex) {
                return handleApiException(ex);
            }
	}
	
	/**
	 * The parameter must exist for the application or ApmApiException 6005 is thrown. With app
	 * logs enabled the log helper returns the chart directly. Otherwise graphType 1 draws totals
	 * and any other value draws averages; a null graphType fails on unboxing.
	 */
	public static JSONObject getParamValueGraphData(RequestInfo requestInfo, Integer graphType,Boolean logs) throws Exception{
		Map appParamInfoMap = APMInsightDBUtil.getAllAppParametersByApp(requestInfo.getApplicationId(), "APP_PARAMETER_INFO_MAP_ID_VS_OBJECT");
		long paramId = requestInfo.getResourceId();
		if(appParamInfoMap.containsKey(String.valueOf(paramId))){
                        if(InsightUtilApi.isAppLogsEnabled()){
                            return GraphDataHelper.getAppParamValueGraphDataFromLogs(requestInfo, graphType);
                            
                        } else{
                            Map<String,Double> dataMap = GraphDataHelper.getParamValue(requestInfo, graphType);
                            return getGraphInstance(requestInfo).getLineChart(dataMap, graphType==1?GraphType.PARAMVALUESTOTAL:GraphType.PARAMVALUESAVG);
                            
                        }
		}
		else{
			throw new ApmApiException(6005);
		}
	}
        
        private static Map getAsMap(String value){
            value = value.substring(1, value.length()-1);
            String[] keyValuePairs = value.split(",");              
            Map  map            = new HashMap<>();               
            for(String pair : keyValuePairs)                        
            {
                String[] entry = pair.split(":");                   
                map.put(entry[0].trim().substring(1,entry[0].length()-1), entry[1].trim());          
            }
            return map;
        }
	
	
	/**
	 * Default with no JSON input.
	 */
	public static Object getParamViewGraph(String requestURI, Boolean compare, Integer days) throws Exception{
		return getParamViewGraph(requestURI,compare, days, null);
	}
	
	/**
	 * Parses the URI and builds the view grid; the compare and days arguments are not passed on.
	 */
	public static Object getParamViewGraph(String requestURI, Boolean compare, Integer days,String jsonString) throws Exception{
            try {
                RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonString);
                return getParamViewGraphData(requestInfo);
            } catch (Exception ex) {
                return handleApiException(ex);
            }
	}
	
	/**
	 * Returns a JSON array with one entry per parameter key in the view's stored details, and
	 * throws ApmApiException 6006 when the view id is unknown for the application.
	 */
	public static Object getParamViewGraphData(RequestInfo requestInfo) throws Exception {
		JSONArray finalResult = new JSONArray();
		Map appParamViewInfoMap = APMInsightDBUtil.getAllAppParameterViewsByApp(requestInfo.getApplicationId(), "APP_PARAMETER_VIEW_INFO_MAP_ID_VS_OBJECT");
		long viewId = requestInfo.getResourceId();
		if(appParamViewInfoMap.containsKey(String.valueOf(viewId))){
			String jsonString = (String) appParamViewInfoMap.get(String.valueOf(viewId));
			AppParameterViewInfo viewInfo = (AppParameterViewInfo)JSONConverter.getDataAsObject(jsonString, AppParameterViewInfo.class);
			JSONObject appParamDetails = (JSONObject) new JSONParser().parse(viewInfo.getAppParameterDetails());
			for(Object appParamKey: appParamDetails.keySet()){
				// A key with exactly two parts split on "_" carries its own type. For example,
				// "12_1" gives type "1" as a string, while "12" is looked up by id and gives the
				// stored type as an Integer.
				String[] appParamKeys = String.valueOf(appParamKey).split("_");
				JSONObject eachAppParam = new JSONObject();
				eachAppParam.put("app_param_id", appParamKey);
				eachAppParam.put("app_param_type", (appParamKeys.length==2)?appParamKeys[1]:Integer.valueOf(APMInsightDBUtil.getAppParameterInfoById(appParamKeys[0], requestInfo.getApplicationId()).getAppParameterType()));
				// Each parameter's own details object is turned into grid details by
				// AppParamDataHelper.
				eachAppParam.put("grid_details", AppParamDataHelper.getGridDetails((JSONObject) appParamDetails.get(appParamKey)));
				finalResult.add(eachAppParam);
			}
			
		}
		else{
			throw new ApmApiException(6006);
		}
		return finalResult;
	}
	
	/**
	 * Default with no JSON input.
	 */
	public static Object getExceptionRateLineChart(String requestURI, Boolean compare, Integer days) throws Exception{
		return getExceptionRateLineChart(requestURI,compare,days,null);
	}
	/**
	 * Adds null for the two milestones and the transaction type.
	 */
	public static Object getExceptionRateLineChart(String requestURI, Boolean compare, Integer days,String jsonInput) throws Exception{
		return getExceptionRateLineChart(requestURI,compare,days,null,null,null, jsonInput);
	}
	
	/**
	 * Adds a null all-traces flag.
	 */
	public static Object getExceptionRateLineChart(String requestURI, Boolean compare, Integer days,String milestone,String milestoneCompare,String txnType,String jsonInput) throws Exception {
            return getExceptionRateLineChart(requestURI,compare,days,milestone,milestoneCompare,txnType,jsonInput, null);
        }
    
	/**
	 * All traces works from logs: with no milestones, compare=true gives the comparison data and
	 * otherwise the error rate. With any milestone set, the milestone data is returned. Outside
	 * all traces, the partition table is chosen first, so compare, milestone and plain paths all
	 * query the same table.
	 */
	public static Object getExceptionRateLineChart(String requestURI, Boolean compare, Integer days,String milestone,String milestoneCompare,String txnType,String jsonInput,Boolean allTraces) throws Exception{
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if(StringUtils.getAsBoolean(allTraces)){
                if(StringUtils.isEmptyString(milestone) && StringUtils.isEmptyString(milestoneCompare)){
                    return StringUtils.getAsBoolean(compare) ? GraphDataHelper.getCompareData("errorRate", requestInfo, getrinterval(requestInfo), days) : GraphDataHelper.getErrorRateFromLogs(requestInfo);
                }
                return GraphDataHelper.getMilestoneData("errorRate", requestInfo, milestone, milestoneCompare,getrinterval(requestInfo));
            }
            DataTableType dtType;
            String queryKey = "get.exc.graphdata.byexcrate";
            String txnPattern = null;
            // A transaction type switches the query to "get.data.byexcrate" and stores the pattern
            // and type for the helpers. Background transactions get an empty JSON object, because
            // no rate is built for them.
            if (txnType != null) {
                txnPattern = ExceptionDataHelper.getTxnPattern(txnType);
                queryKey = "get.data.byexcrate";
                ResourceType resourceType = BaseDataHelper.getResourceTypeWithTxnType(txnType);
                if (resourceType == ResourceType.BG_TRANSACTION) {
                    return new JSONObject();
                }
                dtType = BaseDataHelper.getDataTableType(resourceType, "exc");
                requestInfo.getPartitionContext().setDataTableType(dtType);
                requestInfo.addCustom("txnPattern", txnPattern);
                requestInfo.addCustom("txnType", txnType);
            } else {
                // With no transaction type, the table comes from the request scope and the "apdex"
                // category, and the by-exception-rate query key is kept.
                dtType = BaseDataHelper.getDataTableType(requestInfo.getScope(), "apdex");
                requestInfo.getPartitionContext().setDataTableType(dtType);
            }
            if (compare != null && compare) {
                return getCompareGraph(requestInfo, queryKey, "exc", GraphInterface.GraphType.RATE, days);
            }
            // Needs both milestones; with only one, the plain rate chart is drawn. The license
            // check works as in the throughput chart.
            if (milestone != null && milestoneCompare != null) {
                if (InsightUtilApi.getLicenseHandler().isCompareMilestonesSupported()) {
                    JSONArray milestoneList = new JSONArray();
                    milestoneList.add(milestone);
                    milestoneList.add(milestoneCompare);
                    Object respGraphData = CompareGraphHelper.getCompareGraphData(requestInfo, queryKey, "exc", null, milestoneList);
                    return getGraphInstance(requestInfo).getMultilineChart((List<Map<String, Double>>) respGraphData, milestoneList, GraphInterface.GraphType.RATE, milestoneList);
                } else {
                    return getPackageErrorMilestoneResponse();
                }
            }
            return getExceptionRateLineChartData(requestInfo, queryKey, txnPattern);
        } catch (Exception ex) {
            return handleApiException(ex);
        }
	}
	
	/**
	 * Rate data for the chosen query key and optional transaction pattern, drawn as a RATE line
	 * chart.
	 */
	public static Object getExceptionRateLineChartData(RequestInfo requestInfo, String queryKey, String txnPattern){
            try {
                HashMap<String, Double> exceptionRateData = (HashMap<String, Double>) GraphDataHelper.getExceptionRateData(requestInfo, queryKey, txnPattern);
                return getGraphInstance(requestInfo).getLineChart(exceptionRateData, GraphInterface.GraphType.RATE);
            } catch (Exception ex) {
                return processErrorResponse(ex);
            }
	}
	
	/**
	 * Default with no JSON input.
	 */
	public static Object getElementSizeLineChartData(String requestURI) throws Exception{
		return getElementSizeLineChartData(requestURI,null);
	}
	
	/**
	 * Parses the URI and draws element sizes; parse failures go to handleApiException.
	 */
	public static Object getElementSizeLineChartData(String requestURI, String jsonInput) throws Exception{
        try {
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            return getElementSizeLineChartData(requestInfo);
        } catch (Exception ex) {
            return handleApiException(ex);
        }
	}
	
	/**
	 * Element sizes are drawn as an ELEMENTSIZE line chart, and helper failures are caught here.
	 */
	public static Object getElementSizeLineChartData(RequestInfo requestInfo) throws Exception{
            try {
                HashMap<String, Double> elementSizeData = (HashMap<String, Double>) GraphDataHelper.getElementSizeGraphData(requestInfo);
                return getGraphInstance(requestInfo).getLineChart(elementSizeData, GraphType.ELEMENTSIZE);
            } catch (Exception ex) {
                return processErrorResponse(ex);
            }
	}
	
	
	/**
	 * Default with no JSON input.
	 */
	public static Object getCountBrokenByExceptionsChart(String requestURI) throws Exception{
		return getCountBrokenByExceptionsChart(requestURI,null);
	}
	/**
	 * Adds a null all-traces flag.
	 */
	public static Object getCountBrokenByExceptionsChart(String requestURI, String jsonInput) throws Exception{
		return getCountBrokenByExceptionsChart(requestURI, jsonInput,null);
	}
        /**
         * Adds null for bttn and the transaction name.
         */
        public static Object getCountBrokenByExceptionsChart(String requestURI, String jsonInput,Boolean allTraces) throws Exception{
		return getCountBrokenByExceptionsChart(requestURI, jsonInput, allTraces, null, null);
	}
        /**
         * The URI is parsed outside the try, so a parse failure reaches the caller. All traces or
         * bttn returns the log-based exception count by transaction name. An empty or null
         * exception list returns an empty JSON object.
         */
        public static Object getCountBrokenByExceptionsChart(String requestURI, String jsonInput,Boolean allTraces,Boolean bttn,String txnName) throws Exception{
            RequestInfo reqInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, jsonInput);
            if(StringUtils.getAsBoolean(allTraces) || StringUtils.getAsBoolean(bttn)){
                return GraphDataHelper.getExcepCount(reqInfo,txnName);
            }
            try {
                List<Object[]> distinctExceptions = ExceptionDataHelper.getDistinctExceptionsByCount(reqInfo);
                if (distinctExceptions != null && distinctExceptions.size() > 0) {
                    // Legends are capped at eleven slots once there are more than nine exceptions;
                    // for example, four exceptions give five slots and fifteen give eleven. The
                    // chart helper fills them.
                    String[] legends = distinctExceptions.size() > 9 ? new String[11] : new String[distinctExceptions.size() + 1];
                    return getCountBrokenByExceptionsGraph(reqInfo, distinctExceptions, legends);
                }
            } catch (Exception ex) {
                return handleApiException(ex);
            }
            return new JSONObject();
        }
	/**
	 * An EXCEPTION resource is charted with the exception helper and any other resource with the
	 * error helper; both fill the legends array and feed a FAILEDCOUNT multi-area chart.
	 */
	public static JSONObject getCountBrokenByExceptionsGraph(RequestInfo requestInfo, List<Object[]> values,String[] legends) {
            try {
                List<Map<String,Double>> chartData;
                if (requestInfo.getResourceType().equals(ResourceType.EXCEPTION)) {
                        chartData = GraphDataHelper.getExceptionVsCountGraphData(requestInfo, legends, values);
                } else {
                        chartData = GraphDataHelper.getErrorVsCountGraphData(requestInfo, legends, values);
                }
                return getGraphInstance(requestInfo).getMultiAreaChart(chartData, legends, GraphType.FAILEDCOUNT, null);
            } catch (Exception ex) {
                return processErrorResponse(ex);
            }
	}
        
    /**
     * Exception info from trace logs for one transaction. The resource-id condition is extended
     * with a url filter on the escaped name when a name is given, and the same parameters feed the
     * fault and warning count queries.
     */
    public static Object getAlltracesExceptionInfoChart(String requestURI,String txnName) throws Exception{
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI,null);
        String condition=ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo);
        if(txnName!=null && !txnName.isEmpty()){
                condition+=" and  url contains \""+escapeQueryValue(txnName)+"\"";
        } 
        Object[] queryParams = new Object[]{"s247apmtracedata",condition};
	    String query = SQLQueryAPI.getSQLString("logs.get.all.traces.fault.count", queryParams);
        JSONArray traceFaultList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        query = SQLQueryAPI.getSQLString("logs.get.all.traces.warning.count", queryParams);
        JSONArray traceErrList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        // Null is returned only when both queries returned null; one null list is passed on to the
        // processor.
        if (traceFaultList == null && traceErrList == null) {
            return null;
        }
        // Warnings are passed as the first list and faults as the second, with the warning key
        // name as the label.
        return AlltracesApplogQueryAPI.processServerlessExcJson(traceErrList, traceFaultList, APMInsightConstants.APM_APPLOG_KEYS.warning.name());

    }

    
    
    /**
     * Fetches component details for the request's time and the application's instances joined as
     * CSV. On any failure it logs the URI and exception at SEVERE and returns null instead of
     * throwing.
     */
    public static ArrayList<Object[]> getExtCompDatabyIdAndTime(String requestURI) {
        try{
            RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);
            ApplicationInfo applicationInfo = APMInsightDBUtil.getApplicationInfo(requestInfo.getApplicationId());
            String instanceIds =  StringUtils.getAsCSV(applicationInfo.getInstanceIds(), false);
            return GraphDataHelper.getComponentsDetailsByIdandTime(requestInfo, instanceIds);
            
        }catch(Exception ex){
            APMInsightLogger.getLogger().log(Level.SEVERE, " Exception while fetching data for Component details for URI :: {0} with Exception :: {1}", new Object[]{requestURI, ex});
        }
        return null;
    }

    /**
     * Response time and throughput for one transaction from trace logs. The isBgn custom value,
     * set by the caller, selects "bckgrnd" or "http" as the last query parameter, and getrinterval
     * sets the bucket size.
     */
    public static JSONObject getAllTxnRespAndThroughputGraph(RequestInfo requestInfo, String txnName) throws Exception {
        String queryName = "logs.get.all.traces.rtandthroughput.graph";
        Object[] queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), txnName, StringUtils.getAsBoolean((Object) requestInfo.getCustom("isBgn")) ? "bckgrnd" : "http"};
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        return ApplogsQueryAPI.processServerlessRtAndThroughputJson(traceList,getrinterval(requestInfo));
    }
    // render interval in minutes for the selected time range (thresholds in milliseconds)
    public static int getrinterval(RequestInfo requestInfo){
      // Picks the bucket size from the window length by testing thresholds from largest to
      // smallest. For example, a two-day window of 172800000 ms exceeds 86400000 but not
      // 259200000, so it returns 30; a window of two hours or less returns 1.
      long diff=requestInfo.getEndTime()-requestInfo.getStartTime();
      int interval=0;
      if(diff>2592000000L){
          return 1440;
      }
      else if(diff>1728000000L){
          return 360;
      }
      else if(diff>864000000L){
          return 240;
      }
      else if(diff>432000000L){
          return 120;
      }
      else if(diff>259200000L){
          return 60;
      }
      else if(diff>86400000L){
          return 30;
      }
      else if(diff>72000000L){
          return 15;
      }
      else if(diff>36000000L){
          return 10;
      }
      else if(diff>10800000L){
          return 5;
      }
      else if(diff>7200000L){
          return 2;
      }
      else if(diff<=7200000L){
          return 1;
      }
      return 1440;
    }
    
    /**
     * Same fault and warning queries as the transaction variant, with only the resource-id
     * condition and no url filter.
     */
    public static Object getAlltracesExceptionInfoChart(String requestURI) throws Exception{
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI,null);
        Object[] queryParams = new Object[]{"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo)};
	    String query = SQLQueryAPI.getSQLString("logs.get.all.traces.fault.count", queryParams);
        JSONArray traceFaultList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        query = SQLQueryAPI.getSQLString("logs.get.all.traces.warning.count", queryParams);
        JSONArray traceErrList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        if (traceFaultList == null && traceErrList == null) {
            return null;
        }
        return AlltracesApplogQueryAPI.processServerlessExcJson(traceErrList, traceFaultList, APMInsightConstants.APM_APPLOG_KEYS.warning.name());

    }
    
    /**
     * Two queries feed the tier graph: per-component data, then overall totals. With no
     * transaction name both filter on the field containing "bckgrnd" or "http", chosen by the
     * isBgn argument. With a name they match that transaction and take the background choice from
     * the isBgn custom value instead.
     */
    public static JSONObject getAllResTimeBrokenByTierGraph(RequestInfo requestInfo, String txnName,Boolean isBgn,String field) throws Exception {
        String queryName = "";
        Object[] queryParams = null;
        String resrcIdCondition= ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo);
        if(StringUtils.isEmptyString(txnName)) {
            queryName = "logs.get.all.traces.throughput.component.all.txns";
            queryParams = new Object[]{"s247apmtracedata",resrcIdCondition,"and "+field+" CONTAINS "+(StringUtils.getAsBoolean(isBgn)?"\"bckgrnd\"":"\"http\"")};
        } else {
            queryName = "logs.get.all.traces.throughput.component";
            queryParams = new Object[]{"s247apmtracedata",resrcIdCondition,field, txnName, StringUtils.getAsBoolean((Object)requestInfo.getCustom("isBgn"))?"bckgrnd":"http"};
        }
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        if(StringUtils.isEmptyString(txnName)) {
               queryName = "logs.get.all.traces.overall.throughput.component.all.txns";
               // For the all-transactions total, APPLICATION scope groups by the application id
               // key and any other scope by the instance id key.
               queryParams = new Object[]{"s247apmtracedata",resrcIdCondition,"and "+field+" CONTAINS "+(StringUtils.getAsBoolean(isBgn)?"\"bckgrnd\"":"\"http\""),requestInfo.getScope().equals(ResourceType.APPLICATION) ? APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue() : APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()};
        } else {
               queryName = "logs.get.all.traces.overall.throughput.component";
               queryParams = new Object[]{"s247apmtracedata",resrcIdCondition,field, txnName,field};
        }
        query = SQLQueryAPI.getSQLString(queryName, queryParams);
        JSONArray overAllTraceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());        
        return AlltracesApplogQueryAPI.processAllTracesRespTimeGraph(traceList, overAllTraceList);
    }
    /**
     * The milestone pair takes precedence over compare, and both return log-based data bucketed by
     * getrinterval. Otherwise an empty transaction name queries all transactions and a given name
     * adds field and name parameters.
     */
    public static JSONObject getAllRespThroughputGraph(RequestInfo requestInfo, Boolean compare, Integer days, String milestone,String milestoneCompare,String txnName,String field) throws Exception{
        String resrcIdCondition =ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo);
        String queryName = "";
        Object[] queryParams = null;
        if (milestone != null && milestoneCompare != null) {
            return GraphDataHelper.getMilestoneData("throughput", requestInfo, milestone, milestoneCompare,getrinterval(requestInfo));
        }
        if (compare != null && compare) {
            return GraphDataHelper.getCompareData("throughput", requestInfo,getrinterval(requestInfo), days);
        }
        if(StringUtils.isEmptyString(txnName)) {
            queryName = "logs.get.all.traces.throughput.all.txns";                             
            queryParams = new Object[]{"s247apmtracedata",resrcIdCondition};
        } else {
            queryName = "logs.get.all.traces.throughput";
            queryParams = new Object[]{"s247apmtracedata",resrcIdCondition, field, txnName};
        }
        String query = SQLQueryAPI.getSQLString(queryName, queryParams);
        JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        return AlltracesApplogQueryAPI.processAllTracesRespThroughputJson(traceList,getrinterval(requestInfo));
    }
    
    /**
     * A non-empty transaction name adds an escaped CONTAINS filter on the chosen field; an empty
     * name adds nothing, so all transactions are counted.
     */
    public static JSONObject getAllDataThroughputGraph(RequestInfo requestInfo, String txnName,String field) throws Exception{
        String condition = !StringUtils.isEmptyString(txnName) ? "and "+field+" CONTAINS \""+escapeQueryValue(txnName)+"\"" : "";
        Object[] queryParams = new Object[]{"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), condition};
        String query = SQLQueryAPI.getSQLString("logs.get.all.traces.datathroughput.component", queryParams);
        JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        return AlltracesApplogQueryAPI.processAllTracesDataThroughputJson(traceList,getrinterval(requestInfo));
    }

    /**
     * Doubles backslashes before escaping quotes, because the reverse order would double the
     * backslash added in front of each quote. For example, a"b\c becomes a\"b\\c.
     */
    private static String escapeQueryValue(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
    
    /**
     * A non-empty first milestone returns milestone data and compare=true returns comparison data.
     * Otherwise log Apdex points are wrapped as legends ["Server"], entry "0" holding "apdexgraph"
     * and one empty unit. An empty point list returns null. Any exception is logged and the still
     * empty result object is returned.
     */
    public static JSONObject getApdexGraphDataFromLogs(RequestInfo requestInfo,Boolean compare, Integer days, String milestone,String milestoneCompare,String jsonInput) {
        JSONObject result=new JSONObject();
        try {
            if (!StringUtils.isEmptyString(milestone)) {
                return GraphDataHelper.getMilestoneData("apdex", requestInfo, milestone, milestoneCompare,getrinterval(requestInfo));
            }
            if (StringUtils.getAsBoolean(compare)) {
                return GraphDataHelper.getCompareData("apdex", requestInfo,getrinterval(requestInfo), days);
            }
            ArrayList<Object> apdexGraphMap = GraphDataHelper.getApdexFromLogs(requestInfo);
            if(apdexGraphMap.size()==0){
                return null;
            }
            List<String> operations = Arrays.asList(new String[]{"Server"});
            JSONObject data = ApplogsQueryAPI.processRespData(operations, apdexGraphMap);
            JSONObject obj = new JSONObject();
            obj.put("apdexgraph", data);
            result.put("legends", operations);
            result.put("0", obj);
            result.put("units", new ArrayList<>(Arrays.asList(new String[]{""})));
            return result;
        } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching apdex data from logs", ex);
        }
        return result;
    }
    
    /**
     * Database response time and throughput from trace logs, limited to traces whose db_stmt is
     * not empty. Failures are logged and answered with an empty JSON object.
     */
    public static JSONObject getAllDbRespAndThroughputGraph(RequestInfo requestInfo) {
        try {
            Object[] queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo),"and IsNotEmpty(db_stmt)"};
            String query = SQLQueryAPI.getSQLString("logs.get.all.db.rtandthroughput.graph", queryParams);
            JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
            return ApplogsQueryAPI.processServerlessRtAndThroughputJson(traceList, getrinterval(requestInfo));
       } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching DB resp time & throughput data from logs", ex);
       }
        return new JSONObject();
    }

    /**
     * Response time per database operation from trace logs; errors are logged and give an empty
     * JSON object.
     */
    public static JSONObject getAllDBRespTimebyOperationGraph(RequestInfo requestInfo) {
        try {
            Object[] queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo)};
            String query = SQLQueryAPI.getSQLString("logs.get.all.traces.resp.throughput.dbopn", queryParams);
            JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
            return AlltracesApplogQueryAPI.processDBRespJson(traceList);
       } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching DB resp time data from logs", ex);
       }
        return new JSONObject();
     }

    /**
     * Uses the same query key as the response-time variant but adds the render string as a third
     * parameter, and buckets the result with getrinterval. Errors are logged and give an empty
     * object.
     */
    public static JSONObject getAllDbThroughputByOperationGraph(RequestInfo requestInfo) {
        try {
            Object[] queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), requestInfo.getTimeWindow().getRenderString()};
            String query = SQLQueryAPI.getSQLString("logs.get.all.traces.resp.throughput.dbopn", queryParams);
            JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
            return AlltracesApplogQueryAPI.processDBThroughputJson(traceList,getrinterval(requestInfo));
       } catch (Exception ex) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while fetching DB throughput data from logs", ex);
       }
       return new JSONObject();
     }

    /**
     * compInfo must be "type:host" or "type:host:port"; for example "X:host1" gets port "0". A
     * value with fewer than two parts throws. A request URL containing "txn" filters by origin on
     * the escaped name, and any other URL filters by port.
     */
    public static JSONObject getAllExtCompHostRelatedGraph(String requestURI, String queryField, String compInfo, String txnName) throws Exception {
        String[] externalComponentData = compInfo.split(":");
        String type = externalComponentData[0];
        String host = externalComponentData[1];
        String port = (externalComponentData.length ==3) ? externalComponentData[2] : "0";
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);
        String condition = "";
        if(requestInfo.getRequestUrl().contains("txn")) {
            condition = !StringUtils.isEmptyString(txnName)? " and org CONTAINS \""+escapeQueryValue(txnName)+"\"" : "";
        }
        else {
            condition = " and p_port CONTAINS \""+escapeQueryValue(port)+"\"";
        }
        // The query field is appended to the condition: "count" adds nothing, "avg(excl)" adds
        // "sum(excl)", and other values are added unchanged. The original field is still passed to
        // the processor.
        condition +=(queryField.equals("count") ? "" : queryField.equals("avg(excl)") ? "sum(excl)":queryField);
        Object[] queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), type, host,condition};
        String query = SQLQueryAPI.getSQLString("logs.get.all.traces.comp.graph", queryParams);
        JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        return AlltracesApplogQueryAPI.processAllTracesDataJson(traceList,requestInfo.getRenderInterval(),queryField);
        
    }

    /**
     * The second argument is used as the name filter, and callers pass the component type here.
     * The label sent to the processor comes from the URL path: "/rtbyextcomp" gives average,
     * "/tpbyextcomp" gives throughput, "/rcbyextcomp" gives count, and anything else gives an
     * empty string.
     */
    public static JSONObject getAllExtResTimeGraph(RequestInfo requestInfo, String txnName) throws Exception {
        Object[] queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), txnName};
        String query = SQLQueryAPI.getSQLString("logs.get.comp.resptime.graph", queryParams);
        JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair(),"1-5");
        String uri =  requestInfo.getRequestUrl().contains("/rtbyextcomp") ?"average":requestInfo.getRequestUrl().contains("/tpbyextcomp")?"throughput":requestInfo.getRequestUrl().contains("/rcbyextcomp")?"count":"";
        return AlltracesApplogQueryAPI.processExtCompRespGraph(traceList,uri,requestInfo.getRenderInterval());
    }
    
    /**
     * Queries "sum(dur)" per external component from trace logs and labels the result "average"
     * only for "/rtbyextcomp" URLs.
     */
    public static JSONObject getAllExtResTimeBrokenByTierGraph(RequestInfo requestInfo)throws Exception {
        Object[] queryParams = new Object[]{"s247apmtracedata", ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo), "sum(dur)"};
        String query = SQLQueryAPI.getSQLString("logs.get.all.traces.comp.resptime", queryParams);
        JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        String uri= requestInfo.getRequestUrl().contains("/rtbyextcomp") ? "average": "";
        return AlltracesApplogQueryAPI.processExtCompResponseTimeJson(traceList, "sum(dur)",uri);
    }
    /**
     * Builds its own RequestInfo without JSON input. The result is counted when the URI contains
     * "rcbyextcomp" and treated as throughput otherwise; the extra query condition is empty.
     */
    public static JSONObject getAllExtRespThroughputGraph(String requestURI) throws Exception{
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);
        String condition= requestURI.contains("rcbyextcomp") ?"count":"";
        Object[] queryParams = new Object[]{"s247apmtracedata",ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo),""};
        String query = SQLQueryAPI.getSQLString("logs.get.all.traces.comp.resptime", queryParams);
        JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        return AlltracesApplogQueryAPI.processAllExtCompThroughputJson(traceList, requestInfo.getRenderInterval(),condition);
    }
    /**
     * Fetches failed calls for one component type. A URI with "/fcbyextcomp" returns the failed
     * counts bucketed by getrinterval. Any other URI also fetches all calls of that type and
     * combines the two lists.
     */
    public static JSONObject getExtfailedCntGraph(String requestURI, String txnName) throws Exception{
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);
        String resrcIdCondition=ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo);
        Object[] queryParams = new Object[]{"s247apmtracedata",resrcIdCondition, txnName};
        String query = SQLQueryAPI.getSQLString("logs.get.failedCnt.graph", queryParams);
        JSONArray errorList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair(),"1-5");
        if(!requestURI.contains("/fcbyextcomp")){
            queryParams = new Object[]{"s247apmtracedata",resrcIdCondition, txnName};
            query = SQLQueryAPI.getSQLString("logs.get.comp.resptime.graph", queryParams);
            JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair(),"1-5");
            return AlltracesApplogQueryAPI.processFailedExtCompRespGraph(errorList, traceList);
        }
        return AlltracesApplogQueryAPI.processExtCompRespGraph(errorList, "fcount", getrinterval(requestInfo));
    }
    
    /**
     * The first query keeps only traces with exp_cnt above zero, and the second repeats it without
     * that filter. Outside "/fcbyextcomp" the two lists are combined into a rate, and otherwise
     * the failed counts are returned alone.
     */
    public static JSONObject getAllfailedCntGraph(String requestURI) throws Exception{
        RequestInfo requestInfo = constructRequestInfo(API_VIEW_URL_PATTERN, requestURI, null);
        String resrcIdCondition=ApplogsQueryAPI.constructResourceIdCheckForAlltraces(requestInfo);
        Object[] queryParams = new Object[]{"s247apmtracedata",resrcIdCondition, "and exp_cnt>0"};
        String query = SQLQueryAPI.getSQLString("logs.get.all.traces.comp.resptime", queryParams);
        JSONArray errorList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
        if(!requestURI.contains("/fcbyextcomp")){
            queryParams = new Object[]{"s247apmtracedata",resrcIdCondition, ""};
            query = SQLQueryAPI.getSQLString("logs.get.all.traces.comp.resptime", queryParams);
            JSONArray traceList = ApplogsQueryAPI.executeTraceQuery(query.trim(), requestInfo.getTimePair());
            return AlltracesApplogQueryAPI.processFailedExtCompRateGraph(errorList, traceList);
        }
        return AlltracesApplogQueryAPI.processAllExtCompFailedCntJson(errorList);
        
    }
}
