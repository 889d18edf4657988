<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>DraveVex Identity Provider</title></head>
<% if (request.getAttribute("samlResponse") != null) { %>
<body onload="document.forms[0].submit()">
	<form method="post" action="<%= request.getAttribute("recipitantURL") %>">
		<input type="hidden" name="SAMLResponse" value="<%= request.getAttribute("samlResponse") %>"/>
		<noscript><input type="submit" value="Continue"/></noscript>
	</form>
<% } else { %>
<body>
	<% if (request.getAttribute("error") != null) { %><p><%= request.getAttribute("error") %></p><% } %>
	<form method="post" action="ProcessResponseServlet">
		<p>Username <input name="username"/></p>
		<p>Password <input type="password" name="password"/></p>
		<p>OTC <input name="otc"/></p>
		<p><input type="submit" value="Login"/></p>
	</form>
<% } %>
</body>
</html>
