/*
 * Boxes a GatewayMessageSource so that a null source can still be stored as a value in the URI
 * cache.
 */
package com.garletia.module.endpoint;

public class GatewayMessageSourceWrapper
{

    private GatewayMessageSource value;

    public GatewayMessageSourceWrapper(GatewayMessageSource value)
    {
        this.value = value;
    }

    public GatewayMessageSource getValue()
    {
        return value;
    }
}
