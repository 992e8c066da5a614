/*
 * Identifies an API either by numeric api and version ids plus an organization id, or, when not
 * tracked, by name and version strings. Jackson fills the ids, directly or through setVersion from
 * a nested map, while name, version and the derived ApiKey stay out of JSON. Gateway message
 * sources hold an instance as a property under APIREF_KEY. The static helpers find it from an
 * event or from the registry.
 */
package com.garletia.module.client.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.autodiscovery.utils.UnknownApiKey;
import com.garletia.module.endpoint.GatewayMessageSource;

import java.io.Serializable;
import java.util.Map;

import org.mule.api.MuleEvent;
import org.mule.api.registry.Registry;

/**
 * This class has dual nature, in one side represents reference (id and version) to an API, and in the other side contains
 * utility methods to work with the API real.
 */
@JsonAutoDetect
@JsonIgnoreProperties(value = {"id", "uris", "name", "audit", "versions", "tags"})
public class ApiRef implements Serializable {

    // Property key under which a GatewayMessageSource stores its ApiRef.
    public static final String APIREF_KEY = "__APIREF";

    private Integer apiId;
    private Integer versionId;
    private String orgId;
    @JsonIgnore
    private String apiName;
    @JsonIgnore
    private String apiVersion;
    @JsonIgnore
    private ApiKey apiKey;

    // Leaves every field null; createNotTrackedApiRef then sets only name and version.
    private ApiRef() {
    }

    public ApiRef(final Integer apiId, final Integer versionId) {
        this.apiId = apiId;
        this.versionId = versionId;
    }

    public ApiRef(final Integer apiId, final Integer versionId, final String orgId) {
        this.apiId = apiId;
        this.versionId = versionId;
        this.orgId = orgId;
    }

    // The result has null ids, so isTracked() is false. Because equals and hashCode ignore name
    // and version, any two such refs with equal orgId compare equal.
    public static ApiRef createNotTrackedApiRef(String apiName, String apiVersionName) {
        ApiRef notTrackedApiRef = new ApiRef();
        notTrackedApiRef.setApiName(apiName);
        notTrackedApiRef.setApiVersion(apiVersionName);
        return notTrackedApiRef;
    }

    public Integer getApiId() {
        return apiId;
    }

    public void setApiId(Integer apiId) {
        this.apiId = apiId;
    }

    public Integer getVersionId() {
        return versionId;
    }

    public void setVersionId(Integer versionId) {
        this.versionId = versionId;
    }

    public String getApiName() {
        return apiName;
    }

    // Write-once: passing null, or setting a name when one exists, throws IllegalStateException.
    // For example, setApiName("a") then setApiName("b") fails with "Trying to reset apiName from a
    // to b". setApiVersion follows the same rule.
    public void setApiName(String apiName) {
        if ((this.apiName == null) && (apiName != null)) {
            this.apiName = apiName;
        } else {
            throw new IllegalStateException(String.format("Trying to reset apiName from %s to %s", this.apiName, apiName));
        }
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        if ((this.apiVersion == null) && (apiVersion != null)) {
            this.apiVersion = apiVersion;
        } else {
            throw new IllegalStateException(String.format("Trying to reset apiVersion from %s to %s", this.apiVersion, apiVersion));
        }
    }

    public String getOrganizationId() {
        return orgId;
    }

    public void setOrganizationId(String orgId) {
        this.orgId = orgId;
    }

    // Both ids must be present and above zero; apiId 5 with versionId 0 is not tracked.
    public boolean isTracked() {
        return (apiId != null && apiId > 0) && (versionId != null && versionId > 0);
    }

    public static boolean isTracked(ApiRef apiRef) {
        return apiRef != null && apiRef.isTracked();
    }

    // False only for the NullApiRef subclass; ids and names play no part.
    public boolean isValid() {
        return !(this instanceof NullApiRef);
    }

    public static boolean isValid(ApiRef apiRef) {
        return apiRef != null && apiRef.isValid();
    }

    // Reads a nested version object: its id becomes versionId and its apiId the api id, both
    // parsed from strings. A missing key or non-numeric value raises NumberFormatException.
    @JsonIgnoreProperties(value = {"name", "description", "order", "audit", "tags"})
    public void setVersion(Map<String, String> map) {
        this.versionId = Integer.parseInt(map.get("id"));
        this.apiId = Integer.parseInt(map.get("apiId"));
    }

    // Compares apiId, versionId and orgId only, the same fields hashCode mixes.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ApiRef apiRef = (ApiRef) o;

        if (apiId != null ? !apiId.equals(apiRef.apiId) : apiRef.apiId != null) return false;
        if (orgId != null ? !orgId.equals(apiRef.orgId) : apiRef.orgId != null) return false;
        if (versionId != null ? !versionId.equals(apiRef.versionId) : apiRef.versionId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = apiId != null ? apiId.hashCode() : 0;
        result = 31 * result + (versionId != null ? versionId.hashCode() : 0);
        result = 31 * result + (orgId != null ? orgId.hashCode() : 0);
        return result;
    }

    // Returns null when no source matches the event or the matching source stores no ApiRef.
    public static ApiRef getApiRefFromEvent(MuleEvent event) {
        ApiRef apiRef = null;
        GatewayMessageSource source = GatewayMessageSource.findSourceForEvent(event);
        if (source != null) {
            apiRef = (ApiRef) source.getProperties().get(ApiRef.APIREF_KEY);
        }
        return apiRef;
    }

    /**
     * The key of the API with these ids that a source of the registry tracks, as the clients
     * database names its map; asKey() of the ids alone when no source tracks it.
     */
    public static String keyFor(Registry registry, Integer apiId, Integer versionId) {
        for (GatewayMessageSource source : registry.lookupObjects(GatewayMessageSource.class)) {
            ApiRef apiRef = (ApiRef) source.getProperty(APIREF_KEY);
            if (apiRef != null && apiRef.getApiId() != null && apiRef.getApiId().equals(apiId)
                    && apiRef.getVersionId() != null && apiRef.getVersionId().equals(versionId)) {
                return apiRef.asKey();
            }
        }
        // The fresh ref has no name or version, so this returns "null-null" whatever the ids are.
        return new ApiRef(apiId, versionId).asKey();
    }

    // Built on first call from name and version and then cached; if either is unset,
    // IllegalStateException is thrown and nothing is cached.
    public ApiKey getApiKey() {
        if (apiKey == null) {
            if (apiName != null && apiVersion != null) {
                apiKey = new ApiKey(apiName, apiVersion);
            } else {
                throw new IllegalStateException(String.format("Api name (%s) or version (%s) not set", apiName, apiVersion));
            }
        }
        return apiKey;
    }

    // Exceptions from getApiKey are caught, and UnknownApiKey.key() is returned in their place.
    public ApiKey getSafeApiKey() {
        ApiKey apiKey;
        try {
            apiKey = getApiKey();
        } catch (Exception e) {
            apiKey = UnknownApiKey.key();
        }
        return apiKey;
    }

    // Joins name and version with a dash: "orders" and "v1" give "orders-v1", and unset parts
    // print as "null".
    public String asKey() {
        return String.format("%s-%s", apiName, apiVersion);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("ApiRef{");
        sb.append("apiId=").append(apiId);
        sb.append(", versionId=").append(versionId);
        sb.append(", orgId='").append(orgId).append('\'');
        sb.append(", apiName='").append(apiName).append('\'');
        sb.append(", apiVersion='").append(apiVersion).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
