/*
 * Static builders that turn thread-dump analysis results into JSON message descriptors. Each
 * result holds a "messageInfo" object, and transitive results also hold a "titleMessage" object.
 * Each object carries a message property key, the raw values to substitute and a messageType
 * severity of infoMessage, warningMessage or errorMessage. No text is formatted here; keys and
 * values are handed on for rendering elsewhere, and the class keeps no state.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.ThreadDumpParser;
import com.me.apminsight.client.api.parser.data.BlockedNodes;
import com.me.apminsight.client.api.parser.data.LockDetails;
import com.me.apminsight.client.api.parser.data.ThreadInfo;
import com.me.apminsight.client.api.parser.data.TracePointDetails;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.JSONObject;

public class ThreadDumpMessage {

	/**
	 * Describes a root lock-holding thread and the threads waiting under it, with one body message
	 * and one title message. Severity depends on the child count: 3 children gives warningMessage
	 * and 25 gives errorMessage.
	 */
	public static JSONObject getTransitiveMessage(BlockedNodes rootNode) {

		JSONObject transitiveMessage = new JSONObject();
		ThreadInfo threadInfo = rootNode.getCurrentThread();
		String threadName = threadInfo.getThreadName();
		TracePointDetails currentTracePoint = threadInfo.getCurrentTracePointDetails();
		// A null lock list or child list counts as zero rather than failing.
		int lockSize = (threadInfo.getLockedInfo() != null) ? threadInfo.getLockedInfo().size() : 0;
		int threadCount = (rootNode.getChildNodes() != null) ? rootNode.getChildNodes().size() : 0;

		// get lock string
		String lockInfo = "";
		// At most two lock names are shown. For example, locks a, b and c give "a", "b", ... and a
		// single lock gives "a". With zero locks the string stays empty.
		if (lockSize == 1) {
			lockInfo = "\"" + ((LockDetails) threadInfo.getLockedInfo().get(0)).getLockName() + "\"";
		} else if (lockSize > 1) {
			lockInfo = "\"" + ((LockDetails) threadInfo.getLockedInfo().get(0)).getLockName() + "\", \""
					+ ((LockDetails) threadInfo.getLockedInfo().get(1)).getLockName() + "\", ...";
		}

		String messageProperty = "";
		// The method variant needs all four trace fields. If any one is missing, the no.method key
		// is used while the present values are still passed.
		if (currentTracePoint != null && currentTracePoint.getLineNumber() != null
				&& currentTracePoint.getPackageName() != null && currentTracePoint.getClassName() != null
				&& currentTracePoint.getMethodName() != null) {
			messageProperty = "apminsight.thread.dump.transitive.message.method";
		} else {
			messageProperty = "apminsight.thread.dump.transitive.message.no.method";
		}

		// Zero and one both pick the singular key, and likewise for the thread-count key below.
		String lockSizeMessageProperty = (lockSize > 1) ? "apminsight.locks" : "apminsight.lock";
		String threadCountMessageProperty = (threadCount > 1) ? "apminsight.threads.suffix" : "apminsight.thread.suffix";

		JSONObject messageInfo = new JSONObject();
		messageInfo.put("messageProperty", messageProperty);
		messageInfo.put("threadName", threadName);
		messageInfo.put("tracePoint", threadInfo.getCurrentTracePoint());
		messageInfo.put("lineNumber", currentTracePoint != null ? currentTracePoint.getLineNumber() : null);
		messageInfo.put("packageName", currentTracePoint != null ? currentTracePoint.getPackageName() : null);
		messageInfo.put("className", currentTracePoint != null ? currentTracePoint.getClassName() : null);
		messageInfo.put("methodName", currentTracePoint != null ? currentTracePoint.getMethodName() : null);
		messageInfo.put("lockSize", lockSize);
		messageInfo.put("lockInfo", lockInfo);
		messageInfo.put("threadCount", threadCount);
		messageInfo.put("threadCountMessageProperty", threadCountMessageProperty);
		messageInfo.put("lockSizeMessageProperty", lockSizeMessageProperty);
		messageInfo.put("messageType", (threadCount < 25) ? "warningMessage" : "errorMessage");
		transitiveMessage.put("messageInfo", messageInfo);

		// Title Message
		String titleMessageProperty = "";
		// The title needs only the package and class, a weaker condition than the body message's.
		if (currentTracePoint != null && currentTracePoint.getPackageName() != null
				&& currentTracePoint.getClassName() != null) {
			titleMessageProperty = "apminsight.thread.dump.transitive.title.message.method";
		} else {
			titleMessageProperty = "apminsight.thread.dump.transitive.title.message.no.method";
		}

		String threadCtMessageProperty = (threadCount > 1) ? "apminsight.threads" : "apminsight.thread";

		JSONObject titleMessageInfo = new JSONObject();
		titleMessageInfo.put("messageProperty", titleMessageProperty);
		titleMessageInfo.put("packageName", currentTracePoint != null ? currentTracePoint.getPackageName() : null);
		titleMessageInfo.put("className", currentTracePoint != null ? currentTracePoint.getClassName() : null);
		titleMessageInfo.put("tracePoint", threadInfo.getCurrentTracePoint());
		titleMessageInfo.put("threadCountMessageProperty", threadCtMessageProperty);
		titleMessageInfo.put("threadCount", threadCount);
		transitiveMessage.put("titleMessage", titleMessageInfo);

		return transitiveMessage;
	}

	/**
	 * Describes the thread at the node found blocking the finalizer. It branches on whether that
	 * thread holds any locks, and it uses the child count only for severity.
	 */
	public static JSONObject getFinalyzerMessage(BlockedNodes node) {

		JSONObject message = new JSONObject();
		ThreadInfo threadInfo = node.getCurrentThread();
		String threadName = threadInfo.getThreadName();
		int lockSize = (threadInfo.getLockedInfo() != null) ? threadInfo.getLockedInfo().size() : 0;
		int threadCount = (node.getChildNodes() != null) ? node.getChildNodes().size() : 0;

		// The early return leaves out lock and count fields and always reports warningMessage.
		if (lockSize == 0) { // finalizer holds no locks but is waiting for something

			String messageProperty = "apminsight.thread.dump.finalyzer.waiting.message";
			JSONObject messageInfo = new JSONObject();
			messageInfo.put("messageProperty", messageProperty);
			messageInfo.put("threadName", threadName);
			messageInfo.put("threadState", threadInfo.getThreadState());
			messageInfo.put("messageType", "warningMessage");

			message.put("messageInfo", messageInfo);
			return message;

		}

		// The lock size is at least one here, so index 0 always exists, and index 1 is read only
		// when there are two or more locks.
		String lockInfo = (lockSize == 1) ? "\"" + ((LockDetails) threadInfo.getLockedInfo().get(0)).getLockName() + "\""
				: "\"" + ((LockDetails) threadInfo.getLockedInfo().get(0)).getLockName() + "\", \""
						+ ((LockDetails) threadInfo.getLockedInfo().get(1)).getLockName() + "\", ...";

		String messageProperty = "apminsight.thread.dump.finalyzer.message";
		String lockSizeMessageProperty = (lockSize > 1) ? "apminsight.locks" : "apminsight.lock";

		JSONObject messageInfo = new JSONObject();
		messageInfo.put("messageProperty", messageProperty);
		messageInfo.put("threadName", threadName);
		messageInfo.put("lockSize", lockSize);
		messageInfo.put("lockInfo", lockInfo);
		messageInfo.put("lockSizeMessageProperty", lockSizeMessageProperty);
		// Same threshold as the transitive message: fewer than 25 child threads is a warning.
		messageInfo.put("messageType", (threadCount < 25) ? "warningMessage" : "errorMessage");

		message.put("messageInfo", messageInfo);
		return message;
	}

	/**
	 * Informational message carrying only the finalizer thread's name and state.
	 */
	public static JSONObject getFinalizerIdleMessage(ThreadInfo threadInfo) {

		JSONObject message = new JSONObject();
		String threadName = threadInfo.getThreadName();
		String threadState = threadInfo.getThreadState();

		String messageProperty = "apminsight.thread.dump.finalyzer.idle.message";
		JSONObject messageInfo = new JSONObject();
		messageInfo.put("messageProperty", messageProperty);
		messageInfo.put("threadName", threadName);
		messageInfo.put("threadState", threadState);
		messageInfo.put("messageType", "infoMessage");

		message.put("messageInfo", messageInfo);
		return message;
	}

	/**
	 * Reports an exception-related thread. Without a trace point it returns the error key with
	 * just the thread name. Otherwise the key depends on whether the frame's class type is
	 * Exception, and both cases are warnings.
	 */
	public static JSONObject getExceptionMessage(ThreadInfo threadInfo) {

		JSONObject message = new JSONObject();
		String threadName = threadInfo.getThreadName();
		TracePointDetails currentTracePoint = threadInfo.getCurrentTracePointDetails();

		String messageProperty = "";
		if (currentTracePoint == null) {
			messageProperty = "apminsight.thread.dump.exception.message.error";

			JSONObject messageInfo = new JSONObject();
			messageInfo.put("messageProperty", messageProperty);
			messageInfo.put("threadName", threadName);
			messageInfo.put("messageType", "warningMessage");

			message.put("messageInfo", messageInfo);
			return message;
		}

		if (currentTracePoint.getClassType() == TracePointDetails.TraceClassType.Exception) {
			messageProperty = "apminsight.thread.dump.exception.message.no.error";
		} else {
			messageProperty = "apminsight.thread.dump.exception.message.error";
		}

		JSONObject messageInfo = new JSONObject();
		messageInfo.put("messageProperty", messageProperty);
		messageInfo.put("threadName", threadName);
		messageInfo.put("packageName", currentTracePoint.getPackageName());
		messageInfo.put("className", currentTracePoint.getClassName());
		messageInfo.put("messageType", "warningMessage");

		message.put("messageInfo", messageInfo);
		return message;
	}

	/**
	 * Severity switches at 100 threads: 99 gives warningMessage and 100 gives errorMessage.
	 */
	public static JSONObject getLastExecutedMethodsMessage(String methodName, int threadCount) {

		JSONObject message = new JSONObject();
		String messageProperty = "apminsight.thread.dump.last.executed.methods.message";
		JSONObject messageInfo = new JSONObject();
		messageInfo.put("messageProperty", messageProperty);
		messageInfo.put("threadCount", threadCount);
		messageInfo.put("method", methodName);
		messageInfo.put("messageType", (threadCount < 100) ? "warningMessage" : "errorMessage");

		message.put("messageInfo", messageInfo);
		return message;
	}

	/**
	 * Only the first named thread is inspected, so threadNames must be non-empty and its first
	 * entry must be a key in threadInfoList. The count is the size of the name list.
	 */
	public static JSONObject getIdenticalStackTraceMessage(ArrayList<String> threadNames,
			HashMap<String, ThreadInfo> threadInfoList) {

		JSONObject message = new JSONObject();
		ThreadInfo firstThread = threadInfoList.get(threadNames.get(0));
		String threadState = firstThread.getThreadState();
		TracePointDetails currentTracePoint = firstThread.getCurrentTracePointDetails();
		int threadCount = threadNames.size();
		String messageProperty = "";

		// A blocked group with a known frame gets errorMessage plus its location. Every other case
		// reports only the count and state as a warning.
		if (ThreadDumpParser.THREAD_STATE.BLOCKED.toString().equals(threadState) && currentTracePoint != null) {
			messageProperty = "apminsight.thread.dump.identical.trace.blocked";
			JSONObject messageInfo = new JSONObject();
			messageInfo.put("messageProperty", messageProperty);
			messageInfo.put("threadCount", threadCount);
			messageInfo.put("threadState", threadState);
			messageInfo.put("lineNumber", currentTracePoint.getLineNumber());
			messageInfo.put("packageName", currentTracePoint.getPackageName());
			messageInfo.put("className", currentTracePoint.getClassName());
			messageInfo.put("methodName", currentTracePoint.getMethodName());
			messageInfo.put("messageType", "errorMessage");

			message.put("messageInfo", messageInfo);

		} else {
			messageProperty = "apminsight.thread.dump.identical.trace.not.blocked";
			JSONObject messageInfo = new JSONObject();
			messageInfo.put("messageProperty", messageProperty);
			messageInfo.put("threadCount", threadCount);
			messageInfo.put("threadState", threadState);
			messageInfo.put("messageType", "warningMessage");

			message.put("messageInfo", messageInfo);

		}

		return message;
	}
}
