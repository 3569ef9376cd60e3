<%@ include file="/WEB-INF/connected.jspf" %>
<% String type = serverForm.getDestinationType(); %>
<html>
<head><title>JMS server admin</title></head>
<body>
<p><html:link page="/menu.jsp">Menu</html:link></p>
<h1><%= "queue".equals(type) ? "Queues" : "Topics" %></h1>
<html:errors/>
<html:form action="/modifyDest">
<input type="hidden" name="destinationType" value="<%= type %>">
<jmq:destinationList hostName="<%= serverForm.getHostName() %>" hostPort="<%= serverForm.getHostPort() %>"
    userName="<%= serverForm.getUserName() %>" password="<%= serverForm.getPassword() %>" destinationType="<%= type %>">
<input type="radio" name="destinationName" value="<bean:write name="destinationName"/>"> <bean:write name="destinationName"/><br>
</jmq:destinationList>
<p>
<input type="submit" name="editButton" value="Edit">
<input type="submit" name="newButton" value="New">
<input type="submit" name="deleteButton" value="Delete">
</p>
</html:form>
</body>
</html>
