<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.calvodex.apminsight.server.dao.AgentConfigInfo" %>
<%!
    static String text(Map values, String key) {
        Object value = values != null ? values.get(key) : null;
        return "<tr><td>" + h(key) + "</td><td><input type=\"text\" name=\"" + h(key) + "\" value=\"" + h(value) + "\"></td></tr>";
    }

    static String check(Map values, String key) {
        Object value = values != null ? values.get(key) : null;
        boolean on = value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
        return "<tr><td>" + h(key) + "</td><td><input type=\"checkbox\" name=\"" + h(key) + "\"" + (on ? " checked" : "") + "></td></tr>";
    }
%>
<!DOCTYPE html>
<html>
<head><title>Agent settings</title></head>
<body>
<h1>Agent settings</h1>
<%@ include file="common.jspf" %>
<%
    AgentConfigInfo agentConfig = (AgentConfigInfo) request.getAttribute("agentConfig");
    Map settings = (Map) request.getAttribute("config");
    Map specific = (Map) request.getAttribute("agentSpecificInfo");
    Map form = new HashMap();
    if (settings != null) { form.putAll(settings); }
    if (specific != null) { form.putAll(specific); }
    if (agentConfig != null) { form.put("autoupgrade.enabled", agentConfig.isAutoupgradeEnabled()); }
%>
<% if (Boolean.TRUE.equals(request.getAttribute("saved"))) { %><p>Saved.</p><% } %>
<% if (agentConfig == null) { %>
<p>No agent configuration is stored yet for <%= h(request.getAttribute("resourceId")) %>.</p>
<% } else { %>
<p>Configuration of <%= h(agentConfig.getResourceType()) %> <%= agentConfig.getResourceId() %> (applies to <%= h(request.getAttribute("resourceId")) %>):
   apdex threshold <%= agentConfig.getApdexThreshold() %> s, auto upgrade <%= agentConfig.isAutoupgradeEnabled() %>,
   show port <%= agentConfig.isShowInstancePortNumber() %>, updated <%= agentConfig.getUpdatedTime() %></p>
<h2>Settings</h2>
<table border="1">
<% for (Object e : new TreeMap(settings).entrySet()) { Map.Entry entry = (Map.Entry) e; %>
<tr><td><%= h(entry.getKey()) %></td><td><%= h(entry.getValue()) %></td></tr>
<% } %>
</table>
<h2>Agent specific settings</h2>
<table border="1">
<% for (Object e : new TreeMap(specific).entrySet()) { Map.Entry entry = (Map.Entry) e; %>
<tr><td><%= h(entry.getKey()) %></td><td><%= h(entry.getValue()) %></td></tr>
<% } %>
</table>
<% } %>
<h2>Change</h2>
<form method="post" action="agentsettings.do">
<input type="hidden" name="uri" value="<%= h(viewUri) %>">
<table border="1">
<%= text(form, "apdex.threshold") %>
<%= check(form, "sql.capture.enabled") %>
<%= check(form, "transaction.trace.enabled") %>
<%= text(form, "transaction.trace.threshold") %>
<%= check(form, "transaction.trace.sql.parametrize") %>
<%= text(form, "transaction.trace.sql.stacktrace.threshold") %>
<%= text(form, "include.packages") %>
<%= text(form, "transaction.tracking.request.interval") %>
<%= check(form, "autoupgrade.enabled") %>
<%= text(form, "scheduleddayofweek") %>
<%= text(form, "scheduledtime") %>
</table>
<input type="submit" value="Save">
</form>
<form method="post" action="agentsettings.do">
<input type="hidden" name="uri" value="<%= h(viewUri) %>">
<input type="hidden" name="disableautoupgrade" value="true">
<input type="submit" value="Disable auto upgrade">
</form>
</body>
</html>
