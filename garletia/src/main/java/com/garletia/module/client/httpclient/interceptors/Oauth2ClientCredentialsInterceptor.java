/*
 * Gets the first token for the Oauth2Interceptor flow by posting a client-credentials grant to the
 * token URL. The base class calls authenticate() whenever it holds no access token, then exchanges
 * the returned token at the login URL. This subclass only adds the token URL, client id and secret
 * that go into the form.
 */
package com.garletia.module.client.httpclient.interceptors;

import com.garletia.httpclient.RestClientException;
import com.garletia.module.client.APIPlatformRestClient;
import com.garletia.module.client.exception.UnauthorizedException;
import com.garletia.module.client.model.Authentication;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class Oauth2ClientCredentialsInterceptor extends Oauth2Interceptor {

    private URI tokenUrl;
    private String clientId;
    private String clientSecret;

    public Oauth2ClientCredentialsInterceptor(final HttpClient client, final URI tokenUrl, final URI loginUrl, final String clientId, final String clientSecret) {
        super(client, loginUrl);
        this.tokenUrl = tokenUrl;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    /**
     * Posts grant_type, client_id and client_secret as a UTF-8 form body. Any status other than
     * 200 raises UnauthorizedException; otherwise the body is read as Authentication and its
     * access token returned. The finally block passes the response to consumeResponse on success
     * and failure alike.
     */
    @Override
    public String authenticate() throws UnauthorizedException, RestClientException, IOException {
        List<NameValuePair> form = new ArrayList<>();
        form.add(new BasicNameValuePair("grant_type", "client_credentials"));
        form.add(new BasicNameValuePair("client_id", clientId));
        form.add(new BasicNameValuePair("client_secret", clientSecret));

        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(form, "UTF-8");

        HttpResponse response = null;

        try {
            response = executePost(tokenUrl, entity);

            if (response.getStatusLine().getStatusCode() != 200) {
                throw new UnauthorizedException("Authorization request to Anypoint Platform was not successful, client_id and/or client_secret may be wrong.");
            }
            return readResponseValue(response, Authentication.class).getAccessToken();
        } finally {
            APIPlatformRestClient.consumeResponse(response);
        }
    }

}
