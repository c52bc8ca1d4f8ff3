/*
 * Turns trace and applog query results, given as JSON arrays of bucket objects, into table rows
 * and chart payloads. Most graph methods build one row per time bucket, shaped as a formatted time
 * label followed by one value per series. They pass these rows and a legend list to
 * processRespData, which adds per-series total, min, max, average and 95th percentile beside the
 * rows. Each method then wraps that result as {"0": {<name>graph: ...}, "legends": ..., "units":
 * ...}. Several methods take two parallel arrays and pair their elements purely by position, so
 * callers must supply them in the same bucket order. All methods are static and keep no state of
 * their own; the three methods taking a HashMap merge rows into that caller-owned map.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class AlltracesApplogQueryAPI {

	/**
	 * Builds one 23-slot Object[] per trace, and callers read these slots by position. Slots 8,
	 * 15, 16 and 18 are never set and stay null. Duration is written to slots 4, 9 and 10, and CPU
	 * to slots 6 and 7.
	 */
	public static JSONArray processTracesList(JSONArray traceList, String field) throws Exception {
		JSONArray result = new JSONArray();
		Iterator traceIterator = traceList.iterator();
		// An empty field falls back to the origin-name key, and the same comparison then selects
		// the split below.
		field = StringUtils.isEmptyString(field) ? APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue() : field;
		while (traceIterator.hasNext()) {
			JSONObject eachTrace = (JSONObject) traceIterator.next();
			// For the origin-name field the text after the first "//" is kept, so "a//b" gives
			// "b". A value without "//" splits into a single element, and index 1 then throws
			// ArrayIndexOutOfBoundsException. Any other field goes through String.valueOf, so a
			// missing key yields the text "null".
			String txnName = field.equals(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue()) ? String.valueOf(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue())).split("//")[1] : String.valueOf(eachTrace.get(field));
			Object[] array = new Object[23];
			JSONObject obj = new JSONObject();
			// The "transaction_name" entry holds the URL value; the name chosen above goes into
			// slot 22.
			obj.put("transaction_name", String.valueOf(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue())));
			array[0] = obj;
			array[1] = StringUtils.getAsLong(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue()),0L);
			array[3] = StringUtils.getAsLong(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()));
			// Slot 3 is assigned first because it is read here. The id is instance, trace id and
			// collection time joined by "_", so instance 7, trace "t1" and time 1000 give
			// "7_t1_1000".
			array[2] = array[3]+"_"+eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue())+"_"+array[1];
			array[4] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TXN_DURATION.getValue()), 0.0);
			// Status is reduced to an error flag: 404 or 500 gives 1, while 200, 302 or a missing
			// status (default 0) gives 0.
			array[5] = StringUtils.getAsLong(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STATUS.getValue()),0L) >=400L  ? 1:0; 
			array[6] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CPU.getValue()),0.0);
			array[7] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CPU.getValue()),0.0);
			array[9] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TXN_DURATION.getValue()),0.0);
			array[10] = StringUtils.getAsDouble(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TXN_DURATION.getValue()),0.0);
			array[11] = StringUtils.getAsLong(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STATUS.getValue()),0L);
			array[12] = StringUtils.getAsLong(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.BYTES_IN.getValue()),0L);
			array[13] = StringUtils.getAsLong(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.BYTES_OUT.getValue()),0L);
			array[14] = StringUtils.getAsLong(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.MEMORY_USAGE.getValue()),0L);
			array[17] =StringUtils.getAsLong(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DISTRIBUTED_COUNT.getValue()),0L);
			array[20] = eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue());
			array[21] = eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue());
			array[22] = txnName;
			JSONObject params = new JSONObject();
			// The input-parameter array is stored under "Custom Parameters" and the
			// custom-parameter array under "appcode_params". Each is flattened to a query-string
			// form by getCustomAndInputParams.
			params.put("Custom Parameters", getCustomAndInputParams((JSONArray) eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS.getValue())));
			params.put("appcode_params", getCustomAndInputParams((JSONArray) eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM.getValue())));
			params.put("http_headers", getCustomAndInputParams((JSONArray) eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS.getValue())));
			params.put("HTTP Method", String.valueOf(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_METHOD.getValue())));
			// Slot 19 carries the per-trace parameter map; slot 11 keeps the raw status next to
			// the flag in slot 5.
			array[19] = params;
			result.add(array);
		}
		return result;
	}

	/**
	 * Flattens an array of {key, value} objects into "k1=v1&k2=v2". A null or empty array gives an
	 * empty string, and a null key or value prints as "null".
	 */
	public static String getCustomAndInputParams(JSONArray httpArr) {
		String httpparams="";
		if(httpArr!=null && httpArr.size()>0) {
			for(int i=0;i<httpArr.size();i++) {
			   JSONObject jsonObj = (JSONObject) httpArr.get(i);
			   // String concatenation in the loop builds a new String for every entry, so the cost
			   // grows with the square of the entry count.
			   httpparams+=jsonObj.get("key")+"="+String.valueOf(jsonObj.get("value"))+"&";
			}
			// Removes the trailing "&" added after the last pair, so "a=1&" becomes "a=1". Output
			// of length two or less keeps its last character.
			if(httpparams.length()>2) {
				httpparams =httpparams.substring(0, httpparams.length() - 1);
			}
   		}
		return httpparams;
	}

	/**
	 * Builds a two-series Warning/Fatal chart with one row per error bucket. The recursive call,
	 * made with the swapped arguments, always has a non-null first list, so it recurses only once.
	 * When the fault list is null, firstMetric must be non-null, because it is compared with
	 * equals.
	 */
	public static JSONObject processServerlessExcJson(JSONArray traceErrList, JSONArray traceFaultList, String firstMetric) {
		if(traceErrList == null) {
			// When there is no error list, the arguments are swapped and the fault list is plotted
			// as the fatal series. If both lists are null, an empty result is returned.
			if(traceFaultList == null) {
				return new JSONObject();
			}
			return processServerlessExcJson(traceFaultList, traceErrList, APMInsightConstants.APM_APPLOG_KEYS.fatal.name());
		}
		SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
		Iterator errIterator = traceErrList.iterator();
		JSONObject result = new JSONObject();
		List<Object> chart = new ArrayList<>();
		int index = 0;
		while(errIterator.hasNext()) {
			List<Object> excepData = new ArrayList<>();
			JSONObject eachErrTrace = (JSONObject) errIterator.next();
			// Bucket times come from "timehisto_raw" as epoch milliseconds and are rendered with
			// the ISO formatter, so column 0 of every row is a text label.
			excepData.add(local.format(StringUtils.getAsLong(eachErrTrace.get("timehisto_raw"))));
			if(traceFaultList == null) {
				// With only one list, the count goes in the Fatal column (2) when firstMetric
				// names the fatal key, otherwise in the Warning column (1). The other cell is set
				// to "" so that processRespData leaves it out of the statistics.
				if (firstMetric.equals(APMInsightConstants.APM_APPLOG_KEYS.fatal.name())) {
					excepData.add("");
					excepData.add(StringUtils.getAsLong(eachErrTrace.get("count")));
				}
				else {
					excepData.add(StringUtils.getAsLong(eachErrTrace.get("count")));
					excepData.add("");
				}
			}
			else {
				// Fault buckets are matched to error buckets by position. The fault list therefore
				// needs at least as many elements as the error list, otherwise get throws
				// IndexOutOfBoundsException.
				JSONObject faultTrace = (JSONObject) traceFaultList.get(index);
				excepData.add(StringUtils.getAsLong(eachErrTrace.get("count")));
				excepData.add(StringUtils.getAsLong(faultTrace.get("count")));
			}
			chart.add(excepData);
			index++;
		}
		if(chart.size() == 0)
			return result;
		JSONObject obj = new JSONObject();
		List<String> legends = new ArrayList<>();
		// The legend order fixes the column order: Warning is column 1 and Fatal is column 2 of
		// each row.
		legends.add("Warning");
		legends.add("Fatal");
		obj.put("collectioncountgraph",processRespData(legends,chart));
		result.put("0", obj);
		result.put("legends",legends);
		result.put("units", Arrays.asList(""));
		return result;
	}

	/**
	 * Computes statistics for columns 1..comp.size() of the chart rows; column 0 is the time
	 * label. It returns the rows unchanged under "chart_data", with lists of min, average, 95th
	 * percentile, max and total that are indexed like comp.
	 */
	public static JSONObject processRespData(List<String> comp,List<Object> chart) {
		double sum=0;
		List<Double> total = new ArrayList<>();
		List<Double> mini = new ArrayList<>();
		List<Double> maxi = new ArrayList<>();
		List<Double> percentile = new ArrayList<>();
		List<Double> average = new ArrayList<>();
		// One pass over all rows is made per legend, so the cost is legends times rows.
		for(int i=1;i<=comp.size();i++) {
			List<Double> dataValues = new ArrayList<>();
			for(int j=0;j<chart.size();j++) {
				List arr = (List) chart.get(j);
				// A row too short for column i, or holding the "" placeholder, is left out of that
				// column. For example, the rows ["t1", "", 4] and ["t2", 6] give column 1 the
				// single value 6.
				if(arr.size()>i && arr.get(i)!="") {
					sum+=StringUtils.getAsDouble(arr.get(i),0.0);
					dataValues.add(StringUtils.getAsDouble(arr.get(i),0.0));
				}
			}
			// Sorting puts the values in ascending order, so index 0 is the minimum and the last
			// index is the maximum.
			Collections.sort(dataValues);
            // Integer arithmetic picks the 95th-percentile index: 20 values give 19, 10 values
            // give 9 (the maximum), and 1 value gives 0. For sizes up to 19 this is the last
            // element.
            int ind = dataValues.size()*95/100;
			// The total is the raw sum; only average and percentile go through roundOff, while
			// min, max and total are stored unrounded.
			total.add(sum);
			// The guard tests dataValues.size(), so the average divides by the
			// number of values actually found. Rows without a value in this column are not
			// counted.
			average.add(StringUtils.roundOff(dataValues.size()>0?sum/(double)dataValues.size() : 0.0));
			// A column with no values at all gets 0.0 for min, max and percentile.
			mini.add(dataValues.isEmpty() ? 0.0 : dataValues.get(0));
			maxi.add(dataValues.isEmpty() ? 0.0 : dataValues.get(dataValues.size()-1));
            percentile.add(dataValues.isEmpty() ? 0.0 : StringUtils.roundOff(dataValues.get(ind)));
			// The sum is reset because it is declared outside the column loop and would otherwise
			// carry into the next column.
			sum = 0;
		}
		JSONObject result = new JSONObject();
		result.put("chart_data",(Object)chart);
		result.put("min", (Object)mini);
		result.put("average", (Object)average);
		result.put("percentile_95", (Object)percentile);
		result.put("max", (Object)maxi);
		result.put("total", (Object)total);
		return result;
	}

	/**
	 * Maps each trace to a 23-slot array for an error or exception transaction table. Slot 0 is
	 * collection time, 1 is instance id, 2 is trace id, 3 is their "_" join, 4 and 5 are
	 * durations, and 8 is an exception count. All other slots stay null.
	 */
	public static List<Object> processAllTracesErrTxnTrace(JSONArray traceJsonList, String excName) {
		Iterator traceIterator = traceJsonList.iterator();
		List<Object> traceDetailsList = new ArrayList<> ();
		while(traceIterator.hasNext()){
			JSONObject eachTrace = (JSONObject) traceIterator.next();
			Object[] array = new Object[23];
			array[0] =   StringUtils.getAsLong(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue()));
			array[2] = eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue());
			array[1] = StringUtils.getAsLong(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()));
			// The id format matches slot 2 of processTracesList, instance_trace_time, but it is
			// stored here in slot 3.
			array[3] = array[1]+"_"+array[2]+"_"+array[0];
			array[4] = eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DURATION.getValue());
			array[5] = eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TXN_DURATION.getValue());
			// The per-exception lookup runs only when both the exception-count map and excName are
			// present; otherwise slot 8 takes the trace's total exception count.
			if(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION_VS_COUNT.getValue()) != null && !StringUtils.isEmptyString(excName)){
				JSONArray arr = (JSONArray) eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION_VS_COUNT.getValue());
				for(Object obj : arr) {
					JSONObject inObj = (JSONObject) obj;
					// When several entries share the key the last one wins, and when none match,
					// slot 8 stays null.
					if(excName.equals(inObj.get("key"))) {
						array[8] = inObj.get("value");
					}
				}
			}
			else {
				array[8] = eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION_COUNT.getValue());
			}
			traceDetailsList.add(array);
		}
		return traceDetailsList;
	}

	/**
	 * Builds a response-time chart with one column per component type and a final "Overall
	 * Response Time" column. The two arrays are paired by position, and overAllTraceList must be
	 * at least as long as traceJsonList.
	 */
	public static JSONObject processAllTracesRespTimeGraph(JSONArray traceJsonList, JSONArray overAllTraceList) {
		JSONObject result = new JSONObject();
		if(traceJsonList == null || overAllTraceList == null) {
			return result;
		}
		SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
		List<String> comp = new ArrayList<>();
		List<Object> avgrt = new ArrayList<>();
		List<Object> chart = new ArrayList<>();
		int ind = 0;
		for(Object eachTraceData : traceJsonList) {
			double avgResp = 0.0 ;
			long totalCnt = 0L;
			// Each bucket's overall row supplies the total request count and the average duration
			// for this index.
			JSONObject overAllTrace = (JSONObject) overAllTraceList.get(ind);
			totalCnt = StringUtils.getAsLong(overAllTrace.get("count"));
			String overAllCollectionTime = local.format(StringUtils.getAsLong(overAllTrace.get("timehisto_raw")));
			// Only the first entry of the overall "Value(s)" array is read for the average
			// duration.
			if(overAllTrace.containsKey("Value(s)") && ((JSONArray) overAllTrace.get("Value(s)")).size() > 0) {
				JSONArray arr = (JSONArray) overAllTrace.get("Value(s)");
				JSONObject overAllData = (JSONObject) arr.get(0);
				avgResp = StringUtils.getAsDouble(overAllData.get("avg(dur)"),0.0);
			}
			JSONObject eachTrace = (JSONObject) eachTraceData;
			String collectionTime = local.format(StringUtils.getAsLong(eachTrace.get("timehisto_raw")));
			// A bucket without "Value(s)" adds neither a chart row nor an avgrt entry, so
			// avgrt.get(i) stays aligned with chart row i.
			if(eachTrace.containsKey("Value(s)") ) {
				JSONArray arr = (JSONArray) eachTrace.get("Value(s)");
			    // Ten pre-zeroed cells allow column 0 plus up to nine component types; a tenth
			    // type would index past the row and throw.
			    List<Object> resultValue = new ArrayList<>(Collections.nCopies(10, 0));
			    resultValue.set(0, collectionTime);
			    for (Object eachCompData: arr) {
			    	JSONObject eachCompTrace = (JSONObject) eachCompData;
				    // Component types accumulate across buckets, so a type first seen late keeps 0
				    // in the rows built before it appeared.
				    if(!comp.contains(eachCompTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue()))) {
				    	comp.add(String.valueOf(eachCompTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue())));
				    }
				    // A component value is written only when both arrays' bucket labels agree;
				    // otherwise the row keeps its zeros.
				    if(collectionTime.equals(overAllCollectionTime)){
				    	// Each component's exclusive time is spread over all requests in the
				    	// bucket. For example, sum(excl) 500 with an overall count of 10 gives
				    	// 50.0, and a zero count gives 0.0.
				    	double avgResponseTime = totalCnt == 0 ? 0.0 : StringUtils.getAsDouble(eachCompTrace.get("sum(excl)"),0.0)/totalCnt;
					    resultValue.set(comp.indexOf(eachCompTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue()))+1, avgResponseTime);
				    }
			    }
			    avgrt.add(avgResp);
				chart.add(resultValue);
			}
			ind++;
		}
		// Every row is cut to the final component count plus the time label, and the overall
		// average is then appended. This makes the last column line up with the legend added after
		// the loop.
		for(int i=0;i<chart.size();i++) {
			List<Object> obj = (List<Object>) chart.get(i);
			obj = obj.subList(0, comp.size()+1);
			obj.add(avgrt.get(i));
			chart.set(i, obj);
		}
		// The overall legend is appended only after the rows are trimmed, so comp.size()+1 above
		// does not include it.
		comp.add("Overall Response Time");
		if(chart.size() == 0) {
		return result;
		}
		JSONObject obj = new JSONObject();
		obj.put(GraphInterface.GraphType.RESPONSETIME.getLegendName().toLowerCase()+"graph",processRespData(comp, chart));
		result.put("0", obj);
		result.put("legends", comp);
		result.put("units", Arrays.asList(GraphInterface.GraphType.RESPONSETIME.getUnits()));
		return result;
	}

	/**
	 * Charts a request rate per bucket as count divided by the interval, and returns an empty
	 * object for a null array.
	 */
	public static JSONObject processAllTracesRespThroughputJson(JSONArray traceJsonList, int rInterval) {
		JSONObject result = new JSONObject();
		if(traceJsonList == null) {
		return result;
		}
		SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
		List<Object> chart = new ArrayList<>();
		for( Object eachData:traceJsonList) {
			JSONObject eachTrace = (JSONObject) eachData;
			String collectionTime = local.format(StringUtils.getAsLong(eachTrace.get("timehisto_raw")));
			List<Object> resultValue = new ArrayList<> ();
			resultValue.add(collectionTime);
			// For example, a count of 120 over an interval of 60 gives 2.0 after roundOff.
			resultValue.add(StringUtils.roundOff(StringUtils.getAsDouble(eachTrace.get("count"),0.0)/rInterval));
			chart.add(resultValue);
		}
		if(chart.size() == 0) {
		return result;
		}
		JSONObject obj = new JSONObject();
		List<String> dataList = Arrays.asList(GraphInterface.GraphType.DBTHROUGHPUT.getLegendName());
		obj.put(GraphInterface.GraphType.DBTHROUGHPUT.getLegendName().toLowerCase()+"graph",processRespData(dataList,chart));
		result.put("0", obj);
		result.put("legends", dataList);
		result.put("units", Arrays.asList(GraphInterface.GraphType.DBTHROUGHPUT.getUnits()));
		return result;
	}

	/**
	 * Charts bytes in and bytes out per interval as two columns. Unlike the throughput method
	 * above, it reads traceJsonList without a null check.
	 */
	public static JSONObject processAllTracesDataThroughputJson(JSONArray traceJsonList, int rInterval) {
		SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
		JSONObject result = new JSONObject();
		List<Object> chart = new ArrayList<>();
		for( Object eachData:traceJsonList) {
			JSONObject eachTrace = (JSONObject) eachData;
			String collectionTime = local.format(StringUtils.getAsLong(eachTrace.get("timehisto_raw")));
			List<Object> resultValue = new ArrayList<> ();
			resultValue.add(collectionTime);
			// Columns 1 and 2 follow the legend order, Bytes In then Bytes Out, and each is a
			// rounded sum divided by the interval.
			resultValue.add(StringUtils.roundOff(StringUtils.getAsDouble(eachTrace.get("sum(bin)"),0.0)/rInterval));
			resultValue.add(StringUtils.roundOff(StringUtils.getAsDouble(eachTrace.get("sum(bout)"),0.0)/rInterval));
			chart.add(resultValue);
		}
		if(chart.size() == 0) {
			return result;
		}
		JSONObject obj = new JSONObject();
		List<String> legends = new ArrayList<>();
		legends.add("Bytes In");
		legends.add("Bytes Out");
		obj.put(GraphInterface.GraphType.DATATHROUGHPUT.getLegendName().toLowerCase()+"graph",processRespData(legends,chart));
		result.put("0", obj);
		result.put("legends",legends);
		result.put("units", Arrays.asList(GraphInterface.GraphType.DATATHROUGHPUT.getUnits()));
        return result;
	}


	/**
	 * Maps each trace to a flat object for a database trace table, with URL, origin name, a
	 * composite trace id and the transaction duration.
	 */
	public static JSONArray processDBTracesList(JSONArray traceList) throws Exception{
		Iterator traceIterator = traceList.iterator();
		JSONArray result = new JSONArray();
		while (traceIterator.hasNext()) {
			JSONObject eachTrace = (JSONObject) traceIterator.next();
			JSONObject obj = new JSONObject();
			obj.put("transaction_name", eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue()));
			obj.put("transaction_id", eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue()));
			// The trace_info id has the same instance_trace_time shape as in the other list
			// methods. Here the instance and time default to 0 when missing.
			obj.put("trace_info", StringUtils.getAsLong(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()),0L)+"_"+ eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue()) +"_"+  StringUtils.getAsLong(eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue()),0L));
			obj.put("response_time",eachTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TXN_DURATION.getValue()));
			result.add(obj);
		}
		return result;
	}

	/**
	 * Maps exception applog entries to table objects, reading the applog key set and not the trace
	 * key set used elsewhere.
	 */
	public static JSONArray processExceptionTraceList(JSONArray traceList, String name) throws Exception {
		JSONArray result = new JSONArray();
		Iterator traceIterator = traceList.iterator();
		while (traceIterator.hasNext()) {
			JSONObject excepObj = (JSONObject) traceIterator.next();
			JSONObject obj = new JSONObject();
			obj.put("transaction_name",
					String.valueOf(excepObj.get(APMInsightConstants.APM_APPLOG_KEYS.transactionname.name())).split("//")[1]);
			obj.put("exception_count", excepObj.get(APMInsightConstants.APM_APPLOG_KEYS.exceptioncount.name()));
			obj.put("collection_time", excepObj.get(APMInsightConstants.APM_APPLOG_KEYS.collectiontime.name()));
			obj.put("instance_id", StringUtils.getAsLong(excepObj.get(APMInsightConstants.APM_APPLOG_KEYS.instanceid.name()),0L));
			// Unlike the instance id, the collection time is joined as stored, without conversion
			// to long.
			obj.put("trace_info", StringUtils.getAsLong(excepObj.get(APMInsightConstants.APM_APPLOG_KEYS.instanceid.name()),0L) + "_" +excepObj.get(APMInsightConstants.APM_APPLOG_KEYS.traceid.name())+"_"+excepObj.get(APMInsightConstants.APM_APPLOG_KEYS.collectiontime.name()));
			result.add(obj);
		}
		return result;
	}

	/**
	 * Maps error trace entries to table objects with the same output keys as the exception list.
	 * The "exception_count" value comes from the error-count field.
	 */
	public static JSONArray processErrorTraceList(JSONArray traceList, String name) throws Exception {
		JSONArray result = new JSONArray();
		Iterator traceIterator = traceList.iterator();
		while (traceIterator.hasNext()) {
			JSONObject excepObj = (JSONObject) traceIterator.next();
			JSONObject obj = new JSONObject();
			obj.put("transaction_name",
					String.valueOf(excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue())).split("//")[1]);
			obj.put("response_time",excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TXN_DURATION.getValue()));
			obj.put("collection_time",excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue()));
			obj.put("exception_count", excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ERROR_COUNT.getValue()));
			obj.put("instance_id", StringUtils.getAsLong(excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()),0L));
			obj.put("trace_info", StringUtils.getAsLong(excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()),0L) + "_" +excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue())+"_"+excepObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue()));
			result.add(obj);
		}
		return result;
	}

	/**
	 * Charts the average duration of select, insert, update and delete statements per bucket, with
	 * one column for each operation.
	 */
	public static JSONObject processDBRespJson(JSONArray traceJsonList) {
		SimpleDateFormat local  = I18NHandlerApi.getISOFormatter();
		// The list serves both as the filter for function names and as the legends, so its order
		// is the column order 1 to 4.
		List<String> operations= Arrays.asList("select","insert","update","delete");
		List<Object> chart = new ArrayList <> ();
		Iterator overAllIterator = traceJsonList.iterator();
		while (overAllIterator.hasNext()) {
			JSONObject overAllTrace = (JSONObject) overAllIterator.next();
			JSONArray traceArr =  (JSONArray) overAllTrace.get("Value(s)");
			// Buckets with a missing or empty "Value(s)" add no row.
			if(traceArr != null && traceArr.size()>0) {
				HashMap<String,Double> value = new HashMap <> ();
				List<Object> resultValue = new ArrayList <> (Collections.nCopies(5, 0.0));
				resultValue.set(0, local.format(StringUtils.getAsLong(overAllTrace.get("timehisto_raw"))));
				Iterator  traceIterator = traceArr.iterator();
				while (traceIterator.hasNext()) {
					JSONObject dataObj = (JSONObject) traceIterator.next();
					// Names are trimmed and matched case-insensitively against the list, but they
					// are stored in the map with their original spelling.
					String name = String.valueOf(dataObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.FUNCTION_NAME.getValue())).trim();
					if(operations.contains(name.toLowerCase())) {
						double avgrt = StringUtils.getAsDouble(dataObj.get("avg(dur)"),0.0);
						if(value.containsKey(name)) {
							// Entries with the same name in one bucket are added together, so two
							// SELECT entries with averages of 10 and 15 give 25.
							value.put(name,value.get(name)+avgrt);
						}
						else {
							value.put(name,avgrt);
						}
					}
				}
				// Only map keys spelled SELECT, INSERT, UPDATE or DELETE fill columns 1 to 4; all
				// other cells keep 0.0.
				for(Map.Entry<String, Double> entry : value.entrySet() ) {
					if(entry.getKey().equals("SELECT")){
						resultValue.set(1, entry.getValue());
					}
					else if (entry.getKey().equals("INSERT")) {
						resultValue.set(2, entry.getValue());
					}
					else if (entry.getKey().equals("UPDATE")) {
						resultValue.set(3, entry.getValue());
					}
					else if (entry.getKey().equals("DELETE")) {
						resultValue.set(4, entry.getValue());
						
					}
				}
				chart.add(resultValue);
			}
		}
		JSONObject result = new JSONObject();
		if(chart.size() == 0) {
			return result;
		}
		JSONObject obj = new JSONObject();
		obj.put(GraphInterface.GraphType.RESPONSETIME.getLegendName().toLowerCase()+"graph",processRespData(operations, chart));
		result.put("0", obj);
		result.put("legends",operations);
		result.put("units",Arrays.asList(GraphInterface.GraphType.RESPONSETIME.getUnits()));
		return result;
	}

	/**
	 * Charts select, insert, update and delete calls per interval in each bucket, with the same
	 * column layout as processDBRespJson.
	 */
	public static JSONObject processDBThroughputJson(JSONArray traceJsonList, int rInterval) {
		SimpleDateFormat local  = I18NHandlerApi.getISOFormatter();
		List<String> operations= Arrays.asList("select","insert","update","delete");
		List<Object> chart = new ArrayList <> ();
		Iterator overAllIterator = traceJsonList.iterator();
		while (overAllIterator.hasNext()) {
			JSONObject overAllTrace = (JSONObject) overAllIterator.next();
			JSONArray values =  (JSONArray) overAllTrace.get("Value(s)");
			if(values != null && values.size()>0) {
				HashMap<String,Long> value = new HashMap <> ();
				List<Object> resultValue = new ArrayList <> (Collections.nCopies(5, 0.0));
				resultValue.set(0, local.format(StringUtils.getAsLong(overAllTrace.get("timehisto_raw"))));
				Iterator  traceIterator = values.iterator();
				while (traceIterator.hasNext()) {
					JSONObject operationObj =(JSONObject) traceIterator.next();
					String name = String.valueOf(operationObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.FUNCTION_NAME.getValue())).trim();
					if(operations.contains(name.toLowerCase())) {
						// Counts are summed per operation name in a long map, in the same way
						// processDBRespJson sums durations.
						long count = StringUtils.getAsLong(operationObj.get("count"));
						if(value.containsKey(name))
							value.put(name,value.get(name)+count);
						else {
							value.put(name,count);
						}
					}
				}
				for(Map.Entry<String, Long> entry : value.entrySet() ) {
					if(entry.getKey().equals("SELECT")){
						// Long divided by int is integer division, so 90 calls over an interval of
						// 60 give 1, and 30 give 0.
						resultValue.set(1, entry.getValue()/rInterval);
					}
					else if (entry.getKey().equals("INSERT")) {
						resultValue.set(2, entry.getValue()/rInterval);
					}
					else if (entry.getKey().equals("UPDATE")) {
						resultValue.set(3, entry.getValue()/rInterval);
					}
					else if (entry.getKey().equals("DELETE")) {
						resultValue.set(4, entry.getValue()/rInterval);
					}
				}
				chart.add(resultValue);
			}
		}
		JSONObject result = new JSONObject();
		if(chart.size() == 0) {
			return result;
		}
		JSONObject obj = new JSONObject();
		obj.put(GraphInterface.GraphType.DBTHROUGHPUT.getLegendName().toLowerCase()+"graph",processRespData(operations, chart));
		result.put("0", obj);
		result.put("legends",operations);
		result.put("units", Arrays.asList(GraphInterface.GraphType.DBTHROUGHPUT.getUnits()));
	    return result;
	}

	/**
	 * Charts a single series whose meaning depends on field: an empty field means throughput,
	 * "count" means request count, and any other field is read as a response-time value. The field
	 * must be non-null, because equals is called on it.
	 */
	public static JSONObject processAllTracesDataJson(JSONArray traceJsonList, long rInterval, String field) {
		SimpleDateFormat local  = I18NHandlerApi.getISOFormatter();
		JSONObject result = new JSONObject();
		String topic = field.equals("") ? GraphInterface.GraphType.TXNTHROUGHPUT.getLegendName() : field.equals("count")? GraphInterface.GraphType.REQUESTCOUNT.getLegendName() : GraphInterface.GraphType.RESPONSETIME.getLegendName();
		List<Object> chart = new ArrayList<>();
		for(Object eachData:traceJsonList) {
			JSONObject eachTrace = (JSONObject) eachData;
			List<Object> compValue = new ArrayList<>(Collections.nCopies(2, 0.0));
			compValue.set(0, local.format(StringUtils.getAsLong(eachTrace.get("timehisto_raw"))));
			if(topic.equals(GraphInterface.GraphType.TXNTHROUGHPUT.getLegendName())) {
				// Throughput is count over the interval without rounding; for example, 300 over 60
				// gives 5.0.
				compValue.set(1, StringUtils.getAsDouble(eachTrace.get("count"))/rInterval);
			}
			else if(field.equals("avg(excl)") && eachTrace.get("sum(excl)") != null && StringUtils.getAsLong(eachTrace.get("count"))>0) {
				compValue.set(1,StringUtils.getAsDouble(eachTrace.get("sum(excl)"),0.0)/StringUtils.getAsLong(eachTrace.get("count")));
			}
			else {
				compValue.set(1, StringUtils.getAsDouble(eachTrace.get(field)));
			}
			chart.add(compValue);
		}
		if(chart.size()==0) {
			return result;
		}
		JSONObject obj = new JSONObject();
		List<String> legends = new ArrayList<>();
		legends.add(topic);
		// The graph key comes from the topic's lowercased legend name, except for request count,
		// which uses the fixed key "requestcountgraph".
		if(topic.equals(GraphInterface.GraphType.TXNTHROUGHPUT.getLegendName())) {
			obj.put(topic.toLowerCase()+"graph", processRespData(legends, chart));
			result.put("units", Arrays.asList(GraphInterface.GraphType.TXNTHROUGHPUT.getUnits()));
		}
		else if (topic.equals(GraphInterface.GraphType.RESPONSETIME.getLegendName())) {
			obj.put(topic.toLowerCase()+"graph", processRespData(legends, chart));
			result.put("units", Arrays.asList(GraphInterface.GraphType.RESPONSETIME.getUnits()));
		}
		else {
			obj.put("requestcountgraph", processRespData(legends, chart));
			result.put("units", Arrays.asList(GraphInterface.GraphType.REQUESTCOUNT.getUnits()));
		}
		result.put("0", obj);
		result.put("legends",legends);
		return result;
	}

	/**
	 * Returns a table whose first element is a header row and whose later elements are value rows
	 * in the same column order.
	 */
	public static JSONArray getDBRawListResult(JSONArray dbRawList) {
		JSONArray result = new JSONArray();
		result.add(Arrays.asList("collection_time","avgrt","totalcount","totalerrorcount"));
		Iterator dbRawListItr=  dbRawList.iterator();
		while(dbRawListItr.hasNext()) {
			List<Object> list = new ArrayList<> ();
			JSONObject dataObj = (JSONObject) dbRawListItr.next();
			// The collection time is read with toString, so an entry without it throws
			// NullPointerException.
			list.add(dataObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue()).toString());
			list.add(StringUtils.getAsDouble(dataObj.get("avg(dur)"),0.0));
			list.add(StringUtils.getAsLong(dataObj.get("count")));
			list.add(StringUtils.getAsDouble(dataObj.get("sum(err_cnt)"),0.0));
			result.add(list);
		}
		return result;
	}
	/**
	 * Merges per-bucket request rates into the caller's map, keyed by bucket time. compareData is
	 * the column to fill, 1 or 2, in rows shaped [label, first series, second series]. Calling it
	 * once for each column fills the same rows.
	 */
	public static void processAllTracesRespThroughputData(JSONArray traceJsonList, int rInterval, HashMap<Long, Object> hash, long today, int compareData) throws Exception {
		SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
		for(Object eachData : traceJsonList) {
			JSONObject eachTrace = (JSONObject) eachData;
			Long time = StringUtils.getAsLong(eachTrace.get("timehisto_raw"));
			String collectionTime = local.format(time);
			// For compareData 2 the time is moved onto the day given by today, keeping its offset
			// into its own day. A bucket one hour after its midnight becomes today + 3,600,000.
			// Keys match current-day keys only when today is that day's start in the system zone.
			if(compareData == 2) {
			long dayDiff  = time - getStartOfDayMillis(time);
			collectionTime = local.format(today + dayDiff);
			time = today + dayDiff;
			}
			// Buckets with zero count are skipped. An existing row keeps the label of whichever
			// call created it, and only the chosen column is overwritten.
			if(StringUtils.getAsLong(eachTrace.get("count"))>0 && hash.containsKey(time)) {
				((ArrayList<Object>) hash.get(time)).set(compareData, StringUtils.getAsLong(eachTrace.get("count"))/rInterval);
			}
			else if (StringUtils.getAsLong(eachTrace.get("count")) > 0) {
				// A new row starts with 0.0 in both data columns, so a time present in only one
				// series shows 0.0 in the other.
				List<Object> resultValue = new ArrayList<> (Collections.nCopies(3, 0.0));
				resultValue.set(0, collectionTime);
				// Count over the interval is long-by-int division and truncates, so 90 requests
				// over 60 give 1.
				resultValue.set(compareData, StringUtils.getAsLong(eachTrace.get("count"))/rInterval);
				hash.put(time, resultValue);
			}
		}
	}

	/**
	 * Merges per-bucket error percentages into the caller's map, using the same row shape, column
	 * choice and day shift as processAllTracesRespThroughputData. The error and overall arrays are
	 * paired by position.
	 */
	public static void processAllTracesRespErrorRateData(JSONArray overAllCnt, JSONArray errorCnt, HashMap<Long,Object> hash, long today, int compareData) throws Exception {
		SimpleDateFormat local  = I18NHandlerApi.getISOFormatter();
		int index = 0;
		Iterator errCntIterator = errorCnt.iterator();
		while(errCntIterator.hasNext()) {
			JSONObject jsonObj = (JSONObject) errCntIterator.next();
			long count = StringUtils.getAsLong(jsonObj.get("count"));
			// overAllCnt must have at least as many buckets as errorCnt, otherwise get throws
			// IndexOutOfBoundsException.
			JSONObject overAllObj = (JSONObject) overAllCnt.get(index);
			// Buckets where either count is zero are skipped, which also keeps the division below
			// from dividing by zero.
			if(count != 0 && StringUtils.getAsLong(overAllObj.get("count"))!= 0) {
			Long time = StringUtils.getAsLong(jsonObj.get("timehisto_raw"));
			String collectionTime = local.format(time);
			if(compareData == 2) {
				long dayDiff  = time - getStartOfDayMillis(time);
				collectionTime = local.format(today + dayDiff);
				time = today + dayDiff;
			}
			if(hash.containsKey(time)) {
				((ArrayList<Object>) hash.get(time)).set(compareData, count*100L/StringUtils.getAsLong(overAllObj.get("count")));
			}
			else {
				List<Object> resultValue = new ArrayList<> (Collections.nCopies(3, 0.0));
				resultValue.set(0,collectionTime );
				// The percentage uses integer arithmetic, so 3 errors out of 40 give 300 / 40 = 7.
				resultValue.set(compareData, count*100L/StringUtils.getAsLong(overAllObj.get("count")));
				hash.put(time, resultValue);
			}
			// The index advances in both branches, so skipped buckets do not shift the pairing.
			index++;
			 }
			else {
				index++;
			}
		}
	}

	/**
	 * Merges per-bucket Apdex scores into the caller's map, using the same row shape, column
	 * choice and day shift as the throughput and error-rate methods.
	 */
	public static void processAllTracesApdex(JSONArray apdexArrayData, HashMap<Long, Object> hash, long today, int compareData) throws Exception {
		SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
		Iterator apdexArrIterator = apdexArrayData.iterator();
		while(apdexArrIterator.hasNext()) {
			JSONObject apdexData = (JSONObject) apdexArrIterator.next();
			if(apdexData.containsKey("Value(s)")) {
				JSONArray apdexValues = (JSONArray) apdexData.get("Value(s)");
				// A bucket is used only when it holds exactly three entries, read in the order
				// satisfied, tolerated, frustrated; other buckets are ignored.
				if(apdexValues!= null && apdexValues.size() == 3) {
					double satisfiedCount = StringUtils.getAsDouble(((JSONObject) apdexValues.get(0)).get("count"));
					double toleratedCount = StringUtils.getAsDouble(((JSONObject) apdexValues.get(1)).get("count"));
					double frustratedCount = StringUtils.getAsDouble(((JSONObject) apdexValues.get(2)).get("count")); 
					Long time = StringUtils.getAsLong(apdexData.get("timehisto_raw"));
					String collectionTime = local.format(time);
					double totalCount = (double)(satisfiedCount + toleratedCount + frustratedCount);
					// Tolerated requests count half. For example, 6, 2 and 2 give (6 + 1) / 10 =
					// 0.7, and a bucket with no requests scores 0.
					double apdexScore = totalCount > 0 ? (double)(satisfiedCount + (toleratedCount * 0.5)) / totalCount : 0;
					if(compareData == 2) {
						long dayDiff  = time - getStartOfDayMillis(time);
						collectionTime = local.format(today + dayDiff);
						time = today + dayDiff;
					}
					if(hash.containsKey(time)) {
						((ArrayList<Object>) hash.get(time)).set(compareData, StringUtils.roundOff(apdexScore));
					}
					else {
						List<Object> resultValue = new ArrayList<> (Collections.nCopies(3, 0.0));
						resultValue.set(0, collectionTime);
						resultValue.set(compareData, StringUtils.roundOff(apdexScore));
						hash.put(time, resultValue);
					}
				}
			}
		}
	}

	/**
	 * Returns the epoch milliseconds of midnight starting the day that contains time, in the JVM's
	 * default zone. The result therefore depends on the server's zone setting.
	 */
	public static Long getStartOfDayMillis(Long time) {
		Instant instant = Instant.ofEpochMilli(time);
        LocalDate localDate = instant.atZone(ZoneId.systemDefault()).toLocalDate();
        // atStartOfDay asks the zone rules for the first valid instant of the date, so days that
        // do not begin at 00:00 still get a real instant.
        return localDate.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
	}

	/**
	 * Charts external calls per bucket with one column per host, or host:port, for at most five
	 * endpoints. The value in each cell depends on typeOfGraph.
	 */
	public static JSONObject processExtCompRespGraph(JSONArray traceJsonList, String typeOfGraph, long interval) {
		SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
		JSONObject result = new JSONObject();
		List<String> comp  = new ArrayList <> ();
		List<Object> chart = new ArrayList <> ();
		int maxLength = 0;
		Iterator traceItr =  traceJsonList.iterator();
		while(traceItr.hasNext()) {
			JSONObject eachTrace = (JSONObject) traceItr.next();
			if(eachTrace.containsKey("Value(s)") && ((JSONArray) eachTrace.get("Value(s)")).size() >0  ) {
				JSONArray arr =  (JSONArray) eachTrace.get("Value(s)");
				// The initial row width is one more than the host count, capped at 6, and never
				// shrinks between buckets. After any growth below, the width stays at least
				// comp.size()+1.
				maxLength = Math.max(Math.min(6 , arr.size()+1), maxLength);
				// Cells are padded with "" so that processRespData skips endpoints that had no
				// data in this bucket.
				List<Object> compValue = new ArrayList <> (Collections.nCopies(maxLength, ""));
				compValue.set(0, local.format(StringUtils.getAsLong(eachTrace.get("timehisto_raw"))));
				Iterator hostIterator = arr.iterator();
				while (hostIterator.hasNext()) {
					JSONObject jsonObj = (JSONObject) hostIterator.next();
					String hostName = String.valueOf(jsonObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PEER_HOST.getValue()));
					if(jsonObj.containsKey("Value(s)") && ((JSONArray) jsonObj.get("Value(s)")).size()>0) {
						JSONArray portArr = (JSONArray) jsonObj.get("Value(s)");
						Iterator portIterator = portArr.iterator();
						while(portIterator.hasNext()) {
							JSONObject eachCompTrace = (JSONObject) portIterator.next();
							String port = String.valueOf(eachCompTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PEER_PORT.getValue()));
							// Port 0 is dropped from the label, and any other port becomes
							// ":port". A non-numeric port, including the text "null", makes
							// parseInt throw NumberFormatException.
							port = Integer.parseInt(port) == 0 ? "" : ":"+port;
							String hostPort = hostName+port;
							if(!comp.contains(hostPort)) {
						    	if(comp.size() == 5) { //There should be only 5 external components per graph
						    	// This break leaves only the current host's port loop, and the
						    	// next host of the same bucket is still read.
						    	break;
						    	}
						    	comp.add(hostPort);
						    	// When the endpoint count reaches the row width, enough cells are
						    	// appended for the new endpoint's column. For example, width 2
						    	// with a second endpoint grows to 3.
						    	if(maxLength <= comp.size()) {
						    		compValue.addAll(Collections.nCopies(comp.size()-maxLength+1, ""));
						    		maxLength = compValue.size();
						    	}
						    }
							int index = comp.indexOf(hostPort)+1;
							switch(typeOfGraph) {
							case "average" : 
								// The average is exclusive time per call; a zero count makes this
								// a division by zero in double arithmetic rather than an
								// exception.
								compValue.set(index,StringUtils.getAsDouble(eachCompTrace.get("sum(excl)"),0.0)/StringUtils.getAsLong(eachCompTrace.get("count")));
								break;
							case "throughput" :
								// Throughput is the call count divided by the interval, without
								// rounding.
								compValue.set(index, StringUtils.getAsDouble(eachCompTrace.get("count"),0.0)/interval);
								break;
							case "count" : 
								compValue.set(index, StringUtils.getAsDouble(eachCompTrace.get("count"),0.0)); 
								break;
							case "fcount":
								compValue.set(index, StringUtils.getAsDouble(eachCompTrace.get("count"),0.0));
								break;
							default : 
								compValue.set(index, StringUtils.getAsDouble(eachCompTrace.get("sum(excl)"),0.0)); 
								break;
							}
						}
						// This runs once per host that has ports; the row object is added only
						// once per bucket.
						if(chart.isEmpty() || chart.get(chart.size()-1) != compValue) {
							chart.add(compValue);
						}
					}
				}
			}
		}
		if(chart.size()==0) {
			return result;
		}
		JSONObject obj = new JSONObject();
		// typeOfGraph selects the graph key and units. Values other than "count", "fcount" and
		// "throughput" fall back to the response-time key.
		switch(typeOfGraph) {
			case "count" : 
				obj.put("requestcountgraph", processRespData(comp, chart));
				result.put("units",Arrays.asList(GraphInterface.GraphType.REQUESTCOUNT.getUnits()));
				break;
			case "fcount" :
				obj.put("failedcountgraph", processRespData(comp, chart));
				result.put("units",Arrays.asList(GraphInterface.GraphType.FAILEDCOUNT.getUnits()));
				break;
			case "throughput" :
				obj.put(GraphInterface.GraphType.TXNTHROUGHPUT.getLegendName().toLowerCase()+"graph", processRespData(comp, chart));
				result.put("units", Arrays.asList(GraphInterface.GraphType.TXNTHROUGHPUT.getUnits()));
				break;
			default :
				obj.put(GraphInterface.GraphType.RESPONSETIME.getLegendName().toLowerCase()+"graph", processRespData(comp, chart));
				result.put("units",Arrays.asList(GraphInterface.GraphType.RESPONSETIME.getUnits()));
				break;
		}
		result.put("0", obj);
		result.put("legends", comp);
		return result;
	}

	/**
	 * Charts one value per component type per bucket, for at most five types. With metrics
	 * containing "average" the value of the condition key is divided by count; otherwise it is
	 * copied as is.
	 */
	public static JSONObject processExtCompResponseTimeJson(JSONArray traceJsonList, String condition, String metrics) {
		SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
		JSONObject result = new JSONObject();
		List<String> comp = new ArrayList<>();
		List<Object> chart = new ArrayList<>();
		int maxLength =0;
		Iterator traceItr = traceJsonList.iterator();
		while (traceItr.hasNext()) {
			JSONObject eachTrace = (JSONObject) traceItr.next();
			if(eachTrace.containsKey("Value(s)") && ((JSONArray) eachTrace.get("Value(s)")).size() > 0) {
			JSONArray arr  = (JSONArray) eachTrace.get("Value(s)");
			maxLength = Math.max(Math.min(6 , arr.size()+1), maxLength);
		    // Padding here is 0, not "", so a component absent from a bucket counts as a zero
		    // value in processRespData's statistics.
		    List<Object> resultValue = new ArrayList<>(Collections.nCopies(maxLength, 0));
		    resultValue.set(0, local.format(StringUtils.getAsLong(eachTrace.get("timehisto_raw"))));
		    Iterator compIterator = arr.iterator();
			while(compIterator.hasNext()) {
			    JSONObject eachCompTrace = (JSONObject) compIterator.next();
			    if(!comp.contains(eachCompTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue()))) {
			    	if(comp.size() == 5) { //There should be only 5 components per graph
			    	// This break ends the component loop for the whole bucket, so entries after a
			    	// sixth new type are not read.
			    	break;
			    	}
			    	comp.add(String.valueOf(eachCompTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue())));
			    	if(maxLength <= comp.size()) {
			    	  resultValue.addAll(Collections.nCopies(comp.size()-maxLength+1, 0));
			    	  maxLength =resultValue.size();
			    	}
			    }
			    if(metrics.contains("average")) {
			    	resultValue.set(comp.indexOf(eachCompTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue()))+1, (StringUtils.getAsDouble(eachCompTrace.get(condition),0.0)/StringUtils.getAsLong(eachCompTrace.get("count"))));
			    }
			    else {
			    	// The raw value is copied without conversion, so processRespData turns it into
			    	// a double only when it computes the statistics.
			    	resultValue.set(comp.indexOf(eachCompTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue()))+1, eachCompTrace.get(condition));
			    }
		    }
			chart.add(resultValue);
		   }
		}
		if(chart.size() == 0) {
			return result;
		}
		JSONObject obj = new JSONObject();
		obj.put(GraphInterface.GraphType.RESPONSETIME.getLegendName().toLowerCase()+"graph",processRespData(comp, chart));
		result.put("0", obj);
		result.put("legends", comp);
		result.put("units",Arrays.asList(GraphInterface.GraphType.RESPONSETIME.getUnits()));
		return result;
	}

    /**
     * Charts calls per component type per bucket, for at most five types. A condition of "count"
     * gives raw counts, and any other condition gives rounded counts per interval.
     */
    public static JSONObject processAllExtCompThroughputJson(JSONArray traceJsonList, long rInterval, String condition) {
    	SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
    	JSONObject result = new JSONObject();
    	List<String> comp = new ArrayList<>();
    	List<Object> chart = new ArrayList<>();
    	int maxLength = 0;
    	for(Object eachData:traceJsonList) {
    		JSONObject eachTrace = (JSONObject) eachData;
    		if(eachTrace.containsKey("Value(s)") && ((JSONArray) eachTrace.get("Value(s)")).size() > 0) {
    		JSONArray arr = (JSONArray) eachTrace.get("Value(s)");
    		maxLength = Math.max(Math.min(6 , arr.size()+1), maxLength);
    		List<Object> resultValue = new ArrayList<>(Collections.nCopies(maxLength, 0));
    		resultValue.set(0, local.format(StringUtils.getAsLong(eachTrace.get("timehisto_raw"))));
    		for(Object eachCompData:arr) {
    		  JSONObject eachCompTrace = (JSONObject) eachCompData;
    		  if(!comp.contains(eachCompTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue()))) {
    			  if(comp.size() == 5) { //There should be only 5 components per graph
    				  break;
    			  }
    			  comp.add(String.valueOf(eachCompTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue())));
    			  if(maxLength <= comp.size()) {
    				  resultValue.addAll(Collections.nCopies(comp.size()-maxLength+1, 0));
    				  maxLength = resultValue.size();
    			  }
    		  }
    		  // The condition must be non-null, because equals is called on it.
    		  if(condition.equals("count")) {
    		     resultValue.set(comp.indexOf(eachCompTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue()))+1, StringUtils.getAsDouble(eachCompTrace.get("count")));
    		  }
    		  else {
    			 resultValue.set(comp.indexOf(eachCompTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue()))+1, StringUtils.roundOff(StringUtils.getAsDouble(eachCompTrace.get("count"))/rInterval));
    		  }
    		}
    		chart.add(resultValue);
    		}
    	}
    	if(chart.size() == 0) {
    		return result;
    	}
    	JSONObject obj = new JSONObject();
    	// An empty condition uses the throughput graph key and units; any non-empty condition uses
    	// the request-count key.
    	if(StringUtils.isEmptyString(condition)) {
    		obj.put(GraphInterface.GraphType.TXNTHROUGHPUT.getLegendName().toLowerCase()+"graph",processRespData(comp, chart));
    		result.put("units", Arrays.asList(GraphInterface.GraphType.TXNTHROUGHPUT.getUnits()));
    	}
    	else {
    		obj.put("requestcountgraph",processRespData(comp, chart));
    		result.put("units",Arrays.asList(GraphInterface.GraphType.REQUESTCOUNT.getUnits()));
    	}
    	result.put("0", obj);
    	result.put("legends", comp);
    	return result;
    }

	/**
	 * Charts the raw failed-call count per component type per bucket, for at most five types, with
	 * the same 0 padding and growth as processAllExtCompThroughputJson.
	 */
	public static JSONObject processAllExtCompFailedCntJson(JSONArray traceJsonList) {
		SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
		JSONObject result = new JSONObject();
		List<String> comp = new ArrayList<>();
		List<Object> chart = new ArrayList<>();
		int maxLength=0;
		for(Object eachData:traceJsonList) {
			JSONObject eachTrace = (JSONObject) eachData;
    		if(eachTrace.containsKey("Value(s)") && ((JSONArray) eachTrace.get("Value(s)")).size() > 0) {
    		JSONArray arr = (JSONArray) eachTrace.get("Value(s)");
    		maxLength = Math.max(Math.min(6 , arr.size()+1), maxLength);
    		List<Object> resultValue = new ArrayList<>(Collections.nCopies(maxLength, 0));
    		resultValue.set(0, local.format(StringUtils.getAsLong(eachTrace.get("timehisto_raw"))));
		    for(Object eachCompData:arr) {
		    	JSONObject eachCompTrace = (JSONObject) eachCompData;
		    	if(!comp.contains(eachCompTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue()))) {
		    		if(comp.size() == 5) {
		    			break;
		    		}
		    		comp.add(String.valueOf(eachCompTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue())));
		    		if(maxLength <= comp.size()) {
		    			resultValue.addAll(Collections.nCopies(comp.size()-maxLength+1, 0));
		    			maxLength = resultValue.size();
		    		}
		    	}
		    	resultValue.set(comp.indexOf(eachCompTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue()))+1, StringUtils.getAsDouble(eachCompTrace.get("count")));
		    }
		    chart.add(resultValue);
    		}
		}
		if(chart.size() == 0) {
			return result;
		}
		JSONObject obj = new JSONObject();
		obj.put("failedcountgraph", processRespData(comp, chart));
		result.put("0", obj);
		result.put("legends", comp);
		result.put("units", Arrays.asList(GraphInterface.GraphType.FAILEDCOUNT.getUnits()));
		return result;
	}

	/**
	 * Charts the failure percentage per host:port per bucket from an error array and an overall
	 * array paired by position. The buckets, their hosts and each host's ports must all appear in
	 * the same order in both arrays.
	 */
	public static JSONObject processFailedExtCompRespGraph(Object errJsonList, JSONArray overAllList) {
		SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
		JSONObject result = new JSONObject();
		List<String> comp = new ArrayList<>();
		List<Object> chart = new ArrayList<>();
		int step = 0;
		int maxLength=0;
		for(Object eachErrData:((JSONArray)errJsonList)) {
			JSONObject eachErrTrace = (JSONObject) eachErrData;
			// The overall bucket is fetched before the error bucket is checked, so overAllList
			// must be at least as long as the error array.
			JSONObject compTrace = (JSONObject) overAllList.get(step);
			if(eachErrTrace.containsKey("Value(s)") && ((JSONArray) eachErrTrace.get("Value(s)")).size() >0  ) {
				int hostIndex = 0;
				JSONArray errHostArr = (JSONArray) eachErrTrace.get("Value(s)");
				JSONArray allHostArr = (JSONArray) compTrace.get("Value(s)");
				maxLength = Math.max(Math.min(6 , errHostArr.size()+1), maxLength);
				List<Object> compValue = new ArrayList <> (Collections.nCopies(maxLength, ""));
				compValue.set(0, local.format(StringUtils.getAsLong(eachErrTrace.get("timehisto_raw"))));
				Iterator hostIterator = errHostArr.iterator();
				while (hostIterator.hasNext()) {
					JSONObject errJsonObj = (JSONObject) hostIterator.next();
					// Hosts are paired by position, not by name, so the overall bucket needs at
					// least as many hosts as the error bucket.
					JSONObject compJsonObj = (JSONObject) allHostArr.get(hostIndex);
					hostIndex++;
					String hostName = String.valueOf(errJsonObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PEER_HOST.getValue()));
					if(errJsonObj.containsKey("Value(s)") && ((JSONArray) errJsonObj.get("Value(s)")).size()>0) {
						JSONArray errPortArr = (JSONArray) errJsonObj.get("Value(s)");
						JSONArray compPortArr = (JSONArray) compJsonObj.get("Value(s)");
						int ind =0;
						for(Object eachErrPortData:errPortArr) {
							JSONObject eachErrCompTrace = (JSONObject) eachErrPortData;
							JSONObject eachExtCompTrace = (JSONObject) compPortArr.get(ind);
							// The label always includes ":port", even for port 0, unlike
							// processExtCompRespGraph.
							String hostPort = hostName+":"+eachErrCompTrace.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PEER_PORT.getValue());
							if(!comp.contains(hostPort)) {
						    	if(comp.size() == 5) { //There should be only 5 external components per graph
						    	break;
						    	}
						    	comp.add(hostPort);
						    	if(maxLength <= comp.size()) {
						    		compValue.addAll(Collections.nCopies(comp.size()-maxLength+1, ""));
						    		maxLength = compValue.size();
						    	}
						    }
							int index = comp.indexOf(hostPort)+1;
							// The error-to-total ratio goes through roundOff before it is scaled
							// by 100, so the percentage's precision follows that helper's
							// rounding.
							compValue.set(index, 100.0*StringUtils.roundOff(StringUtils.getAsDouble(eachErrCompTrace.get("count"))/StringUtils.getAsLong(eachExtCompTrace.get("count"))));
							ind++;
						}
						// The row is added when the first host with ports finishes. Later hosts of
						// the same bucket write into the same list object, so they need no new
						// entry.
						if(chart.isEmpty() || chart.get(chart.size()-1) != compValue) {
							chart.add(compValue);
						}
					}
				}
			}
			step++;
		}
		// Drops any padding cells beyond the final component count. Rows shorter than
		// comp.size()+1 are left as they are.
		chart.forEach(list -> {
			if(list instanceof ArrayList && ((ArrayList<?>) list).size() > comp.size()+1) {
				((ArrayList<?>) list).subList(comp.size()+1,((ArrayList<?>) list).size()).clear();
			}
		});
		if(chart.size()==0) {
			return result;
		}
		JSONObject obj = new JSONObject();
		obj.put(GraphInterface.GraphType.RATE.getLegendName().toLowerCase()+"graph",processRespData(comp, chart));
		result.put("0", obj);
		result.put("legends", comp);
		result.put("units", Arrays.asList(GraphInterface.GraphType.RATE.getUnits()));
		return result;
	}

	/**
	 * Charts the failure percentage per component type per bucket. It walks the overall array and
	 * pairs the error array with it by position, for both buckets and components.
	 */
	public static JSONObject processFailedExtCompRateGraph(JSONArray errorList, JSONArray traceJsonList) {
		SimpleDateFormat local = I18NHandlerApi.getISOFormatter();
		JSONObject result = new JSONObject();
		List<String> comp  = new ArrayList <> ();
		List<Object> chart = new ArrayList <> ();
		int step =0;
		int maxLength=0;
		Iterator traceItr =  traceJsonList.iterator();
		while(traceItr.hasNext()) {
			JSONObject eachTrace = (JSONObject) traceItr.next();
			// Error buckets are matched by position, so errorList needs at least as many elements
			// as traceJsonList.
			JSONObject eachErrTrace = (JSONObject) errorList.get(step);
			if(eachTrace.containsKey("Value(s)") && ((JSONArray) eachTrace.get("Value(s)")).size() >0  ) {
				JSONArray arr =  (JSONArray) eachTrace.get("Value(s)");
				JSONArray errArr = (JSONArray) eachErrTrace.get("Value(s)");
				int ind=0;
				// The row width is based on the error entry count, because no more components than
				// that are read from this bucket.
				maxLength = Math.max(Math.min(6 , errArr.size()+1), maxLength);
				List<Object> resultValue = new ArrayList<>(Collections.nCopies(maxLength, 0));
				for(Object eachArrData:arr) {
					// Components past the last error entry are skipped, so each component read has
					// a matching error entry.
					if(ind>=errArr.size()) {
					break;	
					}
				    JSONObject jsonObj = (JSONObject) eachArrData;
				    JSONObject errJsonObj = (JSONObject) errArr.get(ind);
				    String compName = String.valueOf(jsonObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue()));
				    if(!comp.contains(compName)) {
				    	if(comp.size() == 5) {
				    		// At five known types a new type ends the bucket's loop, and the
				    		// components after it are not read.
				    		break;
				    	}
				    	comp.add(compName);
				    	if(maxLength <= comp.size()) {
				    		resultValue.addAll(Collections.nCopies(comp.size()-maxLength+1, 0));
				    		maxLength = resultValue.size() ;
				    	}
				    }
					// The label is written inside the loop, so a bucket whose loop ends at once
					// adds no row.
					resultValue.set(0, local.format(StringUtils.getAsLong(eachTrace.get("timehisto_raw"))));
					// Rounding is applied to the error count before the division, and 100 times
					// errors over the total gives the percentage. The row is added to the
					// chart once per bucket.
					resultValue.set(comp.indexOf(jsonObj.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue()))+1, 100.0*StringUtils.roundOff(StringUtils.getAsDouble(errJsonObj.get("count")))/StringUtils.getAsLong(jsonObj.get("count")));
					if(chart.isEmpty() || chart.get(chart.size()-1) != resultValue) {
						chart.add(resultValue);
					}
					ind=ind+1;
				}
			}
			step = step+1;
		}
		if(chart.size()==0) {
			return result;
		}
		JSONObject obj = new JSONObject();
		obj.put(GraphInterface.GraphType.RATE.getLegendName().toLowerCase()+"graph", processRespData(comp, chart));
		result.put("0", obj);
		result.put("legends", comp);
		result.put("units",Arrays.asList(GraphInterface.GraphType.RATE.getUnits()));
		return result;
	}

	/**
	 * Fills only slots 4 (average duration) and 22 (URL) of a 23-slot array. These are the same
	 * positions processTracesList uses for duration and name, so both lists can go to the same
	 * table reader.
	 */
	public static JSONArray processExactTxnList(JSONArray traceList) throws Exception{
		JSONArray result = new JSONArray();
		Iterator traceIterator = traceList.iterator();
		while(traceIterator.hasNext()) {
			JSONObject inn = (JSONObject) traceIterator.next();
			Object[] array = new Object[23];
			array[4] = inn.get("avg(dur)");
			array[22] = inn.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue());
			result.add(array);
		}
		return result;
	}


	/**
	 * Maps each business-transaction query group to a table object, taking duration and error
	 * totals from the aggregates. Database, statement, operation, exception, trace and span fields
	 * come from its "tophits(source)" list.
	 */
	public static JSONArray processBusiTxnQueriesList(Object traceList, Long monitorId) throws Exception {
		JSONArray result = new JSONArray();
		Iterator traceItr = ((JSONArray)traceList).iterator();
		while(traceItr.hasNext()) {
			JSONObject eachTrace =(JSONObject) traceItr.next();
			JSONObject obj = new JSONObject();
			obj.put("duration",eachTrace.get("sum(dur)"));
			obj.put("error_count",eachTrace.get("sum(err_cnt)"));
			JSONArray topHit = (JSONArray) eachTrace.get("tophits(source)");
			Object databaseName ="";
			Object exception ="";
			Object query ="";
			Object operations = "";
			Object traceId = "";
			Object ct = "";
			Object spanId = "";  
			// Each top hit holds a "source" name and a "field value". A missing "tophits(source)"
			// list, or a hit without "source", throws NullPointerException.
			for(Object topHitData : topHit) {
				JSONObject topHitObj = (JSONObject) topHitData;
				// Every check runs for each hit. When a source name repeats, the later hit
				// overwrites the earlier one, and fields that never appear stay "".
				if(topHitObj.get("source").equals("db_n")) {
					databaseName = String.valueOf(topHitObj.get("field value"));
				}
				if(topHitObj.get("source").equals("ct")) {
					ct = String.valueOf(topHitObj.get("field value"));
				}
				if(topHitObj.get("source").equals("exp")) {
					exception = String.valueOf(topHitObj.get("field value"));
				}
				if(topHitObj.get("source").equals("db_stmt")) {
					query = String.valueOf(topHitObj.get("field value"));
				}
				if(topHitObj.get("source").equals("db_ops")) {
					operations = String.valueOf(topHitObj.get("field value"));
				}
				if(topHitObj.get("source").equals("tr_id")) {
					traceId = String.valueOf(topHitObj.get("field value"));
				}
				if(topHitObj.get("source").equals("sid")) {
					spanId = String.valueOf(topHitObj.get("field value"));
				}
			}
			obj.put("database_name",databaseName);
			obj.put("exception",exception);
			obj.put("query",query);
			obj.put("operations",operations);
			// The trace id joins monitor, trace id and collection time with "_". A null monitorId
			// prints as "null", and missing parts leave empty segments, as in "5__".
			obj.put("trace_id",String.format("%s_%s_%s", monitorId,traceId,ct));
			obj.put("actual_trace_id",traceId);
			obj.put("span_id",spanId);
			result.add(obj);
		}
		return result;
	}
}
