// Replacement for the API platform that the garletia client (APIPlatformRestClient) talks to, written for runs and tests on this machine.
package replacement.platform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

/**
 * In-memory API platform on 127.0.0.1: organisation client credentials, tokens, APIs with versions,
 * endpoints, policies, application clients, SLA tiers, contracts and analytics events. The base
 * URIs the client reads are {@link #clientProperties()}; routes are named for {@link #requestCount}.
 */
public class ApiPlatformService {

    public static final String PLATFORM = "/apiplatform";
    public static final String CORE_SERVICES = "/accounts";
    public static final String CONTRACTS = "/apigateway/ccs";
    public static final String ANALYTICS = "/analytics";
    private static final String ORG_API = PLATFORM + "/repository/v2/organizations/([^/]+)/apis";
    private static final String VERSION = ORG_API + "/(\\d+)/versions/(\\d+)";
    private static final Pattern RESOURCE = Pattern.compile("/orgs/([^/]+)/apis/(\\d+)/versions/(\\d+)");
    private static final long TOKEN_TTL_MILLIS = 60 * 60 * 1000L;

    private enum Auth { NONE, ACCESS, PORTAL }

    private interface Action { Reply run(Request request) throws Exception; }

    private static final class Route {
        final String name; final String method; final Pattern pattern; final Auth auth; final Action action;
        Route(String name, String method, String regex, Auth auth, Action action) {
            this.name = name; this.method = method; this.pattern = Pattern.compile(regex); this.auth = auth; this.action = action;
        }
    }

    private static final class Request {
        Matcher path; Map<String, String> query; byte[] body; HttpExchange exchange;
        String group(int i) throws IOException { return URLDecoder.decode(path.group(i).replace("+", "%2B"), "UTF-8"); }
        int id(int i) { return Integer.parseInt(path.group(i)); }
        String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    private static final class Reply {
        final int status; final byte[] body; final String contentType;
        final Map<String, String> headers = new LinkedHashMap<String, String>();
        Reply(int status, byte[] body, String contentType) { this.status = status; this.body = body; this.contentType = contentType; }
    }

    private static final class App {
        final int id; final String clientId, secret, name; final List<String> redirectUris;
        App(int id, String clientId, String secret, String name, List<String> redirectUris) {
            this.id = id; this.clientId = clientId; this.secret = secret; this.name = name; this.redirectUris = redirectUris;
        }
    }

    private static final class Api {
        final int id; final String name, description; final JsonNode tags;
        final Map<Integer, Version> versions = new LinkedHashMap<Integer, Version>();
        Api(int id, String name, String description, JsonNode tags) {
            this.id = id; this.name = name; this.description = description; this.tags = tags;
        }
    }

    private static final class Version {
        final int id, apiId; final String name, description; JsonNode endpoint, rootRaml; long lastActive;
        final Map<Integer, ObjectNode> policies = new LinkedHashMap<Integer, ObjectNode>();
        Version(int id, int apiId, String name, String description) {
            this.id = id; this.apiId = apiId; this.name = name; this.description = description;
        }
    }

    private static final class Contract {
        final int id, versionId; final String clientId; final Integer tierId;
        Contract(int id, int versionId, String clientId, Integer tierId) {
            this.id = id; this.versionId = versionId; this.clientId = clientId; this.tierId = tierId;
        }
    }

    private static final class Failure extends RuntimeException {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private final ObjectMapper mapper = new ObjectMapper();
    private final SecureRandom random = new SecureRandom();
    private final AtomicInteger ids = new AtomicInteger();
    private final String organizationId = "org-" + Integer.toHexString(random.nextInt() & 0xfffffff);
    private final Map<String, String> orgClients = new LinkedHashMap<String, String>();
    private final Map<String, Long> accessTokens = new LinkedHashMap<String, Long>();
    private final Map<String, Long> portalTokens = new LinkedHashMap<String, Long>();
    private final Map<String, App> apps = new LinkedHashMap<String, App>();
    private final Map<Integer, Api> apis = new LinkedHashMap<Integer, Api>();
    private final Map<Integer, ObjectNode> tiers = new LinkedHashMap<Integer, ObjectNode>();
    private final Map<Integer, Contract> contracts = new LinkedHashMap<Integer, Contract>();
    private final List<JsonNode> analyticsEvents = new ArrayList<JsonNode>();
    private final Map<String, AtomicInteger> counts = new ConcurrentHashMap<String, AtomicInteger>();
    private final List<Route> routes = new ArrayList<Route>();
    private volatile int outageStatus;
    private volatile long outageUntil;
    private volatile String outageRoute;
    private HttpServer server;
    private ExecutorService executor;

