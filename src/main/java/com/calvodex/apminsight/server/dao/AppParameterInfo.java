/*
 * Holds one custom application parameter and turns it into JSON. The Jackson annotations make
 * Jackson read and write the fields directly, ignoring getters and setters, and skip unknown
 * properties when reading. The private no-argument constructor gives Jackson an instance to fill,
 * and the field initialisers then supply type 1 and monitor id -1 when the JSON lacks them.
 */
package com.calvodex.apminsight.server.dao;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.json.simple.JSONObject;

/**
 * A custom parameter an application reports (a row of APM_APP_PARAMETER). Type 1 is summed, 2 is
 * averaged. A key parameter is watched as a monitor of its own ({@link #getMonId()}, -1 otherwise).
 * Kept in the look-up maps as JSON text.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AppParameterInfo implements JSONConverter {

    private int appParameterId;
    private long applicationId;
    private String appParameterName;
    private int appParameterType = 1;
    /**
     * -1 marks a parameter that is not a key parameter.
     */
    private Long monId = -1L;

    private AppParameterInfo() {
    }

    public AppParameterInfo(int appParameterId, long applicationId, String appParameterName, int appParameterType, Long monId) {
        this.appParameterId = appParameterId;
        this.applicationId = applicationId;
        this.appParameterName = appParameterName;
        this.appParameterType = appParameterType;
        // A null monitor id becomes -1 here, whereas setMonId stores null as given.
        this.monId = monId != null ? monId : -1L;
    }

    public int getAppParameterId() {
        return appParameterId;
    }

    public String getAppParameterName() {
        return appParameterName;
    }

    /** 1 = sum, 2 = average. */
    public int getAppParameterType() {
        return appParameterType;
    }

    public Long getMonId() {
        return monId;
    }

    public void setMonId(Long monId) {
        this.monId = monId;
    }

    public JSONObject getDataAsJSON() {
        // getDataAsJSON ignores its flag, so both forms give the same object.
        return getDataAsJSON(false);
    }

    @Override
    public JSONObject getDataAsJSON(boolean detailed) {
        JSONObject json = new JSONObject();
        json.put("app_param_id", appParameterId);
        json.put("app_param_name", appParameterName);
        json.put("app_param_type", appParameterType);
        json.put("application_id", applicationId);
        // monitor_id is -1 for a parameter that is not a key parameter.
        json.put("monitor_id", monId);
        return json;
    }
}
