// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.lock;

import java.util.concurrent.locks.Lock;

public interface LockFactory
{
    Lock createLock(String lockId);
}
