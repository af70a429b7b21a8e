<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Registration failed</title></head>
<body><p>A user with this email is already registered.</p></body>
</html>
