/*
 * Callers first pass each thread of one deadlock through combineDeadlockData, which gathers them
 * in one JSONObject, and then call one arrange method on that object. Both arrange methods order
 * the threads with orderByWaits. They then build two position lists indexed like that order, one
 * for threads and one for the lock each thread waits for, and hand them to build. build writes
 * "nodes" and "links" into the same object and replaces any earlier ones. The holder of a lock is
 * looked up only among the collected threads.
 */
package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.data.LockDetails;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Turns the threads of one deadlock into graph data. combineDeadlockData collects the threads
 * under "threads"; the arrange methods then add "nodes" (threads and the locks between them, with
 * x/y positions) and "links" (thread -> lock it waits for, lock -> thread holding it).
 */
public class DeadlockGraph {

    private static final String THREADS = "threads";

    @SuppressWarnings("unchecked")
    public JSONObject combineDeadlockData(ThreadInfo threadInfo, JSONObject deadlock) {
        // A null deadlock starts a new object, so the first call can pass null and keep the
        // returned object for the later calls.
        if (deadlock == null) {
            deadlock = new JSONObject();
        }
        JSONArray threads = (JSONArray) deadlock.get(THREADS);
        if (threads == null) {
            threads = new JSONArray();
            deadlock.put(THREADS, threads);
        }
        // A thread whose id is already listed is skipped, so adding a thread twice leaves one
        // entry. A thread with a null id never matches and is always added.
        for (Object existing : threads) {
            if (threadInfo.getThreadId() != null && threadInfo.getThreadId().equals(((JSONObject) existing).get("id"))) {
                return deadlock;
            }
        }
        JSONObject thread = new JSONObject();
        thread.put("id", threadInfo.getThreadId());
        thread.put("name", threadInfo.getThreadName());
        thread.put("state", threadInfo.getThreadState());
        if (threadInfo.getCurrentTracePoint() != null) {
            thread.put("currentTracePoint", threadInfo.getCurrentTracePoint());
        }
        if (threadInfo.getWaitingToLock() != null) {
            thread.put("waitingLock", threadInfo.getWaitingToLock().toJSON());
        }
        // lockedLock is always written, empty when the thread holds nothing, so holders() finds
        // the key on every thread added here.
        JSONArray locked = new JSONArray();
        List<LockDetails> held = threadInfo.getLocksNeededByOtherThread();
        if (held != null) {
            for (LockDetails lock : held) {
                locked.add(lock.toJSON());
            }
        }
        thread.put("lockedLock", locked);
        threads.add(thread);
        return deadlock;
    }

    /**
     * Threads in a row (y = 0, x = 0, 2, 4, ...); the lock each one waits for sits between it and
     * the next thread one row above, and the lock closing the chain back to the first thread sits
     * in the middle one row below.
     */
    public void arrangeLinearDeadlockNodes(JSONObject deadlock) {
        List<JSONObject> threads = orderByWaits(deadlock);
        int n = threads.size();
        List<double[]> threadPos = new ArrayList<>();
        List<double[]> lockPos = new ArrayList<>();
        // For n = 3 the threads sit at (0,0), (2,0) and (4,0). The first two locks sit at (1,-1)
        // and (3,-1), each between its waiter and the next thread. The last thread's lock sits at
        // (2,1), midway under the row. With n = 1 the single lock sits at (0,1).
        for (int i = 0; i < n; i++) {
            threadPos.add(new double[] { 2 * i, 0 });
            if (i < n - 1) {
                lockPos.add(new double[] { 2 * i + 1, -1 });
            } else {
                lockPos.add(new double[] { n - 1, 1 });
            }
        }
        build(deadlock, threads, threadPos, lockPos);
    }

