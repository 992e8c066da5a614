package com.garletia.module.batch.api;

import java.io.Serializable;
import java.util.Date;

/**
 * One execution of a {@link BatchJob}
 */
public interface BatchJobInstance extends Serializable
{

    /**
     * @return the id of this instance, unique within its job
     */
    String getId();

    /**
     * @return the counts and phase outcomes of this instance so far
     */
    BatchJobResult getResult();

    /**
     * @return the current status of this instance
     */
    BatchJobInstanceStatus getStatus();

    /**
     * @return the number of records loaded for this instance
     */
    long getRecordCount();

    /**
     * @return the name of the job this instance belongs to
     */
    String getOwnerJobName();

    /**
     * @return when this instance was created
     */
    Date getCreationTime();
}
