/*
 * Supplies the batch functions that are declared in the expression language. Each factory returns
 * a stateless function that reads the _muleMessage variable from the evaluation context on every
 * call and resolves the current record through BatchUtils. One function object therefore serves
 * every record and message. The error queries only read the record and never change it.
 */
package com.garletia.module.batch.el;

import com.garletia.module.batch.record.BatchUtils;
import com.garletia.module.batch.record.Record;

import org.mule.api.MuleMessage;
import org.mule.api.el.ExpressionLanguageContext;
import org.mule.api.el.ExpressionLanguageFunction;

public class BatchElFunctions
{

    private static MuleMessage getMessage(ExpressionLanguageContext context)
    {
        return context.getVariable("_muleMessage");
    }

    private static Record getRecord(ExpressionLanguageContext context)
    {
        // Every function goes through here, so the record is looked up again on each call.
        return BatchUtils.getRecord(getMessage(context));
    }

    public static ExpressionLanguageFunction createIsSuccessfulRecordFunction()
    {
        return new ExpressionLanguageFunction()
        {
            @Override
            public Object call(Object[] params, ExpressionLanguageContext context)
            {
                Record record = getRecord(context);
                // This is the negation of hasErrors, so for any record exactly one of
                // isSuccessfulRecord and isFailedRecord is true.
                return !record.hasErrors();
            }
        };
    }

    public static ExpressionLanguageFunction createIsFailedRecordFunction()
    {
        return new ExpressionLanguageFunction()
        {
            @Override
            public Object call(Object[] params, ExpressionLanguageContext context)
            {
                return getRecord(context).hasErrors();
            }
        };
    }

    public static ExpressionLanguageFunction createFailureExceptionFunction()
    {
        return new ExpressionLanguageFunction()
        {
            @Override
            public Object call(Object[] params, ExpressionLanguageContext context)
            {
                // The step name is the first argument; a call with no arguments throws
                // ArrayIndexOutOfBoundsException before the type check.
                Object stepName = params[0];
                // A null argument fails instanceof, so null and non-String names both reach the
                // IllegalArgumentException below; failureExceptionForStep('load') returns the
                // record's exception for step load.
                if (stepName instanceof String)
                {
                    return getRecord(context).getExceptionForStep((String) stepName);
                }

                throw new IllegalArgumentException(String.format("StepName must be a non-null String. Got %s instead", stepName));
            }
        };
    }

    public static ExpressionLanguageFunction createGetStepExceptionsFunction()
    {
        return new ExpressionLanguageFunction()
        {
            @Override
            public Object call(Object[] params, ExpressionLanguageContext context)
            {
                // Extra parameters are ignored here and in the remaining functions.
                return getRecord(context).getStepExceptions();
            }
        };
    }

    public static ExpressionLanguageFunction createGetFirstExceptionFunction()
    {
        return new ExpressionLanguageFunction()
        {
            @Override
            public Object call(Object[] params, ExpressionLanguageContext context)
            {
                return getRecord(context).getFirstException();
            }
        };
    }

    public static ExpressionLanguageFunction createGetLastExceptionFunction()
    {
        return new ExpressionLanguageFunction()
        {
            @Override
            public Object call(Object[] params, ExpressionLanguageContext context)
            {
                return getRecord(context).getLastException();
            }
        };
    }
}
