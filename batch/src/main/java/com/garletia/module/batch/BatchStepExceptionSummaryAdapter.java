package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchStepExceptionSummary;

/**
 * Mutable view of a {@link BatchStepExceptionSummary} that accounts new exceptions.
 */
public interface BatchStepExceptionSummaryAdapter extends BatchStepExceptionSummary
{

    <T extends Exception> void account(T exception);

}
