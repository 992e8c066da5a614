/*
 * Records one HTTP exchange through a gateway API for analytics, which Jackson writes out under
 * the snake_case names in the annotations. The constructor fixes the request-side facts. Status
 * code, byte counts, reply timestamp, client id, disposition, violation, names and event id can be
 * changed afterwards through setters. The api name, version and application name belong to the
 * ExternalAnalytics view, so serializing with any other active view leaves them out.
 */
package com.garletia.module.client.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonView;

import java.io.Serializable;

@JsonAutoDetect
public class HttpEvent implements Serializable {

    /**
     * Ids are boxed and may be null; Jackson writes null values by default.
     */
    @JsonProperty("api_id")
    private final Integer apiId;
    @JsonProperty("api_version_id")
    private final Integer apiVersionId;
    @JsonProperty("org_id")
    private final String orgId;
    @JsonProperty("host_id")
    private final String hostId;
    /**
     * Unlike the other request facts, it is not final: setClientId can replace it after
     * construction.
     */
    @JsonProperty("client_id")
    private String clientId;
    @JsonProperty("transaction_id")
    private final String transactionId;
    /**
     * Timestamps are kept as the strings given; no format is checked here.
     */
    @JsonProperty("received_ts")
    private final String receivedTs;
    /**
     * Not a constructor argument; it stays null until setRepliedTs is called.
     */
    @JsonProperty("replied_ts")
    private String repliedTs;
    @JsonProperty("client_ip")
    private final String clientIp;
    @JsonProperty("verb")
    private final String verb;
    @JsonProperty("path")
    private final String path;
    /**
     * Starts from the constructor value and can be overwritten by setStatusCode, as can both byte
     * counts by their setters.
     */
    @JsonProperty("status_code")
    private int statusCode;
    @JsonProperty("user_agent")
    private final String userAgent;
    @JsonProperty("request_bytes")
    private int requestBytes;
    @JsonProperty("response_bytes")
    private int responseBytes;
    /**
     * Disposition and violation are not constructor arguments; both stay null until set.
     */
    @JsonProperty("request_disposition")
    private RequestDisposition requestDisposition;
    @JsonProperty("policy_violation")
    private PolicyViolation policyViolation;
    /**
     * Only in the ExternalAnalytics view, as is apiVersion below.
     */
    @JsonProperty("api_name")
    @JsonView(HttpEventViews.ExternalAnalytics.class)
    private String apiName;
    @JsonProperty("api_version")
    @JsonView(HttpEventViews.ExternalAnalytics.class)
    private String apiVersion;
    /**
     * Not a constructor argument, so it is null until setApplicationName, and it is also limited
     * to the ExternalAnalytics view.
     */
    @JsonProperty("application_name")
    @JsonView(HttpEventViews.ExternalAnalytics.class)
    private String applicationName;
    @JsonProperty("event_id")
    private String eventId;

    /**
     * Takes the values by position among twelve String and three int parameters, so swapped
     * neighbours of the same type, such as requestBytes and responseBytes, still compile.
     */
    public HttpEvent(Integer apiId, Integer apiVersionId, String orgId, String hostId, String clientId, String transactionId, String receivedTs, String clientIp, String verb, String path, int statusCode, String userAgent, int requestBytes, int responseBytes, String apiName, String apiVersion, String eventId) {
        this.apiId = apiId;
        this.apiVersionId = apiVersionId;
        this.orgId = orgId;
        this.hostId = hostId;
        this.clientId = clientId;
        this.transactionId = transactionId;
        this.receivedTs = receivedTs;
        this.clientIp = clientIp;
        this.verb = verb;
        this.path = path;
        this.statusCode = statusCode;
        this.userAgent = userAgent;
        this.requestBytes = requestBytes;
        this.responseBytes = responseBytes;
        this.apiName = apiName;
        this.apiVersion = apiVersion;
        this.eventId = eventId;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setRequestBytes(int requestBytes) {
        this.requestBytes = requestBytes;
    }

    public void setResponseBytes(int responseBytes) {
        this.responseBytes = responseBytes;
    }

    public void setRepliedTs(final String repliedTs) {
        this.repliedTs = repliedTs;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setRequestDisposition(final RequestDisposition requestDisposition) {
        this.requestDisposition = requestDisposition;
    }

    public void setPolicyViolation(final PolicyViolation policyViolation) {
        this.policyViolation = policyViolation;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public void setEventId(final String eventId) {
        this.eventId = eventId;
    }

    public String getEventId() {
        return eventId;
    }

    public Integer getApiId() {
        return apiId;
    }

    public Integer getApiVersionId() {
        return apiVersionId;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getHostId() {
        return hostId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getReceivedTs() {
        return receivedTs;
    }

    public String getRepliedTs() {
        return repliedTs;
    }

    public String getClientIp() {
        return clientIp;
    }

    public String getVerb() {
        return verb;
    }

    public String getPath() {
        return path;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public int getRequestBytes() {
        return requestBytes;
    }

    public int getResponseBytes() {
        return responseBytes;
    }

    public RequestDisposition getRequestDisposition() {
        return requestDisposition;
    }

    public PolicyViolation getPolicyViolation() {
        return policyViolation;
    }

    public String getApiName() {
        return apiName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    @Override
    public String toString() {
        // hashCode is not overridden, so the prefix is the identity hash and tells instances apart
        // in logs. apiId, apiVersionId and applicationName are not printed.
        final StringBuilder sb = new StringBuilder("HttpEvent #").append(this.hashCode()).append("{");
        sb.append("apiName=").append(apiName);
        sb.append(", apiVersion=").append(apiVersion);
        sb.append(", orgId='").append(orgId).append('\'');
        sb.append(", hostId='").append(hostId).append('\'');
        sb.append(", clientId='").append(clientId).append('\'');
        sb.append(", transactionId='").append(transactionId).append('\'');
        sb.append(", receivedTs='").append(receivedTs).append('\'');
        sb.append(", repliedTs='").append(repliedTs).append('\'');
        sb.append(", clientIp='").append(clientIp).append('\'');
        sb.append(", verb='").append(verb).append('\'');
        sb.append(", path='").append(path).append('\'');
        sb.append(", statusCode=").append(statusCode);
        sb.append(", userAgent='").append(userAgent).append('\'');
        sb.append(", requestBytes=").append(requestBytes);
        sb.append(", responseBytes=").append(responseBytes);
        sb.append(", requestDisposition=").append(requestDisposition);
        sb.append(", policyViolation=").append(policyViolation);
        sb.append(", eventId=").append(eventId);
        sb.append('}');
        return sb.toString();
    }
}
