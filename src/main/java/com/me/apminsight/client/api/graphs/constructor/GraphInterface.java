/*
 * Declares the contract for building chart descriptions as JSON objects from metric data, mostly
 * maps of String to Double, or lists of them for multi-series charts. Each chart method takes a
 * GraphType that supplies the legend name and units for the chart. The static string arrays give
 * fixed series labels for the signatures that take a series-name array. GraphType resolves its
 * units through I18NHandlerApi once, when the enum class initializes, and again on each setUnits
 * call.
 */
package com.me.apminsight.client.api.graphs.constructor;

import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.dao.ResourceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public interface GraphInterface {
	/**
	 * Interface fields are implicitly public, static and final, so these arrays are shared
	 * constants visible to every implementation.
	 */
	static String DBOPN_SERIES[] = { "select", "insert", "update", "delete" };
    static String MEM_NONHEAP_SERIES[] = { "Codecache", "Perm","Permro","Permrw" };
    static String MEM_HEAP_SERIES[] = { "Eden", "Survivor", "Tenured" };
    static String THREAD_APP_SERIES[] = { "live", "daemon", "peak", "sleeping" };
    static String THREAD_DEV_SERIES[] = { "cputime", "usertime" };
    static  String CLASS_SERIES[]= {"Loaded","Unloaded"};
    static String EXC_SERIES[]={"Warning","Fatal"};
    static String HTTP_SERIES[]={"Bytes In","Bytes Out"};
    
	
	
	JSONObject getLineChart(Map<String, Double> metricDetails,  GraphType type) throws Exception;
	JSONObject getLineChartCassandra(Map<String, Double> metricDetails,  GraphType type) throws Exception;
	/**
	 * The overloads differ by taking series names as a String[] or a List<String>, with optional
	 * title or extra data arguments.
	 */
	JSONObject getMultilineChart(List<Map<String,Double>> seriesDetails, String[] seriesName,  GraphType type) throws Exception;
	JSONObject getMultilineChart(List<Map<String, Double>> seriesDetails, String[] seriesName, GraphType type , String title) throws Exception;
	JSONObject getMultilineChartCassandra(List<Map<String,Double>> seriesDetails, List<String> seriesName,  GraphType type) throws Exception;
	JSONObject getMultilineChart(List<Map<String,Double>> seriesDetails, List<String> seriesName,  GraphType type) throws Exception;
	JSONObject getMultilineChart(List<Map<String, Double>> seriesDetails, List<String> seriesName, GraphType type, JSONArray dataDetails) throws Exception;
	JSONObject getMultiAreaChart(List<Map<String,Double>> seriesDetails, String[] seriesName,  GraphType type,Map<String, Double> metricDetails) throws Exception;
	/**
	 * Unlike the map-based overloads, this one takes series data already shaped as a JSONArray
	 * plus explicit category labels.
	 */
	JSONObject getMultilineChart(JSONArray seriesData, List<String> seriesName, String title,List<String> categoryDetails)throws Exception;
	JSONObject getlineWithBarChart(List<Map<String,Double>> seriesDetails, List<GraphType> types) throws Exception;
	JSONObject getSplitupChart(Map<String, Double> metricDetails,  GraphType type) throws Exception;
	JSONObject getSplitupChartWithDrillDown(List<Object[]> metricDetails, Map drillDown, ResourceType metricType) throws Exception;
	JSONObject getSunBurstChart(List<Map<String,Double>> seriesDetails, List<String> seriesName) throws Exception;
	JSONObject getlineWithBarChartCassandra(List<Map<String,Double>> seriesDetails, List<GraphType> types) throws Exception;
	JSONObject getHistoChart(List<ArrayList<Object>> metricDetails, GraphType totalCount, String[] errorCounts) throws Exception;
	JSONObject getDonutChart(List<ArrayList<Object>> donutDetails, GraphType donoLegends) throws Exception;
	
	/**
	 * Pairs a display legend with a units key. Several constants share a legend, for example
	 * TXNTHROUGHPUT and DBTHROUGHPUT are both "Throughput" and differ only in units, so the legend
	 * alone does not identify the type.
	 */
	enum GraphType
    {
        APDEX("Apdex Score",""),RESPONSETIME("ResponseTime","apminsight.units.ms"),AVGRESPONSETIME("Avg. Response Time","apminsight.units.ms"),TXNTHROUGHPUT("Throughput","apminsight.units.rpm"),DBTHROUGHPUT("Throughput","apminsight.units.cpm"),TIMESPENT("Time Spent","apminsight.units.ms"),DATATHROUGHPUT("DataThroughPut","apminsight.units.mb"), 
        COLLECTIONCOUNT("Count",""),FAILEDCOUNT("Total Failed Count",""),USAGE("Usage","apminsight.units.percent"),MEMORY("Memory","apminsight.units.mb"),SPILITUP("Splitup",""),SUNBURST("SunBurst",""),PARAMVALUESTOTAL("Total",""),PARAMVALUESAVG("Average",""),RATE("Rate","apminsight.units.percent"),REQUESTCOUNT("Total Request count",""),ERRORHISTO("Total count vs Error Count",""),COUNTDONUT("Count",""),AVGRTDONUT("Avg Duration",""),ERRORDONUT("Error Percentage",""),ELEMENTSIZE("Element Size",""),
        RESPONSETIMESPLITUP("Splitup","apminsight.units.ms");
        ;
       
        /**
         * Stored as given, without localization, unlike units.
         */
        private String legendName;
        /**
         * Holds the string returned by I18NHandlerApi, not the key passed to the constructor.
         */
        private String units;
       
        GraphType(String legendName,String units)
        {
            this.legendName = legendName;
            // Runs when the enum class initializes, so I18NHandlerApi must be usable at the time
            // GraphType is first touched.
            this.units = I18NHandlerApi.getString(units);
        }

		public String getLegendName() {
			return legendName;
		}

		public String getUnits() {
			return units;
		}
		
		/**
		 * Enum constants are singletons, so a new unit set here is seen by every user of that
		 * constant for the rest of the JVM's life.
		 */
		public void setUnits(String unit) {
			this.units = I18NHandlerApi.getString(unit);
		}
 
        
    }
       
}
