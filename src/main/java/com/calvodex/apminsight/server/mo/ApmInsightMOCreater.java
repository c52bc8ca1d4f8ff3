/*
 * Turns an agent's connect info into monitor rows and finds those rows again on later connects.
 * Applications, instances and key transactions each take a fresh id from UtilSQL.nextId and write
 * their APM_MO row through insertMO before their own table row. When a later write fails, the
 * APM_MO row is removed again, so no monitor is left without its row. The lookups and the creators
 * derive the same keys: agentType, applicationKind, a host that falls back to the application
 * name, and a port clamped at 0. A second connect with the same info therefore finds what the
 * first one made. The class also makes licensed hosts and reads business transaction rules and
 * stored custom instrumentation.
 */
package com.calvodex.apminsight.server.mo;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.attributes.AvailabilityState;
import com.calvodex.apminsight.server.dao.InstanceType;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.calvodex.apminsight.server.util.UtilSQL;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Creates and finds the monitors of agents from the connect info they send ("agent_info":
 * application.name, application.type, hostname, port, agent.version ...). Every monitor gets its id
 * in APM_MO first; the application (APM_APPLICATION) or instance (APM_INSTANCE) row then uses it.
 * An application is known by its name, agent type and kind (APM, SERVERLESS, OTEL); an instance by
 * its application, host and port.
 */
public class ApmInsightMOCreater {

    private ApmInsightMOCreater() {
    }

    /**
     * Returns the value as trimmed text, or null when the map or the value is null. Callers can
     * therefore test the result with isEmptyString without checking the map first.
     */
    static String text(Map info, String key) {
        Object value = info == null ? null : info.get(key);
        return value == null ? null : value.toString().trim();
    }

    /** The InstanceType name of the agent (application.type upper-cased, ".NET" spellings folded). */
    static String agentType(Map connectInfo) {
        String type = text(connectInfo, "application.type");
        if (StringUtils.isEmptyString(type)) {
            return "UNKNOWN";
        }
        // The text is upper-cased before folding, so lower-case spellings fold too. For example
        // ".net core" becomes ".NET CORE", then "DOTNET CORE", then "DOTNET_CORE", and "node-js"
        // becomes "NODE_JS".
        type = type.toUpperCase().replace(".NET", "DOTNET").replace('-', '_').replace(' ', '_');
        // Only aliases that the folding leaves different from an InstanceType name are mapped
        // here. Any other value, such as "JAVA", is returned exactly as folded.
        switch (type) {
            case "NODE":
            case "NODE_JS":
            case "NODE.JS":
                return InstanceType.NODEJS.name();
            case "DOTNETCORE":
                return InstanceType.DOTNET_CORE.name();
            case "GOLANG":
                return InstanceType.GO.name();
            default:
                return type;
        }
    }

    /** APM for agents, SERVERLESS for functions, OTEL for OpenTelemetry services. */
    static String applicationKind(Map connectInfo) {
        String type = agentType(connectInfo);
        // connectInfo must not be null here, because get is called on it directly. The serverless
        // test comes first, so a type like "OTEL_LAMBDA" is SERVERLESS. For example "aws-lambda"
        // folds to "AWS_LAMBDA" and is SERVERLESS.
        if (StringUtils.getAsBoolean(connectInfo.get("serverless")) || type.contains("LAMBDA") || type.contains("FUNCTION") || type.contains("SERVERLESS")) {
            return "SERVERLESS";
        }
        if (type.contains("OTEL") || type.contains("OPENTELEMETRY")) {
            return "OTEL";
        }
        return "APM";
    }

    /** The application's id, -1 when there is none with this name, agent type and kind. */
    public static Long isExistingApplication(Map connectInfo) {
        // A missing name returns -1 without a query. A failed query also gives -1, so callers see
        // the same answer for "absent" and "unreadable".
        String name = text(connectInfo, "application.name");
        if (StringUtils.isEmptyString(name)) {
            return -1L;
        }
        try {
            // The type and kind are derived exactly as in checkAndCreateApplication, so the lookup
            // matches the stored AGENTTYPE and APPTYPE values. A null result gives -1.
            Object id = UtilSQL.first("SELECT APPLICATIONID FROM APM_APPLICATION WHERE APPLICATIONNAME = ? AND AGENTTYPE = ? AND APPTYPE = ?",
                    name, agentType(connectInfo), applicationKind(connectInfo));
            return id == null ? -1L : ((Number) id).longValue();
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to look up application " + name, e);
            return -1L;
        }
    }

