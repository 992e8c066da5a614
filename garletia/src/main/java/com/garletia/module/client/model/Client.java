/*
 * A client's id, secret, name and redirect URIs as read from the core services, with getters only.
 */
package com.garletia.module.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A client of the organization, as the core services return it.
 */
public class Client {
    private String clientId;
    private String clientSecret;
    private String name;
    /**
     * Starts as an empty list, so an answer without this field gives an empty list rather than
     * null.
     */
    private List<String> redirectUris = new ArrayList<String>();

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public String getName() {
        return name;
    }

    public List<String> getRedirectUris() {
        return redirectUris;
    }
}
