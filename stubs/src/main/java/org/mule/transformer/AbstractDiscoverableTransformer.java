// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.transformer;

/** A transformer that the registry may pick by its data types. */
public abstract class AbstractDiscoverableTransformer extends AbstractTransformer
{
}
