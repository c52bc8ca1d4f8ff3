package com.calvodex.apminsight.server.dataprocessor;

import org.json.simple.JSONArray;

/**
 * Helpers for the spans of the agents' trace uploads.
 */
public class APMTraceSpanProcessor {

    private APMTraceSpanProcessor() {
    }

    /**
     * Turns a span's method stack ("mst"), a list of frames [class, method, file, line] innermost
     * first, into Java stack trace text, one "at class.method(file:line)" line per frame ending in
     * "\n". A frame without class name gives "at method(file:line)", one without line number
     * "(file)", one without file "(Unknown Source)". No frames give "" (the literal, which callers
     * compare against).
     */
    public static String makeStackTraceFromData(JSONArray stackData) {
        if (stackData == null || stackData.isEmpty()) {
            return "";
        }
        StringBuilder trace = new StringBuilder();
        for (Object entry : stackData) {
            // Entries that are not arrays are skipped, so a stack of only such entries gives "".
            if (!(entry instanceof JSONArray)) {
                continue;
            }
            JSONArray frame = (JSONArray) entry;
            String className = part(frame, 0);
            String methodName = part(frame, 1);
            String fileName = part(frame, 2);
            // The line number is written only when it is a non-negative Number. A line given as
            // text, or a negative one, gives "(file)" with no number.
            Object line = frame.size() > 3 ? frame.get(3) : null;
            trace.append("at ");
            if (className != null) {
                trace.append(className).append('.');
            }
            // A frame with no method name still gives a line, with "<unknown>" in its place.
            trace.append(methodName != null ? methodName : "<unknown>");
            trace.append('(');
            if (fileName == null) {
                trace.append("Unknown Source");
            } else {
                trace.append(fileName);
                if (line instanceof Number && ((Number) line).longValue() >= 0) {
                    trace.append(':').append(((Number) line).longValue());
                }
            }
            trace.append(")\n");
        }
        // Empty when every entry was skipped, so callers get the same "" as for no frames.
        return trace.length() == 0 ? "" : trace.toString();
    }

    private static String part(JSONArray frame, int index) {
        Object value = frame.size() > index ? frame.get(index) : null;
        if (value == null) {
            return null;
        }
        // Values are trimmed and a blank one counts as missing. A blank class name therefore drops
        // the "class." prefix rather than giving ".method".
        String text = String.valueOf(value).trim();
        return text.isEmpty() ? null : text;
    }
}
