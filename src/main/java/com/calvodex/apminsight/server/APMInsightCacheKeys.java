package com.calvodex.apminsight.server;

/**
 * Names of the cache entries that the collector and the server classes share (implemented by the
 * collector servlets). Keys of one monitor are built with APMInsightCacheAPI.getCacheKeyWithId(name, id).
 */
public interface APMInsightCacheKeys {

    /**
     * Per agent (getCacheKeyWithId(AGENT_RESPONSE_QUEUE, id)): the response code queued for the
     * agent's next request, as "&lt;ResponseCode name&gt;" or "&lt;ResponseCode name&gt;_&lt;argument&gt;"
     * (an action id for GENERATE_THREAD_DUMP, the key for NEW_LICENSE_KEY).
     */
    String AGENT_RESPONSE_QUEUE = "AGENT_RESPONSE_QUEUE";
}
