package com.calvodex.apminsight.common.logging;

import java.util.logging.Logger;

/**
 * The two java.util.logging loggers of the program: the server side (collector, ingest, settings)
 * logs through {@link #getLogger()}, the screens and client API classes through {@link #getClientLogger()}.
 * Their level and handlers come from the usual java.util.logging configuration.
 */
public final class APMInsightLogger {

    public static final String SERVER_LOGGER_NAME = "com.calvodex.apminsight";
    /**
     * In java.util.logging this name is a child of the server logger's name. Client records
     * therefore also reach the server logger's handlers, and the level is inherited unless set
     * separately.
     */
    public static final String CLIENT_LOGGER_NAME = "com.calvodex.apminsight.client";

    private static final Logger SERVER_LOGGER = Logger.getLogger(SERVER_LOGGER_NAME);
    private static final Logger CLIENT_LOGGER = Logger.getLogger(CLIENT_LOGGER_NAME);

    private APMInsightLogger() {
    }

    public static Logger getLogger() {
        return SERVER_LOGGER;
    }

    public static Logger getClientLogger() {
        return CLIENT_LOGGER;
    }
}
