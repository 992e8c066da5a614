/*
 * Talks to a remote API platform over HTTP for a gateway runtime. It fetches API definitions,
 * contract lists, sharded contract manifests and shards, policy template metadata and assets, and
 * client credentials, and it posts keep-alive, analytics and metrics payloads. configure must run
 * before any request, because it builds the three HTTP clients and the authenticator and decides
 * whether cacheable reads go through a resource cache or straight to the platform. connect then
 * authenticates, resolves the root organization ID used by getClient, and marks the instance
 * connected. Most reads share doExecute, assertStatusCodes and parseEntity, send a previously seen
 * entity tag as If-None-Match, and turn a 304 into a null or "no updates" result.
 */
package com.garletia.mule.runtime.gw.client;

import static com.fasterxml.jackson.databind.DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES;
import static com.fasterxml.jackson.databind.DeserializationFeature.READ_ENUMS_USING_TO_STRING;
import static com.fasterxml.jackson.databind.SerializationFeature.WRITE_ENUMS_USING_TO_STRING;
import static com.google.common.collect.Lists.newArrayList;
import static com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor.errorMessage;
import static com.garletia.mule.runtime.gw.client.ApiPlatformClient.RestClientStatus.INITIALISED;
import static com.garletia.mule.runtime.gw.client.ApiPlatformClient.RestClientStatus.NOT_INITIALISED;
import static com.garletia.mule.runtime.gw.deployment.java.NormalizedJavaVersion.normalizedJavaVersion;
import static com.garletia.mule.runtime.gw.logging.GatewayMuleAppLoggerFactory.getLogger;
import static java.util.stream.Collectors.toList;
import static org.apache.http.HttpStatus.SC_CREATED;
import static org.apache.http.HttpStatus.SC_NOT_MODIFIED;
import static org.apache.http.HttpStatus.SC_OK;
import static org.apache.http.entity.ContentType.APPLICATION_JSON;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformUnauthenticatedClientConfiguration;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.client.adapter.ApiClientsResponseBuilder;
import com.garletia.mule.runtime.gw.client.adapter.ApiResponseBuilder;
import com.garletia.mule.runtime.gw.client.auth.AccessTokens;
import com.garletia.mule.runtime.gw.client.auth.ApiPlatformAuthenticator;
import com.garletia.mule.runtime.gw.client.dto.ApiClientDto;
import com.garletia.mule.runtime.gw.client.dto.ApiDto;
import com.garletia.mule.runtime.gw.client.dto.CoreServicesClientDto;
import com.garletia.mule.runtime.gw.client.dto.CoreServicesClientResourceDto;
import com.garletia.mule.runtime.gw.client.dto.LegacyCoreServicesClientDto;
import com.garletia.mule.runtime.gw.client.dto.PolicyTemplateDto;
import com.garletia.mule.runtime.gw.client.dto.ShardContractsDto;
import com.garletia.mule.runtime.gw.client.dto.ShardManifestDto;
import com.garletia.mule.runtime.gw.client.dto.keepalive.KeepAliveDto;
import com.garletia.mule.runtime.gw.client.exception.EntityParsingException;
import com.garletia.mule.runtime.gw.client.exception.EntityUnparsingException;
import com.garletia.mule.runtime.gw.client.exception.HttpConnectionException;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.httpclient.GatewayHttpClient;
import com.garletia.mule.runtime.gw.client.httpclient.GatewayHttpClientBuilder;
import com.garletia.mule.runtime.gw.client.httpclient.interceptors.AuthenticationInterceptor;
import com.garletia.mule.runtime.gw.client.httpclient.interceptors.BenchmarkInterceptor;
import com.garletia.mule.runtime.gw.client.httpclient.interceptors.HttpRequestResponseInterceptor;
import com.garletia.mule.runtime.gw.client.httpclient.interceptors.HttpResponseStatusInterceptor;
import com.garletia.mule.runtime.gw.client.httpclient.interceptors.RateLimitInterceptor;
import com.garletia.mule.runtime.gw.client.httpclient.interceptors.ResourceCacheInterceptor;
import com.garletia.mule.runtime.gw.client.httpclient.interceptors.TraceInterceptor;
import com.garletia.mule.runtime.gw.client.httpclient.interceptors.UserAgentEnricherInterceptor;
import com.garletia.mule.runtime.gw.client.model.ApiClientsResponse;
import com.garletia.mule.runtime.gw.client.model.ApiResponse;
import com.garletia.mule.runtime.gw.client.model.ClientRows;
import com.garletia.mule.runtime.gw.client.model.HttpEvent;
import com.garletia.mule.runtime.gw.client.model.HttpEventViews;
import com.garletia.mule.runtime.gw.client.model.Me;
import com.garletia.mule.runtime.gw.client.response.PlatformResponse;
import com.garletia.mule.runtime.gw.client.uri.HttpClientUriBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.mule.runtime.core.api.config.MuleManifest;
import org.slf4j.Logger;

