<%@ include file="/WEB-INF/connected.jspf" %>
<%@ page import="org.apache.struts.util.ResponseUtils" %>
<%
	String name = serverForm.getSecurityName();
	boolean isNew = name == null || name.length() == 0;
	// name-PERMISSION,PERMISSION:name2-PERMISSION..., as ChangeAclAction reads it
	StringBuffer principals = new StringBuffer();
%>
<jmq:aclPrincipals hostName="<%= serverForm.getHostName() %>" hostPort="<%= serverForm.getHostPort() %>"
    userName="<%= serverForm.getUserName() %>" password="<%= serverForm.getPassword() %>"
    aclName="<%= name %>"><% principals.append(principals.length() > 0 ? ":" : "").append(principal).append("-").append(permission); %></jmq:aclPrincipals>
<html>
<head><title>JMS server admin</title></head>
<body>
<p><html:link page="/menu.jsp">Menu</html:link></p>
<h1><%= isNew ? "New access control list" : "Access control list" %> <bean:write name="serverForm" property="securityName"/></h1>
<html:errors/>
<html:form action="/changeAcl">
<input type="hidden" name="action" value="<%= isNew ? "new" : "update" %>">
<table>
<tr><td>Name</td><td>
<% if (isNew) { %>
<input type="text" name="aclName">
<% } else { %>
<input type="hidden" name="aclName" value="<bean:write name="serverForm" property="securityName"/>">
<bean:write name="serverForm" property="securityName"/>
<% } %>
</td></tr>
<tr><td>Principals (name-PERMISSION,PERMISSION:name-PERMISSION...; the permissions are CONSUME, PRODUCE and MANAGE)</td>
<td><input type="text" name="principalList" size="60" value="<%= ResponseUtils.filter(principals.toString()) %>"></td></tr>
</table>
<html:submit value="Save"/>
</html:form>
<p>Users and groups:
<jmq:securityList hostName="<%= serverForm.getHostName() %>" hostPort="<%= serverForm.getHostPort() %>"
    userName="<%= serverForm.getUserName() %>" password="<%= serverForm.getPassword() %>" securityType="usergroup">
<bean:write name="securityName"/>
</jmq:securityList>
</p>
</body>
</html>
