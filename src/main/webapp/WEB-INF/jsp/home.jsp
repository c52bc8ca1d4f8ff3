<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.calvodex.apminsight.server.dao.ApplicationInfo, com.calvodex.apminsight.client.struts.bean.ApdexInfo, com.calvodex.apminsight.client.struts.bean.RTInfo" %>
<!DOCTYPE html>
<html>
<head><title>Applications</title></head>
<body>
<h1>Applications</h1>
<%@ include file="common.jspf" %>
<%
    List applications = (List) request.getAttribute("applications");
    Map homeValues = (Map) request.getAttribute("homeValues");
    String window = viewUri != null && viewUri.contains("/TW=") ? viewUri.substring(viewUri.indexOf("/TW=")) : "";
%>
<% if (request.getAttribute("homeValuesError") != null) { %><p>Error: <%= h(request.getAttribute("homeValuesError")) %></p><% } %>
<% if (applications == null || applications.isEmpty()) { %>
<p>No applications.</p>
<% } else { %>
<table border="1">
<tr><th>Application</th><th>Agent</th><th>Instances</th><th>Apdex</th><th>Satisfied</th><th>Tolerating</th><th>Frustrated</th>
<th>Avg resp. time (ms)</th><th>Min</th><th>Max</th><th>Throughput (/min)</th><th>Requests</th><th>Errors</th></tr>
<% for (Object o : applications) {
       ApplicationInfo app = (ApplicationInfo) o;
       Object[] values = homeValues != null ? (Object[]) homeValues.get(app.getApplicationId()) : null;
       ApdexInfo apdex = values != null ? (ApdexInfo) values[0] : null;
       RTInfo rt = values != null ? (RTInfo) values[1] : null;
       String appUri = "/apminsight/app/" + app.getApplicationId() + window; %>
<tr>
  <td><a href="overview.do?uri=<%= u(appUri) %>"><%= h(app.getApplicationName()) %></a></td>
  <td><%= h(app.getAgentType()) %></td>
  <td><%= app.getInstanceCount() %></td>
<% if (apdex != null) { %>
  <td><%= apdex.getApdex() %></td><td><%= apdex.getSatisfiedCount() %></td><td><%= apdex.getToleratingCount() %></td><td><%= apdex.getFrustratedCount() %></td>
<% } else { %>
  <td>-</td><td>-</td><td>-</td><td>-</td>
<% } %>
<% if (rt != null) { %>
  <td><%= rt.getAvgRT() %></td><td><%= rt.getMinRT() %></td><td><%= rt.getMaxRT() %></td><td><%= rt.getThroughput() %></td><td><%= rt.getRequestCount() %></td><td><%= rt.getErrorCount() %></td>
<% } else { %>
  <td>-</td><td>-</td><td>-</td><td>-</td><td>-</td><td>-</td>
<% } %>
</tr>
<% } %>
</table>
<% } %>
</body>
</html>
