package com.garletia.module.batch.el;

import org.mule.api.el.ExpressionLanguageContext;
import org.mule.api.el.ExpressionLanguageExtension;

/**
 * Extends the expression language by adding a set of global alias
 * to Batch API artifacts and then registering the set of MEL functions
 * published by the Batch module
 * <p/>
 * The provided predefined variables are:
 * <ul>
 * <li>recordVars: alias for {@link com.garletia.module.batch.el.RecordVarsMapContext} which represents the set of variables associated with the current record</li>
 * </ul>
 * <p/>
 * This class provides the following EL functions:
 * <ul>
 * <li>isSuccessfulRecord: created by {@link com.garletia.module.batch.el.BatchElFunctions#createIsSuccessfulRecordFunction()}</li>
 * <li>isFailedRecord: created by {@link com.garletia.module.batch.el.BatchElFunctions#createIsFailedRecordFunction()}</li>
 * <li>failureExceptionForStep: created by {@link com.garletia.module.batch.el.BatchElFunctions#createFailureExceptionFunction()}</li>
 * <li>getStepExceptions: created by {@link com.garletia.module.batch.el.BatchElFunctions#createGetStepExceptionsFunction()}</li>
 * <li>getFirstException: created by {@link com.garletia.module.batch.el.BatchElFunctions#createGetFirstExceptionFunction()}</li>
 * <li>getLastException: created by {@link com.garletia.module.batch.el.BatchElFunctions#createGetLastExceptionFunction()}</li>
 * </ul>
 */
public class BatchElExtension implements ExpressionLanguageExtension
{

    public static final String RECORD = "BATCH_RECORD";

    /**
     * Registers the recordVars alias and the record functions in every expression context this
     * extension is applied to.
     */
    @Override
    public void configureContext(ExpressionLanguageContext context)
    {
        // Each use wraps the message in scope in a new RecordVarsMapContext. Reads and writes
        // therefore go to the record attached to that message.
        context.addAlias("recordVars", "new com.garletia.module.batch.el.RecordVarsMapContext(_muleMessage)");

        // The first argument is the name expressions call. All these functions look up the record
        // of the current message when they are called.
        context.declareFunction("isSuccessfulRecord", BatchElFunctions.createIsSuccessfulRecordFunction());
        context.declareFunction("isFailedRecord", BatchElFunctions.createIsFailedRecordFunction());
        context.declareFunction("failureExceptionForStep", BatchElFunctions.createFailureExceptionFunction());
        context.declareFunction("getStepExceptions", BatchElFunctions.createGetStepExceptionsFunction());
        context.declareFunction("getFirstException", BatchElFunctions.createGetFirstExceptionFunction());
        context.declareFunction("getLastException", BatchElFunctions.createGetLastExceptionFunction());
    }
}
