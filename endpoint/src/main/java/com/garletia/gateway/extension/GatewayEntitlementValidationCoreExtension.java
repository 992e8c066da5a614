package com.garletia.gateway.extension;

import org.apache.log4j.Logger;
import org.mule.MuleCoreExtension;
import org.mule.api.MuleContext;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.module.launcher.DeploymentService;

import replacement.licence.LicenceSource;

/**
 * Base of the gateway's core extensions. Initialising validates the gateway entitlement with the
 * licence source and sets {@link #extensionLoaded} from its answer (a refusal is logged), then calls
 * {@link #initialiseCoreExtension()}. The deployment callbacks do nothing unless a subclass says so.
 */
public abstract class GatewayEntitlementValidationCoreExtension implements MuleCoreExtension
{
    private static final Logger LOGGER = Logger.getLogger(GatewayEntitlementValidationCoreExtension.class);
    private static final String ENTITLEMENT = "api-gateway";

    /** Whether the entitlement was granted; the subclasses do their work only when it was. */
    protected boolean extensionLoaded;

    @Override
    public final void initialise() throws InitialisationException
    {
        extensionLoaded = LicenceSource.isEntitled(ENTITLEMENT);
        if (!extensionLoaded)
        {
            LOGGER.warn("The licence source refused the '" + ENTITLEMENT + "' entitlement: " + getName() + " stays disabled");
        }
        initialiseCoreExtension();
    }

    public abstract void initialiseCoreExtension() throws InitialisationException;

    public void setDeploymentService(DeploymentService deploymentService)
    {
    }

    public void onMuleContextCreated(String artifactName, MuleContext context)
    {
    }

    public void onMuleContextInitialised(String artifactName, MuleContext context)
    {
    }

    public void onMuleContextConfigured(String artifactName, MuleContext context)
    {
    }

    public void onDeploymentSuccess(String artifactName)
    {
    }

    public void onUndeploymentSuccess(String artifactName)
    {
    }
}
