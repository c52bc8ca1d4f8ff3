package com.calvodex.apminsight.server.dataprocessor;

import com.calvodex.apminsight.framework.request.attribute.RequestAttributesConstants.FieldType;
import com.calvodex.apminsight.framework.request.attribute.RequestAttributesConstants.RequestAttributeType;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.APMRequestAttributeResult;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Evaluates the request attributes of a user on one transaction. The transaction's arguments come as
 * a map keyed by source name (RequestAttributeType.getSourceName(): "HTTP Method", "Custom
 * Parameters", "Query String", "http_headers", ..., "url", "httpcode"); map-valued sources (parameters,
 * headers) are looked up by the attribute's key (header names case ignored), the query string is split
 * into its parameters, the others are the value itself.
 *
 * <p>An attribute's criteria are conditions that must all hold for the value to be captured, each
 * {"source": RequestAttributeType name (default: the attribute's own), "key": key within that source,
 * "operator": equals | not_equals | contains | not_contains | starts_with | ends_with | matches |
 * greater_than | less_than | exists | not_exists, "value": the operand}; an element {"mark_as_error":
 * true} makes the request count as an error when the attribute is captured.
 */
public class RequestAttributeEvaluator {

    /**
     * One result per enabled attribute whose source holds a value (of the attribute's field type)
     * and whose criteria hold, in the attributes' order.
     */
    public List<APMRequestAttributeResult> evaluate(Map httpArgs, List<APMRequestAttribute> attributes) {
        List<APMRequestAttributeResult> results = new ArrayList<>();
        // No arguments or no attributes give an empty list, not null.
        if (httpArgs == null || attributes == null) {
            return results;
        }
        for (APMRequestAttribute attribute : attributes) {
            if (attribute == null || !attribute.isEnabled() || attribute.getSourceType() == null) {
                continue;
            }
            // The captured value always comes from the attribute's own source and key. The
            // criteria may read other sources.
            Object raw = valueOf(httpArgs, attribute.getSourceType(), attribute.getSourceKey());
            // For a NUMERIC attribute a value that is not a number gives null, and the attribute
            // is not captured at all.
            Object value = typed(raw, attribute.getFieldType());
            if (value == null) {
                continue;
            }
            boolean markError = false;
            boolean holds = true;
            // Elements that are not maps are ignored. With no conditions left, the value is
            // captured.
            for (Object each : attribute.getCriteria()) {
                if (!(each instanceof Map)) {
                    continue;
                }
                Map condition = (Map) each;
                if (condition.containsKey("mark_as_error")) {
                    // mark_as_error elements are not conditions. Any one of them set to "true"
                    // (any case) marks the error, and later ones cannot clear it.
                    markError |= Boolean.parseBoolean(String.valueOf(condition.get("mark_as_error")));
                    continue;
                }
                // The first failing condition decides. Elements after it, mark_as_error ones
                // included, are not read, and nothing is added.
                if (!holds(httpArgs, attribute, condition)) {
                    holds = false;
                    break;
                }
            }
            if (holds) {
                results.add(new APMRequestAttributeResult(attribute.getEsField(), value, markError));
            }
        }
        return results;
    }

    private static boolean holds(Map httpArgs, APMRequestAttribute attribute, Map condition) {
        RequestAttributeType source = condition.get("source") == null ? attribute.getSourceType()
                : RequestAttributeType.fromName(String.valueOf(condition.get("source")));
        // A condition whose source cannot be resolved fails, so the attribute is not captured.
        if (source == null) {
            return false;
        }
        // A condition without a key uses the attribute's key only when it reads the attribute's
        // own source. For another map-valued source a null key finds nothing, and not_ operators
        // then hold.
        String key = condition.get("key") == null ? (source == attribute.getSourceType() ? attribute.getSourceKey() : null)
                : String.valueOf(condition.get("key"));
        Object actual = valueOf(httpArgs, source, key);
        // The operator is compared in lower case and defaults to equals.
        String operator = condition.get("operator") == null ? "equals" : String.valueOf(condition.get("operator")).toLowerCase(Locale.ROOT);
        Object expected = condition.get("value");
        if ("exists".equals(operator)) {
            return actual != null;
        }
        if ("not_exists".equals(operator)) {
            return actual == null;
        }
        // A missing value makes every not_ operator hold and every other fail. For example,
        // not_contains on an absent header holds.
        if (actual == null) {
            return operator.startsWith("not_");
        }
        String text = String.valueOf(actual);
        // A missing operand compares as "": equals holds only for an empty value, and contains and
        // starts_with always hold.
        String operand = expected == null ? "" : String.valueOf(expected);
        switch (operator) {
        case "equals":
            return text.equals(operand);
        case "not_equals":
            return !text.equals(operand);
        case "contains":
            return text.contains(operand);
        case "not_contains":
            return !text.contains(operand);
        case "starts_with":
            return text.startsWith(operand);
        case "ends_with":
            return text.endsWith(operand);
        case "matches":
            try {
                // find() matches anywhere in the value, so "abc" matches "xabcx". The pattern
                // needs ^...$ to match the whole value. It is compiled again on every check, and
                // an invalid pattern fails the condition.
                return Pattern.compile(operand).matcher(text).find();
            } catch (PatternSyntaxException e) {
                return false;
            }
        case "greater_than":
        case "less_than": {
            // Both sides are read as doubles, the operand from its raw value. Either side not
            // being a number fails the condition, even for greater_than against a missing operand.
            Double a = number(actual);
            Double b = number(expected);
            if (a == null || b == null) {
                return false;
            }
            return "greater_than".equals(operator) ? a > b : a < b;
        }
        default:
            // An unrecognised operator fails the condition.
            return false;
        }
    }

    /** The value of the source (and key) in the transaction's arguments, or null. */
    private static Object valueOf(Map httpArgs, RequestAttributeType source, String key) {
        // A source absent from the arguments gives null, whatever the key.
        Object sourceValue = httpArgs.get(source.getSourceName());
        if (sourceValue == null) {
            return null;
        }
        switch (source) {
        case CUSTOM_PARAMETER:
        case APPCODE_PARAMETER:
            return key == null ? null : lookup(sourceValue, key, false);
        case REQUEST_HEADER:
        case RESPONSE_HEADER:
        case EXTERNAL_REQUEST_HEADER:
        case EXTERNAL_RESPONSE_HEADER:
            return key == null ? null : lookup(sourceValue, key, true);
        case QUERY_STRING:
            // Without a key the whole query string is the value.
            return key == null ? sourceValue : queryParameter(String.valueOf(sourceValue), key);
        default:
            return sourceValue;
        }
    }

    /**
     * key's value in a map, or in a list of {"Key": .., "Value": ..} entries; a list value (several
     * values of one parameter) gives its first element.
     */
    private static Object lookup(Object container, String key, boolean ignoreCase) {
        Object found = null;
        if (container instanceof Map) {
            for (Object e : ((Map) container).entrySet()) {
                Map.Entry entry = (Map.Entry) e;
                // The first matching entry wins. Header names match ignoring case, parameter names
                // exactly.
                if (sameKey(String.valueOf(entry.getKey()), key, ignoreCase)) {
                    found = entry.getValue();
                    break;
                }
            }
        } else if (container instanceof List) {
            for (Object each : (List) container) {
                if (each instanceof Map && sameKey(String.valueOf(((Map) each).get("Key")), key, ignoreCase)) {
                    found = ((Map) each).get("Value");
                    break;
                }
            }
        }
        if (found instanceof List) {
            List values = (List) found;
            // Of several values the first is used. An empty list counts as no value.
            found = values.isEmpty() ? null : values.get(0);
        }
        return found;
    }

    private static boolean sameKey(String a, String b, boolean ignoreCase) {
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    private static String queryParameter(String queryString, String key) {
        // A leading "?" is dropped. The first pair with the name wins: "a=1&a=2" gives "1" for a.
        // A name without "=" gives "", which still counts as present.
        String query = queryString.startsWith("?") ? queryString.substring(1) : queryString;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String name = decode(eq == -1 ? pair : pair.substring(0, eq));
            if (name.equals(key)) {
                return eq == -1 ? "" : decode(pair.substring(eq + 1));
            }
        }
        return null;
    }

    private static String decode(String text) {
        try {
            // "+" decodes to a space. A malformed escape such as "%zz" leaves the text undecoded
            // instead of failing.
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /** The value as the field type stores it: text for STRING, a number for NUMERIC (null when it is none). */
    private static Object typed(Object raw, FieldType type) {
        if (raw == null) {
            return null;
        }
        if (type == FieldType.NUMERIC) {
            Double number = number(raw);
            if (number == null) {
                return null;
            }
            // Whole numbers below 9.0E15 become Long, since doubles hold every integer exactly up
            // to 2^53 (about 9.007E15). "42" and "42.0" give 42L, "4.5" gives 4.5, and 1.0E16
            // stays a Double.
            return number == Math.rint(number) && Math.abs(number) < 9.0E15 ? (Object) Long.valueOf(number.longValue()) : number;
        }
        return String.valueOf(raw);
    }

    private static Double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        if (value == null) {
            return null;
        }
        try {
            // Text is trimmed first, so " 12 " reads as 12. Double.valueOf also accepts forms like
            // "1e3" (1000.0).
            return Double.valueOf(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
