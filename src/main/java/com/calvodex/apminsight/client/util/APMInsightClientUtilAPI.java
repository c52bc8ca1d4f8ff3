package com.calvodex.apminsight.client.util;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.util.UtilSQL;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;

/**
 * Helpers of the client API over the monitors the user sees: the installation has one user, who
 * sees every monitor (APM_MO), so the user's resources are all monitors of a type; the tag, group
 * and agent-type filters narrow such lists.
 */
public class APMInsightClientUtilAPI {

    /**
     * Case-insensitive and matched anywhere in the key, so "X-Api-Key", "JSESSIONID" and
     * "userPassword" are all removed.
     */
    private static final String DEFAULT_SENSITIVE = "(?i).*(password|passwd|pwd|secret|token|authorization|cookie|api[-_.]?key|session).*";

    private APMInsightClientUtilAPI() {
    }

    public static List<Long> getUserSpecficResouces(RequestInfo requestInfo, String resourceType) {
        return getUserSpecficResouces(requestInfo, resourceType, null, Boolean.FALSE, Boolean.FALSE);
    }

    /**
     * The ids of the monitors of the type the user sees, those whose name contains the pattern when
     * one is given; ordered by name when orderByName, else by id. The only user is associated with
     * every monitor, so onlyAssociated narrows nothing.
     */
    public static List<Long> getUserSpecficResouces(RequestInfo requestInfo, String resourceType, String pattern, Boolean orderByName, Boolean onlyAssociated) {
        StringBuilder sql = new StringBuilder("SELECT RESOURCEID FROM APM_MO WHERE RESOURCETYPE = ?");
        List<Object> params = new ArrayList<>();
        params.add(resourceType);
        if (!StringUtils.isEmptyString(pattern)) {
            sql.append(" AND (RESOURCENAME LIKE ? OR DISPLAYNAME LIKE ?)");
            // The text is wrapped in % unescaped, so a % or _ in the pattern acts as a LIKE
            // wildcard.
            params.add("%" + pattern + "%");
            params.add("%" + pattern + "%");
        }
        // RESOURCEID as the second key keeps the order stable among equal names.
        sql.append(Boolean.TRUE.equals(orderByName) ? " ORDER BY RESOURCENAME, RESOURCEID" : " ORDER BY RESOURCEID");
        try {
            return UtilSQL.longs(sql.toString(), params.toArray());
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to list the monitors of type " + resourceType, e);
            // A failed query yields an empty list, so callers see no monitors rather than an
            // exception.
            return new ArrayList<>();
        }
    }

    /** The application when the user may see it, else null. */
    public static ApplicationInfo getUserSpecificAppInfo(RequestInfo requestInfo, ApplicationInfo applicationInfo) {
        if (applicationInfo == null) {
            return null;
        }
        // An application may be of type APPLICATION, SERVERLESS or OTEL. Being in any one of these
        // makes it visible. This takes three queries per call.
        List<Long> visible = new ArrayList<>(getUserSpecficResouces(requestInfo, "APPLICATION"));
        visible.addAll(getUserSpecficResouces(requestInfo, "SERVERLESS"));
        visible.addAll(getUserSpecficResouces(requestInfo, "OTEL"));
        return visible.contains(applicationInfo.getApplicationId()) ? applicationInfo : null;
    }

    private static List<Long> toIds(Collection<?> values) {
        List<Long> ids = new ArrayList<>();
        if (values != null) {
            for (Object value : values) {
                // Values read as -1 are skipped.
                long id = StringUtils.getAsLong(value);
                if (id != -1) {
                    ids.add(id);
                }
            }
        }
        return ids;
    }

    private static List<Long> keepMembers(List<Long> resourceIds, String memberTable, String idColumn, List<Long> ids) {
        // An empty filter keeps nothing, not everything.
        if (resourceIds == null || resourceIds.isEmpty() || ids.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            // The table and column names come from the callers' constants. Only the ids are bound
            // as parameters.
            List<Long> members = UtilSQL.longs("SELECT DISTINCT RESOURCEID FROM " + memberTable + " WHERE " + idColumn + " IN (" + UtilSQL.marks(ids.size()) + ")", UtilSQL.values(ids));
            List<Long> kept = new ArrayList<>(resourceIds);
            // retainAll keeps the order and any duplicates of resourceIds.
            kept.retainAll(members);
            return kept;
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to filter monitors by " + memberTable, e);
            return new ArrayList<>();
        }
    }

    /** The resources that belong to one of the monitor groups (ids as numbers or text, e.g. a JSONArray). */
    public static List<Long> filterResourcesByAssociatedGroups(List<Long> resourceIds, List<?> groupIds) {
        return keepMembers(resourceIds, "APM_MONITOR_GROUP_MEMBER", "GROUPID", toIds(groupIds));
    }

    /** The resources that carry one of the tags (ids as numbers or text, e.g. a JSONArray). */
    public static List<Long> filterResourcesByAssociatedTags(List<Long> resourceIds, List<?> tagIds) {
        return keepMembers(resourceIds, "APM_TAG_MEMBER", "TAGID", toIds(tagIds));
    }

