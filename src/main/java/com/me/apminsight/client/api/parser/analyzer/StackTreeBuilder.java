package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Merges the stacks of all threads into call trees. The stack tree starts at the outermost frames
 * (e.g. Thread.run) and branches towards the frames the threads are executing now; the reverse
 * tree starts at the current frames and branches towards their callers. Each node carries the
 * frame ("name"), the number of threads through it ("count"), the ids of the threads that end there
 * ("threads") and its "children".
 */
public class StackTreeBuilder {

    private static final String ROOT_NAME = "All Threads";

    private final HashMap<String, ThreadInfo> threadInfoList;
    private JSONObject finalNode;
    private JSONObject reverseJson;

    public StackTreeBuilder(HashMap<String, ThreadInfo> threadInfoList) {
        this.threadInfoList = threadInfoList;
    }

    /** Builds both trees; a dump without any stack frame leaves them null. */
    public void constructStackTree() {
        // The root count ends up as the number of threads that have at least one frame.
        JSONObject root = newNode(ROOT_NAME);
        JSONObject reverseRoot = newNode(ROOT_NAME);
        boolean anyFrame = false;
        for (ThreadInfo info : threadInfoList.values()) {
            List<String> frames = framesOf(info);
            // Threads without "at " lines appear in neither tree and are not counted at the root.
            if (frames.isEmpty()) {
                continue;
            }
            anyFrame = true;
            // frames are top (current) first, as in the dump
            List<String> outermostFirst = new ArrayList<>(frames);
            // Reverses a copy, so the frames list stays current-first for the reverse tree.
            Collections.reverse(outermostFirst);
            // For frames [c, b, a] (c current): this adds All Threads > a > b > c with the id at
            // c. The next line adds All Threads > c > b > a with the id at a.
            addPath(root, outermostFirst, info.getThreadId());
            addPath(reverseRoot, frames, info.getThreadId());
        }
        if (anyFrame) {
            finalNode = root;
            reverseJson = reverseRoot;
        }
    }

    private static List<String> framesOf(ThreadInfo info) {
        List<String> frames = new ArrayList<>();
        List<String> lines = info.getOriginalTraceData();
        if (lines == null) {
            return frames;
        }
        for (String line : lines) {
            String trimmed = line == null ? "" : line.trim();
            // Only frame lines are used; lines such as "- locked ..." are skipped.
            if (trimmed.startsWith("at ")) {
                frames.add(trimmed.substring(3).trim());
            }
        }
        return frames;
    }

    @SuppressWarnings("unchecked")
    private static void addPath(JSONObject root, List<String> frames, String threadId) {
        JSONObject node = root;
        increment(node);
        for (String frame : frames) {
            JSONArray children = (JSONArray) node.get("children");
            JSONObject next = null;
            // Children match on exact frame text, including file and line, so the same method at
            // two lines forms two branches.
            for (Object child : children) {
                if (frame.equals(((JSONObject) child).get("name"))) {
                    next = (JSONObject) child;
                    break;
                }
            }
            if (next == null) {
                next = newNode(frame);
                children.add(next);
            }
            increment(next);
            node = next;
        }
        ((JSONArray) node.get("threads")).add(threadId);
    }

    @SuppressWarnings("unchecked")
    private static void increment(JSONObject node) {
        // Expects the Integer that newNode stores under "count".
        node.put("count", ((Integer) node.get("count")) + 1);
    }

    @SuppressWarnings("unchecked")
    private static JSONObject newNode(String name) {
        JSONObject node = new JSONObject();
        node.put("name", name);
        node.put("count", 0);
        node.put("threads", new JSONArray());
        node.put("children", new JSONArray());
        return node;
    }

    public JSONObject getFinalNode() {
        return finalNode;
    }

    public JSONObject getReverseJson() {
        return reverseJson;
    }
}
