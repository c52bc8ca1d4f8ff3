/*
 * Feeds a text thread dump to ThreadDumpParser and checks the lock analysis and stack grouping in
 * the JSON it returns. The dump holds a two-thread deadlock and a three-thread ring with one
 * ReentrantLock synchronizer. It also holds a running thread that owns a lock two others block on,
 * and a GC thread with no frames. Each test parses the dump afresh and reads keys such as
 * deadlock_grouping, transitive_graph, stack_tree and gc_thread_types.
 */
package com.me.apminsight.client.api.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.jupiter.api.Test;

/** A ThreadMXBean-style dump analysed by ThreadDumpParser and the lock analyzers. */
class ThreadDumpDeadlockTest {

    /**
     * Each thread is a header line with its id, its state, the lock it waits for and that lock's
     * owner, then tab-indented frames and lock lines; blank lines separate threads.
     */
    private static final String DUMP = String.join("\n",
            // two threads holding each other's lock
            "\"T1\" Id=11 BLOCKED on java.lang.Object@1111 owned by \"T2\" Id=12",
            "\tat com.acme.Bank.transfer(Bank.java:20)",
            "\t-  blocked on java.lang.Object@1111",
            "\t-  locked java.lang.Object@2222",
            "\tat java.lang.Thread.run(Thread.java:833)",
            "",
            "\"T2\" Id=12 BLOCKED on java.lang.Object@2222 owned by \"T1\" Id=11",
            "\tat com.acme.Bank.transfer(Bank.java:20)",
            "\t-  blocked on java.lang.Object@2222",
            "\t-  locked java.lang.Object@1111",
            "\tat java.lang.Thread.run(Thread.java:833)",
            "",
            // three threads in a ring: A waits for B, B for C, C for A
            "\"A\" Id=21 BLOCKED on java.lang.String@b1 owned by \"B\" Id=22",
            "\tat com.acme.Ring.step(Ring.java:5)",
            "\t-  blocked on java.lang.String@b1",
            "\t-  locked java.lang.String@a1",
            "",
            "\"B\" Id=22 WAITING on java.util.concurrent.locks.ReentrantLock$NonfairSync@c1 owned by \"C\" Id=23",
            "\tat sun.misc.Unsafe.park(Native Method)",
            "\t-  waiting on java.util.concurrent.locks.ReentrantLock$NonfairSync@c1",
            "\tat com.acme.Ring.step(Ring.java:7)",
            "\t-  locked java.lang.String@b1",
            "",
            "\"C\" Id=23 BLOCKED on java.lang.String@a1 owned by \"A\" Id=21",
            "\tat com.acme.Ring.step(Ring.java:5)",
            "\t-  blocked on java.lang.String@a1",
            "",
            "\tNumber of locked synchronizers = 1",
            "\t- java.util.concurrent.locks.ReentrantLock$NonfairSync@c1",
            "",
            // one running holder blocking two threads
            "\"holder\" Id=31 RUNNABLE",
            "\tat com.acme.Cache.reload(Cache.java:40)",
            "\t-  locked java.lang.Object@h1",
            "\tat java.lang.Thread.run(Thread.java:833)",
            "",
            "\"reader-1\" Id=32 BLOCKED on java.lang.Object@h1 owned by \"holder\" Id=31",
            "\tat com.acme.Cache.get(Cache.java:12)",
            "\t-  blocked on java.lang.Object@h1",
            "\tat java.lang.Thread.run(Thread.java:833)",
            "",
            "\"reader-2\" Id=33 BLOCKED on java.lang.Object@h1 owned by \"holder\" Id=31",
            "\tat com.acme.Cache.get(Cache.java:12)",
            "\t-  blocked on java.lang.Object@h1",
            "\tat java.lang.Thread.run(Thread.java:833)",
            "",
            "\"G1 Conc#0\" Id=41 RUNNABLE",
            "");

    /**
     * Lists are compared as sets, so the order in which the parser emits ids does not matter.
     */
    private static Set<Object> set(Object list) {
        return new HashSet<>((List<?>) list);
    }

