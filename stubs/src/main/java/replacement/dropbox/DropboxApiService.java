// Replacement for the Dropbox API (version 1), written for runs and tests on this machine.
package replacement.dropbox;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Serves the Dropbox API version 1 on 127.0.0.1 over files kept in a temporary folder. The real service
 * answered OAuth, metadata, fileops and shares on its API host, files and files_put on a separate content
 * host, and authorize on its web host; here one server answers all of them, on the dropbox root. Every
 * /1/ route but authorize is OAuth 1 signed (HMAC-SHA1) with a consumer registered through addConsumer.
 */
public class DropboxApiService implements HttpHandler {

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final Pattern HEADER_PARAM = Pattern.compile("([\\w-]+)\\s*=\\s*\"([^\"]*)\"");
    /**
     * Every token reports this one uid, so there is a single account. The real service returned
     * the id of the user who approved the app.
     */
    private static final String UID = "1";
    private static final int NONE = 0, REQUEST = 1, ACCESS = 2;
    private static final long SHARE_LIFETIME = 365L * 24 * 3600 * 1000;

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> consumers = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();
    private final Map<String, Long> revs = new HashMap<>();
    private long lastRev;
    private HttpServer server;
    private Path folder;

    private static class Token {
        String key, secret, consumer, callback, verifier;
        int kind;
    }

    private static class ApiError extends Exception {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public static void main(String[] args) {
        int port = 8091;
        Map<String, String> given = new LinkedHashMap<>();
        for (int i = 0; i < args.length; i++) {
            if ("--consumer".equals(args[i]) && i + 1 < args.length) {
                String[] pair = args[++i].split(":", 2);
                given.put(pair[0], pair.length > 1 ? pair[1] : "");
            } else {
                port = Integer.parseInt(args[i]);
            }
        }
        final DropboxApiService service = start(port);
        for (Map.Entry<String, String> e : given.entrySet()) {
            service.addConsumer(e.getKey(), e.getValue());
        }
        Runtime.getRuntime().addShutdownHook(new Thread(service::stop));
        System.out.println("Dropbox API replacement at " + service.getBaseUrl() + " (files in " + service.folder
            + ", consumers " + given.keySet() + ")");
    }

