// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.processor;

/** Names a stage owner.stage. */
public class NamedStageNameSource implements StageNameSource
{
    private final String ownerName;
    private final String stageName;

    public NamedStageNameSource(String ownerName, String stageName)
    {
        this.ownerName = ownerName;
        this.stageName = stageName;
    }

    @Override
    public String getName()
    {
        return ownerName + "." + stageName;
    }
}
