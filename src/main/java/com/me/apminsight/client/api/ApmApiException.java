package com.me.apminsight.client.api;

import javax.servlet.http.HttpServletResponse;

import com.calvodex.apminsight.server.I18NHandlerApi;

/**
 * An error of a client API call. A numeric code names the error; its text is the i18n message
 * "apminsight.api.error.&lt;code&gt;" with the given arguments filled in. Each code also maps to the
 * HTTP status the API servlet answers with.
 */
public class ApmApiException extends Exception {

    private static final long serialVersionUID = 1L;

    /** Something failed inside the server. */
    public static final int INTERNAL_ERROR = 1000;
    /** The resource asked for does not exist. */
    public static final int RESOURCE_NOT_FOUND = 1001;
    /** The request URI does not have the form the method expects. */
    public static final int INVALID_URI = 1002;
    /** The API class or method named in the URL does not exist. */
    public static final int UNKNOWN_METHOD = 1003;
    /** The input of the request is not valid. */
    public static final int INVALID_INPUT = 1005;

    private final int errorCode;

    public ApmApiException(int errorCode) {
        // No arguments to fill into the message.
        this(errorCode, new Object[0]);
    }

    public ApmApiException(int errorCode, Object[] args) {
        // The text is resolved when the exception is built, from the key of the code.
        super(I18NHandlerApi.getString("apminsight.api.error." + errorCode, args));
        this.errorCode = errorCode;
    }

    public ApmApiException(int errorCode, String arg) {
        // The single argument fills the first placeholder.
        this(errorCode, new Object[]{arg});
    }

    /** An error described by its text alone; it counts as a bad request. */
    public ApmApiException(String message) {
        // The text is used as it stands, not looked up. INVALID_INPUT makes it a 400.
        super(message);
        this.errorCode = INVALID_INPUT;
    }

    /** Wraps an unexpected failure as an internal error. */
    public ApmApiException(Exception cause) {
        // The cause is kept for the log, while the message stays generic.
        super(I18NHandlerApi.getString("apminsight.api.error." + INTERNAL_ERROR), cause);
        this.errorCode = INTERNAL_ERROR;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /** The HTTP status of this error: 500 internal, 404 not found, 400 for every other (input) error. */
    public int getHttpStatus() {
        // Every code not listed here, e.g. 1002, 1005 and 1111, gives 400.
        switch (errorCode) {
            case INTERNAL_ERROR:
                return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            case RESOURCE_NOT_FOUND:
            case UNKNOWN_METHOD:
                return HttpServletResponse.SC_NOT_FOUND;
            default:
                return HttpServletResponse.SC_BAD_REQUEST;
        }
    }
}
