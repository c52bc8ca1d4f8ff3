/*
 * Gathers the server-side helpers that agent handling, the API layer and the screens call; every
 * method is static. Most of them read or write relational tables through UtilSQL, read settings
 * through SQLQueryAPI, or hand off to the log store (ApplogsQueryAPI), the licence server client
 * or the server monitoring client. Agent keys and stored values are encrypted with AES keys
 * derived from the encryption.secret setting plus a purpose word, so that setting must be present
 * and unchanged for earlier keys to keep decoding. Monitor state combines APM_MO flags with
 * AttributeAndThresholdAPI states, with maintenance taking precedence. Metric rows from the log
 * store are grouped in memory into script-shaped buckets, while thread dumps and profiles are
 * written under a store root and recorded in the per-application stored-trace table.
 */
package com.calvodex.apminsight.server.util;

import com.calvodex.apminsight.client.struts.bean.AvailabilityHealthInfo;
import com.calvodex.apminsight.collector.operation.Operation;
import com.calvodex.apminsight.common.APMInsightConstants.ApmTimeUnit;
import com.calvodex.apminsight.common.exception.APMException;
import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.applogs.ApplogsQueryAPI;
import com.calvodex.apminsight.framework.datamgmt.DataType;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.mo.APMDataTableType;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.RequestInfo;
import com.calvodex.apminsight.server.TimeWindow;
import com.calvodex.apminsight.server.attributes.AttributeAndThresholdAPI;
import com.calvodex.apminsight.server.attributes.AvailabilityState;
import com.calvodex.apminsight.server.dao.APMRequestAttribute;
import com.calvodex.apminsight.server.dao.ApplicationConfig;
import com.calvodex.apminsight.server.dao.ApplicationInfo;
import com.calvodex.apminsight.server.dao.InstanceInfo;
import com.calvodex.apminsight.server.dao.ResourceType;
import com.calvodex.apminsight.server.db.APMInsightDBUtil;
import com.calvodex.apminsight.server.mo.ApmInsightAgentManagerAPI;
import com.calvodex.license.LicenseHandler;
import com.calvodex.license.LicenseServerClient;
import com.calvodex.servermonitor.ServerMonitorClient;
import com.me.apminsight.client.api.parser.ThreadDumpParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;

/**
 * Server utilities the collector, the client API and the screens share: the account, the keys
 * handed to agents, encryption of stored agent values, monitor state (APM_MO), tags and monitor
 * groups, the stored files of thread dumps, and the hand-over to the log store and the outside
 * services (licence server, server monitoring) through their stand-ins.
 */
public class InsightUtilApi {

    /**
     * Eight ASCII bytes that fill the second half of each 16-byte agent key block; a decryption
     * that does not reproduce them marks a string as not a key of this server.
     */
    private static final String MAPPED_KEY_MARK = "APMKEYv1";
    /**
     * One shared generator supplies the fresh 12-byte IV of each value encryption.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * A mapped key is exactly 32 hex digits (16 bytes); anything else is refused before any cipher
     * work.
     */
    private static final Pattern HEX_KEY = Pattern.compile("[0-9a-fA-F]{32}");
    /**
     * Finds the first table named after FROM, with or without backticks and in any case, so the
     * script responder knows which log type to query.
     */
    private static final Pattern FROM_TABLE = Pattern.compile("(?i)\\bFROM\\s+`?([A-Za-z0-9_]+)`?");

    private InsightUtilApi() {
    }

    /* ------------------------------------------------------------------ settings, account */

    static String setting(String key, String defaultValue) {
        // A blank value counts as missing and yields the default; a present value is returned
        // trimmed.
        String value = SQLQueryAPI.getProperty(key);
        return StringUtils.isEmptyString(value) ? defaultValue : value.trim();
    }

    static boolean settingEnabled(String key, boolean defaultValue) {
        // Same blank-means-default rule; a present value is trimmed and then parsed by
        // StringUtils.getAsBoolean.
        String value = SQLQueryAPI.getProperty(key);
        return StringUtils.isEmptyString(value) ? defaultValue : StringUtils.getAsBoolean(value.trim());
    }

    /** The installation's own account id (settings key account.id). */
    public static String getZaaId() {
        // Null when account.id is not set, since the default passed is null.
        return setting("account.id", null);
    }

    /** The account that owns an agent's licence key, asked of the licence server: null when none. */
    public static String getZaaId(String licenseKey) {
        // A blank key returns null without a call to the licence server.
        if (StringUtils.isEmptyString(licenseKey)) {
            return null;
        }
        return LicenseServerClient.findAccountForLicenseKey(licenseKey);
    }

    /** The API key the licence server issued to the account: null when none. */
    public static String getAPIKey(String zaaId) {
        if (StringUtils.isEmptyString(zaaId)) {
            return null;
        }
        return LicenseServerClient.findApiKeyForAccount(zaaId);
    }

    public static Long getActualUserId() {
        // The account id read as a number; audit stores it as the user id of every audit row.
        return StringUtils.getAsLong(getZaaId());
    }

    public static LicenseHandler getLicenseHandler() {
        return LicenseServerClient.getLicenseHandler();
    }

    public static InsightUtil.COLLECTORNAME getCollectorName() {
        // The setting is matched to a COLLECTORNAME constant ignoring case; an unknown name falls
        // back to APM, and so does a missing one through the default.
        String name = setting("collector.name", InsightUtil.COLLECTORNAME.APM.name());
        for (InsightUtil.COLLECTORNAME collector : InsightUtil.COLLECTORNAME.values()) {
            if (collector.name().equalsIgnoreCase(name)) {
                return collector;
            }
        }
        return InsightUtil.COLLECTORNAME.APM;
    }

    public static int getWebmonClusterId() {
        return StringUtils.getAsInteger(setting("webmon.cluster.id", "-1"));
    }

    public static String getCustomPercentile() {
        return setting("custom.percentile", "95");
    }

    public static String getServiceCurrentVersion() {
        return setting("service.current.version", "1.0");
    }

    public static boolean isAppLogsEnabled() {
        return settingEnabled("applogs.enabled", true);
    }

    /** On an agent's connect: notes once in the cache since when the account's agents write to the log store. */
    public static void checkAndEnableApplogs() {
        // Nothing is cached while applogs.enabled is off, so the enabled-since time only starts
        // once the setting is on.
        if (!isAppLogsEnabled()) {
            APMInsightLogger.getLogger().log(Level.INFO, "App logs are disabled for account {0}", getZaaId());
            return;
        }
        String key = APMInsightCacheAPI.getCacheKeyWithUserId("APM_APPLOGS_ENABLED_TIME");
        // Only the first call stores a time; later connects find the entry and leave it, so the
        // cache keeps the earliest moment, per user id since the key is built with it.
        if (APMInsightCacheAPI.getSimpleValue(key) == null) {
            APMInsightCacheAPI.addToCache(key, System.currentTimeMillis());
        }
    }

    public static boolean isDataArchivingEnabled() {
        return settingEnabled("data.archiving.enabled", false);
    }

    public static boolean isAPMInsightDataArchived() {
        // Reads the same setting as isDataArchivingEnabled, so the two answers always agree.
        return isDataArchivingEnabled();
    }

    public static boolean isAccountLevelAutoscaleEnabled() {
        return settingEnabled("autoscale.account.enabled", false);
    }

    /** The only user of the installation sees every monitor. */
    public static Boolean isAllMonitors() {
        return Boolean.TRUE;
    }

    public static boolean isAllTracesEnabledForUser(Long userId) {
        return settingEnabled("alltraces.enabled", true);
    }

    public static boolean isTraceUnderMaintenanceForUser(Long userId) {
        return settingEnabled("trace.maintenance", false);
    }

    public static void setCustomUserIdentifierForAccessLogs(HttpServletRequest request, long monitorId) {
        // there is no access log here to name the user or the monitor in
    }

    /* ------------------------------------------------------------------ keys and encryption */

