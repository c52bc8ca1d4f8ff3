/*
 * Turns a plain-text thread dump, where each thread starts with a quoted name, an Id= and a state
 * word, into one JSON report. parse reads the dump line by line and collects the current thread's
 * frames and lock lines in instance buffers and flags. insertData moves those buffers into a
 * ThreadInfo each time a new thread header appears, and once more at the end. lockIdVsLockDetails
 * shares one LockDetails per lock id, so holders and waiters point at the same lock. The finished
 * threadList then goes through grouping, deadlock, stack-tree, finalizer, GC and CPU analyzers,
 * and their results fill finalJSONObject. parse never resets these fields, so each call adds to
 * what earlier calls on the same instance left behind.
 */
package com.me.apminsight.client.api.parser;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.me.apminsight.client.api.GraphsAPI;
import com.me.apminsight.client.api.graphs.constructor.GraphInterface;
import com.me.apminsight.client.api.parser.analyzer.CircularDeadlockAnalyzer;
import com.me.apminsight.client.api.parser.analyzer.CpuThreadsAnalyzer;
import com.me.apminsight.client.api.parser.analyzer.DeadLockAnalyzer;
import com.me.apminsight.client.api.parser.analyzer.DeadlockGraph;
import com.me.apminsight.client.api.parser.analyzer.FinalyzerThreadAnalyzer;
import com.me.apminsight.client.api.parser.analyzer.GcThreadsAnalyzer;
import com.me.apminsight.client.api.parser.analyzer.StackTreeBuilder;
import com.me.apminsight.client.api.parser.analyzer.ThreadDumpMessage;
import com.me.apminsight.client.api.parser.analyzer.ThreadGrouper;
import com.me.apminsight.client.api.parser.data.BlockedNodes;
import com.me.apminsight.client.api.parser.data.LockDetails;
import com.me.apminsight.client.api.parser.data.ThreadInfo;
import com.me.apminsight.client.api.parser.data.TracePointDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class ThreadDumpParser {

    /**
     * Marks the end of a thread's frames; after this line, non-frame lines such as "- Name@id" are
     * read as synchronizers the thread owns.
     */
    public static String noOfSynchronizers = "Number of locked synchronizers = ";
    public static String atLen = "at ";
    /**
     * Matches stack frames. Lines are trimmed before testing, so leading tabs in the dump don't
     * stop the match.
     */
    private Pattern tracePattern = Pattern.compile("^(at .*)");
    /**
     * Matches a thread header: a quoted name, whitespace, Id= with digits, then a word of letters
     * for the state, e.g. "\"main\" Id=1 RUNNABLE". isFirstLineOfThreadInfo uses find, so the
     * header may sit anywhere in the line.
     */
    private Pattern firstLine = Pattern.compile("\n*\".*\"\\s+Id=\\d+\\s+[a-zA-Z]+");
    /**
     * Holds every parsed thread, keyed by thread id; insertData stores each thread under
     * getThreadId(), and attributeLocksToOwners looks owners up by id.
     */
    private HashMap<String, ThreadInfo> threadList = new HashMap<String, ThreadInfo>();
    /**
     * False until the current thread's first frame is seen. The first frame becomes the current
     * trace point; later frames and lock lines take the other path in parse. insertData resets it
     * for each thread.
     */
    private Boolean traceFlag = false;
    /**
     * Set once the synchronizer count line is read, so that plain "- Name@id" lines after it are
     * taken as owned synchronizers.
     */
    private Boolean syncFlag = false;
    /**
     * Raw text of the current thread's trace, each line followed by a newline and a tab;
     * insertData replaces it with a new buffer for the next thread.
     */
    private StringBuffer traceData = new StringBuffer();
    private ArrayList<String> originalTraceData = new ArrayList<>();
    private HashMap<String, LockDetails> lockIdVsLockDetails = new HashMap<>(); // Shared across threads
    /**
     * Filled only from header lines that carry an "owned by" clause, and read once by
     * attributeLocksToOwners after every thread is in threadList.
     */
    private HashMap<String, String> lockIdVsOwnerThreadId = new HashMap<>(); // Track which thread owns each lock

    /**
     * The report returned by parse. If an exception stops parse partway, the keys put before the
     * failure are still returned.
     */
    private JSONObject finalJSONObject = new JSONObject();

    /**
     * Standard Java thread states. getThreadState matches ignoring case, so "runnable" gives
     * RUNNABLE; for an unknown word it returns null, and parseFirstLineOfThreadInfo then leaves
     * the state unset.
     */
    public enum THREAD_STATE {
        NEW,
        RUNNABLE,
        BLOCKED,
        WAITING,
        TIMED_WAITING,
        TERMINATED;

        public static THREAD_STATE getThreadState(String str) {
            for (THREAD_STATE state : THREAD_STATE.values()) {
                if (state.name().equalsIgnoreCase(str)) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * Changes a group-name-to-thread-ids map into group-name-to-count, e.g.
     * {"WAITING":["12","13","14"]} becomes {"WAITING":3.0}. Keys come from a map, so toMap never
     * sees a duplicate key.
     */
    private Map<String, Double> getPieChartDataMap(HashMap<String, ArrayList<String>> graphData) {
        return graphData.entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> (double) e.getValue().size()));
    }

    /**
     * Builds a split-up chart only when the lower-cased type name is a substring of
     * "spilitupgraph"; SPILITUP gives "spilitup", which is, and any other type gets an empty
     * object. The call sets the passed request's time window to HOUR. An exception is logged and
     * an empty object is returned in its place.
     */
    private JSONObject getAsChartData(RequestInfo rInfo, Map<String, Double> dataPoints, GraphInterface.GraphType chartType) {
        JSONObject json = new JSONObject();
        try {
            rInfo.setTimeWindow(TimeWindow.HOUR);
            json = "spilitupgraph".contains(chartType.name().toLowerCase())
                    ? GraphsAPI.getGraphInstance(rInfo).getSplitupChart(dataPoints, chartType)
                    : new JSONObject();
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while getting chartData for" + chartType.name(), e);
        }
        return json;
    }

    public JSONObject parse(RequestInfo rInfo, String dumpData) {
        try {
            // One entry per line. Each line is trimmed, and blank lines are skipped.
            String[] threads = dumpData.split("\n");
        
            // Starts as an empty ThreadInfo with no name. The flush before the first header
            // therefore stores nothing, because insertData needs a name.
            ThreadInfo info = new ThreadInfo();
            for (int i = 0; i < threads.length; i++) {
                String threadStr = threads[i];
                threadStr = threadStr.trim();

                if (!threadStr.isEmpty()) {
                    // A new header first flushes the thread built so far, then starts a fresh
                    // ThreadInfo, so each thread's buffered lines go to the right thread.
                    if (isFirstLineOfThreadInfo(threadStr)) {
                        insertData(info);
                        info = new ThreadInfo();
                        parseFirstLineOfThreadInfo(threadStr, info);
                    }
                    else if (threadStr.contains(noOfSynchronizers)) {
                        // Copies the buffered trace into this thread when the frames end. The
                        // emptiness check stops a later copy from overwriting it.
                        if (traceData != null && traceData.length() > 0 && (info.getTraceData() == null || info.getTraceData().isEmpty())) {
                            info.setTraceData(traceData.toString());
                        }
                        if (originalTraceData != null && originalTraceData.size() > 0 && (info.getOriginalTraceData() == null || info.getOriginalTraceData().size() <= 0)) {
                            // Passes the list itself, not a copy. insertData later swaps in a new
                            // list instead of clearing this one, so the thread keeps its frames.
                            info.setOriginalTraceData(originalTraceData);
                        }
                        syncFlag = true;
                        traceFlag = false;
                    }
                    else if (!traceFlag && !isStackTrace(threadStr)) {
                        if (syncFlag) {
                            // Example: "-
                            // java.util.concurrent.locks.ReentrantLock$NonfairSync@5e9f23b4" gives
                            // the name "java.util.concurrent.locks.ReentrantLock$NonfairSync"
                            // (leading dash removed) and the id "5e9f23b4". A line with no "@" or
                            // more than one is skipped.
                            String[] lockThread = threadStr.split("@");
                            if (lockThread.length == 2) {
                                String lockedLockName = lockThread[0].trim();
                                String lockedLockId = lockThread[1].trim();
                                lockedLockName = lockedLockName.replaceFirst("^-", "").trim();
                                LockDetails lock = new LockDetails(lockedLockName, lockedLockId);
                                info.setLockedInfo(lock);
                            }
                        }
                    }
                    else {
                        threadStr = ThreadInfo.stripModulePrefix(threadStr);
                        // Every line taken here, frames and lock lines alike, goes into the raw
                        // trace text.
                        traceData.append(threadStr);
                        traceData.append("\n\t");
                        if (isStackTrace(threadStr)) {
                            // The first frame is preceded by a jstack-style state line, e.g.
                            // "java.lang.Thread.State: BLOCKED", so the displayed trace starts
                            // like a normal dump.
                            if (originalTraceData.size() == 0) {
                                originalTraceData.add("java.lang.Thread.State: " + info.getThreadState());
                            }
                            originalTraceData.add(threadStr);
                        }
                        // The first line to reach here with traceFlag off must be a frame, because
                        // the previous branch caught non-frame lines. It becomes the top-of-stack
                        // point with "at " removed, e.g. "at java.lang.Thread.sleep(Native
                        // Method)" becomes "java.lang.Thread.sleep(Native Method)".
                        if (!traceFlag) {
                            traceFlag = true;
                            threadStr = threadStr.replaceFirst("^at ", "");
                            info.setCurrentTracePoint(threadStr);
                            TracePointDetails tracePointDetails = new TracePointDetails(threadStr);
                            tracePointDetails.parseTracePoint();
                            info.setCurrentTracePointDetails(tracePointDetails);
                        } else {
                            // Handles the two-space "-  blocked on " and "-  waiting on " forms.
                            // The text before "@" goes into the display trace, so "-  waiting on
                            // java.lang.Object@6d06d69c" is shown as "-  waiting on
                            // java.lang.Object".
                            if (threadStr.contains("-  blocked on ") || threadStr.contains("-  waiting on ")) {
                                String[] stackTraceLineWithoutWaitingLockId = threadStr.split("@");
                                if (stackTraceLineWithoutWaitingLockId.length > 1) {
                                    originalTraceData.add(stackTraceLineWithoutWaitingLockId[0]);
                                }
                                if (threadStr.contains("-  blocked on ")) {
                                    threadStr = threadStr.replace("-  blocked on ", "").trim();
                                } else if (threadStr.contains("-  waiting on ")) {
                                    // Unlike the blocked case this is not trimmed, but both halves
                                    // are trimmed after the split below, so the result is the
                                    // same.
                                    threadStr = threadStr.replace("-  waiting on ", "");
                                }
                                String[] waitingThread = threadStr.split("@");
                                if (waitingThread.length == 2) {
                                    String waitingLockName = waitingThread[0].trim();
                                    String waitingLockId = waitingThread[1].trim();
                                    // Reuses the registered LockDetails for this id. A holder's
                                    // "locked" line and a waiter's line then refer to the same
                                    // object, which the deadlock analyzers and
                                    // attributeLocksToOwners depend on.
                                    if (!lockIdVsLockDetails.containsKey(waitingLockId)) {
                                        LockDetails lock = new LockDetails(waitingLockName, waitingLockId);
                                        lockIdVsLockDetails.put(waitingLockId, lock);
                                    }
                                    info.setWaitingToLockInfo(lockIdVsLockDetails.get(waitingLockId));
                                }
                            }
                            else if (threadStr.contains("-  locked ")) {
                                String[] stackTraceLineWithoutLockId = threadStr.split("@");
                                if (stackTraceLineWithoutLockId.length > 1) {
                                    originalTraceData.add(stackTraceLineWithoutLockId[0]);
                                }
                                threadStr = threadStr.replace("-  locked ", "").trim();
                                String[] lockThread = threadStr.split("@");
                                if (lockThread.length == 2) {
                                    String lockedLockName = lockThread[0].trim();
                                    String lockedLockId = lockThread[1].trim();
                                    if (!lockIdVsLockDetails.containsKey(lockedLockId)) {
                                        LockDetails lock = new LockDetails(lockedLockName, lockedLockId);
                                        lockIdVsLockDetails.put(lockedLockId, lock);
                                    }
                                    info.setLockedInfo(lockIdVsLockDetails.get(lockedLockId));
                                }
                            }
                        }
                    }
                }
            }
            // Flushes the last thread, since no later header does it. Lock ownership is attributed
            // only after this, because a lock's owner may appear later in the dump than its
            // waiter.
            insertData(info);
            
            // After parsing all threads, attribute locks to their owners
            attributeLocksToOwners();

            // Groups the parsed threads once; the grouping getters used below all read from this
            // grouper.
            ThreadGrouper threadGrouper = new ThreadGrouper(threadList);
            threadGrouper.groupThreads();
            JSONObject messageObject = new JSONObject();
            HashMap<String, ArrayList<String>> stateGrouping = threadGrouper.getThreadsGroupedBasedOnThreadState();
            finalJSONObject.put("state_grouping", stateGrouping);
            Map<String,Double> stateGroupGraphData = getPieChartDataMap(stateGrouping);
            // Pie data such as {"RUNNABLE":12.0, "WAITING":30.0}, turned into a split-up chart.
            finalJSONObject.put("overall_graph", getAsChartData(rInfo,stateGroupGraphData,GraphInterface.GraphType.SPILITUP));

            HashMap<String, ArrayList<String>> threadGrouping = threadGrouper.getThreadsGroupedBasedOnThreadName();
            finalJSONObject.put("name_grouping", threadGrouping);
            Map<String,Double> threadGroupGraphData = getPieChartDataMap(threadGrouping);
            finalJSONObject.put("thread_group_graph",getAsChartData(rInfo,threadGroupGraphData,GraphInterface.GraphType.SPILITUP));

            // Keys are whole stack traces held as lists. They become strings only at the JSON
            // round trip at the end of parse.
            HashMap<ArrayList<String>, ArrayList<String>> traceGrouping = threadGrouper
                    .getThreadsGroupedBasedOnSameStackTrace();
            finalJSONObject.put("trace_grouping", traceGrouping);

            // Each entry is a [trace, thread count] pair. index is counted but not read.
            JSONArray identicalStackTraceGraphData = new JSONArray();
            int index = 0;
            for (Map.Entry<ArrayList<String>, ArrayList<String>> entry : traceGrouping.entrySet()) {
                JSONArray dataPoint = new JSONArray();
                dataPoint.add(entry.getKey());
                dataPoint.add((double)entry.getValue().size());
                identicalStackTraceGraphData.add(dataPoint);
                index++;
            }
            finalJSONObject.put("identical_stacktrace", identicalStackTraceGraphData);
            finalJSONObject.put("thread_group_table", threadGrouper.getThreadGroupNameAndState());
            finalJSONObject.put("last_trace_point_grouping",
                    threadGrouper.getThreadsGroupedBasedOnCurrentExecutingMethod());

            HashMap<String, ArrayList<String>> stackLenGrouping = threadGrouper
                    .getThreadsGroupedBasedOnNumberOfLinesInStackTrace();
            finalJSONObject.put("stack_length_grouping", stackLenGrouping);
            Map<String,Double> stackLenGraphData = getPieChartDataMap(stackLenGrouping);
            finalJSONObject.put("stack_len_graph",getAsChartData(rInfo,stackLenGraphData,GraphInterface.GraphType.SPILITUP));

            ArrayList list = new ArrayList<>();
            JSONObject message = new JSONObject();

            // Messages for each exception thread go to messageObject, which is put under "message"
            // at the end; only the bare ids go into the top-level list.
            for (ThreadInfo threadInfo : threadGrouper.getExceptionThreads()) {
                message.put(threadInfo.getThreadId(), ThreadDumpMessage.getExceptionMessage(threadInfo));
                list.add(threadInfo.getThreadId());
            }
            messageObject.put("exception_threads",message);
            finalJSONObject.put("exception_threads",list);

            message = new JSONObject();
            for (Map.Entry<ArrayList<String>, ArrayList<String>> entry : threadGrouper
                    .getThreadsGroupedBasedOnSameStackTrace().entrySet()) {
                // Only traces shared by two or more threads get a message.
                if (entry.getValue().size() > 1) {
                    message.put(entry.getKey(), ThreadDumpMessage.getIdenticalStackTraceMessage(entry.getValue(), threadList));
                }
            }

            messageObject.put("trace_grouping",message);

            message = new JSONObject();
            for (Map.Entry<String, ArrayList<String>> entry : threadGrouper
                    .getThreadsGroupedBasedOnCurrentExecutingMethod().entrySet()) {
                // A message appears only when more than 100 threads sit in the same method;
                // exactly 100 gives none.
                if (entry.getValue().size() > 100) {
                    message.put(entry.getKey(),
                            ThreadDumpMessage.getLastExecutedMethodsMessage(entry.getKey(), entry
                                    .getValue().size()));
                }
            }
            messageObject.put("last_trace_point_grouping",message);

            // getDeadLocks pairs one thread with another. Both threads of a pair are merged into
            // one graph object, then laid out as a line.
            DeadLockAnalyzer deadLockAnalyzer = new DeadLockAnalyzer(threadList);
            deadLockAnalyzer.analyzeDeadLocks();
            DeadlockGraph deadlockGraph = new DeadlockGraph();
            list = new ArrayList<>();
            
            // Acyclic Deadlock
            for (Map.Entry<ThreadInfo, ThreadInfo> entry : deadLockAnalyzer.getDeadLocks().entrySet()) {
                JSONObject deadlock = new JSONObject();
                deadlock.put("deadlock_type", "acyclic");
                deadlock = deadlockGraph.combineDeadlockData(entry.getKey(), deadlock);
                deadlock = deadlockGraph.combineDeadlockData(entry.getValue(), deadlock);
                deadlockGraph.arrangeLinearDeadlockNodes(deadlock);
                list.add(deadlock);
            }
            finalJSONObject.put("deadlock_graph", list);
            // Built from the blocked-node list and the pairs that analyzeDeadLocks found, so it
            // must run after that call.
            CircularDeadlockAnalyzer circularDeadlockAnalyzer = new CircularDeadlockAnalyzer(
                    deadLockAnalyzer.getBlockedNodesList(), deadLockAnalyzer.getDeadLocks());
            circularDeadlockAnalyzer.analyzeCircularDeadlocks();

            // Circular Deadlock
            list = new ArrayList<>();
            for (ArrayList<ThreadInfo> test : circularDeadlockAnalyzer.getCircularDeadlocks()) {
                JSONObject circularDeadlock = new JSONObject();
                circularDeadlock.put("deadlock_type", "cyclic");
                for (ThreadInfo threadData : test) {
                    circularDeadlock = deadlockGraph.combineDeadlockData(threadData, circularDeadlock);
                }
                // Every thread of one cycle is merged into a single graph object before the
                // circular layout is applied.
                deadlockGraph.arrangeCircularDeadlockNodes(circularDeadlock);
                list.add(circularDeadlock);
            }
            finalJSONObject.put("circular_deadlock_graph", list);

            // Transitive Deadlock
            ArrayList<BlockedNodes> linearLockedNodes = circularDeadlockAnalyzer.getLinearLocks();
            JSONObject graph = new JSONObject();
            message = new JSONObject();
            // Each chain from getLinearLocks is walked from its root node into a nested graph,
            // stored under the root thread's id along with a message for that chain.
            for (BlockedNodes node : linearLockedNodes ) {
                JSONObject parsedThread = node.traverseNodes(node, new JSONObject());
                message.put(node.getCurrentThread().getThreadId(), ThreadDumpMessage.getTransitiveMessage(node));
                graph.put(node.getCurrentThread().getThreadId(), parsedThread);
            }
            messageObject.put("transitive_threads",message);
            finalJSONObject.put("transitive_graph", graph);

            // Deadlock Grouping
            list = new ArrayList<>();
            Map<String, ArrayList<String>> deadlockGrouping = new HashMap<>();
            
            // Acyclic Deadlock Group
            for (Map.Entry<ThreadInfo, ThreadInfo> entry : deadLockAnalyzer.getDeadLocks().entrySet()) {
                JSONArray jsonArray = new JSONArray();
                jsonArray.add(entry.getKey().getThreadId());
                jsonArray.add(entry.getValue().getThreadId());
                list.addAll(jsonArray);
            }
            deadlockGrouping.put("deadlock_threads", list);
            
            // Cyclic Deadlock Group
            list = new ArrayList<>();
            for (ArrayList<ThreadInfo> test : circularDeadlockAnalyzer.getCircularDeadlocks()) {
                JSONArray jsonArray = new JSONArray();
                for (ThreadInfo threadData : test) {
                    // Ids are kept unique within one cycle only; a thread that is in two cycles
                    // appears twice in the flat list.
                    if (!jsonArray.contains(threadData.getThreadId())) {
                        jsonArray.add(threadData.getThreadId());
                    }
                }
                list.addAll(jsonArray);
            }
            deadlockGrouping.put("circular_deadlock_threads", list);
            finalJSONObject.put("deadlock_grouping", deadlockGrouping);

            // Group Transitive Deadlock threads
            list = new ArrayList<>();
            for (BlockedNodes node : linearLockedNodes ) {
                // Lists every thread a chain reaches by depth-first walk; chains that share
                // threads repeat those ids.
                ArrayList<ThreadInfo> parsedThread = node.traverseUsingDFS(node, new ArrayList<>());
                JSONArray jsonArray = new JSONArray();
                for (ThreadInfo  tInfo: parsedThread) {
                    jsonArray.add(tInfo.getThreadId());
                }
                list.addAll(jsonArray);
            }
            finalJSONObject.put("transitive_threads", list);

            StackTreeBuilder stackTreeBuilder = new StackTreeBuilder(threadList);
            stackTreeBuilder.constructStackTree();
            // stack_tree and reverse_stack_tree are added only when the builder produced them.
            if (stackTreeBuilder.getFinalNode() != null) {
                finalJSONObject.put("stack_tree", stackTreeBuilder.getFinalNode());
            }
            if (stackTreeBuilder.getReverseJson() != null) {
                finalJSONObject.put("reverse_stack_tree", stackTreeBuilder.getReverseJson());
            }

            // Works on threadList together with the transitive chains found above, so it runs
            // after the circular analysis.
            FinalyzerThreadAnalyzer finalyzerThreadAnalysis = new FinalyzerThreadAnalyzer(
                    threadList, linearLockedNodes);
            finalyzerThreadAnalysis.analyzeFinalizerThread();
            ArrayList<BlockedNodes> nodeList = finalyzerThreadAnalysis.getFinalyzerBlockingNodes();

            // Get Finalyzer threads from the first blocking chain only
            list = new ArrayList<>();
            for (BlockedNodes node : nodeList) {
                for (ThreadInfo tInfo : node.traverseUsingDFS(node, new ArrayList<>())) {
                    list.add(tInfo.getThreadId());
                }
                // Stops after the first chain, so only one blocking chain supplies thread ids.
                break;
            }
            
            // If no blocking chain found but Finalizer thread exists, include it in the list
            if (list.isEmpty() && finalyzerThreadAnalysis.getFinalizerThread() != null) {
                list.add(finalyzerThreadAnalysis.getFinalizerThread().getThreadId());
            }
            
            // Include threads that call finalize() methods
            ArrayList<ThreadInfo> finalizerRelatedThreads = finalyzerThreadAnalysis.getFinalizerRelatedThreads();
            // Adds each thread that calls finalize unless its id is already listed.
            for (ThreadInfo relatedThread : finalizerRelatedThreads) {
                if (!list.contains(relatedThread.getThreadId())) {
                    list.add(relatedThread.getThreadId());
                }
            }
            finalJSONObject.put("finalyzer_threads", list);

            graph = new JSONObject();
            message = new JSONObject();
            // Only the first blocking chain is drawn
            for (BlockedNodes node : nodeList ) {
                // Draws only the first chain, matching the id list built above.
                JSONObject parsedThread = node.traverseNodes(node, new JSONObject());
                message.put(node.getCurrentThread().getThreadId(), ThreadDumpMessage.getFinalyzerMessage(node));
                graph.put(node.getCurrentThread().getThreadId(), parsedThread);
                break;
            }
            
            // If no blocking chain found but Finalizer thread exists, create a simple graph with just the Finalizer
            if (graph.isEmpty() && finalyzerThreadAnalysis.getFinalizerThread() != null) {
                ThreadInfo finalizerThread = finalyzerThreadAnalysis.getFinalizerThread();
                JSONObject singleNodeGraph = new JSONObject();
                singleNodeGraph.put("name", finalizerThread.getThreadName());
                singleNodeGraph.put("id", finalizerThread.getThreadId());
                singleNodeGraph.put("state", finalizerThread.getThreadState());
                graph.put(finalizerThread.getThreadId(), singleNodeGraph);
                message.put(finalizerThread.getThreadId(), ThreadDumpMessage.getFinalizerIdleMessage(finalizerThread));
            }
            
            // Include finalize-related threads in the graph
            for (ThreadInfo relatedThread : finalizerRelatedThreads) {
                if (!graph.containsKey(relatedThread.getThreadId())) {
                    JSONObject singleNodeGraph = new JSONObject();
                    singleNodeGraph.put("name", relatedThread.getThreadName());
                    singleNodeGraph.put("id", relatedThread.getThreadId());
                    singleNodeGraph.put("state", relatedThread.getThreadState());
                    graph.put(relatedThread.getThreadId(), singleNodeGraph);
                    message.put(relatedThread.getThreadId(), ThreadDumpMessage.getFinalizerIdleMessage(relatedThread));
                }
            }
            
            messageObject.put("finalyzer_threads",message);
            finalJSONObject.put("finalyzer_graph", graph);

            // Collects GC thread ids. The per-type map keyed by the GC_THREAD_NAME enum gets
            // string keys at the JSON round trip.
            GcThreadsAnalyzer gcThreadsAnalyzer = new GcThreadsAnalyzer(threadList);
            gcThreadsAnalyzer.analyzeGcThreads();
            list = new ArrayList<>();
            ArrayList<ThreadInfo> gcThreads  = gcThreadsAnalyzer.getGcThreads();
            for (ThreadInfo tInfo : gcThreads) {
                list.add(tInfo.getThreadId());
            }
            finalJSONObject.put("gc_threads", list);

            JSONObject gcThreadTypesJson = new JSONObject();
            Map<GcThreadsAnalyzer.GC_THREAD_NAME, ArrayList<String>> gcThreadTypes = gcThreadsAnalyzer.getGcThreadTypes();
            finalJSONObject.put("gc_thread_types", gcThreadTypes);

            // Splits threads found by the CPU analysis into JVM-internal and application lists,
            // each reported as ids.
            CpuThreadsAnalyzer cpuThreadsAnalyzer = new CpuThreadsAnalyzer(threadList);
            cpuThreadsAnalyzer.analyzeCpuConsumingThreads();

            list = new ArrayList<>();
            ArrayList<ThreadInfo> jvmThreads = cpuThreadsAnalyzer.getRunnableJvmThreads();
            for (ThreadInfo tInfo : jvmThreads) {
                list.add(tInfo.getThreadId());
            }
            finalJSONObject.put("runnable_jvm_threads", list);

            list = new ArrayList<>();
            ArrayList<ThreadInfo> appThreads = cpuThreadsAnalyzer.getRunnableAppThreads();
            for (ThreadInfo tInfo : appThreads) {
                list.add(tInfo.getThreadId());
            }
            finalJSONObject.put("runnable_app_threads", list);
            // Added last, after every section has put its messages into messageObject.
            finalJSONObject.put("message",messageObject);

            JSONObject threadListObject = new JSONObject();
            // One entry per thread, keyed by id. threadKind, trace, current trace point, waiting
            // lock and held locks are written only when present.
            for (Map.Entry<String, ThreadInfo> entry : threadList.entrySet()) {
                JSONObject json = new JSONObject();
                json.put("name", entry.getValue().getThreadName());
                json.put("id",entry.getValue().getThreadId());
                json.put("state",entry.getValue().getThreadState());
                if(entry.getValue().getThreadKind() != null){
                    json.put("threadKind", entry.getValue().getThreadKind());
                }
                if(entry.getValue().getOriginalTraceData() != null) {
                    json.put("originalTraceData", entry.getValue().getOriginalTraceData());
                }
                if(entry.getValue().getCurrentTracePoint() != null && !(entry.getValue().getCurrentTracePoint().isEmpty())) {
                    json.put("currentTracePoint", entry.getValue().getCurrentTracePoint());
                }

                if(entry.getValue().getWaitingToLock() != null){
                    JSONObject tempJSON = new JSONObject();
                    tempJSON.put("lockName", entry.getValue().getWaitingToLock().getLockName());
                    tempJSON.put("lockId", entry.getValue().getWaitingToLock().getLockId());
                    json.put("waitingLock", tempJSON);
                }
                if(entry.getValue().getLockedInfo() != null){
                    JSONArray tempJSONArray = new JSONArray();
                    for (LockDetails lock: entry.getValue().getLockedInfo()) {
                        JSONObject tempJSON = new JSONObject();
                        tempJSON.put("lockName", lock.getLockName());
                        tempJSON.put("lockId",lock.getLockId());
                        tempJSONArray.add(tempJSON);
                    }
                    json.put("lockedLock", tempJSONArray);
                }
                threadListObject.put(entry.getValue().getThreadId(), json); 
            }
            finalJSONObject.put("thread_list", threadListObject);
            JSONParser parser = new JSONParser();
            // Serialises the report and parses it back. This turns every map key, including
            // stack-trace lists and enum constants, into a string, and leaves only json-simple
            // types.
            finalJSONObject = (JSONObject) parser.parse(finalJSONObject.toJSONString());
        }
        catch(Exception ex) {
            // Any failure is logged and parse still returns, giving back whatever keys were
            // already put.
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Exception while parsing Thread Dump ",ex);
        }
        return finalJSONObject;
    }

    /**
     * Reads the header from left to right: the quoted name, then Id=, then the state word, and
     * passes the rest on. Example: "\"pool-1-thread-3\" Id=44 BLOCKED on java.lang.Object@1a2b
     * owned by \"main\" Id=1" gives name pool-1-thread-3, id 44, state BLOCKED, and the rest "on
     * java.lang.Object@1a2b owned by \"main\" Id=1".
     */
    public void parseFirstLineOfThreadInfo(String firstLine, ThreadInfo info) {
        Pattern name = Pattern.compile("^\"[^\"]*\"");
        // Anchored at the start, so it only works after the name has been cut away and the rest
        // trimmed.
        Pattern id = Pattern.compile("^(?i)(id)=(\\d+)");
        Matcher nameMatcher = name.matcher(firstLine);
        Matcher idMatcher;
        if (nameMatcher.find()) {

            String threadName = nameMatcher.group(0);
            firstLine = firstLine.replace(threadName, "");
            threadName = threadName.replace("\"", "");
            info.setThreadName(threadName);
            firstLine = firstLine.trim();
        }
        idMatcher = id.matcher(firstLine);
        if (idMatcher.find()) {

            String threadId = idMatcher.group(0);
            firstLine = firstLine.replace(threadId, "");
            threadId = threadId.replace("Id=", "");
            threadId = threadId.trim();
            info.setThreadId(threadId);
            firstLine = firstLine.trim();
        }
        // Splits off the first word of what remains, at a space or newline, and takes it as the
        // state.
        String[] words = firstLine.split("\n| ", 2);
        THREAD_STATE state = THREAD_STATE.getThreadState(words[0]);
        // When the word is not a state, the state stays unset, and insertData will later drop the
        // thread.
        if (state != null) {
            info.setThreadState(state.name());
            firstLine = firstLine.replace(words[0], "");
            firstLine = firstLine.trim();
        }
        
        // Parse blocked thread lock information: blocked on io.netty.util.Recycler$Stack@1cd82eb0 owned by "Thread-Name" Id=44
        parseBlockedThreadLockInfo(firstLine, info);
    }
    
    // Parse blocked thread lock information from the remaining text
    private void parseBlockedThreadLockInfo(String remaining, ThreadInfo info) {
        // A header with nothing after the state, such as a plain RUNNABLE thread, has no lock to
        // record.
        if (remaining == null || remaining.isEmpty()) {
            return;
        }
        
        // Pattern: on <lockType>@<lockId> owned by "<threadName>" Id=<threadId>
        Pattern ownedByPattern = Pattern.compile("on\\s+([^@]+)@(\\S+)\\s+owned\\s+by\\s+\"[^\"]*\"\\s+Id=(\\d+)");
        Matcher ownedByMatcher = ownedByPattern.matcher(remaining);
        
        if (ownedByMatcher.find()) {
            String lockName = ownedByMatcher.group(1).trim();
            String lockId = ownedByMatcher.group(2).trim();
            String ownerThreadId = ownedByMatcher.group(3).trim();
            
            // Register this lock

                if (!lockIdVsLockDetails.containsKey(lockId)) {
                    LockDetails lock = new LockDetails(lockName, lockId);
                    lockIdVsLockDetails.put(lockId, lock);
                }
                // Uses the shared LockDetails, so the waiter and a later "-  locked" line in the
                // owner's stack refer to the same object.
                info.setWaitingToLockInfo(lockIdVsLockDetails.get(lockId));
                
                // Track which thread owns this lock
                lockIdVsOwnerThreadId.put(lockId, ownerThreadId);

        }
    }

    /**
     * Matches anywhere in the line, not just at its start.
     */
    public boolean isFirstLineOfThreadInfo(String currentLine) {
        Matcher firstLineMatcher = firstLine.matcher(currentLine);
        return firstLineMatcher.find();
    }
    
    // After parsing all threads, attribute locks to their owners based on owner thread ids
    private void attributeLocksToOwners() {
        for (Map.Entry<String, String> entry : lockIdVsOwnerThreadId.entrySet()) {
            String lockId = entry.getKey();
            String ownerThreadId = entry.getValue();
            ThreadInfo ownerThread = threadList.get(ownerThreadId);
            if (ownerThread != null && lockIdVsLockDetails.containsKey(lockId)
                    && (ownerThread.getLockedInfo() == null || !ownerThread.getLockedInfo().contains(lockIdVsLockDetails.get(lockId)))) {
                // Add this lock to the owner thread's locked info, unless its own "locked" line
                // already listed it
                ownerThread.setLockedInfo(lockIdVsLockDetails.get(lockId));
            }
        }
    }

    /**
     * Anchored at the start, so "at " inside a lock line or header doesn't count as a frame.
     */
    public boolean isStackTrace(String currentLine) {
        return tracePattern.matcher(currentLine).find();
    }

    /**
     * Stores a thread only when it has both a name and a recognised state. It copies the buffered
     * trace if the thread has none yet, then resets the flag and replaces the buffers. Replacing
     * them with new objects, instead of clearing them, keeps the stored thread's lists intact.
     */
    public void insertData(ThreadInfo info) {
        String threadName = info.getThreadName();
        if (threadName != null && !threadName.isEmpty()) {                          // inserting only if thread name is
                                                                                    // not empty because when scanning
                                                                                    // thread, threadName wouldve been
                                                                                    // populated

            String threadState = info.getThreadState();
            if (threadState != null && !threadState.isEmpty()) {
                if (traceData != null && traceData.length() > 0 && (info.getTraceData() == null || info.getTraceData().isEmpty())) {
                    info.setTraceData(traceData.toString());
                }
                if (originalTraceData != null && originalTraceData.size() > 0
                        && (info.getOriginalTraceData() == null || info.getOriginalTraceData().size() <= 0)) {
                    info.setOriginalTraceData(originalTraceData);
                }
                if (!threadList.containsKey(threadName)) {
                    // Stored under the thread id, the key that attributeLocksToOwners and the
                    // thread_list output use.
                    threadList.put(info.getThreadId(), info);
                }
                traceFlag = false;
                traceData = new StringBuffer();
                originalTraceData = new ArrayList<String>();
            }
        }
    }

}