public class ApiPlatformClient
{

    /**
     * Public so other code can build URIs under the same API manager base path.
     */
    public static final String GATEWAY_API_BASE_RESOURCE = "/apigateway/apimanager/v1";
    public static final String PROXIES_API_BASE_RESOURCE = "/proxies/xapi/v1";
    private static final Logger LOGGER = getLogger(ApiPlatformClient.class);
    private static final String LOGIN_RESOURCE = "/apiplatform/login";
    private static final String APIS_RESOURCE = "/apigateway/apimanager/v1/apis/{apiId}";
    private static final String POLICY_TEMPLATE_RESOURCE = "/apigateway/apimanager/v1/templates";
    private static final String ACTIVE_ENDPOINT_RESOURCE = "/proxies/xapi/v1/organizations/{organizationId}/environments/{environmentId}/apis/{environmentApiId}/active";
    private static final String AUTH_RESOURCE = "/accounts/oauth2/token";
    private static final String LEGACY_ORGANIZATION_CLIENT_RESOURCE = "/accounts/api/organizations/{orgId}/clients/{clientId}";
    private static final String ORGANIZATION_CLIENT_RESOURCE = "/accounts/api/organizations/{orgId}/clients/validate";
    private static final String ME_RESOURCE = "/accounts/api/me";
    private static final String API_CONTRACTS_RESOURCE = "/apigateway/ccs/v2/organizations/{orgId}/environments/{environmentId}/apis/{environmentApiId}/contracts";
    private static final String API_SHARDS_RESOURCE = "/apigateway/ccs/v3/organizations/{orgId}/environments/{environmentId}/apis/{environmentApiId}/shards";
    private static final String API_SHARD_RESOURCE = "/apigateway/ccs/v3/organizations/{orgId}/environments/{environmentId}/apis/{environmentApiId}/shards/{shardId}";
    private static final String ANALYTICS_EVENTS_RESOURCE = "/v2/analytics/events";
    private static final String METRICS_EVENTS_RESOURCE = "/apiruntime/v1/events";
    private static final String RUNTIME_ID_HEADER = "Runtime-Id";
    private static final String RESOURCE_CACHE_AUTH_RESOURCE = "/auth";
    private static final String X_ORIG_HOST = "X-Orig-Host";
    private static final String X_RESOURCE_IDENTIFIER = "X-Resource-Identifier";
    private static final String X_ACCEPT_HASH_ALGORITHM = "X-Accept-Hash-Algorithm";
    private static final String SHA_256 = "sha256";
    /**
     * Shared by every serialize and parse step in this class; configured once in the constructor
     * and never replaced.
     */
    private final ObjectMapper objectMapper;
    /**
     * Sent as the Runtime-Id header on keep-alive posts from activateEndpoint.
     */
    private final String runtimeId;
    private String platformBaseUri;
    private String analyticsBaseUri;
    private String metricsBaseUri;
    private String policyTemplateSource;
    /**
     * Authenticated client used by doExecute and postHttpEvents; set only in configure.
     */
    private GatewayHttpClient client;
    /**
     * Client without an AuthenticationInterceptor; in this class only downloadTemplateAsset uses
     * it.
     */
    private GatewayHttpClient unauthenticatedClient;
    /**
     * Client without an AuthenticationInterceptor; used only by postMetrics.
     */
    private GatewayHttpClient metricsClient;
    /**
     * Null unless configured; a null value turns the resource cache off no matter what the
     * configuration flag says.
     */
    private String resourceCacheBaseUri;
    /**
     * SHA-256 hex of "clientId:clientSecret", given to the ResourceCacheInterceptor; stays null
     * when the cache is off.
     */
    private String cachingKey;
    private PlatformClientConfiguration configuration;
    /**
     * Filled by connect, either from the access tokens or from the /me call. It stays null if a
     * degraded start swallowed the failure.
     */
    private String rootOrgId;
    /**
     * Moves to INITIALISED in connect and is never set back in this class.
     */
    private RestClientStatus status = NOT_INITIALISED;
    private ApiPlatformAuthenticator authenticator;

    /**
     * Builds the mapper only; no HTTP client exists until configure is called.
     */
    public ApiPlatformClient(final String runtimeId) {
        this.runtimeId = runtimeId;
        // Unknown JSON properties are ignored, so extra server fields do not break parsing. Enums
        // are read and written through toString rather than through their constant names.
        this.objectMapper = new ObjectMapper()
                .configure(FAIL_ON_UNKNOWN_PROPERTIES, false)
                .enable(READ_ENUMS_USING_TO_STRING)
                .enable(WRITE_ENUMS_USING_TO_STRING);
        // Makes Public the default serialization view. Properties bound only to other views are
        // dropped from every write unless a writer picks another view, as postHttpEvents does for
        // on-prem.
        objectMapper.setConfig(objectMapper.getSerializationConfig().withView(HttpEventViews.Public.class));
    }

