package com.calvodex.apminsight.server.dao;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.framework.datamgmt.DataTableType;
import com.calvodex.apminsight.framework.mo.APMDataTableType;

import com.calvodex.apminsight.server.db.APMInsightDBUtil;

/**
 * The kinds of resources the server monitors and the client views address. The short name is the
 * token of the resource in a request URI ("/apminsight/ins/5/tr/..."), the name is the value kept
 * in the RESOURCETYPE columns. Types with meta data (transactions, exceptions, components ...)
 * know where it is kept (id -> JSON of the dao object) and which named query searches it by name.
 */
public enum ResourceType {
    /**
     * The arguments are: URI token, search query name, dao class of the meta data, then the metric
     * tables. Tokens must stay distinct, since getByShortName returns the first match.
     */
    APPLICATION("app", "search.application", null, APMDataTableType.INS_APDEX_DATA),
    INSTANCE("ins", "search.instance", null, APMDataTableType.INS_APDEX_DATA),
    TRANSACTION("txn", "search.transaction", TransactionInfo.class, APMDataTableType.WT_APDEX_DATA),
    BG_TRANSACTION("bgtxn", "search.bgtransaction", TransactionInfo.class, APMDataTableType.BGT_TIME_DATA),
    KEY_TRANSACTION("keytxn", "search.keytransaction", KeyTransactionInfo.class, APMDataTableType.WT_APDEX_DATA),
    /**
     * Several types share one search query and dao class and differ only in their tables.
     */
    GROUP_TRANSACTION("txngrp", "search.transaction", TransactionInfo.class, APMDataTableType.WT_GROUP_APDEX_DATA),
    BGT_GROUP_TRANSACTION("bgtxngrp", "search.bgtransaction", TransactionInfo.class, APMDataTableType.BGT_GROUP_TIME_DATA),
    BUSINESS_TRANSACTION("bustxn", "search.transaction", TransactionInfo.class, APMDataTableType.WT_APDEX_DATA),
    ERROR_TRANSACTION("errortxn", "search.transaction", TransactionInfo.class, APMDataTableType.WT_APDEX_DATA),
    TRACE("tr", "search.transaction", TransactionInfo.class, APMDataTableType.TRACE_INFO),
    /**
     * With no tables given, getDataTableTypes returns an empty array for this type.
     */
    DISTRIBUTED_TRACE("dt", "search.transaction", TransactionInfo.class),
    EXCEPTION("exc", "search.exception", ExceptionInfo.class, APMDataTableType.ERRORS_RAW),
    ERROR("err", "search.exception", ExceptionInfo.class, APMDataTableType.ERRORS_RAW),
    /**
     * HTTP has neither a search query nor meta data, so getSearchQuery gives null.
     */
    HTTP("http", null, null, APMDataTableType.ERRORS_RAW),
    COMPONENT("comp", "search.component", ComponentInfo.class, APMDataTableType.COMPONENTDETAILS_DATA),
    DBOPERATION("dbo", "search.dboperation", DBOperationInfo.class, APMDataTableType.DBO_TIME_DATA),
    APPPARAM("param", "search.appparam", AppParameterInfo.class, APMDataTableType.INS_PARAM_DATA),
    APPPARAMVIEW("paramview", "search.appparam", AppParameterInfo.class, APMDataTableType.INS_PARAM_DATA),
    KEYPARAM("keyparam", "search.appparam", AppParameterInfo.class, APMDataTableType.INS_PARAM_DATA),
    SERVERLESS("sls", "search.application", null, APMDataTableType.INS_APDEX_DATA),
    FUNCTION("func", null, null),
    APPLOGIC("applogic", null, null),
    OTEL("ot", "search.application", null);

    private final String shortName;
    private final String searchQuery;
    private final Class<?> metaInfoClass;
    private final DataTableType[] dataTableTypes;

    /**
     * The varargs make an omitted table list an empty array, never null.
     */
    ResourceType(String shortName, String searchQuery, Class<?> metaInfoClass, DataTableType... dataTableTypes) {
        this.shortName = shortName;
        this.searchQuery = searchQuery;
        this.metaInfoClass = metaInfoClass;
        this.dataTableTypes = dataTableTypes;
    }

