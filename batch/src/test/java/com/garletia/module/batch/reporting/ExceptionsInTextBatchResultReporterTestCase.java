/*
 * Checks the text report that ExceptionsInTextBatchResultReporter builds from a batch job result.
 * The report is empty when no record has failed, and otherwise has one data line per exception
 * type and step. Records are mocks whose current step, exception and failed-step count are
 * stubbed. They go through DefaultBatchJobResult.updateFor, so the reporter reads results
 * aggregated by real code.
 */
package com.garletia.module.batch.reporting;

import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.module.batch.DefaultBatchJobResult;
import com.garletia.module.batch.api.BatchStep;
import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.record.Record;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mule.api.DefaultMuleException;
import org.mule.tck.size.SmallTest;
import org.mule.util.SystemUtils;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class ExceptionsInTextBatchResultReporterTestCase
{

    private static final String STEP1_NAME = "step1";
    private static final String STEP2_NAME = "step2";

    private ExceptionsInTextBatchResultReporter reporter;

    @Mock
    private BatchJobAdapter job;

    private DefaultBatchJobResult result = new DefaultBatchJobResult("");

    @Before
    public void setUp() throws Exception
    {
        reporter = new ExceptionsInTextBatchResultReporter();
    }

    @Test
    public void reportWithNoFailures() throws Exception
    {
        // Nothing has been passed to updateFor, so the report is the empty string.
        Assert.assertEquals("", reporter.buildReport(job, result));
    }

    @Test
    public void reportFailures() throws Exception
    {
        List<BatchStep> steps = new ArrayList<>();
        BatchStepAdapter step1 = mock(BatchStepAdapter.class);
        when(step1.getName()).thenReturn(STEP1_NAME);
        steps.add(step1);

        BatchStepAdapter step2 = mock(BatchStepAdapter.class);
        when(step2.getName()).thenReturn(STEP2_NAME);
        steps.add(step2);

        // Steps are looked up by name, so getStepById must answer to the same names that getName
        // returns.
        when(job.getStepById(STEP1_NAME)).thenReturn(step1);
        when(job.getStepById(STEP2_NAME)).thenReturn(step2);
        when(job.getSteps()).thenReturn(steps);

        List<Record> records = new ArrayList<>();
        records.add(getMockRecord(STEP1_NAME, new DefaultMuleException("hello")));
        records.add(getMockRecord(STEP2_NAME, new IllegalArgumentException("goodbye")));
        // A record with no exception; it must not add a data line.
        records.add(getMockRecord(STEP2_NAME, null));

        result.updateFor(job, records);

        String[] output = reporter.buildReport(job, result).split(SystemUtils.LINE_SEPARATOR);
        // Only the two records with exceptions produce data lines, found at indexes 3 and 4 of the
        // six-line report.
        Assert.assertEquals(6, output.length);

        String firstDataLine = output[3];
        assertTrue(firstDataLine.contains(DefaultMuleException.class.getCanonicalName()));
        assertTrue(firstDataLine.contains(STEP1_NAME));
        // Each step saw one exception of its type, so a count of 1 is expected on its line.
        assertTrue(firstDataLine.contains("1"));

        String secondDataLine = output[4];
        assertTrue(secondDataLine.contains(IllegalArgumentException.class.getCanonicalName()));
        assertTrue(secondDataLine.contains(STEP2_NAME));
        assertTrue(secondDataLine.contains("1"));
    }

    private Record getMockRecord(String stepName, Exception e)
    {
        Record record = mock(Record.class);
        when(record.getCurrentStepId()).thenReturn(stepName);

        if (e != null)
        {
            when(record.getExceptionForStep(stepName)).thenReturn(e);
            // Only failing records report a failed-step count; the passing mock keeps Mockito's
            // default of 0.
            when(record.getFailedStepsCount()).thenReturn(1);
        }
        else
        {
            // The passing record returns null for every step id.
            when(record.getExceptionForStep(anyString())).thenReturn(null);
        }

        return record;
    }
}
