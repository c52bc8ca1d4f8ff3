package com.calvodex.apminsight.server.dao;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * A view over custom parameters of an application (a row of APM_APP_PARAMETER_VIEW). Its details are a
 * JSON object keyed "&lt;parameter id&gt;" or "&lt;parameter id&gt;_&lt;type&gt;", each with the grid details of
 * the parameter. Kept in the look-up maps as JSON text.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppParameterViewInfo implements JSONConverter {

    private long viewId;
    private long applicationId;
    private String viewName;
    private String appParameterDetails;

    /**
     * Jackson needs a no-argument constructor to read the object back from its JSON text in the
     * look-up maps. The fields are then set directly, since the class annotation allows only field
     * access.
     */
    private AppParameterViewInfo() {
    }

    public AppParameterViewInfo(long viewId, long applicationId, String viewName, String appParameterDetails) {
        this.viewId = viewId;
        this.applicationId = applicationId;
        this.viewName = viewName;
        // A null becomes an empty JSON object, so objects made here always carry readable details
        // text.
        this.appParameterDetails = appParameterDetails != null ? appParameterDetails : "{}";
    }

    /** The parameters of the view as JSON text. */
    public String getAppParameterDetails() {
        return appParameterDetails;
    }

    @Override
    public JSONObject getDataAsJSON(boolean detailed) {
        JSONObject json = new JSONObject();
        json.put("view_id", viewId);
        json.put("view_name", viewName);
        json.put("application_id", applicationId);
        if (detailed) {
            // The text is parsed so the details go out as a nested JSON value, not as a quoted
            // string. Text json-simple cannot parse gives null.
            json.put("app_param_details", JSONValue.parse(appParameterDetails));
        }
        return json;
    }
}
