package com.garletia.module.ip;

import com.google.common.net.InetAddresses;

/**
 * Syntax checks of IP address literals, without name lookups.
 */
public final class InetAddressUtils
{
    private InetAddressUtils()
    {
    }

    /**
     * Whether the text is an IPv4 or IPv6 literal; an IPv6 literal may stand in brackets.
     */
    public static boolean isValidIPAddress(String ipAddress)
    {
        return ipAddress != null && InetAddresses.isInetAddress(stripBrackets(ipAddress.trim()));
    }

    static String stripBrackets(String ipAddress)
    {
        return ipAddress.startsWith("[") && ipAddress.endsWith("]") ? ipAddress.substring(1, ipAddress.length() - 1) : ipAddress;
    }
}
