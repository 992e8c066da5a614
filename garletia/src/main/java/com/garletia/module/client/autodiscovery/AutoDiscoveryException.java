/*
 * Checked exception for when autodiscovery cannot create, version or register an API.
 */
package com.garletia.module.client.autodiscovery;

public class AutoDiscoveryException extends Exception
{
    public AutoDiscoveryException(String msg)
    {
        super(msg);
    }

    public AutoDiscoveryException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
