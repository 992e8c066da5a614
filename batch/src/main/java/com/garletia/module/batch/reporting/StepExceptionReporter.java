/*
 * Keeps one exception history for each job instance that this step reports on, created on first
 * report and dropped on reset. report reduces each exception to a root cause, adds it to that
 * instance's history and logs it only when the history accepts it.
 */
package com.garletia.module.batch.reporting;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.garletia.module.batch.api.BatchJobInstance;
import com.garletia.module.batch.api.BatchStep;
import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.exception.BatchException;
import com.garletia.module.batch.exception.ExceptionHistory;
import com.garletia.module.batch.record.BatchUtils;

import org.mule.config.ExceptionHelper;
import org.slf4j.Logger;

/**
 * In charge of keeping track of all the exceptions for particular processing step.
 */
public class StepExceptionReporter
{

    private final BatchStep step;
    private final Logger logger;
    private final LoadingCache<BatchJobInstance, ExceptionHistory> histories;

    public StepExceptionReporter(BatchStep step, Logger logger)
    {
        this.step = step;
        this.logger = logger;
        // No size or expiry limits are set, so a history stays cached until reset invalidates it
        // for its job instance.
        this.histories = CacheBuilder.newBuilder().build(new CacheLoader<BatchJobInstance, ExceptionHistory>()
        {

            @Override
            public ExceptionHistory load(BatchJobInstance key) throws Exception
            {
                return new ExceptionHistory();
            }
        });
    }

    public void report(BatchJobInstanceAdapter jobInstance, Exception exception)
    {
        ExceptionHistory history = this.histories.getUnchecked(jobInstance);
        // Logging depends on add returning true, so whatever the history declines to add is not
        // logged.
        if (history.add(extract(jobInstance, exception)) && logger.isInfoEnabled()) {
            logger.info(BatchUtils.buildExceptionLogMessage(jobInstance, step, exception));
        }
    }

    public void reset(BatchJobInstanceAdapter jobInstance)
    {
        histories.invalidate(jobInstance);
    }

    public ExceptionHistory getExceptionHistory(BatchJobInstanceAdapter jobInstance)
    {
        // Going through asMap skips the loader, so an instance not reported since construction or
        // its last reset gives null instead of a new empty history.
        return histories.asMap().get(jobInstance);
    }

    private Exception extract(BatchJobInstanceAdapter jobInstance, Exception exception)
    {
        // The deepest Mule exception in the cause chain is preferred; only without one does it
        // fall back to the root throwable, wrapping an Error or other non-Exception throwable in a
        // BatchException tied to the job instance.
        Exception e = ExceptionHelper.getRootMuleException(exception);
        if (e == null)
        {
            Throwable t = ExceptionHelper.getRootException(exception);
            if (t instanceof Exception)
            {
                e = (Exception) t;
            }
            else
            {
                e = new BatchException(t, jobInstance);
            }
        }

        return e;
    }
}