    public static DropboxApiService start(int port) {
        DropboxApiService service = new DropboxApiService();
        try {
            service.folder = Files.createTempDirectory("dropbox-api");
            Files.createDirectories(service.folder.resolve("dropbox"));
            service.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        service.server.createContext("/", service);
        service.server.start();
        return service;
    }

    public void addConsumer(String key, String secret) {
        consumers.put(key, secret);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        try {
            // Every stored file is deleted, so a new start begins empty, whereas the real service
            // kept a user's files between sessions.
            deleteTree(folder);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            // Requests are handled one at a time under this lock, whereas the real service served
            // them concurrently.
            synchronized (this) {
                route(ex);
            }
        } catch (ApiError e) {
            sendJson(ex, e.status, Collections.singletonMap("error", e.getMessage()));
        } catch (Exception e) {
            sendJson(ex, 500, Collections.singletonMap("error", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String[] parts = ex.getRequestURI().getPath().split("/", 5);
        String op = parts.length > 2 ? parts[2] : "";
        Map<String, String> params = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (!op.equals("files_put") && type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8), params);
        }
        if (parts.length < 3 || !parts[1].equals("1")) {
            throw new ApiError(404, "Unknown route: " + ex.getRequestURI().getPath());
        }
        if (op.equals("oauth") && parts.length == 4) {
            oauth(ex, method, parts[3], params);
            return;
        }
        boolean fileops = op.equals("fileops") && parts.length == 4;
        String want = op.equals("metadata") || op.equals("files") ? "GET"
            : op.equals("files_put") ? "PUT" : op.equals("shares") || fileops ? "POST" : null;
        if (want == null || (!fileops && parts.length < 4)) {
            throw new ApiError(404, "Unknown route: " + ex.getRequestURI().getPath());
        }
        if (!want.equals(method) && !(want.equals("PUT") && method.equals("POST"))) {
            throw new ApiError(405, "Use " + want + " for /1/" + op);
        }
        authenticate(ex, params, ACCESS);
        if (fileops) {
            fileop(ex, parts[3], params);
            return;
        }
        String root = parts[3];
        String path = parts.length > 4 ? parts[4] : "";
        Path f = file(root, path);
        if (op.equals("files_put")) {
            // The parent_rev parameter is ignored, so an upload is never renamed for being based
            // on an old revision, as the real API did.
            upload(ex, root, f, !"false".equals(params.get("overwrite")));
            return;
        }
        // The metadata hash parameter is ignored, so this never answers 304 Not Modified as the
        // real API did when the folder was unchanged.
        if (!Files.exists(f)) {
            throw notFound(path);
        }
        if (op.equals("metadata")) {
            sendJson(ex, 200, metadata(root, f, !"false".equals(params.get("list"))));
        } else if (op.equals("files")) {
            if (Files.isDirectory(f)) {
                throw new ApiError(404, "Path '" + norm(path) + "' is a folder");
            }
            ex.getResponseHeaders().set("x-dropbox-metadata", JSON.writeValueAsString(metadata(root, f, false)));
            ex.getResponseHeaders().set("Content-Type", mime(f));
            // The rev parameter and any Range header are ignored, so the whole current content is
            // always sent. The real API could return an older revision or a byte range.
            long size = Files.size(f);
            ex.sendResponseHeaders(200, size == 0 ? -1 : size);
            Files.copy(f, ex.getResponseBody());
        } else {
            share(ex, f, !"false".equals(params.get("short_url")));
        }
    }

    private void oauth(HttpExchange ex, String method, String step, Map<String, String> params) throws Exception {
        if (step.equals("authorize") && method.equals("GET")) {
            Token request = tokens.get(params.get("oauth_token"));
            if (request == null || request.kind != REQUEST) {
                throw new ApiError(401, "Invalid or expired oauth_token");
            }
            // The request token is approved at once, with no login or consent page as on the real
            // web host. The verifier drawn here is what access_token later checks.
            request.verifier = randomHex();
            String callback = params.containsKey("oauth_callback") ? params.get("oauth_callback") : request.callback;
            String answer = "oauth_token=" + encode(request.key) + "&oauth_verifier=" + encode(request.verifier)
                + "&uid=" + UID;
            if (callback == null || callback.isEmpty()) {
                send(ex, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
            } else {
                ex.getResponseHeaders().set("Location", callback + (callback.contains("?") ? "&" : "?") + answer);
                ex.sendResponseHeaders(302, -1);
            }
            return;
        }
        if (!method.equals("POST") || !(step.equals("request_token") || step.equals("access_token"))) {
            throw new ApiError(404, "Unknown route: " + method + " /1/oauth/" + step);
        }
        Token token;
        if (step.equals("request_token")) {
            authenticate(ex, params, NONE);
            token = newToken(REQUEST, params.get("oauth_consumer_key"));
            token.callback = params.get("oauth_callback");
        } else {
            Token request = authenticate(ex, params, REQUEST);
            if (request.verifier == null || !request.verifier.equals(params.get("oauth_verifier"))) {
                throw new ApiError(401, "Request token not authorized, or wrong oauth_verifier");
            }
            tokens.remove(request.key);
            token = newToken(ACCESS, request.consumer);
        }
        String answer = "oauth_token_secret=" + token.secret + "&oauth_token=" + token.key
            + (token.kind == ACCESS ? "&uid=" + UID : "");
        send(ex, 200, "text/plain", answer.getBytes(StandardCharsets.UTF_8));
    }

    /** Checks the OAuth 1 signature; the header's oauth_* parameters are merged into params. */
    private Token authenticate(HttpExchange ex, Map<String, String> params, int kind) throws Exception {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.regionMatches(true, 0, "OAuth ", 0, 6)) {
            Matcher m = HEADER_PARAM.matcher(header.substring(6));
            while (m.find()) {
                if (!m.group(1).equals("realm")) {
                    params.put(m.group(1), decode(m.group(2), false));
                }
            }
        }
        String consumer = params.get("oauth_consumer_key");
        String consumerSecret = consumer == null ? null : consumers.get(consumer);
        if (consumerSecret == null) {
            throw new ApiError(401, "Unknown or missing oauth_consumer_key");
        }
        String key = params.get("oauth_token");
        Token token = key == null || key.isEmpty() ? null : tokens.get(key);
        if (kind == NONE ? key != null && !key.isEmpty()
            : token == null || token.kind != kind || !token.consumer.equals(consumer)) {
            throw new ApiError(401, kind == ACCESS ? "Invalid or missing access token" : "Invalid request token");
        }
        String secrets = encode(consumerSecret) + "&" + (token == null ? "" : encode(token.secret));
        String method = params.get("oauth_signature_method");
        // Only HMAC-SHA1 is accepted here, while the real API also accepted PLAINTEXT signatures.
        if (!"HMAC-SHA1".equals(method)) {
            throw new ApiError(401, "Unsupported oauth_signature_method: " + method);
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secrets.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(baseString(ex, params).getBytes(StandardCharsets.UTF_8)));
        String signature = params.get("oauth_signature");
        if (signature == null || !MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
            signature.getBytes(StandardCharsets.UTF_8))) {
            throw new ApiError(401, "Invalid oauth_signature");
        }
        return token;
    }

    /** METHOD&enc(http://host[:port]/raw-path)&enc(sorted enc(name)=enc(value) pairs joined by &). */
    private String baseString(HttpExchange ex, Map<String, String> params) {
        String host = ex.getRequestHeaders().getFirst("Host");
        host = (host == null ? "127.0.0.1:" + getPort() : host).toLowerCase(Locale.ROOT);
        if (host.endsWith(":80")) {
            host = host.substring(0, host.length() - 3);
        }
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().equals("oauth_signature")) {
                sorted.put(encode(e.getKey()), encode(e.getValue()));
            }
        }
        StringBuilder pairs = new StringBuilder();
        for (Map.Entry<String, String> e : sorted.entrySet()) {
            pairs.append(pairs.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        return ex.getRequestMethod().toUpperCase(Locale.ROOT) + "&"
            + encode("http://" + host + ex.getRequestURI().getRawPath()) + "&" + encode(pairs.toString());
    }

    private void upload(HttpExchange ex, String root, Path f, boolean overwrite) throws Exception {
        if (f.equals(rootDir(root))) {
            throw new ApiError(403, "Cannot upload to the root folder itself");
        }
        if (Files.isDirectory(f) || (Files.exists(f) && !overwrite)) {
            // As the real API did: a name already taken gets a free one, "name (1).ext", "name (2).ext", ...
            String name = f.getFileName().toString();
            int dot = name.lastIndexOf('.');
            String base = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";
            Path free = f;
            for (int n = 1; Files.exists(free); n++) {
                free = f.resolveSibling(base + " (" + n + ")" + ext);
            }
            f = free;
        }
        makeParents(f);
        Files.copy(ex.getRequestBody(), f, StandardCopyOption.REPLACE_EXISTING);
        revs.put(f.toString(), ++lastRev);
        sendJson(ex, 200, metadata(root, f, false));
    }

    private void fileop(HttpExchange ex, String op, Map<String, String> params) throws Exception {
        String root = required(params, "root");
        if (op.equals("create_folder") || op.equals("delete")) {
            String path = required(params, "path");
            Path f = file(root, path);
            if (op.equals("create_folder")) {
                if (Files.exists(f)) {
                    throw new ApiError(403, "There is already a file or folder at '" + norm(path) + "'");
                }
                makeParents(f);
                Files.createDirectory(f);
                sendJson(ex, 200, metadata(root, f, false));
                return;
            }
            if (!Files.exists(f)) {
                throw notFound(path);
            }
            if (f.equals(rootDir(root))) {
                throw new ApiError(403, "Cannot delete the root folder");
            }
            Map<String, Object> meta = metadata(root, f, false);
            meta.put("is_deleted", true);
            deleteTree(f);
            forget(f);
            sendJson(ex, 200, meta);
            return;
        }
        if (!op.equals("move") && !op.equals("copy")) {
            throw new ApiError(404, "Unknown route: /1/fileops/" + op);
        }
        String fromPath = required(params, "from_path");
        String toPath = required(params, "to_path");
        Path from = file(root, fromPath);
        Path to = file(root, toPath);
        if (!Files.exists(from)) {
            throw notFound(fromPath);
        }
        if (Files.exists(to)) {
            throw new ApiError(403, "There is already a file or folder at '" + norm(toPath) + "'");
        }
        if (to.startsWith(from)) {
            throw new ApiError(403, "Cannot " + op + " '" + norm(fromPath) + "' into itself");
        }
        makeParents(to);
        if (op.equals("move")) {
            Files.move(from, to);
            forget(from);
        } else {
            try (Stream<Path> all = Files.walk(from)) {
                for (Path p : (Iterable<Path>) all::iterator) {
                    Files.copy(p, to.resolve(from.relativize(p).toString()));
                }
            }
        }
        sendJson(ex, 200, metadata(root, to, false));
    }

    private void share(HttpExchange ex, Path f, boolean shortUrl) throws Exception {
        String id = randomHex();
        Map<String, Object> link = new LinkedHashMap<>();
        // These links point back at this server, where route answers 404 for the /l/ and /s/
        // paths. The real service's links opened the shared file.
        link.put("url", getBaseUrl() + (shortUrl ? "/l/" + id
            : "/s/" + id + "/" + encode(f.getFileName() == null ? "" : f.getFileName().toString())));
        link.put("expires", date(System.currentTimeMillis() + SHARE_LIFETIME));
        sendJson(ex, 200, link);
    }

    private Map<String, Object> metadata(String root, Path f, boolean list) throws IOException, ApiError {
        boolean dir = Files.isDirectory(f);
        long bytes = dir ? 0 : Files.size(f);
        long rev = revs.computeIfAbsent(f.toString(), k -> ++lastRev);
        String modified = date(Files.getLastModifiedTime(f).toMillis());
        String path = rootDir(root).relativize(f).toString().replace(File.separatorChar, '/');
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("size", size(bytes));
        m.put("bytes", bytes);
        m.put("path", "/" + path);
        m.put("is_dir", dir);
        m.put("rev", Long.toHexString(rev));
        m.put("revision", rev);
        // thumb_exists is always false and the icon is only folder or page_white here, whereas the
        // real API set thumb_exists for images and picked icons by file type.
        m.put("thumb_exists", false);
        m.put("icon", dir ? "folder" : "page_white");
        m.put("modified", modified);
        if (!dir) {
            m.put("client_mtime", modified);
            m.put("mime_type", mime(f));
        }
        m.put("root", root);
        if (dir && list) {
            List<Path> children = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(f)) {
                stream.forEach(children::add);
            }
            Collections.sort(children);
            List<Object> contents = new ArrayList<>();
            for (Path child : children) {
                contents.add(metadata(root, child, false));
            }
            m.put("contents", contents);
        }
        return m;
    }

