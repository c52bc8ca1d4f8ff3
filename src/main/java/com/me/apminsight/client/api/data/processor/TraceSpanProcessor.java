/*
 * Turns one transaction's method spans into flat span records, plus separate exception and
 * HTTP-error records, for trace logs. processInstanceTrace loads the request attributes and walks
 * the span tree from the root index through spanFilter, which hands each recorded span to
 * appendSpan. It then builds one record per exception class from exceptionMap and, when the root
 * HTTP status was 400 or more, one HTTP error record. appendSpan fills the instance fields as it
 * goes (the span list, the per-class counters, the exception total and the HTTP error flag), so
 * the walk must finish before the two record builders read them. The accumulating fields are never
 * cleared, so a second call on one instance adds to what the first left.
 */
package com.me.apminsight.client.api.data.processor;

import com.calvodex.apminsight.common.util.StringUtils;
import com.calvodex.apminsight.server.APMInsightConstants;
import com.calvodex.apminsight.server.dao.APMRequestAttributeResult;
import com.calvodex.apminsight.server.dataprocessor.APMTraceSpanProcessor;
import com.calvodex.apminsight.server.util.APMInsightUtil;
import com.calvodex.apminsight.server.util.InsightUtilApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TraceSpanProcessor {

  /**
   * Records in walk order, one per recorded span; the record at index 0 is later rewritten with
   * the trace's exception totals and is returned as span_data.
   */
  JSONArray tracespanMetrics = new JSONArray();
  /**
   * Filled only at the end of processInstanceTrace: first the per-class exception records, then
   * the single HTTP error record.
   */
  JSONArray errorAndExceptionMetrics = new JSONArray();

  /**
   * Entries of the form {Key: exception class, Value: Integer count} across all spans; the same
   * list object is put on the first record, so later counts show up there too.
   */
  JSONArray errClazzList = new JSONArray();
  /**
   * Set only while the span at index 0 is appended with a status of 400 or more, and never set
   * back to false.
   */
  boolean isHttpError = Boolean.FALSE;
  /**
   * Counts every error entry by class across all spans; formExceptionData emits one record per
   * key.
   */
  Map<String,Integer> exceptionMap = new HashMap<>();
  /**
   * Matches an underscore that is not the first character, plus the segment after it when that
   * segment holds at least one digit, provided an underscore, the end, or a backtick at the very
   * end comes next. Group 1 is just the underscore, so with "$1*" the name "orders_v2_items"
   * becomes "orders_*_items" and "`orders_17`" becomes "`orders_*`", while "user_name" stays as it
   * is.
   */
  public static final String DB_OPN_NORMALIZE_REGEX = "(?<!^)(_)[a-zA-Z@]*[0-9]+[a-zA-Z0-9@]*(?=(\\_|\\z|`\\z))";
  /**
   * Replaced on each call from txnProcessor and read only while the span at index 0 is appended.
   */
  List<APMRequestAttributeResult> requestAttributes = new ArrayList<>();

  /**
   * Total of error entries over all spans, not distinct classes; each increment makes a new boxed
   * Long, so the first record holds whatever value it was last given.
   */
  Long expCount = 0L;

  /**
   * Builds the result from the instance fields that the walk fills; it returns {"span_data": span
   * records, "exception_data": exception and error records}.
   */
  public JSONObject processInstanceTrace(JSONObject application_info, MethodInfoProcessor methodProcessor, TxnInfoProcessor txnProcessor, JSONArray tracespanMetrics){

      // Must come before the walk, because appendSpan copies these attributes onto the span at
      // index 0.
      requestAttributes = txnProcessor.getRequestAttributes();
      updateTracespanMetrics(application_info,methodProcessor.getMethodInfo(), txnProcessor.getTxnInfo());
      // Exception records come only from spans that carried "ei" entries, and the HTTP record only
      // from the root status check, so both steps depend on the walk above having run.
      if(exceptionMap.size() > 0) {
          errorAndExceptionMetrics.addAll(formExceptionData(exceptionMap, application_info, txnProcessor.getTxnInfo()));
      }
      if(isHttpError){
          errorAndExceptionMetrics.addAll(processErrorData(application_info, txnProcessor.getTxnInfo()));
      }

      JSONObject logMetrics = new JSONObject();
      logMetrics.put("span_data",this.tracespanMetrics);
      logMetrics.put("exception_data",errorAndExceptionMetrics);
      return logMetrics;
  }
  /**
   * The parent id of the first recorded span is taken from "psi" of span_info[0], while the walk
   * itself starts at "rootspanindex"; the (int) cast requires that value to be stored as an
   * Integer.
   */
  private void updateTracespanMetrics(JSONObject application_info,JSONObject methodInfo,JSONObject txnInfo){

      JSONObject rootSpan = (JSONObject) ((JSONArray)methodInfo.get("span_info")).get(0);
      spanFilter(application_info,methodInfo,txnInfo,(String)rootSpan.get("psi"),(int)methodInfo.get("rootspanindex"));
  }

  /**
   * Pre-order depth-first walk over span_info using each node's child indices; the recursion goes
   * as deep as the span tree.
   */
  private void spanFilter(JSONObject application_info, JSONObject methodInfo, JSONObject txnInfo,String parentSpanid,int index) {


    JSONObject thisObj = (JSONObject)((JSONArray)methodInfo.get("span_info")).get(index);
      // A span with a missing or non-positive "pr" (which must be a Long) is not emitted but its
      // children are still visited with the unchanged parent id, so they attach to the nearest
      // recorded ancestor. Example: A (recorded, si "a") has child B (not recorded), and B has
      // child C (recorded); C's parent id becomes "a".
      if (thisObj.get("pr") != null && (Long) thisObj.get("pr") > 0) {
          /**
           * If the span is recorded, append it and use its span id as the parent for the next level
           */
          appendSpan(application_info, methodInfo, txnInfo,parentSpanid ,index);
          parentSpanid = (String) thisObj.get("si");
      }
    // A span with no "childIndex" is a leaf; when present, it must be an ArrayList of Integer
    // positions in span_info.
    if (thisObj.get("childIndex") == null)
      return;

    int childCount = ((ArrayList) thisObj.get("childIndex")).size();

    if(childCount > 0){
      for (int i = 0; i < childCount; i++)
      {
          spanFilter(application_info,methodInfo,txnInfo,parentSpanid,(Integer)((ArrayList) thisObj.get("childIndex")).get(i));
      }
    }
  }

  /**
   * Builds one flat record from application_info, txnInfo and the span, and appends it to
   * tracespanMetrics. Along the way it may set isHttpError, set "ie" on the input span, add to
   * exceptionMap, errClazzList and expCount, and rewrite the first record.
   */
  private void appendSpan(JSONObject application_info, JSONObject methodInfo, JSONObject txnInfo,String parentSpanId, int index) {
      JSONObject spanMetrics = new JSONObject();
      JSONObject span = (JSONObject) ((JSONArray) methodInfo.get("span_info")).get(index);
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue(), application_info.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()));
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SERVICE_NAME.getValue(), application_info.get("application_name"));
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SERVICE_TYPE.getValue(), application_info.get("application_type"));
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue(), application_info.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue()));
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_NAME.getValue(), application_info.get("application_name"));
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TRACE_ID.getValue(), txnInfo.get("trace_id"));
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ORIGIN_NAME.getValue(), txnInfo.get("t_name"));
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COLLECTION_TIME.getValue(), txnInfo.get("s_time"));

      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ZLOGS_TIME_STAMP.getValue(), txnInfo.get("s_time"));
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.URL.getValue(), txnInfo.get("url"));

      // Request-level fields go only on the span at position 0 of span_info; this test is on the
      // array position, not on rootspanindex.
      if (index == 0) {
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ROOT.getValue(), true);
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.REQUEST_COUNT.getValue(), 1);
          JSONObject httpHeaders =  new JSONObject();
          if (txnInfo.containsKey("http_method_name")){
              spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_METHOD.getValue(), txnInfo.get("http_method_name"));
          }
          if (txnInfo.containsKey("http_headers")){
              spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.HTTP_HEADERS.getValue(), txnInfo.get("http_headers"));
          }
          if (txnInfo.containsKey("custom_params")){
              spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CUSTOM_PARAM.getValue(), txnInfo.get("custom_params"));
          }
          if (txnInfo.containsKey("http_input_parms")){
              spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INPUT_PARAMS.getValue(), txnInfo.get("http_input_parms"));
          }
          if (txnInfo.containsKey("dt_count")){
              spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DISTRIBUTED_COUNT.getValue(), txnInfo.get("dt_count"));
          }
          if(txnInfo.containsKey("memalloc")){
              spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.MEMORY_USAGE.getValue(), txnInfo.get("memalloc"));
          }
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CPU.getValue(), txnInfo.get("cputime"));
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.BYTES_IN.getValue(), txnInfo.get("bytes_in"));
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.BYTES_OUT.getValue(), txnInfo.get("bytes_out"));
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STATUS.getValue(), txnInfo.get("httpcode"));


          // "httpcode" must be a Long when present. For example, 404 sets isHttpError and
          // ERROR_COUNT 1, while 302 or a missing code leaves both untouched.
          if ((txnInfo.get("httpcode") != null) && (((Long) txnInfo.get("httpcode")) >= 400 )) {
              isHttpError = Boolean.TRUE;
              spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ERROR_COUNT.getValue(), 1);
          }
          // A request attribute that marks the request as an error sets "ie" on the root span; the
          // others leave the agent's flag, which is read further down, as it is.
          for (APMRequestAttributeResult result : requestAttributes) {
              spanMetrics.put(result.getEsField(),result.getValue());
              if (result.isError()) {
                  span.put("ie", 1L);
              }
          }
      }

      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.THREAD_ID.getValue(), txnInfo.get("thread_id"));
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.THREAD_NAME.getValue(), txnInfo.get("thread_name"));
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.USER.getValue(), txnInfo.get("session_id"));

      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.TXN_DURATION.getValue(), txnInfo.get("transactionDuration"));
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PARENT_SPAN_ID.getValue(), parentSpanId);
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_ID.getValue(), span.get("si"));
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.START_TIME.getValue(), span.get("st"));
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.END_TIME.getValue(), span.get("et"));
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DURATION.getValue(), span.get("md"));
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCLUSIVE_TIME.getValue(), span.get("exclusiveTime"));
      spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.COMPONENT_TYPE.getValue(), span.get("cn"));
      // "if", "ie" and "ex" must be Longs when present, and only exactly 1 counts: a missing
      // value, 0 or 2 gives false, false and "internal".
      if (span.get("if") != null && ((Long) span.get("if") == 1L)) {
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.FAULT.getValue(), true);
      } else {
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.FAULT.getValue(), false);
      }
      if (span.get("ie") != null && ((Long) span.get("ie") == 1L)) {
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ERROR.getValue(), true);
      } else {
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ERROR.getValue(), false);
      }
      if (span.get("ex") != null && ((Long) span.get("ex") == 1L)) {
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_KIND.getValue(), "external");
      } else {
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.SPAN_KIND.getValue(), "internal");
      }

      /**
       * Store the distributed trace context of the span as key/value entries
       */
      if (span.get("dt") != null) {
          JSONObject distributed_trace = (JSONObject) span.get("dt");
          JSONArray distributed_trace_list = new JSONArray();
          Set keys = distributed_trace.keySet();
          Iterator k = keys.iterator();
          while (k.hasNext()) {
              String key = (String) k.next();
              Object value = distributed_trace.get(key);
              JSONObject eachEntry = new JSONObject();
              eachEntry.put("Key", key);
              // An "instance_id" entry is also mapped through InsightUtilApi into the peer
              // instance id; every entry, including that one, is still copied raw as a {Key,
              // Value} pair, in the map's key order.
              if (key.equals("instance_id")) {
                  spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PEER_INSTANCE_ID.getValue(), InsightUtilApi.getInstanceIdFromMappedKey(value.toString()));
              }
              eachEntry.put("Value", value);
              distributed_trace_list.add(eachEntry);

          }
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DISTRIBUTED_DATA.getValue(), distributed_trace_list);
      }
      // The first operation seeds both strings and later ones are appended after commas; dbName
      // (which must not be null) is upper-cased and dbTable is normalized. For example, (select,
      // orders_17) and (insert, audit) give "SELECT,INSERT/orders_*,audit", and a null dbTable
      // becomes "null".
      if (span.get("databaseoperations") != null && ((JSONArray) span.get("databaseoperations")).size() > 0) {

          String operationname = "";
          String tablename = "";

          for (Object operations : (JSONArray) span.get("databaseoperations")) {
              JSONObject operation = (JSONObject) operations;
              if (operationname != "" && tablename != "") {
                  operationname = operationname + "," + operation.get("dbName").toString().toUpperCase();
                  tablename = tablename + "," + handleAlphaNumeric(String.valueOf(operation.get("dbTable")),DB_OPN_NORMALIZE_REGEX);
              } else {
                  operationname = operation.get("dbName").toString().toUpperCase();
                  tablename = handleAlphaNumeric(String.valueOf(operation.get("dbTable")),DB_OPN_NORMALIZE_REGEX);
              }
          }
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DATABASE_OPERATIONS.getValue(), operationname + "/" + tablename);
          // "fn" must be a String here; db_n is its text before the first "-", so "abc - select"
          // gives "abc " with the trailing space kept.
          spanMetrics.put("db_n", ((String) span.get("fn")).split("-")[0]);
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.FUNCTION_NAME.getValue(), operationname);
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.NAME.getValue(), span.get("fn"));
      } else {
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.NAME.getValue(), span.get("fn"));
      }
      if (String.valueOf(span.get("cn")).equalsIgnoreCase("HTTP CALL")) {
            String url = String.valueOf(span.get("fn"));
            // Example: "[x] GET - 200 - /items" splits into three parts. The method becomes "GET"
            // once everything up to the last "]" and the following spaces are dropped, and the
            // status becomes the String "200". With only two parts the status stays the Integer 0,
            // and an fn made only of separators splits into an empty array, which the length test
            // guards.
            String[] urlParts = url.split(" - ");

            if (urlParts.length > 0) {
                String method = urlParts[0];
                method = method.replaceAll("^.*\\]\\s*", "").trim();
                spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXTERNAL_METHOD.getValue(), method);
                spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXTERNAL_STATUS.getValue(), 0);
            }
            if (urlParts.length > 2) {
                spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXTERNAL_STATUS.getValue(), urlParts[1]);


            }
      }
      if (span.get("hn") != null) {
          // "hostType" must be an Integer whenever "hn" is present: 2 stores the host as an IP,
          // and any other value stores it as the peer host. The port comes from "pn" through
          // StringUtils.getAsLong, with 0L as the second argument.
          if (((int) span.get("hostType") == 2)) {
              spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.IP.getValue(), span.get("hn"));
          } else {
              spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PEER_HOST.getValue(), span.get("hn"));
          }
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.PEER_PORT.getValue(), StringUtils.getAsLong(span.get("pn"), 0l));
      }
      if (span.get("dn") != null) {
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DB_NAME.getValue(), span.get("dn"));
      }

      if (span.get("qs") != null) {
          spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DB_STATEMENT.getValue(), span.get("qs"));
          // The statement is copied even when empty, but hashed only when it is a non-empty
          // String.
          if (!"".equals(span.get("qs"))){
              String queryString = (String) span.get("qs");
              spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.DB_STATEMENT_HASH.getValue(), APMInsightUtil.generateHashValue(queryString));
          }
      }
      if (span.get("mst") != null) {
          // The shared helper turns the frame array into text, which is then split on newlines
          // into one list element per frame.
          String stacktrace = APMTraceSpanProcessor.makeStackTraceFromData((JSONArray) span.get("mst"));
          if (stacktrace != "") {
              String[] stacktraceList = stacktrace.split("\n");
              ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(stacktraceList));
              spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.STACK_TRACE.getValue(), arrayList);
          }

      }
      if(span.get("ei") != null){
        // Counts by class go into exceptionMap for the separate exception records; the loop below
        // builds this span's own lists and the trace-wide totals.
        processExceptionData(span);

        ArrayList<String> exceptionClassList = new ArrayList<>();
        ArrayList<String> exceptionCauseList = new ArrayList<>();
        int ind = 0;
        JSONArray errorList = new JSONArray();
        for (Object einfo : (JSONArray) span.get("ei")) {
            JSONObject errinfo = (JSONObject) einfo;
            exceptionClassList.add((String) errinfo.get("err_clz"));
            exceptionCauseList.add((String) errinfo.get("str"));

            //Exception vs Count for Root Span
            if(errClazzList.size() != 0){
                //checking if particular error class exist
                int flag = 0;
                // Looks up the class in the shared list and bumps its Integer count, or appends a
                // new entry with count 1. The empty-list branch adds the same entry, so classes A,
                // A, B give [{A, 2}, {B, 1}].
                for (Object obj : errClazzList) {
                    JSONObject errObj = (JSONObject) obj;
                    String err = (String)errObj.get("Key");
                    if (err.equals((String) errinfo.get("err_clz"))) {
                        errObj.put("Value",((int)errObj.get("Value")+1));
                        flag = 1;
                        break;
                    }
                }
                if (flag != 1){
                    JSONObject obj = new JSONObject();
                    obj.put("Key",(String) errinfo.get("err_clz"));
                    obj.put("Value",1);
                    errClazzList.add(obj);
                }
            }else{
                JSONObject obj = new JSONObject();
                obj.put("Key",(String) errinfo.get("err_clz"));
                obj.put("Value",1);
                errClazzList.add(obj);
            }


            // Every key of the error entry, err_clz and str included, becomes its own {Key, Value}
            // pair; the pairs for all of this span's errors share one CAUSE list.
            Set keys = errinfo.keySet();
            Iterator k = keys.iterator();
            while (k.hasNext()) {
                String key = (String) k.next();
                Object value = errinfo.get(key);
                JSONObject eachEntry = new JSONObject();
                eachEntry.put("Key", key);
                eachEntry.put("Value", value);
                errorList.add(eachEntry);
            }
            expCount++;
        }
            if (exceptionClassList.size() > 0) {
                spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION.getValue(), exceptionClassList);
            }
            if (exceptionCauseList.size() > 0) {
                spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION_MESSAGE.getValue(), exceptionCauseList);
            }

            spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.CAUSE.getValue(), errorList);

            // The first record (the first span the walk emitted) is marked faulty and given the
            // shared class list and the current total; each later span with errors rewrites the
            // total. When the span with errors is itself the first one emitted, the list is still
            // empty, so this is skipped for it; its record keeps its own lists but gets no totals
            // until another span with errors follows.
            if(tracespanMetrics.size() > 0){
                JSONObject root = (JSONObject) tracespanMetrics.get(0);
                root.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.FAULT.getValue(),true);
                root.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION_VS_COUNT.getValue(), errClazzList);
                root.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION_COUNT.getValue(),expCount);
                tracespanMetrics.set(0,root);
            }
        }
        // This also catches "ie" set by a request attribute. On the first record, a later span
        // with errors overwrites this 1 with expCount.
        if(span.get("ie") != null && ((Long) span.get("ie") == 1L)) {
            spanMetrics.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.EXCEPTION_COUNT.getValue(), 1);
        }
      // Appended only after every field is set, which is why index 0 holds the first span the walk
      // emitted.
      tracespanMetrics.add(spanMetrics);
  }

  /**
   * Each frame is an array of [class, function, file, line], and the line must be a Long.
   * ["Foo","run","Foo.java",12] gives "(Foo)(run)(Foo.java:12)\n", and the class part is left out
   * when StringUtils.isEmptyString reports it empty; frames are joined in order, each ending in a
   * newline.
   */
  private String makeStacktraceFromData(JSONArray stacktraceData) {
    String stacktrace = "";

    for (Object stacks : stacktraceData) {
    JSONArray stack = (JSONArray) stacks;
    String currentStack = "";
      String className = (String) stack.get(0);
      String functionName = (String) stack.get(1);
      String fileName = (String) stack.get(2);
      long lineNumber = (long) stack.get(3);
    if (!StringUtils.isEmptyString(className)) {
        currentStack = String.format("(%s)(%s)(%s:%d)\n", className, functionName, fileName, lineNumber);
    } else {
        currentStack = String.format("(%s)(%s:%d)\n", functionName, fileName, lineNumber);
    }
      stacktrace += currentStack;
    }
    return stacktrace;
  }


  /**
   * Counts each error entry by class; a missing class is counted under the key "null" because of
   * String.valueOf, so classes A, A, B give {A=2, B=1}.
   */
  private void processExceptionData(JSONObject span) {
      for (Object einfo : (JSONArray) span.get("ei")) {
          JSONObject errinfo = (JSONObject) einfo;

          //Normalized exception List Logic
          String exceptionName = String.valueOf(errinfo.get("err_clz"));
          if( !exceptionMap.containsKey(exceptionName) ){
              exceptionMap.put(exceptionName,1);
          }else{
              int exceptionCount = exceptionMap.get(exceptionName);
              exceptionMap.put(exceptionName,exceptionCount +1);
          }
      }
  }

  /**
   * Emits one record per distinct class, with its count from the map, ishttperror 0 and an empty
   * message; the order follows HashMap iteration.
   */
  private List<Object> formExceptionData(Map<String,Integer> exceptionMap, JSONObject application_info, JSONObject txnInfo) {
    List<Object> errorList = new ArrayList<>();

    for(String exception : exceptionMap.keySet()) {
        JSONObject eachException = new JSONObject();
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.exceptionname, exception);
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.applicationid,application_info.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue()));
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.applicationname,application_info.get("application_name") );
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.instanceid,application_info.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()));
        eachException.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ZLOGS_TIME_STAMP.getValue(), txnInfo.get("s_time"));

        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.collectiontime, txnInfo.get("s_time"));
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime,txnInfo.get("s_time"));
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.exceptioncount,exceptionMap.get(exception));
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.ishttperror,0);
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.traceid,txnInfo.get("trace_id"));
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.transactionname,txnInfo.get("t_name"));
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.exacttransactionname,txnInfo.get("url"));
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.message,"");
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS.isalltraces,true);
        // The size is computed after every other field is set, so it covers all of them but not
        // itself.
        eachException.put(APMInsightConstants.APM_APPLOG_KEYS._zl_value_size,calculateSize(eachException));
        errorList.add(eachException);
    }
    return errorList;
  }

    /**
     * Emits a single record whose exception name is the status code itself (a Long), with count 1
     * and ishttperror 1; it is called only when the root span set isHttpError.
     */
    private List<Object> processErrorData(JSONObject application_info, JSONObject txnInfo) {
        List<Object> errorList = new ArrayList<>();

        //HTTP error entry for the transaction
            JSONObject eachException = new JSONObject();
            eachException.put(APMInsightConstants.APM_APPLOG_KEYS.exceptionname, txnInfo.get("httpcode"));
            eachException.put(APMInsightConstants.APM_APPLOG_KEYS.applicationid,application_info.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.APPLICATION_ID.getValue()));
            eachException.put(APMInsightConstants.APM_APPLOG_KEYS.applicationname,application_info.get("application_name") );
            eachException.put(APMInsightConstants.APM_APPLOG_KEYS.instanceid,application_info.get(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.INSTANCE_ID.getValue()));
            eachException.put(APMInsightConstants.ALLTRACES_APPLOGS_KEYS.ZLOGS_TIME_STAMP.getValue(), txnInfo.get("s_time"));
            eachException.put(APMInsightConstants.APM_APPLOG_KEYS.collectiontime, txnInfo.get("s_time"));
            eachException.put(APMInsightConstants.APM_APPLOG_KEYS.datacollectiontime,txnInfo.get("s_time"));
            eachException.put(APMInsightConstants.APM_APPLOG_KEYS.traceid,txnInfo.get("trace_id"));
            eachException.put(APMInsightConstants.APM_APPLOG_KEYS.exceptioncount,1);
            eachException.put(APMInsightConstants.APM_APPLOG_KEYS.ishttperror,1);
            eachException.put(APMInsightConstants.APM_APPLOG_KEYS.transactionname,txnInfo.get("t_name"));
            eachException.put(APMInsightConstants.APM_APPLOG_KEYS.exacttransactionname,txnInfo.get("url"));
            eachException.put(APMInsightConstants.APM_APPLOG_KEYS.message,"");
            eachException.put(APMInsightConstants.APM_APPLOG_KEYS.isalltraces,true);
            eachException.put(APMInsightConstants.APM_APPLOG_KEYS._zl_value_size,calculateSize(eachException));
            errorList.add(eachException);
        return errorList;
    }

    /**
     * Sums the sizes of the values only, with keys not counted. For example, {"a": "abc", "b":
     * Integer 1, "c": true} gives 3 + 4 + 1 = 8.
     */
    private static int calculateSize(JSONObject jsonObject) {
        int size = 0;
        for (Object key : jsonObject.keySet()) {
            Object value = jsonObject.get(key);
            size += getSizeOfValue(value);
        }
        return size;
    }

    private static int getSizeOfValue(Object value) {
        if (value instanceof String) {
            // Strings count their bytes in the platform default charset. Boxed numbers count fixed
            // widths (4 for Integer and Float, 8 for Long and Double), Boolean counts 1, null
            // counts 0, and any other object counts the bytes of its toString, such as a
            // JSONArray's JSON text.
            return ((String) value).getBytes().length;
        } else if (value instanceof Integer) {
            return 4;
        } else if (value instanceof Long) {
            return 8;
        } else if (value instanceof Double) {
            return 8;
        } else if (value instanceof Float) {
            return 4;
        } else if (value instanceof Boolean) {
            return 1;
        } else if (value == null) {
            return 0;
        } else {
            return value.toString().getBytes().length;
        }
    }

    /**
     * Replaces each match of the regex with group 1 followed by "*"; with DB_OPN_NORMALIZE_REGEX
     * this turns each digit-bearing segment into "_*".
     */
    private String handleAlphaNumeric(String name, String regex){
        return name.replaceAll(regex,"$1*");
    }
}
