/*
 * Adds bearer tokens to outgoing requests and drops them when the server rejects them. Two tokens
 * are cached under one read-write lock: accessToken from the subclass's authenticate(), and
 * portalAccessToken obtained by posting that token to the login URL. The request hook fills
 * whichever token is missing and picks the portal token for URIs containing /repository, the
 * access token otherwise. It records the access token it used in the HttpContext so the response
 * hook can clear both tokens on 401 or 403.
 */
package com.garletia.module.client.httpclient.interceptors;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.garletia.httpclient.HttpRequestResponseInterceptor;
import com.garletia.httpclient.ResettableInterceptor;
import com.garletia.httpclient.RestClientException;
import com.garletia.module.client.APIPlatformRestClient;
import com.garletia.module.client.exception.UnauthorizedException;
import com.garletia.module.client.model.PortalAuthentication;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

public abstract class Oauth2Interceptor implements HttpRequestResponseInterceptor, ResettableInterceptor {

    /**
     * HttpContext attribute holding the access token a request went out with, read back by the
     * response hook.
     */
    private static final String ACCESS_TOKEN_KEY = "com.garletia.module.client.httpclient.interceptors.accessToken";
    private final URI loginUrl;
    private final ObjectMapper objectMapper;
    private String accessToken;
    private String portalAccessToken;
    private HttpClient client;
    /**
     * Guards both tokens; fetching runs under the write lock, so concurrent requests wait for one
     * authentication instead of each starting their own.
     */
    private ReadWriteLock accessTokenLock;

    protected Oauth2Interceptor(final HttpClient client, final URI loginUrl) {
        this.client = client;
        this.loginUrl = loginUrl;
        objectMapper = new ObjectMapper();
        // Token responses may hold fields the model classes lack; ignoring unknown properties
        // keeps reading them from failing.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        this.accessTokenLock = new ReentrantReadWriteLock();
    }

    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        try {
            accessTokenLock.writeLock().lock();
            // A new access token makes the old portal token useless, so it is cleared here and
            // exchanged again just below.
            if (accessToken == null) {
                accessToken = authenticate();
                portalAccessToken = null;
            }
            if (portalAccessToken == null) {
                portalAccessToken = exchangeToken();
            }
            // Taken before the write lock is released (a downgrade), so no reset can come between
            // the fetch and the copies below.
            accessTokenLock.readLock().lock();
        } catch (Exception e) {
            // Any failure while fetching clears both tokens, so the next request starts again from
            // authenticate().
            accessToken = null;
            portalAccessToken = null;
            throw e;
        } finally {
            accessTokenLock.writeLock().unlock();
        }
        // Both copies are read under the read lock, so they form one consistent pair even if a
        // reset follows the unlock.
        String accessTokenInUse = accessToken;
        String portalAccessTokenInUse = portalAccessToken;
        accessTokenLock.readLock().unlock();
        if (request.containsHeader("Authorization")) {
            request.removeHeaders("Authorization");
        }
        if (request.getRequestLine().getUri().contains("/repository")) {
            request.addHeader("Authorization", "Bearer " + portalAccessTokenInUse);

        } else {
            request.addHeader("Authorization", "Bearer " + accessTokenInUse);
        }
        context.setAttribute(ACCESS_TOKEN_KEY, accessTokenInUse);
    }

    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
        String accessTokenInUse = (String) context.getAttribute(ACCESS_TOKEN_KEY);
        int statusCode = response.getStatusLine().getStatusCode();
        // The equality check stops a late 401 or 403 from discarding a token another thread
        // already replaced. For example, if A sent X while B reset and fetched Y, A's failure
        // leaves Y. A null recorded token skips the reset. reset() takes the write lock again,
        // which the reentrant lock allows.
        if (statusCode == 403 || statusCode == 401) {
            try{
                accessTokenLock.writeLock().lock();
                if(accessTokenInUse != null && accessTokenInUse.equals(accessToken)){
                    reset(); //only if another thread has not reset the flag this thread should remove it.
                }
            } finally {
                accessTokenLock.writeLock().unlock();
            }
        }
    }
    public void reset() {
        accessTokenLock.writeLock().lock();
        try {
            accessToken = null;
            portalAccessToken = null;
        } finally {
            accessTokenLock.writeLock().unlock();
        }

    }

    public abstract String authenticate() throws UnauthorizedException, RestClientException, IOException;

    /**
     * Posts the current access token and the mule.version system property as JSON to the login URL
     * and returns the token in the reply. It needs accessToken already set and runs only inside
     * process under the write lock; a non-200 status raises UnauthorizedException.
     */
    private String exchangeToken() throws UnauthorizedException, RestClientException, IOException {
        PortalAuthentication portalAuthentication = new PortalAuthentication();
        portalAuthentication.setToken(accessToken);
        portalAuthentication.setApiGatewayVersion(System.getProperty("mule.version"));
        HttpResponse response = null;
        try {
            response = executePost(loginUrl, new StringEntity(objectMapper.writeValueAsString(portalAuthentication), ContentType.APPLICATION_JSON));

            if (response.getStatusLine().getStatusCode() != 200) {
                throw new UnauthorizedException("Authorization was not successful");
            }
            return readResponseValue(response, PortalAuthentication.class).getToken();
        } finally {
            APIPlatformRestClient.consumeResponse(response);
        }
    }

    protected HttpResponse executePost(final URI uri, final HttpEntity entity) throws IOException {
        try {
            HttpPost post = new HttpPost(uri);
            post.setEntity(entity);
            return client.execute(post);
        } catch (IOException e) {
            throw new IOException("An error occurred negotiating OAuth token: " + e.getMessage(), e);
        }
    }

    /**
     * An IOException while reading the JSON body becomes RestClientException with status 500.
     */
    protected <T> T readResponseValue(final HttpResponse response, final Class<T> clazz) {
        try {
            return objectMapper.readValue(response.getEntity().getContent(), clazz);
        } catch (IOException e) {
            throw new RestClientException("An unexpected IO error occurred. Reason: " + e.getMessage(), 500);
        }
    }

}
