/*
 * Pins the StringUtils conversions used for database columns, JSON and text. It covers number and
 * boolean parsing with their defaults for null or unparsable input, CSV building and splitting for
 * SQL templates, union queries, rounding, data-throughput units and fixed-width splitting.
 */
package com.calvodex.apminsight.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

class StringUtilsTest {

    @Test
    void numbersAreReadFromColumnsJsonAndText() {
        assertEquals(42L, StringUtils.getAsLong(new BigDecimal("42")));
        assertEquals(42L, StringUtils.getAsLong(" 42 "));
        // The fraction is cut off rather than rounded, so 4.9 gives 4.
        assertEquals(4L, StringUtils.getAsLong("4.9"));
        assertEquals(7, StringUtils.getAsInteger(7L));
        assertEquals(2.5, StringUtils.getAsDouble("2.5"));
        assertTrue(StringUtils.getAsBoolean("true"));
        // The number 1 reads as true, just like the text "true".
        assertTrue(StringUtils.getAsBoolean(1));
        assertFalse(StringUtils.getAsBoolean(null));
    }

    @Test
    void absentValuesGiveTheNoIdValueOrTheDefault() {
        // the collector pops ids until it reads a value <= 0; an empty cache list gives null
        assertEquals(-1L, StringUtils.getAsLong(null));
        // Unparsable text gives -1, the same as null.
        assertEquals(-1L, StringUtils.getAsLong("abc"));
        assertEquals(-1, StringUtils.getAsInteger(null));
        assertEquals(0L, StringUtils.getAsLong(null, 0L));
        // The double reader defaults to 0.0 for null, unlike the long reader, which gives -1.
        assertEquals(0.0, StringUtils.getAsDouble(null));
        assertEquals(3.0, StringUtils.getAsDouble("", 3.0));
    }

    @Test
    void csvForSqlTemplates() {
        assertEquals("1,2,3", StringUtils.getAsCSV(Arrays.asList(1L, 2L, 3L), false));
        // With quoting on, each item is wrapped in single quotes and an embedded quote is doubled,
        // so it's becomes 'it''s'.
        assertEquals("'T_1','it''s'", StringUtils.getAsCSV(new Object[]{"T_1", "it's"}, true));
        // The third argument switches the quote character to double quotes.
        assertEquals("\"5\",\"6\"", StringUtils.getAsCSV(Arrays.<Object>asList(5, 6), true, true));
        assertEquals("", StringUtils.getAsCSV(new Long[0], false));
        String csv = StringUtils.getAsCSV(new Long[]{10L, 20L}, false);
        assertArrayEquals(new Long[]{10L, 20L}, StringUtils.getAsLongArrayFromCSV(csv));
        // Items are trimmed, and blank ones are dropped.
        assertArrayEquals(new String[]{"a", "b"}, StringUtils.getAsArrayFromCSV(" a, ,b "));
    }

    @Test
    void unionRoundingUnitsAndSplitting() {
        assertEquals("select 1", StringUtils.getUnionQuery(List.of("select 1")));
        // A single query is returned as it is; several queries are each put in parentheses,
        // trimmed and joined with UNION ALL.
        assertEquals("(select 1) UNION ALL (select 2)", StringUtils.getUnionQuery(List.of("select 1", "select 2 ")));
        // Rounds to two decimals, so 2.345 gives 2.35.
        assertEquals(2.35, StringUtils.roundOff(2.345));
        // Returns [divisor, unit]; 3 MB of bytes picks 1048576 and "MB", and null falls back to
        // 1.0 and "Bytes".
        assertEquals(List.of(1024.0 * 1024.0, "MB"), StringUtils.getDataThroughputUnits(3.0 * 1024 * 1024));
        assertEquals(List.of(1.0, "Bytes"), StringUtils.getDataThroughputUnits(null));
        // Chunks of 3 characters, the last one shorter.
        assertEquals(List.of("abc", "de"), StringUtils.splitContainsValue("abcde", 3));
        assertTrue(StringUtils.isEmptyString("  "));
    }
}
