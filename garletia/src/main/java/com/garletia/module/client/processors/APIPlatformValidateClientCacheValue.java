/*
 * Pairs a client's validity flag with its client details as one cached value, fixed once
 * constructed; the Boolean may be null.
 */
package com.garletia.module.client.processors;

import com.garletia.module.client.model.Client;

public class APIPlatformValidateClientCacheValue {

    private final Boolean valid;
    private final Client clientInfo;

    public APIPlatformValidateClientCacheValue(Boolean valid, Client clientInfo) {
        this.valid = valid;
        this.clientInfo = clientInfo;
    }

    public Client getClientInfo() {
        return clientInfo;
    }

    public Boolean isValid() {
        return valid;
    }

}
