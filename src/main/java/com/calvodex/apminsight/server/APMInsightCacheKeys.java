package com.calvodex.apminsight.server;

/**
 * Names of the cache entries that the collector and the server classes share (implemented by the
 * collector servlets). Keys of one monitor are built with APMInsightCacheAPI.getCacheKeyWithId(name, id).
 */
public interface APMInsightCacheKeys {
}