    /**
     * Builds the authenticator first, because the main client's AuthenticationInterceptor wraps
     * it. The trace, benchmark and rate-limit interceptor instances are shared by every client
     * built here. Throws URISyntaxException if a base URI plus a resource path is not a valid URI.
     */
    public void configure(final GatewayConfiguration gatewayConfiguration) throws URISyntaxException {
        this.configuration = gatewayConfiguration.platformClient();
        this.platformBaseUri =configuration.getPlatformUri();
        this.analyticsBaseUri = configuration.getAnalyticsUri();
        this.metricsBaseUri = configuration.getMetricsBaseUri();
        this.policyTemplateSource = configuration.getPolicyTemplateSource();
        final TraceInterceptor traceInterceptor = new TraceInterceptor(LOGGER);
        final BenchmarkInterceptor benchmarkInterceptor = new BenchmarkInterceptor(LOGGER);
        this.resourceCacheBaseUri = configuration.getResourceCacheUri();

        final RateLimitInterceptor rateLimitInterceptor = new RateLimitInterceptor(configuration.getOutagesStatusCodes());

        // With the cache on, the token and login URIs are routed through the cache under the /auth
        // prefix, for example <cacheBase>/auth/accounts/oauth2/token, and every client also gets
        // the cache interceptor.
        if (isResourceCacheEnabled())
        {
            this.cachingKey = computeCachingKey(configuration.getClientId(), configuration.getClientSecret());

            final URI oauthTokenUri = new URI(this.resourceCacheBaseUri + RESOURCE_CACHE_AUTH_RESOURCE + AUTH_RESOURCE);
            final URI loginUri = new URI(this.resourceCacheBaseUri + RESOURCE_CACHE_AUTH_RESOURCE + LOGIN_RESOURCE);

            final ResourceCacheInterceptor cacheInterceptor = new ResourceCacheInterceptor(this.resourceCacheBaseUri, platformBaseUri, cachingKey);
            // The authenticator's own client has neither an AuthenticationInterceptor nor an
            // HttpResponseStatusInterceptor, unlike the main client built next.
            this.authenticator = new ApiPlatformAuthenticator(
                    buildClient(configuration, cacheInterceptor, new UserAgentEnricherInterceptor(),
                            traceInterceptor, benchmarkInterceptor, rateLimitInterceptor),
                    oauthTokenUri,
                    loginUri,
                    configuration.getClientId(),
                    configuration.getClientSecret());
            // Main client: carries authentication and response-status handling in addition to the
            // shared interceptors.
            this.client = buildClient(configuration, cacheInterceptor, new AuthenticationInterceptor(authenticator), new UserAgentEnricherInterceptor(), traceInterceptor, benchmarkInterceptor, rateLimitInterceptor, new HttpResponseStatusInterceptor());
            // Uses PlatformUnauthenticatedClientConfiguration, so its SSL validation setting comes
            // from that object rather than from the gateway configuration.
            this.unauthenticatedClient = buildClient(new PlatformUnauthenticatedClientConfiguration(), cacheInterceptor, new UserAgentEnricherInterceptor(), traceInterceptor, benchmarkInterceptor, rateLimitInterceptor, new HttpResponseStatusInterceptor());

            LOGGER.info("Resource Cache enabled at {}", resourceCacheBaseUri);
        }
        else
        {
            // Without the cache, token and login requests go straight to the platform base URI.
            final URI oauthTokenUri = new URI(this.platformBaseUri + AUTH_RESOURCE);
            final URI loginUri = new URI(this.platformBaseUri + LOGIN_RESOURCE);

            this.authenticator = new ApiPlatformAuthenticator(
                    buildClient(configuration, new UserAgentEnricherInterceptor(),
                            traceInterceptor, benchmarkInterceptor, rateLimitInterceptor),
                    oauthTokenUri,
                    loginUri,
                    configuration.getClientId(),
                    configuration.getClientSecret());
            this.client = buildClient(configuration, new AuthenticationInterceptor(authenticator), new UserAgentEnricherInterceptor(), traceInterceptor, benchmarkInterceptor, rateLimitInterceptor, new HttpResponseStatusInterceptor());
            this.unauthenticatedClient = buildClient(new PlatformUnauthenticatedClientConfiguration(), new UserAgentEnricherInterceptor(), traceInterceptor, benchmarkInterceptor, rateLimitInterceptor, new HttpResponseStatusInterceptor());

            LOGGER.debug("Resource Cache not configured, using direct Anypoint connection");
        }
        // Built the same way in both branches, and never given the cache interceptor.
        this.metricsClient = buildClient(new PlatformUnauthenticatedClientConfiguration(), new UserAgentEnricherInterceptor(), traceInterceptor, benchmarkInterceptor, rateLimitInterceptor, new HttpResponseStatusInterceptor());
    }

