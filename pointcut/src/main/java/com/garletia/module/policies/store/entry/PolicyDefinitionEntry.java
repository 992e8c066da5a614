package com.garletia.module.policies.store.entry;

import java.io.Serializable;

/**
 * An entry of the policies store, under its key.
 */
public abstract class PolicyDefinitionEntry
{
    private final Serializable key;

    protected PolicyDefinitionEntry(Serializable key)
    {
        this.key = key;
    }

    public Serializable getKey()
    {
        return key;
    }
}
