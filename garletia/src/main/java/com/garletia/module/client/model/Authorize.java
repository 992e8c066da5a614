package com.garletia.module.client.model;

/**
 * The core services' answer on whether a client may call an API version.
 */
public class Authorize {
    private boolean authorized;

    public boolean isAuthorized() {
        return authorized;
    }
}
