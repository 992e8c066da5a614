package com.garletia.module.autodiscovery.utils;

/**
 * The key that stands for an API whose name or version is not known.
 */
public final class UnknownApiKey
{
    private static final ApiKey KEY = new ApiKey("UNKNOWN", "UNKNOWN");

    private UnknownApiKey()
    {
    }

    public static ApiKey key()
    {
        return KEY;
    }
}
