package com.garletia.module.batch.scheduling;

import com.garletia.module.batch.api.BatchJobInstance;

import java.util.List;

import org.mule.api.MuleException;

/**
 * Provides the next {@link BatchJobInstance} from a list of {@link BatchJobInstance}
 * which are in TOTAL OR PARTIAL execution state.
 * <p/>
 * This only supposes prioritization for job instances which can really be executed,
 * so it is possible that the next selected job instance is not the most prioritized if
 * it the one that can run is not the most prioritized one.
 */
public interface BatchJobInstanceSchedulingStrategy
{

    /**
     * Returns the next {@link BatchJobInstance} to be executed or null if none was available.
     *
     * @param executableInstances {@link List} of {@link BatchJobInstance} in PARTIAL OR TOTAL execution state.
     * @return the next {@link BatchJobInstance} to be executed or null if none was available.
     */
    public BatchJobInstance next(List<BatchJobInstance> executableInstances) throws MuleException;
}
