/*
 * Carries one RAML file's content and name, with the API and version ids it belongs to, copied out
 * of an ApiRef when it is built.
 */
package com.garletia.module.client.model;

/**
 * The root RAML file of an API version, uploaded when the API is described by RAML.
 */
public class ApiRootRaml {
    private final Integer apiId;
    private final Integer apiVersionId;
    private final String apiName;
    private final String data;
    private final boolean isDirectory;
    private final String name;

    /**
     * apiRef must be non-null, since both ids are read from it at once; later changes to that
     * ApiRef are not seen here.
     */
    public ApiRootRaml(ApiRef apiRef, String apiName, String data, boolean isDirectory, String name) {
        this.apiId = apiRef.getApiId();
        this.apiVersionId = apiRef.getVersionId();
        this.apiName = apiName;
        this.data = data;
        this.isDirectory = isDirectory;
        this.name = name;
    }

    public Integer getApiId() {
        return apiId;
    }

    public Integer getApiVersionId() {
        return apiVersionId;
    }

    public String getApiName() {
        return apiName;
    }

    public String getData() {
        return data;
    }

    public boolean getIsDirectory() {
        return isDirectory;
    }

    public String getName() {
        return name;
    }
}
