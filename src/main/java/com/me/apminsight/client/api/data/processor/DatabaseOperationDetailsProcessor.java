/*
 * Holds the regex tables shared by span processing and turns a span's SQL text into operation
 * records. The constructor fills three static maps: statement patterns keyed by kind, literal
 * patterns that MethodInfoProcessor uses to parametrize queries, and IP patterns that
 * ComponentsProcessor uses to classify hosts. processDatabaseDetails splits "qs" on ';', and
 * checkMatches then appends at most one record per statement to the span's "databaseoperations"
 * array.
 */
package com.me.apminsight.client.api.data.processor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DatabaseOperationDetailsProcessor {

    /**
     * These statics are filled only by the constructor, and each new instance puts the same keys
     * and values again.
     */
    public static Map dbOperationPattern = new HashMap();
    public static Map sqlParametrizeRegexes = new HashMap();
    public static Map internetProtocolRegexes = new HashMap();

    public DatabaseOperationDetailsProcessor() {
        // Each statement pattern anchors at the start, allows an optional leading SET clause and
        // whitespace, matches keywords case-insensitively and captures the object name with an
        // optional backquote, quote or bracket. checkMatches relies on each pattern's exact group
        // numbering.
        dbOperationPattern.put("select",
                "^(?i)(set.*)?(\\s)*(select).*(\\s)+(from)(\\s)+(\\x60)?(['\"\\[]?[A-Za-z0-9_?]+['\"\\]]?(?:\\.\\[\\w+\\])?)(\\x60)?.*\n?");
        dbOperationPattern.put("insert-delete",
                "^(?i)(set.*)?(\\s)*(insert|delete)(\\s)+(from|into)(\\s)+(\\x60)?(['\"\\[]?[A-Za-z0-9_?]+['\"\\]]?(?:\\.\\[\\w+\\])?)(\\x60)?.*");

        dbOperationPattern.put("update",
                "^(?i)(set.*)?(\\s)*(update)(\\s)+(\\x60)?(['\"\\[]?[A-Za-z0-9_?]+['\"\\]]?(?:\\.\\[\\w+\\])?)(\\x60)?.*");
        dbOperationPattern.put("create-drop",
                "^(?i)(set.*)?(\\s)*(create|drop)(\\s)+(procedure|database|table|keyspace)(\\s)+((IF NOT EXISTS|IF EXISTS)(\\s)+)?(\\x60)?(['\"\\[]?\\w+['\"\\]]?(?:\\.\\[\\w+\\])?)(\\x60)?.*");
        dbOperationPattern.put("alter",
                "^(?i)(set.*)?(\\s)*(alter)+(\\s)+(table)(\\s)+(\\x60)?(['\"\\[]?\\w+['\"\\]]?(?:\\.\\[\\w+\\])?)(\\x60)?.*");

        dbOperationPattern.put("call-execute",
                "^(?i)(set.*)?(\\s)*(call|execute)(\\s)+(\\x60)?(['\"\\[]?\\w+['\"\\]]?(?:\\.\\[\\w+\\])?)(\\x60)?.*");

        // Fallback for non-SQL text of the form "left - right", with a space on each side of the
        // dash.
        dbOperationPattern.put("generic", "^(.*)\\s-\\s(.*)$");

        // Integer runs and single-quoted text are what get replaced; the lazy .*? ends each quoted
        // match at the next quote.
        sqlParametrizeRegexes.put("parametrize-integer", "(\\d+)");
        sqlParametrizeRegexes.put("parametrize-withinquote", "'(.*?)'");

        internetProtocolRegexes.put("ipv4", "(([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])\\.){3}([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])");
        internetProtocolRegexes.put("ipv6", "((([0-9a-fA-F]){1,4})\\:){7}([0-9a-fA-F]){1,4}");
    }

    public static void processDatabaseDetails(JSONObject currentMethodObj, JSONObject method_info) {
        // A null or empty "qs" adds nothing.
        if (currentMethodObj.get("qs") != null && !(currentMethodObj.get("qs").equals(""))) {
            String[] queries = ((String) currentMethodObj.get("qs")).split(";");
            for (String eachQuery : queries) {
                checkMatches(eachQuery, currentMethodObj);
            }
        }
    }

    /**
     * Patterns are tried in the HashMap's iteration order, not insertion order, and checking stops
     * at the first one that matches; a statement no pattern matches adds nothing.
     */
    private static void checkMatches(String eachQuery, JSONObject currentMethodObj) {
        JSONObject DatabaseOperation = new JSONObject();
        Iterator hmIterator = dbOperationPattern.entrySet().iterator();
        ArrayList<String> eachMatch = new ArrayList<>();
        boolean isPatternMatched = Boolean.FALSE;
        while (hmIterator.hasNext()) {
            Map.Entry mapElement = (Map.Entry) hmIterator.next();
            Pattern p = Pattern.compile((String) mapElement.getValue());
            Matcher m = p.matcher(eachQuery);
            while (m.find()) {
                for (int i = 1; i <= m.groupCount(); i++) {
                    eachMatch.add(m.group(i));
                }
                isPatternMatched = Boolean.TRUE;
            }
            // eachMatch holds the matched pattern's groups in order, so get(n) is group n+1.
            // "dbName" gets the keyword as written and "dbTable" the object name. Example: "select
            // * from users" gives "select" and "users", and "DROP TABLE IF EXISTS logs" gives
            // "DROP" and "logs", because get(10) skips the optional IF EXISTS groups.
            if (isPatternMatched && eachMatch.size() > 0) {
                DatabaseOperation = new JSONObject();
                switch ((String) mapElement.getKey()) {
                    case "select":
                        DatabaseOperation.put("dbName", eachMatch.get(2));
                        DatabaseOperation.put("dbTable", eachMatch.get(7));
                        break;
                    case "insert-delete":
                        DatabaseOperation.put("dbName", eachMatch.get(2));
                        DatabaseOperation.put("dbTable", eachMatch.get(7));
                        break;
                    case "update":
                        DatabaseOperation.put("dbName", eachMatch.get(2));
                        DatabaseOperation.put("dbTable", eachMatch.get(5));
                        break;
                    case "create-drop":
                        DatabaseOperation.put("dbName", eachMatch.get(2));
                        DatabaseOperation.put("dbTable", eachMatch.get(10));
                        break;
                    case "alter":
                        DatabaseOperation.put("dbName", eachMatch.get(2));
                        DatabaseOperation.put("dbTable", eachMatch.get(7));
                        break;
                    case "call-execute":
                        DatabaseOperation.put("dbName", eachMatch.get(2));
                        DatabaseOperation.put("dbTable", eachMatch.get(5));
                        break;
                    case "generic":
                        // Example: "orders - find" gives dbName "orders" and dbTable "find".
                        DatabaseOperation.put("dbName", eachMatch.get(0));
                        DatabaseOperation.put("dbTable", eachMatch.get(1));
                        break;
                }
                if (DatabaseOperation.get("dbName") != null && DatabaseOperation.get("dbTable") != null) {
                    // The first record creates the array and later ones append to it, so a
                    // multi-statement "qs" yields records in statement order.
                    if (!currentMethodObj.containsKey("databaseoperations")) {
                        JSONArray operations = new JSONArray();
                        operations.add(DatabaseOperation);
                        currentMethodObj.put("databaseoperations", operations);
                    } else {
                        JSONArray operations = (JSONArray) currentMethodObj.get("databaseoperations");
                        operations.add(DatabaseOperation);
                        currentMethodObj.put("databaseoperations", operations);
                    }
                }
                // This break ends the pattern loop after the first match, even if the record was
                // skipped for a null value.
                break;
            }

        }
    }
}
