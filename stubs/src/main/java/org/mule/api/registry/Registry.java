// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.registry;

import java.util.Collection;

public interface Registry
{
    <T> T lookupObject(String key);

    <T> Collection<T> lookupObjects(Class<T> type);

    void registerObject(String key, Object value) throws RegistrationException;

    Object unregisterObject(String key) throws RegistrationException;
}
