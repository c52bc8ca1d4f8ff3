package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.data.BlockedNodes;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Works on the blocking tree of DeadLockAnalyzer. Every thread waits for at most one lock, so
 * following "waits for the holder" from any thread either ends at a thread that waits for nobody
 * or runs into a cycle. Cycles are circular deadlocks (those of two threads already reported by
 * DeadLockAnalyzer are left out); a holder that waits for nobody and blocks others is the root of
 * a linear (transitive) lock chain.
 */
public class CircularDeadlockAnalyzer {

    /**
     * Holders that block at least one thread; the same node objects also appear as children of
     * other holders.
     */
    private final ArrayList<BlockedNodes> blockedNodesList;
    private final Map<ThreadInfo, ThreadInfo> deadLocks;
    private final ArrayList<ArrayList<ThreadInfo>> circularDeadlocks = new ArrayList<>();
    private final ArrayList<BlockedNodes> linearLocks = new ArrayList<>();

    public CircularDeadlockAnalyzer(ArrayList<BlockedNodes> blockedNodesList, Map<ThreadInfo, ThreadInfo> deadLocks) {
        this.blockedNodesList = blockedNodesList != null ? blockedNodesList : new ArrayList<>();
        this.deadLocks = deadLocks;
    }

    public void analyzeCircularDeadlocks() {
        // waiter -> holder of the lock it waits for
        Map<ThreadInfo, ThreadInfo> blockedBy = new IdentityHashMap<>();
        // Maps each waiter to the thread holding its lock. If a waiter is listed under several
        // holders, the last holder put wins.
        for (BlockedNodes holder : blockedNodesList) {
            for (BlockedNodes waiter : holder.getChildNodes()) {
                blockedBy.put(waiter.getCurrentThread(), holder.getCurrentThread());
            }
        }
        Set<Set<ThreadInfo>> seenCycles = new HashSet<>();
        for (BlockedNodes node : blockedNodesList) {
            List<ThreadInfo> path = new ArrayList<>();
            ThreadInfo current = node.getCurrentThread();
            // Identity lookup. The walk ends either at a thread that waits for nobody (null) or at
            // a thread already on the path, which closes a cycle.
            while (current != null && !containsSame(path, current)) {
                path.add(current);
                current = blockedBy.get(current);
            }
            // The chain from this start reaches a thread that is not blocked, so there is no cycle
            // here.
            if (current == null) {
                continue;
            }
            // Only the tail from the first visit of the repeated thread is the cycle. For example,
            // path [A, B, C] with current B gives [B, C]; A leads into the cycle but is not part
            // of it.
            ArrayList<ThreadInfo> cycle = new ArrayList<>(path.subList(indexOfSame(path, current), path.size()));
            // Identity set, so the same cycle reached from another start (as a rotation, e.g. [C,
            // B]) counts once.
            Set<ThreadInfo> members = Collections.newSetFromMap(new IdentityHashMap<>());
            members.addAll(cycle);
            if (seenCycles.contains(members) || isReportedPair(cycle)) {
                continue;
            }
            seenCycles.add(members);
            circularDeadlocks.add(cycle);
        }
        for (BlockedNodes node : blockedNodesList) {
            // A thread not in blockedBy waits for no held lock. Holders of cycles are always in
            // it, so they never show up here.
            if (!blockedBy.containsKey(node.getCurrentThread()) && !node.getChildNodes().isEmpty()) {
                linearLocks.add(node);
            }
        }
    }

    private boolean isReportedPair(List<ThreadInfo> cycle) {
        if (cycle.size() != 2 || deadLocks == null) {
            return false;
        }
        ThreadInfo a = cycle.get(0);
        ThreadInfo b = cycle.get(1);
        // deadLocks holds each pair in one direction only, so both orientations are tried.
        // Comparison is by identity.
        return deadLocks.get(a) == b || deadLocks.get(b) == a;
    }

    private static boolean containsSame(List<ThreadInfo> list, ThreadInfo thread) {
        return indexOfSame(list, thread) != -1;
    }

    private static int indexOfSame(List<ThreadInfo> list, ThreadInfo thread) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == thread) {
                return i;
            }
        }
        return -1;
    }

    /** Each cycle once, in wait order: every thread waits for a lock held by the next one. */
    public ArrayList<ArrayList<ThreadInfo>> getCircularDeadlocks() {
        return circularDeadlocks;
    }

    /** Roots of the lock chains: threads that block others and wait for no held lock. */
    public ArrayList<BlockedNodes> getLinearLocks() {
        return linearLocks;
    }
}
