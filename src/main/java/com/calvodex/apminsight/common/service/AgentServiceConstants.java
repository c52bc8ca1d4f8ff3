package com.calvodex.apminsight.common.service;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Constants of the service the collector gives the agents (implemented by the collector servlets).
 */
public interface AgentServiceConstants {

    /**
     * The process monitoring rules an auto-profiler gets when its account has no profile of its
     * own: one rule per runtime that an agent can instrument, matching the processes by the name
     * of their executable. {@link #getRuleAsJSON()} gives a rule in the form the agents read:
     * <pre>
     * {"rule_name": "...", "description": "...", "enable_monitoring": true, "enable_ebpf": false,
     *  "custom_app_name": "", "monitoring_conditions": [{"field": "process_name", "operator": "equals", "value": "java"}]}
     * </pre>
     */
    enum DEFAULT_PROCESS_MONITORING_CONDITIONS {
        /**
         * The third value is the exact executable name written into the rule's "equals" condition.
         * The first two values are sent as display text.
         */
        JAVA("Java processes", "Monitors the processes run by a Java virtual machine", "java"),
        DOTNET_CORE(".NET Core processes", "Monitors the processes run by the .NET runtime host", "dotnet"),
        NODEJS("Node.js processes", "Monitors the processes run by Node.js", "node"),
        PYTHON("Python processes", "Monitors the processes run by a Python interpreter", "python");

        private final String ruleName;
        private final String description;
        private final String processName;

        DEFAULT_PROCESS_MONITORING_CONDITIONS(String ruleName, String description, String processName) {
            this.ruleName = ruleName;
            this.description = description;
            this.processName = processName;
        }

        /**
         * Fresh objects are built on every call, so a caller can change the returned rule without
         * affecting later calls.
         */
        public JSONObject getRuleAsJSON() {
            JSONObject condition = new JSONObject();
            condition.put("field", "process_name");
            condition.put("operator", "equals");
            condition.put("value", processName);
            JSONArray conditions = new JSONArray();
            conditions.add(condition);

            JSONObject rule = new JSONObject();
            rule.put("rule_name", ruleName);
            rule.put("description", description);
            // These are written as JSON true and false, not as strings.
            rule.put("enable_monitoring", Boolean.TRUE);
            rule.put("enable_ebpf", Boolean.FALSE);
            rule.put("custom_app_name", "");
            rule.put("monitoring_conditions", conditions);
            return rule;
        }
    }
}
