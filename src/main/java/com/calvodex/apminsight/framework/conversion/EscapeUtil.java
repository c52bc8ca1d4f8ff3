package com.calvodex.apminsight.framework.conversion;

public final class EscapeUtil {

    private EscapeUtil() {
    }

    /**
     * Makes a value safe to stand inside a quoted SQL string literal: a backslash and the
     * quote characters are escaped with a backslash, NUL, newline, carriage return and Ctrl-Z
     * written as their escape sequences (the MariaDB string literal rules).
     */
    public static String escSplCharsAsSQL(String value) {
        if (value == null) {
            return null;
        }
        // Each escaped character adds one char; the 16 spare slots absorb a few of them before the
        // builder has to grow.
        StringBuilder builder = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // The LIKE wildcards % and _ are not escaped, so inside a LIKE literal they still act
            // as patterns.
            switch (c) {
                case '\\':
                    builder.append("\\\\");
                    break;
                case '\'':
                    builder.append("\\'");
                    break;
                case '"':
                    builder.append("\\\"");
                    break;
                case '\0':
                    builder.append("\\0");
                    break;
                case '\n':
                    builder.append("\\n");
                    break;
                case '\r':
                    builder.append("\\r");
                    break;
                case '\u001A':
                    builder.append("\\Z");
                    break;
                default:
                    builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Replaces every occurrence of chars[i] by replacements[i]. Digits are left out of the
     * check: a digit in chars is never replaced, so the numbers in the text stay as they are.
     * A char without a replacement (replacements shorter than chars) is removed.
     */
    public static String replaceCharExcludeNumbersFromCheck(String value, char[] chars, String[] replacements) {
        if (value == null || chars == null || chars.length == 0) {
            return value;
        }
        StringBuilder builder = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            int found = -1;
            // Character.isDigit also covers non-ASCII digits, so those are never replaced either.
            // Example: "a1-b" with chars {'-','1'} and replacements {"_"} gives "a1_b".
            if (!Character.isDigit(c)) {
                // When a char appears twice in chars, its first index picks the replacement.
                for (int j = 0; j < chars.length; j++) {
                    if (chars[j] == c) {
                        found = j;
                        break;
                    }
                }
            }
            if (found < 0) {
                builder.append(c);
            } else if (replacements != null && found < replacements.length && replacements[found] != null) {
                builder.append(replacements[found]);
            }
        }
        return builder.toString();
    }
}
