package com.calvodex.apminsight.server;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Server-side constants of the log store: the field (column) names of the log types, the metric
 * buckets and script variables of the look-out view, the filter operators, and a few settings.
 * The key values are the column names of the log tables (schema section "logs").
 */
public class APMInsightConstants {

    private APMInsightConstants() {
    }

    /** Monitor state passed to InsightUtilApi.getResourceIdsAsListForTypes: only managed (active) monitors. */
    public static final int ACTIVE_MONITORS = 1;

    /**
     * Inserted after the leading 26 characters of a service-based log query, followed by the quoted
     * service name. The templates used that way start with "WITH svc_filter AS (SELECT" and continue
     * with " '' AS svc_name)", so the name becomes the filter value (adjacent string literals join).
     */
    public static final String SERVICE_NAME_CONDITION = " /* service name */ ";

    /** Date directory of stored trace files: yyyyMMdd of the collection time, in UTC. */
    public static final Format TRACE_DIR_FMT = new UtcDateFormat("yyyyMMdd");

    /** Fields of the agent trace and exception log types (s247apmtraces, s247apmexceptions); column = constant name. */
    public static enum APM_APPLOG_KEYS {
        _zl_value_size, applicationid, applicationname, bytesin, bytesout, childtype, collectiontime, cputime,
        datacollectiontime, distributedtracecount, elementscount, exacttransactionname, exceptioncount, exceptionid,
        exceptionname, exceptions, externalcomponentcount, externalcomponents, failedcomponents, fatal, groupids,
        httpstatuscode, instanceid, isalltraces, iserrortrace, ishttperror, memoryallocated, message, objectid,
        operations, parameters, responsetime, sqltime, stacktrace, traceid, transactionid, transactionname, warning
    }

    /** Fields of the all-traces span log types (s247apmtracedata, s247apmsamplingtrace); getValue() = column. */
    public static enum ALLTRACES_APPLOGS_KEYS {
        APPLICATION_ID("app_id", "Application Id"),
        APPLICATION_NAME("app_name", "Application Name"),
        BYTES_IN("bin", "Bytes In"),
        BYTES_OUT("bout", "Bytes Out"),
        CAUSE("cause", "Cause"),
        COLLECTION_TIME("ct", "Collection Time"),
        COMPONENT_TYPE("comp", "Component"),
        CPU("cpu", "CPU Time"),
        CUSTOM_PARAM("c_params", "Custom Parameters"),
        CUSTOM_PARAM_KEY("c_params.key", "Custom Parameter Key"),
        CUSTOM_PARAM_VALUE("c_params.value", "Custom Parameter Value"),
        DATABASE_OPERATIONS("db_ops", "Database Operation"),
        DB_NAME("db_name", "Database Name"),
        DB_STATEMENT("db_stmt", "Database Statement"),
        DB_STATEMENT_HASH("db_hash", "Database Statement Hash"),
        DISTRIBUTED_COUNT("dt_cnt", "Distributed Trace Count"),
        DISTRIBUTED_DATA("dt_data", "Distributed Trace Data"),
        DURATION("dur", "Duration"),
        END_TIME("e_time", "End Time"),
        ERROR("err", "Error"),
        ERROR_COUNT("err_cnt", "Error Count"),
        EXCEPTION("exp", "Exception"),
        EXCEPTION_COUNT("exp_cnt", "Exception Count"),
        EXCEPTION_MESSAGE("exp_msg", "Exception Message"),
        EXCEPTION_VS_COUNT("exps", "Exceptions"),
        EXCLUSIVE_TIME("excl", "Exclusive Time"),
        EXTERNAL_METHOD("ext_m", "External Method"),
        EXTERNAL_STATUS("ext_status", "External Status"),
        FAULT("fault", "Fault"),
        FUNCTION_NAME("func", "Function Name"),
        HTTP_HEADERS("http_headers", "HTTP Headers"),
        HTTP_HEADERS_KEY("http_headers.key", "HTTP Header Key"),
        HTTP_HEADERS_VALUE("http_headers.value", "HTTP Header Value"),
        HTTP_METHOD("http_m", "HTTP Method"),
        INPUT_PARAMS("in_params", "Input Parameters"),
        INPUT_PARAMS_KEY("in_params.key", "Input Parameter Key"),
        INPUT_PARAMS_VALUE("in_params.value", "Input Parameter Value"),
        INSTANCE_ID("ins_id", "Instance Id"),
        IP("ip", "IP"),
        LOG_SUB_TYPE("lst", "Log Sub Type"),
        MEMORY_USAGE("mem_usg", "Memory Usage"),
        NAME("name", "Name"),
        ORIGIN_NAME("org", "Origin Name"),
        PARENT_SPAN_ID("psid", "Parent Span Id"),
        PEER_HOST("p_host", "Peer Host"),
        PEER_INSTANCE_ID("p_ins_id", "Peer Instance Id"),
        PEER_PORT("p_port", "Peer Port"),
        REQUEST_COUNT("req_cnt", "Request Count"),
        ROOT("root", "Root"),
        SERVICE_NAME("svc", "Service Name"),
        SERVICE_TYPE("styp", "Service Type"),
        SPAN_ID("sid", "Span Id"),
        SPAN_KIND("knd", "Span Kind"),
        STACK_TRACE("stack", "Stack Trace"),
        START_TIME("s_time", "Start Time"),
        STATUS("status", "Status"),
        THREAD_ID("th_id", "Thread Id"),
        THREAD_NAME("th_name", "Thread Name"),
        TRACE_ID("trace_id", "Trace Id"),
        TXN_DURATION("t_dur", "Transaction Duration"),
        URL("url", "URL"),
        USER("user", "User"),
        ZLOGS_TIME_STAMP("_zl_timestamp", "Time");

