// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.context;

import javax.resource.spi.work.Work;
import javax.resource.spi.work.WorkException;

import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Startable;

/** Runs work on a pool of threads. */
public interface WorkManager extends Startable, Disposable
{
    void scheduleWork(Work work) throws WorkException;
}
