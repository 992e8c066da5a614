// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.lock;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/** Locks within this server: the same id gives the same reentrant lock. */
public class SingleServerLockProvider implements LockProvider
{
    private final Map<String, Lock> locks = new HashMap<String, Lock>();

    @Override
    public synchronized Lock createLock(String lockId)
    {
        Lock lock = locks.get(lockId);
        if (lock == null)
        {
            lock = new ReentrantLock();
            locks.put(lockId, lock);
        }
        return lock;
    }
}
