package com.garletia.gateway.message;

import java.util.Collection;
import java.util.Iterator;

/**
 * Reads values out of message headers.
 */
public final class GatewayMessageUtils
{
    private GatewayMessageUtils()
    {
    }

    /**
     * The first entry of a header value: a comma-separated String or a collection of values. Null stays null.
     */
    public static String extractFirstFromHeader(Object headerValue)
    {
        if (headerValue instanceof Collection)
        {
            Iterator<?> values = ((Collection<?>) headerValue).iterator();
            return values.hasNext() ? extractFirstFromHeader(values.next()) : null;
        }
        if (headerValue == null)
        {
            return null;
        }
        String first = headerValue.toString().split(",", 2)[0].trim();
        return first.isEmpty() ? null : first;
    }
}
