/*
 * Wraps a blocking and an asynchronous HTTP client that call several remote services: repository
 * resources on the portal base URI, token, identity and client checks on the core services base
 * URI, plus separate analytics and contracts base URIs. One shared ObjectMapper turns JSON replies
 * into model objects. Every constructor goes through setup, which picks an OAuth2 interceptor and
 * shares it between both clients, then restores or schedules the policy backup. Methods taking a
 * BackoffRequestStatus call request() before sending and response(status) when a runtime failure
 * escapes. getPolicies keeps ETags per ApiRef and can fall back to PolicyCache on outage status
 * codes. orgId is fetched lazily and then reused.
 */
package com.garletia.module.client;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.google.common.collect.Lists;
import com.garletia.httpclient.AsyncTraceInterceptor;
import com.garletia.httpclient.BenchmarkInterceptor;
import com.garletia.httpclient.HttpRequestResponseInterceptor;
import com.garletia.httpclient.RestClientException;
import com.garletia.httpclient.TraceInterceptor;
import com.garletia.httpclient.utils.GatewayHttpAsyncClient;
import com.garletia.httpclient.utils.GatewayHttpAsyncClient.GatewayFutureCallback;
import com.garletia.httpclient.utils.GatewayHttpAsyncClient.ResponseTransformer;
import com.garletia.httpclient.utils.GatewayHttpClient;
import com.garletia.httpclient.utils.HttpAsyncClientBuilder;
import com.garletia.httpclient.utils.HttpClientBuilder;
import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.client.backoff.BackoffRequestStatus;
import com.garletia.module.client.backup.BackupServiceManager;
import com.garletia.module.client.cache.PolicyCache;
import com.garletia.module.client.exception.UnauthorizedException;
import com.garletia.module.client.httpclient.interceptors.HttpResponseStatusInterceptor;
import com.garletia.module.client.httpclient.interceptors.Oauth2ClientCredentialsInterceptor;
import com.garletia.module.client.httpclient.interceptors.Oauth2Interceptor;
import com.garletia.module.client.httpclient.interceptors.Oauth2ResourceOwnerInterceptor;
import com.garletia.module.client.model.Api;
import com.garletia.module.client.model.ApiClient;
import com.garletia.module.client.model.ApiEndpoint;
import com.garletia.module.client.model.ApiRef;
import com.garletia.module.client.model.ApiRootRaml;
import com.garletia.module.client.model.ApiVersion;
import com.garletia.module.client.model.Authorize;
import com.garletia.module.client.model.Client;
import com.garletia.module.client.model.ClientRows;
import com.garletia.module.client.model.Contract;
import com.garletia.module.client.model.Contracts;
import com.garletia.module.client.model.HttpEvent;
import com.garletia.module.client.model.HttpEventViews;
import com.garletia.module.client.model.Me;
import com.garletia.module.client.model.NullApiRef;
import com.garletia.module.client.model.PolicyDefinition;
import com.garletia.module.client.model.PolicyDefinitionsResponse;
import com.garletia.module.endpoint.GatewayMessageSource;
import com.garletia.module.policies.lifecyle.GateKeeper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.mule.util.ArrayUtils;
import org.mule.util.concurrent.NamedThreadFactory;

/**
 * Client to perform requests to the API Platform.
 */
public class APIPlatformRestClient {

    /**
     * Blocking client used by every request except validateClientAsync. It carries the OAuth2,
     * trace, benchmark and response-status interceptors added in setup.
     */
    private GatewayHttpClient client;
    /**
     * Asynchronous client built with the same OAuth2, benchmark and status interceptors but an
     * async trace interceptor; it is reached only through executeGetAsync.
     */
    private GatewayHttpAsyncClient asyncClient;
    /**
     * Both timeouts read the same system property, so one setting changes both; when the property
     * is absent each defaults to 10 * 1000 = 10000.
     */
    private Integer readTimeout = Integer.getInteger("anypoint.platform.client_timeout", 10 * 1000);
    private Integer connectTimeout = Integer.getInteger("anypoint.platform.client_timeout", 10 * 1000);
    /**
     * Chosen once in setup: resource-owner flow when both username and password are given,
     * client-credentials flow otherwise. It is exposed to subclasses through getOAuth2Interceptor.
     */
    private Oauth2Interceptor oauth2Interceptor;
    /**
     * Configured in setup and shared by every parse and write in this class, including the async
     * transformer and postHttpEvents.
     */
    private ObjectMapper objectMapper;
    /**
     * Last ETag seen per ApiRef on a 200 policies reply, sent back as If-None-Match so an
     * unchanged set comes back as 304. Entries are matched through ApiRef's equals and hashCode.
     */
    private Map<ApiRef, String> policiesEtags = new HashMap<>();
    /**
     * Status codes for which getPolicies may serve cached policies; the two shorter constructors
     * leave this null.
     */
    private int[] outageStatusCodes;
    private PolicyCache policyCache;
    /**
     * Created only when the policy cache is enabled, so shutdown checks it for null before
     * stopping it.
     */
    private ScheduledExecutorService backupExecutorService;
    
