package com.me.apminsight.client.api;

import com.calvodex.apminsight.server.APMInsightConstants;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryFilterHelper {

    public static Map<String, List<String>> extractFieldValues(String query, List<String> fields) {
        Map<String, List<String>> result = new LinkedHashMap<>();
        if (fields == null) return result;
        for (String f : fields) {
            if (f != null) result.put(f.toLowerCase(Locale.ROOT), new ArrayList<String>());
        }
        // A null or blank query still returns every requested field, lowercased, mapped to an
        // empty list.
        if (query == null || query.trim().isEmpty()) return result;
        // build alternation of quoted field names
        StringBuilder alt = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i) == null) continue;
            if (alt.length() > 0) alt.append('|');
            alt.append(Pattern.quote(fields.get(i)));
        }
        String fieldPat = alt.toString();
        // pattern for field = "value" or 'value'
        Pattern equalsPattern = Pattern.compile("(?<!\\w)(" + fieldPat + ")\\s*=\\s*(?:\"([^\"]+)\"|'([^']+)')", Pattern.CASE_INSENSITIVE);
        // pattern for field in (...)
        Pattern inPattern = Pattern.compile("(?<!\\w)(" + fieldPat + ")\\s*in\\s*\\(([^)]+)\\)", Pattern.CASE_INSENSITIVE);
        // extract equals assignments
        Matcher m1 = equalsPattern.matcher(query);
        while (m1.find()) {
            String key = m1.group(1).toLowerCase(Locale.ROOT);
            // Exactly one of the two quote groups matched, so a double-quoted value is taken from
            // group 2 and a single-quoted one from group 3.
            String value = (m1.group(2) != null) ? m1.group(2).trim() : m1.group(3).trim();
            List<String> list = result.get(key);
            // Keys in the map are lowercased, so a field written in any case in the query still
            // finds its list; a null list means the match is not a requested field.
            if (list != null) {
                list.add(value);
            }
        }
        // extract in (...) groups and split values
        Matcher m2 = inPattern.matcher(query);
        while (m2.find()) {
            String key = m2.group(1).toLowerCase(Locale.ROOT);
            String valuesBlock = m2.group(2);
            List<String> list = result.get(key);
            if (list == null) continue;
            // collect each double- or single-quoted value
            Pattern valTok = Pattern.compile("\"([^\"]+)\"|'([^']+)'");
            Matcher vm = valTok.matcher(valuesBlock);
            while (vm.find()) {
                list.add(vm.group(1) != null ? vm.group(1).trim() : vm.group(2).trim());
            }
        }
        return result;
    }

    public static NumericResult extractNumericFilters(String query, Collection<String> fields) {
        return new NumericResult(extractFieldFirstOperatorValue(query, fields));
    }

    static Map<String,String[]> extractFieldFirstOperatorValue(String query, Collection<String> fields){
        Map<String, String[]> result = new LinkedHashMap<>();
        if (query == null || fields == null) return result;

        // mapping from operator symbol found in query to its canonical name
        Map<String,String> opMap = new HashMap<>();
        opMap.put(APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN_OR_EQUALS.getSymbol(), APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN_OR_EQUALS.getName());
        opMap.put(APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN.getSymbol(), APMInsightConstants.OPERATORS_MAPPING.GREATER_THAN.getName());
        opMap.put(APMInsightConstants.OPERATORS_MAPPING.LESS_THAN_OR_EQUALS.getSymbol(), APMInsightConstants.OPERATORS_MAPPING.LESS_THAN_OR_EQUALS.getName());
        opMap.put(APMInsightConstants.OPERATORS_MAPPING.LESS_THAN.getSymbol(), APMInsightConstants.OPERATORS_MAPPING.LESS_THAN.getName());
        opMap.put(APMInsightConstants.OPERATORS_MAPPING.EQUALS.getSymbol(), APMInsightConstants.OPERATORS_MAPPING.EQUALS.getName());

        // operator alternation and value alternation
        String ops = ">=|<=|!=|=|>|<|CONTAINS|NOTCONTAINS|LIKE|STARTSWITH|IN|NOTIN";
        // Group order sets the value priority: double-quoted, single-quoted, numeric, then any
        // token without spaces or parentheses. Quoted values here may be empty.
        String valPattern = "\"([^\"]*)\"|'([^']*)'|([0-9]+(?:\\.[0-9]+)?)|([^\\s()]+)";

        for (String field : fields){
            // Every requested field gets a key, even a null or blank one, so callers can tell
            // "asked but absent" (null) from "never asked" (no key).
            result.put(field, null); // default null if nothing found
            if (field == null || field.trim().isEmpty()) continue;
            // regex: boundary field operator value  (quoted, single-quoted, numeric, or token)
            String regex = "\\b" + Pattern.quote(field) + "\\b\\s*(" + ops + ")\\s*(?:" + valPattern + ")";
            Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(query);
            if (m.find()){
                // Symbols in opMap map to their canonical names; word operators such as CONTAINS
                // fall back to their lowercased text.
                String op = opMap.getOrDefault(m.group(1), m.group(1).toLowerCase(Locale.ROOT));
                String value = (m.group(2) != null) ? m.group(2)
                        : (m.group(3) != null) ? m.group(3)
                        : (m.group(4) != null) ? m.group(4)
                        : m.group(5);
                if (op != null && value != null){
                    result.put(field, new String[]{op, value});
                }
            }
        }
        return result;
    }

    public static String normalizeQuery(String input) {
        // Null and empty input are returned unchanged.
        if (input == null || input.isEmpty()) return input;
        StringBuilder out = new StringBuilder(input.length());
        boolean inDouble = false, inSingle = false;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            // A backslash and the character after it are copied as they are, so an escaped quote
            // does not toggle quoting state.
            if (c == '\\') { // escape next char (keep as-is)
                out.append(c);
                if (i + 1 < input.length()) {
                    out.append(input.charAt(++i));
                }
                continue;
            }
            // A double quote inside single quotes is literal, and the reverse; only text outside
            // both quote kinds is lowercased. For example, LogType="Web" becomes logtype="Web".
            if (!inSingle && c == '"') { // double-quote toggles
                inDouble = !inDouble;
                out.append(c);
                continue;
            }
            if (!inDouble && c == '\'') { // single-quote toggles
                inSingle = !inSingle;
                out.append(c);
                continue;
            }
            // when not inside quotes, convert uppercase to lowercase
            out.append((!inDouble && !inSingle) ? Character.toLowerCase(c) : c);
        }
        return out.toString();
    }

    /**
     * Ids are emitted as quoted strings, for example ids 4 and 7 give idField in ("4","7"). The
     * whole query, extraFilters included, goes through normalizeQuery.
     */
    public static String buildEntityQuery(String entityType,String logType,String idField,List<Long> resourceIds,String extraFilters){
        StringBuilder query = new StringBuilder();
        query.append("logtype=\"").append(logType).append("\"").append(" and ").append("entitytype=\"").append(entityType).append("\"");
        if (resourceIds != null && !resourceIds.isEmpty()) {
            query.append(" and ").append(idField).append(" in (");
            for (int i = 0; i < resourceIds.size(); i++) {
                if (i > 0) query.append(',');
                query.append('"').append(resourceIds.get(i)).append('"');
            }
            query.append(')');
        }
        if (extraFilters != null && !extraFilters.trim().isEmpty()) {
            query.append(" and ").append(extraFilters);
        }
        return normalizeQuery(query.toString());
    }

    /* ------------------ Helpers: case converters ------------------ */

    private static String toCamelCaseIfNeeded(String s) {
        if (s == null) return "";
        if (s.contains("_")) {
            // Empty parts from doubled or trailing underscores are skipped, for example "a__b_"
            // gives "aB".
            String[] parts = s.split("_");
            StringBuilder sb = new StringBuilder();
            sb.append(parts[0]);
            for (int i = 1; i < parts.length; i++) {
                if (parts[i].isEmpty()) continue;
                sb.append(Character.toUpperCase(parts[i].charAt(0)));
                if (parts[i].length() > 1) sb.append(parts[i].substring(1));
            }
            return sb.toString();
        }
        return s;
    }

    private static String toSnakeCaseIfNeeded(String s) {
        if (s == null) return "";
        if (s.contains("_")) return s;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isUpperCase(c)) {
                // No underscore goes before a leading capital, for example "ResponseTime" gives
                // "response_time".
                if (i > 0) sb.append('_');
                sb.append(Character.toLowerCase(c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String cleanTag(String input) {
        input = input.trim();

        //find position of the first colon
        int firstColon = input.indexOf(':');
        if (firstColon == -1) return input;

        // split into key and remaining part
        String key = input.substring(0, firstColon).trim();
        // Everything after a second colon is dropped, but the second colon itself is kept, for
        // example "k: v :x" gives "k:v :".
        String remaining = input.substring(firstColon + 1).trim();

        //find the next colon (if exists)
        int secondColon = remaining.indexOf(':');
        if (secondColon == -1) {
            return key + ":" + remaining;
        }

        // take only the value up to and including the second colon
        String value = remaining.substring(0, secondColon + 1).trim();

        // return key:value
        return key + ":" + value;
    }


    /* ------------------ stripFieldsFromQuery implementation ------------------ */

    /**
     * Build a regex alternation string matching any of the fields in fieldsToStrip.
     * Includes exact, camelCase, and snake_case variants.
     */
    private static String buildFieldPattern(List<String> fields) {
        // collect unique variants to avoid duplication
        LinkedHashSet<String> set = new LinkedHashSet<>();

        for (String f : fields) {
            if (f == null || f.isEmpty()) continue;
            // exact
            set.add(Pattern.quote(f));
            // camelCase if input contains underscores
            String camel = toCamelCaseIfNeeded(f);
            // Adding to a LinkedHashSet drops repeats, since the variants often equal the original
            // name.
            set.add(Pattern.quote(camel));
            // snake_case if input has no underscores
            String snakeFromCamel = toSnakeCaseIfNeeded(f);
            set.add(Pattern.quote(snakeFromCamel));
        }

        // build alternation string
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String s : set) {
            if (!first) sb.append("|");
            sb.append(s);
            first = false;
        }
        return sb.toString();
    }

    /**
     * Remove and/or-separated segments whose left-hand field is one of fieldsToStrip (or its camelCase /
     * snake_case variant) combined with one of the supported operators, including IN and NOTIN.
     *
     * Returns the remaining segments joined by their original connectors, with whitespace collapsed.
     */
    public static String stripFieldsFromQuery(String query, List<String> fieldsToStrip) {
        if (query == null) return "";

        // Split query into segments by logical connectors (and/or) while capturing them
        Pattern connectorPat = Pattern.compile("\"[^\"]*\"|'[^']*'|(?i)\\b(and|or)\\b");
        Matcher connMatcher = connectorPat.matcher(query);

        List<String> segments = new ArrayList<>();
        // connectors.get(i) sits between segments i and i+1, so there is always one fewer
        // connector than segments.
        List<String> connectors = new ArrayList<>(); // connectors between segment i and i+1
        int last = 0;
        while (connMatcher.find()) {
            if (connMatcher.group(1) == null) continue; // quoted text, not a connector
            String seg = query.substring(last, connMatcher.start()).trim();
            segments.add(seg);
            connectors.add(connMatcher.group(1).toLowerCase(Locale.ROOT));
            last = connMatcher.end();
        }
        String lastSeg = query.substring(last).trim();
        segments.add(lastSeg);


        String fieldPattern = buildFieldPattern(fieldsToStrip);


        Pattern inNotInPattern = Pattern.compile(
                "^\\s*(?i:" + fieldPattern + ")" +          // field name (case-insensitive)
                        "\\s*(?i:(in|notin))" +                    // 'in' or 'notin'
                        "\\s*\\((.*)\\)\\s*$",                     // parentheses content to end
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL
        );


        // matches field OP value (value = quoted, single-quoted, or token)
        String otherOps = ">=|<=|!=|=|>|<|CONTAINS|NOTCONTAINS|LIKE|STARTSWITH";
        Pattern otherPattern = Pattern.compile(
                "^\\s*(?i:" + fieldPattern + ")" +          // field
                        "\\s*(?i:(" + otherOps + "))" +           // operator (case-insensitive)
                        "\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s()]+))\\s*$",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL
        );

        // decide which segments to keep (field segments are dropped)
        List<Integer> keptIdx = new ArrayList<>();
        for (int i = 0; i < segments.size(); i++) {
            String seg = segments.get(i);
            // Empty segments, as from a leading or trailing connector, are dropped.
            if (seg == null || seg.isEmpty()) continue;

            boolean isFieldSegment = false;

            Matcher m1 = inNotInPattern.matcher(seg);
            if (m1.matches()) {
                isFieldSegment = true;
            } else {
                Matcher m2 = otherPattern.matcher(seg);
                if (m2.matches()) {
                    isFieldSegment = true;
                }
            }

            if (!isFieldSegment) keptIdx.add(i);
        }

        // rebuild string from kept segments with left-to-right fallback for connectors
        if (keptIdx.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < keptIdx.size(); k++) {
            int idx = keptIdx.get(k);
            String seg = segments.get(idx).trim();
            if (seg.isEmpty()) continue;

            if (sb.length() == 0) {
                sb.append(seg);
            } else {
                // connector preceding segment idx (if missing, default to "and")
                int connectorIndex = idx - 1;
                String connector = "and";
                if (connectorIndex >= 0 && connectorIndex < connectors.size()) {
                    connector = connectors.get(connectorIndex);
                }
                sb.append(' ').append(connector).append(' ').append(seg);
            }
        }

        // final compact: collapse multiple whitespaces and trim
        String result = sb.toString().trim().replaceAll("\\s+", " ");

        return result;
    }
}
