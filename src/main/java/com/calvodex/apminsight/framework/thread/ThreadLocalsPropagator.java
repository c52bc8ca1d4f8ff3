package com.calvodex.apminsight.framework.thread;

/**
 * The per-request values a servlet thread carries. The servlets clear them before and after each
 * request; this server keeps none, so the calls do nothing.
 */
public final class ThreadLocalsPropagator {

    private ThreadLocalsPropagator() {
    }

    /** Called with the user api key of the current request; nothing is kept. */
    public static void cleanAndSetUserApikey(String apiKey) {
        // The api key is ignored. The call only clears.
        cleanUp();
    }

    /** Clears every value this thread carries (there are none). */
    public static void cleanUp() {
    }
}
