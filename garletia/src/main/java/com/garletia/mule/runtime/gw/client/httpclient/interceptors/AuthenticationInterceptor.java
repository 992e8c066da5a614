/*
 * Attaches a platform access token to each outgoing request and reports rejected tokens back to
 * the authenticator. The request hook gets the current tokens, picks one by request URI, installs
 * it as the target credentials and stores it in the context. The response hook reads that stored
 * token back and, on a 401 or 403, hands it to unauthorizedUsing, so the authenticator learns
 * which token was refused.
 */
package com.garletia.mule.runtime.gw.client.httpclient.interceptors;

import static org.apache.http.HttpHeaders.AUTHORIZATION;

import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.auth.AccessTokens;
import com.garletia.mule.runtime.gw.client.auth.ApiPlatformAuthenticator;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthState;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.protocol.HttpContext;
import org.mule.runtime.http.api.HttpConstants.HttpStatus;

public class AuthenticationInterceptor implements HttpRequestResponseInterceptor
{

    /**
     * Context attribute that carries the token chosen for a request over to the response hook of
     * the same exchange.
     */
    private static final String TOKEN_KEY = "com.garletia.module.client.httpclient.interceptors.token";
    private final ApiPlatformAuthenticator authenticator;

    public AuthenticationInterceptor(ApiPlatformAuthenticator authenticator)
    {
        this.authenticator = authenticator;
    }

    @Override
    public void process(HttpRequest request, HttpContext context)
    {
        AccessTokens currentTokens = authenticator.authenticate();

        // Any Authorization header already on the request is dropped, so the request does not keep
        // a stale header next to the credentials installed below.
        if (request.containsHeader(AUTHORIZATION))
        {
            request.removeHeaders(AUTHORIZATION);
        }

        HttpClientContext clientContext = (HttpClientContext) context;

        String authorizationHeaderToken;
        // Uses a substring match on the request URI. A URI containing either base resource gets
        // the API manager token; every other URI gets the core services token.
        if (request.getRequestLine().getUri().contains(ApiPlatformClient.GATEWAY_API_BASE_RESOURCE) ||
            request.getRequestLine().getUri().contains(ApiPlatformClient.PROXIES_API_BASE_RESOURCE))
        {
            authorizationHeaderToken = currentTokens.getApiManagerToken();
        }
        else
        {
            authorizationHeaderToken = currentTokens.getCoreServicesToken();
        }

        // With a null token no credentials are installed, yet null is still stored in the context
        // below.
        if (authorizationHeaderToken != null)
        {
            Credentials credentials = new UsernamePasswordCredentials(authorizationHeaderToken, null);
            AuthState authState = clientContext.getTargetAuthState();
            authState.update(new GatewayAuthScheme(), credentials);
        }

        context.setAttribute(TOKEN_KEY, authorizationHeaderToken);
    }

    @Override
    public void process(HttpResponse response, HttpContext context)
    {
        // The token stored by the request hook for this exchange; null if none was chosen.
        String tokenInUse = (String) context.getAttribute(TOKEN_KEY);
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == HttpStatus.FORBIDDEN.getStatusCode() || statusCode == HttpStatus.UNAUTHORIZED.getStatusCode())
        {
            authenticator.unauthorizedUsing(tokenInUse);
        }
    }
}
