package com.garletia.module.batch.api;

/**
 * The states of a {@link BatchJobInstance}
 */
public enum BatchJobInstanceStatus
{

    /**
     * Records are being loaded
     */
    LOADING(true, false),
    /**
     * Records are being processed
     */
    EXECUTING(true, false),
    /**
     * Processing was stopped and can be resumed: the instance keeps its queues
     */
    STOPPED(true, false),
    CANCELLED(false, false),
    SUCCESSFUL(false, false),
    FAILED_INPUT(false, true),
    FAILED_LOADING(false, true),
    FAILED_PROCESS_RECORDS(false, true),
    FAILED_ON_COMPLETE(false, true);

    private final boolean executable;
    private final boolean failure;

    BatchJobInstanceStatus(boolean executable, boolean failure)
    {
        this.executable = executable;
        this.failure = failure;
    }

    /**
     * @return whether an instance in this status may still process records
     */
    public boolean isExecutable()
    {
        return executable;
    }

    /**
     * @return whether this status ends the instance as failed
     */
    public boolean isFailure()
    {
        return failure;
    }
}
