/*
 * Checks EscapeUtil's SQL literal escaping, and the replacement of listed characters, in which
 * digits are never replaced even when listed.
 */
package com.calvodex.apminsight.framework.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class EscapeUtilTest {

    @Test
    void sqlLiteralCharactersAreEscaped() {
        // input: it's "a\b" + newline; each special char gets a backslash
        assertEquals("it\\'s \\\"a\\\\b\\\"\\n", EscapeUtil.escSplCharsAsSQL("it's \"a\\b\"\n"));
    }

    @Test
    void listedCharsAreReplacedButDigitsKept() {
        // An empty replacement removes the backslash.
        assertEquals("a=C:dir", EscapeUtil.replaceCharExcludeNumbersFromCheck("a=C:\\dir", new char[]{'\\'}, new String[]{""}));
        // '1' is listed but kept because digits are excluded from the check, while '_' becomes
        // "-".
        assertEquals("x1-y", EscapeUtil.replaceCharExcludeNumbersFromCheck("x1_y", new char[]{'1', '_'}, new String[]{"one", "-"}));
    }
}