        private final String value;
        private final String displayName;

        ALLTRACES_APPLOGS_KEYS(String value, String displayName) {
            this.value = value;
            this.displayName = displayName;
        }

        public String getValue() {
            return value;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /** OpenTelemetry / serverless fields of s247apmtracedata; column = constant name. */
    public static enum OPENTELEMETRY_APPLOGS_KEYS {
        resource_arn, resource_hash
    }

    /** Comparison operators of the look-out view filters: symbol as typed, name as the script takes it. */
    public static enum OPERATORS_MAPPING {
        GREATER_THAN_OR_EQUALS(">=", "gte"),
        GREATER_THAN(">", "gt"),
        LESS_THAN_OR_EQUALS("<=", "lte"),
        LESS_THAN("<", "lt"),
        EQUALS("=", "eq"),
        NOT_EQUALS("!=", "ne");

        private final String symbol;
        private final String name;

        OPERATORS_MAPPING(String symbol, String name) {
            this.symbol = symbol;
            this.name = name;
        }

        public String getSymbol() {
            return symbol;
        }

        public String getName() {
            return name;
        }
    }

    /** Metrics of the look-out (bubble chart) view. */
    public static enum LOOKOUT_VIEW_METRICS {
        RESPONSE_TIME("Response Time", "rt", "avg_response_time", "avgresponsetime"),
        REQUEST_COUNT("Request Count", "requestcount", "total_request_count", "totalrequestcount"),
        ERROR_COUNT("Error Count", "errorcount", "total_error_count", "totalerrorcount"),
        ERROR_COUNT_PERCENTAGE("Error %", "errorpercentage", "error_percentage", "errorpercentage"),
        SUCCESS_COUNT_PERCENTAGE("Success %", "successpercentage", "success_percentage", "successpercentage"),
        THROGHPUT("Throughput", "throughput", "throughput", "throughput"),
        APDEX("Apdex", "apdex", "apdex", "apdex"),
        BYTES_IN_COUNT("Bytes In", "bytesin", "total_bytes_in", "totalbytesin"),
        BYTES_OUT_COUNT("Bytes Out", "bytesout", "total_bytes_out", "totalbytesout");

        private final String displayName;
        private final String trimmedName;
        private final String bucketName;
        private final String scriptName;

        LOOKOUT_VIEW_METRICS(String displayName, String trimmedName, String bucketName, String scriptName) {
            this.displayName = displayName;
            this.trimmedName = trimmedName;
            this.bucketName = bucketName;
            this.scriptName = scriptName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getTrimmedName() {
            return trimmedName;
        }

        public String getBucketName() {
            return bucketName;
        }

        public String getScriptName() {
            return scriptName;
        }
    }

    /** Result buckets of the per-entity APM data script; key = the attribute name a request sorts by. */
    public static enum APM_DATA_BY_ENTITYID_SCRIPT {
        APDEX("apdex", "apdex"),
        AVERAGE_CPU_TIME("avg_cpu_time", "cpu"),
        TOTAL_CPU_TIME("total_cpu_time", "totalcpu"),
        TOTAL_RESPONSE_TIME("total_response_time", "totalrt"),
        SATISFIED_COUNT("satisfied_count", "satisfied"),
        TOLERATING_COUNT("tolerating_count", "tolerating"),
        FRUSTRATED_COUNT("frustrated_count", "frustrated"),
        FATAL_COUNT("fatal_count", "fatal"),
        TOTAL_BYTES_IN("total_bytes_in_count", "bytesin"),
        TOTAL_BYTES_OUT("total_bytes_out_count", "bytesout");

        private final String bucketName;
        private final String key;

        APM_DATA_BY_ENTITYID_SCRIPT(String bucketName, String key) {
            this.bucketName = bucketName;
            this.key = key;
        }

        public String getBucketName() {
            return bucketName;
        }

        /**
         * The bucket to sort by for a request attribute: a bucket of this script whose key or name
         * matches, else a look-out metric whose trimmed name matches (e.g. "throughput", "rt"), else
         * the key itself.
         */
        public static String getFieldByKey(String key) {
            if (key == null) {
                return LOOKOUT_VIEW_METRICS.RESPONSE_TIME.getBucketName();
            }
            for (APM_DATA_BY_ENTITYID_SCRIPT each : values()) {
                if (each.key.equalsIgnoreCase(key) || each.bucketName.equalsIgnoreCase(key)) {
                    return each.bucketName;
                }
            }
            for (LOOKOUT_VIEW_METRICS each : LOOKOUT_VIEW_METRICS.values()) {
                if (each.getTrimmedName().equalsIgnoreCase(key) || each.getBucketName().equalsIgnoreCase(key)) {
                    return each.getBucketName();
                }
            }
            return key;
        }
    }

    /** Filter variables of the look-out view script: the value and the operator variable of each metric. */
    public static enum APM_LOOKOUT_VIEW_SCRIPT_VARIABLES {
        AVERAGE_RESPONSETIME("avg_responsetime"),
        TOTAL_REQUESTCOUNT("total_requestcount"),
        TOTAL_ERRORCOUNT("total_errorcount"),
        TOTAL_BYTESINCOUNT("total_bytesincount"),
        TOTAL_BYTESOUTCOUNT("total_bytesoutcount"),
        ERRORCOUNT_PERCENTAGE("errorcount_percentage"),
        SUCCESSCOUNT_PERCENTAGE("successcount_percentage"),
        AVERAGE_APDEX("avg_apdex");

        private final String name;

        APM_LOOKOUT_VIEW_SCRIPT_VARIABLES(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public String getOperatorName() {
            return name + "_operator";
        }
    }

    /** A thread-safe java.text.Format of a Date (or epoch ms Number) by a pattern, in UTC. */
    private static final class UtcDateFormat extends Format {
        private static final long serialVersionUID = 1L;
        private final transient DateTimeFormatter formatter;

        UtcDateFormat(String pattern) {
            this.formatter = DateTimeFormatter.ofPattern(pattern).withZone(ZoneOffset.UTC);
        }

        @Override
        public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
            long millis;
            if (obj instanceof Date) {
                millis = ((Date) obj).getTime();
            } else if (obj instanceof Number) {
                millis = ((Number) obj).longValue();
            } else {
                throw new IllegalArgumentException("Cannot format " + obj + " as a date");
            }
            return toAppendTo.append(formatter.format(Instant.ofEpochMilli(millis)));
        }

        /** The start (UTC) of the day a directory name stands for, as a Date; null (pos unchanged) when it is none. */
        @Override
        public Object parseObject(String source, ParsePosition pos) {
            try {
                ParsePosition at = new ParsePosition(pos.getIndex());
                java.time.LocalDate day = java.time.LocalDate.from(formatter.parse(source, at));
                pos.setIndex(at.getIndex());
                return Date.from(day.atStartOfDay(ZoneOffset.UTC).toInstant());
            } catch (RuntimeException e) {
                pos.setErrorIndex(pos.getIndex());
                return null;
            }
        }
    }
}
