/*
 * Serializable bean holding the outcome of one data load: source and collection names, job id,
 * total, successful and failed record counts, duplicates and elapsed time. It has no logic of its
 * own; BuildSummaryTransformer fills it from a batch job result and the data-loading test reads it
 * back.
 */
package com.garletia.module.batch.functional.dataloading;

import java.io.Serializable;

/**
 * Summary bean
 */
public class Summary implements Serializable
{

    private static final long serialVersionUID = -176572429602662337L;

    private String dataSourceName;
    private String collectionName;
    /**
     * The three counts are primitives and read as 0 when never set, while duplicateRecords is a
     * Long and can be null.
     */
    private long recordCount;
    private long recordsSuccessful;
    private long recordsFailed;
    private Long duplicateRecords;
    private String batchId;
    /**
     * Held as text rather than a number; the summary transformer sets it to null.
     */
    private String elapsedTime;

    public String getCollectionName()
    {
        return collectionName;
    }

    public void setCollectionName(String collectionName)
    {
        this.collectionName = collectionName;
    }

    public Long getDuplicateRecords()
    {
        return duplicateRecords;
    }

    public void setDuplicateRecords(Long duplicateRecords)
    {
        this.duplicateRecords = duplicateRecords;
    }

    public String getDataSourceName()
    {
        return dataSourceName;
    }

    public void setDataSourceName(String dataSourceName)
    {
        this.dataSourceName = dataSourceName;
    }

    public String getBatchId()
    {
        return batchId;
    }

    public void setBatchId(String batchId)
    {
        this.batchId = batchId;
    }

    public String getElapsedTime()
    {
        return elapsedTime;
    }

    public void setElapsedTime(String elapsedTime)
    {
        this.elapsedTime = elapsedTime;
    }

    public long getRecordCount()
    {
        return recordCount;
    }

    public void setRecordCount(long recordCount)
    {
        this.recordCount = recordCount;
    }

    public long getRecordsSuccessful()
    {
        return recordsSuccessful;
    }

    public void setRecordsSuccessful(long recordsSuccessful)
    {
        this.recordsSuccessful = recordsSuccessful;
    }

    public long getRecordsFailed()
    {
        return recordsFailed;
    }

    public void setRecordsFailed(long recordsFailed)
    {
        this.recordsFailed = recordsFailed;
    }
}
