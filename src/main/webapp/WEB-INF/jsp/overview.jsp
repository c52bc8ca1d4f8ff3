<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.calvodex.apminsight.server.dao.ApplicationInfo, com.calvodex.apminsight.server.dao.InstanceInfo, com.calvodex.apminsight.client.struts.bean.ApdexInfo, com.calvodex.apminsight.client.struts.bean.RTInfo" %>
<%!
    static String values(Object value) {
        if (value instanceof ApdexInfo) {
            return h(((ApdexInfo) value).getDataAsJSON(true));
        }
        if (value instanceof RTInfo) {
            return h(((RTInfo) value).getDataAsJSON(true));
        }
        return value == null ? "no data" : h(value);
    }
%>
<!DOCTYPE html>
<html>
<head><title>Overview</title></head>
<body>
<%@ include file="common.jspf" %>
<%
    ApplicationInfo appInfo = (ApplicationInfo) request.getAttribute("appInfo");
    InstanceInfo instanceInfo = (InstanceInfo) request.getAttribute("instanceInfo");
    List instanceSplitup = (List) request.getAttribute("instanceSplitup");
%>
<h1>Overview: <%= h(appInfo.getApplicationName()) %><% if (instanceInfo != null) { %> / <%= h(instanceInfo.getInstanceName()) %><% } %></h1>
<p>Application <%= appInfo.getApplicationId() %>, agent <%= h(appInfo.getAgentType()) %>, <%= appInfo.getInstanceCount() %> instance(s) on <%= appInfo.getHostCount() %> host(s)</p>
<% if (instanceInfo != null) { %>
<p>Instance <%= instanceInfo.getInstanceId() %>: host <%= h(instanceInfo.getHost()) %>, port <%= instanceInfo.getPort() %>,
   agent version <%= instanceInfo.getAgentVersion() %>, availability <%= h(request.getAttribute("availability")) %></p>
<% } %>
<% if (request.getAttribute("message") != null) { %><p>Message: <%= h(request.getAttribute("message")) %></p><% } %>
<% if (request.getAttribute("alertMessage") != null) { %><p>Alert: <%= h(request.getAttribute("alertMessage")) %></p><% } %>
<h2>Apdex</h2>
<p><%= values(request.getAttribute("apdexValues")) %></p>
<h2>Response time</h2>
<p><%= values(request.getAttribute("rtValues")) %></p>
<p>Recover hash: <%= h(request.getAttribute("recoverEmptyHash")) %></p>
<% if (instanceSplitup != null) { %>
<h2>Instances</h2>
<% if (instanceSplitup.isEmpty()) { %><p>No instance data.</p><% } %>
<table border="1">
<% for (Object o : instanceSplitup) { Map row = (Map) o; %>
<tr>
<% for (Object e : new TreeMap(row).entrySet()) { Map.Entry entry = (Map.Entry) e; %>
  <td><b><%= h(entry.getKey()) %></b>: <%= h(entry.getValue()) %></td>
<% } %>
</tr>
<% } %>
</table>
<% } %>
</body>
</html>
