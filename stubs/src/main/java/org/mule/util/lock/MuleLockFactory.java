// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.lock;

import java.util.concurrent.locks.Lock;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;

/** Locks from the lock provider it is given (within this server by default). */
public class MuleLockFactory implements LockFactory, Initialisable, MuleContextAware
{
    private LockProvider lockProvider;

    @Override
    public void initialise() throws InitialisationException
    {
        if (lockProvider == null)
        {
            lockProvider = new SingleServerLockProvider();
        }
    }

    @Override
    public Lock createLock(String lockId)
    {
        return lockProvider.createLock(lockId);
    }

    public void setLockProvider(LockProvider lockProvider)
    {
        this.lockProvider = lockProvider;
    }

    @Override
    public void setMuleContext(MuleContext muleContext)
    {
    }
}
