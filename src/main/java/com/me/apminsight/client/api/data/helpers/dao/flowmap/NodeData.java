/*
 * Represents one flow map node whose data holds either application or component figures, with an
 * optional type and root flag. The two-argument constructor leaves type and root null, and the
 * NON_NULL annotations make Jackson omit those fields in that case.
 */
package com.me.apminsight.client.api.data.helpers.dao.flowmap;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * name field serves as an ID for both application and component entry in Flowmap structure
 */

public class NodeData {
    private String name;
    private Object data;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private String type;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    private Boolean root;

    public NodeData(String name, Object data, String type,Boolean root) {
        this.name = name;
        this.data = data;
        this.type = type;
        this.root = root;
    }

    /**
     * Leaves root null, so this node cannot go through toJSONFFM's new format until setRoot is
     * called.
     */
    public NodeData(String name, Object data) {
        this.name = name;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public Object getData() {
        return data;
    }

    public String getType() {
        return type;
    }

    public Boolean getRoot() {
        return root;
    }

    public void setRoot(Boolean value) {
        this.root = value;
    }
}
