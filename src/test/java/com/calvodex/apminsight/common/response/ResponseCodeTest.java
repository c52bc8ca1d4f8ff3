package com.calvodex.apminsight.common.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.Test;

class ResponseCodeTest {

    @Test
    void codesAreUniqueAndParsedBack() {
        for (ResponseCode code : ResponseCode.values()) {
            assertEquals(code, ResponseCode.valueof(code.getResponseCode()));
        }
        assertNull(ResponseCode.valueof(-5));
    }

    @Test
    void codePutIntoAnAnswerIsWrittenAsItsNumber() {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("response-code", ResponseCode.INVALID_AGENT);
        assertEquals("{\"response-code\":" + ResponseCode.INVALID_AGENT.getResponseCode() + "}", JSONValue.toJSONString(data));
    }
}