    /**
     * In hours: with the defaults the first refresh runs 1 hour after setup and each later one 12
     * hours after the previous run finishes.
     */
    private Integer backupRefreshPeriod = Integer.getInteger("anypoint.platform.backup_refresh_period_hours", 12);
    private Integer backupRefreshInitialDelay = Integer.getInteger("anypoint.platform.backup_refresh_initial_delay_hours", 1);

    /**
     * Base URIs kept apart because each resource path below is joined to a specific one, for
     * example contracts only to contractsBaseUri in getApiClients.
     */
    private String coreServicesBaseUri;
    private String portalBaseUri;
    private String analyticsBaseUri;
    private String contractsBaseUri;

    /**
     * Sent as the namespace and action query parameters when asking core services whether a client
     * may call an API.
     */
    public static final String CORE_SERVICES_NAMESPACE = "apiportal";
    public static final String API_CALL_PERMISSION_NAME = "API CALL";

    /**
     * Sent as the version query parameter of the policies request; it can be overridden by a
     * system property and defaults to v10.
     */
    private static final String POLICIES_API_VERSION = System.getProperty("anypoint.platform.policies_api_version","v10");  
    /**
     * Expanded to a path such as /orgs/o1/apis/5/versions/7 and passed as the resource query
     * parameter, not requested directly.
     */
    private static final String CLIENT_TEMPLATE = "/orgs/{orgId}/apis/{apiId}/versions/{apiVersionId}";
    private static final String LOGIN_RESOURCE = "/login";
    private static final String AUTH_RESOURCE = "/oauth2/token";
    /**
     * The {…} placeholders in these templates are filled positionally by UriBuilder.build, in the
     * order they appear in the template.
     */
    private static final String APIS_RESOURCE = "/repository/v2/organizations/{orgId}/apis";
    private static final String API_VERSION_BY_NAME_RESOURCE = "/repository/v2/organizations/{orgId}/apis/versions/by-name";
    private static final String API_BY_NAME_RESOURCE = "/repository/apis/by-name";
    private static final String POLICIES_RESOURCE = "/repository/v2/organizations/{orgId}/apis/{apiId}/versions/{apiVersion}/policies";
    private static final String ACTIVE_ENDPOINT_RESOURCE = "/repository/v2/organizations/{orgId}/apis/{apiId}/versions/{apiVersion}/endpoint/active";
    private static final String ANALYTICS_EVENTS_RESOURCE = "/v2/analytics/events";
    private static final String VALIDATE_CLIENT = "/api/authorize/client";
    private static final String ME_RESOURCE = "/api/me";
    private static final String API_VERSION_RESOURCE = "/repository/v2/organizations/{orgId}/apis/{apiId}/versions";
    private static final String API_VERSION_ENDPOINT_RESOURCE = "/repository/v2/organizations/{orgId}/apis/{apiId}/versions/{apiVersion}/endpoint";
    private static final String API_VERSION_CONTRACTS_RESOURCE = "/repository/v2/organizations/{orgId}/apis/{apiId}/versions/{apiVersion}/contracts";
    private static final String API_CONTRACTS = "/v1/organizations/{orgId}/apis/{apiId}/versions/{apiVersionId}/contracts";
    private static final String API_VERSION_ADD_ROOT_RAML_RESOURCE = "/repository/v2/organizations/{orgId}/apis/{apiId}/versions/{apiVersion}/addRootRaml";
    private static final String ORGANIZATION_CLIENT_RESOURCE = "/api/organizations/{orgId}/clients/{clientId}";

    private static final Logger LOGGER = LogManager.getLogger(APIPlatformRestClient.class);

    /**
     * Cached organization id, filled by every call to me() and read through getOrgId.
     */
    private String orgId;


    /**
     * Client-credentials setup with no proxy (port -1), no outage codes and a fresh PolicyCache.
     */
    public APIPlatformRestClient(String platformBaseUri, String coreServicesBaseUri, String analyticsBaseUri,
    		String contractsBaseUri, 
                                 String clientId,
                                 String clientSecret)
            throws URISyntaxException {
        setup(platformBaseUri, coreServicesBaseUri, analyticsBaseUri, contractsBaseUri, clientId, clientSecret,
                null, null, null, -1, null, null, null, new PolicyCache());
    }

	/**
	 * Supplying both username and password makes setup choose the resource-owner OAuth2
	 * interceptor.
	 */
	public APIPlatformRestClient(String platformBaseUri, String coreServicesBaseUri, String analyticsBaseUri,
			String contractsBaseUri, String clientId, String clientSecret, String username, String password)
            throws URISyntaxException {

        setup(platformBaseUri, coreServicesBaseUri, analyticsBaseUri, contractsBaseUri, clientId, clientSecret,
                username, password, null, -1, null, null, null, new PolicyCache());
    }

    /**
     * Full form with proxy settings, outage status codes for the policy fallback, and a
     * caller-owned PolicyCache.
     */
    public APIPlatformRestClient(String platformBaseUri, String coreServicesBaseUri,  String analyticsBaseUri,
    		String contractsBaseUri,
            String clientId, String clientSecret, String proxyHost, int proxyPort, String proxyUsername,
            String proxyPassword, int[] outageStatusCodes, PolicyCache policyCache) throws URISyntaxException {
        setup(platformBaseUri, coreServicesBaseUri, analyticsBaseUri, contractsBaseUri, clientId, clientSecret,
                null, null, proxyHost, proxyPort, proxyUsername, proxyPassword, outageStatusCodes, policyCache);
    }

