<%@ include file="/WEB-INF/connected.jspf" %>
<%@ page import="org.apache.struts.util.ResponseUtils" %>
<%
	String name = serverForm.getSecurityName();
	boolean isNew = name == null || name.length() == 0;
	StringBuffer members = new StringBuffer();
%>
<jmq:groupUsers hostName="<%= serverForm.getHostName() %>" hostPort="<%= serverForm.getHostPort() %>"
    userName="<%= serverForm.getUserName() %>" password="<%= serverForm.getPassword() %>"
    groupName="<%= name %>"><% members.append(members.length() > 0 ? "," : "").append(userName); %></jmq:groupUsers>
<html>
<head><title>JMS server admin</title></head>
<body>
<p><html:link page="/menu.jsp">Menu</html:link></p>
<h1><%= isNew ? "New group" : "Group" %> <bean:write name="serverForm" property="securityName"/></h1>
<html:errors/>
<html:form action="/changeGroup">
<input type="hidden" name="action" value="<%= isNew ? "new" : "update" %>">
<table>
<tr><td>Name</td><td>
<% if (isNew) { %>
<input type="text" name="groupName">
<% } else { %>
<input type="hidden" name="groupName" value="<bean:write name="serverForm" property="securityName"/>">
<bean:write name="serverForm" property="securityName"/>
<% } %>
</td></tr>
<tr><td>Members (user names separated by commas)</td>
<td><input type="text" name="userList" size="60" value="<%= ResponseUtils.filter(members.toString()) %>"></td></tr>
</table>
<html:submit value="Save"/>
</html:form>
<p>Users:
<jmq:securityList hostName="<%= serverForm.getHostName() %>" hostPort="<%= serverForm.getHostPort() %>"
    userName="<%= serverForm.getUserName() %>" password="<%= serverForm.getPassword() %>" securityType="user">
<bean:write name="securityName"/>
</jmq:securityList>
</p>
</body>
</html>
