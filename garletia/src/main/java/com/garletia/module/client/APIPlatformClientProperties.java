/*
 * Holds the system property names the client reads and default values for them, as implicitly
 * public static final interface constants.
 */
package com.garletia.module.client;

public interface APIPlatformClientProperties
{
    String CLIENT_ID = "anypoint.platform.client_id";
    String CLIENT_SECRET = "anypoint.platform.client_secret";
    String POLL_POLICIES_FREQ = "anypoint.platform.poll_policies_freq";
    String POLL_CLIENTS_FREQ = "anypoint.platform.poll_clients_freq";
    String API_KEEP_ALIVE_FREQ = "anypoint.platform.api_keep_alive_freq";

    String PLATFORM_URI = "anypoint.platform.platform_base_uri";
    String CORESERVICES_URI = "anypoint.platform.coreservice_base_uri";
    String ANALYTICS_URI = "anypoint.platform.analytics_base_uri";
    String CONTRACTS_URI = "anypoint.platform.contracts_base_uri";
    String IS_ON_PREM = "anypoint.platform.on_prem";
    String IS_CLIENTS_REQUIRED = "anypoint.platform.clients_required";
    String CACHE_CONTROL = "anypoint.platform.cache_control";

    String ANALYTICS_ENABLED = "anypoint.platform.analytics_enabled";
    String ANALYTICS_ENABLED_DEFAULT_VALUE = "true";

    /**
     * An HTTP Cache-Control directive that accepts a stale response up to 28800 seconds old, that
     * is eight hours.
     */
    String DEFAULT_CACHE_CONTROL = "max-stale=28800";
    /**
     * Kept as strings, unlike the outage codes below, so they must be parsed before use.
     */
    String DEFAULT_POLICIES_POLL_FREQ = "60";
    String DEFAULT_API_KEEP_ALIVE_FREQ = "15";
    String DEFAULT_CLIENTS_POLL_FREQ = "15";

    String DEFAULT_PLATFORM_URI = "https://anypoint.garletia.com/apiplatform";
    String DEFAULT_CORESERVICES_URI = "https://anypoint.garletia.com/accounts";
    String DEFAULT_CONTRACTS_URI = "https://anypoint.garletia.com/apigateway/ccs";
    /**
     * Comma-separated list with optional spaces, parsed by the core extension's
     * getOutageStatusCodes; an unset, blank or unparsable value falls back to
     * DEFAULT_OUTAGE_STATUS_CODES.
     */
    String OUTAGE_STATUS_CODES = "anypoint.platform.outage_status_codes";
    int[] DEFAULT_OUTAGE_STATUS_CODES = new int[] {
            401, // Unauthorized
            403, // Forbidden
            405, // MethodNotAllowed
            429, // TooManyRequests
            503  //ServiceUnavailable
    };
}
