package com.calvodex.apminsight.framework.request.attribute;

/**
 * Constants of the request attributes: values captured from the requests of a trace (a header, a
 * parameter, the url ...) and stored on the trace under a field of their own.
 */
public final class RequestAttributesConstants {

    private RequestAttributesConstants() {
    }

    /**
     * Kind of value an attribute holds. Its trace field is the prefix followed by the attribute id
     * ("str_1024", "num_1031"), so the readers tell attribute fields from the other trace fields by
     * the prefix.
     */
    public enum FieldType {
        STRING("str_"),
        NUMERIC("num_");

        private final String esFieldPrefix;

        FieldType(String esFieldPrefix) {
            this.esFieldPrefix = esFieldPrefix;
        }

        public String getEsFieldPrefix() {
            return esFieldPrefix;
        }

        /** The trace field of the attribute with this id. */
        public String getEsField(long attributeId) {
            // For example, NUMERIC.getEsField(1031) gives "num_1031".
            return esFieldPrefix + attributeId;
        }

        /** The type named in the store; STRING for an unknown or empty name. */
        public static FieldType fromName(String name) {
            // Matched case-insensitively against the constant name ("numeric"), not against the
            // prefix. A null name matches nothing and yields STRING.
            for (FieldType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return STRING;
        }
    }

    /**
     * Where the value of an attribute is read from. The source name is the key of the argument map
     * built from the transaction (TxnInfoProcessor.processRequestAttribute), so the agent and the
     * evaluator look the value up under it.
     */
    public enum RequestAttributeType {
        /**
         * The source names are the lookup keys of the argument map, so changing one stops values
         * stored under the old key from being found.
         */
        HTTP_METHOD("HTTP Method"),
        CUSTOM_PARAMETER("Custom Parameters"),
        QUERY_STRING("Query String"),
        REQUEST_HEADER("http_headers"),
        RESPONSE_HEADER("http_resp_headers"),
        EXTERNAL_REQUEST_HEADER("ext_http_headers"),
        EXTERNAL_RESPONSE_HEADER("ext_http_resp_headers"),
        APPCODE_PARAMETER("appcode_params"),
        URL("url"),
        HTTP_CODE("httpcode");

        private final String sourceName;

        RequestAttributeType(String sourceName) {
            this.sourceName = sourceName;
        }

        public String getSourceName() {
            return sourceName;
        }

        /** The type stored under this name; null for an unknown name. */
        public static RequestAttributeType fromName(String name) {
            // Unlike FieldType.fromName, there is no default here, so callers must handle null.
            for (RequestAttributeType type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return null;
        }
    }
}
