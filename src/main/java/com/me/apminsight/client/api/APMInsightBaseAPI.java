package com.me.apminsight.client.api;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import com.calvodex.apminsight.client.util.APMInsightClientUtilAPI;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.server.I18NHandlerApi;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.db.PartitionContext;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.APMInsightAPIConstants.RequestURITokens;
import com.me.apminsight.client.api.APMInsightAPIConstants.RequestViewType;

/**
 * Base of the client API classes. Each API method takes the URI of the view it serves and reads it
 * into a {@link RequestInfo} with constructRequestInfo:
 * <pre>
 *   [/apminsight]/&lt;scope short name&gt;/&lt;scope id&gt;[/&lt;type short name&gt;/&lt;id&gt;]...[/&lt;word&gt;]...[/&lt;TOKEN&gt;=&lt;value&gt;]...
 * </pre>
 * The first pair gives the scope, the last one the resource (its parent is the pair before); a type
 * with no id after it names the list of that type (id 0). Words
 * stay in the URL for the callers to test (a RequestViewType word sets the view type) and tokens
 * (RequestURITokens) set the time window, times, list size, attribute, threshold, sub resources and
 * custom values. Errors become JSON error responses (handleApiException / processErrorResponse).
 */
public class APMInsightBaseAPI {

    /**
     * A segment never holds "/", "?" or "#". The query is also cut off before the pattern is
     * tried.
     */
    private static final String SEGMENT = "[^/?#]+";

    /** Any view URI of the form above. */
    public static final Pattern API_VIEW_URL_PATTERN = Pattern.compile("^(/apminsight)?(/" + SEGMENT + ")*/?$");

    /** A list URI: at most one type and id, no words or tokens ("/apminsight/app", "/apminsight/ins/5"). */
    public static final Pattern API_SHORT_URL_PATTERN = Pattern.compile("^(/apminsight)?(/[A-Za-z_]+(/-?\\d+)?)?/?$");

    /** An action on resources: type/id pairs and the action word ("/apminsight/ins/5/servermapping"). */
    public static final Pattern API_ACTION_URL_PATTERN = Pattern.compile("^(/apminsight)?(/[A-Za-z_]+/-?\\d+)+(/[A-Za-z_]+)?/?$");

    /** Error code of a feature the current plan does not include. */
    public static final int PACKAGE_ERROR = 1006;

    /**
     * 86,400,000 ms, a fixed length rather than a calendar day.
     */
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /** An error answer of an API method: JSON {"error_code", "message"} that knows its HTTP status. */
    public static class ErrorResponse extends JSONObject {

        private static final long serialVersionUID = 1L;

        private final int httpStatus;

        /**
         * JSONObject is a raw map, so put is unchecked.
         */
        @SuppressWarnings("unchecked")
        public ErrorResponse(int errorCode, String message, int httpStatus) {
            this.httpStatus = httpStatus;
            put("error_code", errorCode);
            put("message", message);
        }

        public int getHttpStatus() {
            return httpStatus;
        }
    }

    public static RequestInfo constructRequestInfo(Pattern pattern, String requestURI) throws ApmApiException {
        return constructRequestInfo(pattern, requestURI, null);
    }

