package com.garletia.module.client.utils;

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
        return Integer.parseInt(System.getProperty("anypoint.platform.poll_policies_freq", "60"));
    }


    /**
     * Returns api keep alive frequency in seconds
     *
     * @return
     */
    public static int getApiKeepAliveFrequency() {
        // Defaults to 15 seconds. The value is not trimmed, so surrounding spaces make parseInt
        // fail.
        return Integer.parseInt(System.getProperty("anypoint.platform.api_keep_alive_freq", "15"));
    }

    /**
     * Returns clients poll time in seconds
     *
     * @return
     */
    public static int getClientsPollFrequency() {
        return Integer.parseInt(System.getProperty("anypoint.platform.poll_clients_freq", "15"));
    }

    /**
     * Returns whether or not client information is mandatory
     *
     * @return
     */
    public static Boolean isClientsRequired() {
        // Unset or blank gives false. Only "true", in any case, gives true.
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty("anypoint.platform.clients_required")));
    }

    /**
     * Returns client Id used to identify the running environment.
     *
     * @return
     */
    public static String getClientId() {
        return StringUtils.trimToNull(System.getProperty("anypoint.platform.client_id"));
    }

    /**
     * Returns whether or not the environment runs on premises
     *
     * @return
     */
    public static Boolean isOnPrem() {
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty("anypoint.platform.on_prem")));
    }

    /**
     * Returns Anypoint Platform URI
     *
     * @return
     */
    public static String getPlatformUri() {
        // The default applies only when the property is absent. A blank value returns null, not
        // the default.
        return StringUtils.trimToNull(System.getProperty("anypoint.platform.platform_base_uri", "https://anypoint.garletia.com/apiplatform"));
    }

    /**
     * Returns Anypoint Platform Core Services URI
     *
     * @return
     */
    public static String getCoreServicesUri() {
        return StringUtils.trimToNull(System.getProperty("anypoint.platform.coreservice_base_uri", "https://anypoint.garletia.com/accounts"));
    }

    /**
     * Returns whether or not Anypoint Platform Analytics is enabled
     *
     * @return
     */
    public static Boolean isAnalyticsEnabled() {
        // Unlike the other flags, this defaults to true. Any value other than "true" turns
        // analytics off.
        return Boolean.valueOf(StringUtils.trimToNull(System.getProperty("anypoint.platform.analytics_enabled", "true")));
    }

    /**
     * Returns Anypoint Platform Analytics URI
     *
     * @return
     */
    public static String getAnalyticsUri() {
        // There is no default, so this is null when unset or blank.
        return StringUtils.trimToNull(System.getProperty("anypoint.platform.analytics_base_uri"));
    }

    /**
     * Returns Anypoint Platform Contracts URI
     *
     * @return
     */
    public static String getContractsUri() {
        return StringUtils.trimToNull(System.getProperty("anypoint.platform.contracts_base_uri", "https://anypoint.garletia.com/apigateway/ccs"));
    }
}
