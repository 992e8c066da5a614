/*
 * Carries the API reference, client id and optional secret that the filter builds once both
 * credentials and the API resolve; the same key then feeds offline, blocking and non-blocking
 * validation. equals and hashCode combine all three fields.
 */
package com.garletia.module.client.processors;

import com.garletia.module.client.model.ApiRef;

/**
 * Result of parameter validation: the API reference, the client id and an optional secret.
 */
public class APIPlatformValidateClientValidationKey
{
    private final ApiRef apiRef;
    private final String clientId;
    /**
     * Null when no secret expression is configured, in which case validation checks the id alone.
     */
    private final String clientSecret;

    public APIPlatformValidateClientValidationKey(ApiRef apiRef, String clientId, String clientSecret)
    {
        this.apiRef = apiRef;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
    }

    public ApiRef getApiRef()
    {
        return apiRef;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getClientSecret()
    {
        return clientSecret;
    }

    @Override
    public boolean equals(Object o)
    {
        // apiRef and clientId must be non-null here. A key without a secret equals only keys
        // without one.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        APIPlatformValidateClientValidationKey that = (APIPlatformValidateClientValidationKey) o;

        if (!apiRef.equals(that.apiRef)) return false;
        if (!clientId.equals(that.clientId)) return false;
        if (clientSecret != null ? !clientSecret.equals(that.clientSecret) : that.clientSecret != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        int result = apiRef != null ? apiRef.hashCode() : 0;
        result = 31 * result + clientId.hashCode();
        // The secret is mixed in only when present. For example, apiRef hash 1 and clientId hash 2
        // give 31*1+2 = 33, and a secret with hash 3 gives 31*33+3 = 1026.
        if (clientSecret != null)
        {
            result = 31 * result + clientSecret.hashCode();
        }
        return result;
    }
}
