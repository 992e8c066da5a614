/*
 * Collects the fields of an HTTP event through chained setters, each storing one value and
 * returning the same builder, then build() hands them to the HttpEvent constructor and applies
 * repliedTs afterwards through a setter. create() is a static factory that returns a new builder
 * with every field at its default. Unset object fields reach the event as null, while the three
 * int fields reach it as 0. The builder keeps its values after build(), so calling build() again
 * yields another event from the current values.
 */
package com.garletia.module.client.model;

public class HttpEventBuilder {
    private Integer apiId;
    private Integer apiVersionId;
    private String apiName;
    private String apiVersion;
    private String orgId;
    private String hostId;
    private String clientId;
    private String transactionId;
    private String receivedTs;
    private String repliedTs;
    private String clientIp;
    private String verb;
    private String path;
    /**
     * statusCode, requestBytes and responseBytes are primitives, so an event built without setting
     * them carries 0 rather than null.
     */
    private int statusCode;
    private String userAgent;
    private int requestBytes;
    private int responseBytes;
    /**
     * eventId is public, so it can be assigned directly as well as through setEventId, and build()
     * reads whatever value is present.
     */
    public String eventId;

    public HttpEventBuilder setApiId(Integer apiId) {
        this.apiId = apiId;
        return this;
    }

    public HttpEventBuilder setApiVersionId(Integer apiVersionId) {
        this.apiVersionId = apiVersionId;
        return this;
    }

    public HttpEventBuilder setOrgId(String orgId) {
        this.orgId = orgId;
        return this;
    }

    public HttpEventBuilder setHostId(String hostId) {
        this.hostId = hostId;
        return this;
    }

    public HttpEventBuilder setClientId(String clientId) {
        this.clientId = clientId;
        return this;
    }

    public HttpEventBuilder setTransactionId(String transactionId) {
        this.transactionId = transactionId;
        return this;
    }

    public HttpEventBuilder setReceivedTs(String receivedTs) {
        this.receivedTs = receivedTs;
        return this;
    }

    public HttpEventBuilder setRepliedTs(String repliedTs) {
        this.repliedTs = repliedTs;
        return this;
    }

    public HttpEventBuilder setClientIp(String clientIp) {
        this.clientIp = clientIp;
        return this;
    }

    public HttpEventBuilder setVerb(String verb) {
        this.verb = verb;
        return this;
    }

    public HttpEventBuilder setPath(String path) {
        this.path = path;
        return this;
    }

    public HttpEventBuilder setStatusCode(int statusCode) {
        this.statusCode = statusCode;
        return this;
    }

    public HttpEventBuilder setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public HttpEventBuilder setRequestBytes(int requestBytes) {
        this.requestBytes = requestBytes;
        return this;
    }

    public HttpEventBuilder setResponseBytes(int responseBytes) {
        this.responseBytes = responseBytes;
        return this;
    }

    public HttpEventBuilder setApiName(String apiName) {
        this.apiName = apiName;
        return this;
    }

    public HttpEventBuilder setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
        return this;
    }

    public HttpEventBuilder setEventId(String eventId) {
        this.eventId = eventId;
        return this;
    }

    public static HttpEventBuilder create() {
        return new HttpEventBuilder();
    }

    public HttpEvent build() {
        // Arguments are positional and most are Strings, so their order must match the HttpEvent
        // constructor exactly; apiName, apiVersion and eventId go last even though they are
        // declared earlier, and a swap of two Strings would still compile.
        HttpEvent event = new HttpEvent(apiId, apiVersionId, orgId, hostId, clientId, transactionId, receivedTs, clientIp, verb, path, statusCode, userAgent,
                requestBytes, responseBytes, apiName, apiVersion, eventId );
        // repliedTs is not a constructor argument, so it is set after construction; an unset
        // repliedTs is passed as null.
        event.setRepliedTs(repliedTs);
        return event;
    }
}
