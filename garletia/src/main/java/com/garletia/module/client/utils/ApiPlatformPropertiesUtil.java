package com.garletia.module.client.utils;

import com.garletia.module.client.APIPlatformClientProperties;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility to expose Platform related information
 */
public final class ApiPlatformPropertiesUtil {

    /**
     * Returns policies poll time in seconds
     *
     * @return
     */
    public static int getPoliciesPollFrequency() {
        // Value is in seconds and defaults to 60 when unset. It is read on every call, so a
        // non-numeric value throws NumberFormatException each time.
        return Integer.parseInt(System.getProperty(APIPlatformClientProperties.POLL_POLICIES_FREQ, APIPlatformClientProperties.DEFAULT_POLICIES_POLL_FREQ));
    }


    /**
     * Returns api keep alive frequency in seconds
     *
     * @return
     */
    public static int getApiKeepAliveFrequency() {
        // Defaults to 15 seconds. The value is not trimmed, so surrounding spaces make parseInt
        // fail.
        return Integer.parseInt(System.getProperty(APIPlatformClientProperties.API_KEEP_ALIVE_FREQ, APIPlatformClientProperties.DEFAULT_API_KEEP_ALIVE_FREQ));
    }

    /**
     * Returns clients poll time in seconds
     *
     * @return
     */
    public static int getClientsPollFrequency() {
        return Integer.parseInt(System.getProperty(APIPlatformClientProperties.POLL_CLIENTS_FREQ, APIPlatformClientProperties.DEFAULT_CLIENTS_POLL_FREQ));
    }

    /**
     * Returns whether or not client information is mandatory
     *
     * @return
     */
    public static Boolean isClientsRequired() {
        // Unset or blank gives false. Only "true", in any case, gives true.
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(APIPlatformClientProperties.IS_CLIENTS_REQUIRED)));
    }

    /**
     * Returns client Id used to identify the running environment.
     *
     * @return
     */
    public static String getClientId() {
        return StringUtils.trimToNull(System.getProperty(APIPlatformClientProperties.CLIENT_ID));
    }

    /**
     * Returns whether or not the environment runs on premises
     *
     * @return
     */
    public static Boolean isOnPrem() {
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(APIPlatformClientProperties.IS_ON_PREM)));
    }

    /**
     * Returns Anypoint Platform URI
     *
     * @return
     */
    public static String getPlatformUri() {
        // The default applies only when the property is absent. A blank value returns null, not
        // the default.
        return StringUtils.trimToNull(System.getProperty(APIPlatformClientProperties.PLATFORM_URI, APIPlatformClientProperties.DEFAULT_PLATFORM_URI));
    }

    /**
     * Returns Anypoint Platform Core Services URI
     *
     * @return
     */
    public static String getCoreServicesUri() {
        return StringUtils.trimToNull(System.getProperty(APIPlatformClientProperties.CORESERVICES_URI, APIPlatformClientProperties.DEFAULT_CORESERVICES_URI));
    }

    /**
     * Returns whether or not Anypoint Platform Analytics is enabled
     *
     * @return
     */
    public static Boolean isAnalyticsEnabled() {
        // Unlike the other flags, this defaults to true. Any value other than "true" turns
        // analytics off.
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty(APIPlatformClientProperties.ANALYTICS_ENABLED, APIPlatformClientProperties.ANALYTICS_ENABLED_DEFAULT_VALUE)));
    }

    /**
     * Returns Anypoint Platform Analytics URI
     *
     * @return
     */
    public static String getAnalyticsUri() {
        // There is no default, so this is null when unset or blank.
        return StringUtils.trimToNull(System.getProperty(APIPlatformClientProperties.ANALYTICS_URI));
    }

    /**
     * Returns Anypoint Platform Contracts URI
     *
     * @return
     */
    public static String getContractsUri() {
        return StringUtils.trimToNull(System.getProperty(APIPlatformClientProperties.CONTRACTS_URI, APIPlatformClientProperties.DEFAULT_CONTRACTS_URI));
    }
}
