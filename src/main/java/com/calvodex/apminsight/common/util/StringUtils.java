package com.calvodex.apminsight.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Conversions of the loosely typed values that reach the code (database columns, JSON values,
 * request parameters, cache values) and the CSV / SQL text the query templates are filled with.
 *
 * Absent or unreadable values: a long or integer reads as -1 (the program's "no id" value, compared
 * against by the callers), a double as 0.0, a boolean as false, unless the caller gives a default.
 */
public final class StringUtils {

    /** Units of {@link #getDataThroughputUnits(Double)}, each 1024 times the one before. */
    private static final String[] DATA_UNITS = {"Bytes", "KB", "MB", "GB", "TB"};

    private StringUtils() {
    }

    /** True for null, the empty string and a string of blanks only. */
    public static boolean isEmptyString(String value) {
        // String.trim removes only characters up to a space (code 32 and below), so other Unicode
        // blanks count as content.
        return value == null || value.trim().isEmpty();
    }

    /**
     * A null array counts as all nulls, and so does an empty one.
     */
    public static boolean areAllNulls(Object[] values) {
        if (values == null) {
            return true;
        }
        for (Object value : values) {
            if (value != null) {
                return false;
            }
        }
        return true;
    }

    public static boolean getAsBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            // Any non-zero number is true, including 0.5 and NaN, since NaN != 0.
            return ((Number) value).doubleValue() != 0;
        }
        String str = value.toString().trim();
        // Only these three spellings are true. For example, "1.0", "on" or "y" give false.
        return "true".equalsIgnoreCase(str) || "1".equals(str) || "yes".equalsIgnoreCase(str);
    }

    public static Long getAsLong(Object value) {
        return getAsLong(value, -1L);
    }

    public static Long getAsLong(Object value, Long defaultValue) {
        Number number = toNumber(value);
        // Fractions are cut toward zero: "4.9" gives 4 and -4.9 gives -4.
        return number == null ? defaultValue : Long.valueOf(number.longValue());
    }

    public static Integer getAsInteger(Object value) {
        Number number = toNumber(value);
        // Narrowing a Long wraps around. 4294967297 (2^32 + 1) reads as 1.
        return number == null ? Integer.valueOf(-1) : Integer.valueOf(number.intValue());
    }

    public static Double getAsDouble(Object value) {
        return getAsDouble(value, 0.0);
    }

    public static Double getAsDouble(Object value, Double defaultValue) {
        Number number = toNumber(value);
        return number == null ? defaultValue : Double.valueOf(number.doubleValue());
    }

    public static Float getAsFloat(Object value) {
        Number number = toNumber(value);
        // There is no overload with a default here, so absent or unreadable input gives 0.0F.
        return number == null ? 0.0F : number.floatValue();
    }

    /**
     * Reads a number out of a Number, a numeric string ("42", " 4.5 ", "1e3") or a Boolean;
     * null for anything else.
     */
    private static Number toNumber(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            // Booleans count as 1 and 0, so getAsLong(true) gives 1.
            return ((Boolean) value) ? 1 : 0;
        }
        String str = value.toString().trim();
        if (str.isEmpty()) {
            return null;
        }
        try {
            // Long is tried first to keep large integers exact. "9007199254740993" would become
            // ...992 through a double.
            return Long.valueOf(str);
        } catch (NumberFormatException e) {
            try {
                double d = Double.parseDouble(str);
                // NaN counts as unreadable, so the caller's default applies. "Infinity" is kept.
                return Double.isNaN(d) ? null : d;
            } catch (NumberFormatException e2) {
                return null;
            }
        }
    }

    /** Rounds to two decimal places (half up); null stays null, NaN and infinities are returned as they are. */
    public static Double roundOff(Double value) {
        if (value == null || value.isNaN() || value.isInfinite()) {
            return value;
        }
        // BigDecimal.valueOf works from the double's shortest decimal text, so 2.675 rounds to
        // 2.68, not 2.67.
        return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    /** The values joined by commas; with quote set each is put in single quotes ('' inside). */
    public static String getAsCSV(Collection<?> values, boolean quote) {
        return getAsCSV(values, quote, false);
    }

    public static String getAsCSV(Object[] values, boolean quote) {
        // A null array gives the empty string, and the values use single quotes.
        return values == null ? "" : getAsCSV(Arrays.asList(values), quote, false);
    }

    /**
     * The values joined by commas. With quote set each value is quoted, in double quotes when
     * doubleQuote is set (for the log-store conditions) and in single quotes otherwise; a quote
     * character inside a value is doubled. A null element is written as null, unquoted.
     */
    public static String getAsCSV(Collection<?> values, boolean quote, boolean doubleQuote) {
        // Null and empty collections both give the empty string, never "null".
        if (values == null || values.isEmpty()) {
            return "";
        }
        char q = doubleQuote ? '"' : '\'';
        String qs = String.valueOf(q);
        StringBuilder builder = new StringBuilder();
        for (Object value : values) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            // A null element becomes the bare word null, even when quote is set.
            if (value == null) {
                builder.append("null");
            } else if (quote) {
                // A quote inside the value is doubled, so it's becomes 'it''s'.
                builder.append(q).append(value.toString().replace(qs, qs + qs)).append(q);
            } else {
                builder.append(value);
            }
        }
        return builder.toString();
    }

    /** Splits a comma separated string, each piece trimmed; empty pieces are dropped. */
    public static String[] getAsArrayFromCSV(String csv) {
        if (isEmptyString(csv)) {
            return new String[0];
        }
        List<String> items = new ArrayList<>();
        // Blank pieces are skipped, so "a,,b, " gives [a, b].
        for (String item : csv.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty()) {
                items.add(trimmed);
            }
        }
        return items.toArray(new String[0]);
    }

    /** The comma separated numbers as Longs; a piece that is no number is skipped. */
    public static Long[] getAsLongArrayFromCSV(String csv) {
        List<Long> result = new ArrayList<>();
        for (String item : getAsArrayFromCSV(csv)) {
            Number number = toNumber(item);
            // "1.9" is kept as 1 and "x" is dropped, so the result can be shorter than the number
            // of pieces.
            if (number != null) {
                result.add(number.longValue());
            }
        }
        return result.toArray(new Long[0]);
    }

    public static String[] convertToStringArray(Object[] values) {
        if (values == null) {
            return new String[0];
        }
        String[] result = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            // Null elements stay null rather than becoming "null".
            result[i] = values[i] == null ? null : values[i].toString();
        }
        return result;
    }

    /**
     * The unit to show a byte count in: [divisor (Double), unit name (String)], the largest unit
     * (Bytes, KB, MB, GB, TB; 1024 apart) in which the given maximum is at least 1.
     */
    public static List<Object> getDataThroughputUnits(Double maxValue) {
        double divisor = 1;
        int unit = 0;
        double value = maxValue == null ? 0 : Math.abs(maxValue);
        // The loop stops at TB, so larger values stay in TB. 1536 gives [1024.0, "KB"], 1023 gives
        // [1.0, "Bytes"], and negatives use their absolute value.
        while (unit < DATA_UNITS.length - 1 && value >= divisor * 1024) {
            divisor *= 1024;
            unit++;
        }
        List<Object> result = new ArrayList<>();
        // Callers read this list by position: the divisor at index 0 and the name at index 1.
        result.add(divisor);
        result.add(DATA_UNITS[unit]);
        return result;
    }

    /** The SELECT queries joined into one: each in parentheses, joined by UNION ALL. */
    public static String getUnionQuery(List<String> queries) {
        if (queries == null || queries.isEmpty()) {
            return "";
        }
        if (queries.size() == 1) {
            // A single query is returned as given, without parentheses or trimming.
            return queries.get(0);
        }
        StringBuilder builder = new StringBuilder();
        for (String query : queries) {
            if (builder.length() > 0) {
                builder.append(" UNION ALL ");
            }
            // Parentheses keep each query's own clauses attached to it inside the UNION ALL.
            builder.append('(').append(query.trim()).append(')');
        }
        return builder.toString();
    }

    /**
     * Cuts a search value into pieces of at most maxLength characters, so that a "contains"
     * condition can be written for each piece (a stored field holds no longer runs).
     */
    public static List<String> splitContainsValue(String value, int maxLength) {
        List<String> pieces = new ArrayList<>();
        if (value == null) {
            return pieces;
        }
        // A maxLength of zero or less means no split.
        if (maxLength <= 0 || value.length() <= maxLength) {
            pieces.add(value);
            return pieces;
        }
        // The last piece may be shorter. "abcdefg" with length 3 gives "abc", "def", "g".
        for (int start = 0; start < value.length(); start += maxLength) {
            pieces.add(value.substring(start, Math.min(value.length(), start + maxLength)));
        }
        return pieces;
    }
}
