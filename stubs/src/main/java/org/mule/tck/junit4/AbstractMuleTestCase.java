// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.tck.junit4;

/** The base of the modules' unit tests. */
public abstract class AbstractMuleTestCase
{
}