    /**
     * Reads a view URI (see the class comment) into a RequestInfo. Each key of jsonInput (a JSON
     * object text, may be null) becomes a custom value. A URI that does not match the pattern, or a
     * token with a bad value, gives ApmApiException 1002; jsonInput that is not a JSON object 1111.
     */
    public static RequestInfo constructRequestInfo(Pattern pattern, String requestURI, String jsonInput) throws ApmApiException {
        // A null URI is read as the empty one.
        String uri = requestURI == null ? "" : requestURI.trim();
        int query = uri.indexOf('?');
        if (query >= 0) {
            uri = uri.substring(0, query);
        }
        // A null pattern skips the check and accepts any URI.
        if (pattern != null && !pattern.matcher(uri).matches()) {
            throw new ApmApiException(ApmApiException.INVALID_URI);
        }
        RequestInfo rInfo = new RequestInfo();
        rInfo.setRequestUrl(uri);

        List<String> segments = new ArrayList<>();
        // Leading and doubled slashes give empty parts, and these are dropped.
        for (String s : uri.split("/")) {
            if (!s.isEmpty()) {
                // Each part is decoded after the split, so an encoded "%2F" stays inside its
                // segment.
                segments.add(decode(s));
            }
        }
        // Only a leading "apminsight" is dropped. Anywhere else it is a plain word.
        if (!segments.isEmpty() && segments.get(0).equals("apminsight")) {
            segments.remove(0);
        }

        List<ResourceType> types = new ArrayList<>();
        List<String> ids = new ArrayList<>();
        Long start = null;
        Long end = null;
        Long selectedDay = null;
        TimeWindow tw = null;
        for (int i = 0; i < segments.size(); i++) {
            String seg = segments.get(i);
            int eq = seg.indexOf('=');
            // eq > 0 means a segment starting with "=" has no key. It is then read as a type or
            // word, not a token.
            if (eq > 0) {
                String key = seg.substring(0, eq);
                String value = seg.substring(eq + 1);
                RequestURITokens token = RequestURITokens.get(key);
                if (token == null) {
                    // Unknown keys are kept as custom values, with the key and the value as text.
                    rInfo.addCustom(key, value);
                    continue;
                }
                switch (token) {
                    case TIME_WINDOW:
                        // A value that is not a number, or names no TimeWindow, gives 1002.
                        tw = TimeWindow.getTimeWindow((int) toLong(value));
                        if (tw == null) {
                            throw new ApmApiException(ApmApiException.INVALID_URI);
                        }
                        break;
                    case START_TIME:
                        start = toLong(value);
                        break;
                    case END_TIME:
                        end = toLong(value);
                        break;
                    case SELECTED_DAY:
                        selectedDay = toLong(value);
                        break;
                    case LIST_SIZE:
                        rInfo.setListSize((int) toLong(value));
                        break;
                    case ATTRIBUTE:
                        rInfo.setAttribute(value);
                        break;
                    case ATTRIBUTE_TH:
                        // Kept under "ATTRIBUTE_TH" (the constant's name, not "TH") as a Long.
                        rInfo.addCustom(RequestURITokens.ATTRIBUTE_TH.name(), toLong(value));
                        break;
                    case VIEW_TYPE:
                        // A VT token and a view word both set the view type, and the later one in
                        // the URI wins.
                        rInfo.setViewType(value);
                        break;
                    case SUB_RESOURCES:
                        List<Long> sub = new ArrayList<>();
                        // E.g. "SR=1,,2" gives [1, 2]. Empty parts are skipped, and a non-number
                        // gives 1002.
                        for (String id : value.split(",")) {
                            if (!id.trim().isEmpty()) {
                                sub.add(toLong(id.trim()));
                            }
                        }
                        rInfo.setSubResources(sub);
                        break;
                    case SUB_CATEGORY:
                        rInfo.addCustom("subCategory", value);
                        break;
                    case SUB_CATEGORY_ID:
                        rInfo.addCustom("subCategoryId", value);
                        break;
                    case CHILD_TYPE:
                        rInfo.addCustom("child_type", value);
                        break;
                    default:
                        break;
                }
                // A token segment never becomes a type, id or word.
                continue;
            }
            ResourceType type = ResourceType.getByShortName(seg);
            String next = i + 1 < segments.size() ? segments.get(i + 1) : null;
            // The next segment is taken as the id only when it fits the type. i++ then skips it so
            // it is not read again as a type or word.
            if (type != null && next != null && isIdOf(type, next)) {
                types.add(type);
                ids.add(next);
                i++;
            } else if (type != null) {
                // a type with no id: the list of that type ("/apminsight/app", "/apminsight/app/1/exc"), id 0
                types.add(type);
                ids.add("0");
            } else {
                // Words that are neither type nor view are ignored here. They stay in the request
                // URL for the callers to test.
                RequestViewType view = RequestViewType.get(seg);
                if (view != null) {
                    rInfo.setViewType(view.name());
                }
            }
        }

        // scope, resource and parent
        if (types.isEmpty()) {
            types.add(ResourceType.APPLICATION);
            ids.add("0");
        }
        // The first pair is the scope and the last the resource. With one pair both are the same
        // and the parent is 0.
        int last = types.size() - 1;
        rInfo.setScope(types.get(0));
        rInfo.setScopeId(idValue(types.get(0), ids.get(0)));
        rInfo.setResourceType(types.get(last));
        rInfo.setResourceId(idValue(types.get(last), ids.get(last)));
        rInfo.setParentId(last > 0 ? idValue(types.get(last - 1), ids.get(last - 1)) : 0L);
        for (int i = 0; i < types.size(); i++) {
            // Trace ids are text, and idValue gives 0 for them, so the text itself is kept as
            // "traceInfoId". Id "0" means the list and is left out.
            if (types.get(i) == ResourceType.TRACE && !ids.get(i).equals("0")) {
                rInfo.addCustom("traceInfoId", ids.get(i));
            }
        }
        // The scope must be set first, and the partition context depends on the application id
        // found here.
        rInfo.setApplicationId(findApplicationId(rInfo));
        rInfo.setPartitionContext(new PartitionContext(rInfo.getApplicationId()));

        // time window and time pair
        long now = System.currentTimeMillis();
        if (tw == null) {
            // Without TW: SD gives the selected day, ST or ET a custom range, and otherwise the
            // last hour.
            tw = selectedDay != null ? TimeWindow.SELECTED_DAY : (start != null || end != null) ? TimeWindow.CUSTOM_RANGE : TimeWindow.HOUR;
        }
        Long[] pair;
        switch (tw) {
            case SELECTED_DAY:
                // With TW naming the selected day but no SD, ST is the start, else midnight today.
                // The pair always spans DAY_MILLIS from that start.
                long dayStart = selectedDay != null ? selectedDay : start != null ? start : startOfToday(now);
                pair = new Long[]{dayStart, dayStart + DAY_MILLIS};
                break;
            case CUSTOM_RANGE:
                // A missing ET means now. ST is required and must be before the end, e.g. ST=2000
                // with ET=1000 gives 1002.
                long to = end != null ? end : now;
                if (start == null || start >= to) {
                    throw new ApmApiException(ApmApiException.INVALID_URI);
                }
                pair = new Long[]{start, to};
                break;
            default:
                // The pair ends now and starts tw.getValue() earlier.
                pair = new Long[]{now - tw.getValue(), now};
                break;
        }
        rInfo.setTimeWindow(tw);
        rInfo.setTimePair(pair);

        // customs every reader expects
        if (jsonInput != null && !jsonInput.trim().isEmpty()) {
            Object parsed;
            try {
                parsed = new JSONParser().parse(jsonInput);
            } catch (Exception e) {
                // Text that does not parse and JSON that is not an object both give 1111.
                throw new ApmApiException(1111);
            }
            if (!(parsed instanceof Map)) {
                throw new ApmApiException(1111);
            }
            for (Object en : ((Map<?, ?>) parsed).entrySet()) {
                Map.Entry<?, ?> entry = (Map.Entry<?, ?>) en;
                rInfo.addCustom(String.valueOf(entry.getKey()), entry.getValue());
            }
        }
        Object appLogs = rInfo.getCustom("applogs_data");
        // A given value counts as true only for the text "true" (any case). Without one, the
        // server setting is used.
        rInfo.addCustom("applogs_data", appLogs != null ? Boolean.valueOf(String.valueOf(appLogs)) : isAppLogsEnabled());
        // True only for a serverless scope whose URI has a CT token.
        rInfo.addCustom("serverless_sub_type", rInfo.getScope() == ResourceType.SERVERLESS && rInfo.getCustom("child_type") != null);
        return rInfo;
    }

