// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.collection;

public interface SplittingStrategy<I, O>
{
    O split(I input);
}
