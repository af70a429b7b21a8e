// Stand-in for the jslideshare library, written from the web app's calls: makes signed GET calls
// to the SlideShare API v2 (api_key, ts, hash = SHA1 hex of shared secret + ts) and parses the XML.
package com.benfante.jslideshare;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Map;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SlideShareConnectorImpl {
    static final String BASE_URL = "http://www.slideshare.net/api/2/";
    private final String apiKey;
    private final String sharedSecret;

    public SlideShareConnectorImpl(String apiKey, String sharedSecret) {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;
    }

    /** Calls METHOD with PARAMS and returns the answer's root element. */
    Element get(String method, Map<String, String> params) {
        try {
            String ts = String.valueOf(System.currentTimeMillis() / 1000);
            StringBuilder hash = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest((sharedSecret + ts).getBytes("UTF-8"))) hash.append(String.format("%02x", b));
            StringBuilder url = new StringBuilder(BASE_URL + method + "?api_key=" + URLEncoder.encode(apiKey, "UTF-8") + "&ts=" + ts + "&hash=" + hash);
            for (Map.Entry<String, String> p : params.entrySet()) url.append('&').append(p.getKey()).append('=').append(URLEncoder.encode(p.getValue(), "UTF-8"));
            HttpURLConnection c = (HttpURLConnection) new URL(url.toString()).openConnection();
            c.setConnectTimeout(30000);
            c.setReadTimeout(60000);
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            if (in == null) throw new SlideShareException(-1, "SlideShare " + method + " answered HTTP " + status, null);
            Element root;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                root = f.newDocumentBuilder().parse(in).getDocumentElement();
            } finally {
                in.close();
            }
            if (root.getTagName().equals("SlideShareServiceError")) {
                Element m = child(root, "Message");
                throw new SlideShareException(m == null ? -1 : Integer.parseInt(m.getAttribute("ID").trim()), m == null ? "SlideShare error" : m.getTextContent().trim(), null);
            }
            if (status != 200) throw new SlideShareException(-1, "SlideShare " + method + " answered HTTP " + status, null);
            return root;
        } catch (SlideShareException e) {
            throw e;
        } catch (Exception e) {
            throw new SlideShareException(-1, "SlideShare " + method + " failed: " + e, e);
        }
    }

    /** The first child element of PARENT named NAME, or null. */
    public static Element child(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(name)) return (Element) n;
        return null;
    }

    /** The trimmed text of PARENT's child NAME, or "" when it has none. */
    public static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? "" : e.getTextContent().trim();
    }
}
