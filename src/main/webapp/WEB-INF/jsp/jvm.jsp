<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.calvodex.apminsight.server.dao.ApplicationInfo, com.calvodex.apminsight.server.dao.InstanceInfo" %>
<%!
    static String table(String title, Object rows, String header) {
        StringBuilder sb = new StringBuilder("<h2>").append(h(title)).append("</h2>");
        List list = (List) rows;
        if (list == null || list.isEmpty()) {
            return sb.append("<p>No data.</p>").toString();
        }
        sb.append("<table border=\"1\"><tr>");
        for (String column : header.split(",")) {
            sb.append("<th>").append(h(column)).append("</th>");
        }
        sb.append("</tr>");
        for (Object row : list) {
            sb.append(cells((Object[]) row));
        }
        return sb.append("</table>").toString();
    }

    /** The memory pool row with the pool's name where the table stores its number. */
    static Object[] named(Object[] pool) {
        if (pool != null && pool.length > 0 && pool[0] instanceof Number) {
            pool = pool.clone();
            pool[0] = com.calvodex.apminsight.common.metric.MetricConstants.MemoryPool.getPoolNameForValue(((Number) pool[0]).intValue());
        }
        return pool;
    }
%>
<!DOCTYPE html>
<html>
<head><title>JVM</title></head>
<body>
<%@ include file="common.jspf" %>
<%
    ApplicationInfo appInfo = (ApplicationInfo) request.getAttribute("appInfo");
    List instances = (List) request.getAttribute("jvmInstances");
    Map jvmMetrics = (Map) request.getAttribute("jvmMetrics");
%>
<h1>JVM: <%= h(appInfo.getApplicationName()) %></h1>
<h2>Instances</h2>
<ul>
<% for (Object o : instances) { InstanceInfo ins = (InstanceInfo) o; if (ins == null) continue; %>
  <li><a href="jvm.do?uri=<%= u("/apminsight/ins/" + ins.getInstanceId()) %>"><%= h(ins.getInstanceName()) %></a> (<%= h(ins.getHost()) %>:<%= ins.getPort() %>)</li>
<% } %>
</ul>
<%= table("Latest values", request.getAttribute("jvmInfo"), "instance,time,heap used,heap max,non-heap used,cpu %,threads,classes loaded") %>
<h2>Over the window</h2>
<table border="1">
<% for (Object e : new TreeMap(jvmMetrics).entrySet()) { Map.Entry entry = (Map.Entry) e; %>
<tr><td><%= h(entry.getKey()) %></td><td><%= h(entry.getValue()) %></td></tr>
<% } %>
</table>
<h2>Memory pools</h2>
<table border="1">
<tr><th></th><th>pool</th><th>avg used</th><th>max used</th><th>committed</th><th>max</th><th>init</th></tr>
<tr><td>heap</td><%= cells(named((Object[]) request.getAttribute("heapPool"))).replaceAll("^<tr>|</tr>$", "") %></tr>
<tr><td>non-heap</td><%= cells(named((Object[]) request.getAttribute("nonHeapPool"))).replaceAll("^<tr>|</tr>$", "") %></tr>
</table>
<h2>Garbage collectors (by <%= h(request.getAttribute("sortby")) %>)</h2>
<p>Sort: <% for (String s : new String[] {"TotalTime", "TotalCollections", "CurrentCollections", "CurrentTime"}) { %>
  <a href="jvm.do?uri=<%= u(viewUri) %>&amp;sortby=<%= s %>"><%= s %></a> <% } %></p>
<table border="1">
<tr><th>collector</th><th>collections</th><th>time (ms)</th><th>total collections</th><th>total time (ms)</th></tr>
<% for (Object o : (List) request.getAttribute("gcList")) { Object[] gc = (Object[]) o; %>
<tr><td><a href="jvm.do?uri=<%= u(viewUri) %>&amp;gcname=<%= u(gc[0]) %>"><%= h(gc[0]) %></a></td>
<% for (int i = 1; i < gc.length; i++) { %><td><%= h(gc[i]) %></td><% } %></tr>
<% } %>
</table>
<% if (request.getAttribute("gcname") != null) { %>
<%= table("Collector " + request.getAttribute("gcname"), request.getAttribute("gcRawData"), "time,collections,time (ms)") %>
<% } %>
<%= table("Threads", request.getAttribute("threadDetails"), "time,threads,daemon,peak,runnable,blocked,waiting,timed waiting,deadlocked") %>
<%= table("Deadlocked threads", request.getAttribute("dlThreads"), "stack trace,time,thread,thread id,state,lock,lock owner") %>
<% Map environment = (Map) request.getAttribute("jvmEnvironment");
   if (environment != null) { %>
<h2>Environment</h2>
<% if (environment.isEmpty()) { %><p>No environment.</p><% } %>
<table border="1">
<% for (Object e : new TreeMap(environment).entrySet()) { Map.Entry entry = (Map.Entry) e; %>
<tr><td><%= h(entry.getKey()) %></td><td><%= h(entry.getValue()) %></td></tr>
<% } %>
</table>
<h3>Java arguments</h3>
<ul><% for (Object arg : (List) request.getAttribute("javaArgs")) { %><li><%= h(arg) %></li><% } %></ul>
<% Map paths = (Map) request.getAttribute("paths");
   for (Object e : paths.entrySet()) { Map.Entry entry = (Map.Entry) e; %>
<h3><%= h(entry.getKey()) %></h3>
<ul><% for (Object p : (List) entry.getValue()) { %><li><%= h(p) %></li><% } %></ul>
<% } } %>
</body>
</html>
