<%@ include file="/WEB-INF/connected.jspf" %>
<%
	String name = serverForm.getSecurityName();
	boolean isNew = name == null || name.length() == 0;
%>
<html>
<head><title>JMS server admin</title></head>
<body>
<p><html:link page="/menu.jsp">Menu</html:link></p>
<h1><%= isNew ? "New user" : "User" %> <bean:write name="serverForm" property="securityName"/></h1>
<html:errors/>
<html:form action="/changeUser">
<input type="hidden" name="action" value="<%= isNew ? "new" : "update" %>">
<table>
<tr><td>Name</td><td>
<% if (isNew) { %>
<input type="text" name="userName">
<% } else { %>
<input type="hidden" name="userName" value="<bean:write name="serverForm" property="securityName"/>">
<bean:write name="serverForm" property="securityName"/>
<% } %>
</td></tr>
<tr><td>Password</td><td><input type="password" name="password"></td></tr>
<tr><td>Password again</td><td><input type="password" name="passwordAgain"></td></tr>
</table>
<html:submit value="Save"/>
</html:form>
</body>
</html>
