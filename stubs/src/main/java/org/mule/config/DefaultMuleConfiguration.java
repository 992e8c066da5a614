// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config;

import org.mule.api.config.MuleConfiguration;

public class DefaultMuleConfiguration implements MuleConfiguration
{
    private final String id;
    private final String workingDirectory;
    /**
     * Fixed here; Mule's class has this default but allows setting it.
     */
    private final int shutdownTimeout = 5000;

    public DefaultMuleConfiguration(String id, String workingDirectory)
    {
        this.id = id;
        this.workingDirectory = workingDirectory;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getWorkingDirectory()
    {
        return workingDirectory;
    }

    @Override
    public int getShutdownTimeout()
    {
        return shutdownTimeout;
    }
}
