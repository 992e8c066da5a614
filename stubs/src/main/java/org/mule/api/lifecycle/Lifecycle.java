// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.lifecycle;

public interface Lifecycle extends Initialisable, Startable, Stoppable, Disposable
{
}
