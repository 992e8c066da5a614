/*
 * Supplies the base class with its first token through the OAuth2 password grant. The constructor
 * passes the client and login URL to the base class and keeps the token URL and credentials for
 * authenticate. authenticate posts those credentials as a form to the token URL, rejects any
 * status other than 200, and reads the access token from the body mapped onto Authentication.
 */
package com.garletia.module.client.httpclient.interceptors;

import com.garletia.httpclient.RestClientException;
import com.garletia.module.client.APIPlatformRestClient;
import com.garletia.module.client.exception.UnauthorizedException;
import com.garletia.module.client.model.Authentication;

import java.io.IOException;
import java.net.URI;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Gets the first access token with the OAuth2 password grant, for a user of the organization; the
 * base class then exchanges it and caches both tokens.
 */
public class Oauth2ResourceOwnerInterceptor extends Oauth2Interceptor {

    private final URI tokenUrl;
    private final String clientId;
    private final String clientSecret;
    private final String username;
    private final String password;

    public Oauth2ResourceOwnerInterceptor(final HttpClient client, final URI tokenUrl, final URI loginUrl, final String clientId,
                                          final String clientSecret, final String username, final String password) {
        super(client, loginUrl);
        this.tokenUrl = tokenUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.username = username;
        this.password = password;
    }

    @Override
    public String authenticate() throws UnauthorizedException, RestClientException, IOException {
        // Sent as an application/x-www-form-urlencoded body, with the values encoded in UTF-8.
        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("grant_type", "password"),
                new BasicNameValuePair("username", username), new BasicNameValuePair("password", password),
                new BasicNameValuePair("client_id", clientId), new BasicNameValuePair("client_secret", clientSecret)), "UTF-8");
        // Declared outside the try so the finally block can reach it.
        HttpResponse response = null;
        try {
            response = executePost(tokenUrl, entity);
            // Only exactly 200 counts as success, so a 201 or a 500 also throws
            // UnauthorizedException.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new UnauthorizedException("Authorization request to the API platform was not successful, username and/or password may be wrong.");
            }
            return readResponseValue(response, Authentication.class).getAccessToken();
        } finally {
            // Runs on success, on the non-200 throw and on a read failure, so every path hands the
            // response to consumeResponse.
            APIPlatformRestClient.consumeResponse(response);
        }
    }
}
