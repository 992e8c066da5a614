/*
 * Checks that StepExceptionReporter logs only once when many exceptions of the same type and cause
 * arrive for one step, even though each has a random message. One reporter, built over a mocked
 * step, job instance and logger, receives ten exceptions per round. After each round the logger
 * must show exactly one isInfoEnabled call and one info call. That info call must carry
 * BatchUtils' message for the first exception.
 */
package com.garletia.module.batch.reporting;

import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.garletia.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.record.BatchUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.RandomStringUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mule.tck.size.SmallTest;
import org.mule.util.UUID;
import org.slf4j.Logger;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class StepExceptionReporterTestCase
{

    private static final String STEP_NAME = "STEP";
    private static final String JOB_NAME = "JOB_NAME";
    private static final String JOB_INSTANCE_ID = UUID.getUUID();

    @Mock
    private BatchStepAdapter step;

    @Mock
    private Logger logger;

    @Mock
    private BatchJobInstanceAdapter jobInstance;

    private StepExceptionReporter reporter;

    @Before
    public void setUp()
    {
        when(step.getName()).thenReturn(STEP_NAME);
        when(jobInstance.getOwnerJobName()).thenReturn(JOB_NAME);
        when(jobInstance.getId()).thenReturn(JOB_INSTANCE_ID);
        // The logger is stubbed before the reporter is built, and again between rounds.
        resetLogger();
        reporter = new StepExceptionReporter(step, logger);
    }

    /**
     * Tests that, for a single step, exceptions sharing the same kind of cause
     * are logged only once, regardless of their messages.
     */
    @Test
    public void reportOnlyOnce() throws Exception
    {
        int count = 10;
        List<Exception> exceptions = new ArrayList<>(count);

        for (int i = 0; i < count; ++i)
        {
            Exception e = buildException();
            exceptions.add(e);
            reporter.report(jobInstance, e);
        }

        assertLoggerAccessedOnlyOnce(exceptions);
        exceptions.clear();
        resetLogger();

        // The reporter keeps its state from the first round, yet this round must also log once, so
        // exceptions built one call frame deeper must not count as already reported.
        for (int i = 0; i < count; ++i)
        {
            Exception e = buildExceptionWithIndirection();
            exceptions.add(e);
            reporter.report(jobInstance, e);
        }

        assertLoggerAccessedOnlyOnce(exceptions);
    }

    private void resetLogger()
    {
        reset(logger);
        // reset clears both stubbing and recorded calls; with info enabled again the reporter is
        // expected to write.
        when(logger.isInfoEnabled()).thenReturn(true);
    }

    private void assertLoggerAccessedOnlyOnce(List<Exception> exceptions)
    {
        // Only the first exception of a round is logged, so the expected text is built from it.
        String expectedMessage = BatchUtils.buildExceptionLogMessage(jobInstance, step, exceptions.get(0));
        verify(logger, times(1)).isInfoEnabled();
        verify(logger, times(1)).info(eq(expectedMessage));
    }

    private Exception buildException()
    {
        // A random 20-letter message makes every exception's text differ while the type and cause
        // stay the same.
        return new RuntimeException(RandomStringUtils.randomAlphabetic(20), new IllegalArgumentException());
    }

    private Exception buildExceptionWithIndirection()
    {
        return buildException();
    }
}
