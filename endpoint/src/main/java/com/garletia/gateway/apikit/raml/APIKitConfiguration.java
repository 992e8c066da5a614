/*
 * Returns every AbstractConfiguration object registered in the given context's registry, that is,
 * all of the application's APIkit router configurations.
 */
package com.garletia.gateway.apikit.raml;

import java.util.Collection;

import org.mule.api.MuleContext;
import org.mule.module.apikit.AbstractConfiguration;

/**
 * The APIkit router configurations of an application.
 */
public class APIKitConfiguration
{
    public Collection<AbstractConfiguration> getConfigurations(MuleContext context)
    {
        return context.getRegistry().lookupObjects(AbstractConfiguration.class);
    }
}
