/*
 * Sorts a map of parsed ThreadInfo records into buckets by state, by name with its trailing number
 * cut off, by current trace point, by identical trace lines and by trace length, and counts states
 * per name group. groupThreads runs the five passes, each walking the same input map and appending
 * to its own pair of maps: one holding ThreadInfo objects and one holding thread ids. The
 * stack-trace pass also tags threads whose trace text mentions an exception or throwable. Results
 * accumulate across calls, so running a pass twice files every thread twice.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.calvodex.apminsight.common.util.StringUtils;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ThreadGrouper {
	
	/**
	 * Replaced by the constructor argument; the grouper keeps a reference to the caller's map
	 * rather than a copy, and every pass iterates it.
	 */
	private HashMap<String, ThreadInfo> threadInfoList = new HashMap<String, ThreadInfo>();
	private HashMap<String, ArrayList<ThreadInfo>> groupThreadsBasedOnThreadState = new HashMap<String, ArrayList<ThreadInfo>>();
	private HashMap<String, ArrayList<ThreadInfo>> groupThreadsBasedOnThreadName = new HashMap<String, ArrayList<ThreadInfo>>();
	private HashMap<String, ArrayList<ThreadInfo>> groupThreadsBasedOnCurrentExecutingMethod = new HashMap<String, ArrayList<ThreadInfo>>();
	private HashMap<ArrayList<String>, ArrayList<ThreadInfo>> groupThreadsBasedOnSameStackTrace = new HashMap<ArrayList<String>, ArrayList<ThreadInfo>>();
	private ArrayList<ThreadInfo> threadsWithException = new ArrayList<ThreadInfo>();
	private HashMap<String, ArrayList<ThreadInfo>> groupThreadsBasedOnNumberOfLinesInSameStackTrace = new HashMap<String, ArrayList<ThreadInfo>>();
	/**
	 * Despite the "VsName" names, these maps collect thread ids from getThreadId, keyed the same
	 * way as the matching ThreadInfo maps above.
	 */
	private HashMap<String, ArrayList<String>> stateVsName = new HashMap<String, ArrayList<String>>();
	private HashMap<String, ArrayList<String>> groupNameVsName = new HashMap<String, ArrayList<String>>();
	private HashMap<String, ArrayList<String>> currentMethodVsName = new HashMap<String, ArrayList<String>>();
	private HashMap<ArrayList<String>, ArrayList<String>> traceVsName = new HashMap<ArrayList<String>, ArrayList<String>>();
	private ArrayList<ThreadInfo> exceptionVsName = new ArrayList<ThreadInfo>();
	private HashMap<String, ArrayList<String>> linesVsName = new HashMap<String, ArrayList<String>>();
	/**
	 * Per name group, counters for TOTAL and each state seen; filled only by
	 * groupThreadsBasedOnThreadName and flattened by getThreadGroupNameAndState.
	 */
	private Map<String, Map<String, Double>> groupNameVsState = new HashMap<String, Map<String, Double>>();
	
	public ThreadGrouper(HashMap<String, ThreadInfo> threadInfoList){
		this.threadInfoList = threadInfoList;
	}
	
	/**
	 * No pass reads what another writes, so the order does not change the groupings; only the
	 * stack-trace pass alters the ThreadInfo objects, by adding the EXCEPTION kind.
	 */
	public void groupThreads(){
		groupThreadsBasedOnThreadState();
		groupThreadsBasedOnThreadName();
		groupThreadsBasedOnCurrentExecutingMethod();
		groupThreadsBasedOnSameStackTrace();
		groupBasedOnNumberOfLinesInStackTrace();
	}
	
	public void groupThreadsBasedOnThreadState(){
		for(Map.Entry<String, ThreadInfo> entry : threadInfoList.entrySet()){
			ThreadInfo info = entry.getValue();
			String threadState = info.getThreadState();
			ArrayList<ThreadInfo> updateList = new ArrayList<ThreadInfo>();
			if(groupThreadsBasedOnThreadState.containsKey(threadState) && groupThreadsBasedOnThreadState.get(threadState) != null){
				updateList = groupThreadsBasedOnThreadState.get(threadState);
			}
			updateList.add(info);
			groupThreadsBasedOnThreadState.put(threadState, updateList);
			ArrayList<String> list = new ArrayList<String>();
			if(stateVsName.containsKey(threadState) && stateVsName.get(threadState) != null){
				list = stateVsName.get(threadState);        		
			}
			list.add(info.getThreadId());
			stateVsName.put(threadState, list);
		}
	}
	
	public void groupThreadsBasedOnThreadName(){
		for(Map.Entry<String, ThreadInfo> entry : threadInfoList.entrySet()){
			ThreadInfo info = entry.getValue();
			String threadName = info.getThreadName();
			// Group name is the thread name without its trailing "-N", "#N" or " N" part
			int endIndex = -1;
			// The last '-' wins over any '#' or space, e.g. "http-nio-8080-exec-3" gives
			// "http-nio-8080-exec", "pool#2" gives "pool", "Worker 7" gives "Worker", and "a-b 3"
			// gives "a"; a name with none of them is kept whole.
			endIndex = threadName.lastIndexOf("-");
			if(endIndex == -1){
				endIndex = threadName.lastIndexOf("#");
			}
			if(endIndex == -1){
				endIndex = threadName.lastIndexOf(" ");
			}
			if(endIndex != -1){
				threadName = threadName.substring(0, endIndex);
			}
			ArrayList<ThreadInfo> updateList = new ArrayList<ThreadInfo>();
			if(groupThreadsBasedOnThreadName.containsKey(threadName) && groupThreadsBasedOnThreadName.get(threadName) != null){
				updateList = groupThreadsBasedOnThreadName.get(threadName);
			}
			updateList.add(info);
			groupThreadsBasedOnThreadName.put(threadName, updateList);
			ArrayList<String> list = new ArrayList<String>();
			// Fresh counters start the four named states at zero so each group reports all of them
			// plus TOTAL even when none of its threads is in them.
			Map<String, Double> stateMap = new HashMap<String, Double>() {{ 
				put("TOTAL", 0D); put("RUNNABLE", 0D); put("BLOCKED", 0D); put("WAITING", 0D); put("TIMED_WAITING", 0D);
			}};
			if(groupNameVsName.containsKey(threadName) && groupNameVsName.get(threadName) != null){
				list = groupNameVsName.get(threadName);
				// groupNameVsName and groupNameVsState are written together below, so a group with
				// ids already has its counters here.
				stateMap = groupNameVsState.get(threadName);
			}
			list.add(info.getThreadId());
			String state = info.getThreadState();
			Double value = stateMap.get(state);
			// A state outside the preset four gets its own counter starting at 1; for example two
			// RUNNABLE threads and one WAITING thread give TOTAL 3, RUNNABLE 2, WAITING 1, BLOCKED
			// 0, TIMED_WAITING 0.
			stateMap.put(state, (value == null ? 0D : value)+1);
			// TOTAL counts only threads whose state StringUtils.isEmptyString does not report as
			// empty, so it can be lower than the group's id count.
			if(!StringUtils.isEmptyString(state)) stateMap.put("TOTAL", stateMap.get("TOTAL")+1);
			groupNameVsName.put(threadName, list);
			groupNameVsState.put(threadName, stateMap);
		}
	}
	
	public void groupThreadsBasedOnCurrentExecutingMethod(){
		for(Map.Entry<String, ThreadInfo> entry : threadInfoList.entrySet()){
			ThreadInfo info = entry.getValue();
			String currentMethod = info.getCurrentTracePoint();
			// Threads with a null or empty trace point are left out of both method groupings.
			if(currentMethod != null && !currentMethod.isEmpty()){
				ArrayList<ThreadInfo> updateList = new ArrayList<ThreadInfo>();
				if(groupThreadsBasedOnCurrentExecutingMethod.containsKey(currentMethod) && groupThreadsBasedOnCurrentExecutingMethod.get(currentMethod) != null){
					updateList = groupThreadsBasedOnCurrentExecutingMethod.get(currentMethod);
				}
				updateList.add(info);
				groupThreadsBasedOnCurrentExecutingMethod.put(currentMethod, updateList);
				ArrayList<String> list = new ArrayList<String>();
				if(currentMethodVsName.containsKey(currentMethod) && currentMethodVsName.get(currentMethod) != null){
					list = currentMethodVsName.get(currentMethod);
				}
				list.add(info.getThreadId());
				currentMethodVsName.put(currentMethod, list);
			}
		}
	}
	
	public void groupThreadsBasedOnSameStackTrace(){
		for(Map.Entry<String, ThreadInfo> entry : threadInfoList.entrySet()){
			ThreadInfo info = entry.getValue();
			ArrayList<ThreadInfo> updateList = new ArrayList<ThreadInfo>();
			// The key is the trace-line list itself; ArrayList equality compares contents, so
			// threads with identical lines share a bucket, and changing a list after it is used as
			// a key hides its bucket. A null list is a valid HashMap key here.
			if(groupThreadsBasedOnSameStackTrace.containsKey(info.getOriginalTraceData()) && groupThreadsBasedOnSameStackTrace.get(info.getOriginalTraceData()) != null){
				updateList = groupThreadsBasedOnSameStackTrace.get(info.getOriginalTraceData());
			}
			updateList.add(info);
			groupThreadsBasedOnSameStackTrace.put(info.getOriginalTraceData(), updateList);
			// Matches by substring in six fixed casings, so "java.io.IOException" matches while a
			// mixed casing such as "eXception" does not.
			if(info.getTraceData() != null && !info.getTraceData().isEmpty() && ((info.getTraceData().contains("exception")) || (info.getTraceData().contains("Exception")) || (info.getTraceData().contains("EXCEPTION")) || (info.getTraceData().contains("throwable")) || (info.getTraceData().contains("Throwable")) || (info.getTraceData().contains("THROWABLE")))){
				threadsWithException.add(info);
			}
			ArrayList<String> traceData = info.getOriginalTraceData();
			// In the id map a missing trace is filed under a one-line placeholder list instead of
			// null, so all such threads share that bucket.
			if(info.getOriginalTraceData() == null){
				traceData = new ArrayList<String>();
				traceData.add("StackTrace Not Available");
			}
			ArrayList<String> list = new ArrayList<String>();
			if(traceVsName.containsKey(traceData) && traceVsName.get(traceData) != null){
				list = traceVsName.get(traceData);
			}
			list.add(info.getThreadId());
			traceVsName.put(traceData, list);
			if(info.getTraceData() != null && !info.getTraceData().isEmpty()){
				if((info.getTraceData().contains("exception")) || (info.getTraceData().contains("Exception")) || (info.getTraceData().contains("EXCEPTION")) || (info.getTraceData().contains("throwable")) || (info.getTraceData().contains("Throwable")) || (info.getTraceData().contains("THROWABLE"))){
					exceptionVsName.add(info);
					info.setThreadKind("EXCEPTION");
				}
			}
		}
	}
	
	public void groupBasedOnNumberOfLinesInStackTrace(){
		for(Map.Entry<String, ThreadInfo> entry : threadInfoList.entrySet()){
			ThreadInfo info = entry.getValue();
			// Buckets are keyed by the enum constant's name, e.g. "LESS_THAN_TEN", counted from
			// the raw trace text rather than the line list.
			String type = STACK_LENGTH.getStackLength(info.getTraceData()).name();
			ArrayList<ThreadInfo> updateList = groupThreadsBasedOnNumberOfLinesInSameStackTrace.get(type);
			if(updateList == null){
				updateList = new ArrayList<ThreadInfo>();
			}
			updateList.add(info);
			groupThreadsBasedOnNumberOfLinesInSameStackTrace.put(type, updateList);
			ArrayList<String> list = new ArrayList<String>();
			if(linesVsName.containsKey(type) && linesVsName.get(type) != null){
				list = linesVsName.get(type);
			}
			list.add(info.getThreadId());
			linesVsName.put(type, list);
		}
	}
	
	/**
	 * Each getter returns the live internal map, so it is empty until the matching pass runs and a
	 * caller's edits change the grouper's own state.
	 */
	public HashMap<String, ArrayList<String>> getThreadsGroupedBasedOnThreadState(){
		return this.stateVsName;
	}
	
	public HashMap<String, ArrayList<String>> getThreadsGroupedBasedOnThreadName(){
		return this.groupNameVsName;
	}
	
	public HashMap<String, ArrayList<String>> getThreadsGroupedBasedOnCurrentExecutingMethod(){
		return this.currentMethodVsName;
	}
	
	public HashMap<ArrayList<String>, ArrayList<String>> getThreadsGroupedBasedOnSameStackTrace(){
		return this.traceVsName;
	}
	
	public HashMap<String, ArrayList<String>> getThreadsGroupedBasedOnNumberOfLinesInStackTrace(){
		return this.linesVsName;
	}

	/**
	 * Builds one map per name group holding "threadName" plus its Double counters; list order
	 * follows HashMap iteration.
	 */
	public ArrayList<Map<String, Object>> getThreadGroupNameAndState(){
		ArrayList<Map<String, Object>> threadGroupsList = new ArrayList<Map<String, Object>>();
		for(Map.Entry<String, Map<String, Double>> entry : groupNameVsState.entrySet()){
			Map<String, Object> internalMap = new HashMap<String, Object>();
			internalMap.put("threadName", entry.getKey());
			internalMap.putAll(entry.getValue());
			threadGroupsList.add(internalMap);
		}
		return threadGroupsList;
	}
	public ArrayList<ThreadInfo> getExceptionThreads(){
		return this.exceptionVsName;
	}

	public enum STACK_LENGTH {
		
		LESS_THAN_TEN,				//0-9
        BETWEEN_TEN_TO_HUNDERED,	//10-100
        MORE_THAN_HUNDRED,			//101-\infty
        ;
		
		/**
		 * Splitting on "\n" and trimming means "\r\n" endings and blank lines add nothing; null or
		 * empty text counts as zero lines, giving LESS_THAN_TEN.
		 */
		public static STACK_LENGTH getStackLength(String traceData){
			int lineCount = 0;
			if (traceData != null && !traceData.isEmpty()) {
            	String[] traceList = traceData.split("\n");
            	for (String line : traceList) {
            		if(!line.trim().isEmpty()){
            			lineCount++;
            		}
            	}
            }
			// Boundaries: 9 lines give LESS_THAN_TEN, 10 and 100 give BETWEEN_TEN_TO_HUNDERED, 101
			// gives MORE_THAN_HUNDRED.
			if(lineCount < 10){
				return LESS_THAN_TEN;
			}
			else if(lineCount > 100){
				return MORE_THAN_HUNDRED;
			}
			else{
				return BETWEEN_TEN_TO_HUNDERED;
			}
		}
	}
	
}
