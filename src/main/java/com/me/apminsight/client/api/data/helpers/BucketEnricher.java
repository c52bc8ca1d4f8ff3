package com.me.apminsight.client.api.data.helpers;

import java.util.Map;

import org.json.simple.JSONObject;

/**
 * Enriches a single aggregation bucket with view-specific fields before it
 * is handed off to the generic map-data response builder.
 *
 * <p>Each bubble-chart view supplies its own enricher.
 *
 * <p>Returns the enriched body as a String. Exceptions propagate to the caller.
 */
@FunctionalInterface
public interface BucketEnricher {
    /**
     * The instances map is supplied by the response builder; each view returns the bucket's
     * enriched body as a String.
     */
    String enrich(JSONObject bucket, Map<String, Object> instances) throws Exception;
}
