package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.data.BlockedNodes;
import com.me.apminsight.client.api.parser.data.LockDetails;
import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the wait-for relation of a parsed dump (a thread waits for a lock that another thread
 * holds and does not itself wait for) and finds the two-thread deadlocks in it: A waits for a
 * lock held by B while B waits for a lock held by A.
 */
public class DeadLockAnalyzer {

    private final HashMap<String, ThreadInfo> threadInfoList;
    /** lock id -> thread holding that lock */
    private final Map<String, ThreadInfo> lockOwners = new HashMap<>();
    private final Map<ThreadInfo, BlockedNodes> nodes = new IdentityHashMap<>();
    private final ArrayList<BlockedNodes> blockedNodesList = new ArrayList<>();
    private final LinkedHashMap<ThreadInfo, ThreadInfo> deadLocks = new LinkedHashMap<>();

    public DeadLockAnalyzer(HashMap<String, ThreadInfo> threadInfoList) {
        this.threadInfoList = threadInfoList;
    }

    public void analyzeDeadLocks() {
        for (ThreadInfo thread : threadInfoList.values()) {
            List<LockDetails> held = thread.getLocksNeededByOtherThread();
            if (held != null) {
                for (LockDetails lock : held) {
                    // The first thread in HashMap iteration order that lists a lock id keeps it. A
                    // later thread listing the same id is ignored.
                    lockOwners.putIfAbsent(lock.getLockId(), thread);
                }
            }
        }
        // Runs only after every owner is known, because getBlockingThread reads lockOwners.
        for (ThreadInfo waiter : threadInfoList.values()) {
            ThreadInfo owner = getBlockingThread(waiter);
            if (owner == null) {
                continue;
            }
            BlockedNodes ownerNode = nodeOf(owner);
            // No equals is shown on BlockedNodes, so this is an identity check that keeps each
            // holder once.
            if (!blockedNodesList.contains(ownerNode)) {
                blockedNodesList.add(ownerNode);
            }
            ownerNode.addChildNode(nodeOf(waiter));

            ThreadInfo ownersBlocker = getBlockingThread(owner);
            // When the loop later reaches the other thread of the same pair, these checks skip the
            // reversed entry. They also keep any thread in at most one pair.
            if (ownersBlocker == waiter && !deadLocks.containsKey(owner) && !deadLocks.containsKey(waiter)
                    && !deadLocks.containsValue(owner) && !deadLocks.containsValue(waiter)) {
                deadLocks.put(waiter, owner);
            }
        }
    }

    /**
     * The thread that holds the lock the given thread waits for, or null when it waits for none,
     * nobody holds it, or it holds that lock itself.
     */
    private ThreadInfo getBlockingThread(ThreadInfo thread) {
        LockDetails waiting = thread.getWaitingToLock();
        if (waiting == null) {
            return null;
        }
        ThreadInfo owner = lockOwners.get(waiting.getLockId());
        // A thread waiting for a lock it holds itself gets no edge to itself.
        return owner == thread ? null : owner;
    }

    private BlockedNodes nodeOf(ThreadInfo thread) {
        // One shared node per thread, so a thread that both waits and blocks is the same object in
        // the list and in its holder's children.
        return nodes.computeIfAbsent(thread, BlockedNodes::new);
    }

    /**
     * One node per thread that blocks at least one other thread; its children are the threads
     * waiting for its locks.
     */
    public ArrayList<BlockedNodes> getBlockedNodesList() {
        return blockedNodesList;
    }

    /** Each two-thread deadlock once, as waiter -> holder of the waited lock. */
    public Map<ThreadInfo, ThreadInfo> getDeadLocks() {
        return deadLocks;
    }
}
