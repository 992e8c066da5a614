package com.garletia.module.client.utils;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility to expose Anypoint Platform related information
 */
public final class GatewayPropertiesUtil {


    /**
     * Returns HTTP Proxy host
     *
     * @return
     */
    public static String getProxyHost() {
        // Null when unset or blank.
        return StringUtils.trimToNull(System.getProperty("anypoint.platform.proxy_host"));
    }

    /**
     * Returns HTTP Proxy port
     *
     * @return
     */
    public static int getProxyPort() {
        // Defaults to -1 when unset. A blank value becomes null after trimming and makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(StringUtils.trimToNull(System.getProperty("anypoint.platform.proxy_port", "-1")));
    }

    /**
     * Returns HTTP Proxy user
     *
     * @return
     */
    public static String getProxyUserName() {
        return StringUtils.trimToNull(System.getProperty("anypoint.platform.proxy_username"));
    }

    /**
     * Returns HTTP Proxy password
     *
     * @return
     */
    public static String getProxyPassword() {
        return StringUtils.trimToNull(System.getProperty("anypoint.platform.proxy_password"));
    }

}