    /**
     * Only the main client is cleaned. configure must have run first, since it is what sets
     * client.
     */
    public void cleanConnections() {
        client.cleanConnections();
    }

    /**
     * Reads the whole contract list from the cache or the platform. A 200 parses the line-based
     * body and keeps the raw ETag, quotes included, for the next call. A 304 returns a "no
     * updates" result.
     */
    public PlatformResponse<ApiClientsResponse> getApiClients(final String organizationId,
                                                              final String environmentId,
                                                              final Long apiId,
                                                              final String contractsEntityTag) {
        final URI uri = new HttpClientUriBuilder().fromUri(cacheableBaseUri())
                .appendPath(API_CONTRACTS_RESOURCE).build(organizationId, environmentId, apiId);

        final HttpGet request = new HttpGet(uri);
        // A null tag sends an unconditional request, so the server should answer 200 with the full
        // list.
        if (contractsEntityTag != null) {
            request.setHeader("If-None-Match", contractsEntityTag);
        }
        final HttpResponse response = doExecute(request);
        // Any status other than 200 or 304 ends here with an HttpResponseException, after the body
        // has been consumed.
        assertStatusCodes("Unable to retrieve contracts for " + apiId, response, SC_OK, SC_NOT_MODIFIED);
        final int statusCode = statusCode(response);

        final ApiClientsResponseBuilder apiClientsResponseBuilder = new ApiClientsResponseBuilder();
        if (statusCode == SC_OK) {
            apiClientsResponseBuilder.withClients(parseClients(response));
            if (response.getFirstHeader("ETag") != null) {
                apiClientsResponseBuilder.withContractsEntityTag(response.getFirstHeader("ETag").getValue());
            }
        } else {
            // The 304 body is drained so the connection can be reused.
            EntityUtils.consumeQuietly(response.getEntity());
            apiClientsResponseBuilder.noUpdates();
        }
        return new PlatformResponse<>(apiClientsResponseBuilder.build(), statusCode);
    }


    /**
     * Fetches the shard manifest and asks for SHA-256 hashes through X-Accept-Hash-Algorithm. A
     * 304 returns a PlatformResponse whose entity is null, so callers must check the status before
     * using the entity.
     */
    public PlatformResponse<ShardManifestDto> getApiContractShards(final String organizationId,
                                                                   final String environmentId,
                                                                   final Long apiId,
                                                                   final String manifestEtag) {
        final URI uri = new HttpClientUriBuilder().fromUri(cacheableBaseUri())
                .appendPath(API_SHARDS_RESOURCE).build(organizationId, environmentId, apiId);

        final HttpGet request = new HttpGet(uri);
        request.setHeader(X_ACCEPT_HASH_ALGORITHM, SHA_256);
        if (manifestEtag != null) {
            request.setHeader("If-None-Match", manifestEtag);
        }

        final HttpResponse response = doExecute(request);
        assertStatusCodes("Unable to retrieve shard manifest for " + apiId, response, SC_OK, SC_NOT_MODIFIED);
        final int statusCode = statusCode(response);

        if (statusCode == SC_NOT_MODIFIED) {
            EntityUtils.consumeQuietly(response.getEntity());
            return new PlatformResponse<>(null, statusCode);
        }

        ShardManifestDto manifest = parseEntity(response, ShardManifestDto.class);
        if (response.getFirstHeader("ETag") != null) {
            // The quotes are stripped from the ETag before it is stored on the manifest, unlike
            // getApiClients, which keeps the raw header value.
            manifest = manifest.withEtag(etag2checksum(response.getFirstHeader("ETag").getValue()));
        }

        return new PlatformResponse<>(manifest, statusCode);
    }

    /**
     * Fetches one shard. The stored checksum is sent as If-None-Match, so an unchanged shard comes
     * back as 304 with a null entity.
     */
    public PlatformResponse<ShardContractsDto> getApiContractShard(final String organizationId,
                                                                   final String environmentId,
                                                                   final Long apiId,
                                                                   final String shardId,
                                                                   final String shardChecksum) {
        final URI uri = new HttpClientUriBuilder().fromUri(cacheableBaseUri())
                .appendPath(API_SHARD_RESOURCE).build(organizationId, environmentId, apiId, shardId);

        final HttpGet request = new HttpGet(uri);
        request.setHeader(X_ACCEPT_HASH_ALGORITHM, SHA_256);
        if (shardChecksum != null) {
            request.setHeader("If-None-Match", shardChecksum);
        }

        final HttpResponse response = doExecute(request);
        assertStatusCodes("Unable to retrieve shard " + shardId + " for API " + apiId, response, SC_OK, SC_NOT_MODIFIED);

        final int statusCode = statusCode(response);
        if (statusCode == SC_NOT_MODIFIED) {
            EntityUtils.consumeQuietly(response.getEntity());
            return new PlatformResponse<>(null, statusCode);
        }

        ShardContractsDto shard = parseEntity(response, ShardContractsDto.class);
        if (response.getFirstHeader("ETag") != null) {
            // The stored value is unquoted, so if the same value is sent back later as
            // shardChecksum, it goes out without quotes.
            shard = shard.withEtag(etag2checksum(response.getFirstHeader("ETag").getValue()));
        }

        return new PlatformResponse<>(shard, statusCode);
    }

