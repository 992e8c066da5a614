package com.garletia.module.client.model;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The OAuth2 token answer of the core services.
 */
public class Authentication {
    @JsonProperty("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
