// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api;

/** A module that reports its name and version and those of the kit that generated it. */
public interface MetadataAware
{
    String getModuleName();

    String getModuleVersion();

    String getDevkitVersion();

    String getDevkitBuild();
}
