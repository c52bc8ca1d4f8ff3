/*
 * Manages the per-user auto-profiler profile and its process-monitoring rules, keeping SQL rows,
 * cached JSON copies and agent notifications in step. Most reads try the cache first, fall back to
 * SQL, and then write the result back to the cache. Writes change SQL and evict the matching cache
 * entries. Changes to a profile queue an update code for each server monitor linked to it, and
 * that code is consumed when the agent's next request builds the profile JSON. The work that needs
 * the injected InsightAutoProfilerUtil is delegated to it, so init must run before any of those
 * methods.
 */
package com.me.apminsight.client.api.data.helpers;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.response.ResponseCode;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.QueryEnvironment;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.framework.db.TemplateAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.AgentResponseQueue;
import com.calvodex.apminsight.server.dao.APMAutoProfilerRule;
import com.calvodex.apminsight.server.mo.ApmInsightAgentManagerAPI;
import com.calvodex.apminsight.server.util.InsightAutoProfilerUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.ApmApiException;

import java.sql.SQLDataException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class APMAutoProfilerHelper {

    //Injected through init
    private static InsightAutoProfilerUtil insightAutoProfilerUtil = null;

    /**
     * Stores the shared delegate in a static field. Every wrapper method below that calls
     * insightAutoProfilerUtil depends on this having run first, because until then the field is
     * null.
     */
    public static void init(InsightAutoProfilerUtil insight_autoProfilerUtil){
        insightAutoProfilerUtil = insight_autoProfilerUtil;
    }

    /*Profile related*/

    public static Long fetchOrCreateDefaultAutoProfilerProfileId() throws Exception{
        //creates profile and inserts default rules only if rules do not exist
        try {
            // This resolves the profile id from the cache or the database. Even when an id is
            // found, the default-rule check below still runs, so rules are filled in for a user
            // whose profile exists without them.
            Long profileId = fetchDefaultAutoProfilerProfileId();

            if (profileId == null) {
                //Create profile and populate default rules
                profileId = createAutoProfilerProfile("SYSTEM_GENERATED_PROFILE","System generated APM Process Monitoring Profile",5);
                // This caches the new id under the per-user key so that the next
                // fetchDefaultAutoProfilerProfileId returns it without a query. It is done before
                // the rules are populated, so the cached id survives even if rule population then
                // throws.
                APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithUserId("APM_USERID_VS_AUTO_PROFILER_PROFILEID"),profileId);
                populateDefaultAutoProfilerRules(profileId);
            }

            // Default rules are populated again only when this count comes back null, which
            // happens when the count query yields no value. A numeric count, including 0, does not
            // trigger population.
            Long defRulesCount = getDefaultRulesCountOfUser();
            if(defRulesCount == null){
                populateDefaultAutoProfilerRules(profileId);
            }
            return profileId;
        }
        catch(Exception e){
            // Every failure, including the RuntimeException raised by
            // populateDefaultAutoProfilerRules, reaches callers as an SQLException that wraps the
            // cause.
            throw new SQLException("Exception while checking for default Profile/while populating default rules",e);
        }
    }

    /**
     * Reads the default rule definitions and the names of the rules to enable, then creates, maps
     * and caches the rules through populateAutoProfilerRules. Any checked failure is turned into a
     * RuntimeException that carries the acting user id.
     */
    public static void populateDefaultAutoProfilerRules(Long profileId){
        try {
            JSONObject defaultRules = getDefaultRules();
            JSONArray ruleNamesToEnableByDefault = getRulesToBeEnabledByDefault();
            populateAutoProfilerRules(defaultRules, profileId, ruleNamesToEnableByDefault);
        } catch (Exception e) {
            throw new RuntimeException("Exception while reading and creating default APM-Auto-Profiler rules for user :: " + InsightUtilApi.getActualUserId(),e);
        }
    }

    public static Long fetchDefaultAutoProfilerProfileId() throws Exception {
        // The per-user cache key holds the profile id. A cached value other than -1 is returned
        // directly. With -1, the lookup falls through to the first profile id in the user's range
        // in SQL, and that result is not cached here.
        Long profileId = StringUtils.getAsLong((Object) APMInsightCacheAPI.getSimpleValue(APMInsightCacheAPI.getCacheKeyWithUserId("APM_USERID_VS_AUTO_PROFILER_PROFILEID")));
        if(profileId != -1){
            return profileId;
        }
        String query = SQLQueryAPI.getSQLStringWithSasRange("get.first.autoprofiler.profileid", null, "PROFILE_ID");
        // The row limit is appended only for non-MSSQL databases. On MSSQL the query is run as
        // built by getSQLStringWithSasRange.
        if(!SQLQueryAPI.getQueryEnvironment().getDBType().equals(QueryEnvironment.DBType.MSSQL))
            query = query+" LIMIT 1";
        Object[] result = SQLQueryAPI.getFirstResultAsArray(query,SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        // An id is returned only when the first row has exactly one column. A missing row or any
        // other shape gives null, which makes fetchOrCreateDefaultAutoProfilerProfileId create a
        // new profile.
        return result != null && result.length == 1 ? (Long) result[0] : null;
    }

    public static Long createAutoProfilerProfile(String profileName, String desc, int processDiscoveryInterval) throws Exception{
        return insightAutoProfilerUtil.createAPMAutoProfilerProfile(profileName,desc,processDiscoveryInterval);
    }

    /*Rule related*/

    public static boolean isRuleNameTaken(String ruleName){
        Object[] result = null;
        try {
            // The rule name is escaped, with single quotes doubled, before it is substituted into
            // the count query. For example, it's becomes it''s.
            String query = SQLQueryAPI.getSQLStringWithSasRange("get.rule.count.with.specific.name",new Object[]{escapeSingleQuotes(ruleName)},"RULE_ID");
            result = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception occurred while checking if a rule exists by the name.",e);
        }
        // A failed query leaves result null, and the name is then reported as taken. A lookup
        // error therefore blocks the name instead of allowing a possible duplicate.
        return result == null || Integer.valueOf(result[0].toString()) > 0;
    }

    public static APMAutoProfilerRule constructRulePojoFromJSON(JSONObject json){
        APMAutoProfilerRule rule = null;
        if(json != null){
            // A JSON object without rule_id gets -1 as its id, which marks a rule that has not
            // been stored yet.
            Long ruleId = json.containsKey("rule_id") ? Long.parseLong(json.get("rule_id").toString()) : -1l;
            // String.valueOf turns a missing key into the literal text "null" rather than a Java
            // null.
            String ruleName = String.valueOf((Object) json.get("rule_name"));
            String description = String.valueOf((Object) json.get("description"));
            JSONArray monitoringConditions = json.containsKey("monitoring_conditions") ? (JSONArray) json.get("monitoring_conditions") : new JSONArray();
            // The condition count is derived from the size of the conditions array, so a payload
            // without monitoring_conditions yields 0 conditions.
            int conditionsCount = monitoringConditions.size();
            // Monitoring is always set to enabled for rules built from JSON, whatever the payload
            // holds.
            boolean enableMonitoring = true;
            // enable_ebpf has no containsKey guard, so this cast needs the key to be present with
            // a boolean value. is_enabled and is_default_rule, by contrast, default to false when
            // absent.
            boolean enableEbpf = (boolean) (json.get("enable_ebpf"));
            boolean isEnabled = json.containsKey("is_enabled") && (boolean) (json.get("is_enabled"));
            boolean isDefaultRule = json.containsKey("is_default_rule") && (boolean) (json.get("is_default_rule"));
            String customAppName = json.containsKey("custom_application_name") ? (String) json.get("custom_application_name") : "";
            JSONObject configurationInfo = json.containsKey("configuration_info") ? (JSONObject) json.get("configuration_info") : new JSONObject();
            rule = new APMAutoProfilerRule(ruleId,ruleName,description,conditionsCount,configurationInfo,enableMonitoring,enableEbpf,isEnabled,isDefaultRule,customAppName, monitoringConditions);
        }
        return rule;
    }

    public static void createAutoProfilerRule(APMAutoProfilerRule rule) throws Exception {
        try {
            if(rule != null){
                // The SQL row must exist before its conditions can be stored, because the
                // generated id is copied onto the rule first and storeAutoProfilerRuleConditions
                // then works with that rule.
                Long ruleId = createAutoProfilerRuleInSQL(rule);
                rule.setRuleId(ruleId);
                storeAutoProfilerRuleConditions(rule);
            }
        } catch (Exception e) {
            // Any failure is logged with the rule name and rethrown unchecked, which wraps the
            // original exception.
            APMInsightLogger.getLogger().log(Level.SEVERE,"Failed to create APM-Auto-Profiler Rule. Rule Name :: "+rule.getRuleName()+ " Reason :: "+e.getMessage(),e);
            throw new RuntimeException(e);
        }
    }

    public static Long createAutoProfilerRuleInSQL(APMAutoProfilerRule rule) throws Exception {
        return insightAutoProfilerUtil.createAPMAutoProfilerRuleInSQL(rule);
    }

    public static APMAutoProfilerRule storeAutoProfilerRuleConditions(APMAutoProfilerRule rule) throws Exception {
        return insightAutoProfilerUtil.storeAPMAutoProfilerRuleConditions(rule);
    }

    public static JSONArray readAutoProfilerRuleConditions(Long ruleId, JSONObject configurationInfo) throws Exception {
        return insightAutoProfilerUtil.readAPMAutoProfilerRuleConditions(ruleId,configurationInfo);
    }

    public static void deleteAutoProfilerRuleConditions(APMAutoProfilerRule rule) throws Exception {
        insightAutoProfilerUtil.deleteAPMAutoProfilerRuleConditions(rule);
    }

    public static boolean associateRuleToProfile(Long ruleId, Long profileId, boolean throwException, boolean insertIgnoreModifier) throws Exception{
        // Wraps the single id in a one-element list so that it goes through the same limit check
        // and multi-row insert as the bulk version.
        List<Long> ruleIds = new ArrayList<>(Collections.singleton(ruleId));
        return associateRulesToProfile(ruleIds,profileId,throwException,insertIgnoreModifier);
    }

    public static boolean associateRulesToProfile(List<Long> ruleIds, Long profileId, boolean throwInsufficientSpaceException, boolean insertIgnoreModifier) throws Exception{
        if(profileId == null || ruleIds == null || ruleIds.isEmpty()){
            throw new RuntimeException("Cannot associate rules to profile as Passed profileId is null/ruleIds empty/ruleIds are null");
        }
        // A profile may hold at most 50 rules. For example, with 48 already mapped, adding 3 gives
        // 51, which is over the limit. A null count is treated as no room left.
        Integer associatedRulesCount = getAssociatedRuleCountOfProfile(profileId);
        if(associatedRulesCount == null || (associatedRulesCount + ruleIds.size()) > 50){
            if(throwInsufficientSpaceException){
                // When a caller asks for it, the limit violation becomes an ApmApiException with
                // error code 2163 and the limit 50 as its argument. Otherwise it is only logged
                // and the method returns false without inserting anything.
                throw new ApmApiException(2163, new Object[]{50});
            }else{
                APMInsightLogger.getLogger().log(Level.SEVERE,"Rules ["+ruleIds+"] not mapped to profile ["+profileId+"] due to limit");
                return false;
            }
        }
        int rowsAffected = -1;
        // This builds a single multi-row insert: the base statement, a space, then one values
        // group per rule joined by commas. For ids [7, 9] the result is base + " " +
        // values(profile,7) + "," + values(profile,9), with no trailing comma.
        StringBuilder sb = new StringBuilder(SQLQueryAPI.getSQLString("associate.multiple.rules.to.a.profile"));
        sb.append(' ');
        String comma = ",";
        for(int i=0;i<ruleIds.size();i++){
            sb.append(SQLQueryAPI.getSQLString("associate.multiple.rules.to.a.profile.valuesonly",new Object[] {profileId,ruleIds.get(i)}));
            if((ruleIds.size() - 1) != i){
                sb.append(comma);
            }
        }
        String sql = sb.toString();
        if(insertIgnoreModifier)
            sql = SQLQueryAPI.addIgnoreModifierToQuery(sql);
        rowsAffected = SQLQueryAPI.executeUpdate(sql, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        // Success means one affected row per requested rule. Any shortfall in the row count
        // returns false rather than throwing.
        return rowsAffected == ruleIds.size();
    }

    public static boolean dissociateRuleFromProfiles(Long ruleId, List<Long> profileIds) throws Exception{
        // The list's toString form is reshaped into a SQL IN list. For example, [3, 8] becomes (3,
        // 8).
        String profileIdsAsString = profileIds.toString().replace("[","(").replace("]",")");
        String query = SQLQueryAPI.getSQLString("delete.rule.to.profiles.mapping",new Object[]{ruleId,profileIdsAsString});
        int rowsAffected = SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        // The method returns true only when exactly one mapping row was deleted for each profile
        // id passed in.
        return rowsAffected == profileIds.size();
    }

    public static Integer getAssociatedRuleCountOfProfile(Long profileId) throws Exception {
        String query = SQLQueryAPI.getSQLString("get.associated.rule.count.of.autoprofiler.profile",new Object[]{profileId});
        // The first value of the count query is converted to an Integer. A null result here makes
        // associateRulesToProfile refuse the association.
        return StringUtils.getAsInteger((Object) SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter()));
    }

    public static void updateAttributesToRuleInSQL(Long ruleId, String column, Object value) throws Exception{
        // Delegates to the bulk version with a one-element array, so the same quoting and NULL
        // handling apply.
        updateAttributesToMultipleRulesInSQL(new Object[]{ruleId},column,value);
    }

    public static void updateAttributesToMultipleRulesInSQL(Object[] ruleIds, String column, Object value) throws Exception {
        // The order of these checks matters. A String is escaped and quoted, so O'Neil becomes
        // 'O''Neil'. A Boolean is converted to the database's boolean form. A null becomes the
        // template NULL marker, so the value is never passed as a raw Java null.
        if(value instanceof String){
            value = encloseWithinSingleQuotes((String)value);
        }
        if(value instanceof Boolean){
            value = SQLQueryAPI.handleBooleanValue(value);
        }
        if(value == null){
            value = TemplateAPI.NULL_OBJECT;
        }
        List<String> updateQueriesList = new ArrayList<>();
        if(ruleIds.length > 0 && column != null && value != null){
            // A single params array is reused for every rule, with only index 2 (the rule id)
            // overwritten. Each formatted query string is added to the list before the next
            // overwrite.
            Object[] params = new Object[]{column,value, -1l};
            for (int i = 0; i < ruleIds.length; i++) {
                params[2] = ruleIds[i];
                String updateQuery = SQLQueryAPI.getSQLString("update.attribute.of.autoprofiler.rule",params);
                updateQueriesList.add(updateQuery);
            }
            // All the per-rule updates are handed over together through executeUpdateSQLsInNONTxn.
            // Nothing is sent when the id array is empty or the column is null.
            SQLQueryAPI.executeUpdateSQLsInNONTxn(updateQueriesList, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        }
    }

    public static String encloseWithinSingleQuotes(String str) {
        // Produces a quoted SQL string literal with the inner quotes doubled. For example, it's
        // becomes 'it''s', while null stays null.
        return str == null ? null : ("'" + escapeSingleQuotes(str) + "'");
    }

    private static String escapeSingleQuotes(String str) {
        return str == null ? null : str.replace("'", "''");
    }

    public static Long getDefaultRulesCountOfUser() throws Exception {
        // Counts the default rules within the user's RULE_ID range and returns null when the query
        // yields no value, which fetchOrCreateDefaultAutoProfilerProfileId treats as having no
        // default rules.
        String query = SQLQueryAPI.getSQLStringWithSasRange("get.default.rules.count.of.user",null,"RULE_ID");
        Object count =  SQLQueryAPI.getFirstValue(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        return count != null ? Long.valueOf(count.toString()) : null;
    }

    public static void auditRuleAction(APMAutoProfilerRule beforeUpdation, APMAutoProfilerRule afterUpdation) {
        insightAutoProfilerUtil.auditRuleActionInLogs(beforeUpdation, afterUpdation);
    }

    public static void auditRuleEnableOrDisable(APMAutoProfilerRule rule) {
        insightAutoProfilerUtil.auditRuleEnableAction(rule);
    }

    public static void handleRuleUpdationAcrossServers(List<Long> ruleIds) throws SQLDataException {
        List<Long> associatedAutoProfilerProfileIds;
        try {
            // A failure in the profile lookup is rethrown as an SQLDataException, so callers see
            // the same checked type as from handleProfileUpdationAcrossServers.
            associatedAutoProfilerProfileIds = getAssociatedProfileIdsOfRules(ruleIds);
        } catch (Exception e) {
            throw new SQLDataException(e);
        }
        handleProfileUpdationAcrossServers(associatedAutoProfilerProfileIds);
    }

    public static void handleProfileUpdationAcrossServers(List<Long> associatedAutoProfilerProfiles) throws SQLDataException {
        // An empty list does nothing, so no cache keys are evicted and no agents are notified.
        if(!associatedAutoProfilerProfiles.isEmpty()){
            try {
                // Cached profile JSON is evicted first, so the next getProcessMonitoringProfile
                // call rebuilds it from SQL. After that, every linked server monitor is queued
                // with PROCESS_MONITORING_PROFILE_UPDATED, which
                // processMonitoringProfileUpdateRequired later consumes.
                APMInsightCacheAPI.removeFromCacheBulk(APMInsightCacheAPI.getCacheKeyWithIdBulk("APM_PROCESS_MONITORING_PROFILE", associatedAutoProfilerProfiles));
                List<Long> serverMonIds = getAssociatedServerMonIds(associatedAutoProfilerProfiles);
                AgentResponseQueue.add(serverMonIds.toArray(), ResponseCode.PROCESS_MONITORING_PROFILE_UPDATED);
            } catch (Exception e) {
                throw new SQLDataException(e);
            }
        }
    }

    public static List<Long> getAssociatedServerMonIds(List<Long> associatedAutoProfilerProfiles) throws Exception {
        return insightAutoProfilerUtil.getAssociatedServerMonitorIds(associatedAutoProfilerProfiles);
    }

    public static List<Long> getAssociatedProfileIdsOfRules(List<Long> ruleIds) throws Exception {
        // This turns the id list into a parenthesised SQL list. For example, [4, 5] becomes (4,
        // 5), which is then substituted into the query template.
        String ruleIdsAsString = ruleIds.toString().replace("[","(").replace("]",")");
        String query = SQLQueryAPI.getSQLString("get.associated.profiles.of.autoprofiler.rules",new Object[]{ruleIdsAsString});
        List<Long> associatedProfileIds = SQLQueryAPI.getAsList(query,1, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        return associatedProfileIds;
    }

    public static APMAutoProfilerRule getAutoProfilerRule(Long ruleId) throws Exception {
        APMAutoProfilerRule ruleObject = null;

        if (ruleId != null) {
            String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APM_AUTO_PROFILER_RULE", ruleId);
            // The cached value is converted with String.valueOf, so a missing entry arrives as the
            // text "null". That is why the check below compares against that string.
            String ruleJsonString = String.valueOf((Object) APMInsightCacheAPI.getSimpleValue(cacheKey));
            JSONObject json;
            if (ruleJsonString!= null && !ruleJsonString.equals("null")) {
                try {
                    json = (JSONObject) new JSONParser().parse(ruleJsonString);
                } catch (ParseException e) {
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while parsing json into rule. ruleId :: " + ruleId, e);
                    // Unparseable cached JSON is logged and treated as a cache miss.
                    // constructRulePojoFromJSON returns null for a null object, so the code falls
                    // through to SQL.
                    json = null;
                }
                ruleObject = constructRulePojoFromJSON(json);
                if (ruleObject != null) {
                    return ruleObject;
                }
            }
//            constructing rule object from sql
            String query = SQLQueryAPI.getSQLString("get.autoprofiler.rule", new Object[]{ruleId});
            Object[] ruleFromSQL = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            // A missing row is passed on as null, and constructRuleFromSQLRow throws a
            // NullPointerException for it. An unknown rule id therefore raises an exception
            // instead of returning null.
            ruleObject = constructRuleFromSQLRow(ruleFromSQL, true);
            if (ruleObject != null) {
                // The full rule JSON, conditions included, is cached so that later calls are
                // answered by the parsing branch above without touching SQL.
                APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APM_AUTO_PROFILER_RULE", ruleId), ruleObject.getCompleteRuleAsJSON().toString());
            }
        }
        return ruleObject;
    }

    public static APMAutoProfilerRule constructRuleFromSQLRow(Object[] sqlRow, boolean includeConditions) throws Exception{
        if(sqlRow == null){
            throw new NullPointerException("Fetched sqlRow of rule is null");
        }
        // The expected row layout is: index 0 is the rule id, indexes 2 to 10 are the rule fields,
        // and index 1 is not read. This matches the 11 columns that
        // constructProcessMonitoringProfileFromDB requests.
        Long ruleId = (Long) sqlRow[0];
        String ruleName = (String) sqlRow[2];
        String description = (String) sqlRow[3];
        int conditionsCount = (int) sqlRow[4];
        String configInfo = (String) sqlRow[5];
        boolean enableMonitoring = (boolean) sqlRow[6];
        boolean enableEbpf = (boolean) sqlRow[7];
        boolean isEnabled = (boolean) sqlRow[8];
        boolean isDefaultRule = (boolean) sqlRow[9];
        String customAppName = (String) sqlRow[10];
        JSONArray monitoringConditions = null;

        JSONObject configurationInfo = new JSONObject();
        try {
            // A configuration value stored with surrounding single quotes is repaired here. For
            // example, '{"a":1}' becomes {"a":1}. The repaired value is written back to SQL, where
            // it is quoted again as a literal, and the cached rule is evicted before parsing
            // continues.
            if (configInfo != null && configInfo.length() >= 2 && String.valueOf(configInfo.charAt(0)).equals("'") && String.valueOf(configInfo.charAt(configInfo.length()-1)).equals("'")) {
                configInfo = configInfo.substring(1, configInfo.length()-1);
                updateAttributesToRuleInSQL(ruleId, "CONFIGURATION_INFO", configInfo);
//                        Clearing cache so the rule is fetched again with the corrected configuration info
                APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_AUTO_PROFILER_RULE",ruleId));
            }
            // A null or empty configuration leaves the empty JSONObject created above in place.
            if (configInfo != null && !configInfo.isEmpty()) {
                configurationInfo = (JSONObject) new JSONParser().parse(configInfo);
            }
        } catch (ParseException e) {
            APMInsightLogger.getLogger().log(Level.SEVERE,"ParseException occurred while constructing Auto-Profiler-Rule from DB Row",e);
            // Malformed configuration JSON is logged and rethrown unchecked, so no rule object is
            // built from a row it cannot parse.
            throw new RuntimeException(e);
        }
        // Passing false skips the per-rule conditions read.
        // constructProcessMonitoringProfileFromDB relies on this and loads conditions for all its
        // rules in a single bulk call instead.
        if(includeConditions){
            monitoringConditions = readAutoProfilerRuleConditions(ruleId, configurationInfo);
        }
        return new APMAutoProfilerRule(ruleId,ruleName,description,conditionsCount,configurationInfo,enableMonitoring,enableEbpf,isEnabled,isDefaultRule,customAppName, monitoringConditions);
    }

    public static void updateAutoProfilerRule(APMAutoProfilerRule existingRule, APMAutoProfilerRule updatedRule) throws Exception {
        if(updatedRule != null){
            // Conditions are compared by their JSON text. Only a change triggers a new conditions
            // store, whose returned rule replaces updatedRule. Otherwise the stored configuration
            // info is carried over, so unchanged conditions keep their existing configuration.
            // existingRule must be non-null here.
            if(!existingRule.getMonitoringConditions().toString().equals(updatedRule.getMonitoringConditions().toString())){
                updatedRule = storeAutoProfilerRuleConditions(updatedRule);
            }
            else {
                updatedRule.setConfigurationInfo(existingRule.getConfigurationInfo());
            }
            updateRuleInSQL(updatedRule);
        }
    }

    public static void updateRuleInSQL(APMAutoProfilerRule updatedRule) throws Exception {
        String configInfoAsString = updatedRule.getConfigurationInfo() != null ? updatedRule.getConfigurationInfo().toString() : null ;
        // The order of these values must match the placeholders of the update template, ending
        // with the rule id. The name, description and custom app name are quote-escaped, and an
        // empty configuration or custom app name is written as the template NULL marker.
        Object[] values = new Object[]{
                escapeSingleQuotes(updatedRule.getRuleName()),
                escapeSingleQuotes(updatedRule.getDescription()),
                updatedRule.getConditionsCount(),
                StringUtils.isEmptyString(configInfoAsString) ? TemplateAPI.NULL_OBJECT : encloseWithinSingleQuotes(configInfoAsString),
                SQLQueryAPI.handleBooleanValue(updatedRule.isMonitoringEnabled()),
                SQLQueryAPI.handleBooleanValue(updatedRule.isEbpfEnabled()),
                SQLQueryAPI.handleBooleanValue(updatedRule.isRuleEnabled()),
                SQLQueryAPI.handleBooleanValue(updatedRule.isDefaultRule()),
                !StringUtils.isEmptyString(updatedRule.getCustomAppName()) ? escapeSingleQuotes(updatedRule.getCustomAppName()) : TemplateAPI.NULL_OBJECT,
                updatedRule.getRuleId()
        };
        String query = SQLQueryAPI.getSQLString("update.apm.autoprofiler.rule",values);
        int rowsAffected = SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        // Exactly one row must change. Zero rows, such as for an unknown id, or more than one row
        // both raise an exception.
        if(rowsAffected != 1){
            throw new RuntimeException("Failed to update rule in SQL. RuleId :: "+updatedRule.getRuleId());
        }
    }

    public static boolean isRuleAssociatedWithAnyProfile(Long ruleId) throws Exception {
        // -1 serves as the any-profile value and drops the profile filter in
        // isRuleAssociatedWithProfile.
        return isRuleAssociatedWithProfile(ruleId,-1L);
    }

    public static boolean isRuleAssociatedWithProfile(Long ruleId, Long profileId) throws Exception{
        String query = SQLQueryAPI.getSQLString("get.associated.profile.count.of.rule",new Object[]{ruleId});
        // For a real profile id, the association count is narrowed with an extra PROFILE_ID
        // condition appended to the query text.
        if(profileId != -1){
            query += " AND PROFILE_ID = "+profileId;
        }
        Object[] result = SQLQueryAPI.getFirstResultAsArray(query,SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        // No row counts as not associated. Otherwise the rule is associated when the first
        // column's count is above zero.
        return result != null && StringUtils.getAsLong(result[0]) > 0;
    }

    public static void deleteAutoProfilerRule(APMAutoProfilerRule ruleToBeDeleted) throws Exception {
        if(ruleToBeDeleted != null){
            Long ruleId = ruleToBeDeleted.getRuleId();
            String query = SQLQueryAPI.getSQLString("delete.autoprofiler.rule",new Object[]{ruleId});
            int rowsAffected = SQLQueryAPI.executeUpdate(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            // The delete must remove exactly one row. If it does not, the cache entry and the
            // conditions are left untouched.
            if(rowsAffected != 1){
                throw new RuntimeException("Failed to delete AutoProfiler Rule from SQL. rows affected = "+rowsAffected);
            }
            // The cache entry is evicted right after the row is deleted, before the conditions are
            // removed. A failure in deleting the conditions then surfaces after the rule is
            // already gone from SQL and the cache.
            APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_AUTO_PROFILER_RULE", ruleId));
            try {
                deleteAutoProfilerRuleConditions(ruleToBeDeleted);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static JSONObject getAPMProcessMonitoringProfile(Long serverMonId, boolean onlyIfRecentlyUpdated){
        Long profileId;
        //processMonitoring profile should be sent once it is updated, not every request if not needed
        if(serverMonId != null && (!onlyIfRecentlyUpdated || (onlyIfRecentlyUpdated && processMonitoringProfileUpdateRequired(serverMonId))))
        {
            try {
                profileId = fetchOrCreateDefaultAutoProfilerProfileId();
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while fetching/creating autoProfilerProfile for userID :: " + InsightUtilApi.getActualUserId() + " in arh flow",e);
                // A failure to resolve or create the profile is logged and answered with an empty
                // object, so the agent request still succeeds.
                return new JSONObject();//no need to get profile in arh if profile not found
            }
            return getProcessMonitoringProfile(profileId);
        }
        else
            return new JSONObject();
    }

    public static JSONObject getProcessMonitoringProfile(Long profileId){
        JSONObject processMonitoringProfile = null;
        String cacheKey = APMInsightCacheAPI.getCacheKeyWithId("APM_PROCESS_MONITORING_PROFILE",profileId);
        String profileJsonString = String.valueOf((Object) APMInsightCacheAPI.getSimpleValue(cacheKey));

        try {
            // A cache miss arrives as the text "null" from String.valueOf and skips parsing. Bad
            // JSON is logged and also leads to a rebuild from SQL.
            if(!profileJsonString.equals("null")){
                processMonitoringProfile = (JSONObject) new JSONParser().parse(profileJsonString);
            }
        } catch (ParseException e) {
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception occurred while parsing APM Auto Profiler Profile jsonString. profileID :: "+profileId+" Proceeding to fetch from DB",e);
        }
        if(processMonitoringProfile != null){
            return processMonitoringProfile;
        }
        else {
//            Fetch rules from DB as rules not cached
            try {
                processMonitoringProfile = constructProcessMonitoringProfileFromDB(profileId);
                // Only a non-empty profile is cached. An empty result, returned when the rule
                // query gives nothing, is rebuilt on every call.
                if(processMonitoringProfile.size() != 0){
                    APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APM_PROCESS_MONITORING_PROFILE",profileId),processMonitoringProfile.toString());
                }
                return processMonitoringProfile;
            } catch (Exception e) {
                APMInsightLogger.getLogger().log(Level.SEVERE,"Exception occurred while constructing APM-Auto-Profiler Profile[ "+(profileId) +"  ] from DB. Sending empty response.",e);
            }
        }
        return new JSONObject();
    }

    public static boolean processMonitoringProfileUpdateRequired(Long serverMonId){
        ResponseCode rCode = AgentResponseQueue.get(serverMonId);
        if(rCode != null){
            // Only the profile-updated code is removed from the queue. Any other queued code stays
            // in place and gives false here.
            if(rCode.equals(ResponseCode.PROCESS_MONITORING_PROFILE_UPDATED)){
                AgentResponseQueue.remove(serverMonId);
                return true;
            }
        }
        return false;
    }

    public static JSONObject constructProcessMonitoringProfileFromDB(Long profileId) throws Exception {
        JSONObject processMonitoringProfile = new JSONObject();
        Map<Long, APMAutoProfilerRule> associatedRulesMap = new LinkedHashMap<>();
        JSONArray rules = new JSONArray();

        String query = SQLQueryAPI.getSQLString("get.all.rules.of.profile",new Object[]{profileId});
        // This asks for 11 columns per row, which is the layout constructRuleFromSQLRow reads
        // from. The LinkedHashMap keeps the rules in query order for the array sent to the agent.
        ArrayList<Object[]> rulesFromSQL = SQLQueryAPI.getAsListOfFillableArray(query, 11,SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        if(rulesFromSQL != null){
            for (Object[] eachRow : rulesFromSQL) {
                Long ruleId = (Long) eachRow[0];
                APMAutoProfilerRule rulePojo = constructRuleFromSQLRow(eachRow,false);
                associatedRulesMap.put(ruleId,rulePojo);
            }
            // failedRuleIds is the live key set of associatedRulesMap, not a copy. Each remove
            // below therefore also drops the entry from the map, which is why the loop walks a
            // fresh ArrayList of the values instead of the map itself.
            Set<Long> failedRuleIds = associatedRulesMap.keySet();
            // The configurations for all rules are fetched in one delegated call, keyed by rule
            // id. A rule with no entry gets null conditions from the lookup below.
            Map<Long, String> ruleWiseConditions = getRuleWiseConfigurations(associatedRulesMap, failedRuleIds);
            for (APMAutoProfilerRule rulePojo : new ArrayList<>(associatedRulesMap.values())) {
                Long ruleId = rulePojo.getRuleId();
                String conditions = ruleWiseConditions.get(ruleId);
                rulePojo.setMonitoringConditions(conditions);
                rules.add(rulePojo.getRuleAsJSONForAgent());
                failedRuleIds.remove(ruleId);
            }

            if(!failedRuleIds.isEmpty()){
                APMInsightLogger.getLogger().log(Level.SEVERE, "Failed to fetch few rules while constructing APM-Auto-Profiler Profile from DB. Failed for : "+failedRuleIds.toString() + "Sending profile with "+ (associatedRulesMap.size()-failedRuleIds.size())+" out of "+associatedRulesMap.size()+" rules");
            }
            int interval = getProcessDiscoveryInterval(profileId);
            // The stored interval is multiplied by 60 before it is sent. The default of 5 is
            // therefore sent as 300.
            processMonitoringProfile.put("process_discovery_interval",interval * 60);
            processMonitoringProfile.put("process_monitoring_rules", rules);
            return processMonitoringProfile;
        }
        return new JSONObject();
    }

    public static Map<Long, String> getRuleWiseConfigurations(Map<Long, APMAutoProfilerRule> associatedRulesMap, Set<Long> ruleIds) throws Exception {
        return insightAutoProfilerUtil.getAPMAutoProfilerRuleWiseConfigurations(associatedRulesMap, ruleIds);
    }

    public static int getProcessDiscoveryInterval(Long profileId) throws Exception {
        String query = SQLQueryAPI.getSQLString("get.process.discovery.interval.of.autoprofiler.profile",new Object[]{profileId});
        Object[] result = SQLQueryAPI.getFirstResultAsArray(query, SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
        // When the profile has no interval row, the method returns 5, the same value passed when
        // the system-generated profile is created.
        return result == null ? 5 : (int)result[0];
    }

    //json related

    public static JSONObject getDefaultRules() throws Exception{
        return insightAutoProfilerUtil.getDefaultProcessMonitoringRules();
    }

    public static JSONArray getRulesToBeEnabledByDefault() throws Exception {
        return insightAutoProfilerUtil.getRuleNamesToEnableByDefault();
    }

    public static void populateAutoProfilerRules(JSONObject rules, Long profileId, JSONArray ruleNamesToEnableByDefault) throws Exception {
        if(rules != null){
            // Rules are created in SQL first, because the returned map supplies the generated ids
            // that the bulk conditions store and the profile mapping both need.
            Map<Long, APMAutoProfilerRule> ruleIdVsPojoMap = createDefRules(rules);
            storeMonitoringConditionsBulk(ruleIdVsPojoMap);

            boolean rulesMappingSuccess = false;
            if(profileId != null){
                // The profile's cached JSON is evicted and its servers are notified before the
                // rules are mapped. After this, the next request rebuilds the profile from SQL.
                handleProfileUpdationAcrossServers(Collections.singletonList(profileId));
                List<Long> pickedRuleIdsForEnabling = filterRuleIdsForEnabling(ruleIdVsPojoMap,ruleNamesToEnableByDefault);
                // The rules are associated without throwing on the 50-rule limit. If the picked
                // list is empty, associateRulesToProfile throws instead. IS_ENABLED is set only
                // when every picked rule was mapped.
                rulesMappingSuccess = associateRulesToProfile(pickedRuleIdsForEnabling,profileId,false,false);
                if(rulesMappingSuccess){
                    updateAttributesToMultipleRulesInSQL(pickedRuleIdsForEnabling.toArray(),"IS_ENABLED",rulesMappingSuccess);
                }
            }

            for (Long defRuleId : ruleIdVsPojoMap.keySet()) {
                APMAutoProfilerRule defRule = ruleIdVsPojoMap.get(defRuleId);
                // ruleNamesToEnableByDefault must be non-null here. Listed rules get their enabled
                // flag set to the mapping outcome, so with a null profile id they stay disabled.
                // The cache then receives each rule's complete JSON.
                if(ruleNamesToEnableByDefault.contains(defRule.getRuleName())){
                    defRule.enableRule(rulesMappingSuccess);
                }
                APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APM_AUTO_PROFILER_RULE", defRuleId), defRule.getCompleteRuleAsJSON().toString());
                // A null before-state records each default rule as a newly created rule in the
                // audit log.
                auditRuleAction(null,defRule);
            }
        }
    }

    public static List<Long> filterRuleIdsForEnabling(Map<Long, APMAutoProfilerRule> ruleIdVsPojoMap, JSONArray ruleNamesToEnableByDefault) {
        List<Long> pickedRuleIdsForEnabling = new ArrayList<>();
        for (Long ruleId : ruleIdVsPojoMap.keySet()) {
            // Rules are matched by name against the JSON array. The order of the returned ids
            // follows the map's key iteration order.
            if(ruleNamesToEnableByDefault.contains(ruleIdVsPojoMap.get(ruleId).getRuleName())){
                pickedRuleIdsForEnabling.add(ruleId);
            }
        }
        return pickedRuleIdsForEnabling;
    }

    public static Map<Long, APMAutoProfilerRule> createDefRules(JSONObject rules) throws Exception {

        return insightAutoProfilerUtil.createDefaultRulesInSQL(rules);
    }

    public static void storeMonitoringConditionsBulk(Map<Long, APMAutoProfilerRule> ruleIdVsPojoMap) throws Exception {
        insightAutoProfilerUtil.storeRuleMonitoringConditionsBulk(ruleIdVsPojoMap);
    }

    public static List<Long> getAppIdsLinkedToAutoProfilerRuleName(String ruleName) throws Exception{
        return insightAutoProfilerUtil.getApplicationIdsLinkedToRule(ruleName);
    }

    public static boolean renameAssociatedAPMApplications(APMAutoProfilerRule rule, String newCustomAppName) throws ApmApiException {
        // The name is sanitised first. Every check and rename below uses the cleaned name, not the
        // raw input.
        newCustomAppName = processCustomApplicationName(newCustomAppName);
        List<Long> appIdsLinkedToRule = new ArrayList<>();
        try {
            if(!StringUtils.isEmptyString(rule.getRuleName())){
                appIdsLinkedToRule = APMAutoProfilerHelper.getAppIdsLinkedToAutoProfilerRuleName(rule.getRuleName());
            }
        } catch (Exception e) {
            throw new ApmApiException(1000);
        }
        // A result of -1 from isApplicationExist means no application currently has this name. The
        // check runs even when no application is linked, although its result is used only in that
        // case.
        boolean isAppNameAvailable = ApmInsightAgentManagerAPI.isApplicationExist(newCustomAppName) == -1;
        // When the rule has no linked application, the availability check is skipped, only the
        // other rules sharing the old name are updated, and the method reports success.
        if(appIdsLinkedToRule.isEmpty()){
            // handle other rules with same custom app name
            handleOtherRuleIdsWithSameCustomAppName(rule, newCustomAppName);
            return true;
        }
        if(!isAppNameAvailable){
            // The new name must be free. Error 2165 is raised when it is taken, and error 2166 is
            // raised when more than one application is linked, since only a single application can
            // be renamed.
            throw new ApmApiException(2165);
        }
        if(appIdsLinkedToRule.size() > 1){
            throw new ApmApiException(2166);
        }
        boolean isRenameSuccess = ApmInsightAgentManagerAPI.renameAPMApplication(appIdsLinkedToRule.get(0),newCustomAppName);
        // The rules that share the old name are updated only after a successful rename. A failed
        // rename returns false and leaves them unchanged.
        if(isRenameSuccess){
            // handle other rules with same custom app name
            handleOtherRuleIdsWithSameCustomAppName(rule,newCustomAppName);
        }
        return isRenameSuccess;
    }

    public static void handleOtherRuleIdsWithSameCustomAppName(APMAutoProfilerRule rule, String newCustomAppName) throws ApmApiException {
        try {
            // The lookup uses the rule's current custom app name, so this must run before that
            // rule's own name is changed. Otherwise the rules that share the old name are no
            // longer found.
            List<Long> otherRuleIdsWithSameCustomAppName = getOtherRuleIdsWithSameCustomAppName(rule.getCustomAppName(), rule.getRuleId());
            if(!otherRuleIdsWithSameCustomAppName.isEmpty()){
//                Remove from cache
                APMInsightCacheAPI.removeFromCacheBulk(APMInsightCacheAPI.getCacheKeyWithIdBulk("APM_AUTO_PROFILER_RULE",otherRuleIdsWithSameCustomAppName));
//                Update in SQL
                updateAttributesToMultipleRulesInSQL(otherRuleIdsWithSameCustomAppName.toArray(),"CUSTOM_APPLICATION_NAME",newCustomAppName);
//                Handle updation across servers
                handleRuleUpdationAcrossServers(otherRuleIdsWithSameCustomAppName);
                for (Long ruleId:otherRuleIdsWithSameCustomAppName) {
                    // One audit entry is written per affected rule, noting the name and id of the
                    // rule whose change caused it.
                    InsightUtilApi.auditData(String.valueOf(ruleId),newCustomAppName,"APM Insight, AutoProfiler Rules, Shared Custom Application Name, Update","Updated as customAppName is updated for : " + rule.getRuleName() +"-"+ rule.getRuleId(),newCustomAppName);
                }
            }
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE,"Exception occurred while updating other rules that have the same customAppName. Actual Rule : "+rule.getRuleId()+" name change from : "+rule.getRuleName()+" to "+newCustomAppName,e);
            // Any failure, whether from the lookup, the SQL update or the server notification, is
            // logged and reported as ApmApiException 1000.
            throw new ApmApiException(1000);
        }
    }

    public static List<Long> getOtherRuleIdsWithSameCustomAppName(String oldCustomAppName, Long ruleId) throws Exception {
        if(StringUtils.isEmptyString(oldCustomAppName)){
            // An empty old name returns an empty immutable list without running a query.
            return Collections.emptyList();
        }
        // The rule's own id is passed along with the escaped name, so the query can look up the
        // other rules in the user's RULE_ID range that share that name.
        String query = SQLQueryAPI.getSQLStringWithSasRange("get.other.rule.ids.with.custom.app.name", new Object[]{escapeSingleQuotes(oldCustomAppName),ruleId},"RULE_ID");
        return SQLQueryAPI.getAsList(query,1,SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
    }

    public static String processCustomApplicationName(String updatedCustomAppName) {
        if(StringUtils.isEmptyString(updatedCustomAppName)){
            throw new NullPointerException("custom.application.name cannot be null");
        }
        // trimming to remove any leading or trailing whitespace
        updatedCustomAppName = updatedCustomAppName.trim();
        // Only letters, digits, space and the characters . - : @ _ | \ / ( ) + are kept. A name
        // made only of other characters becomes an empty string and is returned as such.
        updatedCustomAppName = updatedCustomAppName.replaceAll("[^a-zA-Z0-9.\\-:@_|\\\\/()+ ]","");//allow only these characters
        if(updatedCustomAppName.length() > 75){
            // The cleaned name is cut to its first 75 characters. For example, an 80-character
            // name loses its last 5 characters.
            updatedCustomAppName = updatedCustomAppName.substring(0,75);//Character limit 75
        }
        return updatedCustomAppName;
    }

    public static JSONObject updateAutoProfilerProcessInfo(Long userId, Long serverId, String processInfoStr) {
        // Passes the user id, server id and the raw process info text straight to the injected
        // delegate and returns its JSON result.
        return insightAutoProfilerUtil.updateAutoProfilerProcessInfo(userId, serverId, processInfoStr);
    }


    public static JSONArray getAPMAutoProfilerProcessListForUser(Long userId, boolean isKubernetes) throws Exception{
        // Returns the delegate's process list for the user. The flag selects between the
        // Kubernetes and non-Kubernetes lists.
        return insightAutoProfilerUtil.getAPMAutoProfilerProcessListForUser(userId, isKubernetes);
    }

    public static JSONObject getAPMAutoProfilerProcessIdMap(Long userId, List<Long> serverIds) throws Exception{
        // Looks up process ids for the given servers of the user through the injected delegate.
        return insightAutoProfilerUtil.getAPMAutoProfilerProcessIdMap(userId, serverIds);
    }

    public static int checkIfUserHasProcessList(Long userId, boolean isKubernetes) {
        // Returns the delegate's integer result directly, with no conversion to a boolean.
        return insightAutoProfilerUtil.checkIfUserHasProcessList(userId, isKubernetes);
    }

    public static String getAutoProfilerVersionFromSubAgent(Long instanceId) {
        // Reads the auto-profiler version recorded for the given instance, fully delegated.
        return insightAutoProfilerUtil.getAutoProfilerVersionFromSubAgentInfo(instanceId);
    }

}
