// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.module.launcher;

import org.mule.api.MuleContext;

/** A deployment listener that does nothing unless a subclass says so. */
public abstract class AbstractDeploymentListener implements DeploymentListener
{
    @Override
    public void onMuleContextCreated(String artifactName, MuleContext context)
    {
    }

    @Override
    public void onMuleContextInitialised(String artifactName, MuleContext context)
    {
    }

    @Override
    public void onMuleContextConfigured(String artifactName, MuleContext context)
    {
    }

    @Override
    public void onDeploymentSuccess(String artifactName)
    {
    }

    @Override
    public void onUndeploymentSuccess(String artifactName)
    {
    }
}