    public static void main(String[] args) throws IOException {
        ApiPlatformService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8092);
        if (args.length > 1) {
            String[] org = args[1].split(":", 2);
            service.addOrgClient(org[0], org[1]);
        }
        for (int i = 2; i < args.length; i++) {
            String[] app = args[i].split(":", 3);
            service.addApplicationClient(app[0], app[1], app.length > 2 ? app[2] : app[0]);
        }
        System.out.println("API platform replacement listening on " + service.getBaseUrl()
                + " (organization " + service.getOrganizationId() + ")");
        for (Map.Entry<String, String> property : service.clientProperties().entrySet()) {
            System.out.println("  -D" + property.getKey() + "=" + property.getValue());
        }
    }

    public static ApiPlatformService start(int port) throws IOException {
        ApiPlatformService service = new ApiPlatformService();
        // Binds to the loopback address only, so unlike the hosted platform it answers callers on
        // this machine alone; a port of 0 lets the system choose a free port, which getPort then
        // reports.
        service.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        service.executor = Executors.newCachedThreadPool();
        service.server.setExecutor(service.executor);
        service.server.createContext("/", service::handle);
        service.server.start();
        return service;
    }

    private ApiPlatformService() {
        routes.add(new Route("token", "POST", CORE_SERVICES + "/oauth2/token", Auth.NONE, this::token));
        routes.add(new Route("login", "POST", PLATFORM + "/login", Auth.NONE, this::login));
        routes.add(new Route("me", "GET", CORE_SERVICES + "/api/me", Auth.ACCESS, this::me));
        routes.add(new Route("authorize", "GET", CORE_SERVICES + "/api/authorize/client", Auth.ACCESS, this::authorize));
        routes.add(new Route("client", "GET", CORE_SERVICES + "/api/organizations/([^/]+)/clients/([^/]+)", Auth.ACCESS, this::client));
        routes.add(new Route("apiByName", "GET", PLATFORM + "/repository/apis/by-name", Auth.PORTAL, this::apiByName));
        routes.add(new Route("createApi", "POST", ORG_API, Auth.PORTAL, this::createApi));
        routes.add(new Route("addVersion", "POST", ORG_API + "/(\\d+)/versions", Auth.PORTAL, this::addVersion));
        routes.add(new Route("endpoint", "POST", VERSION + "/endpoint", Auth.PORTAL, this::endpoint));
        routes.add(new Route("active", "POST", VERSION + "/endpoint/active", Auth.PORTAL, this::active));
        routes.add(new Route("rootRaml", "POST", VERSION + "/addRootRaml", Auth.PORTAL, this::rootRaml));
        routes.add(new Route("policies", "GET", VERSION + "/policies", Auth.PORTAL, this::policies));
        routes.add(new Route("contracts", "GET", VERSION + "/contracts", Auth.PORTAL, this::contracts));
        routes.add(new Route("clients", "GET", CONTRACTS + "/v1/organizations/([^/]+)/apis/(\\d+)/versions/(\\d+)/contracts",
                Auth.ACCESS, this::clientLines));
        routes.add(new Route("analytics", "POST", ANALYTICS + "/v2/analytics/events", Auth.ACCESS, this::analytics));
    }

    public int getPort() { return server.getAddress().getPort(); }

    public String getBaseUrl() { return "http://127.0.0.1:" + getPort(); }

