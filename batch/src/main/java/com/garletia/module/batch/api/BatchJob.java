package com.garletia.module.batch.api;

import java.util.List;

import org.mule.api.NamedObject;

/**
 * Contains information about a defined Batch Job
 */
public interface BatchJob extends NamedObject
{

    /**
     * @return A list of {@link BatchStep}s describing this job's steps in order
     */
    List<BatchStep> getSteps();
    
    /**
     * @return the maximum number of failed records that are allowed in an instance of this job.  If this number is exceeded, the instance will fail.  
     */
    int getMaxFailedRecords();

}
