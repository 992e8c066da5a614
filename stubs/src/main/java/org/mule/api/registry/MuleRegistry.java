// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.registry;

import java.util.Map;

public interface MuleRegistry extends Registry
{
    <T> T get(String key);

    <T> T lookupObject(Class<T> type) throws RegistrationException;

    <T> Map<String, T> lookupByType(Class<T> type);
}