    /**
     * Removes one pair of surrounding double quotes. For example, "\"abc\"" becomes "abc", while
     * "W/\"abc\"" is returned as is because it does not start with a quote. Null input gives null.
     */
    protected String etag2checksum(String value) {
        if (value == null) {
            return null;
        }

        if (value.startsWith("\"") && value.endsWith("\"")) {
            return value.substring(1, value.length() - 1);
        }

        return value;
    }

    /**
     * Sends a keep-alive to the platform base URI and never through the cache. Only 201 Created
     * counts as success, and the result never carries an entity.
     */
    public PlatformResponse<Void> activateEndpoint(final String organizationId,
                                                   final String environmentId,
                                                   final Long apiId,
                                                   final KeepAliveDto payload,
                                                   final String etag) {
        final URI uri = new HttpClientUriBuilder().fromUri(platformBaseUri)
                                                  .appendPath(ACTIVE_ENDPOINT_RESOURCE)
                                                  .build(organizationId, environmentId, apiId);

        // When the caller's etag equals the payload's own eTag, an empty JSON body is posted
        // instead of the full payload. Otherwise the payload is serialized, and a serialization
        // failure also yields an empty body.
        final HttpEntity entity = payload.eTag().equals(etag) ? emptyJsonEntity() : serialize(payload);

        final HttpEntityEnclosingRequestBase post = new HttpPost(uri);
        post.setEntity(entity);
        post.setHeader(RUNTIME_ID_HEADER, runtimeId);

        final HttpResponse response = doExecute(post);

        // The body is consumed before the status check, so the check's own consume has nothing
        // left to drain.
        EntityUtils.consumeQuietly(response.getEntity());
        assertStatusCodes("Unable to activate endpoint for " + apiId, response, SC_CREATED);

        return new PlatformResponse<>(null, statusCode(response));
    }

    /**
     * The query carries the runtime product version and the normalized Java version along with the
     * API ID path parameter.
     */
    public PlatformResponse<ApiResponse> getApi(final ApiKey apiKey, final String apiEntityTag) {
        final URI uri = new HttpClientUriBuilder().fromUri(cacheableBaseUri())
                .appendPath(APIS_RESOURCE)
                .queryParam("version", MuleManifest.getProductVersion())
                .queryParam("javaVersion", normalizedJavaVersion())
                .build(apiKey.id());
        final HttpGet request = new HttpGet(uri);
        if (apiEntityTag != null) {
            request.setHeader("If-None-Match", apiEntityTag);
        }
        final HttpResponse response = doExecute(request);
        assertStatusCodes("Unable to get API information from API Platform", response, SC_OK, SC_NOT_MODIFIED);
        final int statusCode = statusCode(response);
        final ApiResponseBuilder apiResponseBuilder = new ApiResponseBuilder();
        // Even a 200 counts as "no updates" when the returned ETag equals the tag that was sent.
        // For example, sending "v1" and getting 200 with ETag "v1" skips parsing and drains the
        // body.
        if (statusCode == SC_OK && !isSameEntityTag(apiEntityTag, response)) {
            final ApiDto api = parseEntity(response, ApiDto.class);
            apiResponseBuilder.withApi(api);
            if (response.getFirstHeader("ETag") != null) {
                apiResponseBuilder.withApiEntityTag(response.getFirstHeader("ETag").getValue());
            }
        } else {
            EntityUtils.consumeQuietly(response.getEntity());
            apiResponseBuilder.noUpdates();
        }
        return new PlatformResponse<>(apiResponseBuilder.build(), statusCode);
    }

    /**
     * False whenever no tag was sent or the response has no ETag header.
     */
    private boolean isSameEntityTag(final String entityTag, final HttpResponse response) {
        return entityTag != null && response.getFirstHeader("ETag") != null
                && entityTag.equals(response.getFirstHeader("ETag").getValue());
    }

