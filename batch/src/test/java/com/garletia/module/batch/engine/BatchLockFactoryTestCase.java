/*
 * Checks that locks from BatchLockFactory exclude other threads. tryLock holds a lock in the test
 * thread while a second thread attempts tryLock, which returns at once; the attempt must fail. A
 * latch makes the test thread wait for that result. lockIdsDontCollide also checks that different
 * ids give distinct lock objects and that a second lock for an id can be created.
 */
package com.garletia.module.batch.engine;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;

import junit.framework.Assert;

import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleContextTestCase;
import org.mule.util.concurrent.Latch;

public class BatchLockFactoryTestCase extends AbstractMuleContextTestCase
{

    private static final String LOCK1_ID = "lock1";
    private static final String LOCK2_ID = "lock2";

    private BatchLockFactory lockFactory;

    @Override
    protected void doSetUp() throws Exception
    {
        lockFactory = new BatchLockFactory();
        lockFactory.setMuleContext(muleContext);
        lockFactory.initialise();
    }

    @Test
    public void lockIdsDontCollide() throws Exception
    {
        Lock lock1 = lockFactory.createLock(LOCK1_ID);
        Lock lock2 = lockFactory.createLock(LOCK2_ID);

        Assert.assertNotNull(lock1);
        Assert.assertNotNull(lock2);

        Assert.assertNotSame(lock1, lock2);

        Lock lock1Mirror = lockFactory.createLock(LOCK1_ID);

        Assert.assertNotNull(lock1Mirror);

        // lock1 is held by the test thread and never released, and tryLock then locks the mirror
        // from that same thread, so this passes only if that second acquisition does not block.
        lock1.lock();
        tryLock(lock1Mirror);
    }

    @Test
    public void lock() throws Exception
    {
        tryLock(lockFactory.createLock(LOCK1_ID));
    }

    private void tryLock(final Lock lock) throws Exception
    {
        final Latch latch = new Latch();
        final AtomicBoolean couldAcquire = new AtomicBoolean(false);

        lock.lock();
        try
        {
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    // tryLock does not wait, so this records false immediately when another thread
                    // holds the lock.
                    couldAcquire.set(lock.tryLock());
                    latch.release();
                }
            }).start();

            // Waits up to one second for the worker to report, failing if it never finishes.
            Assert.assertTrue(latch.await(1, TimeUnit.SECONDS));
            Assert.assertFalse(couldAcquire.get());
        }
        finally
        {
            // Unlocking in finally releases the lock even when an assertion fails.
            lock.unlock();
        }
    }
}
