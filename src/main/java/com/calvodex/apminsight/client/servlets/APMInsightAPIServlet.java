package com.calvodex.apminsight.client.servlets;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONValue;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.server.RequestInfo;
import com.me.apminsight.client.api.APMInsightBaseAPI;
import com.me.apminsight.client.api.ApmApiException;

/**
 * The start of the client API: GET or POST
 * <pre>/api/&lt;ApiClass&gt;/&lt;method&gt;&lt;view URI&gt;?&lt;name&gt;=&lt;value&gt;&amp;...</pre>
 * calls the public static method of com.me.apminsight.client.api.&lt;ApiClass&gt;. The view URI
 * (e.g. /apminsight/ins/5/tr/5_12_1700000000000) is passed as the parameter named requestURI (or,
 * when the method has none, as its first String parameter whose name ends in Url/URI/url, e.g.
 * viewPageUrl); every other parameter is filled from the request parameter of its name (absent:
 * null, or 0/false for a primitive) converted to its type. Among methods of the same name the one
 * with the most parameters that all can be filled is called. The returned object is written as
 * JSON; a failure as {"error_code", "message"} with an HTTP error status.
 */
public class APMInsightAPIServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public static final String API_PACKAGE = "com.me.apminsight.client.api.";

    public static final String REQUEST_URI_PARAM = "requestURI";

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        handle(request, response);
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        handle(request, response);
    }

    private void handle(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Object result;
        int status = HttpServletResponse.SC_OK;
        try {
            result = invoke(request);
            if (result instanceof APMInsightBaseAPI.ErrorResponse) {
                status = ((APMInsightBaseAPI.ErrorResponse) result).getHttpStatus();
            }
        } catch (Exception e) {
            // Method.invoke wraps whatever the API method throws; unwrapping lets an
            // ApmApiException thrown inside the method keep its own code and status.
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            if (cause instanceof ApmApiException) {
                ApmApiException ae = (ApmApiException) cause;
                APMInsightLogger.getClientLogger().log(Level.INFO, "API call refused: " + ae.getMessage());
                result = new APMInsightBaseAPI.ErrorResponse(ae.getErrorCode(), ae.getMessage(), ae.getHttpStatus());
                status = ae.getHttpStatus();
            } else {
                APMInsightLogger.getClientLogger().log(Level.SEVERE, "API call failed: " + request.getPathInfo(), cause);
                // A Throwable that is not an Exception (such as an Error) is wrapped so that it
                // still becomes an error answer.
                ApmApiException internal = new ApmApiException(cause instanceof Exception ? (Exception) cause : new Exception(cause));
                result = new APMInsightBaseAPI.ErrorResponse(internal.getErrorCode(), internal.getMessage(), internal.getHttpStatus());
                status = internal.getHttpStatus();
            }
        }
        // Status and headers are set before the body is written, because they cannot change once
        // the writer has flushed.
        response.setStatus(status);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.getWriter().write(toJSON(result));
    }

    /** Finds and calls the method the request names; returns what it returns. */
    static Object invoke(HttpServletRequest request) throws Exception {
        String path = request.getPathInfo();
        if (path == null) {
            throw new ApmApiException(ApmApiException.UNKNOWN_METHOD);
        }
        // The limit of 4 keeps the view URI's slashes: "/Cls/m/apminsight/ins/5" gives ["", "Cls",
        // "m", "apminsight/ins/5"].
        String[] parts = path.split("/", 4);
        // The class name must be a bare identifier, with no dots, so Class.forName can only reach
        // a class directly inside API_PACKAGE.
        if (parts.length < 3 || parts[1].isEmpty() || parts[2].isEmpty() || !parts[1].matches("[A-Za-z_][A-Za-z0-9_]*")) {
            throw new ApmApiException(ApmApiException.UNKNOWN_METHOD);
        }
        // Puts back the leading slash that split removed. The value is "" when the path has no
        // view URI.
        String viewUri = parts.length == 4 ? "/" + parts[3] : "";
        Class<?> apiClass;
        try {
            apiClass = Class.forName(API_PACKAGE + parts[1]);
        } catch (ClassNotFoundException e) {
            throw new ApmApiException(ApmApiException.UNKNOWN_METHOD);
        }
        Method method = findMethod(apiClass, parts[2], request);
        if (method == null) {
            throw new ApmApiException(ApmApiException.UNKNOWN_METHOD);
        }
        // A null target, because only static methods are picked.
        return method.invoke(null, bindArguments(method, viewUri, request));
    }

    /**
     * The public static method of that name with the most parameters that can all be filled (a
     * parameter can be filled when it is the view URI's, a request parameter of its name is given,
     * or it may stay null/0); a method whose every parameter is named in the request wins over one
     * that leaves given request parameters unused.
     */
    static Method findMethod(Class<?> apiClass, String name, HttpServletRequest request) {
        Method best = null;
        // Starting at MIN_VALUE lets a form that takes RequestInfo win when it is the only
        // bindable one, even though its score is negative.
        int bestScore = Integer.MIN_VALUE;
        for (Method m : apiClass.getMethods()) {
            if (!m.getName().equals(name) || !Modifier.isStatic(m.getModifiers())) {
                continue;
            }
            boolean bindable = true;
            int matched = 0;
            for (Parameter p : m.getParameters()) {
                if (!isBindable(p.getType())) {
                    bindable = false;
                    break;
                }
                if (request.getParameter(p.getName()) != null) {
                    matched++;
                }
            }
            if (!bindable) {
                continue;
            }
            // prefer the form that uses the most of the given request parameters, then the longest one
            int score = matched * 1000 + m.getParameterCount();
            // a form that takes the RequestInfo itself only when the method has no other form
            score -= Arrays.asList(m.getParameterTypes()).contains(RequestInfo.class) ? 1000000 : 0;
            // With the strict >, the first of equal scores wins, and getMethods gives no defined
            // order.
            if (score > bestScore) {
                best = m;
                bestScore = score;
            }
        }
        return best;
    }

    private static boolean isBindable(Class<?> type) {
        return type == String.class || type == RequestInfo.class || type == Long.class || type == long.class || type == Integer.class || type == int.class
                || type == Boolean.class || type == boolean.class || type == Double.class || type == double.class
                || type == Float.class || type == float.class || type == Short.class || type == short.class;
    }

    /** The arguments of a call: the view URI for requestURI, the request parameters for the others. */
    static Object[] bindArguments(Method method, String viewUri, HttpServletRequest request) throws ApmApiException {
        Parameter[] params = method.getParameters();
        Object[] args = new Object[params.length];
        int uriIndex = -1;
        for (int i = 0; i < params.length; i++) {
            // A parameter literally named requestURI takes the view URI ahead of any name ending
            // in Url/URI.
            if (params[i].getName().equals(REQUEST_URI_PARAM)) {
                uriIndex = i;
                break;
            }
        }
        // The name fallback is used only when the path carried a view URI.
        if (uriIndex < 0 && !viewUri.isEmpty()) {
            for (int i = 0; i < params.length; i++) {
                String n = params[i].getName();
                if (params[i].getType() == String.class && (n.endsWith("Url") || n.endsWith("URI") || n.equals("url") || n.equals("uri"))) {
                    uriIndex = i;
                    break;
                }
            }
        }
        for (int i = 0; i < params.length; i++) {
            String value = request.getParameter(params[i].getName());
            // A request parameter of the same name overrides the view URI.
            if (i == uriIndex && value == null) {
                value = viewUri;
            }
            // a method that takes the request itself (the JVM graphs) gets the view URI's RequestInfo
            args[i] = params[i].getType() == RequestInfo.class ? APMInsightBaseAPI.constructRequestInfo(APMInsightBaseAPI.API_VIEW_URL_PATTERN, viewUri)
                    : convert(value, params[i].getType(), params[i].getName());
        }
        return args;
    }

    /** A request parameter as the given type; null stays null (0 / false for a primitive). */
    static Object convert(String value, Class<?> type, String name) throws ApmApiException {
        if (type == String.class) {
            // A String is passed as given: not trimmed, and empty stays empty.
            return value;
        }
        if (value == null || value.trim().isEmpty()) {
            if (!type.isPrimitive()) {
                return null;
            }
            if (type == boolean.class) {
                return Boolean.FALSE;
            }
            // Other blank primitives parse as "0", so an absent int becomes 0 rather than an
            // error.
            value = "0";
        }
        String v = value.trim();
        try {
            if (type == Long.class || type == long.class) {
                return Long.valueOf(v);
            } else if (type == Integer.class || type == int.class) {
                return Integer.valueOf(v);
            } else if (type == Short.class || type == short.class) {
                return Short.valueOf(v);
            } else if (type == Double.class || type == double.class) {
                return Double.valueOf(v);
            } else if (type == Float.class || type == float.class) {
                return Float.valueOf(v);
            } else if (type == Boolean.class || type == boolean.class) {
                // Only true/false (any case) or 1/0 are accepted. Other text falls through to
                // INVALID_INPUT.
                if (v.equalsIgnoreCase("true") || v.equals("1")) {
                    return Boolean.TRUE;
                } else if (v.equalsIgnoreCase("false") || v.equals("0")) {
                    return Boolean.FALSE;
                }
            }
        } catch (NumberFormatException e) {
            // falls through to the error below
        }
        // This is also reached on overflow, for example "3000000000" for an int, and on bad
        // boolean text.
        throw new ApmApiException(ApmApiException.INVALID_INPUT, new Object[]{name});
    }

    /**
     * A result as JSON text: maps (JSONObject), collections (JSONArray) and arrays as JSON objects and
     * arrays, numbers and booleans as they are, org.json values by their own text, anything else as
     * a JSON string of its text.
     */
    static String toJSON(Object result) {
        StringBuilder sb = new StringBuilder();
        write(sb, result);
        return sb.toString();
    }

    private static void write(StringBuilder sb, Object value) {
        if (value == null) {
            sb.append("null");
        } else if (value instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                // Keys become strings through String.valueOf and are escaped, so a null key
                // becomes "null".
                sb.append('"').append(JSONValue.escape(String.valueOf(e.getKey()))).append("\":");
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (value instanceof Collection) {
            writeArray(sb, ((Collection<?>) value).toArray());
        } else if (value instanceof Object[]) {
            writeArray(sb, (Object[]) value);
        } else if (value.getClass().isArray()) {
            // Primitive arrays are boxed one element at a time, because they cannot be cast to
            // Object[].
            int n = java.lang.reflect.Array.getLength(value);
            Object[] items = new Object[n];
            for (int i = 0; i < n; i++) {
                items[i] = java.lang.reflect.Array.get(value, i);
            }
            writeArray(sb, items);
        } else if (value instanceof com.calvodex.apminsight.server.dao.JSONConverter) {
            // a data object put into an answer as it is (ExceptionDataHelper's transaction_info): as the API shows it
            write(sb, ((com.calvodex.apminsight.server.dao.JSONConverter) value).getDataAsJSON(true));
        } else if (value instanceof Number) {
            // JSON has no NaN or Infinity literal, so these are written as null.
            double d = ((Number) value).doubleValue();
            sb.append(Double.isNaN(d) || Double.isInfinite(d) ? "null" : value.toString());
        } else if (value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof org.json.JSONObject || value instanceof org.json.JSONArray) {
            // org.json values are appended raw, because their toString is already JSON text.
            sb.append(value);
        } else if (!(value instanceof Enum) && value.getClass().getName().startsWith("com.me.apminsight.")) {
            // the API's own data beans (flow map nodes and links ...) by their getters, as their Jackson annotations say
            try {
                // Enums are excluded above and so fall to the plain-string branch. If
                // serialization fails, the value's text is written instead.
                sb.append(new com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(value));
            } catch (Exception e) {
                sb.append('"').append(JSONValue.escape(String.valueOf(value))).append('"');
            }
        } else {
            sb.append('"').append(JSONValue.escape(String.valueOf(value))).append('"');
        }
    }

    private static void writeArray(StringBuilder sb, Object[] items) {
        sb.append('[');
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            write(sb, items[i]);
        }
        sb.append(']');
    }
}
