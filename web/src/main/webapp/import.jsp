<%@ include file="/WEB-INF/connected.jspf" %>
<html>
<head><title>JMS server admin</title></head>
<body>
<p><html:link page="/menu.jsp">Menu</html:link></p>
<h1>Import a configuration</h1>
<p>A file as <code>jmqconfig -save</code> or Export writes it: its users, groups, access control lists
and destinations are added to the server, and those that exist are updated. A user that exists gets
the password of the file, and those files hold the password <code>default</code> for every user.</p>
<html:errors/>
<html:form action="/import" enctype="multipart/form-data">
<html:file property="file"/>
<html:submit value="Import"/>
</html:form>
</body>
</html>