    /** The metric tables of this type, the main one (raw per-minute metrics of the resource) first; empty when it has none. */
    public DataTableType[] getDataTableTypes() {
        // A copy is returned so that callers cannot reorder the array all users of the constant
        // share.
        return dataTableTypes.clone();
    }

    /** The name kept in the RESOURCETYPE columns and passed to the user-resource filters. */
    public String getName() {
        return name();
    }

    /** The token of this type in a request URI. */
    public String getShortName() {
        return shortName;
    }

    /**
     * Name of the query template that finds the ids of this type whose name matches a pattern:
     * {0} = application id, {1} = the pattern; the first column of the result is the id.
     */
    public String getSearchQuery() {
        return searchQuery;
    }

    /** The type whose URI token is the given short name, or null. */
    public static ResourceType getByShortName(String shortName) {
        for (ResourceType type : values()) {
            // A null short name finds nothing and gives null, because every constant has a
            // non-null token.
            if (type.shortName.equals(shortName)) {
                return type;
            }
        }
        return null;
    }

    /**
     * The meta data of every resource of this type in one application: id (as text) -> JSON of its
     * dao object. Types without meta data give an empty map.
     */
    public Map getMetaInfoMap(Long applicationId) {
        Map map = null;
        try {
            // Types not listed here leave map null and so give an empty map.
            switch (this) {
                case TRANSACTION:
                case ERROR_TRANSACTION:
                case TRACE:
                case DISTRIBUTED_TRACE:
                case BUSINESS_TRANSACTION:
                    map = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP, false);
                    break;
                case BG_TRANSACTION:
                    map = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT, false);
                    break;
                case GROUP_TRANSACTION:
                    map = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.HTTP_GROUP, false);
                    break;
                case BGT_GROUP_TRANSACTION:
                    map = APMInsightDBUtil.getAllTransactionsByApp(applicationId, TransactionType.BGT_GROUP, false);
                    break;
                case KEY_TRANSACTION:
                    map = APMInsightDBUtil.getAllKeyTxnInfoByApp(applicationId);
                    break;
                case EXCEPTION:
                case ERROR:
                    map = APMInsightDBUtil.getComponentInfoMapper(APMInsightDBUtil.getAllExceptionsForAllApp(Collections.singletonList(applicationId), "EXCEPTION_INFO_MAP_ID_VS_OBJECT"));
                    break;
                case COMPONENT:
                    map = APMInsightDBUtil.getAllComponentsInfoByApp(applicationId, "APPLICATION_COMP_LIST_ID_VS_OBJECT");
                    break;
                case DBOPERATION:
                    map = APMInsightDBUtil.getAllDBOperationsByApp(applicationId, "DBOPERATION_INFO_MAP_ID_VS_OBJECT");
                    break;
                case APPPARAM:
                case APPPARAMVIEW:
                case KEYPARAM:
                    map = APMInsightDBUtil.getAllAppParametersByApp(applicationId, "APP_PARAMETER_INFO_MAP_ID_VS_OBJECT");
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // A read failure is only logged. The caller then gets an empty map, as for a type
            // without meta data.
            APMInsightLogger.getLogger().log(Level.SEVERE, "Unable to read the meta data of " + name() + " for application " + applicationId, e);
        }
        // a copy, so callers that add to it (putAll) do not change the kept meta data
        return map == null ? new HashMap() : new HashMap(map);
    }

    /**
     * The dao object of one resource out of a map given by {@link #getMetaInfoMap(Long)}; null when
     * the id is not in it. A value that is not JSON text is returned as it is.
     */
    public Object getMetaInfo(Map metaInfoMap, Long id, Long applicationId) {
        if (id == null) {
            return null;
        }
        // Without a map, the application's meta data is read again on every call. Pass the map
        // when looking up many ids.
        Map map = metaInfoMap != null ? metaInfoMap : getMetaInfoMap(applicationId);
        // The text key is tried first and then the Long key, so maps keyed either way work.
        Object value = map.get(String.valueOf(id));
        if (value == null) {
            value = map.get(id);
        }
        // The value is returned as it is for types without a dao class and for values that are not
        // text.
        if (value == null || metaInfoClass == null || !(value instanceof String)) {
            return value;
        }
        try {
            // Text that cannot be read gives null.
            return JSONConverter.getDataAsObject((String) value, metaInfoClass);
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.WARNING, "Unreadable meta data of " + name() + " " + id, e);
            return null;
        }
    }
}
