package com.garletia.module.batch;

import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.record.Record;

import java.util.Collection;

/**
 * Empty implementation of {@link BatchProcessingListener} so subclasses
 * only have to override callbacks for the triggers they are
 * interested about
 *
 */
public class BaseBatchProcessingListener implements BatchProcessingListener
{

    /**
     * Every callback is a no-op, so a subclass overrides only the events it needs, and any method
     * added to the interface needs an empty body here.
     */
    @Override
    public void onSteppingQueueDispatch(BatchJobInstanceAdapter jobInstance, Collection<Record> records)
    {
    }

    @Override
    public void onExecutableStateTransition(BatchJobInstanceAdapter jobInstance)
    {

    }

    @Override
    public void onJobInstanceStateChange(BatchJobInstanceAdapter jobInstance)
    {
    }

    @Override
    public void onJobStopped(BatchJobInstanceAdapter jobInstance)
    {
    }

    @Override
    public void onJobFinished(BatchJobInstanceAdapter jobInstance)
    {
    }
}
