// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.module.launcher;

/** The launcher as the core extensions see it. */
public interface DeploymentService
{
    void addDeploymentListener(DeploymentListener listener);

    void addStartupListener(StartupListener listener);

    /** Held while the applications are read. */
    java.util.concurrent.locks.Lock getLock();

    java.util.List<org.mule.module.launcher.application.Application> getApplications();

    /** The deployed application of that name, or null. */
    org.mule.module.launcher.application.Application findApplication(String appName);
}
