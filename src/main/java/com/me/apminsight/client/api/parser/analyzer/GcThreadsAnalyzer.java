package com.me.apminsight.client.api.parser.analyzer;

import com.me.apminsight.client.api.parser.data.ThreadInfo;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Picks the garbage collector's threads out of a dump by their names and sorts them by collector.
 */
public class GcThreadsAnalyzer {

    /**
     * The collectors, each with the thread name prefixes that its JVM threads carry.
     */
    public enum GC_THREAD_NAME {
        /**
         * The trailing space keeps names that merely start with "G1" (e.g. "G1x") from matching.
         */
        G1("G1 "),
        PARALLEL("GC Thread#", "ParGC Thread#", "GC task thread#", "Gang worker#"),
        CMS("Concurrent Mark-Sweep GC Thread", "CMS "),
        ZGC("ZGC", "ZDirector", "ZDriver", "ZStat", "ZUncommitter", "ZUnmapper", "ZWorker", "ZRelocate", "ZMark"),
        SHENANDOAH("Shenandoah");

        private final String[] prefixes;

        GC_THREAD_NAME(String... prefixes) {
            this.prefixes = prefixes;
        }

        /** The collector whose prefix the thread name starts with (case ignored), or null. */
        public static GC_THREAD_NAME getGcThreadType(String threadName) {
            if (threadName == null) {
                return null;
            }
            // Both the name and the prefixes are trimmed and lowercased before comparison.
            String name = threadName.trim().toLowerCase();
            // The first match in declaration order wins, so a new prefix that overlaps another
            // depends on where its constant is placed.
            for (GC_THREAD_NAME type : values()) {
                for (String prefix : type.prefixes) {
                    if (name.startsWith(prefix.toLowerCase())) {
                        return type;
                    }
                }
            }
            return null;
        }
    }

    private final HashMap<String, ThreadInfo> threadInfoList;
    private final ArrayList<ThreadInfo> gcThreads = new ArrayList<>();
    private final Map<GC_THREAD_NAME, ArrayList<String>> gcThreadTypes = new EnumMap<>(GC_THREAD_NAME.class);

    public GcThreadsAnalyzer(HashMap<String, ThreadInfo> threadInfoList) {
        this.threadInfoList = threadInfoList;
    }

    /** Collects the GC threads, groups their ids by collector and marks them with the kind "GC". */
    public void analyzeGcThreads() {
        for (ThreadInfo info : threadInfoList.values()) {
            GC_THREAD_NAME type = GC_THREAD_NAME.getGcThreadType(info.getThreadName());
            if (type == null) {
                continue;
            }
            gcThreads.add(info);
            // Ids are grouped per collector, in map iteration order; a null id is stored as null.
            gcThreadTypes.computeIfAbsent(type, t -> new ArrayList<>()).add(info.getThreadId());
            // Marks the shared ThreadInfo itself, so every later user of it sees the kind "GC".
            info.setThreadKind("GC");
        }
    }

    public ArrayList<ThreadInfo> getGcThreads() {
        return gcThreads;
    }

    public Map<GC_THREAD_NAME, ArrayList<String>> getGcThreadTypes() {
        return gcThreadTypes;
    }
}
