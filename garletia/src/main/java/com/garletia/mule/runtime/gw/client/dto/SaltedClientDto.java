/*
 * Immutable, serializable carrier for one client contract read from JSON. Jackson builds it
 * through the annotated constructor, and toSaltedClient turns it into the contracts model type.
 */
package com.garletia.mule.runtime.gw.client.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garletia.mule.runtime.gw.model.contracts.SaltedClient;

import java.io.Serializable;

public class SaltedClientDto implements Serializable
{

    private static final long serialVersionUID = -3735335642683142278L;

    private final String clientId;
    private final String clientName;
    private final String clientSecret;
    private final String clientSecretSalt;
    private final String slaTierId;

    /**
     * Jackson maps each JSON property by name onto the matching argument. A property missing from
     * the JSON arrives as null, and no field is checked here.
     */
    @JsonCreator
    public SaltedClientDto(@JsonProperty("clientId") String clientId,
                           @JsonProperty("clientName") String clientName,
                           @JsonProperty("clientSecret") String clientSecret,
                           @JsonProperty("clientSecretSalt") String clientSecretSalt,
                           @JsonProperty("slaTierId") String slaTierId)
    {
        this.clientId = clientId;
        this.clientName = clientName;
        this.clientSecret = clientSecret;
        this.clientSecretSalt = clientSecretSalt;
        this.slaTierId = slaTierId;
    }

    public String getClientId()
    {
        return clientId;
    }

    public String getClientName()
    {
        return clientName;
    }

    public String getClientSecret()
    {
        return clientSecret;
    }

    public String getClientSecretSalt()
    {
        return clientSecretSalt;
    }

    public String getSlaTierId()
    {
        return slaTierId;
    }

    /**
     * Passes four of the five fields to the model object; slaTierId is not carried over, so a
     * caller that needs the tier must read it from this DTO.
     */
    public SaltedClient toSaltedClient()
    {
        return new SaltedClient(clientId, clientName, clientSecret, clientSecretSalt);
    }
}
