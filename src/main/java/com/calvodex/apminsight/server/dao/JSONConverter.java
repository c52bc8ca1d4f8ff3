package com.calvodex.apminsight.server.dao;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.logging.Level;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * A data object that the screens show as JSON and that the look-up maps of
 * {@link com.calvodex.apminsight.server.db.APMInsightDBUtil} hold as JSON text (id as string vs
 * {@link #getDataAsString(Object)} of the object). {@link #getDataAsObject(String, Class)} turns such
 * a text back into its object.
 */
public interface JSONConverter extends org.json.simple.JSONAware {

    /**
     * The object as the client API shows it (snake_case keys). With {@code detailed} the derived
     * display values are added as well.
     */
    JSONObject getDataAsJSON(boolean detailed);

    /** Put as a value into a JSON answer (e.g. TracesAPI's "transaction_info"), the object is written as {@link #getDataAsJSON(boolean) getDataAsJSON(true)}. */
    @Override
    default String toJSONString() {
        // json-simple calls this when the object is a value inside JSON it writes. The embedded
        // object therefore always takes the detailed form.
        return getDataAsJSON(true).toJSONString();
    }

    /** The object stored in a look-up map as JSON text; null for a null or unreadable text. */
    static <T> T getDataAsObject(String jsonString, Class<T> type) {
        // Blank text or the literal text "null" gives null without a warning. Only text that fails
        // to read is logged.
        if (jsonString == null || jsonString.trim().isEmpty() || "null".equals(jsonString.trim())) {
            return null;
        }
        try {
            return Mapper.MAPPER.readValue(jsonString, type);
        } catch (Exception e) {
            // Read failures are logged and give null rather than throwing, so callers must handle
            // null.
            APMInsightLogger.getLogger().log(Level.WARNING, "Unable to read " + type.getSimpleName() + " from " + jsonString, e);
            return null;
        }
    }

    /** The JSON text of a data object, as the look-up maps hold it. */
    static String getDataAsString(Object dataObject) {
        try {
            // A null object is written as the text "null", which getDataAsObject reads back as
            // null.
            return Mapper.MAPPER.writeValueAsString(dataObject);
        } catch (Exception e) {
            // Write failures throw, unlike read failures, which only log.
            throw new IllegalArgumentException("Unable to write " + dataObject.getClass().getSimpleName() + " as JSON", e);
        }
    }

    /**
     * Any object as a JSON object of its fields (by field name, nested objects and lists alike),
     * fields that are null left out.
     */
    static JSONObject getDataAsJSONExcludingNull(Object dataObject) {
        if (dataObject == null) {
            return null;
        }
        try {
            // The object is written by Jackson and parsed back by json-simple, so the result is a
            // json-simple JSONObject.
            Object parsed = JSONValue.parse(Mapper.FIELDS_NON_NULL.writeValueAsString(dataObject));
            // An object whose JSON is not an object, such as a string or an array, gives null.
            return parsed instanceof JSONObject ? (JSONObject) parsed : null;
        } catch (Exception e) {
            throw new IllegalArgumentException("Unable to write " + dataObject.getClass().getSimpleName() + " as JSON", e);
        }
    }

    /** Holder of the shared mapper (fields of an interface are public, so it is kept in here). */
    final class Mapper {
        /**
         * Unknown keys are ignored, so stored text with extra keys still reads.
         */
        static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        /**
         * This mapper reads fields of any visibility and ignores getters and setters.
         */
        static final ObjectMapper FIELDS_NON_NULL = new ObjectMapper()
                .setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
                .setSerializationInclusion(JsonInclude.Include.NON_NULL);

        private Mapper() {
        }
    }
}
