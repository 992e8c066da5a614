/*
 * Holds a client application's credentials, name, organization, SLA tier and redirect URIs.
 * Jackson builds it through the annotated constructor, and Java serialization carries it. The
 * contract is attached afterwards through setContract and is left out of JSON, equality and
 * hashing.
 */
package com.garletia.module.client.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A client application with a contract on an API, as the contracts service lists it (one JSON line
 * each) and as the clients database keeps it, under its client id.
 */
public class ApiClient implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String id;
    private final String secret;
    private final String name;
    private final String organizationId;
    private final String slaTierId;
    /**
     * Always a non-null private copy, so later changes to the caller's set do not reach this
     * object, and equals can call redirectUris.equals without a null check.
     */
    private final HashSet<String> redirectUris;
    @JsonIgnore
    private Contract contract;

    /**
     * appId and contractId are accepted from the JSON but not stored, so they play no part in the
     * object.
     */
    @JsonCreator
    public ApiClient(@JsonProperty("id") String clientId, @JsonProperty("secret") String clientSecret,
                     @JsonProperty("name") String clientName, @JsonProperty("organizationId") String organizationId,
                     @JsonProperty("slaTierId") String tierId, @JsonProperty("appId") String appId,
                     @JsonProperty("contractId") String contractId, @JsonProperty("redirectUris") Set<String> redirectUris) {
        this.id = clientId;
        this.secret = clientSecret;
        this.name = clientName;
        this.organizationId = organizationId;
        this.slaTierId = tierId;
        // A null or missing redirectUris gives an empty set, so a client sent without URIs and one
        // sent with an empty list compare equal.
        this.redirectUris = redirectUris == null ? new HashSet<String>() : new HashSet<String>(redirectUris);
    }

    public String getId() {
        return id;
    }

    public String getSecret() {
        return secret;
    }

    public String getName() {
        return name;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public String getSlaTierId() {
        return slaTierId;
    }

    public Collection<String> getRedirectUris() {
        return redirectUris;
    }

    public Contract getContract() {
        return contract;
    }

    public void setContract(Contract contract) {
        this.contract = contract;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApiClient)) return false;
        ApiClient other = (ApiClient) o;
        // Compares the six stored fields and leaves out the contract, so two clients that differ
        // only in their attached contract are equal.
        return Objects.equals(id, other.id) && Objects.equals(secret, other.secret) && Objects.equals(name, other.name)
                && Objects.equals(organizationId, other.organizationId) && Objects.equals(slaTierId, other.slaTierId)
                && redirectUris.equals(other.redirectUris);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields equals compares, which keeps the two consistent.
        return Objects.hash(id, secret, name, organizationId, slaTierId, redirectUris);
    }
}
