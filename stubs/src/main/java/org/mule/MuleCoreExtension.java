// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule;

import org.mule.api.NamedObject;
import org.mule.api.lifecycle.Lifecycle;

/**
 * A core extension: a part of the server, not of an application. The launcher loads the ones the
 * modules list in {@code META-INF/services/org.mule.MuleCoreExtension}, then initialises, starts,
 * stops and disposes them.
 */
public interface MuleCoreExtension extends Lifecycle, NamedObject
{
}
