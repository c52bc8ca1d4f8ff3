package com.me.apminsight.client.api;

/**
 * Names shared by the client API: the keys of the JSON/maps the API methods return, the view types
 * and tokens of a request URI, and the keys of the service map JSON. Helpers implement it to use
 * the names unqualified.
 */
public interface APMInsightAPIConstants {

    /** Keys of the data the API methods return (used through name()). */
    public enum COMMON_DATA_KEYS {
        /**
         * Each key is the constant's name() as written, so renaming a constant changes the key
         * clients read. A leading underscore (_90thpercentile) is part of the key, since a name
         * cannot start with a digit.
         */
        Nthpercentile, Total, _90thpercentile, _95thpercentile, _99thpercentile, actual_host,
        additional_metrics, agent_type, agent_upgrade_status, agents, alert_message, apdex, apdex_data,
        app_config, application_info, availability_health_info, avgrt, component_info, components_breakup,
        count, cpu_usage, cputime, data, db_operation, db_operation_info, db_query_count, details,
        distributed_traces, error_count, error_rate, errors, exception_info, exceptions, ext_components,
        ext_info, failure_message, fatal_count, file_name, groupType, has_background, has_web, headers,
        host_name, hosts, http_args, httpbytesin, httpbytesout, id, info, instance_info, instances_details,
        isAllTracesEnabled, isRootTrackerEnabled, isTxnGroup, is_apdex_available, is_background,
        is_cloud_app, is_data_archiving_enabled, it_automation, k8s_process_discovery_count,
        key_txn_config_id, managed_instance_count, max_rt, maxbytesin, maxbytesout, message, min_rt,
        minbytesin, minbytesout, name, other_traces, process_discovery_count, remote_calls,
        request_attributes, response_time_data, service_update, show_instance_port_number, show_tls_warning,
        show_traces, slowest_components, slowest_components_graph, slowest_traces, sqls, stack_trace, status,
        success_message, tags, total, total_rt, totalbytesin, totalbytesout, trace, trace_data,
        trace_details, traces, transaction_info, transaction_name, uniqueTxnCount, unmanaged_instance_count,
        value;
    }

    /** Keys of the transaction group graphs. */
    public enum GROUP_DATA_KEYS {
        group_response_time, group_throughput, response_throughput;
    }

    /** Keys of the OpenTelemetry service data. */
    public enum OTEL_DATA_KEYS {
        /**
         * avgrt is also in COMMON_DATA_KEYS. Each enum is a separate set of names, so the same key
         * can appear in both.
         */
        svc, avgrt;
    }

    /** Keys of the service map JSON (nodes, links and their metrics). */
    public enum ServiceMapJsonKeys {
        application_id, application_name, component_id, component_type, components, failed_count, fontBold,
        hideNode, host_id, host_name, instance_id, instance_name, instances, mapped_mon_id, request_count,
        response_time, status, throughput, total_response_time, type;
    }

    /**
     * Attributes the lists can be sorted by (the AT token / sort keys). throughput is stored as the
     * total request count column.
     */
    public enum RequestAttributeType {
        throughput;
    }

    /**
     * The views a request URI can name as a plain path word ("/apminsight/app/1/table"); graph is
     * the view when none is named.
     */
    public enum RequestViewType {
        /**
         * The constant names are the words in the URI. Renaming one changes which path word
         * selects that view.
         */
        graph, table, splitup;

        /** The view named by the given word, or null. */
        public static RequestViewType get(String word) {
            // The match is case-insensitive ("TABLE" selects table). A null word matches nothing
            // and gives null.
            for (RequestViewType type : values()) {
                if (type.name().equalsIgnoreCase(word)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * The KEY=value tokens of a request URI. The value of ATTRIBUTE_TH (a threshold, e.g. the
     * response time above which traces are listed) is kept as the custom "ATTRIBUTE_TH".
     */
    public enum RequestURITokens {
        /**
         * The short strings are what a URI carries ("TW=3"). Code refers to the constant names,
         * which are never matched against the URI.
         */
        TIME_WINDOW("TW"),
        START_TIME("ST"),
        END_TIME("ET"),
        SELECTED_DAY("SD"),
        LIST_SIZE("LS"),
        ATTRIBUTE("AT"),
        ATTRIBUTE_TH("TH"),
        VIEW_TYPE("VT"),
        SUB_RESOURCES("SR"),
        SUB_CATEGORY("SC"),
        SUB_CATEGORY_ID("SCI"),
        CHILD_TYPE("CT");

        private final String token;

        RequestURITokens(String token) {
            this.token = token;
        }

        /** The token with the given key (case-insensitive), or null. */
        public static RequestURITokens get(String key) {
            // The whole key must equal the token, so "SC" and "SCI" never match each other. A null
            // key gives null.
            for (RequestURITokens t : values()) {
                if (t.token.equalsIgnoreCase(key)) {
                    return t;
                }
            }
            return null;
        }
    }
}