    /**
     * Serializes the events as a gzipped JSON array and posts them through the authenticated
     * client. The status code is returned unchecked, so the caller must judge success.
     */
    public int postHttpEvents(final List<AnalyticsHttpEvent> events) throws IOException
    {
        LOGGER.trace("Sending events to analytics ingest: {}", events);
        final URI uri = new HttpClientUriBuilder().fromUri(analyticsBaseUri)
                .appendPath(ANALYTICS_EVENTS_RESOURCE)
                .build();

        ObjectWriter writer = objectMapper.writer();
        // On-prem deployments serialize with the ExternalAnalytics view instead of the default
        // Public view.
        if (configuration.isOnPrem())
        {
            writer = objectMapper.writerWithView(HttpEventViews.ExternalAnalytics.class);
        }

        final ByteArrayEntity entity;
        try
        {
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final GZIPOutputStream gzos = new GZIPOutputStream(baos);
            final List<HttpEvent> eventsDto = events.stream().map(HttpEvent::from).collect(toList());
            // Jackson's writeValue closes the target stream by default, which finishes the gzip
            // trailer before toByteArray reads the buffer.
            writer.writeValue(gzos, eventsDto);
            final ContentType contentType = ContentType.create("application/vnd.mulesoft.analytics.http-event+json", new BasicNameValuePair("v", "2"));
            entity = new ByteArrayEntity(baos.toByteArray(), contentType);
        }
        catch (final IOException e)
        {
            // Only serialization failures are wrapped here. An IOException from the request itself
            // propagates unwrapped from client.execute.
            throw new EntityParsingException("Unable to parse HTTP Request content. " + errorMessage(e), e);
        }
        final HttpPost postMethod = new HttpPost(uri);
        postMethod.setHeader("Content-Encoding", "gzip");
        postMethod.setEntity(entity);
        final HttpResponse response = client.execute(postMethod);
        EntityUtils.consumeQuietly(response.getEntity());
        return statusCode(response);
    }

    /**
     * Posts a JSON string that the caller has already built, encoded as UTF-8, through the metrics
     * client. The status code is returned for the caller to check.
     */
    public int postMetrics(final String eventsBody) throws IOException
    {
        final URI uri = new HttpClientUriBuilder().fromUri(metricsBaseUri)
                .appendPath(METRICS_EVENTS_RESOURCE)
                .build();

        final ContentType contentType = ContentType.create("application/json");

        final ByteArrayEntity entity = new ByteArrayEntity(eventsBody.getBytes(StandardCharsets.UTF_8), contentType);
        final HttpPost postMethod = new HttpPost(uri);
        postMethod.setEntity(entity);

        final HttpResponse response = metricsClient.execute(postMethod);

        EntityUtils.consumeQuietly(response.getEntity());
        return statusCode(response);
    }


    /**
     * Requires configure to have run, since authenticator is created there. A root organization ID
     * inside the tokens avoids the extra /me request.
     */
    public void connect()
    {
        AccessTokens accessTokens = authenticator.authenticate();
        if (accessTokens.getRootOrgId().isPresent())
        {
            rootOrgId = accessTokens.getRootOrgId().get();
            status = INITIALISED;
        }
        else
        {
            resolveRootOrgId();
        }
    }

    /**
     * Any RuntimeException, whether from the HTTP call, from parsing, or the one thrown for a
     * missing ID, is rethrown unless the resource cache is on. With the cache on, the status
     * becomes INITIALISED while rootOrgId is left as it was.
     */
    private void resolveRootOrgId()
    {
        try
        {
            final Me me = me();
            // The ID is reached through user, then organization, then ID; any missing link counts
            // as failure.
            if (me.getUser() == null || me.getUser().getOrganization() == null || me.getUser().getOrganization().getId() == null)
            {
                // If the response cannot be serialized, the message ends right after the colon.
                String meAsString = "";
                try
                {
                    meAsString = objectMapper.writeValueAsString(me);
                }
                catch (JsonProcessingException e)
                {
                    // the error message is sent without the response description
                }
                throw new RuntimeException("Root organization ID could not be retrieved while connecting: " + meAsString);
            }
            this.rootOrgId = me.getUser().getOrganization().getId();
            this.status = INITIALISED;
        }
        catch (RuntimeException e)
        {
            if (isResourceCacheEnabled())
            {
                LOGGER.warn("Could not resolve root organization ID, but resource cache is available. Starting degraded.");
                this.status = INITIALISED;
            }
            else
            {
                throw e;
            }
        }
    }

