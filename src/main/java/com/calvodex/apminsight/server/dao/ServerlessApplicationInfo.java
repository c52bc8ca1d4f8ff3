package com.calvodex.apminsight.server.dao;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * A serverless application (APM_APPLICATION with APPTYPE 'SERVERLESS') with the functions that
 * reported to it (its children in APM_INSTANCE).
 */
public class ServerlessApplicationInfo implements JSONConverter {

    private final long applicationId;
    private final String applicationName;
    private final InstanceType agentType;
    private final long createdTime;
    private final List<InstanceInfo> functions = new ArrayList<>();

    public ServerlessApplicationInfo(long applicationId, String applicationName, InstanceType agentType, long createdTime) {
        this.applicationId = applicationId;
        this.applicationName = applicationName;
        this.agentType = agentType;
        this.createdTime = createdTime;
    }

    /**
     * Sets the function's application name to this application's before keeping it, so every
     * function carries it. The function object itself is changed.
     */
    public void addFunction(InstanceInfo function) {
        function.setApplicationName(applicationName);
        functions.add(function);
    }

    @Override
    public JSONObject getDataAsJSON(boolean detailed) {
        JSONObject json = new JSONObject();
        json.put("application_id", applicationId);
        json.put("application_name", applicationName);
        // A type name the reader could not match comes in as null and is given as null, not as an
        // empty text.
        json.put("agent_type", agentType != null ? agentType.name() : null);
        // The count is given in both forms; the created time and the functions list only when
        // detailed.
        json.put("function_count", functions.size());
        if (detailed) {
            json.put("created_time", createdTime);
            JSONArray array = new JSONArray();
            for (InstanceInfo function : functions) {
                JSONObject each = new JSONObject();
                each.put("id", function.getInstanceId());
                each.put("name", function.getInstanceName());
                array.add(each);
            }
            json.put("functions", array);
        }
        return json;
    }
}
