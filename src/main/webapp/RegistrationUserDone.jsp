<%@ page contentType="text/html; charset=UTF-8" %>
<html>
<head><title>Registration done</title></head>
<body><p>Your registration has been completed.</p></body>
</html>