    private static String decode(String segment) {
        try {
            // "+" is escaped first so URLDecoder keeps it as "+" instead of turning it into a
            // space. A malformed escape such as "%zz" leaves the segment as it came.
            return URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return segment;
        }
    }

    private static long toLong(String value) throws ApmApiException {
        try {
            // The value is trimmed first. Empty or non-numeric text gives 1002.
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            throw new ApmApiException(ApmApiException.INVALID_URI);
        }
    }

    /** Whether a segment can be the id of the type: trace ids are any text, the others whole numbers. */
    private static boolean isIdOf(ResourceType type, String segment) {
        // A token segment is never taken as an id, so in "/trace/TW=3" TW=3 stays a token.
        if (segment.indexOf('=') > 0) {
            return false;
        }
        if (type == ResourceType.TRACE || type == ResourceType.DISTRIBUTED_TRACE) {
            return true;
        }
        return segment.matches("-?\\d+");
    }

    /** The numeric id of a pair: the number, or for a trace id ("5_12_1700000000000") 0. */
    private static long idValue(ResourceType type, String id) {
        return id.matches("-?\\d+") ? Long.parseLong(id) : 0L;
    }

    /** The application of the request: the scope id for an application scope, the instance's application for an instance scope. */
    private static long findApplicationId(RequestInfo rInfo) {
        ResourceType scope = rInfo.getScope();
        // These scopes carry the application id as their own id.
        if (scope == ResourceType.APPLICATION || scope == ResourceType.SERVERLESS || scope == ResourceType.OTEL) {
            return rInfo.getScopeId();
        }
        if (scope == ResourceType.INSTANCE && rInfo.getScopeId() > 0) {
            try {
                // A failed lookup is only logged. The id stays 0, so getApplicationInfo then gives
                // 1001.
                return APMInsightDBUtil.getAppIdForInsId(rInfo.getScopeId());
            } catch (Exception e) {
                APMInsightLogger.getClientLogger().log(Level.WARNING, "No application found for instance " + rInfo.getScopeId(), e);
            }
        }
        return 0L;
    }

