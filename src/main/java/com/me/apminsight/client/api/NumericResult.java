/*
 * Wraps a map from field name to a two-element array holding an operator at index 0 and a value at
 * index 1, and exposes lookups with defaults.
 */
package com.me.apminsight.client.api;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NumericResult {
    private final Map<String, String[]> raw;

    /**
     * Keeps the given map without copying it, and getRawMap returns that same instance.
     */
    NumericResult(Map<String, String[]> raw) {
        this.raw = raw;
    }

    /**
     * A field that is absent or mapped to null yields the default.
     */
    public String getValue(String fieldName, String defaultValue) {
        String[] pair = raw.get(fieldName);
        return (pair != null) ? pair[1] : defaultValue;
    }

    public String getOperator(String fieldName, String defaultOperator) {
        String[] pair = raw.get(fieldName);
        return (pair != null) ? pair[0] : defaultOperator;
    }
    /**
     * True only when the key exists and its entry is non-null.
     */
    public boolean hasField(String fieldName){
        return raw.containsKey(fieldName) && raw.get(fieldName)!=null;
    }
    
    public Map<String, String> getFieldData(String fieldName, String defaultOp, String defaultVal){
        Map<String,String> m = new LinkedHashMap<>();
        m.put("operator", getOperator(fieldName, defaultOp));
        m.put("value", getValue(fieldName, defaultVal));
        return m;
    }

    /**
     * Follows the iteration order of fields, and a repeated field name leaves a single entry.
     */
    public Map<String, Map<String,String>> getAllFieldsData(Collection<String> fields, String defaultOp, String defaultVal){
        Map<String, Map<String,String>> result = new LinkedHashMap<>();
        for(String field : fields){
            result.put(field, getFieldData(field, defaultOp, defaultVal));
        }
        return result;
    }


    public Map<String,String[]> getRawMap() {
        return raw;
    }
}
