package com.garletia.module.batch.record;

import com.garletia.module.batch.AcceptRecordPolicy;

import org.mule.api.MuleEvent;
import org.mule.api.el.ExpressionLanguage;
import org.mule.util.StringUtils;

/**
 * Decides if a {@link Record} is eligible to be pushed to the batch or not
 * based on a custom policy in combination/exclusive with a MEL expression.
 * <p/>
 * The {@code filterExpression} allows the user to skip other special cases
 * using declarative logic.
 */
public class RecordFilteringStrategy
{

    private final AcceptRecordPolicy acceptRecordPolicy;
    private final String filterExpression;
    private final ExpressionLanguage expressionLanguage;
    /**
     * Boxed so equals can compare it directly with the object returned by the evaluation.
     */
    private final Boolean filterCriteria;

    /**
     * Creates a new instance
     *
     * @param acceptRecordPolicy the policy for the record check
     * @param expression         a MEL expression
     * @param expressionLanguage the {@link ExpressionLanguage} to execute <b>expression</b>
     * @param filterCriteria     the expected value of {@code expression} which will cause the record to be filtered
     */
    public RecordFilteringStrategy(AcceptRecordPolicy acceptRecordPolicy, String expression, ExpressionLanguage expressionLanguage, boolean filterCriteria)
    {
        this.acceptRecordPolicy = acceptRecordPolicy;
        this.filterExpression = expression;
        this.expressionLanguage = expressionLanguage;
        this.filterCriteria = filterCriteria;

        // The expression is validated once, at construction. A null or empty expression skips
        // validation.
        if (!StringUtils.isEmpty(expression) && !expressionLanguage.isValid(expression))
        {
            throw new IllegalArgumentException(String.format("Filter expression '%s' is not a valid MEL expression", expression));
        }
    }

    /**
     * Returns {@code true} if the stream processing should continue and submit
     * the record to the batch. Else, it returns {@code false}
     *
     * @param event  a not {@code null} {@link MuleEvent}
     * @param record the {@link Record} about to be submitted to the batch
     * @return boolean
     */
    public boolean acceptRecord(MuleEvent event, Record record)
    {
        // The policy is checked first, so a record it rejects never evaluates the expression.
        if (!acceptRecordPolicy.accept(record))
        {
            return false;
        }

        // A record is filtered only when the result equals filterCriteria as a Boolean. With
        // criteria true, a result of null or the string "true" does not filter.
        if (filterExpression != null && filterCriteria.equals(expressionLanguage.evaluate(filterExpression, event)))
        {
            return false;
        }

        return true;
    }
}
