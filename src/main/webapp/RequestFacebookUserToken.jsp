<%@ page import="configs.ConfigProperties, java.net.URLEncoder" %><%
	// Facebook's authorize dialog gives back a code at the redirect URI that getOautCodeFa
	// sends again when it exchanges that code for the access token.
	String redirectUri = "http://app-host.example/Tesi2Level/getOautCodeFa?facebook_id=" + request.getParameter("facebook_id");
	response.sendRedirect("https://graph.facebook.com/oauth/authorize?client_id="
			+ new ConfigProperties().getProperty("fb_api_key") + "&redirect_uri=" + URLEncoder.encode(redirectUri, "UTF-8"));
%>
