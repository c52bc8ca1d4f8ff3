/*
 * Checks that each ResponseCode number parses back to the same constant, which fails if two
 * constants share a number, and that -5 gives null.
 */
package com.calvodex.apminsight.common.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ResponseCodeTest {

    @Test
    void codesAreUniqueAndParsedBack() {
        for (ResponseCode code : ResponseCode.values()) {
            assertEquals(code, ResponseCode.valueof(code.getResponseCode()));
        }
        assertNull(ResponseCode.valueof(-5));
    }
}
