/*
 * Splits the RUNNABLE threads of a parsed thread dump into those that only look busy and those
 * presumed to be running application code. A thread lands in the JVM list when it has no current
 * trace point, when its outer class is in a fixed set, when its class.method() key is in a fixed
 * list, or when its method name contains wait, park or sleep. Every other runnable thread goes to
 * the application list and is tagged RUNNABLE_APP. The constructor stores the thread map and fills
 * both lookup tables; analyzeCpuConsumingThreads must run before the getters return anything.
 * Class and method names come from parsing the current trace point string.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.me.apminsight.client.api.parser.ThreadDumpParser;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

public class CpuThreadsAnalyzer {
    /**
     * The initializer is replaced by the map passed to the constructor.
     */
    private HashMap<String, ThreadInfo> threadInfoList = new HashMap<>();
    /**
     * Used as a set: only the presence of a key is tested.
     */
    private HashMap<String, Boolean> confusingClassNames = new HashMap<>();
    private ArrayList<String> confusingMethodNames = new ArrayList<>();

    /**
     * Both result lists are filled only by analyzeCpuConsumingThreads and never cleared, so a
     * second call appends the same threads again.
     */
    private ArrayList<ThreadInfo> runnableJvmThreads = new ArrayList<>();
    private ArrayList<ThreadInfo> runnableAppThreads = new ArrayList<>();
    
    public CpuThreadsAnalyzer(HashMap<String, ThreadInfo> threadInfoList) {

        this.threadInfoList =  threadInfoList;
        populateConfusingClassNames();
        populateConfusingMethodNames();
        
    }

    public void analyzeCpuConsumingThreads() {
        try {
            for (Map.Entry<String, ThreadInfo> entry : threadInfoList.entrySet()) {
                ThreadInfo info = entry.getValue();
                // Non-runnable threads are skipped entirely and appear in neither list.
                if (!(ThreadDumpParser.THREAD_STATE.RUNNABLE.name().equals(info.getThreadState())))
                    continue;  
                // A runnable thread with no trace point is counted as a JVM thread, since there is
                // no frame to classify.
                if(info.getCurrentTracePoint() == null) {
                    runnableJvmThreads.add(info);
                    continue;
                }

                String className = getCurrentClassName(info.getCurrentTracePoint());
                String methodName = getCurrentMethodName(info.getCurrentTracePoint(), className);
                
                // The lookup uses the outer class name, because getCurrentClassName cuts at the
                // first "$".
                if(confusingClassNames.get(className) != null) {
                    runnableJvmThreads.add(info);
                    continue;
                }

                int endIndex = methodName.lastIndexOf("(");  //removing parameters from method name
                if(endIndex != -1) {
                    methodName = methodName.substring(0, endIndex);
                }

                // Worked example: "java.lang.Thread.sleep(Native Method)" gives class
                // "java.lang.Thread" and method "sleep(Native Method)", cut to "sleep", so the key
                // is "java.lang.Thread.sleep()", which matches the list.
                String key = className.trim() + "." + methodName.trim() + "()";
                if(confusingMethodNames.contains(key)) {
                    runnableJvmThreads.add(info);
                    continue;
                }

                // A case-insensitive substring test, so names such as "awaitNanos" or "parkNanos"
                // also go to the JVM list.
                if(methodName.toLowerCase().contains("wait") || methodName.toLowerCase().contains("park") || methodName.toLowerCase().contains("sleep")) {
                    runnableJvmThreads.add(info);
                } else {
                    runnableAppThreads.add(info);
                    info.setThreadKind("RUNNABLE_APP");
                }
            }
        } catch(Exception e) {
            // Any exception ends the loop. Threads classified before it stay in the lists and the
            // rest are left out.
            APMInsightLogger.getClientLogger().log(Level.WARNING, "Exception while analyzing Cpu Consuming Threads ", e);
        }
    }
    

    /**
     * Example: "pkg.Outer$Inner.run(Outer.java:10)" becomes "pkg.Outer$Inner.run" after cutting at
     * the last "(", then "pkg.Outer$Inner" after cutting at the last ".", then "pkg.Outer" after
     * cutting at the first "$". With no dot, the whole remaining string is returned as the class
     * name.
     */
    public String getCurrentClassName(String currentTracePoint) {
        currentTracePoint = currentTracePoint.trim();

        int endIndex = currentTracePoint.lastIndexOf("(");  //removing parameters from method name
        if(endIndex != -1) {
            currentTracePoint = currentTracePoint.substring(0, endIndex);
        }

        endIndex = currentTracePoint.lastIndexOf(".");  //className + "." + method name
        if(endIndex == -1) {
            endIndex = currentTracePoint.length();
        }
        String className = currentTracePoint.substring(0, endIndex);

        endIndex = className.indexOf("$");
        if(endIndex != -1) {
            className = className.substring(0, endIndex);
        }

        return className;
    }

    /**
     * String.replace removes every occurrence of the class name. The method name is whatever
     * follows the first remaining dot and still carries its parameter part, which the caller
     * strips.
     */
    public String getCurrentMethodName(String currentTracePoint, String className) {
        currentTracePoint = currentTracePoint.trim();
        currentTracePoint = currentTracePoint.replace(className, "").trim();
        
        int startIndex = currentTracePoint.indexOf(".");
        if(startIndex == -1)
            startIndex = 0;
        else 
            startIndex+=1;

        String methodName = currentTracePoint.substring(startIndex, currentTracePoint.length());
        

        return methodName;
    }

    /**
     * Matched against the outer class name derived from the current trace point.
     */
    public void populateConfusingClassNames() {
        confusingClassNames.put("org.apache.tomcat.jni.Socket", true);
        confusingClassNames.put("org.apache.tomcat.jni.Poll", true);
        confusingClassNames.put("jrockit.ext.epoll.EPoll", true);
        confusingClassNames.put("sun.nio.fs.LinuxWatchService", true);
        confusingClassNames.put("sun.nio.fs.AbstractWatchService", true);
    }

  
    /**
     * Entries use the class.method() form that analyzeCpuConsumingThreads builds from the trace
     * point.
     */
    public void populateConfusingMethodNames() {
        confusingMethodNames.add("java.lang.Thread.sleep()");
        confusingMethodNames.add("java.lang.Object.wait()");
        confusingMethodNames.add("sun.misc.Unsafe.park()");
        confusingMethodNames.add("java.lang.UNIXProcess.waitForProcessExit()");
        confusingMethodNames.add("sun.nio.ch.EPoll.epollWait()");
        confusingMethodNames.add("java.lang.ref.Reference.waitForReferencePendingList()");
        confusingMethodNames.add("sun.nio.ch.PollArrayWrapper.poll0()");
    }

    public ArrayList<ThreadInfo> getRunnableJvmThreads() {
        return runnableJvmThreads;
    }
    
    public ArrayList<ThreadInfo> getRunnableAppThreads(){
    	return runnableAppThreads;
    }
}