    /**
     * Query parameters identify the template by group, asset and version, plus the runtime version
     * and the configured source. The entity is parsed without a status check.
     */
    public PolicyTemplateDto getPolicyTemplateMetadata(final PolicyTemplateKey templateKey)
    {
        final URI uri = new HttpClientUriBuilder().fromUri(cacheableBaseUri())
                .appendPath(POLICY_TEMPLATE_RESOURCE)
                .queryParam("muleVersion", MuleManifest.getProductVersion())
                .queryParam("groupId", templateKey.getGroupId())
                .queryParam("assetId", templateKey.getAssetId())
                .queryParam("version", templateKey.getVersion())
                .queryParam("source", policyTemplateSource)
                .build();
        final HttpGet request = new HttpGet(uri);
        // The identifier is the built URI's raw path and raw query joined by "?", and it is added
        // only when the cache is on.
        addResourceIdentifierHeader(request, uri.getRawPath() + "?" + uri.getRawQuery());
        return execute(request, PolicyTemplateDto.class).entity();
    }

    /**
     * The caller owns the returned content stream and must close it to release the connection.
     * Neither branch checks the status code.
     */
    public InputStream downloadTemplateAsset(String link, PolicyTemplateKey templateKey, String extension) throws IOException
    {
        if (isResourceCacheEnabled())
        {
            final URI original = URI.create(link);
            final String origHost = original.getScheme() + "://" + original.getAuthority();
            final String rawPathAndQuery = original.getRawPath() + (original.getRawQuery() != null ? "?" + original.getRawQuery() : "");
            final URI uri = URI.create(resourceCacheBaseUri + rawPathAndQuery);
            final HttpGet request = new HttpGet(uri);
            request.setHeader(X_ORIG_HOST, origHost);
            // Identifier layout: /exchange-files/{groupId}/{assetId}/{version}/{extension}.
            addResourceIdentifierHeader(request, "/exchange-files/" + templateKey.getGroupId() + "/" + templateKey.getAssetId() + "/" + templateKey.getVersion() + "/" + extension);

            return unauthenticatedClient.execute(request).getEntity().getContent();
        }
        else
        {
            final URI uri = new HttpClientUriBuilder().fromUri(link).build();
            return unauthenticatedClient.execute(new HttpGet(uri)).getEntity().getContent();
        }
    }

    /**
     * Legacy lookup of a client by ID under the root organization, always sent to the platform
     * base URI. It depends on connect having set rootOrgId.
     */
    public PlatformResponse<LegacyCoreServicesClientDto> getClient(final String id) {
        final URI uri = new HttpClientUriBuilder().fromUri(platformBaseUri)
                                                  .appendPath(LEGACY_ORGANIZATION_CLIENT_RESOURCE)
                                                  .build(getRootOrgId(), id);

        return execute(new HttpGet(uri), LegacyCoreServicesClientDto.class);
    }

    /**
     * Posts the client ID and secret as JSON to the validate endpoint under the root organization,
     * always at the platform base URI.
     */
    public PlatformResponse<CoreServicesClientDto> getClient(final String id, final String secret) {
        final URI uri = new HttpClientUriBuilder().fromUri(platformBaseUri)
                                                  .appendPath(ORGANIZATION_CLIENT_RESOURCE)
                                                  .build(getRootOrgId());

        final HttpEntityEnclosingRequestBase post = new HttpPost(uri);
        post.setEntity(serialize(new CoreServicesClientResourceDto(id, secret)));

        return execute(post, CoreServicesClientDto.class);
    }

    public String getRootOrgId()
    {
        return rootOrgId;
    }

    /**
     * True after connect succeeds, and also after a degraded start with the cache on.
     */
    public boolean isConnected()
    {
        return INITIALISED.equals(status);
    }

    /**
     * A null client means configure never ran, and nothing is closed. configure sets the other
     * three together with client.
     */
    public void shutdown()
    {
        if(client != null)
        {
            client.shutdown();
            unauthenticatedClient.shutdown();
            metricsClient.shutdown();
            authenticator.shutdown();
        }
    }

    /**
     * Sent through doExecute, so it goes to the platform base URI through the authenticated
     * client, and any non-2xx body is parsed as Me.
     */
    private Me me()
    {
        final URI uri = new HttpClientUriBuilder().fromUri(platformBaseUri).appendPath(ME_RESOURCE).build();
        final PlatformResponse<Me> response = execute(new HttpGet(uri), Me.class);
        return response.entity();
    }

    /**
     * Protected so a subclass can supply its own clients. SSL validation follows the configuration
     * passed in, not the gateway configuration.
     */
    protected GatewayHttpClient buildClient(final PlatformClientConfiguration clientConfiguration, final HttpRequestResponseInterceptor... interceptors)
    {
        return new GatewayHttpClientBuilder()
                .withClientConfiguration(clientConfiguration)
                .withRequestResponseInterceptors(interceptors)
                .withSslValidationEnabled(clientConfiguration.enableSSLValidation())
                .build();
    }

    /**
     * Draining the body before throwing lets the connection go back for reuse.
     */
    private void assertStatusCodes(final String message, final HttpResponse response, final Integer... validStatusCodes) {
        if (!Arrays.asList(validStatusCodes).contains(statusCode(response))) {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new HttpResponseException(message, statusCode(response));
        }
    }

