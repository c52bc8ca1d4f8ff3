/*
 * Finds the finalizer thread in a parsed thread dump. When that thread is BLOCKED or WAITING, it
 * records the first lock-chain node whose traversal reaches it. Threads whose names start with
 * "finalizer", compared case-insensitively, are gathered separately whatever their state.
 * analyzeFinalizerThread must run before the getters, and repeated calls append to the lists
 * again.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.ThreadDumpParser;
import com.me.apminsight.client.api.parser.data.BlockedNodes;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class FinalyzerThreadAnalyzer {
    private HashMap<String,ThreadInfo> threadInfoList = new HashMap<>();
    private ThreadInfo finalizerThread;
    private ArrayList<ThreadInfo> finalizerRelatedThreads = new ArrayList<>();
    private ArrayList<BlockedNodes> finalyzerBlockingNodes = new ArrayList<>();
    /**
     * Root nodes of lock chains, supplied by the caller; may be null.
     */
    private ArrayList<BlockedNodes> linearLockedThreads = new ArrayList<>();

    public FinalyzerThreadAnalyzer(HashMap<String,ThreadInfo> threadInfoList, ArrayList<BlockedNodes> linearLockedThreads) {
        this.threadInfoList = threadInfoList;
        this.linearLockedThreads = linearLockedThreads;
    }
    
    public void analyzeFinalizerThread() {
        
        for(Map.Entry<String,ThreadInfo> entry : threadInfoList.entrySet()) {
            ThreadInfo threadInfo = entry.getValue();
            String threadName = threadInfo.getThreadName();
            if(threadName!=null && threadName.toLowerCase().startsWith("finalizer")) {
                finalizerRelatedThreads.add(threadInfo);
            } 
            // If several threads contain the FinalizerThread.run frame, the last one visited wins,
            // and HashMap iteration order is unspecified.
            if(threadInfo.getOriginalTraceData() != null && threadInfo.getTraceData().contains("java.lang.ref.Finalizer$FinalizerThread.run(")) {
                finalizerThread = threadInfo;
            }
        }
        
        // Only a blocked or waiting finalizer triggers the lock-chain search; a runnable one
        // leaves the blocking list empty.
        if(finalizerThread != null && (ThreadDumpParser.THREAD_STATE.BLOCKED.name().equals(finalizerThread.getThreadState()) || ThreadDumpParser.THREAD_STATE.WAITING.name().equals(finalizerThread.getThreadState()))) {
            if(linearLockedThreads != null && linearLockedThreads.size()>0) {
                for( BlockedNodes node : linearLockedThreads) {
                    ArrayList<ThreadInfo> childThreads = node.traverseUsingDFS(node, new ArrayList<>());
                    
                    // The loop breaks at the first chain whose traversal contains the finalizer,
                    // so one call adds at most one node.
                    if(childThreads.contains(finalizerThread)) {
                        finalyzerBlockingNodes.add(node);
                        break;
                    }
                }
            }
        }
    }

    public ThreadInfo getFinalizerThread() {
        return finalizerThread;
    }

    public ArrayList<ThreadInfo> getFinalizerRelatedThreads() {
        return finalizerRelatedThreads;
    }

    public ArrayList<BlockedNodes> getFinalyzerBlockingNodes() {
        return finalyzerBlockingNodes;
    }
}
