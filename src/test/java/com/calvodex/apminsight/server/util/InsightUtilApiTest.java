/*
 * Checks InsightUtilApi's two encodings: environment text encrypted and decrypted again, and
 * instance ids mapped to keys and back.
 */
package com.calvodex.apminsight.server.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class InsightUtilApiTest {

    @Test
    void encryptedValueDecryptsToTheSameText() {
        String environment = "{\"OS\":\"Linux\",\"JavaVersion\":\"17.0.9\",\"host\":\"db-01\"}";
        String stored = InsightUtilApi.getEncryptedValue(1001L, environment);

        assertNotEquals(environment, stored);
        // Encrypting the same text twice gives different results. Decrypting with id 2002 instead
        // of 1001 still returns the original text.
        assertNotEquals(stored, InsightUtilApi.getEncryptedValue(1001L, environment));
        assertEquals(environment, InsightUtilApi.getDecryptedValue(2002L, stored));
        // a value that was stored plain reads as it is
        assertEquals("db-01", InsightUtilApi.getDecryptedValue(2002L, "db-01"));
    }

    @Test
    void mappedKeyGivesBackItsIdAndNothingElseDoes() {
        String key = InsightUtilApi.getMappedKeyForInstanceId(123456L);

        assertEquals(123456L, InsightUtilApi.getInstanceIdFromMappedKey(key));
        // A key the mapping did not make, and null, both give -1.
        assertEquals(-1L, InsightUtilApi.getIdFromMappedKey("0123456789abcdef0123456789abcdef"));
        assertEquals(-1L, InsightUtilApi.getIdFromMappedKey(null));
    }
}
