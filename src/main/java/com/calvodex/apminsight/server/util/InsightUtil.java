package com.calvodex.apminsight.server.util;

/**
 * Names of the collectors this server can run as. {@link InsightUtilApi#getCollectorName()} reads
 * the settings key {@code collector.name}; a stand-alone installation runs as {@link COLLECTORNAME#APM}.
 */
public class InsightUtil {

    /**
     * Matched by name, ignoring case, against the collector.name setting.
     */
    public enum COLLECTORNAME {
        APM,
        SITE24X7
    }

    private InsightUtil() {
    }
}
