/*
 * Exposes auto-profiler rules through static API methods: create, list, fetch, update, delete and
 * enable/disable, plus two lookups of profiled processes. The rule methods parse or fetch a rule,
 * hand persistence to APMAutoProfilerHelper, write an audit entry, and store the rule's complete
 * JSON in a cache entry keyed by "APM_AUTO_PROFILER_RULE" plus the rule id. Update and
 * enable/disable remove that cache entry before changing anything and add it back only after they
 * succeed. Changes to enabled rules are pushed to servers through handleRuleUpdationAcrossServers.
 * Failures are logged and turned into ApmApiException, mostly with a numeric code.
 */
package com.me.apminsight.client.api;

import com.calvodex.apminsight.common.logging.APMInsightLogger;
import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.framework.db.SQLQueryAPI;
import com.calvodex.apminsight.server.APMInsightCacheAPI;
import com.calvodex.apminsight.server.dao.APMAutoProfilerRule;
import com.calvodex.apminsight.server.util.InsightUtilApi;
import com.me.apminsight.client.api.data.helpers.APMAutoProfilerHelper;

import java.sql.SQLDataException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Holds no fields, so calls share state only through the database, the cache and the helper; every
 * method can be called independently.
 */
public class APMAutoProfilerAPI {

    /**
     * Fetches or creates the default profile first, so a failure there stops the call before the
     * payload is read. After that it parses, validates the name, checks it is unique, builds and
     * persists the rule, links it to the default profile, audits it and caches it.
     */
    public static JSONObject createNewAPMAutoProfilerRule(String jsonString) throws ApmApiException{
        Long profileId;
        try {
            profileId = APMAutoProfilerHelper.fetchOrCreateDefaultAutoProfilerProfileId();
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while fetching/creating autoProfilerProfile for userID :: " + InsightUtilApi.getActualUserId() ,e);
            throw new ApmApiException(1000);
        }

        JSONObject payload;
        // Any parse failure, and a top-level JSON value that is not an object
        // (ClassCastException), is reported as code 1005.
        try {
            payload = (JSONObject) new JSONParser().parse(jsonString);
        } catch (Exception e) {
            throw new ApmApiException(1005);
        }
        String ruleName = String.valueOf(payload.get("rule_name"));

        if(StringUtils.isEmptyString(ruleName)){
            throw new ApmApiException(2164);
        }
        // Name uniqueness is checked before the rule object is built, so a taken name gives code
        // 2160 without parsing the rest of the payload.
        if(!APMAutoProfilerHelper.isRuleNameTaken(ruleName)){
            APMAutoProfilerRule rule;
            try{
                rule=APMAutoProfilerHelper.constructRulePojoFromJSON(payload);
                // Throwing here keeps a null result from the builder inside the catch below, so it
                // is reported as code 1005 like other construction errors.
                if(rule==null){
                    throw new NullPointerException("Constructed Rule is null");
                }
            }catch (Exception e){
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while constructing APM-Auto-Profiler Rule Object from Payload. payload :: " + jsonString, e);
                throw new ApmApiException(1005);
            }
            try{
                APMAutoProfilerHelper.createAutoProfilerRule(rule);
            }catch (Exception e){
                throw new ApmApiException(1000);
            }
            // The id is read only after the rule has been persisted.
            Long ruleId = rule.getRuleId();
            try{
                // The rule is marked enabled in SQL and on the object only if the mapping returns
                // true. If it returns false, the rule is still created, audited, cached and
                // returned, but disabled.
                boolean ruleMappingSuccess = APMAutoProfilerHelper.associateRuleToProfile(ruleId, profileId, false,false);
                if(ruleMappingSuccess) {
                    APMAutoProfilerHelper.updateAttributesToRuleInSQL(ruleId, "IS_ENABLED", true);
                    rule.enableRule(ruleMappingSuccess);
                    APMAutoProfilerHelper.handleRuleUpdationAcrossServers(Collections.singletonList(ruleId));
                }
            }catch (SQLDataException e){
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while trying to fetch associated profileIds for removing Auto-Profiler-Profiles in Cache. RuleID :: " + ruleId, e);
            }
            catch (Exception e){
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while associating Auto-Profiler-Rule to profile. RuleID :: "+ ruleId,e);
            }
            // A null old state marks a creation for the audit; update passes both states and
            // delete passes a null new state.
            APMAutoProfilerHelper.auditRuleAction(null,rule);
            // The cache gets the complete rule JSON, while the caller gets the smaller audit form.
            APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APM_AUTO_PROFILER_RULE",ruleId),rule.getCompleteRuleAsJSON().toString());
            return rule.getRuleAsJSONForAudit();
        }else{
            throw new ApmApiException(2160,ruleName);
        }
    }

