// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.module.launcher.application;

import org.mule.api.MuleContext;

/** A deployed application. */
public interface Application
{
    String getArtifactName();

    MuleContext getMuleContext();
}