    /**
     * Fields are assigned first because restoreBackup reads policyCache at the end. The token
     * client gets only the trace and benchmark interceptors, not the OAuth2 one, and is passed to
     * the OAuth2 interceptor together with the token and login URIs.
     */
    private void setup(String platformBaseUri, String coreServicesBaseUri, String analyticsBaseUri, String contractsBaseUri,
    		String clientId, String clientSecret, String username, String password, String proxyHost, int proxyPort, String proxyUsername, String proxyPassword,
                       int[] outageStatusCodes, PolicyCache policyCache) throws URISyntaxException {
        this.coreServicesBaseUri = coreServicesBaseUri;
        this.portalBaseUri = platformBaseUri;
        this.analyticsBaseUri = analyticsBaseUri;
        this.contractsBaseUri = contractsBaseUri;
        this.outageStatusCodes = outageStatusCodes;
        this.policyCache = policyCache;

        objectMapper = new ObjectMapper();
        // Makes HttpEventViews.Public the default serialization view. postHttpEvents overrides it
        // with another view when on-prem is set.
        objectMapper.setConfig(objectMapper.getSerializationConfig().withView(HttpEventViews.Public.class));
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        objectMapper.enable(DeserializationFeature.READ_ENUMS_USING_TO_STRING);
        objectMapper.enable(SerializationFeature.WRITE_ENUMS_USING_TO_STRING);

        TraceInterceptor traceInterceptor = new TraceInterceptor(LOGGER);
        BenchmarkInterceptor benchmarkInterceptor = new BenchmarkInterceptor(LOGGER);

        HttpClient oauth2client = new HttpClientBuilder()
                .addRequestResponseInterceptors(traceInterceptor, benchmarkInterceptor)
                .proxy(proxyHost, proxyPort, proxyUsername, proxyPassword)
                .timeouts(readTimeout, connectTimeout)
                .build();

        // Both values must be non-null; if only one is given, the client-credentials flow is used
        // and the other value is ignored.
        if(username != null && password != null) {
        	oauth2Interceptor = new Oauth2ResourceOwnerInterceptor(oauth2client, new URI(this.coreServicesBaseUri + AUTH_RESOURCE), new URI(portalBaseUri + LOGIN_RESOURCE), clientId, clientSecret,username, password);
        } else {
        	oauth2Interceptor = new Oauth2ClientCredentialsInterceptor(oauth2client, new URI(this.coreServicesBaseUri + AUTH_RESOURCE), new URI(portalBaseUri + LOGIN_RESOURCE), clientId, clientSecret);
        }

        // A single status interceptor instance is shared by the blocking and async clients.
        final HttpResponseStatusInterceptor httpResponseStatusInterceptor = new HttpResponseStatusInterceptor();
        this.client = buildClient(proxyHost, proxyPort, proxyUsername, proxyPassword, oauth2Interceptor,
                traceInterceptor, benchmarkInterceptor,httpResponseStatusInterceptor);
        this.asyncClient = buildAsyncClient(proxyHost, proxyPort, proxyUsername, proxyPassword, oauth2Interceptor,
                new AsyncTraceInterceptor(LOGGER), benchmarkInterceptor,httpResponseStatusInterceptor);

        // Restore the policy backup when no cached policies are present.
        restoreBackup();
    }

	/**
	 * Runs only when the cache is enabled. A restore is attempted only when the cache holds no
	 * files, so existing cached policies are never overwritten at startup. The refresh is
	 * scheduled either way. IOExceptions are logged rather than thrown, so construction completes
	 * even when restore fails.
	 */
	private void restoreBackup() {
		if (policyCache.isEnabled()) {
			if (policyCache.getPolicyCacheFiles().length == 0) {
        		try {
        			BackupServiceManager.getInstance().restore();
        		} catch (IOException e) {
        			LOGGER.error("Error trying to restore policy backup", e);
        		}
        	}

			// Schedule backup refresh
			backupExecutorService = Executors.newScheduledThreadPool(1, new NamedThreadFactory("agw-backup-refresh"));
	        // Fixed delay counts from the end of one refresh to the start of the next, so a slow
	        // refresh never overlaps the following one on this single-thread pool.
	        backupExecutorService.scheduleWithFixedDelay(new Runnable() {
				@Override
				public void run() {
		    		try {
		    			BackupServiceManager.getInstance().refresh();
		    		} catch (IOException e) {
		    			LOGGER.error("Error trying to refresh policy backup", e);
		    		}
				}
	    		
	    	}, backupRefreshInitialDelay, backupRefreshPeriod, TimeUnit.HOURS);
		}
	}

    /**
     * Interceptors are registered in the order given. setup passes OAuth2 first, then trace,
     * benchmark and response status.
     */
    private GatewayHttpClient buildClient(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword, HttpRequestResponseInterceptor ... interceptors) {
        return new HttpClientBuilder()
                .proxy(proxyHost, proxyPort, proxyUsername, proxyPassword)
                .addRequestResponseInterceptors(interceptors)
                .timeouts(connectTimeout, readTimeout)
                .build();
    }

