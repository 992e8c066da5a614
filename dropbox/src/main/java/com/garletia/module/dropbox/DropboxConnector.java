package com.garletia.module.dropbox;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;

/**
 * The Dropbox connector: the file operations of the Dropbox API (version 1) on the "dropbox" root. Every
 * request is signed with OAuth 1 (HMAC-SHA1) from the consumer key and secret and the access token and
 * secret. Metadata comes back as the API's JSON text, a download as the file's content, a share link as
 * the API's JSON (url and expires). A refusal or error from the API fails the operation with its status
 * and message.
 */
public class DropboxConnector {
    private static final String ROOT = "dropbox";

    private String consumerKey;
    private String consumerSecret;
    private String apiUrl = "https://api.dropbox.com/1";
    private String contentUrl = "https://api-content.dropbox.com/1";
    private String authorizationUrl = "https://www.dropbox.com/1/oauth/authorize";
    private volatile String accessToken;
    private volatile String accessTokenSecret;

    /** Metadata of the folder (or file) at path, with the folder's entries. */
    public String list(String path) throws Exception {
        return text(call("GET", apiUrl + "/metadata/" + ROOT + encodePath(path) + "?list=true", null));
    }

    /**
     * Stores data as filename in the folder path, passing overwrite on to the API (its own default when
     * null), which decides what happens to a file already there.
     */
    public String uploadFile(InputStream data, Boolean overwrite, String path, String filename) throws Exception {
        String target = (path == null ? "" : path.replaceAll("/+$", "")) + "/" + filename;
        return text(call("PUT", contentUrl + "/files_put/" + ROOT + encodePath(target) + (overwrite == null ? "" : "?overwrite=" + overwrite),
            data == null ? new ByteArrayInputStream(new byte[0]) : data));
    }

    /** The content of the file at path; with delete, the file is removed once its content is read. */
    public InputStream downloadFile(String path, boolean delete) throws Exception {
        byte[] content = call("GET", contentUrl + "/files/" + ROOT + encodePath(path), null);
        if (delete) {
            delete(path);
        }
        return new ByteArrayInputStream(content);
    }

    /** Deletes the file or folder at path; answers its metadata. */
    public String delete(String path) throws Exception {
        return fileop("delete", "path", path);
    }

    public String move(String from, String to) throws Exception {
        return fileop("move", "from_path", from, "to_path", to);
    }

    public String copy(String from, String to) throws Exception {
        return fileop("copy", "from_path", from, "to_path", to);
    }

    public String createFolder(String path) throws Exception {
        return fileop("create_folder", "path", path);
    }

    /** A share link to the file or folder at path; shortUrl asks for the short form (the API's default when null). */
    public String getLink(String path, Boolean shortUrl) throws Exception {
        return text(call("POST", apiUrl + "/shares/" + ROOT + encodePath(path) + (shortUrl == null ? "" : "?short_url=" + shortUrl), null));
    }

    /** POST /fileops/{op} with root and the given name, value pairs as query parameters. */
    private String fileop(String op, String... params) throws Exception {
        StringBuilder url = new StringBuilder(apiUrl).append("/fileops/").append(op).append("?root=").append(ROOT);
        for (int i = 0; i + 1 < params.length; i += 2) {
            url.append('&').append(params[i]).append('=').append(encode(params[i + 1] == null ? "" : params[i + 1]));
        }
        return text(call("POST", url.toString(), null));
    }

    private byte[] call(String method, String url, InputStream body) throws Exception {
        HttpURLConnection connection = open(method, url);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                try (OutputStream out = connection.getOutputStream()) {
                    copy(body, out);
                }
            }
            return read(connection, method);
        } finally {
            connection.disconnect();
        }
    }

    /** Opens a request signed with the consumer and the access token. */
    private HttpURLConnection open(String method, String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        OAuthConsumer consumer = new DefaultOAuthConsumer(consumerKey, consumerSecret);
        consumer.setTokenWithSecret(accessToken, accessTokenSecret);
        consumer.sign(connection);
        return connection;
    }

    private static byte[] read(HttpURLConnection connection, String method) throws IOException {
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                copy(stream, out);
            }
        }
        if (status >= 300) {
            throw new IOException("Dropbox answered " + status + " to " + method + " " + connection.getURL().getPath() + ": "
                + new String(out.toByteArray(), StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }

    private static String text(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** "/a b/c" to "/a%20b/c": each segment percent-encoded, with a leading slash. */
    private static String encodePath(String path) throws IOException {
        StringBuilder encoded = new StringBuilder();
        for (String segment : (path == null ? "" : path).split("/")) {
            if (!segment.isEmpty()) {
                encoded.append('/').append(encode(segment));
            }
        }
        return encoded.length() == 0 ? "/" : encoded.toString();
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    public String getConsumerKey() {
        return consumerKey;
    }

    public void setConsumerKey(String consumerKey) {
        this.consumerKey = consumerKey;
    }

    public String getConsumerSecret() {
        return consumerSecret;
    }

    public void setConsumerSecret(String consumerSecret) {
        this.consumerSecret = consumerSecret;
    }

    public String getApiUrl() {
        return apiUrl;
    }

    public void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public void setContentUrl(String contentUrl) {
        this.contentUrl = contentUrl;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public void setAuthorizationUrl(String authorizationUrl) {
        this.authorizationUrl = authorizationUrl;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** Sets the access token and its secret together. */
    public void setAccessToken(String accessToken, String accessTokenSecret) {
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
    }
}
