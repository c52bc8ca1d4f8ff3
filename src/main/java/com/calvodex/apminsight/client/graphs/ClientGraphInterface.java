package com.calvodex.apminsight.client.graphs;

import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Charts of the client screens that are built from the screen's time window rather than from a
 * whole request.
 */
public interface ClientGraphInterface {

    /**
     * Response time split by tier: seriesDetails.get(0) is the time spent in the agent's runtime
     * (named after the instance type iType, e.g. JAVA), seriesDetails.get(1) the time spent in the
     * database; both keyed by the formatted collection time.
     */
    JSONObject getResTimeBrokenByTier(List<Map<String, Double>> seriesDetails, String iType) throws Exception;
}