    private Path rootDir(String root) throws ApiError {
        // Only the dropbox root exists here; the real API also accepted sandbox for app-folder
        // apps.
        if (root.equals("dropbox")) {
            return folder.resolve(root);
        }
        throw new ApiError(400, "Invalid root '" + root + "': use dropbox");
    }

    private Path file(String root, String path) throws ApiError {
        Path f = rootDir(root);
        for (String s : path.split("/")) {
            if (s.equals(".") || s.equals("..")) {
                throw new ApiError(400, "Invalid path '" + path + "'");
            }
            f = s.isEmpty() ? f : f.resolve(s);
        }
        return f;
    }

    private void makeParents(Path f) throws ApiError, IOException {
        try {
            Files.createDirectories(f.getParent());
        } catch (FileAlreadyExistsException e) {
            throw new ApiError(403, "A file is in the way of the folder '" + f.getParent().getFileName() + "'");
        }
    }

    private void forget(Path f) {
        String key = f.toString();
        revs.keySet().removeIf(k -> k.equals(key) || k.startsWith(key + File.separator));
    }

    private Token newToken(int kind, String consumer) {
        Token token = new Token();
        token.kind = kind;
        token.consumer = consumer;
        token.key = randomHex();
        token.secret = randomHex();
        tokens.put(token.key, token);
        return token;
    }