    private GatewayHttpAsyncClient buildAsyncClient(String proxyHost, int proxyPort, String proxyUsername, String proxyPassword, HttpRequestResponseInterceptor ... interceptors) {
        return new HttpAsyncClientBuilder()
                .proxy(proxyHost, proxyPort, proxyUsername, proxyPassword)
                .addRequestResponseInterceptors(interceptors)
                .timeouts(connectTimeout, readTimeout)
                .build();
    }

    /**
     * Delegates to both clients so pooled connections of the blocking and async paths are cleaned
     * together.
     */
    public void cleanConnections() {
        client.cleanConnections();
        asyncClient.cleanConnections();
    }

    protected HttpClient getHttpClient() {
        return client;
    }

    protected Oauth2Interceptor getOAuth2Interceptor() {
        return oauth2Interceptor;
    }

    /**
     * Reads the ApiRef that was stored on the message source under ApiRef.APIREF_KEY.
     */
    public ApiRef getApiRef(final GatewayMessageSource source) {
        return (ApiRef) source.getProperty(ApiRef.APIREF_KEY);
    }

    /**
     * Replaces a real ApiRef with the NullApiRef singleton. A missing key, or one already holding
     * NullApiRef, changes nothing, so the message is logged only on the first deletion.
     */
    public void deleteAppIdVersion(final GatewayMessageSource source) {
        if (source.getProperties().containsKey(ApiRef.APIREF_KEY)) {
            ApiRef apiRef = (ApiRef)source.getProperties().get(ApiRef.APIREF_KEY);
            if (!(apiRef instanceof NullApiRef)) {
                source.getProperties().put(ApiRef.APIREF_KEY, NullApiRef.getInstance());

                LOGGER.info("apiId " + apiRef.getApiId() + " and apiVersionId " + apiRef.getVersionId() + " is marked as deleted from API Manager. API will stop to be managed and online policies will be unapplied.");
            }
        }
    }

    /**
     * Does not inspect the status code itself. Jackson parse and mapping errors become a
     * RestClientException with status 500, and the response is consumed in finally even when
     * parsing fails.
     */
    private  <T> T executeGet(URI uri, final Class<T> valueType) throws IOException, RestClientException {
        HttpResponse response = null;
        try {
            response = executeGet(uri);
            return objectMapper.readValue(response.getEntity().getContent(), valueType);
        } catch (JsonMappingException | JsonParseException e) {
            throw new RestClientException("Unable to parse response. Message: " + e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR);
        } finally {
            consumeResponse(response);
        }
    }

    /**
     * Parsing runs inside the ResponseTransformer handed to the async client; the parsed value
     * goes to the given callback, and the returned Future can also be awaited.
     */
    private  <T> Future<T> executeGetAsync(URI uri, final Class<T> valueType, GatewayFutureCallback<T> callback) {
        return asyncClient.execute(new HttpGet(uri), new ResponseTransformer<T>() {
            @Override
            public T transform(HttpResponse response) throws Exception {
                return objectMapper.readValue(response.getEntity().getContent(), valueType);
            }
        }, callback);
    }

    private HttpResponse executeGet(URI uri) throws IOException {
        return client.execute(new HttpGet(uri));
    }

    /**
     * Defaults to POST with no body. Like every overload below that does not pass consumeEntity,
     * the entity is already consumed on return, so callers may read only the status line and
     * headers.
     */
    private HttpResponse execute(URI uri) throws IOException {
        return execute(uri, null, null, "POST");
    }

    private HttpResponse execute(URI uri, Object value, ContentType contentType) throws IOException {
        return execute(uri, value, contentType, "POST");
    }

    /**
     * With consumeEntity false the caller owns the response body and must consume it, as createApi
     * does in its own finally block.
     */
    private HttpResponse execute(URI uri, Object value, ContentType contentType, String method, boolean consumeEntity) throws IOException {
        HttpResponse response = null;
        try {
            response = client.execute(getHttpEntityRequest(uri, value, contentType, method));
            return response;
        } finally {
            if (consumeEntity) {
                consumeResponse(response);
            }
        }
    }

    private HttpResponse execute(URI uri, Object value, ContentType contentType, String method) throws IOException {
        return execute(uri, value, contentType, method, true);
    }

    /**
     * Always POST; the reply is parsed into valueType, and parse failures map to a 500
     * RestClientException the same way as in the typed executeGet.
     */
    private <T> T execute(URI uri, Object value, ContentType contentType, Class<T> valueType) throws IOException {
        HttpResponse response = client.execute(getHttpEntityRequest(uri, value, contentType, "POST"));
        try {
            return objectMapper.readValue(response.getEntity().getContent(), valueType);
        } catch (JsonMappingException | JsonParseException e) {
            throw new RestClientException("Unable to parse response. Message: " + e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR);
        } finally {
            consumeResponse(response);
        }
    }

    /**
     * Only PUT (in any case) builds an HttpPut; any other method string, including GET, becomes a
     * POST. A null value sends no body; otherwise the value is written as a JSON string with the
     * given content type.
     */
    private HttpEntityEnclosingRequestBase getHttpEntityRequest(URI uri, Object value, ContentType contentType, String method) throws JsonProcessingException {
        HttpEntityEnclosingRequestBase request = "PUT".equalsIgnoreCase(method) ? new HttpPut(uri) : new HttpPost(uri);
        if(value != null) {
            StringEntity entity = new StringEntity(objectMapper.writeValueAsString(value), contentType);
            request.setEntity(entity);
        }
        return request;
    }

