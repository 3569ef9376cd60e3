<%@ include file="/WEB-INF/connected.jspf" %>
<%
	// group, user or aclonly (set by the menu)
	String type = serverForm.getSecurityType();
%>
<html>
<head><title>JMS server admin</title></head>
<body>
<p><html:link page="/menu.jsp">Menu</html:link></p>
<h1><%= "group".equals(type) ? "Groups" : "user".equals(type) ? "Users" : "Access control lists" %></h1>
<html:errors/>
<html:form action="/modifySecurity">
<input type="hidden" name="securityType" value="<%= type %>">
<jmq:securityList hostName="<%= serverForm.getHostName() %>" hostPort="<%= serverForm.getHostPort() %>"
    userName="<%= serverForm.getUserName() %>" password="<%= serverForm.getPassword() %>" securityType="<%= type %>">
<input type="radio" name="securityName" value="<bean:write name="securityName"/>"> <bean:write name="securityName"/><br>
</jmq:securityList>
<p>
<input type="submit" name="editButton" value="Edit">
<input type="submit" name="newButton" value="New">
<input type="submit" name="deleteButton" value="Delete">
</p>
</html:form>
</body>
</html>
