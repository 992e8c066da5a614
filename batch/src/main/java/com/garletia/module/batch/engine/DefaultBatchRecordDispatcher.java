/*
 * Passes each call on to a BatchRecordDispatcherDelegate built once from the engine, work manager
 * and context. start only asks the delegate to start without waiting. stop asks it to stop, then
 * waits a bounded time for it to end.
 */
package com.garletia.module.batch.engine;

import com.garletia.module.batch.BatchProcessingListener;
import com.garletia.module.batch.BatchProperties;
import com.garletia.module.batch.engine.threading.BatchWorkManager;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.mule.api.MuleContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultBatchRecordDispatcher implements BatchRecordDispatcher
{

    private static final Logger logger = LoggerFactory.getLogger(DefaultBatchRecordDispatcher.class);

    private final BatchRecordDispatcherDelegate delegate;

    public DefaultBatchRecordDispatcher(final BatchEngine batchEngine, BatchWorkManager workManager, MuleContext muleContext)
    {
        this.delegate = new BatchRecordDispatcherDelegate(batchEngine, workManager, muleContext);
    }

    @Override
    public void start()
    {
        delegate.startAsync();
    }

    @Override
    public void stop()
    {
        delegate.stopAsync();
        try
        {
            // The wait is capped at BatchProperties.DEFAULT_STOP_TIMEOUT_MILLIS. When it runs out,
            // the error is only logged and shutdown goes on, even though the delegate may still be
            // running.
            delegate.awaitTerminated(BatchProperties.DEFAULT_STOP_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        }
        catch (TimeoutException e)
        {
            logger.error("Record dispatcher thread refused to stop. Shutdown will continue", e);
        }
    }

    @Override
    public BatchProcessingListener getListener()
    {
        return delegate.getListener();
    }
}
