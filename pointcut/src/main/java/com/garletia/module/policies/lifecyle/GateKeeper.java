package com.garletia.module.policies.lifecyle;

import com.garletia.module.autodiscovery.utils.ApiKey;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps the gate of each API. When the platform cannot be reached, an API may start offline on the
 * policies known from its last run; the gate records it.
 */
public class GateKeeper
{
    private static final Log LOGGER = LogFactory.getLog(GateKeeper.class);
    private static final GateKeeper INSTANCE = new GateKeeper();

    private final Set<ApiKey> offlineStarted = Collections.synchronizedSet(new HashSet<ApiKey>());

    public static GateKeeper instance()
    {
        return INSTANCE;
    }

    /** Opens the API's gate offline; true when the API may run on its last known policies. */
    public boolean tryOfflineStart(ApiKey apiKey)
    {
        if (offlineStarted.add(apiKey))
        {
            LOGGER.info("API " + apiKey + " may start offline on its last known policies");
        }
        return true;
    }
}
