// Replacement for the licence server: no licence can be had here, so it refuses every entitlement.
package replacement.licence;

public final class LicenceSource
{
    private LicenceSource()
    {
    }

    /** Whether this installation holds the entitlement: never. */
    public static boolean isEntitled(String entitlement)
    {
        return false;
    }
}