    /**
     * The body is line-delimited JSON: the first line is a ClientRows count row that is read and
     * discarded, and each later line is one ApiClientDto. For example, three lines give two
     * clients. Closing the Scanner closes the response stream.
     */
    private List<ApiClientDto> parseClients(final HttpResponse response) {
        try (Scanner scanner = new Scanner(content(response))) {
            readCountRow(scanner);
            return getApiClients(scanner);
        } catch (final IOException e) {
            throw new EntityUnparsingException("Unable to parse HTTP Response content. " + errorMessage(e), e, statusCode(response));
        }
    }

    /**
     * An empty body makes nextLine throw NoSuchElementException, which the IOException catch in
     * parseClients does not wrap.
     */
    private ClientRows readCountRow(final Scanner scanner) throws IOException {
        final String header = scanner.nextLine();
        return objectMapper.readValue(header, ClientRows.class);
    }

    /**
     * Every remaining line must be a full JSON object; a blank line fails in readValue with an
     * IOException.
     */
    private List<ApiClientDto> getApiClients(final Scanner scanner) throws IOException {
        final List<ApiClientDto> clients = newArrayList();
        while (scanner.hasNextLine()) {
            clients.add(objectMapper.readValue(scanner.nextLine(), ApiClientDto.class));
        }
        return clients;
    }

    private int statusCode(final HttpResponse response) {
        return response.getStatusLine().getStatusCode();
    }


    /**
     * Logs a warning and falls back to an empty JSON body instead of throwing, so the request
     * still goes out.
     */
    private StringEntity serialize(final Object resource) {
        try {
            return new StringEntity(objectMapper.writeValueAsString(resource), APPLICATION_JSON);
        } catch (final JsonProcessingException e) {
            LOGGER.warn("Failed to serialize dto.", e);
            return new StringEntity("", APPLICATION_JSON);
        }
    }

    /**
     * Parse errors are wrapped together with the response's status code, which helps tell a bad
     * body on 200 from an error page.
     */
    private <T> T parseEntity(final HttpResponse response, final Class<T> valueType) {
        try {
            return objectMapper.readValue(content(response), valueType);
        } catch (final IOException e) {
            throw new EntityUnparsingException("Unable to parse HTTP Response content. " + errorMessage(e), e, statusCode(response));
        }
    }

    /**
     * The unchecked HttpConnectionException takes the place of the checked IOException, so calling
     * methods need no throws clause.
     */
    private InputStream content(final HttpResponse response) {
        try {
            return response.getEntity().getContent();
        } catch (final IOException e) {
            throw new HttpConnectionException("Unable to read HTTP Response content. " + errorMessage(e), e);
        }
    }

    private HttpEntity emptyJsonEntity() {
        return new StringEntity("", APPLICATION_JSON);
    }

    /**
     * Parses the body whatever the status code, since no assertStatusCodes runs here.
     */
    private <T> PlatformResponse<T> execute(HttpUriRequest request, Class<T> valueType) {
        HttpResponse response = doExecute(request);
        return new PlatformResponse<>(parseEntity(response, valueType), statusCode(response));
    }

    /**
     * Always uses the authenticated main client, so every request through this path gets the
     * authentication interceptor.
     */
    private HttpResponse doExecute(HttpUriRequest request) {
        try {
            return client.execute(request);
        } catch (final IOException e) {
            throw new HttpConnectionException("Unable to execute HTTP Request. " + errorMessage(e), e);
        }
    }

    /**
     * Only the contract, shard, API and policy template reads use this; keep-alive, client and /me
     * requests stay on the platform base URI.
     */
    private String cacheableBaseUri() {
        return isResourceCacheEnabled() ? resourceCacheBaseUri : platformBaseUri;
    }

    /**
     * The header is added only when the cache is on; otherwise the call does nothing.
     */
    private void addResourceIdentifierHeader(HttpRequestBase request, String identifier)
    {
        if (isResourceCacheEnabled())
        {
            request.setHeader(X_RESOURCE_IDENTIFIER, identifier);
        }
    }

    /**
     * Hashes the ID and secret joined by a colon, so the cache sees a stable key rather than the
     * raw secret.
     */
    private String computeCachingKey(final String clientId, final String clientSecret) {
        return DigestUtils.sha256Hex(clientId + ":" + clientSecret);
    }

    /**
     * Needs both a cache URI and the configuration flag. Before configure, the null URI
     * short-circuits, so the null configuration is never read.
     */
    private boolean isResourceCacheEnabled() {
        return resourceCacheBaseUri != null && configuration.isResourceCacheEnabled();
    }


    public enum RestClientStatus
    {
        NOT_INITIALISED,
        INITIALISED
    }
}
