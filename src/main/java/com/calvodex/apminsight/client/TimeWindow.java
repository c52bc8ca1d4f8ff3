package com.calvodex.apminsight.client;

/**
 * Fixed time spans the client screens use around one point in time (e.g. the half hour before a
 * thread dump was taken).
 */
public enum TimeWindow {
    /**
     * 30 min × 60 s × 1000 ms = 1,800,000 ms.
     */
    HALF_HOUR(30L * 60 * 1000);

    private final long value;

    TimeWindow(long value) {
        this.value = value;
    }

    /** Length of the span in milliseconds. */
    public long getValue() {
        return value;
    }
}
