// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util.concurrent;

import java.util.concurrent.CountDownLatch;

/** A gate that opens once. */
public class Latch extends CountDownLatch
{
    public Latch()
    {
        super(1);
    }

    public void release()
    {
        countDown();
    }
}
