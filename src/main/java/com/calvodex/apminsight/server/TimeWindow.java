package com.calvodex.apminsight.server;

/**
 * The time windows a view can ask for. HOUR is the last hour up to now, SELECTED_DAY one calendar
 * day chosen by the user and CUSTOM_RANGE any start and end the user gives. The id is the value of
 * the TW token of a request URI; the period is the code the server-monitor calls expect (50 marks a
 * custom range whose dates are passed along).
 */
public enum TimeWindow {
    HOUR(1, 1, 60L * 60 * 1000),
    SELECTED_DAY(2, 2, 24L * 60 * 60 * 1000),
    CUSTOM_RANGE(50, 50, 0L);

    /**
     * Integer division by this truncates, so every minute count derived from it is rounded down.
     */
    private static final long MINUTE = 60L * 1000;

    private final int id;
    private final int period;
    private final long value;

    TimeWindow(int id, int period, long value) {
        this.id = id;
        this.period = period;
        this.value = value;
    }

    public int getId() {
        return id;
    }

    public int getPeriod() {
        return period;
    }

    /** Length of the window in milliseconds; 0 for CUSTOM_RANGE, whose length is its time pair's. */
    public long getValue() {
        return value;
    }

    /** The window with the given id, or null. */
    public static TimeWindow getTimeWindow(int id) {
        for (TimeWindow tw : values()) {
            if (tw.id == id) {
                return tw;
            }
        }
        return null;
    }

    /** Length of the window in minutes (at least 1). For CUSTOM_RANGE use {@link #getTimeIntervalInMinutes(Long[])}. */
    public int getTimeIntervalInMinutes() {
        // CUSTOM_RANGE has a value of 0, which would give 0 minutes; the floor of 1 keeps callers
        // that divide by the result from seeing zero.
        return (int) Math.max(1, value / MINUTE);
    }

    /** Length in minutes of the given time pair {start, end} (at least 1); the window's own length without one. */
    public int getTimeIntervalInMinutes(Long[] timePair) {
        if (timePair == null || timePair.length < 2 || timePair[0] == null || timePair[1] == null) {
            return getTimeIntervalInMinutes();
        }
        // A pair whose end is before its start gives a negative span and is raised to 1. For
        // example, {0, 90000} gives 1 minute, because 90000 / 60000 truncates.
        return (int) Math.max(1, (timePair[1] - timePair[0]) / MINUTE);
    }

    /**
     * The graph bucket, in minutes, for a time span: up to an hour 1, up to six hours 5, up to a day
     * 15, up to a week 60, up to thirty days 360, longer 1440.
     */
    public static long getRenderInterval(long spanMillis) {
        // The bounds are inclusive and the minutes are truncated, so exactly 60 minutes gives 1,
        // and 61 minutes 59 seconds counts as 61 and gives 5.
        long minutes = spanMillis / MINUTE;
        if (minutes <= 60) {
            return 1;
        } else if (minutes <= 6 * 60) {
            return 5;
        } else if (minutes <= 24 * 60) {
            return 15;
        } else if (minutes <= 7 * 24 * 60) {
            return 60;
        } else if (minutes <= 30 * 24 * 60) {
            return 360;
        }
        return 1440;
    }

    /**
     * The graph bucket of this window in minutes, as text for the log queries ("1" for HOUR, "15"
     * for SELECTED_DAY). A custom range has no length of its own and is bucketed by the hour here.
     */
    public String getRenderString() {
        // A week falls in the "up to a week" branch, so CUSTOM_RANGE always yields "60".
        long span = this == CUSTOM_RANGE ? 7L * 24 * 60 * MINUTE : value;
        return String.valueOf(getRenderInterval(span));
    }
}
