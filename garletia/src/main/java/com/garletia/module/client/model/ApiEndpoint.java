package com.garletia.module.client.model;

import com.garletia.module.client.APIPlatformSourceTypeEnum;

/**
 * The endpoint an API version is served at: its type (http, nonHttp, raml or wsdl) and URI.
 */
public class ApiEndpoint {
    private final APIPlatformSourceTypeEnum type;
    private final String uri;
    private final Integer apiVersionId;

    public ApiEndpoint(APIPlatformSourceTypeEnum type, String uri, Integer apiVersionId) {
        this.type = type;
        this.uri = uri;
        this.apiVersionId = apiVersionId;
    }

    public String getType() {
        return type.getName();
    }

    public String getUri() {
        return uri;
    }

    public Integer getApiVersionId() {
        return apiVersionId;
    }
}
