package com.calvodex.apminsight.server.dao;

/**
 * Kinds of transactions an agent reports: web (HTTP) and background (BGT) transactions, and the
 * groups of each kind. The name is the value stored in the TYPE column of the transaction table.
 */
public enum TransactionType {
    HTTP("transaction/http"),
    BGT("transaction/bckgrnd/"),
    /**
     * Groups share the prefix of their kind, so a reported name's prefix alone cannot tell a group
     * from a single transaction.
     */
    HTTP_GROUP("transaction/http"),
    BGT_GROUP("transaction/bckgrnd/");

    private final String txnNamePrefix;

    TransactionType(String txnNamePrefix) {
        this.txnNamePrefix = txnNamePrefix;
    }

    /**
     * The prefix of this type in the names agents report ("transaction/http/orders",
     * "transaction/bckgrnd/job"). Cutting it off gives the stored name: web names keep their leading
     * "/" ("/orders"), background names have none ("job").
     */
    public String getTxnNamePrefix() {
        return txnNamePrefix;
    }
}
