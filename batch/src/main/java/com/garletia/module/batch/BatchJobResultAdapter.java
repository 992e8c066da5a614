/*
 * Extends the read-only job result with the mutators the engine needs: clock start and stop,
 * loaded and total record counts, the exception of each phase, and step results updated from a job
 * and its processed records.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchJobResult;
import com.garletia.module.batch.api.BatchStepResult;
import com.garletia.module.batch.engine.BatchJobAdapter;
import com.garletia.module.batch.record.Record;

import java.util.Collection;
import java.util.Map;

/**
 * Mutable view of a {@link BatchJobResult} used by the engine.
 */
public interface BatchJobResultAdapter extends BatchJobResult
{

    long startClock();

    long stopClock();

    long incrementLoadedRecords(long delta);

    void updateFor(BatchJobAdapter batchJob, Collection<Record> records);

    void setTotalRecords(long totalRecords);

    void setInputPhaseException(Exception e);

    void setLoadingPhaseException(Exception e);

    void setOnCompletePhaseException(Exception e);

    Map<String, BatchStepResult> getBatchStepResults();
}