    /**
     * Builds the contracts URI first. An IllegalArgumentException from UriBuilder, such as for a
     * missing base URI, is reported as a 500 RestClientException before any backoff request is
     * recorded.
     */
    public List<ApiClient> getApiClients(ApiRef apiRef,
                                                          BackoffRequestStatus backoffRequestStatus) throws IOException {
        URI uri;
        try {
            uri = UriBuilder.fromUri(contractsBaseUri)
                .path(API_CONTRACTS)
                .build(apiRef.getOrganizationId(), apiRef.getApiId(), apiRef.getVersionId());
        } catch(IllegalArgumentException e) {
            throw new RestClientException("Contracts Service URI has not been specified", HttpStatus.SC_INTERNAL_SERVER_ERROR);
        }

        HttpResponse response = null;
        try {
            // Only RuntimeExceptions, which include RestClientException, report a status to the
            // backoff tracker. IOExceptions and successful calls report nothing after request().
            backoffRequestStatus.request();
            response = executeGet(uri);

            int statusCode = response.getStatusLine().getStatusCode();
            // The body is line based: the first line is a JSON header with the row count, then one
            // JSON ApiClient per line. For example, a header with count 2 followed by two lines
            // yields a list of two.
            if (statusCode == HttpStatus.SC_OK) {
                try (BufferedReader rd = new BufferedReader(
                        new InputStreamReader(response.getEntity().getContent()))) {
                    ClientRows clientRows = getClientRows(rd);
                    return getApiClients(rd, clientRows.getCount());
                } catch (JsonMappingException | JsonParseException e) {
                    throw new RestClientException("Unable to parse response when reading contracts for " + apiRef + ". Message: " + e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR);
                }
            } else {
                throw new RestClientException("Unable to retrieve contracts for " + apiRef, statusCode);
            }
        } catch (RuntimeException e) {
            backoffRequestStatus.response(getStatusCode(e));
            throw e;
        } finally {
            consumeResponse(response);
        }
    }

    /**
     * Reads only the first line; the reader is left positioned at the first client line for
     * getApiClients.
     */
    private ClientRows getClientRows(BufferedReader rd) throws IOException {
        String header = rd.readLine();
        return objectMapper.readValue(header, ClientRows.class);
    }

    /**
     * Reads exactly clientRows lines. If the stream ends early, for example a count of 3 with only
     * 2 lines, a 500 RestClientException is thrown; extra lines after the count are ignored.
     */
    private List<ApiClient> getApiClients(BufferedReader rd, int clientRows)
            throws IOException {
        List<ApiClient> lines = Lists.newArrayList();
        for (int i = 0; i < clientRows; i++) {
            String clientLineString = rd.readLine();
            if (clientLineString == null) {
                throw new RestClientException("Unable to fetch specified number of clients", HttpStatus.SC_INTERNAL_SERVER_ERROR);
            }
            ApiClient apiClient = objectMapper.readValue(clientLineString, ApiClient.class);
            lines.add(apiClient);
        }
        return lines;
    }

    /**
     * The name is added as the apiName query parameter. Failures are reported to the backoff
     * tracker with the status from getStatusCode and then rethrown.
     */
    public Api getApiByName(String apiName, BackoffRequestStatus backoffRequestStatus) throws IOException {
        URI uri = UriBuilder.fromUri(portalBaseUri).path(API_BY_NAME_RESOURCE).queryParam("apiName", apiName).build();
        try {
            backoffRequestStatus.request();
            return executeGet(uri, Api.class);
        } catch (RuntimeException e) {
            backoffRequestStatus.response(getStatusCode(e));
            throw e;
        }
    }

