/*
 * Finds the first of the given pointcuts that matches an event and caches the result under a key
 * the subclass derives from the event; a miss is cached as a shared placeholder, so each key is
 * scanned once.
 */
package com.garletia.module.policies.pointcut;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.api.MuleEvent;

public abstract class AbstractPointcutLookup implements PointcutLookup
{

    private final Collection<Pointcut> pointcuts;

    private Map<String, Pointcut> cachedPointcuts = new ConcurrentHashMap<String, Pointcut>();
    protected static final Pointcut NULL_POINTCUT = new DummyPointcut();

    public AbstractPointcutLookup(Collection<Pointcut> pointcuts)
    {
        this.pointcuts = pointcuts;
    }

    @Override
    public Pointcut getPointcut(MuleEvent muleEvent)
    {
        String cacheKey = getCacheKey(muleEvent);
        Pointcut pointcut = cachedPointcuts.get(cacheKey);
        if (cachedPointcuts.containsKey(cacheKey))
        {
            return pointcut;
        }

        // Recheck under the lock, since another thread may have filled this key after the unlocked
        // check; without it the scan could run twice.
        synchronized (cachedPointcuts)
        {
            pointcut = cachedPointcuts.get(cacheKey);
            if (cachedPointcuts.containsKey(cacheKey))
            {
                return pointcut;
            }
            pointcut = this.matches(muleEvent);
            // ConcurrentHashMap rejects null values, so a miss is stored and returned as
            // NULL_POINTCUT.
            pointcut = pointcut != null ? pointcut : NULL_POINTCUT;
            cachedPointcuts.put(cacheKey, pointcut);
            return pointcut;
        }
    }

    protected Collection<Pointcut> getPointcuts()
    {
        return pointcuts;
    }

    /**
     * Events with equal keys share one cached result.
     */
    protected abstract String getCacheKey(MuleEvent muleEvent);

    private Pointcut matches(MuleEvent event)
    {
        for (Pointcut pointcut : pointcuts)
        {
            if (pointcut.matches(event))
            {
                return pointcut;
            }
        }
        return null;
    }

}