    /**
     * Threads and the locks between them alternate round a unit circle, in wait order.
     */
    public void arrangeCircularDeadlockNodes(JSONObject deadlock) {
        List<JSONObject> threads = orderByWaits(deadlock);
        int n = threads.size();
        List<double[]> threadPos = new ArrayList<>();
        List<double[]> lockPos = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // There are 2n evenly spaced angles: even indexes for threads and odd ones for the
            // lock each thread waits for, so each lock falls between its waiter and the next
            // thread. For n = 2, thread 0 is at (1,0), its lock at (0,1), thread 1 at (-1,0) and
            // its lock at (0,-1).
            threadPos.add(onCircle(2 * i, 2 * n));
            lockPos.add(onCircle(2 * i + 1, 2 * n));
        }
        build(deadlock, threads, threadPos, lockPos);
    }

    private static double[] onCircle(int index, int count) {
        // Rounding to three decimals also turns tiny floating residues, such as cos(π/2) ≈ 6e-17,
        // into 0.0.
        double angle = 2 * Math.PI * index / count;
        return new double[] { Math.round(Math.cos(angle) * 1000) / 1000.0, Math.round(Math.sin(angle) * 1000) / 1000.0 };
    }

    @SuppressWarnings("unchecked")
    private void build(JSONObject deadlock, List<JSONObject> threads, List<double[]> threadPos, List<double[]> lockPos) {
        Map<String, String> lockHolder = holders(threads);
        JSONArray nodes = new JSONArray();
        JSONArray links = new JSONArray();
        // The position lists are indexed like threads. A thread that waits for no lock gets no
        // lock node, so its lockPos entry goes unused.
        for (int i = 0; i < threads.size(); i++) {
            JSONObject thread = threads.get(i);
            JSONObject node = new JSONObject();
            node.put("id", thread.get("id"));
            node.put("type", "thread");
            node.put("name", thread.get("name"));
            node.put("state", thread.get("state"));
            node.put("x", threadPos.get(i)[0]);
            node.put("y", threadPos.get(i)[1]);
            nodes.add(node);
            JSONObject waiting = (JSONObject) thread.get("waitingLock");
            if (waiting == null) {
                continue;
            }
            String lockId = (String) waiting.get("lockId");
            JSONObject lockNode = new JSONObject();
            lockNode.put("id", lockId);
            lockNode.put("type", "lock");
            lockNode.put("name", waiting.get("lockName"));
            lockNode.put("x", lockPos.get(i)[0]);
            lockNode.put("y", lockPos.get(i)[1]);
            nodes.add(lockNode);
            links.add(link(thread.get("id"), lockId, "waiting"));
            // A lock held by a thread outside the collected ones gets only its waiting link and no
            // locked_by link.
            if (lockHolder.containsKey(lockId)) {
                links.add(link(lockId, lockHolder.get(lockId), "locked_by"));
            }
        }
        // An empty thread list still writes empty nodes and links arrays.
        deadlock.put("nodes", nodes);
        deadlock.put("links", links);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject link(Object source, Object target, String relation) {
        JSONObject link = new JSONObject();
        link.put("source", source);
        link.put("target", target);
        link.put("relation", relation);
        return link;
    }

    private static Map<String, String> holders(List<JSONObject> threads) {
        Map<String, String> lockHolder = new HashMap<>();
        for (JSONObject thread : threads) {
            JSONArray locked = (JSONArray) thread.get("lockedLock");
            if (locked != null) {
                for (Object lock : locked) {
                    // When several threads list the same lock id, the one listed last becomes its
                    // holder.
                    lockHolder.put((String) ((JSONObject) lock).get("lockId"), (String) thread.get("id"));
                }
            }
        }
        return lockHolder;
    }

    /**
     * The collected threads starting with the first one, each followed by the holder of the lock
     * it waits for; threads that the walk does not reach keep their collected order at the end.
     */
    private static List<JSONObject> orderByWaits(JSONObject deadlock) {
        JSONArray collected = (JSONArray) deadlock.get(THREADS);
        List<JSONObject> ordered = new ArrayList<>();
        if (collected == null || collected.isEmpty()) {
            return ordered;
        }
        List<JSONObject> threads = new ArrayList<>();
        Map<String, JSONObject> byId = new HashMap<>();
        for (Object o : collected) {
            threads.add((JSONObject) o);
            byId.put((String) ((JSONObject) o).get("id"), (JSONObject) o);
        }
        Map<String, String> lockHolder = holders(threads);
        JSONObject current = threads.get(0);
        // The walk stops when a thread waits for nothing, when the lock's holder is not among the
        // collected threads, or when it comes back to a thread already ordered. For example,
        // collected [B, A], where B waits for a lock held by A and A waits for one held by B,
        // walks B, A and then B again, giving [B, A].
        while (current != null && !ordered.contains(current)) {
            ordered.add(current);
            JSONObject waiting = (JSONObject) current.get("waitingLock");
            String holder = waiting == null ? null : lockHolder.get(waiting.get("lockId"));
            current = holder == null ? null : byId.get(holder);
        }
        // Threads the walk never reached, such as a second branch waiting on the same holder, are
        // appended in collected order.
        for (JSONObject thread : threads) {
            if (!ordered.contains(thread)) {
                ordered.add(thread);
            }
        }
        return ordered;
    }

}
