package com.calvodex.apminsight.server.dao;

import org.json.simple.JSONObject;

/**
 * Settings of an application kept with it in APM_APPLICATION: auto-scale (instances that come and go
 * are reused / suspended instead of counted as down) and RUM script injection.
 */
public class ApplicationConfig {

    private final long applicationId;
    private final boolean autoScaleEnabled;
    /**
     * This is a Boolean so that "not set" (null) can be told apart from an explicit false.
     */
    private final Boolean rumInjectionEnabled;

    /** @param rumInjectionEnabled null when the application has no such setting yet */
    public ApplicationConfig(long applicationId, boolean autoScaleEnabled, Boolean rumInjectionEnabled) {
        this.applicationId = applicationId;
        this.autoScaleEnabled = autoScaleEnabled;
        this.rumInjectionEnabled = rumInjectionEnabled;
    }

    public boolean isAutoScaleEnabled() {
        return autoScaleEnabled;
    }

    /** Null when not set (the screens then treat injection as allowed). */
    public Boolean isRumInjectionEnabled() {
        return rumInjectionEnabled;
    }

    public JSONObject getAsJSON() {
        JSONObject json = new JSONObject();
        json.put("application_id", applicationId);
        json.put("is_autoscale_enabled", autoScaleEnabled);
        // A setting that was never made (null) is written as true. Only an explicit false turns
        // injection off.
        json.put("is_rum_injection_enabled", rumInjectionEnabled == null || rumInjectionEnabled);
        return json;
    }
}
