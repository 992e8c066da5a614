package com.garletia.mule.runtime.gw.client.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.garletia.mule.runtime.gw.api.time.DateTime;
import com.garletia.mule.runtime.gw.client.exception.HttpResponseException;
import com.garletia.mule.runtime.gw.client.model.PortalAuthentication;

import java.util.Base64;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.function.Supplier;

import org.mule.runtime.http.api.HttpConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the current token pair. Every read and replacement happens under the write lock, and
 * AccessTokens is replaced, never changed in place.
 */
public class AccessTokenManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(AccessTokenManager.class);
    private static final String EXP_CLAIM = "exp";
    private static final String IAT_CLAIM = "iat";
    private final ReentrantReadWriteLock accessTokenLock = new ReentrantReadWriteLock();
    private AccessTokens token = new AccessTokens();

    // Whether the last Api Manager token response came from a cache.
    // Cached tokens get no calculated expiration.
    private volatile boolean tokenFromCache;

    /**
     * Marks whether the result of the last call to apiManagerTokenProvider was served from a cache.
     *
     * @param fromCache whether or not the token was retrieved from the token cache
     */
    public void setTokenFromCache(boolean fromCache) { this.tokenFromCache = fromCache; }

    /**
     * Gets the Access Tokens to be used for this request
     * @param coreServicesTokenProvider provider for the required core services tokens
     * @param apiManagerTokenProvider provider for the required api manager tokens
     */
    public AccessTokens getUpdatedTokens(final Supplier<String> coreServicesTokenProvider,
                                         final Function<String, PortalAuthentication> apiManagerTokenProvider) {
        try {
            accessTokenLock.writeLock().lock();
            // Cleared before any request so that a flag left by an earlier call cannot suppress
            // expiry on a newly issued token.
            this.tokenFromCache = false;

            // Only the Api Manager token is dropped, and the Core Services token is kept for the
            // request below.
            if (token.haveExpired()) {
                LOGGER.debug("The Api Manager token has expired. Marking Api Manager token for renewal.");
                token = token.invalidateApiManagerToken();
            }
            // Runs first because the Api Manager request takes the Core Services token as input.
            boolean coreTokenWasRefreshed = negotiateCoreServiceToken(coreServicesTokenProvider);

            try {
                negotiateApiManagerToken(apiManagerTokenProvider);
            } catch (HttpResponseException e) {
                //Can retry if the credentials were changed.
                if (!coreTokenWasRefreshed && isUnauthorizedLogin(e)) {
                    // The failed call marked the Core Services token for renewal, so a new one is requested here.
                    negotiateCoreServiceToken(coreServicesTokenProvider);
                    // Only one retry. A second failure propagates. A 401 or 403 right after a
                    // fresh Core Services token is rethrown without retry.
                    negotiateApiManagerToken(apiManagerTokenProvider);
                } else {
                    throw e;
                }
            }
            return token;
        } finally {
            accessTokenLock.writeLock().unlock();
        }
    }

    /**
     * Returns true only when a new token was fetched by this call. On failure the current tokens
     * stay as they were, and the exception is rethrown.
     */
    private boolean negotiateCoreServiceToken(final Supplier<String> coreServicesTokenProvider) {
        String coreServicesToken = token.getCoreServicesToken();
        if (coreServicesToken == null) {
            try {
                LOGGER.debug("Requesting a new Core Services token...");
                coreServicesToken = coreServicesTokenProvider.get();
                // Invalidates the ApiManagerToken
                token = new AccessTokens(coreServicesToken);

                LOGGER.debug("Successfully renegotiated Core Services token. Marking Api Manager token for renewal.");
                return true;
            } catch (Exception e) {
                LOGGER.debug("Core Services token request failed.", e);
                throw e;
            }
        }
        return false;
    }

    /**
     * Makes no request while an Api Manager token is held. On 401 or 403 the Core Services token
     * is cleared so the next attempt fetches a new one. Other errors keep both tokens.
     */
    private void negotiateApiManagerToken(final Function<String, PortalAuthentication> apiManagerTokenProvider) {
        String coreServicesToken = token.getCoreServicesToken();
        String apiManagerToken = token.getApiManagerToken();

        try {
            if (apiManagerToken == null) {
                LOGGER.debug("Requesting a new Api Manager token...");
                PortalAuthentication portalAuthentication = apiManagerTokenProvider.apply(coreServicesToken);
                // Read after the provider call, because the provider sets the flag while it runs.
                // A null expiration means the token never expires.
                DateTime expiration = tokenFromCache ? null : calculateExpiration(portalAuthentication.getToken());
                token = new AccessTokens(coreServicesToken, portalAuthentication.getToken(), portalAuthentication.getRootOrgId(), expiration);

                LOGGER.debug("Successfully renegotiated Api Manager token.");
            }
        } catch (HttpResponseException e) {
            if (isUnauthorizedLogin(e)) {
                LOGGER.debug("Api Manager token request failed due to authentication permissions. Marking Core Services token for renewal.");
                token = token.invalidateCoreServiceToken();
            } else {
                LOGGER.debug("Api Manager token request failed.", e);
            }
            throw e;
        }
    }

    /**
     * Clears only the token that matches the current one. If it was already replaced, nothing
     * happens, so a stale failure cannot discard a newer token.
     */
    public void resetIfEquals(String tokenInUse) {
        try {
            accessTokenLock.writeLock().lock();
            if (tokenInUse != null && token != null) {
                if (tokenInUse.equals(token.getCoreServicesToken())) {
                    LOGGER.debug("Authentication failed during request. Marking Core Services token for renewal.");
                    token = token.invalidateCoreServiceToken();
                } else if (tokenInUse.equals(token.getApiManagerToken())) {
                    LOGGER.debug("Authentication failed during request. Marking Api Manager token for renewal.");
                    token = token.invalidateApiManagerToken();
                }
            }
        } finally {
            accessTokenLock.writeLock().unlock();
        }
    }

    // A login is considered unauthorized on UNAUTHORIZED or FORBIDDEN response status.
    private boolean isUnauthorizedLogin(HttpResponseException e) {
        return (e.statusCode() == HttpConstants.HttpStatus.UNAUTHORIZED.getStatusCode()
                || e.statusCode() == HttpConstants.HttpStatus.FORBIDDEN.getStatusCode());
    }

    // Tries to parse the token. If succeeds, grabs the claims "exp" and "iat" (expiration and issued at).
    // If fails or if the claims cannot be found, returns null.
    private DateTime calculateExpiration(String apiManagerToken) {
        if (apiManagerToken != null) {
            String[] tokenParts = apiManagerToken.split("\\.");
            // With fewer than two parts no expiration is set.
            if (tokenParts.length >= 2) {
                try {
                    // We don't need the signature. We just need to extract the claims.
                    JsonObject tokenBody = JsonParser.parseString(new String(
                            Base64.getMimeDecoder().decode(tokenParts[1]))).getAsJsonObject();
                    // Uses the lifetime exp - iat counted from now, not exp itself, minus a 120 s
                    // margin. For example, exp - iat = 3600 gives now + 3480 s (3,480,000 ms).
                    return DateTime.now().plusMillis((int)(tokenBody.get(EXP_CLAIM).getAsLong() - tokenBody.get(IAT_CLAIM).getAsLong() - 120L) * 1000);
                } catch (Exception e) {
                    LOGGER.debug("Error parsing the jwt: {}.", e.getMessage());
                }
            }
        }
        LOGGER.debug("The expiration information of the Json Web Token, from api manager services, could not be extracted.");
        return null;
    }

}
