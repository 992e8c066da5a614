/*
 * Immutable snapshot of the Core Services token, the Api Manager token with its root organization
 * id, and that token's expiry. The invalidate methods return new snapshots rather than changing
 * this one, so AccessTokenManager swaps whole instances under its lock.
 */
package com.garletia.mule.runtime.gw.client.auth;

import com.garletia.mule.runtime.gw.api.time.DateTime;

import java.util.Optional;

public class AccessTokens {
    private final String coreServicesToken;
    private final String apiManagerToken;
    private final String rootOrgId;
    private final DateTime expires;

    AccessTokens() {
        this(null, null, null, null);
    }

    AccessTokens(String coreServicesToken) {
        this(coreServicesToken, null, null, null);
    }

    AccessTokens(String coreServicesToken, String apiManagerToken, String rootOrgId, DateTime expiration) {
        this.coreServicesToken = coreServicesToken;
        this.apiManagerToken = apiManagerToken;
        this.rootOrgId = rootOrgId;
        this.expires = expiration;
    }

    public AccessTokens invalidateCoreServiceToken() {
        return new AccessTokens(null, apiManagerToken, rootOrgId, expires);
    }

    /**
     * Clears the org id and expiry together with the Api Manager token, since all three come from
     * the same login response.
     */
    public AccessTokens invalidateApiManagerToken() {
        return new AccessTokens(coreServicesToken, null, null, null);
    }

    public String getCoreServicesToken() {
        return coreServicesToken;
    }

    public String getApiManagerToken() {
        return apiManagerToken;
    }

    public DateTime getExpirationTime() { return expires; }

    /**
     * A null expiry never counts as expired, so a cached token is kept until it is invalidated.
     */
    public boolean haveExpired() {
        return expires != null && DateTime.now().isAfter(expires);
    }

    public Optional<String> getRootOrgId() {
        return Optional.ofNullable(rootOrgId);
    }
}
