/*
 * Stand-in for the licence server: the outside service that maps an agent's license.key to the
 * account it belongs to, hands out the account's API key and judges the account's licence
 * (instances, hosts, features). No licence server is reachable from this program, so this
 * stand-in finds no account for any key, issues no API key, and its handler refuses every check.
 * Nothing passes it: there is no key, setting or date that changes an answer.
 */
package com.calvodex.license;

public final class LicenseServerClient {

    private static final LicenseHandler HANDLER = new LicenseHandler();

    private LicenseServerClient() {
    }

    /** The account id that owns the licence key: none is known. */
    public static String findAccountForLicenseKey(String licenseKey) {
        return null;
    }

    /** The API (licence) key issued to an account: none is issued. */
    public static String findApiKeyForAccount(String accountId) {
        return null;
    }

    /** The licence judgement of the installation's account: always refusing. */
    public static LicenseHandler getLicenseHandler() {
        return HANDLER;
    }
}
