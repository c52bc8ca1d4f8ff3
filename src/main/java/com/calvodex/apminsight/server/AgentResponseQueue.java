package com.calvodex.apminsight.server;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.util.StringUtils;

import java.util.logging.Level;

/**
 * Responses waiting for a monitor's next request: one response code per monitor id (an agent's
 * instance id, an application id or a server monitor id), kept in the cache under
 * AGENT_RESPONSE_QUEUE_&lt;id&gt;. The value is the code's name, optionally followed by "_" and an
 * argument (the action id of a thread dump, a new licence key), which the connection servlet reads
 * from the same entry.
 */
public class AgentResponseQueue {

    static final String QUEUE_KEY = "AGENT_RESPONSE_QUEUE";

    private AgentResponseQueue() {
    }

    /** The code waiting for the monitor, null when nothing waits. */
    public static ResponseCode get(long monitorId) {
        Object value = APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithId(QUEUE_KEY, monitorId));
        if (value == null) {
            return null;
        }
        String stored = value.toString();
        ResponseCode match = null;
        for (ResponseCode code : ResponseCode.values()) {
            String name = code.name();
            // A stored value "X_Y_arg" starts both with "X_" and with "X_Y_" when codes X and X_Y
            // both exist, so the longest matching name wins.
            if ((stored.equals(name) || stored.startsWith(name + "_")) && (match == null || name.length() > match.name().length())) {
                match = code;
            }
        }
        // An unknown value reads as nothing waiting, but its entry stays in the cache until
        // remove() is called.
        if (match == null) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unknown response queued for monitor {0} :: {1}", new Object[]{monitorId, stored});
        }
        return match;
    }

    /**
     * A null id has nothing waiting.
     */
    public static ResponseCode get(Long monitorId) {
        return monitorId == null ? null : get(monitorId.longValue());
    }

    public static void remove(long monitorId) {
        APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId(QUEUE_KEY, monitorId));
    }

    public static void remove(Long monitorId) {
        if (monitorId != null) {
            remove(monitorId.longValue());
        }
    }

    /** Queues the code for every monitor id given (ids may be Long or their text); a later code replaces a waiting one. */
    public static void add(Object[] monitorIds, ResponseCode responseCode) {
        if (monitorIds == null || responseCode == null) {
            return;
        }
        for (Object monitorId : monitorIds) {
            long id = StringUtils.getAsLong(monitorId);
            // Ids of zero or below are skipped. Only the bare code name is stored here, with no
            // "_" argument.
            if (id > 0) {
                APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId(QUEUE_KEY, id), responseCode.name());
            }
        }
    }
}
