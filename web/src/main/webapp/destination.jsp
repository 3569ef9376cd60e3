<%@ include file="/WEB-INF/connected.jspf" %>
<%
	String type = serverForm.getDestinationType();
	String name = serverForm.getDestinationName();
	boolean isNew = name == null || name.length() == 0;
%>
<html>
<head><title>JMS server admin</title></head>
<body>
<p><html:link page="/menu.jsp">Menu</html:link></p>
<h1><%= isNew ? "New " + type : type %> <bean:write name="serverForm" property="destinationName"/></h1>
<html:errors/>
<jmq:destinationDetail hostName="<%= serverForm.getHostName() %>" hostPort="<%= serverForm.getHostPort() %>"
    userName="<%= serverForm.getUserName() %>" password="<%= serverForm.getPassword() %>"
    destinationType="<%= type %>" destinationName="<%= name %>">
<html:form action="/changeDest">
<input type="hidden" name="action" value="<%= isNew ? "new" : "update" %>">
<input type="hidden" name="destinationType" value="<%= type %>">
<table>
<tr><td>Name</td><td>
<% if (isNew) { %>
<input type="text" name="destinationName">
<% } else { %>
<input type="hidden" name="destinationName" value="<bean:write name="serverForm" property="destinationName"/>">
<bean:write name="serverForm" property="destinationName"/>
<% } %>
</td></tr>
<tr><td>Access control list</td><td><select name="acl">
<jmq:securityList hostName="<%= serverForm.getHostName() %>" hostPort="<%= serverForm.getHostPort() %>"
    userName="<%= serverForm.getUserName() %>" password="<%= serverForm.getPassword() %>" securityType="acl">
<option value="<bean:write name="securityName"/>"<%= securityName.equals(acl) ? " selected" : "" %>><bean:write name="securityName"/></option>
</jmq:securityList>
</select></td></tr>
<tr><td>Durable subscribers allowed</td><td><input type="checkbox" name="durableAllowed" value="true"<%= "true".equals(durableAllowed) ? " checked" : "" %>></td></tr>
<tr><td>Sending enabled</td><td><input type="checkbox" name="enableSend" value="true"<%= "true".equals(enableSend) ? " checked" : "" %>></td></tr>
<tr><td>Receiving enabled</td><td><input type="checkbox" name="enableReceive" value="true"<%= "true".equals(enableReceive) ? " checked" : "" %>></td></tr>
<tr><td>Maximum consumers</td><td><input type="text" name="maxConsumerNum" value="<bean:write name="maxConsumerNum"/>"></td></tr>
<tr><td>Maximum message size (bytes)</td><td><input type="text" name="maxMessageSize" value="<bean:write name="maxMessageSize"/>"></td></tr>
<tr><td>Maximum unconsumed messages</td><td><input type="text" name="maxUnconsumedMsgNum" value="<bean:write name="maxUnconsumedMsgNum"/>"></td></tr>
<tr><td>Maximum unconsumed bytes</td><td><input type="text" name="maxUnconsumedMsgBytes" value="<bean:write name="maxUnconsumedMsgBytes"/>"></td></tr>
<tr><td>Message expiration (ms, 0 for none)</td><td><input type="text" name="messageExpiration" value="<bean:write name="messageExpiration"/>"></td></tr>
</table>
<html:submit value="Save"/>
</html:form>
</jmq:destinationDetail>
</body>
</html>
