package com.garletia.module.client.model;

/**
 * The portal login: sent with the access token, answered with the portal token.
 */
public class PortalAuthentication {
    private String token;
    private String apiGatewayVersion;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getApiGatewayVersion() {
        return apiGatewayVersion;
    }

    public void setApiGatewayVersion(String apiGatewayVersion) {
        this.apiGatewayVersion = apiGatewayVersion;
    }
}
