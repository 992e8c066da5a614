// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.module.launcher;

/** Told once, after the launcher has deployed every application it was given. */
public interface StartupListener
{
    void onAfterStartup();
}
