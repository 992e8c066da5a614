// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.config;

public interface MuleConfiguration
{
    /** The application's name. */
    String getId();

    /** Where the application keeps its files (persistent stores, queues). */
    String getWorkingDirectory();

    int getShutdownTimeout();
}
