/*
 * Tests how DefaultBatchJobResult tallies one step from a list of records. The mocked job resolves
 * the id "step" to a step named "step". updateFor receives 10 records, 5 successful and 5 failed
 * with a plain Exception. The step's result must show 10 received, 5 successful and 5 failed, and
 * a single exception type counted 5 times. A second test checks that a step that was never updated
 * still has an exception summary.
 */
package com.garletia.module.batch;

import static junit.framework.Assert.assertNotNull;
import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.garletia.module.batch.api.BatchStepExceptionSummary;
import com.garletia.module.batch.api.BatchStepResult;
import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.engine.BatchStepAdapter;
import com.garletia.module.batch.record.Record;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mule.tck.size.SmallTest;

@RunWith(MockitoJUnitRunner.class)
@SmallTest
public class DefaultBatchJobResultTestCase
{

    private static final String STEP_NAME = "step";
    private static final int BLOCK_SIZE = 10;
    private static final int HALF_BLOCK = BLOCK_SIZE / 2;
    private DefaultBatchJobResult jobResult = new DefaultBatchJobResult("");
    @Mock
    private BatchJobAdapter job;
    @Mock
    private BatchStepAdapter step;


    @Before
    public void setUp()
    {
        when(job.getStepById(STEP_NAME)).thenReturn(step);
        when(step.getName()).thenReturn(STEP_NAME);
    }

    @Test
    public void updateFor() {
        List<Record> records = getSuccessfulRecords();
        records.addAll(getFailedRecords());
        jobResult.updateFor(job, records);
        BatchStepResult result = jobResult.getResultForStep(STEP_NAME);
        assertNotNull(result);
        assertEquals(BLOCK_SIZE, result.getReceivedRecords());
        assertEquals(HALF_BLOCK, result.getSuccessfulRecords());
        assertEquals(HALF_BLOCK, result.getFailedRecords());
        BatchStepExceptionSummary summary = result.getExceptionSummary();
        assertNotNull(summary);
        // Every failed record carries the same Exception class, so the summary holds one entry;
        // its count is a Long, hence new Long(HALF_BLOCK), which equals 5.
        assertEquals(1, summary.getExceptionsCount().size());
        assertEquals(new Long(HALF_BLOCK), summary.getExceptionsCount().values().iterator().next());
    }

    @Test
    public void exceptioSummaryIsNeverNull()
    {
        // No records were ever given, so this passes only if getResultForStep returns a result for
        // the step rather than null, which would throw here.
        assertNotNull(jobResult.getResultForStep(STEP_NAME).getExceptionSummary());
    }

    private List<Record> getSuccessfulRecords()
    {
        List<Record> records = new ArrayList<Record>(HALF_BLOCK);
        for (int i = 0; i < HALF_BLOCK; i++)
        {
            Record record = mock(Record.class);
            when(record.getExceptionForStep(STEP_NAME)).thenReturn(null);
            when(record.isFailedFor(step)).thenReturn(false);
            when(record.getCurrentStepId()).thenReturn(STEP_NAME);
            records.add(record);
        }

        return records;
    }

    private List<Record> getFailedRecords()
    {
        // Builds five new mocks through getSuccessfulRecords and restubs them to fail, so failed
        // and successful records are distinct objects; the later stubbing overrides the earlier
        // one.
        List<Record> records = new ArrayList<Record>(getSuccessfulRecords());
        for (Record record : records)
        {
            when(record.getExceptionForStep(STEP_NAME)).thenReturn(new Exception());
            when(record.isFailedFor(step)).thenReturn(true);
        }

        return records;
    }
}