    @Test
    void findsPairRingAndChainOfBlockedThreads() {
        JSONObject result = new ThreadDumpParser().parse(null, DUMP);

        JSONObject grouping = (JSONObject) result.get("deadlock_grouping");
        // T1 (11) and T2 (12) each wait for a lock the other holds.
        assertEquals(new HashSet<>(Arrays.asList("11", "12")), set(grouping.get("deadlock_threads")));
        // A, B and C form a cycle of three, with B waiting on a synchronizer rather than a
        // monitor; the cycle is reported apart from the two-thread pair.
        assertEquals(new HashSet<>(Arrays.asList("21", "22", "23")), set(grouping.get("circular_deadlock_threads")));
        // The holder 31 and the two readers blocked on its lock h1 form a chain, not a cycle.
        assertEquals(new HashSet<>(Arrays.asList("31", "32", "33")), set(result.get("transitive_threads")));

        JSONObject pair = (JSONObject) ((JSONArray) result.get("deadlock_graph")).get(0);
        assertEquals(4, ((JSONArray) pair.get("nodes")).size()); // two threads, two locks
        Set<String> links = new HashSet<>();
        for (Object link : (JSONArray) pair.get("links")) {
            JSONObject l = (JSONObject) link;
            links.add(l.get("source") + ">" + l.get("target"));
        }
        // Links go from a waiting thread to the lock it waits on, and from a lock to its owner: 11
        // waits on 1111, owned by 12, and 12 waits on 2222, owned by 11.
        assertEquals(new HashSet<>(Arrays.asList("11>1111", "1111>12", "12>2222", "2222>11")), links);

        JSONObject ring = (JSONObject) ((JSONArray) result.get("circular_deadlock_graph")).get(0);
        // Three threads plus the three locks b1, c1 and a1 between them.
        assertEquals(6, ((JSONArray) ring.get("nodes")).size());

        // The chain is keyed by the holder's id, with each reader blocked on it as a child.
        JSONObject chain = (JSONObject) ((JSONObject) result.get("transitive_graph")).get("31");
        assertEquals(2, ((JSONArray) chain.get("children")).size());
        JSONObject message = (JSONObject) ((JSONObject) ((JSONObject) result.get("message")).get("transitive_threads")).get("31");
        // threadCount counts the two blocked readers, not the holder.
        assertEquals(2L, ((JSONObject) message.get("messageInfo")).get("threadCount"));
        // the holder's one lock, named both by its "locked" line and by the readers' "owned by"
        assertEquals(1L, ((JSONObject) message.get("messageInfo")).get("lockSize"));
    }

    @Test
    void threadsWithoutFramesShareOneTraceGroup() {
        JSONObject result = new ThreadDumpParser().parse(null, "\"G1 Conc#0\" Id=41 RUNNABLE\n\"G1 Conc#1\" Id=42 RUNNABLE\n");
        // Both threads lack frames, so they fall under the single key "[StackTrace Not
        // Available]".
        assertEquals(new HashSet<>(Arrays.asList("41", "42")), set(((JSONObject) result.get("trace_grouping")).get("[StackTrace Not Available]")));
    }

    @Test
    void groupsGcThreadsAndMergesStacks() {
        JSONObject result = new ThreadDumpParser().parse(null, DUMP);

        // Only thread 41 has a GC thread name, and it is grouped under G1.
        assertEquals(Arrays.asList("41"), ((JSONObject) result.get("gc_thread_types")).get("G1"));
        assertEquals(Arrays.asList("41"), result.get("gc_threads"));

        // the eight threads with frames, five of them entered through Thread.run
        JSONObject tree = (JSONObject) result.get("stack_tree");
        // Eight threads have frames: T1, T2, A, B, C, holder and both readers; the GC thread adds
        // none.
        assertEquals(8L, tree.get("count"));
        long viaRun = 0;
        // The root children are the bottom frames, the last frame line of each thread; Thread.run
        // ends T1, T2, holder and both readers.
        for (Object child : (JSONArray) tree.get("children")) {
            JSONObject c = (JSONObject) child;
            if ("java.lang.Thread.run(Thread.java:833)".equals(c.get("name"))) {
                viaRun = (Long) c.get("count");
            }
        }
        assertEquals(5L, viaRun);
        // reverse tree: both readers end in Cache.get
        JSONObject reverse = (JSONObject) result.get("reverse_stack_tree");
        // The reverse tree's roots are the top frames, and the first frame of each reader is
        // Cache.get.
        for (Object child : (JSONArray) reverse.get("children")) {
            JSONObject c = (JSONObject) child;
            if ("com.acme.Cache.get(Cache.java:12)".equals(c.get("name"))) {
                assertEquals(2L, c.get("count"));
                // Returns on the first match, so reaching the end of the loop means there is no
                // such node.
                return;
            }
        }
        throw new AssertionError("no reverse node for Cache.get");
    }
}
