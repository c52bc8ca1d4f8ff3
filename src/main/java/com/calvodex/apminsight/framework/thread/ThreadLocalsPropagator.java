package com.calvodex.apminsight.framework.thread;

/**
 * The per-request values a servlet thread carries: the agent's licence key (user api key) that a
 * request was accepted with. The servlets clear them before and after each request, so that a
 * pooled thread never serves one request with the values of another.
 */
public final class ThreadLocalsPropagator {

    private static final ThreadLocal<String> USER_APIKEY = new ThreadLocal<>();

    private ThreadLocalsPropagator() {
    }

    /** Clears this thread's values, then sets the user api key of the current request. */
    public static void cleanAndSetUserApikey(String apiKey) {
        cleanUp();
        if (apiKey != null) {
            USER_APIKEY.set(apiKey);
        }
    }

    /** The user api key set for the current request on this thread, or null. */
    public static String getUserApikey() {
        return USER_APIKEY.get();
    }

    /** Clears every value this thread carries. */
    public static void cleanUp() {
        USER_APIKEY.remove();
    }
}