    /**
     * Posts with no body. Only 201 counts as success, and any other status becomes a
     * RestClientException carrying that status.
     */
    public void activateEndpoint(ApiRef apiRef, BackoffRequestStatus backoffRequestStatus) throws IOException {
        URI uri = UriBuilder.fromUri(portalBaseUri).path(ACTIVE_ENDPOINT_RESOURCE).build(apiRef.getOrganizationId() ,apiRef.getApiId(), apiRef.getVersionId());

        HttpResponse response = null;
        try {
            backoffRequestStatus.request();
            response = execute(uri);
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED) {
                throw new RestClientException("Unable to activate endpoint for " + apiRef, response.getStatusLine().getStatusCode());
            }
        } catch (RuntimeException e) {
        	backoffRequestStatus.response(getStatusCode(e));
        	throw e;
        } finally {
            consumeResponse(response);
        }
    }

    /**
     * Outcomes: 200 parses the list, caches it, backs it up and stores the ETag; 304 returns
     * noUpdatedPolicies; any other status throws. Runtime failures may be turned into the cached
     * policies instead of an exception.
     */
    public PolicyDefinitionsResponse getPolicies(ApiRef apiRef, Boolean forceUpdate, BackoffRequestStatus backoffRequestStatus) throws IOException {
    	PolicyDefinitionsResponse policyDefinitionsResponse = null;
        try {
        	backoffRequestStatus.request();

        	// The check sits inside the try so that missing ids raise a 503
        	// MissingApiMetadataException that takes the same cache fallback path as a server
        	// outage.
        	if (apiRef.getOrganizationId() == null || apiRef.getApiId() == null || apiRef.getVersionId() == null) {
        		throw new MissingApiMetadataException();
        	}
        	
            URI uri = UriBuilder.fromUri(portalBaseUri).path(POLICIES_RESOURCE)
            		.queryParam("standalone", "true")
            		.queryParam("version", POLICIES_API_VERSION)
                    .build(apiRef.getOrganizationId() ,apiRef.getApiId(), apiRef.getVersionId());
            final HttpGet request = new HttpGet(uri);
            // forceUpdate skips the ETag, forcing a full 200 reply even when the policies are
            // unchanged.
            if (!forceUpdate && policiesEtags.containsKey(apiRef)) {
                request.setHeader(HttpHeaders.IF_NONE_MATCH, policiesEtags.get(apiRef));
            }

            HttpResponse response = null;
            try {
                response = client.execute(request);
                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    try {
                        JavaType javaType = objectMapper.getTypeFactory().constructCollectionType(List.class, PolicyDefinition.class);
                        List<PolicyDefinition> policyDefinitions = objectMapper.readValue(response.getEntity().getContent(), javaType);
                        policyDefinitionsResponse = PolicyDefinitionsResponse.withUpdatedPolicies(policyDefinitions);
                        
                        // Caching and backup happen only after a successful parse. Backup errors
                        // are logged inside localBackupFilesUpdated and do not fail this call.
                        policyCache.cachePoliciesResponse(policyDefinitionsResponse, apiRef.getApiKey());
                        localBackupFilesUpdated();
                        
                        // The ETag is stored only after caching succeeded. A reply without an ETag
                        // leaves any earlier stored value in place.
                        if (response.getFirstHeader(HttpHeaders.ETAG) != null) {
                            policiesEtags.put(apiRef, response.getFirstHeader(HttpHeaders.ETAG).getValue());
                        }
                    } catch (JsonMappingException|JsonParseException e) {
                        throw new RestClientException("Unable to parse response. Message: " + e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR);
                    }
                } else if (statusCode != HttpStatus.SC_NOT_MODIFIED) {
                    throw new RestClientException(response.getStatusLine().getReasonPhrase(), response.getStatusLine().getStatusCode());
                } else {
            		policyDefinitionsResponse = PolicyDefinitionsResponse.noUpdatedPolicies();
                }
            } finally {
                consumeResponse(response);
            }
        } catch (RuntimeException e) {
        	int statusCode = getStatusCode(e);
        	backoffRequestStatus.response(statusCode);
        	
        	// tryOfflineStart is evaluated first and therefore runs on every runtime failure, even
        	// when the status is not an outage code. Example: outage codes {503} and a missing
        	// orgId give 503, so the cached response is returned if one exists.
        	if (GateKeeper.instance().tryOfflineStart(apiRef.getApiKey())
        			&& ArrayUtils.contains(outageStatusCodes, statusCode)) {
                policyDefinitionsResponse = policyCache.getCachedPoliciesResponse(apiRef.getApiKey());
                if (policyDefinitionsResponse != null) {
                	// The status is left out of the log for missing metadata, since that 503 comes
                	// from this class and not from a server reply.
                	String statusCodeDetail = "";
                	if (!(e instanceof MissingApiMetadataException)) {
                		statusCodeDetail = " (" + statusCode + ")";
                	}
                	
                    LOGGER.error(String.format("There was an error retrieving policies for API %s. Trying to apply policies from last known state... (Error: %s%s)", apiRef.getSafeApiKey(), e, statusCodeDetail));
                }
            }
        	
        	// With no cached fallback the original exception is rethrown unchanged, after its
        	// status was already reported to the backoff tracker.
        	if (policyDefinitionsResponse == null) {
        		throw e;
        	}
        }
    	
    	return policyDefinitionsResponse;
    }

	/**
	 * Public so other code can trigger a backup after changing cache files. Any Exception is
	 * logged, using toString when the message is null, and never propagated.
	 */
	public void localBackupFilesUpdated() {
		if (policyCache.isEnabled()) {
    		try {
    			BackupServiceManager.getInstance().backup();
    		} catch (Exception e) {
    			String msg = e.getMessage() != null ? e.getMessage() : e.toString();
    			LOGGER.error("Error trying to perform backup: {}", msg);
    		}
    	}
	}
	
	/**
	 * Carries 503 so it can match an outage list containing 503 in getPolicies' fallback check.
	 */
	private static class MissingApiMetadataException extends RestClientException {
		public MissingApiMetadataException() {
			super("Missing API information from API Platform", HttpStatus.SC_SERVICE_UNAVAILABLE);
		}
	}

    /**
     * No-op when no cache was supplied.
     */
    public void evictPolicyCache(Set<ApiKey> visitedApis) {
        if (policyCache != null) {
            policyCache.evictPolicyCache(visitedApis);
        }
    }

    /**
     * getOrgId may first issue a me() request. Only 400 is treated as an error here; every other
     * status goes on to parse the body as an ApiRef.
     */
    public ApiRef createApi(Api api) throws IOException {
    	URI uri = UriBuilder.fromUri(portalBaseUri).path(APIS_RESOURCE).build(getOrgId());
        HttpResponse response = null;
        try {
            // consumeEntity is false so the body is still readable below; the finally block
            // consumes it instead.
            response = execute(uri, api, ContentType.APPLICATION_JSON, "POST", false);
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_BAD_REQUEST) {
                throw new RestClientException("The Api already exists or the request is invalid.", HttpStatus.SC_BAD_REQUEST);
            }

            try {
            	return objectMapper.readValue(response.getEntity().getContent(), ApiRef.class);
            } catch (JsonMappingException|JsonParseException e) {
                throw new RestClientException("Unable to parse response when creating API. Message: " + e.getMessage(), HttpStatus.SC_INTERNAL_SERVER_ERROR);
            }
        } finally {
            consumeResponse(response);
        }
    }

    /**
     * Chooses the ExternalAnalytics view only when the on-prem property, trimmed, equals true
     * ignoring case; a blank or missing value gives false and keeps the default Public view.
     */
    public void postHttpEvents(List<HttpEvent> events) throws IOException {
    	ObjectWriter writer = objectMapper.writer();
    	if (Boolean.valueOf(StringUtils.trimToNull(System.getProperty(APIPlatformClientProperties.IS_ON_PREM)))) {
    		writer = objectMapper.writerWithView(HttpEventViews.ExternalAnalytics.class);
    	}

        URI uri = UriBuilder.fromUri(analyticsBaseUri).path(ANALYTICS_EVENTS_RESOURCE).build();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gzos = new GZIPOutputStream(baos);
        // Jackson closes the target stream after writeValue by default, which finishes the gzip
        // data before baos.toByteArray() is read.
        writer.writeValue(gzos, events);
        // The vendor media type carries a v=2 parameter; the body is sent as gzip-compressed bytes
        // with a matching Content-Encoding header.
        ContentType contentType = ContentType.create("application/vnd.mulesoft.analytics.http-event+json", new BasicNameValuePair("v", "2"));
        ByteArrayEntity entity = new ByteArrayEntity(baos.toByteArray(), contentType);
        HttpPost postMethod = new HttpPost(uri);
        postMethod.setHeader(HttpHeaders.CONTENT_ENCODING, "gzip");
        postMethod.setEntity(entity);

        HttpResponse response = null;
        try {
            // The reply status is not examined; the response is only consumed.
            response = client.execute(postMethod);
        } finally {
            consumeResponse(response);
        }
    }

    /**
     * Null-safe, so finally blocks can call it even when execution failed before a response
     * existed. Fully consuming the entity closes its content stream.
     */
    public static void consumeResponse(HttpResponse response) throws IOException {
        if (response != null) {
            EntityUtils.consume(response.getEntity());
        }
    }

    /**
     * Builds the resource path from CLIENT_TEMPLATE, for example orgId o1, api 5, version 7 gives
     * /orgs/o1/apis/5/versions/7. client_secret is added only when non-null. A null Authorize
     * counts as not authorized.
     */
    public boolean validateClient(ApiRef apiRef, String clientId, String clientSecret) throws IOException {
        UriBuilder uriBuilder = UriBuilder.fromUri(coreServicesBaseUri).path(VALIDATE_CLIENT)
            .queryParam("namespace", CORE_SERVICES_NAMESPACE)
            .queryParam("action", API_CALL_PERMISSION_NAME)
            .queryParam("resource", UriBuilder.fromPath(CLIENT_TEMPLATE).build(getOrgId(), apiRef.getApiId(), apiRef.getVersionId()).getPath())
            .queryParam("client_id", clientId);
        if (clientSecret != null) {
            uriBuilder = uriBuilder.queryParam("client_secret", clientSecret);
        }
        URI uri = uriBuilder.build();

        Authorize authorize = executeGet(uri, Authorize.class);
        return authorize != null && authorize.isAuthorized();
    }

    /**
     * Same query as validateClient but uses the orgId argument instead of getOrgId, so no blocking
     * me() call happens on this path.
     */
    public void validateClientAsync(ApiRef apiRef, String clientId, String clientSecret, String orgId,
    		final GatewayFutureCallback<Boolean> callback) {
    	UriBuilder uriBuilder = UriBuilder.fromUri(coreServicesBaseUri).path(VALIDATE_CLIENT)
    			.queryParam("namespace", CORE_SERVICES_NAMESPACE)
    			.queryParam("action", API_CALL_PERMISSION_NAME)
    			.queryParam("resource", UriBuilder.fromPath(CLIENT_TEMPLATE)
    					.build(orgId, apiRef.getApiId(), apiRef.getVersionId()).getPath())
    					.queryParam("client_id", clientId);
    	if (clientSecret != null) {
    		uriBuilder = uriBuilder.queryParam("client_secret", clientSecret);
    	}

    	URI uri = uriBuilder.build();

    	executeGetAsync(uri, Authorize.class, new GatewayFutureCallback<Authorize>() {
    		@Override
    		public void completed(Authorize authorize) throws Exception {
    			callback.completed(authorize != null && authorize.isAuthorized());
    		}

    		// Any failure is replaced by a generic 500 RestClientException; the original exception
    		// is not passed on to the callback.
    		@Override
    		public void failed(Exception e) {
    			callback.failed(new RestClientException("A communication error occurred with API Manager", HttpStatus.SC_INTERNAL_SERVER_ERROR));
    		}
    	});
    }

    /**
     * getOrgId may trigger a me() request before the client lookup.
     */
    public Client getClient(String clientId) throws IOException {
    	URI uri = UriBuilder.fromUri(coreServicesBaseUri).path(ORGANIZATION_CLIENT_RESOURCE).build(getOrgId(), clientId);
    	return executeGet(uri, Client.class);
    }
    
    /**
     * Compares the secret locally with String.equals, so the match is exact and case-sensitive.
     */
    public boolean validateClient(String clientId, String clientSecret) throws IOException {
    	Client client = getClient(clientId);
    	return clientSecret.equals(client.getClientSecret());
    }
    
    /**
     * Only the first call, or any call while orgId is still null, makes a request; afterwards the
     * cached value is returned.
     */
    public String getOrgId() throws IOException {
    	if (orgId == null) {
    		me();
    	}
    	
    	return orgId;
    }

    /**
     * Refreshes orgId as a side effect on every call, so calling it directly also updates the
     * value getOrgId returns.
     */
    public Me me() throws IOException {
    	URI uri = UriBuilder.fromUri(coreServicesBaseUri).path(ME_RESOURCE).build();
        Me me = executeGet(uri, Me.class);
        orgId = me.getUser().getOrganization().getId();
        return me;
    }

    /**
     * POSTs the endpoint description. The response is consumed and its status is not checked.
     */
    public void addEndpointToApi(ApiRef apiRef, APIPlatformSourceTypeEnum sourceType, String api) throws IOException {
        ApiEndpoint endpoint = new ApiEndpoint(sourceType, api, apiRef.getVersionId());
        URI uri = UriBuilder.fromUri(portalBaseUri).path(API_VERSION_ENDPOINT_RESOURCE).build(apiRef.getOrganizationId() ,apiRef.getApiId(), apiRef.getVersionId());
        execute(uri, endpoint, ContentType.APPLICATION_JSON);
    }

    /**
     * The returned ApiRef combines the given apiId and organizationId with the version id that the
     * server assigned in its reply.
     */
    public ApiRef addVersionToApi(Integer apiId, ApiVersion apiVersion, String organizationId) throws IOException {
    	URI uri = UriBuilder.fromUri(portalBaseUri).path(API_VERSION_RESOURCE).build(organizationId, apiId);
        ApiVersion response = execute(uri, apiVersion, ContentType.APPLICATION_JSON, ApiVersion.class);
        return new ApiRef(apiId, response.getId(), organizationId);
    }

    /**
     * POSTs the RAML wrapper with its boolean flag set to false. The response status is not
     * checked.
     */
    public void addRootRaml(ApiRef apiRef, String apiName, String ramlData, String ramlName) throws IOException {
        ApiRootRaml apiRootRaml = new ApiRootRaml(apiRef, apiName, ramlData, false, ramlName);
        URI uri = UriBuilder.fromUri(portalBaseUri).path(API_VERSION_ADD_ROOT_RAML_RESOURCE).build(apiRef.getOrganizationId(), apiRef.getApiId(), apiRef.getVersionId());
        execute(uri, apiRootRaml, ContentType.APPLICATION_JSON);
    }

    /**
     * Asks only for APPROVED contracts of this client. An empty list becomes a 404
     * RestClientException; otherwise the first contract is returned.
     */
    public Contract getContract(ApiRef apiRef, String clientId) throws IOException {
        URI uri = UriBuilder.fromUri(portalBaseUri).path(API_VERSION_CONTRACTS_RESOURCE)
                .queryParam("status", "APPROVED")
                .queryParam("coreServicesId", clientId)
                .queryParam("includeExtraApplicationData", Boolean.TRUE.toString())
                .build(apiRef.getOrganizationId(), apiRef.getApiId(), apiRef.getVersionId());
        Contracts contracts = executeGet(uri, Contracts.class);
        if (contracts.getContracts().isEmpty()) {
            throw new RestClientException("No contract for " + apiRef, HttpStatus.SC_NOT_FOUND);
        }

        return contracts.getContracts().get(0);
    }

    /**
     * shutdownNow also interrupts a backup refresh that is currently running.
     */
    public void shutdown() {
        client.shutdown();
        asyncClient.shutdown();
        
        if (backupExecutorService != null) {
        	backupExecutorService.shutdownNow();
        }
    }
    
    /**
     * Maps exceptions to the status given to the backoff tracker. UnauthorizedException is checked
     * first and gives 401; other RestClientExceptions give their own status; anything else, such
     * as IllegalStateException, gives 0.
     */
    private int getStatusCode(RuntimeException e) {
        int statusCode = 0;
        if (e instanceof UnauthorizedException) {
            statusCode = HttpStatus.SC_UNAUTHORIZED;
        } else if (e instanceof RestClientException) {
            statusCode = ((RestClientException) e).getStatus();
        }
        
        return statusCode;
    }
}
