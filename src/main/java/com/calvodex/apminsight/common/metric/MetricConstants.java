package com.calvodex.apminsight.common.metric;

/**
 * Constants of the metrics that agents report and the tables store in coded form.
 */
public final class MetricConstants {

    private MetricConstants() {
    }

    /**
     * The JVM memory pools. The JVM memory metric rows store a pool as its number; the agents
     * report it by the name the JVM gives it, often with the collector's prefix ("PS Eden Space",
     * "G1 Old Gen"), which is matched on the pool's generic name at its end.
     */
    public enum MemoryPool {
        /**
         * These numbers are what the rows store. Changing or reusing one makes existing rows read
         * as a different pool.
         */
        EDEN_SPACE(1, "Eden Space"),
        SURVIVOR_SPACE(2, "Survivor Space"),
        OLD_GEN(3, "Old Gen"),
        TENURED_GEN(4, "Tenured Gen"),
        PERM_GEN(5, "Perm Gen"),
        METASPACE(6, "Metaspace"),
        COMPRESSED_CLASS_SPACE(7, "Compressed Class Space"),
        CODE_CACHE(8, "Code Cache"),
        CODEHEAP_NON_NMETHODS(9, "CodeHeap 'non-nmethods'"),
        CODEHEAP_PROFILED_NMETHODS(10, "CodeHeap 'profiled nmethods'"),
        CODEHEAP_NON_PROFILED_NMETHODS(11, "CodeHeap 'non-profiled nmethods'");

        private final int value;
        private final String poolName;

        MemoryPool(int value, String poolName) {
            this.value = value;
            this.poolName = poolName;
        }

        /** The pool name stored as the number; an unknown number is shown as itself, null as null. */
        public static String getPoolNameForValue(Integer value) {
            if (value == null) {
                return null;
            }
            for (MemoryPool pool : values()) {
                // The Integer is unboxed here, which is why null is handled first.
                if (pool.value == value) {
                    return pool.poolName;
                }
            }
            // An unknown number still shows as its digits, for example "12", instead of
            // disappearing.
            return String.valueOf(value);
        }

        /**
         * The number to store for a pool name reported by an agent (case ignored, a collector
         * prefix allowed); -1 for a name of no known pool.
         */
        public static int getValueForPoolName(String reportedName) {
            if (reportedName == null) {
                return -1;
            }
            // The name is lower-cased on both sides so that the suffix test ignores case.
            String name = reportedName.trim().toLowerCase();
            for (MemoryPool pool : values()) {
                // This is a suffix match in declaration order. "PS Eden Space" ends with "eden
                // space" and gives 1, and "G1 Old Gen" gives 3.
                if (name.endsWith(pool.poolName.toLowerCase())) {
                    return pool.value;
                }
            }
            return -1;
        }
    }
}
