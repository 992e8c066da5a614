// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.processor;

import java.util.concurrent.atomic.AtomicInteger;

/** Names the owner's stages in turn: owner.1, owner.2, ... */
public class SequentialStageNameSource implements StageNameSource
{
    private final String ownerName;
    private final AtomicInteger sequence = new AtomicInteger();

    public SequentialStageNameSource(String ownerName)
    {
        this.ownerName = ownerName;
    }

    @Override
    public String getName()
    {
        return ownerName + "." + sequence.incrementAndGet();
    }
}
