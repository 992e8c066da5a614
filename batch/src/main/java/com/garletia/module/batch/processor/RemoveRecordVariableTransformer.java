/*
 * Removes variables from the batch Record found on a message and returns the message itself.
 * setVariableName builds two evaluators from one identifier. If the identifier has wildcards,
 * every record key that matches it is removed; otherwise the identifier is resolved against the
 * message and that single key is removed. setVariableName must run before initialise or
 * transformMessage.
 */
package com.garletia.module.batch.processor;

import com.garletia.module.batch.record.BatchUtils;
import com.garletia.module.batch.record.Record;

import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transformer.types.DataTypeFactory;
import org.mule.util.AttributeEvaluator;
import org.mule.util.WildcardAttributeEvaluator;

public class RemoveRecordVariableTransformer extends AbstractMessageTransformer
{
    private AttributeEvaluator identifierEvaluator;
    private WildcardAttributeEvaluator wildcardAttributeEvaluator;

    public RemoveRecordVariableTransformer()
    {
        registerSourceType(DataTypeFactory.OBJECT);
        setReturnDataType(DataTypeFactory.OBJECT);
    }

    @Override
    public void initialise() throws InitialisationException
    {
        super.initialise();
        // This needs setVariableName to have run first; otherwise identifierEvaluator is null and
        // this line throws NullPointerException.
        identifierEvaluator.initialize(muleContext.getExpressionManager());
    }

    @Override
    public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException
    {
        // This throws IllegalStateException when neither the BATCH_RECORD flow variable nor the
        // payload holds a Record.
        final Record record = BatchUtils.getRecord(message);

        if (wildcardAttributeEvaluator.hasWildcards())
        {
            /*If its a wildcard-based evaluator iterate over the keys
            present in that record and look up for keys which match the pattern*/
            wildcardAttributeEvaluator.processValues(record.getVariablesKeySet(), new WildcardAttributeEvaluator.MatchCallback()
            {
                @Override
                public void processMatch(String key)
                {
                    // Matching runs over the copy returned by getVariablesKeySet, so removing keys
                    // here doesn't disturb the iteration.
                    record.removeVariable(key);
                    if (logger.isDebugEnabled())
                    {
                        logger.debug(String.format("Removing property: '%s' from record", key));
                    }
                }
            });
        }
        else
        {
            //If its an explicit key, then use the evaluator to obtain the key by resolving the expression
            final Object keyValue = identifierEvaluator.resolveValue(message);
            // A null result removes nothing; any other value becomes the key through toString, so
            // an expression yielding 42 removes variable "42".
            if (keyValue != null)
            {
                record.removeVariable(keyValue.toString());
            }
            else
            {
                logger.info("Key expression returned null, no property will be removed");
            }
        }

        return message;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        RemoveRecordVariableTransformer clone = (RemoveRecordVariableTransformer) super.clone();
        // Fresh evaluators are built from the raw identifier so the clone does not share this
        // instance's evaluator objects.
        clone.setVariableName(identifierEvaluator.getRawValue());
        return clone;
    }

    public void setVariableName(String identifier)
    {
        // A null identifier is rejected before either evaluator is built, so any existing
        // evaluators stay as they were.
        if (identifier == null)
        {
            throw new IllegalArgumentException("Remove with null identifier is not supported");
        }

        // Both evaluators wrap the same identifier; transformMessage chooses between them on each
        // call through hasWildcards.
        this.identifierEvaluator = new AttributeEvaluator(identifier);
        this.wildcardAttributeEvaluator = new WildcardAttributeEvaluator(identifier);
    }
}
