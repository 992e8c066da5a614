/*
 * An immutable name-and-version pair used as a value key: equality and hashing use both fields,
 * and the key can be serialised.
 */
package com.garletia.module.autodiscovery.utils;

import java.io.Serializable;

/**
 * Identifies an API by its name and version, as the platform and the policies store know it.
 */
public class ApiKey implements Serializable
{
    /**
     * Fixed at 1 so that serialised keys read back only while the class stays compatible.
     */
    private static final long serialVersionUID = 1L;

    private final String name;
    private final String version;

    public ApiKey(String name, String version)
    {
        this.name = name;
        this.version = version;
    }

    public String getName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (!(o instanceof ApiKey)) return false;
        ApiKey other = (ApiKey) o;
        // Both fields must be non-null, here and in hashCode, or these methods throw
        // NullPointerException.
        return name.equals(other.name) && version.equals(other.version);
    }

    @Override
    public int hashCode()
    {
        return 31 * name.hashCode() + version.hashCode();
    }

    @Override
    public String toString()
    {
        // Joins the two fields with a colon, so name "orders" and version "v1" give "orders:v1".
        return name + ":" + version;
    }
}
