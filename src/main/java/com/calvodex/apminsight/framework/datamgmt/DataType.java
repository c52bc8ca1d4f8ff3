package com.calvodex.apminsight.framework.datamgmt;

import com.calvodex.apminsight.framework.db.SQLQueryAPI;

/**
 * The kind of rows a metric table holds: raw per-minute rows, hourly and daily roll-ups, or the
 * meta rows of a type (trace info). Each kind is kept for a retention period, in days, that the
 * setting "retention.days.&lt;NAME&gt;" may change.
 */
public enum DataType {
    RAW(7), HOURLY(30), DAILY(365), META(30);

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final int defaultRetentionDays;

    DataType(int defaultRetentionDays) {
        this.defaultRetentionDays = defaultRetentionDays;
    }

    /** How long rows of this kind are kept, in milliseconds. */
    public long getRetentionPeriod() {
        // Read on every call, so a changed -D setting applies at once; a value that is not a whole
        // number throws NumberFormatException.
        String setting = SQLQueryAPI.getProperty("retention.days." + name());
        long days = defaultRetentionDays;
        if (setting != null && !setting.trim().isEmpty()) {
            days = Long.parseLong(setting.trim());
        }
        // Long math: RAW's 7 days give 604,800,000 ms, and DAILY's 365 give 31,536,000,000, beyond
        // the int range.
        return days * DAY_MILLIS;
    }
}