    private String randomHex() {
        byte[] bytes = new byte[8];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static ApiError notFound(String path) {
        return new ApiError(404, "Path '" + norm(path) + "' not found");
    }

    private static String required(Map<String, String> params, String name) throws ApiError {
        String value = params.get(name);
        if (value == null) {
            throw new ApiError(400, "Missing parameter: " + name);
        }
        return value;
    }

    private static String norm(String path) {
        return ("/" + path).replaceAll("/+", "/").replaceAll("(.)/$", "$1");
    }

    private static String mime(Path f) {
        String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
        return type == null ? "application/octet-stream" : type;
    }

    private static String size(long bytes) {
        if (bytes < 1024) {
            return bytes + (bytes == 1 ? " byte" : " bytes");
        }
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < 3) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", value, new String[] {"KB", "MB", "GB", "TB"}[unit]);
    }

    private static String date(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** RFC 3986 percent-encoding, as OAuth 1 wants it. */
    private static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String decode(String s, boolean plusIsSpace) {
        try {
            return URLDecoder.decode(plusIsSpace ? s : s.replace("+", "%2B"), "UTF-8");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                params.put(decode(eq < 0 ? pair : pair.substring(0, eq), true),
                    eq < 0 ? "" : decode(pair.substring(eq + 1), true));
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void deleteTree(Path f) throws IOException {
        if (Files.isDirectory(f)) {
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(f)) {
                for (Path child : stream) {
                    deleteTree(child);
                }
            }
        }
        Files.deleteIfExists(f);
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json", JSON.writeValueAsBytes(body));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            ex.getResponseBody().write(body);
        }
    }
}