    private static boolean isAppLogsEnabled() {
        try {
            // Any failure reading the setting counts as disabled.
            return InsightUtilApi.isAppLogsEnabled();
        } catch (Exception e) {
            return false;
        }
    }

    private static long startOfToday(long now) {
        // Midnight in the time zone I18NHandlerApi gives, not the JVM default.
        Calendar cal = Calendar.getInstance(I18NHandlerApi.getAndSetTimeZone());
        cal.setTimeInMillis(now);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTimeInMillis();
    }

    /**
     * The application of the request as the user may see it. Fails with ApmApiException 1001 when
     * the request names no application or it does not exist.
     */
    public static ApplicationInfo getApplicationInfo(RequestInfo rInfo) throws Exception {
        long applicationId = rInfo.getApplicationId();
        // Ids of 0 or below are not looked up and give 1001.
        ApplicationInfo appInfo = applicationId > 0 ? APMInsightDBUtil.getApplicationInfo(applicationId) : null;
        if (appInfo == null) {
            throw new ApmApiException(ApmApiException.RESOURCE_NOT_FOUND);
        }
        return APMInsightClientUtilAPI.getUserSpecificAppInfo(rInfo, appInfo);
    }

    /** The error answer of a failed API call; the failure is logged. */
    public static JSONObject handleApiException(Exception e) {
        logApiError(e);
        return toErrorResponse(e);
    }

    /** The error answer of a failed API call; the failure is logged with the caller's own text. */
    public static JSONObject handleApiException(Exception e, String logMessage) {
        APMInsightLogger.getClientLogger().log(Level.SEVERE, logMessage, e);
        return toErrorResponse(e);
    }

    /** The error answer of a failed step inside an API call; the failure is logged. */
    public static JSONObject processErrorResponse(Exception e) {
        APMInsightLogger.getClientLogger().log(Level.WARNING, "Unable to process the API request", e);
        return toErrorResponse(e);
    }

    /** Logs a failed API call (input errors briefly, other failures with their stack). */
    public static void logApiError(Exception e) {
        // Errors below 500 (400, 404) are logged at INFO without a stack. Everything else is
        // logged at SEVERE with the stack.
        if (e instanceof ApmApiException && ((ApmApiException) e).getHttpStatus() < HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
            APMInsightLogger.getClientLogger().log(Level.INFO, "API request refused: " + e.getMessage());
        } else {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Exception while processing the API request", e);
        }
    }

    /** The answer for a feature the current plan does not include (e.g. comparing milestones). */
    public static JSONObject getPackageErrorMilestoneResponse() {
        // Answered with HTTP 403.
        return new ErrorResponse(PACKAGE_ERROR, I18NHandlerApi.getString("apminsight.api.error." + PACKAGE_ERROR), HttpServletResponse.SC_FORBIDDEN);
    }

    private static ErrorResponse toErrorResponse(Exception e) {
        if (e instanceof ApmApiException) {
            ApmApiException ae = (ApmApiException) e;
            return new ErrorResponse(ae.getErrorCode(), ae.getMessage(), ae.getHttpStatus());
        }
        // Any other exception gives code 1000 with the generic text, so its own message is not
        // sent back.
        return new ErrorResponse(ApmApiException.INTERNAL_ERROR, I18NHandlerApi.getString("apminsight.api.error." + ApmApiException.INTERNAL_ERROR),
                HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
}