    /**
     * Returns one summary object per row of the "get.all.rules.of.user" query, or an empty list
     * when there are no rows. Any error, including a row shorter than 11 columns, is wrapped in
     * ApmApiException.
     */
    public static List<JSONObject> getAPMAutoProfilerRulesListShort() throws ApmApiException {
        List<JSONObject> rulesList = new ArrayList<>();
        try{
            String query = SQLQueryAPI.getSQLStringWithSasRange("get.all.rules.of.user",null,"RULE_ID");
            ArrayList<Object[]> resultSet = SQLQueryAPI.getAsListOfArray(query,SQLQueryAPI.getQueryEnvironment().getDefaultAdapter());
            for(Object[] ruleArray:resultSet){
                JSONObject ruleJSON = new JSONObject();
                // The columns are read by position: indexes 1 and 5 are skipped. If the query's
                // column order changes, these indexes must change with it.
                ruleJSON.put("rule_id",ruleArray[0]);
                ruleJSON.put("rule_name",ruleArray[2]);
                ruleJSON.put("description",ruleArray[3]);
                ruleJSON.put("conditions_count",ruleArray[4]);
                ruleJSON.put("enable_monitoring",ruleArray[6]);
                ruleJSON.put("enable_ebpf",ruleArray[7]);
                ruleJSON.put("is_enabled",ruleArray[8]);
                ruleJSON.put("is_default_rule",ruleArray[9]);
                ruleJSON.put("custom_application_name",ruleArray[10]);
                rulesList.add(ruleJSON);
            }
        }catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while fetching List of Auto-Profiler rules", e);
            throw new ApmApiException(e);
        }
        return rulesList;
    }

    /**
     * A null id and a rule that is not found both give code 1001. An exception during the lookup
     * gives 1000.
     */
    public static JSONObject getAPMAutoProfilerRule(Long ruleId) throws ApmApiException{
        if(ruleId!=null){
            APMAutoProfilerRule autoProfilerRule = null;
            try{
                autoProfilerRule = APMAutoProfilerHelper.getAutoProfilerRule(ruleId);
            }catch (Exception e){
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while fetching rule. RuleId :: " + ruleId, e);
                throw new ApmApiException(1000);
            }
            if(autoProfilerRule!=null){
                JSONObject profilerRule = autoProfilerRule.getRuleAsJSONForAudit();
                return profilerRule;
            }else{
                throw new ApmApiException(1001);
            }

        }else{
            throw new ApmApiException(1001);
        }
    }

    /**
     * The steps run in this order: parse, validate name, load the existing rule, refuse default
     * rules, check the name, drop the cache entry, rename applications, build and persist the new
     * rule, audit, re-cache, propagate. If the rule does not exist, none of these steps after the
     * load run and the method returns null.
     */
    public static JSONObject updateAPMAutoProfilerRule(Long ruleId,String jsonString) throws ApmApiException{
        JSONObject response=null;
        JSONObject payload;
        try {
            payload = (JSONObject) new JSONParser().parse(jsonString);
        } catch (ParseException e) {
            throw new ApmApiException(1111);
        }

        String nameToUpdate = String.valueOf(payload.get("rule_name"));
        if(StringUtils.isEmptyString(nameToUpdate)){
            throw new ApmApiException(2164);
        }

        if(ruleId!=null){
            APMAutoProfilerRule existingRule;
            try {
                existingRule = APMAutoProfilerHelper.getAutoProfilerRule(ruleId);
            }catch(Exception e){
                APMInsightLogger.getLogger().log(Level.SEVERE,"Exception occurred while fetching rule in update Rule flow. ruleId :: " + ruleId,e);
                throw new ApmApiException(1001);
            }
            if(existingRule!=null){
                if(existingRule.isDefaultRule()){
                    throw new ApmApiException(2162);
                }
                
                // Example: existing "shop" with payload "shop" gives false; existing empty with
                // payload "web" gives true; payload "" gives false.
                boolean isCustomAppNameModified=false;
                // A missing "custom_application_name" is not counted as a change.
                String updName = String.valueOf(payload.get("custom_application_name"));
                if(payload.get("custom_application_name") != null && !StringUtils.isEmptyString(updName) && (StringUtils.isEmptyString(existingRule.getCustomAppName()) || !existingRule.getCustomAppName().equals(updName))){
                    isCustomAppNameModified=true;
                }

                // The uniqueness check runs only when the name changed, so keeping a rule's own
                // name never counts as a clash.
                boolean isNameModified = !existingRule.getRuleName().equals(nameToUpdate);
                if(isNameModified && APMAutoProfilerHelper.isRuleNameTaken(nameToUpdate)){
                    throw new ApmApiException(2160,nameToUpdate);
                }
                // The entry is removed before any change. Only the success path below adds it
                // back, so a failure after this point leaves the rule uncached.
                APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_AUTO_PROFILER_RULE",ruleId));
                
                if(isCustomAppNameModified){
                    try{
                        // Applications are renamed before the rule itself is updated. A false
                        // result becomes code 1000, and the catch logs it and rethrows it
                        // unchanged.
                        boolean isNewCustomAppNameOkay = APMAutoProfilerHelper.renameAssociatedAPMApplications(existingRule,String.valueOf(payload.get("custom_application_name")));
                        if(!isNewCustomAppNameOkay){
                            throw new ApmApiException(1000);
                        }
                    }catch(ApmApiException e){
                        APMInsightLogger.getLogger().log(Level.SEVERE,"Skipped updating customApplicationName of rule :: "+ruleId+". Reason :: " + e.getMessage());
                        throw e;
                    }
                }

                APMAutoProfilerRule updatedRule;
                try{
                    updatedRule = APMAutoProfilerHelper.constructRulePojoFromJSON(payload);
                    if(updatedRule==null){
                        throw new IllegalStateException("Constructed Rule is Null");
                    }
                    // The rebuilt object takes the existing id, is never a default rule, and keeps
                    // the existing enabled state. The enabled state is changed only by
                    // enableOrDisableAPMAutoProfilerRule.
                    updatedRule.setRuleId(ruleId);
                    updatedRule.setDefaultRule(false);
                    updatedRule.enableRule(existingRule.isRuleEnabled());
                }catch(Exception e){
                    APMInsightLogger.getLogger().log(Level.SEVERE,"Exception occurred while constructing Auto-Profiler-Rule Object from JSON. ruleId :: " + ruleId,e);
                    throw new ApmApiException(1111);
                }
                try{
                    APMAutoProfilerHelper.updateAutoProfilerRule(existingRule,updatedRule);
                }catch(Exception e){
                    APMInsightLogger.getLogger().log(Level.SEVERE,"Exception occurred while updating APM-Auto-Profiler-Rule. ruleId :: " + ruleId ,e);
                    throw new ApmApiException(1000);
                }
                // The response is captured before auditing and caching, so those steps do not
                // change what is returned.
                response = updatedRule.getRuleAsJSONForAudit();
                APMAutoProfilerHelper.auditRuleAction(existingRule,updatedRule);
                APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APM_AUTO_PROFILER_RULE",ruleId),updatedRule.getCompleteRuleAsJSON().toString());
                try {
                    // Only enabled rules are propagated. Propagation errors are logged and do not
                    // fail the update.
                    if(updatedRule.isRuleEnabled()) { 
                        APMAutoProfilerHelper.handleRuleUpdationAcrossServers(Collections.singletonList(ruleId));
                    }
                }catch (SQLDataException e){
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while removing the linked Auto-Profiler-Profiles in Cache. RuleID :: " + ruleId, e);
                }
            }
        }else{
            throw new ApmApiException(1001);
        }
        return response;
    }

    /**
     * A null id returns null without an exception. Otherwise the rule must exist (1001), must not
     * be a default rule (2162) and must not be linked to any profile (2161) before it is deleted.
     */
    public static JSONObject deleteAPMAutoProfilerRule(Long ruleId) throws ApmApiException {
        JSONObject response=null;
        if(ruleId!=null) {
            try {
                APMAutoProfilerRule ruleToBeDeleted = APMAutoProfilerHelper.getAutoProfilerRule(ruleId);
                if(ruleToBeDeleted==null){
                    throw new ApmApiException(1001);
                }
                if(ruleToBeDeleted.isDefaultRule()){
                    throw new ApmApiException(2162);
                }

                if(APMAutoProfilerHelper.isRuleAssociatedWithAnyProfile(ruleId)){
                    throw new ApmApiException(2161);
                }
                
                APMAutoProfilerHelper.deleteAutoProfilerRule(ruleToBeDeleted);
                response = ruleToBeDeleted.getRuleAsJSONForAudit();
                APMAutoProfilerHelper.auditRuleAction(ruleToBeDeleted, null);
                try {
                    if(ruleToBeDeleted.isRuleEnabled()) {
                        APMAutoProfilerHelper.handleRuleUpdationAcrossServers(Collections.singletonList(ruleId));
                    }
                }catch (SQLDataException e){
                    APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while removing the linked Auto-Profiler-Profiles in Cache. RuleID :: " + ruleId, e);
                }
            }catch(ApmApiException e){
                throw e;
            }catch(Exception e){
                APMInsightLogger.getLogger().log(Level.SEVERE,"Exception occurred while deleting APM-Auto-Profiler. ruleId :: " + ruleId ,e);
               throw new ApmApiException(1000);
            }
        }
        return response;
    }

    /**
     * Any action other than "ENABLE" (case-insensitive) means disable. A null action throws
     * NullPointerException before the try, so it is neither logged nor converted.
     */
    public static void enableOrDisableAPMAutoProfilerRule(Long ruleId, String action) throws ApmApiException{
        boolean enableRule = action.equalsIgnoreCase("ENABLE");
        try {
            APMAutoProfilerRule rule=APMAutoProfilerHelper.getAutoProfilerRule(ruleId);
            if(rule==null){
                throw new ApmApiException(1001);
            }
            // A request for the current state fails with a message instead of a numeric code.
            if(rule.isRuleEnabled()==enableRule){
                throw new ApmApiException("Rule Already in " + (enableRule ? "Enabled":"Disabled") + " state");
            }
            // The cache entry is dropped and the default profile is pushed to servers before the
            // association changes. A SQLDataException from that push is logged and the toggle
            // continues.
            APMInsightCacheAPI.removeFromCache(APMInsightCacheAPI.getCacheKeyWithId("APM_AUTO_PROFILER_RULE",ruleId));

            try {
                Long defaultProfileId = APMAutoProfilerHelper.fetchDefaultAutoProfilerProfileId();
                APMAutoProfilerHelper.handleProfileUpdationAcrossServers(Collections.singletonList(defaultProfileId));
            }catch (SQLDataException e){
                APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while removing the linked Auto-Profiler-Profiles in Cache. RuleID :: " + ruleId, e);
            }

            Long defProfileId = APMAutoProfilerHelper.fetchDefaultAutoProfilerProfileId();
            boolean enableOrDisableSuccess;
            // Enabling links the rule to the default profile (with the third flag true, unlike
            // create). Disabling unlinks it from the default profile only.
            if(enableRule){
                enableOrDisableSuccess = APMAutoProfilerHelper.associateRuleToProfile(ruleId,defProfileId,true,false);
            }else{
                enableOrDisableSuccess = APMAutoProfilerHelper.dissociateRuleFromProfiles(ruleId, Arrays.asList(defProfileId));
            }

            if(!enableOrDisableSuccess){
                // This RuntimeException is caught below and reported as code 1000, after the cache
                // entry has already been removed.
                throw new RuntimeException("Enable/Disable operation failed");
            }

            // The SQL flag, the in-memory flag, the audit and the cache are updated only after the
            // association changed successfully.
            APMAutoProfilerHelper.updateAttributesToRuleInSQL(ruleId, "IS_ENABLED",enableRule);
            rule.enableRule(enableRule);
            APMAutoProfilerHelper.auditRuleEnableOrDisable(rule);
            APMInsightCacheAPI.addToCache(APMInsightCacheAPI.getCacheKeyWithId("APM_AUTO_PROFILER_RULE",ruleId),rule.getCompleteRuleAsJSON().toString());
        } catch(ApmApiException e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while trying to " + (enableRule ? "ENABLE":"DISABLE") + " rule :: " + ruleId, e);
            throw e;
        } catch (Exception e) {
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while trying to " + (enableRule ? "ENABLE":"DISABLE") + " rule :: " + ruleId, e);
            throw new ApmApiException(1000);
        }
    }

    /**
     * Errors are not thrown to the caller. They give {"status":"failure"} with no "process_list"
     * key. isKubernetes is passed through to the helper unchanged.
     */
    public static JSONObject getAPMAutoProfilerProcessList(Boolean isKubernetes)throws Exception{
        JSONObject response = new JSONObject();
        try{
            Long userId = InsightUtilApi.getActualUserId();
            JSONArray processList = APMAutoProfilerHelper.getAPMAutoProfilerProcessListForUser(userId, isKubernetes);
            response.put("status", "success");
            response.put("process_list", processList);
        }
        catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while fetching APM Auto Profiler Process List", e);
            response.put("status", "failure");
        }
        return response;
    }

    /**
     * Splits the comma-separated server ids, for example "5,7" becomes [5, 7]. Each entry is
     * converted with getAsLong, which is given -1 as its default. A null or empty string passes an
     * empty list to the helper.
     */
    public static JSONObject getAPMAutoProfilerProcessIdMap(String serverIdListStr)throws Exception{
        JSONObject processIdVsAPMInstance = new JSONObject();
        try{
            Long userId = InsightUtilApi.getActualUserId();
            List<Long> serverIds = new ArrayList<Long>();
            if(serverIdListStr != null && !serverIdListStr.isEmpty()){
                String[] serverIdStrArray = serverIdListStr.split(",");
                for(String serverId: serverIdStrArray){
                    serverIds.add(StringUtils.getAsLong(serverId, -1L));
                }
            }
            // If anything throws, the map stays empty, so the response always contains
            // "process_id_map", possibly as {}.
            processIdVsAPMInstance = APMAutoProfilerHelper.getAPMAutoProfilerProcessIdMap(userId, serverIds);
        }
        catch(Exception e){
            APMInsightLogger.getLogger().log(Level.SEVERE, "Exception occurred while fetching APM Auto Profiler Process List", e);
        }
        JSONObject response = new JSONObject();
        response.put("process_id_map", processIdVsAPMInstance);
        return response;
    }

}
