package com.calvodex.apminsight.client.struts.actions;

import com.calvodex.apminsight.client.graphs.DBGraphsDataRetreiver;
import com.calvodex.apminsight.client.graphs.GraphDataRetreiver;
import com.calvodex.apminsight.client.struts.actionhelpers.APMinsightBaseActionHelper;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.RequestInfo;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.Collection;
import java.util.Map;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * Graph data of the screens as JSON: calls the public static method named by parameter "method"
 * of the retriever named by parameter "class" (GraphDataRetreiver or DBGraphsDataRetreiver).
 * Only methods whose parameters are all a RequestInfo (built from the view URI, parameter "uri")
 * or long / Long ids (request parameters of the same name; absent: the view's resource id, for a
 * list view such as /apminsight/app/5/dbo its parent's; an id given for a view without parent is
 * taken as a resource under the view) are
 * served, so no query text or template name comes from the request. Example:
 * graphdata.do?class=GraphDataRetreiver&amp;method=getApdex&amp;uri=/apminsight/app/5/TW=1
 */
public class GraphDataAction extends Action {

    /**
     * Only these two classes can be named. Any other "class" value finds no retriever and is
     * answered with 400.
     */
    static final Map<String, Class<?>> RETRIEVERS = Map.of("GraphDataRetreiver", GraphDataRetreiver.class,
            "DBGraphsDataRetreiver", DBGraphsDataRetreiver.class);

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        Class<?> retriever = RETRIEVERS.get(request.getParameter("class"));
        // A null here means no retriever or no usable method; both give the same 400.
        Method method = retriever == null ? null : findMethod(retriever, request.getParameter("method"));
        if (method == null) {
            writeError(response, HttpServletResponse.SC_BAD_REQUEST, "No graph data method " + request.getParameter("class") + "." + request.getParameter("method"));
            return null;
        }
        Object[] args;
        try {
            // An IllegalArgumentException from getRequestInfo, for a missing or bad "uri", is also
            // answered here with 400.
            args = bind(method, request);
        } catch (IllegalArgumentException e) {
            writeError(response, HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return null;
        }
        try {
            Object result = method.invoke(null, args);
            response.setContentType("application/json;charset=UTF-8");
            // The result is first converted into json-simple types, so that JSONValue can
            // serialize nested maps and lists.
            response.getWriter().write(JSONValue.toJSONString(toJSON(result)));
        } catch (InvocationTargetException e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Graph data " + method.getName() + " failed for " + request.getParameter("uri"), e.getCause());
            writeError(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf(e.getCause()));
        }
        return null;
    }

    /** The public static method of that name taking only RequestInfo / long / Long; null when there is none. */
    static Method findMethod(Class<?> retriever, String name) {
        for (Method method : retriever.getMethods()) {
            // Void methods are skipped because they have nothing to write.
            if (method.getName().equals(name) && Modifier.isStatic(method.getModifiers()) && method.getReturnType() != void.class) {
                boolean bindable = true;
                for (Class<?> type : method.getParameterTypes()) {
                    // Only ids and the RequestInfo can be bound, so no free text reaches a
                    // retriever.
                    bindable &= type == RequestInfo.class || type == long.class || type == Long.class;
                }
                // The first usable overload is returned, and getMethods gives no defined order.
                if (bindable) {
                    return method;
                }
            }
        }
        return null;
    }

    static Object[] bind(Method method, HttpServletRequest request) {
        Parameter[] parameters = method.getParameters();
        Object[] args = new Object[parameters.length];
        RequestInfo requestInfo = APMinsightBaseActionHelper.getRequestInfo(request);
        // a list view (".../dbo": resource id 0) stands for its parent's resources
        long viewId = requestInfo.getResourceId() == 0 ? requestInfo.getParentId() : requestInfo.getResourceId();
        for (int i = 0; i < parameters.length; i++) {
            if (parameters[i].getType() == RequestInfo.class) {
                args[i] = requestInfo;
                continue;
            }
            String value = request.getParameter(parameters[i].getName());
            if (StringUtils.isEmptyString(value)) {
                // An absent id parameter means the view's own resource.
                args[i] = viewId;
                continue;
            }
            try {
                // Non-numeric or overflowing text becomes an IllegalArgumentException, answered
                // with 400.
                args[i] = Long.parseLong(value.trim());
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("Parameter " + parameters[i].getName() + " is no id: " + value);
            }
            // This changes the one shared requestInfo, so a RequestInfo argument already bound,
            // and any later one, sees the new parent.
            if (requestInfo.getParentId() == 0 && (Long) args[i] != requestInfo.getResourceId()) {
                // another resource than the view's: one under it (the retrievers read its parent, e.g. the application)
                requestInfo.setParentId(requestInfo.getResourceId());
            }
        }
        return args;
    }

    /** Maps as objects, collections and arrays as arrays, numbers / booleans / strings as they are, anything else as text. */
    static Object toJSON(Object value) {
        // These are passed through for JSONValue to write as JSON literals.
        if (value == null || value instanceof Number || value instanceof Boolean || value instanceof String) {
            return value;
        }
        if (value instanceof Map) {
            JSONObject json = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                json.put(String.valueOf(entry.getKey()), toJSON(entry.getValue()));
            }
            return json;
        }
        if (value instanceof Collection || value instanceof Object[]) {
            JSONArray json = new JSONArray();
            for (Object element : value instanceof Collection ? (Collection<?>) value : java.util.Arrays.asList((Object[]) value)) {
                json.add(toJSON(element));
            }
            return json;
        }
        // Any other type is sent as its toString text.
        return String.valueOf(value);
    }

    private static void writeError(HttpServletResponse response, int status, String message) throws IOException {
        JSONObject error = new JSONObject();
        error.put("error", message);
        response.setStatus(status);
        response.setContentType("application/json;charset=UTF-8");
        response.getWriter().write(error.toJSONString());
    }
}