    /** The instance of the application at the agent's host and port, -1 when there is none. */
    public static long isExistingInstance(long applicationId, Map connectInfo) {
        String host = text(connectInfo, "hostname");
        // This host fallback must stay the same as the one in checkAndCreateInstance, or lookups
        // would miss the rows it creates.
        host = StringUtils.isEmptyString(host) ? text(connectInfo, "application.name") : host;
        int port = StringUtils.getAsInteger(connectInfo == null ? null : connectInfo.get("port"));
        try {
            Object id = UtilSQL.first("SELECT INSTANCEID FROM APM_INSTANCE WHERE APPLICATIONID = ? AND HOST = ? AND PORT = ? ORDER BY INSTANCEID",
                    applicationId, host == null ? "" : host, port < 0 ? 0 : port);
            return id == null ? -1L : ((Number) id).longValue();
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to look up an instance of application " + applicationId, e);
            return -1L;
        }
    }

    /**
     * A null application id answers -1 without touching the database.
     */
    public static long isExistingInstance(Long applicationId, Map connectInfo) {
        return applicationId == null ? -1L : isExistingInstance(applicationId.longValue(), connectInfo);
    }

    private static void insertMO(long id, String name, String resourceType, long parentId) throws Exception {
        // One timestamp serves as both the last-communicated time and the creation time.
        long now = System.currentTimeMillis();
        // A new monitor starts managed (MANAGED 1, STATEMODE 0, the mode
        // updateMonitorStateChangeMode writes for a managed monitor), out of maintenance, and
        // AVAILABLE.
        UtilSQL.update("INSERT INTO APM_MO (RESOURCEID, RESOURCENAME, DISPLAYNAME, RESOURCETYPE, PARENTID, MANAGED, STATEMODE, MAINTENANCE, STATUS, LASTCOMMUNICATEDTIME, CREATEDTIME) VALUES (?, ?, ?, ?, ?, 1, 0, 0, ?, ?, ?)",
                id, name, name, resourceType, parentId, AvailabilityState.AVAILABLE.getNumericalForm(), now, now);
    }

    private static boolean isCloud(Map connectInfo) {
        String hostType = text(connectInfo, "host.type");
        // A non-empty cloud.instance.id alone is enough. Otherwise the host type is matched
        // case-insensitively, so "aws-ec2" counts as cloud.
        return !StringUtils.isEmptyString(text(connectInfo, "cloud.instance.id"))
                || (hostType != null && (hostType.toUpperCase().contains("AWS") || hostType.toUpperCase().contains("AZURE") || hostType.toUpperCase().contains("GCP")));
    }

