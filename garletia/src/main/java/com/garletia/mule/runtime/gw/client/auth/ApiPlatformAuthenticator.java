/*
 * Obtains Anypoint Platform access tokens over HTTP and hands their renewal to an
 * AccessTokenManager. The authenticate method passes two request methods to the manager. One posts
 * client credentials to the token URL for a Core Services token; the other posts that token to the
 * login URL for an Api Manager token. Both requests share executePost for sending and
 * processResponse for status checks and JSON reading. The unauthorizedUsing method lets callers
 * report a rejected token, so the manager renews it on the next authenticate call.
 */
package com.garletia.mule.runtime.gw.client.auth;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.garletia.mule.runtime.gw.api.logging.ExceptionDescriptor;
import com.garletia.mule.runtime.gw.client.exception.EntityParsingException;
import com.garletia.mule.runtime.gw.client.exception.EntityUnparsingException;
import com.garletia.mule.runtime.gw.client.exception.HttpConnectionException;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.exception.UnauthorizedException;
import com.garletia.mule.runtime.gw.client.httpclient.GatewayHttpClient;
import com.garletia.mule.runtime.gw.client.model.Authentication;
import com.garletia.mule.runtime.gw.client.model.PortalAuthentication;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.mule.runtime.core.api.config.MuleManifest;
import org.mule.runtime.http.api.HttpConstants;

public class ApiPlatformAuthenticator {

    private final URI loginUrl;
    private final URI tokenUrl;
    private final String clientId;
    private final String clientSecret;
    private final ObjectMapper objectMapper;
    private final GatewayHttpClient client;
    private final AccessTokenManager tokenManager;

    public ApiPlatformAuthenticator(GatewayHttpClient client,
                                    URI tokenUrl,
                                    URI loginUrl,
                                    String clientId,
                                    String clientSecret) {
        this.tokenUrl = tokenUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.client = client;
        this.loginUrl = loginUrl;
        objectMapper = new ObjectMapper();
        // Unknown fields in platform responses are ignored rather than failing the parse.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Each authenticator has its own manager, so its token state and lock belong to this
        // instance's credentials alone.
        tokenManager = new AccessTokenManager();
    }

    /**
     * Returns the access tokens, requesting a Core Services token first if there is none and renewing the
     * Api Manager token if it is missing or expired.
     *
     * @return the current access tokens
     */
    public AccessTokens authenticate() {
        return tokenManager.getUpdatedTokens(this::accessManagementToken, this::apiManagerToken);
    }

    /**
     * Clears the Core Services token or the Api Manager token only when the given value equals one
     * currently held; a null or outdated value changes nothing.
     */
    public void unauthorizedUsing(String accessToken) {
        tokenManager.resetIfEquals(accessToken);
    }

    public void shutdown() {
        client.shutdown();
    }

    String accessManagementToken() {
        try {
            // Builds an OAuth client credentials grant, sent form-encoded as UTF-8.
            List<NameValuePair> form = ImmutableList.of(
                    new BasicNameValuePair("grant_type", "client_credentials"),
                    new BasicNameValuePair("client_id", clientId),
                    new BasicNameValuePair("client_secret", clientSecret)
            );

            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(form, "UTF-8");
            HttpResponse response = executePost(tokenUrl, entity);
            return processResponse(response, Authentication.class).getAccessToken();
        } catch (UnsupportedEncodingException e) {
            throw new EntityParsingException("Error building HTTP Request entity", e);
        }
    }

    /**
     * Sends the Core Services token together with the runtime's product version as JSON. Returns
     * the parsed login response, which carries the Api Manager token and the root org id.
     */
    PortalAuthentication apiManagerToken(String accessToken) {
        try {
            PortalAuthentication portalAuthentication = new PortalAuthentication();
            portalAuthentication.setToken(accessToken);
            portalAuthentication.setApiGatewayVersion(MuleManifest.getProductVersion());
            HttpResponse response = executePost(loginUrl, new StringEntity(objectMapper.writeValueAsString(portalAuthentication), ContentType.APPLICATION_JSON));
            // This must run before returning: AccessTokenManager reads the flag right after this
            // call to decide whether to compute an expiry, and an Age header marks a cached
            // response that gets none.
            tokenManager.setTokenFromCache(hasAgeHeader(response));
            return processResponse(response, PortalAuthentication.class);
        } catch (JsonProcessingException e) {
            throw new EntityParsingException("Error building HTTP Request entity", e);
        }
    }

    private boolean hasAgeHeader(HttpResponse response) {
        return response.getFirstHeader("Age") != null;
    }

    private HttpResponse executePost(URI uri, HttpEntity entity) {
        HttpPost post = new HttpPost(uri);
        post.setEntity(entity);
        return executePost(post);
    }

    /**
     * Transport failures surface as HttpConnectionException; non-200 statuses are handled
     * afterwards by processResponse.
     */
    private HttpResponse executePost(HttpPost post) {
        try {
            return client.execute(post);
        } catch (IOException e) {
            throw new HttpConnectionException("An error occurred executing OAuth HTTP Request. " + ExceptionDescriptor.errorMessage(e), e);
        }
    }

    /**
     * Only status 200 is parsed. Any other status throws UnauthorizedException with the body text
     * and the status, using the proxy message for 407. An IOException while reading or closing the
     * stream becomes HttpResponseException.
     */
    private <T> T processResponse(HttpResponse response, Class<T> clazz) {
        try (InputStream responseInputStream = response.getEntity().getContent()) {
            if (response.getStatusLine().getStatusCode() == 200) {
                return readResponseValue(response, clazz);
            } else {
                String message = "Authorization request to Anypoint Platform was not successful, client_id and/or client_secret may be wrong.";
                if (response.getStatusLine().getStatusCode() == HttpConstants.HttpStatus.PROXY_AUTHENTICATION_REQUIRED.getStatusCode()) {
                    message = "Proxy authorization request failed, configured proxy username and/or password may be wrong.";
                }
                throw new UnauthorizedException(message, IOUtils.toString(responseInputStream, "UTF-8"),
                        response.getStatusLine().getStatusCode());
            }
        } catch (IOException e) {
            throw new HttpResponseException("An error occurred processing OAuth HTTP Response. " + ExceptionDescriptor.errorMessage(e), e);
        }
    }

    private <T> T readResponseValue(HttpResponse response, Class<T> clazz) {
        try {
            return objectMapper.readValue(response.getEntity().getContent(), clazz);
        } catch (IOException e) {
            // The status code is attached so the failure still reports it; here it is always 200,
            // since only that status reaches this method.
            throw new EntityUnparsingException("Unable to parse HTTP Response content. " + ExceptionDescriptor.errorMessage(e), e, response.getStatusLine().getStatusCode());
        }
    }
}
