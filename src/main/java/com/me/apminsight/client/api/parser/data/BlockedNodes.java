package com.me.apminsight.client.api.parser.data;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A node of the "who blocks whom" tree of a thread dump: the current thread holds a lock that the
 * threads of the child nodes wait for; their children in turn wait for locks that they hold.
 */
public class BlockedNodes {

    private final ThreadInfo currentThread;
    private final ArrayList<BlockedNodes> childNodes = new ArrayList<>();

    public BlockedNodes(ThreadInfo currentThread) {
        this.currentThread = currentThread;
    }

    public ThreadInfo getCurrentThread() {
        return currentThread;
    }

    public ArrayList<BlockedNodes> getChildNodes() {
        return childNodes;
    }

    public void addChildNode(BlockedNodes child) {
        // Ignores null, the node itself, and a child already present (identity), so re-adding the
        // same waiter has no effect.
        if (child != null && child != this && !childNodes.contains(child)) {
            childNodes.add(child);
        }
    }

    /**
     * Depth first walk from node: adds the node's thread and then the threads of its subtree to
     * threads (each thread once, so a cycle cannot loop) and returns that list.
     */
    public ArrayList<ThreadInfo> traverseUsingDFS(BlockedNodes node, ArrayList<ThreadInfo> threads) {
        // Works on the node argument, not on this. The contains check is a linear scan of threads.
        if (node == null || node.getCurrentThread() == null || threads.contains(node.getCurrentThread())) {
            return threads;
        }
        threads.add(node.getCurrentThread());
        for (BlockedNodes child : node.getChildNodes()) {
            traverseUsingDFS(child, threads);
        }
        return threads;
    }

    /**
     * Writes the subtree of node into json as a graph node: name, id and state of the thread,
     * the locks it holds that others wait for, the lock it waits for, and its blocked threads
     * under "children". Each thread is drawn once.
     */
    @SuppressWarnings("unchecked")
    public JSONObject traverseNodes(BlockedNodes node, JSONObject json) {
        return traverseNodes(node, json, new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    private JSONObject traverseNodes(BlockedNodes node, JSONObject json, Map<ThreadInfo, Boolean> drawn) {
        // Unlike traverseUsingDFS, this assumes node and its thread are non-null.
        ThreadInfo thread = node.getCurrentThread();
        // Marked before recursing, so a path leading back to this thread stops. A thread reachable
        // along two paths is drawn only under the first.
        drawn.put(thread, Boolean.TRUE);
        json.put("name", thread.getThreadName());
        json.put("id", thread.getThreadId());
        json.put("state", thread.getThreadState());
        List<LockDetails> held = thread.getLocksNeededByOtherThread();
        // "lockedLock" is written only when non-empty, and "children" likewise below, so leaves
        // carry neither key.
        if (held != null && !held.isEmpty()) {
            JSONArray locks = new JSONArray();
            for (LockDetails lock : held) {
                locks.add(lock.toJSON());
            }
            json.put("lockedLock", locks);
        }
        if (thread.getWaitingToLock() != null) {
            json.put("waitingLock", thread.getWaitingToLock().toJSON());
        }
        JSONArray children = new JSONArray();
        for (BlockedNodes child : node.getChildNodes()) {
            if (!drawn.containsKey(child.getCurrentThread())) {
                children.add(traverseNodes(child, new JSONObject(), drawn));
            }
        }
        if (!children.isEmpty()) {
            json.put("children", children);
        }
        return json;
    }

}