    /** The applications (or instances) whose agent type is one of those given (InstanceType names, any case). */
    public static List<Long> filterResourcesByAgents(String resourceType, List<Long> resourceIds, JSONArray agentTypes) {
        if (resourceIds == null || resourceIds.isEmpty() || agentTypes == null || agentTypes.isEmpty()) {
            return new ArrayList<>();
        }
        List<Object> types = new ArrayList<>();
        for (Object type : agentTypes) {
            // Upper-cased to match the stored names. A null entry becomes "NULL".
            types.add(String.valueOf(type).toUpperCase());
        }
        // Any resource type other than "INSTANCE" is matched against applications.
        boolean instances = "INSTANCE".equals(resourceType);
        String sql = instances
                ? "SELECT INSTANCEID FROM APM_INSTANCE WHERE AGENTTYPE IN (" + UtilSQL.marks(types.size()) + ")"
                : "SELECT APPLICATIONID FROM APM_APPLICATION WHERE AGENTTYPE IN (" + UtilSQL.marks(types.size()) + ")";
        try {
            List<Long> kept = new ArrayList<>(resourceIds);
            kept.retainAll(UtilSQL.longs(sql, types.toArray()));
            return kept;
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to filter monitors by agent type", e);
            return new ArrayList<>();
        }
    }

    /** Resource id -> its tags as "name:value" (resources without tags are left out). */
    public static Map<Long, List<String>> getTagsEntries(Long[] resourceIds) {
        Map<Long, List<String>> tags = new LinkedHashMap<>();
        if (resourceIds == null || resourceIds.length == 0) {
            return tags;
        }
        try {
            for (Object[] row : UtilSQL.rows("SELECT m.RESOURCEID, t.TAGNAME, t.TAGVALUE FROM APM_TAG_MEMBER m JOIN APM_TAG t ON t.TAGID = m.TAGID WHERE m.RESOURCEID IN ("
                    + UtilSQL.marks(resourceIds.length) + ") ORDER BY m.RESOURCEID, t.TAGNAME, t.TAGVALUE", (Object[]) resourceIds)) {
                // A null tag value gives "name:".
                String tag = row[1] + ":" + (row[2] == null ? "" : row[2]);
                tags.computeIfAbsent(((Number) row[0]).longValue(), k -> new ArrayList<>()).add(tag);
            }
        } catch (Exception e) {
            APMInsightLogger.getClientLogger().log(Level.SEVERE, "Unable to read the tags of " + Arrays.toString(resourceIds), e);
        }
        return tags;
    }

    public static Map<Long, List<String>> getTagsEntries(Long resourceId) {
        return getTagsEntries(new Long[]{resourceId});
    }

    /** A copy of the map with every key in lower case. */
    public static Map convertMapKeysToLowerCase(Map map) {
        Map lower = new HashMap();
        if (map != null) {
            for (Object entryObj : map.entrySet()) {
                Map.Entry entry = (Map.Entry) entryObj;
                // Keys that differ only in case collapse into one, and the later entry in
                // iteration order wins. A null key stays null.
                lower.put(entry.getKey() == null ? null : entry.getKey().toString().toLowerCase(), entry.getValue());
            }
        }
        return lower;
    }

    /** A duration in words, largest units first, zero parts left out: 4_800_000 -> "1 hr 20 min". */
    public static String convertTimeStampToTimePeriod(Long millis) {
        // Null or negative input gives "0 sec". Milliseconds below a second are dropped.
        long seconds = millis == null ? 0 : Math.max(0, millis / 1000);
        // E.g. 90_061_000 ms = 90_061 s -> 1 day, 1 hr, 1 min, 1 sec.
        long[] amounts = {seconds / 86400, (seconds % 86400) / 3600, (seconds % 3600) / 60, seconds % 60};
        String[] units = {"day", "hr", "min", "sec"};
        StringBuilder period = new StringBuilder();
        for (int i = 0; i < amounts.length; i++) {
            if (amounts[i] > 0) {
                if (period.length() > 0) {
                    period.append(' ');
                }
                // Only days take a plural: "2 days 3 hr".
                period.append(amounts[i]).append(' ').append(units[i]).append(i == 0 && amounts[i] > 1 ? "s" : "");
            }
        }
        return period.length() == 0 ? "0 sec" : period.toString();
    }

    /**
     * Removes sensitive entries (keys matching the settings key trace.param.exclude.pattern: passwords,
     * tokens, cookies ...) from a trace's request parameters, its "Custom Parameters" and "http_headers".
     */
    public static HashMap removeMatchedElements(HashMap params) {
        if (params == null) {
            return null;
        }
        String configured = SQLQueryAPI.getProperty("trace.param.exclude.pattern");
        // A configured pattern replaces the default entirely and is compiled on every call.
        // matches() needs the whole key to match, so it must cover the full key, as the default's
        // ".*" does.
        Pattern sensitive = Pattern.compile(StringUtils.isEmptyString(configured) ? DEFAULT_SENSITIVE : configured.trim());
        removeMatched(params, sensitive);
        // Only one level deep: top-level keys, keys of nested maps, and list items that are maps
        // carrying "Key". Deeper nesting is untouched.
        for (Object nested : params.values()) {
            if (nested instanceof Map) {
                removeMatched((Map) nested, sensitive);
            } else if (nested instanceof List) {
                Iterator<?> it = ((List<?>) nested).iterator();
                while (it.hasNext()) {
                    Object item = it.next();
                    // A name/value item whose "Key" matches is removed whole, value included.
                    if (item instanceof Map && ((Map) item).get("Key") != null && sensitive.matcher(((Map) item).get("Key").toString()).matches()) {
                        it.remove();
                    }
                }
            }
        }
        // The map is changed in place and returned. A null map gives null.
        return params;
    }

    private static void removeMatched(Map map, Pattern sensitive) {
        map.keySet().removeIf(key -> key != null && sensitive.matcher(key.toString()).matches());
    }
}
