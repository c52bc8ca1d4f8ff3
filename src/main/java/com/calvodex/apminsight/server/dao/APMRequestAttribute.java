package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.request.attribute.RequestAttributesConstants.FieldType;
import com.calvodex.apminsight.framework.request.attribute.RequestAttributesConstants.RequestAttributeType;

import java.util.List;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * A request attribute of a user (one row of APM_REQUEST_ATTRIBUTE): a value that the agents and the
 * span processing capture from each request (a header, a parameter, the url ...) and store on the
 * trace under {@link #getEsField()}. Criteria (JSON array of conditions) limit the requests it is
 * captured from.
 */
public class APMRequestAttribute {

    private final long attributeId;
    private final String attributeName;
    private final RequestAttributeType sourceType;
    private final String sourceKey;
    private final FieldType fieldType;
    private final String esField;
    private final JSONArray criteria;
    private final boolean enabled;

    public APMRequestAttribute(long attributeId, String attributeName, RequestAttributeType sourceType, String sourceKey,
            FieldType fieldType, String esField, JSONArray criteria, boolean enabled) {
        this.attributeId = attributeId;
        this.attributeName = attributeName;
        this.sourceType = sourceType;
        this.sourceKey = sourceKey;
        // This must be assigned before the next line, which derives the field name from
        // this.fieldType. With a null type, the derivation would use STRING.
        this.fieldType = fieldType != null ? fieldType : FieldType.STRING;
        // An empty stored ESFIELD is derived from the type and the attribute id.
        this.esField = !StringUtils.isEmptyString(esField) ? esField : this.fieldType.getEsField(attributeId);
        // Never null, so the callers of getCriteria can test isEmpty directly.
        this.criteria = criteria != null ? criteria : new JSONArray();
        this.enabled = enabled;
    }

    /**
     * Builds an attribute from a row of "SELECT * FROM APM_REQUEST_ATTRIBUTE" (ATTRIBUTEID, USERID,
     * APPLICATIONID, ATTRIBUTENAME, SOURCETYPE, SOURCEKEY, FIELDTYPE, ESFIELD, CRITERIA, ENABLED, ...).
     */
    public static APMRequestAttribute fromRow(Object[] row) {
        JSONArray criteria = new JSONArray();
        String criteriaText = row[8] != null ? row[8].toString() : null;
        if (!StringUtils.isEmptyString(criteriaText)) {
            try {
                // A JSON value that is not an array fails the cast and is caught below, so the
                // attribute is left with no criteria.
                criteria = (JSONArray) new JSONParser().parse(criteriaText);
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.WARNING, "Unreadable criteria of request attribute " + row[0] + " : " + criteriaText, e);
            }
        }
        // The indexes follow the column order of SELECT *, and a change to the table's column
        // order shifts them. USERID and APPLICATIONID (1 and 2) are not read.
        return new APMRequestAttribute(StringUtils.getAsLong(row[0]), (String) row[3],
                RequestAttributeType.fromName((String) row[4]), (String) row[5], FieldType.fromName((String) row[6]), (String) row[7],
                criteria, StringUtils.getAsBoolean(row[9]));
    }

    public String getAttributeName() {
        return attributeName;
    }

    public RequestAttributeType getSourceType() {
        return sourceType;
    }

    public String getSourceKey() {
        return sourceKey;
    }

    public FieldType getFieldType() {
        return fieldType;
    }

    public String getEsField() {
        return esField;
    }

    public JSONArray getCriteria() {
        return criteria;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** The attribute as the agents get it in their connect response. */
    public JSONObject getAsJSON() {
        JSONObject json = new JSONObject();
        json.put("id", attributeId);
        json.put("name", attributeName);
        // An unresolved source type is sent as a null "source".
        json.put("source", sourceType != null ? sourceType.getSourceName() : null);
        json.put("key", sourceKey);
        json.put("type", fieldType.name());
        json.put("field", esField);
        return json;
    }

    /** The attribute as the screens offer it for filtering traces: name, trace field and value type. */
    public JSONObject getAttributeForFilter() {
        JSONObject json = new JSONObject();
        json.put("name", attributeName);
        json.put("field", esField);
        json.put("type", fieldType.name());
        return json;
    }

    /** Every enabled attribute as the agents get it (JSON array of {@link #getAsJSON()}). */
    public static JSONArray getAllRequestAttributesAsJSON(List<APMRequestAttribute> attributes) {
        JSONArray array = new JSONArray();
        if (attributes != null) {
            for (APMRequestAttribute attribute : attributes) {
                // Disabled attributes are never sent.
                if (attribute.isEnabled()) {
                    array.add(attribute.getAsJSON());
                }
            }
        }
        return array;
    }

    /**
     * The "criteria.based.configurations" of the agent config: for each enabled attribute that has
     * criteria, the attribute and the conditions under which the agent captures it.
     */
    public static JSONArray buildCriteriaBasedConfig(List<APMRequestAttribute> attributes) {
        JSONArray config = new JSONArray();
        if (attributes != null) {
            for (APMRequestAttribute attribute : attributes) {
                // Attributes without criteria are left out of this list and reach the agent only
                // through getAllRequestAttributesAsJSON.
                if (attribute.isEnabled() && !attribute.getCriteria().isEmpty()) {
                    JSONObject entry = attribute.getAsJSON();
                    // getAsJSON builds a new object each call, so adding the key changes only this
                    // entry. The criteria array itself is the attribute's own instance.
                    entry.put("criteria", attribute.getCriteria());
                    config.add(entry);
                }
            }
        }
        return config;
    }

    @Override
    public String toString() {
        return "APMRequestAttribute[" + attributeId + ", " + attributeName + ", " + esField + "]";
    }
}