    /** The application of the connect info, created when it does not exist yet; -1 when it cannot be. */
    public static long checkAndCreateApplication(Map connectInfo) {
        // The test is > 0, so the -1 of a failed or empty lookup falls through to creation.
        long existing = isExistingApplication(connectInfo);
        if (existing > 0) {
            return existing;
        }
        String name = text(connectInfo, "application.name");
        if (StringUtils.isEmptyString(name)) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Connect info without application.name :: {0}", connectInfo);
            return -1L;
        }
        String kind = applicationKind(connectInfo);
        long id = -1L;
        try {
            // The id is taken before any insert so the catch blocks know what to undo. If nextId
            // itself throws, id stays -1 and removeMO ignores it.
            id = UtilSQL.nextId();
            // APM applications get resource type APPLICATION, and the other kinds use their kind
            // name, SERVERLESS or OTEL. These three are what APMInsightUtil.resourceTypeOf treats
            // as applications. Applications have no parent, written as -1.
            insertMO(id, name, "APM".equals(kind) ? "APPLICATION" : kind, -1L);
            UtilSQL.update("INSERT INTO APM_APPLICATION (APPLICATIONID, APPLICATIONNAME, AGENTTYPE, APPTYPE, ISCLOUD, AUTOSCALE, RUMINJECTION, SERVICENAME, CREATEDTIME) VALUES (?, ?, ?, ?, ?, 0, NULL, ?, ?)",
                    id, name, agentType(connectInfo), kind, isCloud(connectInfo) ? 1 : 0, text(connectInfo, "service.name"), System.currentTimeMillis());
            APMInsightLogger.getLogger().log(Level.INFO, "Application {0} created with id {1}", new Object[]{name, id});
            return id;
        } catch (SQLIntegrityConstraintViolationException e) {
            // another connect created the same application meanwhile
            removeMO(id);
            // The duplicate's own APM_MO row is dropped first, and the lookup then returns the id
            // of the application the other connect stored.
            return isExistingApplication(connectInfo);
        } catch (Exception e) {
            // Any other failure also undoes the APM_MO row, so only a complete pair of rows
            // remains.
            removeMO(id);
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to create application " + name, e);
            return -1L;
        }
    }

    private static void removeMO(long id) {
        // Ids of zero or below were never assigned, so there is nothing to delete.
        if (id <= 0) {
            return;
        }
        try {
            UtilSQL.update("DELETE FROM APM_MO WHERE RESOURCEID = ?", id);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to remove monitor " + id, e);
        }
    }

    static String addresses(Object ip) {
        if (ip == null) {
            return null;
        }
        Object value = ip;
        // Only a string starting with "[" is treated as a JSON array. It is HTML-unescaped before
        // parsing, because the list may arrive with escaped quotes.
        if (value instanceof String && ((String) value).trim().startsWith("[")) {
            try {
                value = new JSONParser().parse(InsightUtilApi.unescapeHTMLContent((String) value));
            } catch (Exception e) {
                // Text that cannot be parsed is returned exactly as it was sent.
                return (String) ip;
            }
        }
        // Each element goes through String.valueOf, so ["a","b"] gives "a,b" and a null element
        // gives "null".
        if (value instanceof Collection) {
            List<String> list = new ArrayList<>();
            for (Object each : (Collection<?>) value) {
                list.add(String.valueOf(each));
            }
            return String.join(",", list);
        }
        // Any other value, such as a single plain string or a number, is stored as its toString.
        return value.toString();
    }

    /**
     * The instance of the application for the connect info (agent info with the environment merged
     * in), created when it does not exist; hostId/applyHostLicense record a host-based licence.
     */
    public static long checkAndCreateInstance(long applicationId, Map connectInfo, long hostId, boolean applyHostLicense, boolean isDocker) {
        // On a reconnect the existing instance is returned, and none of its columns are refreshed
        // here.
        long existing = isExistingInstance(applicationId, connectInfo);
        if (existing > 0) {
            return existing;
        }
        String host = text(connectInfo, "hostname");
        host = StringUtils.isEmptyString(host) ? text(connectInfo, "application.name") : host;
        // connectInfo must not be null here. A negative port becomes 0, so host "web1" with port
        // 8080 gives the name "web1:8080".
        int port = Math.max(0, StringUtils.getAsInteger(connectInfo.get("port")));
        String name = host + ":" + port;
        long id = -1L;
        try {
            id = UtilSQL.nextId();
            // The instance's APM_MO row has the application as its parent.
            insertMO(id, name, "INSTANCE", applicationId);
            String hostOS = text(connectInfo, "OS");
            // SERVERID is always -1. HOSTID is -1 unless hostId is positive, and HOSTLICENSE is 1
            // only when a licence is applied and hostId is positive. HOSTOS is upper-cased and
            // INSTANCECONFIG starts as '{}'. The mapped key is derived from the new id, which is
            // why the id is taken first.
            UtilSQL.update("INSERT INTO APM_INSTANCE (INSTANCEID, APPLICATIONID, INSTANCENAME, HOST, IPADDRESS, PORT, AGENTTYPE, AGENTVERSION, SERVICEVERSION, SERVERID, HOSTID, HOSTLICENSE, ISCLOUD, ISDOCKER, "
                    + "CLOUDID, UUID, FQDN, SERVERMONKEY, PROCESSUID, PROCESSRULENAME, HOSTOS, HOSTTYPE, AUTOPROFILERVERSION, MAPPEDKEY, INSTANCECONFIG, CREATEDTIME) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, -1, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '{}', ?)",
                    id, applicationId, name, host, addresses(connectInfo.get("IP")), port, agentType(connectInfo), text(connectInfo, "agent.version"),
                    text(connectInfo, "service.version"), hostId > 0 ? hostId : -1L, applyHostLicense && hostId > 0 ? 1 : 0, isCloud(connectInfo) ? 1 : 0,
                    isDocker ? 1 : 0, text(connectInfo, "cloud.instance.id"), text(connectInfo, "uuid"), text(connectInfo, "fqdn"),
                    text(connectInfo, "server.monitor.key"), text(connectInfo, "process.uid"), text(connectInfo, "process.monitoring.rule.name"),
                    hostOS == null ? null : hostOS.toUpperCase(), text(connectInfo, "host.type"), text(connectInfo, "auto.profiler.version"),
                    InsightUtilApi.getMappedKeyForInstanceId(id), System.currentTimeMillis());
            APMInsightLogger.getLogger().log(Level.INFO, "Instance {0} of application {1} created with id {2}", new Object[]{name, applicationId, id});
            return id;
        } catch (Exception e) {
            // Unlike application creation, a duplicate insert is not resolved by a second lookup.
            // Every failure removes the APM_MO row and returns -1.
            removeMO(id);
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to create instance " + name + " of application " + applicationId, e);
            return -1L;
        }
    }

    /**
     * The key transaction made of the application's transaction: an APM_KEY_TRANSACTION row and its
     * KEY_TRANSACTION monitor, named after the transaction, its id set as the transaction's
     * KEYTRANSACTIONID; -1 when it cannot be made.
     */
    public static long createKeyTransaction(long applicationId, long transactionId, String transactionName) {
        long id = -1L;
        try {
            // If any of the three writes fails, deleteKeyTransaction undoes whichever ones
            // happened. With id still -1 it does nothing.
            id = UtilSQL.nextId();
            insertMO(id, transactionName, "KEY_TRANSACTION", applicationId);
            UtilSQL.update("INSERT INTO APM_KEY_TRANSACTION (KEYTRANSACTIONID, APPLICATIONID, TRANSACTIONID, KEYTRANSACTIONNAME, CREATEDTIME) VALUES (?, ?, ?, ?, ?)",
                    id, applicationId, transactionId, transactionName, System.currentTimeMillis());
            // Linking the transaction to its key transaction is the last step, so a failure before
            // it leaves the transaction unlinked.
            UtilSQL.update("UPDATE APM_TRANSACTION SET KEYTRANSACTIONID = ? WHERE TRANSACTIONID = ?", id, transactionId);
            return id;
        } catch (Exception e) {
            deleteKeyTransaction(id);
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to create the key transaction of transaction " + transactionId, e);
            return -1L;
        }
    }

    /** Removes the key transaction and its monitor; its transaction has none again. */
    public static void deleteKeyTransaction(long keyTransactionId) {
        if (keyTransactionId <= 0) {
            return;
        }
        try {
            // The transaction's link is reset before the row is deleted. removeMO below sits
            // outside the try, so the monitor row is removed even when these updates fail.
            UtilSQL.update("UPDATE APM_TRANSACTION SET KEYTRANSACTIONID = -1 WHERE KEYTRANSACTIONID = ?", keyTransactionId);
            UtilSQL.update("DELETE FROM APM_KEY_TRANSACTION WHERE KEYTRANSACTIONID = ?", keyTransactionId);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to remove key transaction " + keyTransactionId, e);
        }
        removeMO(keyTransactionId);
    }

    /** host:port name of the instance for a new port. */
    public static String constructInstanceName(long instanceId, int port) throws Exception {
        // Only the stored host is read. For example host "web1" with port 9090 gives "web1:9090".
        // A missing instance throws instead of returning a name.
        Object host = UtilSQL.first("SELECT HOST FROM APM_INSTANCE WHERE INSTANCEID = ?", instanceId);
        if (host == null) {
            throw new IllegalArgumentException("No instance " + instanceId);
        }
        return host + ":" + port;
    }

    /**
     * The licensed host of a host-based licence: the given one, one the licence server allows for
     * the name, or a new one when the licence allows adding it; -1 otherwise.
     */
    public static Long checkAndCreateHost(String hostName, long hostId, boolean isDocker) {
        // A positive hostId is trusted as it is, without any licence check.
        if (hostId > 0) {
            return hostId;
        }
        Long allowed = InsightUtilApi.getLicenseHandler().isHostAllowed(hostName);
        // A host the licence already allows returns its id. A null or non-positive answer falls
        // through to the capacity check.
        if (allowed != null && allowed > 0) {
            return allowed;
        }
        // Only LICENSE_OK lets a new host be added; every other response code returns -1.
        if (InsightUtilApi.getLicenseHandler().isHostLicenseOkToAddNewInstance(hostName) != ResponseCode.LICENSE_OK) {
            return -1L;
        }
        return createHostRow(hostName, isDocker);
    }

    static long createHostRow(String hostName, boolean isDocker) {
        try {
            // A host row with the same name is reused, so two instances on one machine share a
            // single row.
            long existing = InsightUtilApi.getHostIdByName(hostName);
            if (existing > 0) {
                return existing;
            }
            long id = UtilSQL.nextId();
            UtilSQL.update("INSERT INTO APM_HOST (HOSTID, HOSTNAME, ISDOCKER, CREATEDTIME) VALUES (?, ?, ?, ?)", id, hostName, isDocker ? 1 : 0, System.currentTimeMillis());
            return id;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to create host " + hostName, e);
            return -1L;
        }
    }

    /** The business transaction rules of the application (empty when it has none). */
    public static JSONObject readBusinessTxnRules(long applicationId) {
        try {
            // A missing row, an empty value, a parse error, or a value that is not a JSON object
            // (the cast throws into the catch) all end in a new empty object, never null.
            Object rules = UtilSQL.first("SELECT RULES FROM APM_BUSINESS_TXN_RULES WHERE APPLICATIONID = ?", applicationId);
            if (rules != null && !rules.toString().isEmpty()) {
                return (JSONObject) new JSONParser().parse(rules.toString());
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the business transaction rules of application " + applicationId, e);
        }
        return new JSONObject();
    }

    /** {"custom_instrumentation": JSON text, "instrumentation_type": n} of the monitor; null when it has none. */
    public static JSONObject readInstrumentedPackages(long resourceId) {
        try {
            // Only the first row of the monitor is used.
            List<Object[]> rows = UtilSQL.rows("SELECT INSTRUMENTATION, FILEPATH, INSTRUMENTATIONTYPE FROM APM_CUSTOM_INSTRUMENTATION WHERE RESOURCEID = ?", resourceId);
            if (rows.isEmpty()) {
                return null;
            }
            Object[] row = rows.get(0);
            String content = row[0] == null ? null : row[0].toString();
            // Inline text is preferred. The file at FILEPATH is read only when the text is empty,
            // under the same "0" key that createCustomInstrumentation writes with.
            if (StringUtils.isEmptyString(content) && row[1] != null) {
                content = InsightUtilApi.readStoredDateFromFile(row[1].toString(), "0", false);
            }
            if (StringUtils.isEmptyString(content)) {
                return null;
            }
            JSONObject result = new JSONObject();
            result.put("custom_instrumentation", content);
            // The result has the same shape that createCustomInstrumentation accepts, with the
            // type read as a long.
            result.put("instrumentation_type", StringUtils.getAsLong(row[2]));
            return result;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the custom instrumentation of " + resourceId, e);
            return null;
        }
    }

    /**
     * A null id answers null without a query.
     */
    public static JSONObject readInstrumentedPackages(Long resourceId) {
        return resourceId == null ? null : readInstrumentedPackages(resourceId.longValue());
    }
}
