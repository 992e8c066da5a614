/*
 * Turns a finished batch job's per-step exception counts into a text table, with one row for each
 * exception type in each step, taken in the order the job lists its steps.
 */
package com.garletia.module.batch.reporting;

import com.garletia.module.batch.api.BatchJob;
import com.garletia.module.batch.api.BatchJobResult;
import com.garletia.module.batch.api.BatchStep;
import com.garletia.module.batch.api.BatchStepResult;

import java.util.Map;

import org.mule.util.SimpleLoggingTable;

/**
 * Creates a {@link String} object which represents a table of exceptions happened during a {@link BatchJob}.
 */
public class ExceptionsInTextBatchResultReporter implements BatchResultReporter<String>
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String buildReport(BatchJob job, BatchJobResult jobResult)
    {
        // With no failed records there is nothing to tabulate, so an empty string is returned
        // instead of a table with only headers.
        if (jobResult.getFailedRecords() == 0)
        {
            return "";
        }

        SimpleLoggingTable table = new SimpleLoggingTable();
        table.addColumn("Exception Type", 50);
        table.addColumn("Step", 50);
        table.addColumn("Count", 50);

        BatchStepResult stepResult;
        for (BatchStep step : job.getSteps())
        {
            stepResult = jobResult.getResultForStep(step.getName());
            // Each step's summary maps an exception class to its count, so two
            // NullPointerException failures in step A give the row java.lang.NullPointerException,
            // A, 2.
            for (Map.Entry<Class<? extends Exception>, Long> exceptionCount : stepResult.getExceptionSummary().getExceptionsCount().entrySet())
            {
                table.addDataRow(new String[] { exceptionCount.getKey().getName(), step.getName(), exceptionCount.getValue().toString() });
            }
        }
        return table.toString();
    }
}
