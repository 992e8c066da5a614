/*
 * Supplies locks through a MuleLockFactory that initialise builds with a SingleServerLockProvider
 * and the injected MuleContext. createLock delegates to that factory, so setMuleContext and
 * initialise must run before createLock.
 */
package com.garletia.module.batch.engine;

import java.util.concurrent.locks.Lock;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.util.lock.LockFactory;
import org.mule.util.lock.MuleLockFactory;
import org.mule.util.lock.SingleServerLockProvider;

public class BatchLockFactory implements LockFactory, Initialisable, MuleContextAware
{

    private MuleContext muleContext;
    private MuleLockFactory lockFactory;

    @Override
    public void initialise() throws InitialisationException
    {
        this.lockFactory = new MuleLockFactory();
        this.lockFactory.setLockProvider(new SingleServerLockProvider());
        // The context must already be injected here, because it goes straight into the inner
        // factory before that factory is initialised.
        this.lockFactory.setMuleContext(this.muleContext);
        this.lockFactory.initialise();
    }

    @Override
    public Lock createLock(String lockId)
    {
        return this.lockFactory.createLock(lockId);
    }

    @Override
    public void setMuleContext(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }
}
