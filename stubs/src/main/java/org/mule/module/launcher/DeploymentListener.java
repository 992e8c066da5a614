// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.module.launcher;

import org.mule.api.MuleContext;

/** Told of each step of an application's deployment, by the application's name. */
public interface DeploymentListener
{
    void onMuleContextCreated(String artifactName, MuleContext context);

    void onMuleContextInitialised(String artifactName, MuleContext context);

    void onMuleContextConfigured(String artifactName, MuleContext context);

    void onDeploymentSuccess(String artifactName);

    void onUndeploymentSuccess(String artifactName);
}
