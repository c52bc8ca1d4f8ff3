package com.calvodex.apminsight.common;

/**
 * Constants shared by the server and the screens that do not depend on the data stores.
 */
public final class APMInsightConstants {

    private APMInsightConstants() {
    }

    /** Lengths of time in milliseconds, for the time windows of queries (a month counts 30 days). */
    public enum ApmTimeUnit {
        /**
         * Long arithmetic is needed here. Month is 2,592,000,000 ms, which is above
         * Integer.MAX_VALUE (2,147,483,647), so an int product would overflow.
         */
        Minute(60L * 1000L),
        Hour(60L * 60L * 1000L),
        Day(24L * 60L * 60L * 1000L),
        Week(7L * 24L * 60L * 60L * 1000L),
        Month(30L * 24L * 60L * 60L * 1000L);

        private final long value;

        ApmTimeUnit(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }
}
