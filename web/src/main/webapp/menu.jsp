<%@ include file="/WEB-INF/connected.jspf" %>
<html>
<head><title>JMS server admin</title></head>
<body>
<h1>JMS server <bean:write name="serverForm" property="hostName"/>:<bean:write name="serverForm" property="hostPort"/></h1>
<html:errors/>
<ul>
<li><html:link page="/menu.do?action=queue">Queues</html:link></li>
<li><html:link page="/menu.do?action=topic">Topics</html:link></li>
<li><html:link page="/menu.do?action=user">Users</html:link></li>
<li><html:link page="/menu.do?action=group">Groups</html:link></li>
<li><html:link page="/menu.do?action=acl">Access control lists</html:link></li>
<li><html:link page="/import.jsp">Import a configuration</html:link></li>
<li><html:link page="/export">Export the configuration</html:link></li>
<li><html:link page="/login.jsp">Connect to another server</html:link></li>
</ul>
</body>
</html>
