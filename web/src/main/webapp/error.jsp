<%@ page contentType="text/html; charset=UTF-8" isErrorPage="true" %>
<%@ page import="org.apache.struts.util.ResponseUtils" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %>
<html>
<head><title>JMS server admin: error</title></head>
<body>
<p><html:link page="/menu.jsp">Menu</html:link></p>
<h1>Error</h1>
<% for (Throwable t = exception; t != null; t = t.getCause()) { %>
<pre><%= ResponseUtils.filter(String.valueOf(t.getMessage())) %></pre>
<% } %>
</body>
</html>
