package com.calvodex.apminsight.server.dao;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import org.json.simple.JSONObject;

/**
 * A component an application calls (a row of APM_COMPONENT): a database or an external service,
 * known by its type (the component name, e.g. MYSQL, HTTP), host and port. The host is stored as the
 * collector got it (encrypted); readers decrypt it. Kept in the look-up maps as JSON text.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE, isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ComponentInfo implements JSONConverter {

    private long componentId;
    private long applicationId;
    private String componentName;
    private String host;
    /**
     * These -1 defaults stay in place when Jackson reads a text that lacks the key. A missing port
     * or mapped instance then reads as "none", not as 0.
     */
    private int port = -1;
    private boolean extComponent;
    private long mappedInstanceId = -1;

    /**
     * Jackson needs this no-argument constructor to read the object back from its JSON text. The
     * field initializers above run here.
     */
    private ComponentInfo() {
    }

    public ComponentInfo(long componentId, long applicationId, String componentName, String host, int port, boolean extComponent, long mappedInstanceId) {
        this.componentId = componentId;
        this.applicationId = applicationId;
        this.componentName = componentName;
        this.host = host;
        this.port = port;
        this.extComponent = extComponent;
        this.mappedInstanceId = mappedInstanceId;
    }

    public long getComponentId() {
        return componentId;
    }

    public long getApplicationId() {
        return applicationId;
    }

    /** The component type (MYSQL, ORACLE, HTTP ...). */
    public String getComponentName() {
        return componentName;
    }

    public String getHost() {
        return host;
    }

    /** -1 when the port is not known. */
    public int getPort() {
        return port;
    }

    public boolean isExtComponent() {
        return extComponent;
    }

    /** The monitored instance behind host:port; -1 when none. */
    public long getMappedInstanceId() {
        return mappedInstanceId;
    }

    @Override
    public JSONObject getDataAsJSON(boolean detailed) {
        JSONObject json = new JSONObject();
        json.put("component_id", componentId);
        json.put("component_name", componentName);
        // The host is written as stored, encrypted. Decrypting it is left to the reader.
        json.put("host", host);
        json.put("port", port);
        json.put("is_external", extComponent);
        json.put("application_id", applicationId);
        if (detailed) {
            // Only the detailed form carries the mapped instance, where -1 means none.
            json.put("mapped_instance_id", mappedInstanceId);
        }
        return json;
    }
}
