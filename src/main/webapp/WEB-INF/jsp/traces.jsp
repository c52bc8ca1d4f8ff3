<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.calvodex.apminsight.server.dao.TransactionInfo" %>
<%!
    static final String TRACE_HEADER = "<tr><th>transaction</th><th>time</th><th>trace</th><th>instance</th><th>resp. time (ms)</th><th>type</th>"
            + "<th>cpu</th><th>sql ms</th><th>exceptions</th><th>external calls</th><th>sql calls</th><th>http code</th></tr>";

    /** The first 12 columns of a trace row (column 0: the transaction id, or its TransactionInfo). */
    static String traceRow(Object[] row) {
        StringBuilder sb = new StringBuilder("<tr>");
        for (int i = 0; i < Math.min(12, row.length); i++) {
            Object value = row[i];
            if (value instanceof TransactionInfo) {
                value = ((TransactionInfo) value).getTransactionName();
            }
            sb.append("<td>").append(h(value)).append("</td>");
        }
        return sb.append("</tr>").toString();
    }
%>
<!DOCTYPE html>
<html>
<head><title>Traces</title></head>
<body>
<h1>Traces</h1>
<%@ include file="common.jspf" %>
<% String traceType = (String) request.getAttribute("traceType"); %>
<p>Type: <% for (String t : new String[] {"ALL", "SLOW_TRANSACTION", "ERRORS"}) { %>
  <% if (t.equals(traceType)) { %><b><%= t %></b><% } else { %><a href="traces.do?uri=<%= u(viewUri) %>&amp;type=<%= t %>"><%= t %></a><% } %>
<% } %></p>
<h2>Transactions by average response time</h2>
<% if (request.getAttribute("slowTransactionsError") != null) { %><p>Error: <%= h(request.getAttribute("slowTransactionsError")) %></p><% } %>
<% List slow = (List) request.getAttribute("slowTransactions");
   if (slow != null) { if (slow.isEmpty()) { %><p>No transactions.</p><% } %>
<table border="1">
<tr><th>transaction id</th><th>avg resp. time (ms)</th></tr>
<% for (Object o : slow) { Object[] row = (Object[]) o; %>
<tr><td><a href="traces.do?uri=<%= u(viewUri) %>&amp;type=<%= traceType %>&amp;transactionid=<%= u(row[0]) %>"><%= h(row[0]) %></a></td><td><%= h(row[1]) %></td></tr>
<% } %>
</table>
<% } %>
<h2>Traces (<%= h(traceType) %>)</h2>
<% if (request.getAttribute("tracesError") != null) { %><p>Error: <%= h(request.getAttribute("tracesError")) %></p><% } %>
<% List traces = (List) request.getAttribute("traces");
   if (traces != null) { if (traces.isEmpty()) { %><p>No traces.</p><% } else { %>
<table border="1">
<%= TRACE_HEADER %>
<% for (Object o : traces) { %><%= traceRow((Object[]) o) %><% } %>
</table>
<% } } %>
<% if (request.getAttribute("transactionid") != null) { %>
<h2>Traces of transaction <%= h(request.getAttribute("transactionid")) %></h2>
<% if (request.getAttribute("otherTracesError") != null) { %><p>Error: <%= h(request.getAttribute("otherTracesError")) %></p><% } %>
<% List other = (List) request.getAttribute("otherTraces");
   if (other != null) { if (other.isEmpty()) { %><p>No traces.</p><% } else { %>
<table border="1">
<%= TRACE_HEADER %>
<% for (Object o : other) { %><%= traceRow((Object[]) o) %><% } %>
</table>
<% } } } %>
</body>
</html>
