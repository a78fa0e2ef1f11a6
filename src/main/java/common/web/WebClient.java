/*
 * Fetches pages over HTTP and decodes them with the given charset. A URL is sent as written, with
 * what a URL can't hold (spaces, Cyrillic letters) percent-encoded in UTF-8.
 */
package common.web;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.zip.GZIPInputStream;

public class WebClient {
    private final String baseUrl;
    private final Charset charset;
    private boolean compress;
    private HttpURLConnection connection;

    /**
     * @param baseUrl prefix of every requested url
     */
    public WebClient(String baseUrl, String charset) {
        this.baseUrl = baseUrl;
        this.charset = Charset.forName(charset);
    }

    /**
     * A client for the one url that getAndDisconnect fetches.
     */
    public WebClient(String url) {
        this(url, "UTF-8");
    }

    /**
     * Asks for gzip responses.
     */
    public void compress() {
        compress = true;
    }

    /**
     * @return the body, "" when it is empty
     * @throws IOException on a failed request or a status other than 2xx
     */
    public String getString(String url) throws IOException {
        URL u = new URL(baseUrl + url);
        try {
            u = new URL(new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(),
                    u.getRef()).toASCIIString());
        } catch (URISyntaxException ex) {
            throw new IOException(ex);
        }
        connection = (HttpURLConnection) u.openConnection();
        if (compress) {
            connection.setRequestProperty("Accept-Encoding", "gzip");
        }
        int status = connection.getResponseCode();
        if (status / 100 != 2) {
            throw new IOException("HTTP " + status + " for " + u);
        }
        try (InputStream in = "gzip".equals(connection.getContentEncoding())
                ? new GZIPInputStream(connection.getInputStream()) : connection.getInputStream()) {
            return new String(in.readAllBytes(), charset);
        }
    }

    /**
     * @return the body when it contains phrase, else ""
     */
    public String getWithCheckPhrase(String url, String phrase) throws IOException {
        String html = getString(url);
        return html.contains(phrase) ? html : "";
    }

    /**
     * Fetches the constructor's url, then disconnects.
     */
    public String getAndDisconnect() throws IOException {
        try {
            return getString("");
        } finally {
            disconnect();
        }
    }

    public void disconnect() {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
}
