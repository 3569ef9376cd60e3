<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://jakarta.apache.org/struts/tags-html" prefix="html" %>
<html>
<head><title>JMS server admin</title></head>
<body>
<h1>Connect to a JMS server</h1>
<html:errors/>
<html:form action="/connect" focus="hostName">
<table>
<tr><td>Host</td><td><html:text property="hostName"/></td></tr>
<tr><td>Port</td><td><html:text property="hostPort"/></td></tr>
<tr><td>User</td><td><html:text property="userName"/></td></tr>
<tr><td>Password</td><td><html:password property="password" redisplay="false"/></td></tr>
</table>
<html:submit value="Connect"/>
</html:form>
</body>
</html>
