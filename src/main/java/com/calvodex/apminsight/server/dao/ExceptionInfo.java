/*
 * Holds one exception class seen in an application, keyed by exception id and stored as JSON text
 * through Jackson field access. getDataAsJSON writes the id, full name and application, and in the
 * detailed form also the class name without its package.
 */
package com.calvodex.apminsight.server.dao;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.json.simple.JSONObject;

/**
 * An exception seen in an application (a row of APM_EXCEPTION), known by the exception class.
 * Kept in the look-up maps as JSON text.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExceptionInfo implements JSONConverter {

    private long exceptionId;
    private long applicationId;
    private String exceptionName;

    private ExceptionInfo() {
    }

    public ExceptionInfo(long exceptionId, long applicationId, String exceptionName) {
        this.exceptionId = exceptionId;
        this.applicationId = applicationId;
        this.exceptionName = exceptionName;
    }

    public long getExceptionId() {
        return exceptionId;
    }

    public long getApplicationId() {
        return applicationId;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    @Override
    public JSONObject getDataAsJSON(boolean detailed) {
        JSONObject json = new JSONObject();
        json.put("exception_id", exceptionId);
        json.put("exception_name", exceptionName);
        json.put("application_id", applicationId);
        // The null check keeps substring from being called on a missing name; without a name,
        // short_name is simply left out.
        if (detailed && exceptionName != null) {
            // Takes the part after the last dot, e.g. "java.io.IOException" has its last dot at 7
            // and gives "IOException"; a name without a dot gives -1 + 1 = 0 and is kept whole.
            json.put("short_name", exceptionName.substring(exceptionName.lastIndexOf('.') + 1));
        }
        return json;
    }
}