    private static SecretKeySpec secretKey(String purpose) throws Exception {
        // Both agent keys and stored values depend on this setting; without it every key or value
        // operation raises IllegalStateException, which the callers wrap or catch.
        String secret = SQLQueryAPI.getProperty("encryption.secret");
        if (StringUtils.isEmptyString(secret)) {
            throw new IllegalStateException("encryption.secret is not set");
        }
        // SHA-256 of the secret, a bar and the purpose gives a 32-byte AES-256 key. Different
        // purposes (mapped-key, value) therefore give unrelated keys from one secret, so an agent
        // key cannot be decrypted as a stored value or the reverse.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((secret + "|" + purpose).getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    /** The key handed to an agent for a monitor id: one AES block (id + mark), as 32 hex characters. */
    public static String getMappedKeyForInstanceId(long monitorId) {
        // The 16-byte plaintext is exactly one AES block, which is why NoPadding works: bytes 0-7
        // hold the id and bytes 8-15 the mark.
        try {
            byte[] block = new byte[16];
            for (int i = 0; i < 8; i++) {
                // Big-endian: i = 0 takes the top byte (shift 56) and i = 7 the lowest, so id 258
                // ends the id half with the bytes 01 02.
                block[i] = (byte) (monitorId >>> (56 - 8 * i));
            }
            System.arraycopy(MAPPED_KEY_MARK.getBytes(StandardCharsets.US_ASCII), 0, block, 8, 8);
            // ECB with a single block and no IV makes the key deterministic: while the secret is
            // unchanged, the same monitor id always maps to the same 32-character key, so a key
            // handed out again still matches.
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey("mapped-key"));
            byte[] encrypted = cipher.doFinal(block);
            StringBuilder hex = new StringBuilder();
            for (byte b : encrypted) {
                // Two lowercase hex digits per byte; the 16 bytes give the 32 characters that
                // HEX_KEY expects back.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Unable to build the key of monitor " + monitorId, e);
        }
    }

    /** The monitor id of a key from {@link #getMappedKeyForInstanceId}; -1 for anything else. */
    public static long getIdFromMappedKey(String mappedKey) {
        // The key is trimmed before the format check and again below, so surrounding whitespace is
        // tolerated; uppercase hex also passes and parses to the same bytes.
        if (mappedKey == null || !HEX_KEY.matcher(mappedKey.trim()).matches()) {
            return -1L;
        }
        try {
            String hex = mappedKey.trim();
            byte[] encrypted = new byte[16];
            for (int i = 0; i < 16; i++) {
                // Each hex pair back to one byte; the format check above guarantees these parses
                // cannot fail.
                encrypted[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, secretKey("mapped-key"));
            byte[] block = cipher.doFinal(encrypted);
            // A key made under another secret, or any other 32-hex string, decrypts to unrelated
            // bytes, so this mark comparison is what rejects it.
            if (!MAPPED_KEY_MARK.equals(new String(block, 8, 8, StandardCharsets.US_ASCII))) {
                return -1L;
            }
            long id = 0;
            for (int i = 0; i < 8; i++) {
                // Rebuilds the id in the same big-endian order that getMappedKeyForInstanceId
                // wrote it.
                id = (id << 8) | (block[i] & 0xff);
            }
            // Zero and negative ids are reported as -1, so callers only ever see a positive
            // monitor id or -1.
            return id > 0 ? id : -1L;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.FINE, "Not a key of this server :: " + mappedKey, e);
            return -1L;
        }
    }

    public static long getInstanceIdFromMappedKey(String mappedKey) {
        return getIdFromMappedKey(mappedKey);
    }

    /** AES/GCM encryption of a stored agent value: Base64 of IV (12 bytes) + ciphertext. */
    public static String getEncryptedValue(long resourceId, String text) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        try {
            // A new random 12-byte IV per call means the same text encrypts to a different string
            // each time, so equal plain values cannot be found by comparing stored ciphertexts.
            byte[] iv = new byte[12];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // 128-bit authentication tag; the bytes from doFinal include the tag, so the output is
            // IV, encrypted text, then 16 tag bytes.
            cipher.init(Cipher.ENCRYPT_MODE, secretKey("value"), new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            // The layout getDecryptedValue reads back: 12 IV bytes first, the rest ciphertext with
            // tag. A 5-byte text gives 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
            byte[] out = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (Exception e) {
            throw new IllegalStateException("Unable to encrypt a value of monitor " + resourceId, e);
        }
    }

    /** The plain text of a value from {@link #getEncryptedValue}; a value that is no such ciphertext is returned as it is. */
    public static String getDecryptedValue(long resourceId, String text) {
        // The smallest real ciphertext is 12 + 16 = 28 bytes, at least 40 Base64 characters, so
        // any string under 24 characters can never be one and is returned untouched without
        // decoding.
        if (text == null || text.length() < 24) {
            return text;
        }
        byte[] data;
        try {
            data = Base64.getDecoder().decode(text.trim());
        } catch (IllegalArgumentException e) {
            return text;
        }
        // Valid Base64 that is too short to hold an IV and a tag is treated as plain text.
        if (data.length < 12 + 16) {
            return text;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is read from the first 12 bytes. The tag check fails for plain text that
            // merely happens to be valid Base64, and for a value made under another secret; the
            // catch below then returns the input.
            cipher.init(Cipher.DECRYPT_MODE, secretKey("value"), new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // resourceId only appears in this log line; it plays no part in the key.
            APMInsightLogger.getLogger().log(Level.FINE, "Value of monitor {0} is not encrypted", resourceId);
            return text;
        }
    }

    public static String getDecryptedValue(Long resourceId, String text) {
        // A null id becomes -1, which only affects the log message.
        return getDecryptedValue(resourceId == null ? -1L : resourceId.longValue(), text);
    }

    public static String unescapeHTMLContent(String content) {
        if (content == null) {
            return null;
        }
        // &amp; is replaced last so text that was escaped twice is unescaped only once: "&amp;lt;"
        // becomes "&lt;", not "<".
        return content.replace("&quot;", "\"").replace("&#39;", "'").replace("&#x27;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&#x2F;", "/").replace("&amp;", "&");
    }

    /* ------------------------------------------------------------------ request payload */

    /** The body of an agent's request as text; a gzip body is inflated. */
    public static String getStreamData(HttpServletRequest request, Operation operation) throws APMException {
        try (InputStream in = request.getInputStream()) {
            // The whole body is read into memory before any decoding.
            byte[] data = in.readAllBytes();
            String encoding = request.getHeader("Content-Encoding");
            // Gzip is detected from the Content-Encoding header or from the gzip magic bytes 1f 8b
            // at the start, so a compressed body sent without the header is still inflated; bodies
            // of two bytes or fewer skip the magic check.
            boolean gzip = (encoding != null && encoding.toLowerCase().contains("gzip"))
                    || (data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b);
            if (gzip) {
                try (InputStream zin = new GZIPInputStream(new ByteArrayInputStream(data))) {
                    data = zin.readAllBytes();
                }
            }
            String charset = request.getCharacterEncoding();
            // The request's declared charset wins, else UTF-8; an unknown charset name makes
            // Charset.forName throw an unchecked exception, which the IOException catch does not
            // handle.
            return new String(data, charset == null ? StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(charset));
        } catch (IOException e) {
            throw new APMException("Unable to read the payload of operation " + operation, e);
        }
    }

    /* ------------------------------------------------------------------ monitors (APM_MO) */

    private static Object[] moRow(long resourceId) {
        try {
            // Callers index this row by position: 0 type, 1 MANAGED, 2 STATEMODE, 3 MAINTENANCE, 4
            // PARENTID, 5 RESOURCENAME.
            List<Object[]> rows = UtilSQL.rows("SELECT RESOURCETYPE, MANAGED, STATEMODE, MAINTENANCE, PARENTID, RESOURCENAME FROM APM_MO WHERE RESOURCEID = ?", resourceId);
            return rows.isEmpty() ? null : rows.get(0);
        } catch (Exception e) {
            // A read failure is logged and reported as null, so callers cannot tell it from a
            // missing monitor; isUnManaged, for one, then answers false.
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read monitor " + resourceId, e);
            return null;
        }
    }

    public static String getMonitorType(long resourceId) {
        Object[] row = moRow(resourceId);
        return row == null ? null : (String) row[0];
    }

    /** null when no such monitor, else whether its entity row still exists. */
    public static Boolean isValidMonitor(long resourceId) {
        Object[] row = moRow(resourceId);
        if (row == null) {
            return null;
        }
        long parentId = StringUtils.getAsLong(row[4]);
        // A top-level monitor (PARENTID 0 or less) is valid while its own row exists; a child is
        // valid only while its parent's APM_MO row also exists.
        return parentId <= 0 || moRow(parentId) != null;
    }

    public static boolean isUnManaged(long resourceId) {
        Object[] row = moRow(resourceId);
        // MANAGED 0 means suspended; an unknown monitor answers false.
        return row != null && StringUtils.getAsInteger(row[1]) == 0;
    }

    public static boolean isUnManaged(Long resourceId) {
        return resourceId != null && isUnManaged(resourceId.longValue());
    }

    public static boolean isManuallySuspendedApp(long applicationId) {
        Object[] row = moRow(applicationId);
        // Suspended by hand is MANAGED 0 with STATEMODE 1; automatic suspension uses STATEMODE 2
        // (see getAutoSuspendedInstanceListFromDB), so an auto-suspended monitor returns false
        // here.
        return row != null && StringUtils.getAsInteger(row[1]) == 0 && StringUtils.getAsInteger(row[2]) == 1;
    }

    public static boolean isUnderScheduledMaintenance(long resourceId) {
        Object[] row = moRow(resourceId);
        // Only the MAINTENANCE flag of APM_MO is read.
        return row != null && StringUtils.getAsInteger(row[3]) == 1;
    }

    /** The monitor's availability as its numerical form (5 suspended, 0 down ...). */
    public static int getMonitorCurrentStatusFromRedis(long resourceId) {
        // Reads the state through AttributeAndThresholdAPI, not the APM_MO STATUS column that
        // updateMonitorStatusInCass writes.
        return AttributeAndThresholdAPI.getAvailability(resourceId, null).getNumericalForm();
    }

    public static int getMonitorCurrentStatusFromRedis(Long resourceId) {
        // A null id yields NOTAVAILABLE's code without a lookup.
        return resourceId == null ? AvailabilityState.NOTAVAILABLE.getNumericalForm() : getMonitorCurrentStatusFromRedis(resourceId.longValue());
    }

    /** A monitor that reports again is up: stores AVAILABLE from the collection time on. */
    public static void updateMonitorStatusInCass(long applicationId, long resourceId, ResourceType resourceType, long collectionTime, boolean isMetricsAvailable) {
        try {
            // The reason text tells whether metrics or only a connect arrived, followed by the
            // collection time as Date.toString() in the server's zone.
            UtilSQL.update("UPDATE APM_MO SET STATUS = ?, STATUSREASON = ? WHERE RESOURCEID = ?", AvailabilityState.AVAILABLE.getNumericalForm(),
                    (isMetricsAvailable ? "Data received at " : "Agent communicated at ") + new Date(collectionTime), resourceId);
            // Drops the per-monitor APM_INS_DOWN cache entry together with the status update;
            // since both sit in one try, a database failure skips this removal too.
            APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_INS_DOWN", resourceId));
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update the status of " + resourceType + " " + resourceId + " of application " + applicationId, e);
        }
    }

    /**
     * The monitor state as the callers read it: 0 active, 5 suspended (unmanaged), 7 under maintenance
     * (SpanDataProcessor keeps the spans of an instance in state 0; the lists test 5 and 7).
     */
    public static HashMap<Long, Long> getMonitorStatus(List<Long> resourceIds) {
        HashMap<Long, Long> result = availabilityStatus(resourceIds);
        // Collapses the codes to three: the suspended (5) and under-maintenance (7) codes stay,
        // and every other state becomes 0. For ids A under maintenance, B suspended and C in any
        // other state the result is {A:7, B:5, C:0}.
        result.replaceAll((id, status) -> status == AvailabilityState.SUSPENDED.getNumericalForm() || status == AvailabilityHealthInfo.UNDER_MAINTENANCE_STATUS ? status : 0L);
        return result;
    }

    /** Availability code (AvailabilityState numerical form, 7 under maintenance) of each monitor. */
    private static HashMap<Long, Long> availabilityStatus(List<Long> resourceIds) {
        HashMap<Long, Long> result = new HashMap<>();
        Set<Long> maintenance = new HashSet<>();
        if (resourceIds == null || resourceIds.isEmpty()) {
            return result;
        }
        try {
            // The IN list gets one placeholder per id. A failure is logged and leaves the set
            // empty, so those monitors are then reported by their availability state instead of as
            // under maintenance.
            maintenance.addAll(UtilSQL.longs("SELECT RESOURCEID FROM APM_MO WHERE MAINTENANCE = 1 AND RESOURCEID IN (" + UtilSQL.marks(resourceIds.size()) + ")", UtilSQL.values(resourceIds)));
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read maintenance of monitors", e);
        }
        for (Map.Entry<Long, Object[]> entry : AttributeAndThresholdAPI.readStates(resourceIds).entrySet()) {
            // Maintenance overrides the availability state. Only ids that readStates returns get
            // an entry, so other requested ids are missing from the map.
            long status = maintenance.contains(entry.getKey()) ? AvailabilityHealthInfo.UNDER_MAINTENANCE_STATUS : AttributeAndThresholdAPI.availabilityOf(entry.getValue()).getNumericalForm();
            result.put(entry.getKey(), status);
        }
        return result;
    }

    /** The ids among resourceIds whose status code (AvailabilityState numerical form, 7 under maintenance) is the one asked; a negative status keeps all. */
    public static List<Long> getResourceIdsForStatus(int status, List<Long> resourceIds) {
        if (resourceIds == null) {
            return new ArrayList<>();
        }
        if (status < 0) {
            // A negative status disables filtering and returns a copy, so the caller may change
            // the result without touching the input.
            return new ArrayList<>(resourceIds);
        }
        Map<Long, Long> statusMap = availabilityStatus(resourceIds);
        List<Long> result = new ArrayList<>();
        // Walks the input list, so the result keeps the caller's order and any repeats; ids
        // without a known code are dropped.
        for (Long id : resourceIds) {
            Long code = statusMap.get(id);
            if (code != null && code == status) {
                result.add(id);
            }
        }
        return result;
    }

    /** Count of monitors in each state, keyed by the state's lower-case name, with the total under COMMON_DATA_KEYS.total. */
    public static JSONObject getMonitorsCountForAllStatus(List<Long> resourceIds) {
        JSONObject counts = new JSONObject();
        for (AvailabilityState state : AvailabilityState.values()) {
            // Every state key starts at 0, plus maintenance, so the object has all keys even when
            // no monitor is in that state.
            counts.put(state.name().toLowerCase(), 0);
        }
        counts.put("maintenance", 0);
        Map<Long, Long> statusMap = availabilityStatus(resourceIds);
        for (Long code : statusMap.values()) {
            // Each code is counted under maintenance or under its state's lower-case name. The
            // total below counts the monitors that got a code, which can be fewer than were asked
            // for.
            String key = code == AvailabilityHealthInfo.UNDER_MAINTENANCE_STATUS ? "maintenance" : AvailabilityState.fromNumericalForm(code.intValue()).name().toLowerCase();
            counts.put(key, (Integer) counts.get(key) + 1);
        }
        counts.put(com.me.apminsight.client.api.APMInsightAPIConstants.COMMON_DATA_KEYS.total, Integer.valueOf(statusMap.size()));
        return counts;
    }

    /** Monitor id -> [name, status code]. */
    public static Map<Long, Object[]> getMonitorNameWithStatus(List<Long> resourceIds) {
        Map<Long, Object[]> result = new LinkedHashMap<>();
        if (resourceIds == null || resourceIds.isEmpty()) {
            return result;
        }
        Map<Long, Long> statusMap = getMonitorStatus(resourceIds);
        try {
            // Rows come in database order, so the map's order follows the query rather than the
            // input list.
            for (Object[] row : UtilSQL.rows("SELECT RESOURCEID, DISPLAYNAME, RESOURCENAME FROM APM_MO WHERE RESOURCEID IN (" + UtilSQL.marks(resourceIds.size()) + ")", UtilSQL.values(resourceIds))) {
                long id = ((Number) row[0]).longValue();
                // The display name is preferred, falling back to the resource name; the status is
                // the collapsed code from getMonitorStatus (0, 5 or 7), and null for ids it did
                // not return.
                result.put(id, new Object[]{row[1] != null ? row[1] : row[2], statusMap.get(id)});
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read monitor names", e);
        }
        return result;
    }

    private static List<Long> idsOfTypes(String[] resourceTypes, int state) {
        List<Long> ids = new ArrayList<>();
        // State 3 (deleted) short-circuits to an empty list, as does an empty type list.
        if (resourceTypes == null || resourceTypes.length == 0 || state == 3) {
            return ids; // deleted monitors are removed from APM_MO, none is kept
        }
        // One placeholder per type; states other than 1 and 2 add no MANAGED filter and so list
        // every monitor of the types.
        StringBuilder sql = new StringBuilder("SELECT RESOURCEID FROM APM_MO WHERE RESOURCETYPE IN (").append(UtilSQL.marks(resourceTypes.length)).append(")");
        if (state == 1) {
            sql.append(" AND MANAGED = 1");
        } else if (state == 2) {
            sql.append(" AND MANAGED = 0");
        }
        sql.append(" ORDER BY RESOURCEID");
        try {
            // The array is cast to Object[] so its strings bind as separate varargs parameters,
            // one per placeholder, rather than as a single value.
            ids.addAll(UtilSQL.longs(sql.toString(), (Object[]) resourceTypes));
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to list monitors of types " + Arrays.toString(resourceTypes), e);
        }
        return ids;
    }

    /** Monitor ids of the types; state 1 managed, 2 suspended, 3 deleted (none are kept), other all. */
    public static List<Long> getResourceIdsAsListForTypes(String[] resourceTypes, int state) {
        return idsOfTypes(resourceTypes, state);
    }

    public static List<Long> getResourceIdsForTypes(String[] resourceTypes, String namePattern, int state) {
        List<Long> ids = idsOfTypes(resourceTypes, state);
        // Without a pattern, or with nothing to filter, the state-filtered list is returned as it
        // is.
        if (StringUtils.isEmptyString(namePattern) || ids.isEmpty()) {
            return ids;
        }
        Map<Long, Object[]> names = getMonitorNameWithStatus(ids);
        List<Long> matched = new ArrayList<>();
        for (Long id : ids) {
            Object[] nameAndStatus = names.get(id);
            // A case-insensitive substring match on the display (or resource) name, not a wildcard
            // pattern: "pay" matches both "PayService" and "ePayments".
            if (nameAndStatus != null && String.valueOf(nameAndStatus[0]).toLowerCase().contains(namePattern.toLowerCase())) {
                matched.add(id);
            }
        }
        return matched;
    }

    public static List<Long> getAllApplicationIds() {
        try {
            // Each list reader of this kind logs a failure and returns an empty mutable list
            // instead of throwing.
            return UtilSQL.longs("SELECT APPLICATIONID FROM APM_APPLICATION ORDER BY APPLICATIONID");
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to list applications", e);
            return new ArrayList<>();
        }
    }

    public static List<Long> getServerlessApplicationIds() {
        try {
            return UtilSQL.longs("SELECT APPLICATIONID FROM APM_APPLICATION WHERE APPTYPE = 'SERVERLESS' ORDER BY APPLICATIONID");
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to list serverless applications", e);
            return new ArrayList<>();
        }
    }

    /** Service name -> monitor id (as text) of the OpenTelemetry services known to the account. */
    public static Map<String, String> getExistingSerivceWithMonitor(Long userId) {
        Map<String, String> result = new HashMap<>();
        try {
            // The service name falls back to the application name; when two rows give the same
            // name, only the later one is kept. userId only appears in the error log.
            for (Object[] row : UtilSQL.rows("SELECT COALESCE(SERVICENAME, APPLICATIONNAME), APPLICATIONID FROM APM_APPLICATION WHERE APPTYPE = 'OTEL'")) {
                result.put(String.valueOf(row[0]), String.valueOf(row[1]));
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to list the OpenTelemetry services of user " + userId, e);
        }
        return result;
    }

    public static Map<Long, ApplicationInfo> getAllApplicationInfo(List<Long> applicationIds) {
        if (applicationIds == null || applicationIds.isEmpty()) {
            return new HashMap<>();
        }
        return APMInsightDBUtil.getAllApplicationInfo(applicationIds);
    }

    public static ApplicationConfig getAppConfig(long applicationId) {
        // Null when the application has no entry in the returned map.
        return getAppConfigs(Collections.singletonList(applicationId)).get(applicationId);
    }

    public static Map<Long, ApplicationConfig> getAppConfigs(List<Long> applicationIds) {
        if (applicationIds == null || applicationIds.isEmpty()) {
            return new HashMap<>();
        }
        return APMInsightDBUtil.getApplicationConfigs(applicationIds);
    }

    public static boolean isCloudApp(long applicationId) {
        try {
            Object cloud = UtilSQL.first("SELECT ISCLOUD FROM APM_APPLICATION WHERE APPLICATIONID = ?", applicationId);
            // The application's own ISCLOUD flag answers first; otherwise a single cloud instance
            // is enough to call the whole application cloud.
            if (StringUtils.getAsInteger(cloud) == 1) {
                return true;
            }
            Object cloudInstances = UtilSQL.first("SELECT COUNT(*) FROM APM_INSTANCE WHERE APPLICATIONID = ? AND ISCLOUD = 1", applicationId);
            return StringUtils.getAsLong(cloudInstances) > 0;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the cloud flag of application " + applicationId, e);
            return false;
        }
    }

    /** Whether a new agent of the application may take over an idle instance: the application scales, or the host is a container or cloud one. */
    public static boolean isAutoScaleSupported(long applicationId, String hostType) {
        if (!StringUtils.isEmptyString(hostType)) {
            String type = hostType.toLowerCase();
            // A container- or cloud-like host type is enough on its own, without a database read.
            if (type.contains("docker") || type.contains("kubernetes") || type.contains("container") || type.contains("cloud")) {
                return true;
            }
        }
        try {
            // Otherwise the application's AUTOSCALE flag decides, then isCloudApp, which logs and
            // returns false on its own failures.
            return StringUtils.getAsInteger(UtilSQL.first("SELECT AUTOSCALE FROM APM_APPLICATION WHERE APPLICATIONID = ?", applicationId)) == 1
                    || isCloudApp(applicationId);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the auto-scale flag of application " + applicationId, e);
            return false;
        }
    }

    /** Application id -> [managed instance count, unmanaged instance count]; every asked id gets an entry. */
    public static Map<Long, Integer[]> getInstanceCountByStateFromAppIds(List<Long> applicationIds) {
        Map<Long, Integer[]> result = new HashMap<>();
        if (applicationIds == null || applicationIds.isEmpty()) {
            return result;
        }
        for (Long id : applicationIds) {
            // Pre-filled with [0, 0] so that applications without instances still appear.
            result.put(id, new Integer[]{0, 0});
        }
        try {
            for (Object[] row : UtilSQL.rows("SELECT PARENTID, MANAGED, COUNT(*) FROM APM_MO WHERE RESOURCETYPE = 'INSTANCE' AND PARENTID IN ("
                    + UtilSQL.marks(applicationIds.size()) + ") GROUP BY PARENTID, MANAGED", UtilSQL.values(applicationIds))) {
                Integer[] counts = result.get(((Number) row[0]).longValue());
                if (counts != null) {
                    // Index 0 collects rows with MANAGED 1 and index 1 every other value, so an
                    // application with 3 managed and 2 unmanaged instances ends as [3, 2]. Rows
                    // for ids that were not asked for are ignored.
                    counts[StringUtils.getAsInteger(row[1]) == 1 ? 0 : 1] += ((Number) row[2]).intValue();
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to count the instances of applications " + applicationIds, e);
        }
        return result;
    }

    public static List<Long> getAllDockerInstances() {
        try {
            return UtilSQL.longs("SELECT INSTANCEID FROM APM_INSTANCE WHERE ISDOCKER = 1");
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to list docker instances", e);
            return new ArrayList<>();
        }
    }

    public static List<Long> getActiveInstancesByHostId(long hostId) {
        try {
            return UtilSQL.longs("SELECT i.INSTANCEID FROM APM_INSTANCE i JOIN APM_MO m ON m.RESOURCEID = i.INSTANCEID WHERE i.HOSTID = ? AND m.MANAGED = 1", hostId);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to list the instances of host " + hostId, e);
            return new ArrayList<>();
        }
    }

    public static long getHostIdByName(String hostName) throws Exception {
        // -1 for an unknown host name; unlike the list readers, a database failure is thrown to
        // the caller.
        Object id = UtilSQL.first("SELECT HOSTID FROM APM_HOST WHERE HOSTNAME = ?", hostName);
        return id == null ? -1L : ((Number) id).longValue();
    }

    /** Instance ids suspended automatically (APM_MO STATEMODE 2). */
    public static List<Long> getAutoSuspendedInstanceListFromDB() {
        try {
            return UtilSQL.longs("SELECT RESOURCEID FROM APM_MO WHERE RESOURCETYPE = 'INSTANCE' AND MANAGED = 0 AND STATEMODE = 2");
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to list auto-suspended instances", e);
            return new ArrayList<>();
        }
    }

    /**
     * An automatically suspended instance of the application (on the host when one is given) that a
     * new agent may take over: it is managed again and returned; -1 when there is none.
     */
    public static Long getAutoSuspendedInstanceForActivation(long applicationId, long hostId) {
        try {
            // Candidates are tried oldest LASTCOMMUNICATEDTIME first; a hostId of 0 or less drops
            // the host condition.
            List<Long> candidates = hostId > 0
                    ? UtilSQL.longs("SELECT m.RESOURCEID FROM APM_MO m JOIN APM_INSTANCE i ON i.INSTANCEID = m.RESOURCEID WHERE m.PARENTID = ? AND m.RESOURCETYPE = 'INSTANCE' AND m.MANAGED = 0 AND m.STATEMODE = 2 AND i.HOSTID = ? ORDER BY m.LASTCOMMUNICATEDTIME", applicationId, hostId)
                    : UtilSQL.longs("SELECT RESOURCEID FROM APM_MO WHERE PARENTID = ? AND RESOURCETYPE = 'INSTANCE' AND MANAGED = 0 AND STATEMODE = 2 ORDER BY LASTCOMMUNICATEDTIME", applicationId);
            for (Long instanceId : candidates) {
                // The first instance that the agent manager manages again is returned; candidates
                // it refuses are skipped.
                if (ApmInsightAgentManagerAPI.autoscaleManageAgents(new Long[]{instanceId})) {
                    return instanceId;
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to activate an auto-suspended instance of application " + applicationId, e);
        }
        return -1L;
    }

    public static void markEvent(long resourceId, long applicationId, APMInsightUtil.APMEvent event) {
        // Each event is written twice: as an audit row, and as an event-log row in s247oneindex
        // with the event's type and description.
        audit(resourceId, applicationId, "APM Insight, Monitor, " + event.name(), event.getDescription());
        logEvent(applicationId, resourceId, event.getEventType(), event.getDescription());
    }

    /* ------------------------------------------------------------------ instance details */

    public static void updateConnectInfo(long instanceId, boolean isDocker, String cloudId, String uuid, String fqdn, String serverMonKey,
            String processUID, String processRuleName, String hostOS, String autoProfilerVersion) {
        try {
            // ISCLOUD is derived from whether a cloud id was given, so a later connect without one
            // clears the flag.
            UtilSQL.update("UPDATE APM_INSTANCE SET ISDOCKER = ?, ISCLOUD = ?, CLOUDID = ?, UUID = ?, FQDN = ?, SERVERMONKEY = ?, PROCESSUID = ?, PROCESSRULENAME = ?, HOSTOS = ?, AUTOPROFILERVERSION = ? WHERE INSTANCEID = ?",
                    isDocker ? 1 : 0, StringUtils.isEmptyString(cloudId) ? 0 : 1, cloudId, uuid, fqdn, serverMonKey, processUID, processRuleName,
                    hostOS, autoProfilerVersion, instanceId);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update the connect info of instance " + instanceId, e);
        }
    }

    public static void checkandUpdateEnv(long instanceId, String hostType) {
        if (hostType == null) {
            return;
        }
        try {
            // ISDOCKER is only ever raised to 1 here, when the host type equals that word in any
            // case; any other host type keeps the stored flag.
            UtilSQL.update("UPDATE APM_INSTANCE SET HOSTTYPE = ?, ISDOCKER = CASE WHEN ? THEN 1 ELSE ISDOCKER END WHERE INSTANCEID = ?",
                    hostType, "docker".equalsIgnoreCase(hostType), instanceId);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update the host type of instance " + instanceId, e);
        }
    }

    public static JSONObject getInstanceConfig(long instanceId) {
        try {
            Object config = UtilSQL.first("SELECT INSTANCECONFIG FROM APM_INSTANCE WHERE INSTANCEID = ?", instanceId);
            // A missing or empty config is an empty object; a read or parse failure, or JSON that
            // is not an object (the cast fails), gives null instead.
            if (config == null || config.toString().isEmpty()) {
                return new JSONObject();
            }
            return (JSONObject) new JSONParser().parse(config.toString());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the config of instance " + instanceId, e);
            return null;
        }
    }

    /** Merges the values into the instance's stored config. */
    public static void updateInstanceConfig(long instanceId, JSONObject values) {
        JSONObject config = getInstanceConfig(instanceId);
        // A null from getInstanceConfig stops the update, so an unreadable stored config is not
        // replaced by the new values alone.
        if (config == null || values == null) {
            return;
        }
        // Shallow merge: top-level keys of values replace the stored ones, and nested objects are
        // replaced whole, not merged.
        config.putAll(values);
        try {
            UtilSQL.update("UPDATE APM_INSTANCE SET INSTANCECONFIG = ? WHERE INSTANCEID = ?", config.toJSONString(), instanceId);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update the config of instance " + instanceId, e);
        }
    }

    /** The agent-config profile associated with the application of the instance (or the application itself); -1 when none. */
    public static long getAssociatedAPMAgentConfigProfileId(long monitorId) {
        try {
            Object appId = UtilSQL.first("SELECT APPLICATIONID FROM APM_INSTANCE WHERE INSTANCEID = ?", monitorId);
            // When the monitor is not an instance, its id is used as an application id directly.
            long applicationId = appId == null ? monitorId : ((Number) appId).longValue();
            Object profileId = UtilSQL.first("SELECT PROFILEID FROM APM_AGENT_CONFIG_PROFILE_APP WHERE APPLICATIONID = ?", applicationId);
            return profileId == null ? -1L : ((Number) profileId).longValue();
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the agent-config profile of " + monitorId, e);
            return -1L;
        }
    }

    /** The agent config (config keys merged with the agent-specific ones and the instance's own config) of the profile of the monitor's application, else its own. */
    public static JSONObject getProfileIdForApplication(long monitorId) {
        JSONObject config = new JSONObject();
        try {
            long profileId = getAssociatedAPMAgentConfigProfileId(monitorId);
            // With a profile, only the profile's row is read. Without one, the monitor's own rows
            // are read, and the descending RESOURCETYPE order puts an INSTANCE row before an
            // APPLICATION row for the same id.
            List<Object[]> rows = profileId > 0
                    ? UtilSQL.rows("SELECT CONFIG, AGENTSPECIFICCONFIG, APDEXTHRESHOLD FROM APM_AGENT_CONFIG WHERE RESOURCEID = ? AND RESOURCETYPE = 'PROFILE'", profileId)
                    : UtilSQL.rows("SELECT CONFIG, AGENTSPECIFICCONFIG, APDEXTHRESHOLD FROM APM_AGENT_CONFIG WHERE RESOURCEID = ? ORDER BY RESOURCETYPE DESC", monitorId);
            if (rows.isEmpty()) {
                Object appId = UtilSQL.first("SELECT APPLICATIONID FROM APM_INSTANCE WHERE INSTANCEID = ?", monitorId);
                if (appId != null) {
                    // Fallback for an instance without a row of its own: its application's config.
                    rows = UtilSQL.rows("SELECT CONFIG, AGENTSPECIFICCONFIG, APDEXTHRESHOLD FROM APM_AGENT_CONFIG WHERE RESOURCEID = ? AND RESOURCETYPE = 'APPLICATION'", appId);
                }
            }
            if (!rows.isEmpty()) {
                Object[] row = rows.get(0);
                JSONParser parser = new JSONParser();
                if (row[0] != null && !row[0].toString().isEmpty()) {
                    // CONFIG is merged first and AGENTSPECIFICCONFIG second, so agent-specific
                    // keys win where both define one; the instance config merged below wins over
                    // both.
                    config.putAll((JSONObject) parser.parse(row[0].toString()));
                }
                if (row[1] != null && !row[1].toString().isEmpty()) {
                    config.putAll((JSONObject) parser.parse(row[1].toString()));
                }
                // also as the two parts the agent reported (SpanDataProcessor reads "agent_config" / "agent_specific_info")
                config.put("agent_config", row[0] == null || row[0].toString().isEmpty() ? new JSONObject() : parser.parse(row[0].toString()));
                config.put("agent_specific_info", row[1] == null || row[1].toString().isEmpty() ? new JSONObject() : parser.parse(row[1].toString()));
                // The APDEXTHRESHOLD column is only a fallback for when neither JSON part sets
                // apdex.threshold.
                if (!config.containsKey("apdex.threshold") && row[2] != null) {
                    config.put("apdex.threshold", ((Number) row[2]).doubleValue());
                }
            }
            JSONObject instanceConfig = getInstanceConfig(monitorId);
            if (instanceConfig != null) {
                // Applied last, whether or not an agent-config row was found, so the instance's
                // own keys override everything above.
                config.putAll(instanceConfig);
            }
        } catch (Exception e) {
            // A failure part-way returns the config as merged up to that point.
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the agent config of " + monitorId, e);
        }
        return config;
    }

    /** The apdex threshold (ms) of an OpenTelemetry service's config; -1 when it has none. */
    public static Long getThresholdForOtel(Long monitorId) {
        if (monitorId == null) {
            return -1L;
        }
        try {
            // Ascending RESOURCETYPE takes the alphabetically first type when the id has several
            // rows.
            Object threshold = UtilSQL.first("SELECT APDEXTHRESHOLD FROM APM_AGENT_CONFIG WHERE RESOURCEID = ? ORDER BY RESOURCETYPE", monitorId);
            // The stored threshold is multiplied by 1000 and rounded, so 0.5 becomes 500.
            return threshold == null ? -1L : Math.round(((Number) threshold).doubleValue() * 1000d);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the apdex threshold of " + monitorId, e);
            return -1L;
        }
    }

    public static List<APMRequestAttribute> getRequestAttributesForApplication(long applicationId, Long userId) {
        List<APMRequestAttribute> attributes = new ArrayList<>();
        try {
            // -1 in APPLICATIONID or USERID marks an attribute for every application or every
            // user; a null userId matches only the user-wide ones.
            for (Object[] row : UtilSQL.rows("SELECT * FROM APM_REQUEST_ATTRIBUTE WHERE ENABLED = 1 AND (APPLICATIONID = ? OR APPLICATIONID = -1) AND (USERID = ? OR USERID = -1) ORDER BY ATTRIBUTEID",
                    applicationId, userId == null ? -1L : userId)) {
                attributes.add(APMRequestAttribute.fromRow(row));
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the request attributes of application " + applicationId, e);
        }
        return attributes;
    }

    /* ------------------------------------------------------------------ tags and monitor groups */

    /** Puts the application into the named monitor groups and tags it with the key/value pairs, creating groups and tags that are new. */
    public static void addAutoMonitorGroupsTags(List<String> groupNames, JSONObject tags, long applicationId) {
        // Non-positive application ids are ignored before any database work.
        if (applicationId <= 0) {
            return;
        }
        try {
            for (String groupName : groupNames == null ? Collections.<String>emptyList() : groupNames) {
                if (StringUtils.isEmptyString(groupName)) {
                    continue;
                }
                // Group names are trimmed and looked up exactly; a missing group gets a new id
                // from UtilSQL.nextId and is inserted first.
                Object groupId = UtilSQL.first("SELECT GROUPID FROM APM_MONITOR_GROUP WHERE GROUPNAME = ?", groupName.trim());
                if (groupId == null) {
                    groupId = UtilSQL.nextId();
                    UtilSQL.update("INSERT INTO APM_MONITOR_GROUP (GROUPID, GROUPNAME) VALUES (?, ?)", groupId, groupName.trim());
                }
                // INSERT IGNORE lets a repeated call leave an existing membership as it is.
                UtilSQL.update("INSERT IGNORE INTO APM_MONITOR_GROUP_MEMBER (GROUPID, RESOURCEID) VALUES (?, ?)", groupId, applicationId);
            }
            if (tags != null) {
                for (Object entry : tags.entrySet()) {
                    Map.Entry<?, ?> tag = (Map.Entry<?, ?>) entry;
                    String name = String.valueOf(tag.getKey()).trim();
                    // A null tag value is stored as the empty string, and a blank name skips the
                    // entry. An exception ends the whole method, so groups or tags after the
                    // failing one are not added.
                    String value = tag.getValue() == null ? "" : String.valueOf(tag.getValue()).trim();
                    if (name.isEmpty()) {
                        continue;
                    }
                    // A tag is the pair of name and value: the same name with another value is a
                    // separate tag row.
                    Object tagId = UtilSQL.first("SELECT TAGID FROM APM_TAG WHERE TAGNAME = ? AND TAGVALUE = ?", name, value);
                    if (tagId == null) {
                        tagId = UtilSQL.nextId();
                        UtilSQL.update("INSERT INTO APM_TAG (TAGID, TAGNAME, TAGVALUE) VALUES (?, ?, ?)", tagId, name, value);
                    }
                    UtilSQL.update("INSERT IGNORE INTO APM_TAG_MEMBER (TAGID, RESOURCEID) VALUES (?, ?)", tagId, applicationId);
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to add monitor groups / tags to application " + applicationId, e);
        }
    }

    /** The application's monitor group names, comma separated (the form agents send in application.group.name). */
    public static String getMonitorGroupNamesForAppId(long applicationId) {
        try {
            List<Object[]> rows = UtilSQL.rows("SELECT g.GROUPNAME FROM APM_MONITOR_GROUP g JOIN APM_MONITOR_GROUP_MEMBER m ON m.GROUPID = g.GROUPID WHERE m.RESOURCEID = ? ORDER BY g.GROUPNAME", applicationId);
            List<String> names = new ArrayList<>();
            for (Object[] row : rows) {
                names.add(String.valueOf(row[0]));
            }
            // Sorted by name and joined without spaces; no groups, like a read failure, give an
            // empty string.
            return String.join(",", names);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the monitor groups of application " + applicationId, e);
            return "";
        }
    }

    /** The application's tags as the JSON object text agents send ({"name":"value",...}). */
    public static String getAssociatedTagNames(long applicationId) {
        JSONObject tags = new JSONObject();
        try {
            for (Object[] row : UtilSQL.rows("SELECT t.TAGNAME, t.TAGVALUE FROM APM_TAG t JOIN APM_TAG_MEMBER m ON m.TAGID = t.TAGID WHERE m.RESOURCEID = ?", applicationId)) {
                // A name held with several values keeps only the value of the last row read.
                tags.put(String.valueOf(row[0]), row[1] == null ? "" : String.valueOf(row[1]));
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the tags of application " + applicationId, e);
        }
        return tags.toJSONString();
    }

    /** Group name -> group id (as text). */
    public static Map<String, String> getMappingForMonitorGroupNameVsId() {
        Map<String, String> result = new LinkedHashMap<>();
        try {
            for (Object[] row : UtilSQL.rows("SELECT GROUPNAME, GROUPID FROM APM_MONITOR_GROUP ORDER BY GROUPNAME")) {
                result.put(String.valueOf(row[0]), String.valueOf(row[1]));
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read monitor groups", e);
        }
        return result;
    }

    /** Tag id (as text) -> {"name": tag name, "value": tag value}. */
    public static Map<String, Map<String, String>> getMappingForTagIdVsName() {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        try {
            for (Object[] row : UtilSQL.rows("SELECT TAGID, TAGNAME, TAGVALUE FROM APM_TAG ORDER BY TAGNAME, TAGVALUE")) {
                Map<String, String> tag = new HashMap<>();
                tag.put("name", String.valueOf(row[1]));
                tag.put("value", row[2] == null ? "" : String.valueOf(row[2]));
                result.put(String.valueOf(row[0]), tag);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read tags", e);
        }
        return result;
    }

    public static List<Long> getMonitorGroupsIdsAssociatedToMonitors(List<Long> resourceIds) {
        if (resourceIds == null || resourceIds.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            return UtilSQL.longs("SELECT DISTINCT GROUPID FROM APM_MONITOR_GROUP_MEMBER WHERE RESOURCEID IN (" + UtilSQL.marks(resourceIds.size()) + ") ORDER BY GROUPID", UtilSQL.values(resourceIds));
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the monitor groups of " + resourceIds, e);
            return new ArrayList<>();
        }
    }

    /** The monitor group holding the most applications; -1 when no group holds one. */
    public static Long getMonitorGrpIdForFlowMapBasedOnMaxCount() {
        try {
            // Counts only members that are applications; a tie goes to the lowest group id through
            // the second sort key.
            List<Object[]> rows = UtilSQL.rows("SELECT m.GROUPID, COUNT(*) c FROM APM_MONITOR_GROUP_MEMBER m JOIN APM_APPLICATION a ON a.APPLICATIONID = m.RESOURCEID GROUP BY m.GROUPID ORDER BY c DESC, m.GROUPID LIMIT 1");
            return rows.isEmpty() ? -1L : ((Number) rows.get(0)[0]).longValue();
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to find the largest monitor group", e);
            return -1L;
        }
    }

    /**
     * Application ids matching every filter given: app_group (group id), tag (tag ids, CSV or array),
     * monitor_id (ids), monitor_prefix (name prefix), status (CSV of state names: Trouble, Critical, Down ...).
     */
    public static List<Long> getFilteredAppIdForFlowMap(JSONObject filter) {
        // Starts from every application and narrows once per filter present, so the filters
        // combine as AND.
        List<Long> ids = getAllApplicationIds();
        if (filter == null) {
            return ids;
        }
        try {
            if (filter.get("app_group") != null) {
                ids.retainAll(UtilSQL.longs("SELECT RESOURCEID FROM APM_MONITOR_GROUP_MEMBER WHERE GROUPID = ?", StringUtils.getAsLong(filter.get("app_group"))));
            }
            if (filter.get("tag") != null) {
                List<Long> tagIds = asLongList(filter.get("tag"));
                // Within the tag filter any listed tag suffices; an empty or wholly unparsable tag
                // list empties the result.
                ids.retainAll(tagIds.isEmpty() ? Collections.emptyList()
                        : UtilSQL.longs("SELECT RESOURCEID FROM APM_TAG_MEMBER WHERE TAGID IN (" + UtilSQL.marks(tagIds.size()) + ")", UtilSQL.values(tagIds)));
            }
            if (filter.get("monitor_id") != null) {
                ids.retainAll(asLongList(filter.get("monitor_id")));
            }
            if (filter.get("monitor_prefix") != null) {
                // Matches names that start with the prefix; the wildcard is appended by CONCAT
                // inside the query.
                ids.retainAll(UtilSQL.longs("SELECT APPLICATIONID FROM APM_APPLICATION WHERE APPLICATIONNAME LIKE CONCAT(?, '%')", String.valueOf(filter.get("monitor_prefix"))));
            }
            if (filter.get("status") != null) {
                Set<Integer> wanted = new HashSet<>();
                for (String state : String.valueOf(filter.get("status")).split(",")) {
                    // State names are upper-cased; DOWN and UP are aliases for NOTAVAILABLE and
                    // AVAILABLE, and names matching no AvailabilityState are ignored.
                    String name = state.trim().toUpperCase();
                    if (name.equals("DOWN")) {
                        name = AvailabilityState.NOTAVAILABLE.name();
                    } else if (name.equals("UP")) {
                        name = AvailabilityState.AVAILABLE.name();
                    }
                    for (AvailabilityState s : AvailabilityState.values()) {
                        if (s.name().equals(name)) {
                            wanted.add(s.getNumericalForm());
                        }
                    }
                }
                Map<Long, Long> statusMap = availabilityStatus(ids);
                // Applications without a status, or whose code is not among the wanted ones, are
                // removed; if no name was recognised, wanted is empty and every application goes.
                // A failure in any filter returns the list as narrowed so far.
                ids.removeIf(id -> statusMap.get(id) == null || !wanted.contains(statusMap.get(id).intValue()));
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to filter applications by " + filter, e);
        }
        return ids;
    }

    static List<Long> asLongList(Object value) {
        List<Long> ids = new ArrayList<>();
        // A collection is used as it is; anything else is read as comma-separated text, so " 3, 5
        // " gives [3, 5] after trimming.
        Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList(String.valueOf(value).split(","));
        for (Object each : values) {
            long id = StringUtils.getAsLong(each instanceof String ? ((String) each).trim() : each);
            // Entries that read as -1 are dropped.
            if (id != -1) {
                ids.add(id);
            }
        }
        return ids;
    }

    /* ------------------------------------------------------------------ key transactions */

    private static void collectKeyTransactions(String column, List<Long> ids, Map<Long, Set<Long>> appIdVsKeyTxnIds, Set<Long> keyTxnIds, String searchPattern) {
        if (ids == null || ids.isEmpty()) {
            return;
        }
        // The column name goes into the SQL text directly; the two callers pass the fixed names
        // APPLICATIONID and KEYTRANSACTIONID.
        StringBuilder sql = new StringBuilder("SELECT APPLICATIONID, KEYTRANSACTIONID FROM APM_KEY_TRANSACTION WHERE ").append(column)
                .append(" IN (").append(UtilSQL.marks(ids.size())).append(")");
        List<Object> params = new ArrayList<>(ids);
        if (!StringUtils.isEmptyString(searchPattern)) {
            sql.append(" AND KEYTRANSACTIONNAME LIKE ?");
            // The search text is wrapped in % for a substring match on the key transaction name.
            params.add("%" + searchPattern + "%");
        }
        try {
            for (Object[] row : UtilSQL.rows(sql.toString(), params.toArray())) {
                long appId = ((Number) row[0]).longValue();
                long keyTxnId = ((Number) row[1]).longValue();
                // Results are added to the caller's map and set, so repeated calls accumulate
                // rather than replace.
                appIdVsKeyTxnIds.computeIfAbsent(appId, k -> new HashSet<>()).add(keyTxnId);
                keyTxnIds.add(keyTxnId);
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read key transactions by " + column, e);
        }
    }

    public static void getAppIdVsKeyTransactionIdsForAppIds(List<Long> applicationIds, Map<Long, Set<Long>> appIdVsKeyTxnIds, Set<Long> keyTxnIds, Boolean isAllMonitors, String searchPattern) {
        collectKeyTransactions("APPLICATIONID", applicationIds, appIdVsKeyTxnIds, keyTxnIds, searchPattern);
    }

    public static void getAppIdVsKeyTransactionIdsForTxnIds(List<Long> keyTxnIdList, Map<Long, Set<Long>> appIdVsKeyTxnIds, Set<Long> keyTxnIds, Boolean isAllMonitors, String searchPattern) {
        collectKeyTransactions("KEYTRANSACTIONID", keyTxnIdList, appIdVsKeyTxnIds, keyTxnIds, searchPattern);
    }

    /** Adds to the list every application that has a key transaction. */
    public static void getAllAppIdsWithKeyTxn(List<Long> applicationIds) {
        try {
            // Keeps the caller's entries and order, adding only ids not yet present.
            for (Long id : UtilSQL.longs("SELECT DISTINCT APPLICATIONID FROM APM_KEY_TRANSACTION ORDER BY APPLICATIONID")) {
                if (!applicationIds.contains(id)) {
                    applicationIds.add(id);
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to list the applications with key transactions", e);
        }
    }

    /* ------------------------------------------------------------------ server monitors (outside service) */

    /** Maps the instance to the server monitor it runs on; the server id as text, null when none is found. */
    public static String mapServerMonitor(long applicationId, long instanceId, String cloudId, boolean isDocker, String uuid, String fqdn, String serverMonKey) {
        try {
            // The instance must belong to the given application; otherwise there is nothing to map
            // and null is returned.
            List<Object[]> rows = UtilSQL.rows("SELECT CLOUDID, UUID, FQDN, SERVERMONKEY, ISDOCKER FROM APM_INSTANCE WHERE INSTANCEID = ? AND APPLICATIONID = ?", instanceId, applicationId);
            if (rows.isEmpty()) {
                return null;
            }
            Object[] row = rows.get(0);
            // Values passed in override the stored ones field by field, and the container flag is
            // set when either side says so.
            long serverId = ServerMonitorClient.findServerMonitor(
                    serverMonKey != null ? serverMonKey : (String) row[3], cloudId != null ? cloudId : (String) row[0],
                    uuid != null ? uuid : (String) row[1], fqdn != null ? fqdn : (String) row[2], isDocker || StringUtils.getAsInteger(row[4]) == 1);
            if (serverId <= 0) {
                return null;
            }
            // The found server id is stored on the instance so that getServerIdsForIns can list
            // it.
            UtilSQL.update("UPDATE APM_INSTANCE SET SERVERID = ? WHERE INSTANCEID = ?", serverId, instanceId);
            return String.valueOf(serverId);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to map a server monitor to instance " + instanceId, e);
            return null;
        }
    }

    public static void removeServerMapping(long instanceId) {
        try {
            // -1 clears the mapping; getServerIdsForIns only counts SERVERID values above 0.
            UtilSQL.update("UPDATE APM_INSTANCE SET SERVERID = -1 WHERE INSTANCEID = ?", instanceId);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to remove the server mapping of instance " + instanceId, e);
        }
    }

    public static void removeServerMapping(Long instanceId) {
        if (instanceId != null) {
            removeServerMapping(instanceId.longValue());
        }
    }

    public static List<Long> getServerIdsForIns(long applicationId) {
        try {
            return UtilSQL.longs("SELECT DISTINCT SERVERID FROM APM_INSTANCE WHERE APPLICATIONID = ? AND SERVERID > 0", applicationId);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to list the servers of application " + applicationId, e);
            return new ArrayList<>();
        }
    }

    private static long[] window(TimeWindow timeWindow) {
        long now = System.currentTimeMillis();
        // A missing time window means the last 60 minutes ending now.
        int minutes = timeWindow == null ? 60 : timeWindow.getTimeIntervalInMinutes();
        return new long[]{now - minutes * ApmTimeUnit.Minute.getValue(), now};
    }

    public static Map<Long, Properties> getServerDetailsForServerIds(List<Long> serverIds, TimeWindow timeWindow, String startDate, String endDate) {
        if (serverIds == null || serverIds.isEmpty()) {
            return new HashMap<>();
        }
        long[] window = window(timeWindow);
        return ServerMonitorClient.getServerDetails(serverIds, window[0], window[1]);
    }

    public static Object getServerDetailsForServerId(Long serverId) {
        if (serverId == null) {
            return null;
        }
        // Always the hour ending now; null when the client returns no details for the id.
        return ServerMonitorClient.getServerDetails(Collections.singletonList(serverId), System.currentTimeMillis() - ApmTimeUnit.Hour.getValue(), System.currentTimeMillis()).get(serverId);
    }

    /** Host of each mapped external component -> metrics of the server monitor behind it. */
    public static Map<String, Map<String, Object>> getServerMetricsForMappedComponents(Long applicationId, List<Object[]> componentsList, int period) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        if (componentsList == null) {
            return result;
        }
        long now = System.currentTimeMillis();
        for (Object[] row : componentsList) {
            try {
                // The first column of each component row holds the component id.
                long componentId = StringUtils.getAsLong(row[0]);
                Object host = UtilSQL.first("SELECT HOST FROM APM_COMPONENT WHERE COMPONENTID = ?", componentId);
                if (host == null) {
                    continue;
                }
                // The stored host may be encrypted; getDecryptedValue gives plain text back
                // unchanged.
                String plainHost = getDecryptedValue(applicationId, host.toString());
                long serverId = ServerMonitorClient.findServerMonitorForHost(plainHost);
                if (serverId > 0) {
                    // The period is in minutes and at least 1. Two components on one host leave
                    // only the later metrics, and a failure on one component is logged while the
                    // loop goes on.
                    result.put(plainHost, ServerMonitorClient.getTopBand(serverId, now - Math.max(period, 1) * ApmTimeUnit.Minute.getValue(), now));
                }
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the server metrics of a component of application " + applicationId, e);
            }
        }
        return result;
    }

    public static Long getMonitorIdForComp(String componentType, String host) {
        return ServerMonitorClient.findServerMonitorForHost(host);
    }

    public static Map<String, Object> getTopBand(Long serverId, TimeWindow timeWindow, String startDate, String endDate) {
        long[] window = window(timeWindow);
        return ServerMonitorClient.getTopBand(serverId, window[0], window[1]);
    }

    public static String getServerNameForDocker(String hostName) {
        return ServerMonitorClient.getServerNameForContainer(hostName);
    }

    public static List<Long> getAzureIdsForIns(long applicationId, String cloudType) {
        try {
            List<String> hosts = new ArrayList<>();
            // Distinct non-null instance hosts are handed to the client together with the cloud
            // type.
            for (Object[] row : UtilSQL.rows("SELECT DISTINCT HOST FROM APM_INSTANCE WHERE APPLICATIONID = ?", applicationId)) {
                if (row[0] != null) {
                    hosts.add(row[0].toString());
                }
            }
            return new ArrayList<>(ServerMonitorClient.getCloudMonitorIds(hosts, cloudType));
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to list the cloud monitors of application " + applicationId, e);
            return new ArrayList<>();
        }
    }

    public static Map<Long, Properties> getAzureDetailsForAzureIds(List<Long> monitorIds, String cloudType) {
        return ServerMonitorClient.getCloudMonitorDetails(monitorIds, cloudType);
    }

    public static org.json.JSONObject mapIISServer(String iisMonitorKey, String serverMonitorKey, HashMap<String, Object> input) {
        return ServerMonitorClient.mapIISApplication(iisMonitorKey, serverMonitorKey, input);
    }

    public static org.json.JSONObject getIISInsightEnabledApplications(String serverMonitorKey, boolean all) {
        return ServerMonitorClient.getIISInsightEnabledApplications(serverMonitorKey, all);
    }

    /* ------------------------------------------------------------------ RUM, milestones, agent downloads */

    /** The RUM script of the real-user-monitoring application linked to the application; null when none is linked. */
    public static String getMappedRumScript(long applicationId) {
        JSONObject rum = getMappedRUMApplication(applicationId, false, false);
        if (rum == null) {
            return null;
        }
        String src = setting("rum.script.url", "/rum/rum.js");
        // The script tag's src is the rum.script.url setting, and the linked key goes into the
        // data-rum-key attribute.
        return "<script src=\"" + src + "\" data-rum-key=\"" + rum.get("rum_key") + "\"></script>";
    }

    /** The RUM application (its key) linked to the application; null when none is linked or injection is off. */
    public static JSONObject getMappedRUMApplication(long applicationId, boolean withDetails, boolean onlyIfInjectionEnabled) {
        try {
            List<Object[]> rows = UtilSQL.rows("SELECT RUMKEY, RUMINJECTION FROM APM_APPLICATION WHERE APPLICATIONID = ?", applicationId);
            // No row, or an empty RUMKEY, means no linked application.
            if (rows.isEmpty() || rows.get(0)[0] == null || rows.get(0)[0].toString().isEmpty()) {
                return null;
            }
            JSONObject rum = new JSONObject();
            rum.put("rum_key", rows.get(0)[0].toString());
            // RUMINJECTION 1 becomes true in rum_injection; the key is returned either way.
            rum.put("rum_injection", StringUtils.getAsInteger(rows.get(0)[1]) == 1);
            if (withDetails) {
                rum.put("application_id", applicationId);
            }
            return rum;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the RUM application of " + applicationId, e);
            return null;
        }
    }

    /**
     * Milestones (deployments) of the application: its "s247oneindex" events of type "Milestone"
     * (columns monitorid, eventtype, message = the milestone's name, _zl_timestamp, id), newest first:
     * {"milestones": [...], "total": n}; a milestone id picks one, page N gives rows (N-1)*25+1 .. N*25.
     */
    public static JSONObject getMilestoneDetailsList(Long applicationId, Integer page, Long[] timePair, Long milestoneId) {
        JSONObject result = new JSONObject();
        JSONArray milestones = new JSONArray();
        result.put("milestones", milestones);
        result.put("total", 0L);
        try {
            // Without a time pair, the search spans from epoch 0 to now.
            Long[] window = timePair != null ? timePair : new Long[]{0L, System.currentTimeMillis()};
            StringBuilder query = new StringBuilder("SELECT * FROM s247oneindex WHERE eventtype = 'Milestone' AND monitorid = ").append(applicationId == null ? -1L : applicationId.longValue());
            if (milestoneId != null) {
                query.append(" AND id = ").append(milestoneId.longValue());
            }
            // Page 2 gives the range "26-50"; a missing or non-positive page sends no range.
            String range = page != null && page > 0 ? ((page - 1) * 25 + 1) + "-" + (page * 25) : null;
            JSONObject found = ApplogsQueryAPI.queryLogsWithMatchedCount("s247oneindex", window, "DESC", range, query.toString());
            // Rows arrive under values and the full match count under matched_count, which becomes
            // total; without values the result keeps an empty list and total 0.
            if (found != null && found.get("values") != null) {
                milestones.addAll((JSONArray) found.get("values"));
                result.put("total", found.get("matched_count"));
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the milestones of application " + applicationId, e);
        }
        return result;
    }

    private static String agentFileName(String type, String osType, String cLib, String arch) {
        StringBuilder name = new StringBuilder(type == null ? "agent" : type.toLowerCase());
        if (!StringUtils.isEmptyString(osType)) {
            name.append('-').append(osType.toLowerCase());
        }
        if (!StringUtils.isEmptyString(cLib)) {
            name.append('-').append(cLib.toLowerCase());
        }
        if (!StringUtils.isEmptyString(arch)) {
            name.append('-').append(arch.toLowerCase());
        }
        // The parts are lower-cased and joined by '-', then every character outside a-z, 0-9, '.',
        // '_' and '-' is removed: JAVA, Linux, no libc and x86_64 give java-linux-x86_64.zip. A
        // null type starts the name with agent.
        return name.toString().replaceAll("[^a-z0-9._-]", "") + ".zip";
    }

    /** Where the agent of this kind downloads its newest version (settings key agent.download.url). */
    public static String getNewAgentDownloadUrl(long instanceId, String type, String osType, String cLib, String arch) {
        // The base comes from agent.download.url, with a built-in default when it is unset.
        return setting("agent.download.url", "https://downloads.example/apminsight/agents") + "/" + agentFileName(type, osType, cLib, arch);
    }

    public static String getAgentCheckSumUrl(String type, String osType, String cLib, String arch) {
        // The checksum sits in a checksum folder under the same base, named after the archive plus
        // .sha256.
        return setting("agent.download.url", "https://downloads.example/apminsight/agents") + "/checksum/" + agentFileName(type, osType, cLib, arch) + ".sha256";
    }

    /** The help page on updating an agent of this kind, with a leading space (it is appended to a message). */
    public static String getAgentUpdateKbUrl(InstanceInfo instanceInfo) {
        String type = instanceInfo != null && instanceInfo.getiType() != null ? instanceInfo.getiType().name().toLowerCase() : "agent";
        // The help address comes from agent.update.kb.url, with the instance type in lower case as
        // fragment, or agent when the type is unknown.
        return " " + setting("agent.update.kb.url", "https://downloads.example/apminsight/help/update-agent") + "#" + type;
    }

    /** For the auto-profiler: the download and checksum urls of the agents it can install on this host. */
    public static Map<String, Object> getAgentDetailsForProfiler(String os, String architecture, String libcDistribution) {
        Map<String, Object> details = new HashMap<>();
        JSONObject agents = new JSONObject();
        // One entry per listed agent type, keyed by the type in lower case (dotnet_core for
        // DOTNET_CORE); the host's OS, libc and architecture go into each file name.
        for (String type : new String[]{"JAVA", "NODEJS", "PYTHON", "DOTNET_CORE"}) {
            JSONObject agent = new JSONObject();
            agent.put("download_url", getNewAgentDownloadUrl(-1L, type, os, libcDistribution, architecture));
            agent.put("checksum_url", getAgentCheckSumUrl(type, os, libcDistribution, architecture));
            agents.put(type.toLowerCase(), agent);
        }
        details.put("agents", agents);
        details.put("response-code", com.calvodex.apminsight.common.response.ResponseCode.MANAGE_AGENT.getResponseCode());
        return details;
    }

    /* ------------------------------------------------------------------ log store */

    public static void insertDataToAppLogs(String logType, JSONArray rows) {
        // Empty batches are skipped. Write failures are only logged, so callers cannot tell
        // whether the rows reached the log store.
        if (rows == null || rows.isEmpty()) {
            return;
        }
        try {
            ApplogsQueryAPI.insertLogs(logType, rows);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to write " + rows.size() + " rows to " + logType, e);
        }
    }

    public static JSONArray queryDataFromAppLogs(String logType, Long[] timePair, String order, String query) {
        // A null range means the log store applies no row range.
        return ApplogsQueryAPI.queryLogs(logType, timePair, order, null, query);
    }

    public static JSONArray queryDataFromAppLogs(String logType, Long[] timePair, String order, String range, String query) {
        return ApplogsQueryAPI.queryLogs(logType, timePair, order, range, query);
    }

    public static JSONObject queryDataFromAppLogsWithMatchedCount(String logType, Long[] timePair, String order, String range, String query) {
        return ApplogsQueryAPI.queryLogsWithMatchedCount(logType, timePair, order, range, query);
    }

    /** An event of a monitor in the event log ("s247oneindex": monitorid, eventtype, sourcename, nodename, message). */
    static void logEvent(long applicationId, long instanceId, String eventType, String message) {
        JSONObject row = new JSONObject();
        row.put("monitorid", applicationId);
        row.put("eventtype", eventType);
        row.put("message", message);
        try {
            // Source and node names are only looked up for a positive instance id; when there is
            // no match or the read fails, the row goes without them.
            if (instanceId > 0) {
                List<Object[]> names = UtilSQL.rows("SELECT i.INSTANCENAME, a.APPLICATIONNAME FROM APM_INSTANCE i JOIN APM_APPLICATION a ON a.APPLICATIONID = i.APPLICATIONID WHERE i.INSTANCEID = ?", instanceId);
                if (!names.isEmpty()) {
                    // sourcename is the instance name, a hyphen and the application name; nodename
                    // is the instance name alone.
                    row.put("sourcename", names.get(0)[0] + "-" + names.get(0)[1]);
                    row.put("nodename", names.get(0)[0]);
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.FINE, "No names for instance " + instanceId, e);
        }
        JSONArray rows = new JSONArray();
        rows.add(row);
        insertDataToAppLogs("s247oneindex", rows);
    }

    /** The agent's start as an event of its application ("Application Started", with the start time the environment gives). */
    public static void storeAppStartTimeInAppLog(long instanceId, Map environment, Map connectInfo) {
        if (instanceId <= 0) {
            return;
        }
        try {
            long applicationId = StringUtils.getAsLong(APMInsightDBUtil.getAppIdForInsId(instanceId));
            Object startTime = environment != null ? environment.get("StartTime") : null;
            // The environment's StartTime is used when it is positive, else the current time.
            long started = startTime != null && StringUtils.getAsLong(startTime) > 0 ? StringUtils.getAsLong(startTime) : System.currentTimeMillis();
            // Without connect info the message reads "Agent started at ..."; with it, the
            // agent.version value follows "Agent ".
            logEvent(applicationId, instanceId, "Application Started", "Agent " + (connectInfo == null ? "" : connectInfo.get("agent.version") + " ") + "started at " + new Date(started));
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to store the start time of instance " + instanceId, e);
        }
    }

    /** Sums of one bucket of the aggregation script over s247metricsapmdata rows. */
    private static final class MetricBucket {
        /**
         * Bucket key as produced by bucketKeys: a Long id or the trimmed text value.
         */
        final Object key;
        long req, err, bytesIn, bytesOut, satisfied, tolerating, frustrated, warning, fatal;
        double responseTime, cpuTime;
        /**
         * Minimums start at Double.MAX_VALUE so the first row sets them; toJSON reports a minimum
         * that was never set as 0.
         */
        double minRt = Double.MAX_VALUE, maxRt, minBytesIn = Double.MAX_VALUE, maxBytesIn, minBytesOut = Double.MAX_VALUE, maxBytesOut;
        /**
         * One average response time per row that had requests; the percentiles are taken over
         * these row averages, not over single requests.
         */
        final List<Double> rowAverages = new ArrayList<>();

        MetricBucket(Object key) {
            this.key = key;
        }

        private static long asLong(JSONObject row, String column) {
            Object value = row.get(column);
            // Missing or non-numeric columns count as 0.
            return value instanceof Number ? ((Number) value).longValue() : 0L;
        }

        private static double asDouble(JSONObject row, String column) {
            Object value = row.get(column);
            return value instanceof Number ? ((Number) value).doubleValue() : 0d;
        }

        /**
         * Folds one per-minute row into the running sums, minimums, maximums and row averages.
         */
        void add(JSONObject row) {
            long rowReq = asLong(row, "requestcount");
            double rowRt = asDouble(row, "responsetime");
            req += rowReq;
            err += asLong(row, "errorcount");
            responseTime += rowRt;
            cpuTime += asDouble(row, "cputime");
            long rowIn = asLong(row, "bytesin");
            long rowOut = asLong(row, "bytesout");
            bytesIn += rowIn;
            bytesOut += rowOut;
            minBytesIn = Math.min(minBytesIn, rowIn);
            maxBytesIn = Math.max(maxBytesIn, rowIn);
            minBytesOut = Math.min(minBytesOut, rowOut);
            maxBytesOut = Math.max(maxBytesOut, rowOut);
            satisfied += asLong(row, "satisfied");
            tolerating += asLong(row, "tolerating");
            frustrated += asLong(row, "frustrated");
            warning += asLong(row, "warning");
            fatal += asLong(row, "fatal");
            // minRt only moves when the row has a numeric minimum, so a row without one does not
            // pull it to 0; maxRt starts at 0 and takes every row.
            if (row.get("minresponsetime") instanceof Number) {
                minRt = Math.min(minRt, asDouble(row, "minresponsetime"));
            }
            maxRt = Math.max(maxRt, asDouble(row, "maxresponsetime"));
            // A row with no requests adds no average, which avoids dividing by zero.
            if (rowReq > 0) {
                rowAverages.add(rowRt / rowReq);
            }
        }

        private static JSONObject value(Object value) {
            JSONObject metric = new JSONObject();
            metric.put("value", value);
            return metric;
        }

        /**
         * Nearest-rank percentile over the sorted row averages; 0 when there are none.
         */
        private double percentile(double p) {
            if (rowAverages.isEmpty()) {
                return 0d;
            }
            List<Double> sorted = new ArrayList<>(rowAverages);
            Collections.sort(sorted);
            // Rank is ceil(p / 100 * n) - 1, clamped into the list. For [10, 20, 30, 40], p 95
            // gives ceil(3.8) - 1 = 3, so 40, and p 50 gives index 1, so 20.
            int index = (int) Math.ceil(p / 100d * sorted.size()) - 1;
            return sorted.get(Math.max(0, Math.min(sorted.size() - 1, index)));
        }

        /** The bucket as the script hands it out; also the values the look-out filters compare. */
        JSONObject toJSON(double windowMinutes, String customPercentile, Map<String, Double> filterValues) {
            // Transactions are requests plus errors. Response time is averaged over requests only,
            // while CPU time, bytes and the error percentage are taken over all transactions.
            long txn = req + err;
            double avgRt = req > 0 ? responseTime / req : 0d;
            double avgCpu = txn > 0 ? cpuTime / txn : 0d;
            long apdexBase = satisfied + tolerating + frustrated;
            // Apdex is (satisfied + tolerating / 2) divided by all three counts: 80, 10 and 10
            // give 85 / 100 = 0.85, and no samples give 0.
            double apdex = apdexBase > 0 ? (satisfied + tolerating / 2d) / apdexBase : 0d;
            // 5 errors in 100 transactions give 5 % errors and 95 % success; with no transactions
            // both are 0.
            double errorPct = txn > 0 ? err * 100d / txn : 0d;
            double successPct = txn > 0 ? 100d - errorPct : 0d;
            // Transactions per minute of the window: 600 over a 60-minute window give 10.
            double throughput = windowMinutes > 0 ? txn / windowMinutes : txn;
            JSONObject bucket = new JSONObject();
            bucket.put("key", key);
            // doc_count counts the rows that had requests, since rowAverages only grows for those.
            bucket.put("doc_count", (long) rowAverages.size());
            // names of the per-entity APM data script
            bucket.put("total_txncount", value(txn));
            bucket.put("total_requestcount", value(req));
            bucket.put("total_errorcount", value(err));
            bucket.put("total_responsetime", value(responseTime));
            bucket.put("average_responsetime", value(avgRt));
            bucket.put("min_responsetime", value(minRt == Double.MAX_VALUE ? 0d : minRt));
            bucket.put("max_responsetime", value(maxRt));
            bucket.put("average_cputime", value(avgCpu));
            bucket.put("total_cputime", value(cpuTime));
            bucket.put("total_bytesin", value(bytesIn));
            bucket.put("total_bytesout", value(bytesOut));
            bucket.put("average_bytesin", value(txn > 0 ? (double) bytesIn / txn : 0d));
            bucket.put("average_bytesout", value(txn > 0 ? (double) bytesOut / txn : 0d));
            bucket.put("min_bytesin", value(minBytesIn == Double.MAX_VALUE ? 0d : minBytesIn));
            bucket.put("max_bytesin", value(maxBytesIn));
            bucket.put("min_bytesout", value(minBytesOut == Double.MAX_VALUE ? 0d : minBytesOut));
            bucket.put("max_bytesout", value(maxBytesOut));
            bucket.put("total_satisfied", value(satisfied));
            bucket.put("total_tolerating", value(tolerating));
            bucket.put("total_frustrated", value(frustrated));
            bucket.put("average_apdex", value(apdex));
            bucket.put("total_warning", value(warning));
            bucket.put("total_fatal", value(fatal));
            bucket.put("errorCount_percentage", value(errorPct));
            bucket.put("successCount_percentage", value(successPct));
            JSONObject percentiles = new JSONObject();
            // The fixed 90, 95 and 99 plus the custom value; a blank custom value is skipped.
            for (String p : new String[]{"90", "95", "99", customPercentile}) {
                if (!StringUtils.isEmptyString(p)) {
                    // Keys are the parsed double as text ("90.0"). An unparsable value falls back
                    // to 95, and a custom value equal to a fixed one writes the same key again.
                    percentiles.put(StringUtils.getAsDouble(p, 95d) + "", percentile(StringUtils.getAsDouble(p, 95d)));
                }
            }
            JSONObject percentileMetric = new JSONObject();
            percentileMetric.put("values", percentiles);
            bucket.put("responsetime_percentiles", percentileMetric);
            // names of the look-out view script
            bucket.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.RESPONSE_TIME.getBucketName(), value(avgRt));
            bucket.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.REQUEST_COUNT.getBucketName(), value(req));
            bucket.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT.getBucketName(), value(err));
            bucket.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.ERROR_COUNT_PERCENTAGE.getBucketName(), value(errorPct));
            bucket.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.SUCCESS_COUNT_PERCENTAGE.getBucketName(), value(successPct));
            bucket.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.THROGHPUT.getBucketName(), value(throughput));
            bucket.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.BYTES_IN_COUNT.getBucketName(), value(bytesIn));
            bucket.put(APMInsightConstants.LOOKOUT_VIEW_METRICS.BYTES_OUT_COUNT.getBucketName(), value(bytesOut));
            bucket.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.APDEX.getBucketName(), value(apdex));
            bucket.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.AVERAGE_CPU_TIME.getBucketName(), value(avgCpu));
            bucket.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.TOTAL_CPU_TIME.getBucketName(), value(cpuTime));
            bucket.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.TOTAL_RESPONSE_TIME.getBucketName(), value(responseTime));
            bucket.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.SATISFIED_COUNT.getBucketName(), value(satisfied));
            bucket.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.TOLERATING_COUNT.getBucketName(), value(tolerating));
            bucket.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.FRUSTRATED_COUNT.getBucketName(), value(frustrated));
            bucket.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.FATAL_COUNT.getBucketName(), value(fatal));
            bucket.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.TOTAL_BYTES_IN.getBucketName(), value(bytesIn));
            bucket.put(APMInsightConstants.APM_DATA_BY_ENTITYID_SCRIPT.TOTAL_BYTES_OUT.getBucketName(), value(bytesOut));
            // The values the look-out filters test, keyed by the script variable names that
            // passes() looks up in the params.
            filterValues.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.AVERAGE_RESPONSETIME.getName(), avgRt);
            filterValues.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.TOTAL_REQUESTCOUNT.getName(), (double) req);
            filterValues.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.TOTAL_ERRORCOUNT.getName(), (double) err);
            filterValues.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.TOTAL_BYTESINCOUNT.getName(), (double) bytesIn);
            filterValues.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.TOTAL_BYTESOUTCOUNT.getName(), (double) bytesOut);
            filterValues.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.ERRORCOUNT_PERCENTAGE.getName(), errorPct);
            filterValues.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.SUCCESSCOUNT_PERCENTAGE.getName(), successPct);
            filterValues.put(APMInsightConstants.APM_LOOKOUT_VIEW_SCRIPT_VARIABLES.AVERAGE_APDEX.getName(), apdex);
            return bucket;
        }
    }

    /** The bucket keys a row belongs to: the terms field's value, one key per id when it holds a list ("[1,2]", "1,2", "_1_2_"). */
    private static List<Object> bucketKeys(Object value) {
        // Null yields no keys, so a row without the terms field joins no bucket.
        List<Object> keys = new ArrayList<>();
        if (value == null) {
            return keys;
        }
        if (value instanceof Collection) {
            for (Object each : (Collection<?>) value) {
                keys.addAll(bucketKeys(each));
            }
            return keys;
        }
        // Numbers become Long keys, and digit text below becomes Long too, so 7 and "7" land in
        // one bucket.
        if (value instanceof Number) {
            keys.add(((Number) value).longValue());
            return keys;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return keys;
        }
        // Text made only of digits, brackets, commas, underscores, spaces and quotes, holding at
        // least one digit, is read as a list of ids: "[1,2]", "1,2" and "_1_2_" all give 1 and 2,
        // so the row counts in both buckets.
        if (text.matches("[\\[\\]0-9,_ \"]+") && text.matches(".*\\d.*")) {
            // A digit run too long for a long makes Long.valueOf throw, and nothing in this class
            // catches it.
            for (String part : text.split("[\\[\\],_ \"]+")) {
                if (!part.isEmpty()) {
                    keys.add(Long.valueOf(part));
                }
            }
            return keys;
        }
        // Any other text, such as a name, is a single key as it stands after trimming.
        keys.add(text);
        return keys;
    }

    private static boolean passes(Map<String, Double> values, Map<String, String> params) {
        // No params means no filtering.
        if (params == null) {
            return true;
        }
        for (Map.Entry<String, Double> metric : values.entrySet()) {
            String limit = params.get(metric.getKey());
            if (StringUtils.isEmptyString(limit)) {
                continue;
            }
            // A missing or unparsable bound skips that metric rather than failing the bucket.
            double bound = StringUtils.getAsDouble(limit.trim(), Double.NaN);
            if (Double.isNaN(bound)) {
                continue;
            }
            // The operator is looked up under the variable name plus _operator and defaults to
            // gte; an unknown operator name also ends in the >= branch.
            String operator = params.getOrDefault(metric.getKey() + "_operator", APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN_OR_EQUALS.getName());
            double v = metric.getValue();
            boolean ok;
            if (APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN.getName().equals(operator)) {
                ok = v > bound;
            } else if (APMInsightConstants.OPERATORS_MAPPING.LESS_THAN_OR_EQUALS.getName().equals(operator)) {
                ok = v <= bound;
            } else if (APMInsightConstants.OPERATORS_MAPPING.LESS_THAN.getName().equals(operator)) {
                ok = v < bound;
            } else if (APMInsightConstants.OPERATORS_MAPPING.EQUALS.getName().equals(operator)) {
                ok = v == bound;
            } else if (APMInsightConstants.OPERATORS_MAPPING.NOT_EQUALS.getName().equals(operator)) {
                ok = v != bound;
            } else {
                ok = v >= bound;
            }
            // Every bounded metric must pass: with avg_responsetime 500 and
            // avg_responsetime_operator lt, a bucket averaging 620 is dropped.
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * What the log service's aggregation scripts ("apmData", "apmLookOutView") hand back for a query
     * over the per-minute metric rows (s247metricsapmdata): the rows in the request's time window are
     * grouped by the terms field into buckets of aggregates ({"key", metric: {"value": n}} with the
     * names both scripts use), filtered by the look-out params (name -> bound, name_operator -> gte/gt/lte/lt/eq/ne),
     * sorted on the sort field, cut to the limit and the page:
     * {"tableValues": [{"by_entityid": {"buckets": [...]}}], "total": buckets before paging}.
     */
    public static JSONObject getApplogsScriptResponseData(RequestInfo requestInfo, String scriptName, String query, String range, String limit,
            String sortField, Object filterField, Object filterValue, Object filterOperator, String page, String pageSize, String sortOrder,
            String termsField, String customPercentile) {
        return getApplogsScriptResponseData(requestInfo, scriptName, query, range, limit, sortField, filterField, filterValue, filterOperator, page,
                pageSize, sortOrder, termsField, customPercentile, null);
    }

    public static JSONObject getApplogsScriptResponseData(RequestInfo requestInfo, String scriptName, String query, String range, String limit,
            String sortField, Object filterField, Object filterValue, Object filterOperator, String page, String pageSize, String sortOrder,
            String termsField, String customPercentile, Map<String, String> params) {
        JSONObject response = new JSONObject();
        // No query gives an empty object, without a tableValues entry.
        if (StringUtils.isEmptyString(query)) {
            return response;
        }
        // The log type is the table named in the query, else the metrics table.
        Matcher table = FROM_TABLE.matcher(query);
        String logType = table.find() ? table.group(1) : "s247metricsapmdata";
        Long[] timePair = requestInfo.getTimePair();
        // The request's time pair bounds the query; rows come in descending order with no range,
        // so every match is processed in memory.
        JSONArray rows = ApplogsQueryAPI.queryLogs(logType, timePair, "DESC", null, query);
        if (rows == null || rows.isEmpty()) {
            return response;
        }
        String keyField = StringUtils.isEmptyString(termsField) ? "entityid" : termsField;
        Map<Object, MetricBucket> buckets = new LinkedHashMap<>();
        for (Object each : rows) {
            JSONObject row = (JSONObject) each;
            // A terms field with the _na_ prefix is also tried without it: _na_entityid falls back
            // to entityid when the row lacks the prefixed key.
            Object keyValue = row.containsKey(keyField) ? row.get(keyField) : row.get(keyField.replaceFirst("^_na_", ""));
            for (Object key : bucketKeys(keyValue)) {
                // The LinkedHashMap keeps buckets in order of first appearance, which is the
                // result order when no sort field is given.
                buckets.computeIfAbsent(key, MetricBucket::new).add(row);
            }
        }
        // Window length in minutes, at least 1: a one-hour pair gives 60, and an incomplete pair
        // counts as 1.
        double windowMinutes = timePair != null && timePair.length == 2 && timePair[0] != null && timePair[1] != null
                ? Math.max(1d, (timePair[1] - timePair[0]) / 60000d) : 1d;
        List<JSONObject> result = new ArrayList<>();
        for (MetricBucket bucket : buckets.values()) {
            Map<String, Double> filterValues = new HashMap<>();
            JSONObject json = bucket.toJSON(windowMinutes, customPercentile, filterValues);
            if (passes(filterValues, params)) {
                result.add(json);
            }
        }
        // The sort field names a bucket entry; its value, or the entry itself when it is a plain
        // number, is compared, and anything non-numeric counts as 0.
        if (!StringUtils.isEmptyString(sortField)) {
            Comparator<JSONObject> bySort = Comparator.comparingDouble(b -> {
                Object metric = b.get(sortField);
                Object value = metric instanceof JSONObject ? ((JSONObject) metric).get("value") : metric;
                return value instanceof Number ? ((Number) value).doubleValue() : 0d;
            });
            // Descending unless the order is asc; List.sort is stable, so equal values keep their
            // first-appearance order.
            result.sort("asc".equalsIgnoreCase(sortOrder) ? bySort : bySort.reversed());
        }
        // The limit cuts after filtering and sorting, before paging.
        int size = StringUtils.getAsInteger(limit);
        if (size > 0 && result.size() > size) {
            result = new ArrayList<>(result.subList(0, size));
        }
        // A non-positive page size means one page with everything; a non-positive page number
        // means page 1.
        int perPage = StringUtils.getAsInteger(pageSize) > 0 ? StringUtils.getAsInteger(pageSize) : result.size();
        int pageNo = StringUtils.getAsInteger(page) > 0 ? StringUtils.getAsInteger(page) : 1;
        // 30 buckets with limit 25, page size 10 and page 3 give from = 20 and five buckets; a
        // page beyond the end gives none.
        int from = Math.min(result.size(), (pageNo - 1) * perPage);
        JSONArray pageBuckets = new JSONArray();
        pageBuckets.addAll(result.subList(from, Math.min(result.size(), from + perPage)));
        JSONObject byEntity = new JSONObject();
        byEntity.put("buckets", pageBuckets);
        JSONObject tableValue = new JSONObject();
        tableValue.put("by_entityid", byEntity);
        JSONArray tableValues = new JSONArray();
        tableValues.add(tableValue);
        response.put("tableValues", tableValues);
        // total is the count after the limit and before paging, 25 in the example above.
        response.put("total", (long) result.size());
        APMInsightLogger.getLogger().log(Level.FINE, "Script {0}: {1} buckets from {2} rows", new Object[]{scriptName, result.size(), rows.size()});
        return response;
    }

    /**
     * Graph series of a whole (heavy) application in one pass over its instances' per-minute rows
     * (INS_APDEX_DATA, RAW), bucketed by the request's render interval: time (ISO text) -> value of
     * APDEX, RESPONSETIME (avg ms), THROUGHPUT (per minute), ERRORCOUNT, ERRORPERCENT, REQUESTCOUNT,
     * WARNINGCOUNT, FATALCOUNT, BYTESIN, BYTESOUT or CPUTIME (avg ms).
     */
    public static Map<String, Double> getDataMapFromCasResult(RequestInfo requestInfo, String attribute) {
        // A null from the list reader, meaning a failed read, becomes an empty map.
        List<Map<String, Double>> maps = getDataMapListFromCasResult(requestInfo, new String[]{attribute});
        return maps == null ? new HashMap<>() : maps.get(0);
    }

    /** As {@link #getDataMapFromCasResult}, one series per attribute; null when the rows cannot be read (callers then query the tables). */
    public static List<Map<String, Double>> getDataMapListFromCasResult(RequestInfo requestInfo, String[] attributes) {
        Long[] timePair = requestInfo.getTimePair();
        // The render interval in minutes, at least 1, times ApmTimeUnit.Minute's value; collection
        // times are floored to multiples of it.
        long interval = Math.max(1L, requestInfo.getRenderInterval() == null ? 1L : requestInfo.getRenderInterval()) * ApmTimeUnit.Minute.getValue();
        String table = APMDataTableType.INS_APDEX_DATA.getLookupInfo(DataType.RAW, requestInfo.getApplicationId());
        List<Object[]> rows;
        try {
            // The table name comes from the application's lookup info and goes into the SQL text;
            // everything else is bound. Column order: bucket time, then satisfied, tolerating,
            // frustrated, response time, requests, errors, warnings, fatal, bytes in, bytes out,
            // CPU time.
            rows = UtilSQL.rows("SELECT FLOOR(collectiontime / ?) * ? AS t, SUM(satisfied), SUM(tolerating), SUM(frustrated), SUM(responsetime), SUM(requestcount), SUM(errorcount), "
                    + "SUM(warningcount), SUM(fatalcount), SUM(bytesin), SUM(bytesout), SUM(cputime) FROM " + table
                    + " WHERE applicationid = ? AND collectiontime BETWEEN ? AND ? GROUP BY t ORDER BY t",
                    interval, interval, requestInfo.getApplicationId(), timePair[0], timePair[1]);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the series of application " + requestInfo.getApplicationId(), e);
            return null;
        }
        java.text.SimpleDateFormat iso = com.calvodex.apminsight.server.I18NHandlerApi.getISOFormatter();
        List<Map<String, Double>> series = new ArrayList<>();
        for (String attribute : attributes) {
            Map<String, Double> data = new HashMap<>();
            for (Object[] row : rows) {
                double[] v = new double[row.length];
                // v[0] stays 0 because column 0 is the time; NULL sums read as 0.
                for (int c = 1; c < row.length; c++) {
                    v[c] = row[c] == null ? 0d : ((Number) row[c]).doubleValue();
                }
                // Transactions are requests plus errors, as in MetricBucket.
                double txn = v[5] + v[6];
                double value;
                switch (attribute == null ? "" : attribute.toUpperCase()) {
                    case "APDEX":
                        // Apdex rounded to two decimals: 80, 10 and 10 give 0.85.
                        value = v[1] + v[2] + v[3] > 0 ? Math.round((v[1] + v[2] / 2d) / (v[1] + v[2] + v[3]) * 100d) / 100d : 0d;
                        break;
                    case "RESPONSETIME":
                        // Averaged over requests only, like MetricBucket.toJSON.
                        value = v[5] > 0 ? v[4] / v[5] : 0d;
                        break;
                    case "THROUGHPUT":
                        // Per minute: 500 transactions in a 300000 ms interval give 500 / 5 = 100.
                        value = txn / (interval / 60000d);
                        break;
                    case "ERRORCOUNT":
                        value = v[6];
                        break;
                    case "ERRORPERCENT":
                        value = txn > 0 ? v[6] * 100d / txn : 0d;
                        break;
                    case "REQUESTCOUNT":
                        value = txn;
                        break;
                    case "WARNINGCOUNT":
                        value = v[7];
                        break;
                    case "FATALCOUNT":
                        value = v[8];
                        break;
                    case "BYTESIN":
                        value = v[9];
                        break;
                    case "BYTESOUT":
                        value = v[10];
                        break;
                    case "CPUTIME":
                        value = txn > 0 ? v[11] / txn : 0d;
                        break;
                    default:
                        // Attribute names are matched case-insensitively; an unknown one throws
                        // and ends the whole call.
                        throw new IllegalArgumentException("No series for attribute " + attribute);
                }
                // Each bucket time is formatted by the shared ISO formatter; a bucket with no rows
                // gets no entry.
                data.put(iso.format(((Number) row[0]).longValue()), value);
            }
            series.add(data);
        }
        return series;
    }

    /* ------------------------------------------------------------------ stored files */

    static Path storeRoot() {
        // The store root is trace.store.dir, else an apminsight-store folder under the JVM temp
        // directory.
        return Paths.get(setting("trace.store.dir", Paths.get(System.getProperty("java.io.tmpdir"), "apminsight-store").toString()));
    }

    /** The table of stored traces (TRACE_INFO, META) of the application. */
    static String traceInfoTable(long applicationId) {
        // The table name is the lookup info of TRACE_INFO in META for the application; callers put
        // it into the SQL text.
        return APMDataTableType.TRACE_INFO.getLookupInfo(DataType.META, applicationId);
    }

    /** The file of a stored path in a block; a path that leaves the block is refused. */
    static Path storedFile(String blockId, String filePath) throws IOException {
        // A blank block id uses folder 0; backslashes are turned into forward slashes before the
        // path is resolved.
        Path block = storeRoot().resolve(StringUtils.isEmptyString(blockId) ? "0" : blockId).normalize();
        Path file = block.resolve(filePath.replace("\\\\", "/").replace('\\', '/')).normalize();
        // After normalising, a path whose .. steps lead out of the block folder, such as
        // ../other/file, is refused with an IOException.
        if (!file.startsWith(block)) {
            throw new IOException("Path outside the store :: " + filePath);
        }
        return file;
    }

    static void writeStoredFile(String blockId, String filePath, String content) throws IOException {
        Path file = storedFile(blockId, filePath);
        Files.createDirectories(file.getParent());
        // Files.writeString creates or truncates, so writing to an existing path replaces its
        // content.
        Files.writeString(file, content, StandardCharsets.UTF_8);
    }

    public static String readStoredDateFromFile(String filePath, String blockId, boolean deleteAfterRead) throws IOException {
        Path file = storedFile(blockId, filePath);
        // A missing file throws an IOException such as NoSuchFileException, and the delete only
        // follows a successful read.
        String content = Files.readString(file, StandardCharsets.UTF_8);
        if (deleteAfterRead) {
            Files.deleteIfExists(file);
        }
        return content;
    }

    /**
     * Stores what an agent uploads for a thread dump (with the action id it was asked under) or a
     * thread profile (no action id) and records it in the stored-trace table (TRACE_INFO, META) (tracetype 3 dump / 2 profile,
     * block = the application id, traceid = the action id).
     */
    public static void storeThreadDumpFile(HttpServletRequest request, long applicationId, long instanceId, String actionId) throws APMException {
        // The body is read and, if needed, inflated before anything is stored; the operation
        // argument, null here, only shapes an error message.
        String content = getStreamData(request, null);
        long collectionTime = System.currentTimeMillis();
        boolean dump = !StringUtils.isEmptyString(actionId);
        String blockId = String.valueOf(applicationId);
        // The path inside the application's block is the UTC day folder, then the instance id,
        // _0_, the collection millis, and _threaddump.txt for a dump or .json for a profile:
        // instance 42 gives <day>/42_0_<millis>_threaddump.txt.
        String filePath = APMInsightConstants.TRACE_DIR_FMT.format(new Date(collectionTime)) + "/" + instanceId + "_0_" + collectionTime + (dump ? "_threaddump.txt" : ".json");
        try {
            // The file is written before the table row; a failed insert leaves the file without a
            // row, and the failure is rethrown as an APMException.
            writeStoredFile(blockId, filePath, content);
            // A dump stores transactionid 0, the action id as traceid and tracetype 3; a profile
            // stores transactionid -1, no traceid and tracetype 2.
            UtilSQL.update("INSERT INTO " + traceInfoTable(applicationId) + " (applicationid, instanceid, transactionid, collectiontime, traceid, tracetype, blockid, filepath) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    applicationId, instanceId, dump ? 0L : -1L, collectionTime, dump ? actionId : null, dump ? 3 : 2, blockId, filePath);
            if (!dump) { // a profile is listed from the trace log when app logs are on (logs.get.thread.profiles: transactionid -1)
                JSONObject row = new JSONObject();
                row.put("applicationid", applicationId);
                row.put("instanceid", instanceId);
                row.put("transactionid", -1L);
                row.put("collectiontime", collectionTime);
                row.put("datacollectiontime", collectionTime);
                row.put("_zl_timestamp", collectionTime);
                row.put("childtype", "threadprofile");
                row.put("blockid", blockId); // no log columns: kept in _extra, read back with the row (TransactionTraceFileAPI)
                row.put("filepath", filePath);
                JSONArray rows = new JSONArray();
                rows.add(row);
                insertDataToAppLogs("s247apmtraces", rows);
            }
        } catch (Exception e) {
            throw new APMException("Unable to store the thread dump of instance " + instanceId, e);
        }
    }

    /** Analyses a stored thread dump (row: [2] block id, [4] file), stores the analysis beside it and records its path. */
    public static JSONObject storeAnalysedThreadDumpFile(RequestInfo requestInfo, Object[] dumpRow) throws Exception {
        String blockId = (String) dumpRow[2];
        String filePath = (String) dumpRow[4];
        String content = readStoredDateFromFile(filePath, blockId, false);
        JSONObject analysed = new ThreadDumpParser().parse(requestInfo, content);
        // The analysis sits beside the dump: x_threaddump.txt becomes x_threaddump_analysed.json,
        // and a name without .txt just gets the suffix.
        String analysedPath = filePath.replaceAll("\\.txt$", "") + "_analysed.json";
        writeStoredFile(blockId, analysedPath, analysed.toJSONString());
        // The table comes from the request's application, while the row is matched by the dump's
        // block and file path.
        UtilSQL.update("UPDATE " + traceInfoTable(requestInfo.getApplicationId()) + " SET analysedfilepath = ? WHERE blockid = ? AND filepath = ?", analysedPath, blockId, filePath);
        return analysed;
    }

    /** Rewrites a stored thread profile (its trace converted to a tree) at its file path. */
    public static void updateThreadProfileDetails(long applicationId, long instanceId, long transactionId, long collectionTime, String filePath, String content, String blockId) {
        try {
            // The file is overwritten first; then the row matching all four keys gets the path,
            // with doubled backslashes turned into slashes.
            writeStoredFile(blockId, filePath, content);
            UtilSQL.update("UPDATE " + traceInfoTable(applicationId) + " SET filepath = ? WHERE applicationid = ? AND instanceid = ? AND transactionid = ? AND collectiontime = ?",
                    filePath.replace("\\\\", "/"), applicationId, instanceId, transactionId, collectionTime);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to update the thread profile of instance " + instanceId, e);
        }
    }

    /* ------------------------------------------------------------------ audit */

    static void audit(long resourceId, long applicationId, String action, String details) {
        try {
            // Each row gets a new id from UtilSQL.nextId, the account's id as user and the current
            // time; failures are logged, never thrown.
            UtilSQL.update("INSERT INTO APM_AUDIT (AUDITID, USERID, RESOURCEID, APPLICATIONID, ACTION, DETAILS, AUDITTIME) VALUES (?, ?, ?, ?, ?, ?, ?)",
                    UtilSQL.nextId(), getActualUserId(), resourceId, applicationId, action, details, System.currentTimeMillis());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to audit " + action + " of " + resourceId, e);
        }
    }

    public static void auditData(RequestInfo requestInfo, String details, String action) {
        // The resource and application ids come from the request info.
        audit(requestInfo.getResourceId(), requestInfo.getApplicationId(), action, details);
    }

    public static void auditData(String resourceId, String resourceName, String action, String details, String newValue) {
        // No application id (-1). The text is details, " :: ", the resource name and, when a new
        // value is given, " -> " and that value, as in Renamed :: shop -> store.
        audit(StringUtils.getAsLong(resourceId), -1L, action, details + " :: " + resourceName + (newValue == null ? "" : " -> " + newValue));
    }
}