    public String getOrganizationId() { return organizationId; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The base-URI system properties that point the garletia client at this server. */
    public Map<String, String> clientProperties() {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put("anypoint.platform.platform_base_uri", getBaseUrl() + PLATFORM);
        properties.put("anypoint.platform.coreservice_base_uri", getBaseUrl() + CORE_SERVICES);
        properties.put("anypoint.platform.contracts_base_uri", getBaseUrl() + CONTRACTS);
        properties.put("anypoint.platform.analytics_base_uri", getBaseUrl() + ANALYTICS);
        return properties;
    }

    /** Organisation credentials accepted by the client-credentials token call. */
    public synchronized void addOrgClient(String clientId, String clientSecret) { orgClients.put(clientId, clientSecret); }

    public synchronized void addApplicationClient(String clientId, String clientSecret, String name, String... redirectUris) {
        apps.put(clientId, new App(ids.incrementAndGet(), clientId, clientSecret, name, new ArrayList<String>(Arrays.asList(redirectUris))));
    }

    /** Finds or creates the API and its version, as the create calls do; returns the version id. */
    public synchronized int createApiVersion(String apiName, String versionName) {
        Api api = findApi(apiName);
        if (api == null) {
            api = newApi(apiName, null, null);
        }
        Version version = findVersion(api, versionName);
        return version != null ? version.id : newVersion(api, versionName, null).id;
    }

    public synchronized Integer findVersionId(String apiName, String versionName) {
        Api api = findApi(apiName);
        Version version = api == null ? null : findVersion(api, versionName);
        return version == null ? null : version.id;
    }

    /** Removes an API with its versions; later calls on it answer 404. */
    public synchronized void removeApi(String apiName) { apis.values().remove(findApi(apiName)); }

    /** Body of the last endpoint registration of the version (JSON), or null. */
    public synchronized String getEndpoint(int versionId) {
        JsonNode endpoint = requireVersion(versionId).endpoint;
        return endpoint == null ? null : endpoint.toString();
    }

    /** Time (ms) of the last endpoint activation of the version, 0 if never. */
    public synchronized long getLastActivation(int versionId) { return requireVersion(versionId).lastActive; }

    public synchronized int addPolicy(int versionId, String policyTemplateId, String template) {
        ObjectNode policy = mapper.createObjectNode();
        int id = ids.incrementAndGet();
        policy.put("id", id).put("policyTemplateId", policyTemplateId).put("template", template);
        requireVersion(versionId).policies.put(id, policy);
        return id;
    }

    /** An SLA tier of the version; returns the tier id. */
    public synchronized int addTier(int versionId, long maximumRequests, long timePeriodMillis) {
        requireVersion(versionId);
        int id = ids.incrementAndGet();
        tiers.put(id, mapper.createObjectNode().put("id", id).put("apiVersionId", versionId)
                .put("maximumRequests", maximumRequests).put("timePeriodInMilliseconds", timePeriodMillis));
        return id;
    }

    /** An approved contract of an application client with the version, on a tier of it (or none). */
    public synchronized int addContract(int versionId, String clientId, Integer tierId) {
        requireVersion(versionId);
        if (!apps.containsKey(clientId)) {
            throw new IllegalArgumentException("No application client " + clientId);
        }
        if (tierId != null && (!tiers.containsKey(tierId) || tiers.get(tierId).get("apiVersionId").asInt() != versionId)) {
            throw new IllegalArgumentException("No tier " + tierId + " on version " + versionId);
        }
        Contract contract = new Contract(ids.incrementAndGet(), versionId, clientId, tierId);
        contracts.put(contract.id, contract);
        return contract.id;
    }

    public synchronized void removeContract(int contractId) { contracts.remove(contractId); }

    /** Every route (routeName null) or the named one answers this status for the given time. */
    public void outage(int status, long millis, String routeName) {
        outageRoute = routeName;
        outageStatus = status;
        outageUntil = System.currentTimeMillis() + millis;
    }

    /** Drops every issued token; the next call with one gets 401. */
    public synchronized void expireTokens() {
        accessTokens.clear();
        portalTokens.clear();
    }

    /** Requests received on a route: token, login, me, authorize, client, apiByName, createApi,
     * addVersion, endpoint, active, rootRaml, policies, contracts, clients, analytics. */
    public int requestCount(String routeName) {
        AtomicInteger count = counts.get(routeName);
        return count == null ? 0 : count.get();
    }

    public synchronized List<JsonNode> getAnalyticsEvents() { return new ArrayList<JsonNode>(analyticsEvents); }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Failure e) {
            reply = error(e.status, e.getMessage());
        } catch (Exception e) {
            reply = error(500, String.valueOf(e));
        }
        try {
            for (Map.Entry<String, String> header : reply.headers.entrySet()) {
                exchange.getResponseHeaders().set(header.getKey(), header.getValue());
            }
            if (reply.contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            }
            boolean empty = reply.body == null || reply.body.length == 0;
            exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
            if (!empty) {
                exchange.getResponseBody().write(reply.body);
            }
        } finally {
            exchange.close();
        }
    }

    private Reply dispatch(HttpExchange exchange) throws Exception {
        byte[] body = readAll(exchange.getRequestBody());
        String path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
        Route found = null;
        Matcher matcher = null;
        boolean pathKnown = false;
        for (Route route : routes) {
            Matcher m = route.pattern.matcher(path);
            if (m.matches()) {
                pathKnown = true;
                if (route.method.equalsIgnoreCase(exchange.getRequestMethod())) {
                    found = route;
                    matcher = m;
                    break;
                }
            }
        }
        if (found == null) {
            return pathKnown ? error(405, "Method not allowed") : error(404, "No such resource: " + path);
        }
        AtomicInteger count = counts.putIfAbsent(found.name, new AtomicInteger(1));
        if (count != null) {
            count.incrementAndGet();
        }
        if (System.currentTimeMillis() < outageUntil && (outageRoute == null || outageRoute.equals(found.name))) {
            return error(outageStatus, "Service outage");
        }
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
        }
        Request request = new Request();
        request.path = matcher;
        request.query = parseForm(exchange.getRequestURI().getRawQuery());
        request.body = body;
        request.exchange = exchange;
        synchronized (this) {
            if (found.auth != Auth.NONE && !bearerValid(exchange.getRequestHeaders().get("Authorization"),
                    found.auth == Auth.PORTAL ? portalTokens : accessTokens)) {
                Reply reply = error(401, "Missing or invalid bearer token");
                reply.headers.put("WWW-Authenticate", "Bearer");
                return reply;
            }
            return found.action.run(request);
        }
    }

    private boolean bearerValid(List<String> authorization, Map<String, Long> tokens) {
        if (authorization == null || authorization.size() != 1 || !authorization.get(0).startsWith("Bearer ")) {
            return false;
        }
        return live(tokens, authorization.get(0).substring("Bearer ".length()).trim());
    }

    private static boolean live(Map<String, Long> tokens, String token) {
        Long expiry = token == null ? null : tokens.get(token);
        if (expiry != null && expiry < System.currentTimeMillis()) {
            tokens.remove(token);
            return false;
        }
        return expiry != null;
    }

    private Reply token(Request request) throws Exception {
        Map<String, String> form = parseForm(request.text());
        if (!"client_credentials".equals(form.get("grant_type"))) {
            return json(400, mapper.createObjectNode().put("error", "unsupported_grant_type"));
        }
        String secret = orgClients.get(form.get("client_id"));
        if (secret == null || !secret.equals(form.get("client_secret"))) {
            return json(401, mapper.createObjectNode().put("error", "invalid_client"));
        }
        String token = newToken();
        accessTokens.put(token, System.currentTimeMillis() + TOKEN_TTL_MILLIS);
        return json(200, mapper.createObjectNode().put("access_token", token).put("token_type", "bearer")
                .put("expires_in", TOKEN_TTL_MILLIS / 1000));
    }

    private Reply login(Request request) throws Exception {
        JsonNode body = readJson(request);
        String accessToken = body == null ? null : body.path("token").asText(null);
        if (!live(accessTokens, accessToken)) {
            return error(401, "Invalid access token");
        }
        String token = newToken();
        portalTokens.put(token, accessTokens.get(accessToken));
        return json(200, mapper.createObjectNode().put("token", token));
    }

    private Reply me(Request request) throws Exception {
        ObjectNode me = mapper.createObjectNode();
        me.putObject("user").putObject("organization").put("id", organizationId);
        return json(200, me);
    }

    private Reply authorize(Request request) throws Exception {
        Map<String, String> query = request.query;
        Matcher resource = RESOURCE.matcher(String.valueOf(query.get("resource")));
        if (!"apiportal".equals(query.get("namespace")) || !"API CALL".equals(query.get("action"))
                || !resource.matches() || query.get("client_id") == null) {
            return error(400, "Expected namespace=apiportal, action=API CALL, resource and client_id");
        }
        App app = apps.get(query.get("client_id"));
        String secret = query.get("client_secret");
        Version version = version(resource.group(1), Integer.parseInt(resource.group(2)), Integer.parseInt(resource.group(3)));
        boolean authorized = app != null && version != null && (secret == null || secret.equals(app.secret))
                && !contractsOf(version.id, app.clientId).isEmpty();
        return json(200, mapper.createObjectNode().put("authorized", authorized));
    }

    private Reply client(Request request) throws Exception {
        App app = apps.get(request.group(2));
        if (!organizationId.equals(request.group(1)) || app == null) {
            return error(404, "No client " + request.group(2));
        }
        ObjectNode client = mapper.createObjectNode().put("clientId", app.clientId).put("clientSecret", app.secret)
                .put("name", app.name);
        client.set("redirectUris", mapper.valueToTree(app.redirectUris));
        return json(200, client);
    }

    private Reply apiByName(Request request) throws Exception {
        Api api = findApi(request.query.get("apiName"));
        if (api == null) {
            return error(404, "No API named " + request.query.get("apiName"));
        }
        ObjectNode node = apiNode(api);
        ArrayNode versions = node.putArray("versions");
        for (Version version : api.versions.values()) {
            versions.add(versionNode(version));
        }
        return json(200, node);
    }

    private Reply createApi(Request request) throws Exception {
        if (!organizationId.equals(request.group(1))) {
            return error(404, "No organization " + request.group(1));
        }
        JsonNode body = readObject(request);
        String name = body.path("name").asText(null);
        String versionName = versionName(body);
        if (name == null || versionName == null) {
            return error(400, "An API needs a name and a version");
        }
        if (findApi(name) != null) {
            return error(400, "The API " + name + " already exists");
        }
        Api api = newApi(name, body.path("description").asText(null), body.get("tags"));
        Version version = newVersion(api, versionName, body.path("description").asText(null));
        ObjectNode node = apiNode(api);
        node.set("version", versionNode(version));
        return json(201, node);
    }

    private Reply addVersion(Request request) throws Exception {
        Api api = organizationId.equals(request.group(1)) ? apis.get(request.id(2)) : null;
        if (api == null) {
            return error(404, "No API " + request.group(2));
        }
        JsonNode body = readObject(request);
        String name = body.path("name").asText(null);
        if (name == null) {
            return error(400, "A version needs a name");
        }
        if (findVersion(api, name) != null) {
            return error(400, "Version " + name + " of API " + api.name + " already exists");
        }
        return json(201, versionNode(newVersion(api, name, body.path("description").asText(null))));
    }

    private Reply endpoint(Request request) throws Exception {
        Version version = version(request);
        version.endpoint = readObject(request);
        return json(201, version.endpoint);
    }

    private Reply active(Request request) throws Exception {
        Version version = version(request);
        version.lastActive = System.currentTimeMillis();
        return new Reply(201, null, null);
    }

    private Reply rootRaml(Request request) throws Exception {
        Version version = version(request);
        version.rootRaml = readObject(request);
        return json(201, version.rootRaml);
    }

    private Reply policies(Request request) throws Exception {
        Version version = version(request);
        byte[] body = mapper.createArrayNode().addAll(version.policies.values()).toString().getBytes(StandardCharsets.UTF_8);
        String etag = "\"" + hex(MessageDigest.getInstance("SHA-1").digest(body)) + "\"";
        Reply reply = etag.equals(request.exchange.getRequestHeaders().getFirst("If-None-Match"))
                ? new Reply(304, null, null) : new Reply(200, body, "application/json");
        reply.headers.put("ETag", etag);
        return reply;
    }

    private Reply contracts(Request request) throws Exception {
        Version version = version(request);
        String status = request.query.get("status");
        ObjectNode result = mapper.createObjectNode();
        ArrayNode list = result.putArray("contracts");
        if (status == null || "APPROVED".equals(status)) {
            for (Contract contract : contractsOf(version.id, request.query.get("coreServicesId"))) {
                App app = apps.get(contract.clientId);
                ObjectNode node = list.addObject().put("id", contract.id).put("status", "APPROVED")
                        .put("apiVersionId", version.id);
                node.putObject("app").put("id", app.id).put("name", app.name).putNull("description")
                        .put("clientId", app.clientId).put("redirectUri", app.redirectUris.isEmpty() ? null : app.redirectUris.get(0));
                node.set("tier", contract.tierId == null ? null : tiers.get(contract.tierId));
            }
        }
        return json(200, result);
    }

    private Reply clientLines(Request request) throws Exception {
        Version version = version(request);
        List<String> lines = new ArrayList<String>();
        for (Contract contract : contractsOf(version.id, null)) {
            App app = apps.get(contract.clientId);
            ObjectNode line = mapper.createObjectNode().put("id", app.clientId).put("secret", app.secret).put("name", app.name)
                    .put("organizationId", organizationId).put("slaTierId", contract.tierId == null ? null : String.valueOf(contract.tierId))
                    .put("appId", String.valueOf(app.id)).put("contractId", String.valueOf(contract.id));
            line.set("redirectUris", mapper.valueToTree(app.redirectUris));
            lines.add(line.toString());
        }
        StringBuilder text = new StringBuilder(mapper.createObjectNode().put("count", lines.size()).toString());
        for (String line : lines) {
            text.append('\n').append(line);
        }
        return new Reply(200, text.append('\n').toString().getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
    }

    private Reply analytics(Request request) throws Exception {
        JsonNode events = readJson(request);
        if (events == null || !events.isArray()) {
            return error(400, "Expected a JSON array of events");
        }
        List<JsonNode> received = new ArrayList<JsonNode>();
        for (JsonNode event : events) {
            if (!event.isObject()) {
                return error(400, "Each event is a JSON object");
            }
            received.add(event);
        }
        analyticsEvents.addAll(received);
        return new Reply(202, null, null);
    }

    private Api findApi(String name) {
        for (Api api : apis.values()) {
            if (api.name.equals(name)) {
                return api;
            }
        }
        return null;
    }

    private static Version findVersion(Api api, String name) {
        for (Version version : api.versions.values()) {
            if (version.name.equals(name)) {
                return version;
            }
        }
        return null;
    }

    private Api newApi(String name, String description, JsonNode tags) {
        Api api = new Api(ids.incrementAndGet(), name, description, tags);
        apis.put(api.id, api);
        return api;
    }

    private Version newVersion(Api api, String name, String description) {
        Version version = new Version(ids.incrementAndGet(), api.id, name, description);
        api.versions.put(version.id, version);
        return version;
    }

    private Version requireVersion(int versionId) {
        for (Api api : apis.values()) {
            if (api.versions.containsKey(versionId)) {
                return api.versions.get(versionId);
            }
        }
        throw new IllegalArgumentException("No API version " + versionId);
    }

    private Version version(String orgId, int apiId, int versionId) {
        Api api = organizationId.equals(orgId) ? apis.get(apiId) : null;
        return api == null ? null : api.versions.get(versionId);
    }

    private Version version(Request request) throws IOException {
        Version version = version(request.group(1), request.id(2), request.id(3));
        if (version == null) {
            throw new Failure(404, "No API version " + request.group(3));
        }
        return version;
    }

    private List<Contract> contractsOf(int versionId, String clientId) {
        List<Contract> result = new ArrayList<Contract>();
        for (Contract contract : contracts.values()) {
            if (contract.versionId == versionId && (clientId == null || clientId.equals(contract.clientId))) {
                result.add(contract);
            }
        }
        return result;
    }

    private static String versionName(JsonNode body) {
        JsonNode version = body.get("version");
        if (version != null && version.isTextual()) {
            return version.asText();
        }
        return version != null ? version.path("name").asText(null) : null;
    }

    private ObjectNode apiNode(Api api) {
        ObjectNode node = mapper.createObjectNode().put("id", api.id).put("organizationId", organizationId)
                .put("name", api.name).put("description", api.description);
        if (api.tags != null) {
            node.set("tags", api.tags);
        }
        return node;
    }

    private ObjectNode versionNode(Version version) {
        return mapper.createObjectNode().put("id", version.id).put("apiId", version.apiId).put("name", version.name)
                .put("description", version.description);
    }

    private JsonNode readObject(Request request) {
        JsonNode body = readJson(request);
        if (body == null || !body.isObject()) {
            throw new Failure(400, "Expected a JSON object");
        }
        return body;
    }

    private JsonNode readJson(Request request) {
        try {
            return request.body.length == 0 ? null : mapper.readTree(request.body);
        } catch (IOException e) {
            return null;
        }
    }

    private Reply json(int status, JsonNode node) {
        return new Reply(status, node.toString().getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private Reply error(int status, String message) {
        return json(status, mapper.createObjectNode().put("status", status).put("message", message));
    }

    private String newToken() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return hex(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static Map<String, String> parseForm(String raw) throws IOException {
        Map<String, String> values = new LinkedHashMap<String, String>();
        for (String pair : raw == null || raw.isEmpty() ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            values.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
