/*
 * Sets one variable on the record carried by the message and passes the message on unchanged. The
 * variable's name and value come from two expression evaluators that the setters build from raw
 * strings and that initialise binds to the context's expression manager, so both setters have to
 * run before initialise. Each call resolves the name first and resolves the value only when the
 * name is not null.
 */
package com.garletia.module.batch.processor;

import com.garletia.module.batch.record.BatchUtils;

import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.AbstractMessageTransformer;
import org.mule.transformer.types.DataTypeFactory;
import org.mule.util.AttributeEvaluator;

/**
 * Sets one variable on the record carried by the message. Both the name and the value may be
 * expressions; a null value removes the variable.
 */
public class AddRecordVariableTransformer extends AbstractMessageTransformer
{
    private AttributeEvaluator identifierEvaluator;
    private AttributeEvaluator valueEvaluator;

    public AddRecordVariableTransformer()
    {
        registerSourceType(DataTypeFactory.OBJECT);
        setReturnDataType(DataTypeFactory.OBJECT);
    }

    @Override
    public void initialise() throws InitialisationException
    {
        super.initialise();
        identifierEvaluator.initialize(muleContext.getExpressionManager());
        valueEvaluator.initialize(muleContext.getExpressionManager());
    }

    @Override
    public Object transformMessage(MuleMessage message, String outputEncoding) throws TransformerException
    {
        // The name is resolved against each message, so one configured transformer can write a
        // different variable per record.
        Object key = identifierEvaluator.resolveValue(message);
        // A null name skips the record with a log line instead of failing it.
        if (key == null)
        {
            logger.info("Key expression returned null, no record variable will be set");
        }
        else
        {
            // The name goes through toString, so a numeric result such as 3 sets the variable "3".
            BatchUtils.getRecord(message).addVariable(key.toString(), valueEvaluator.resolveValue(message));
        }
        return message;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // The clone gets fresh evaluators built from the same raw strings, so it does not hold the
        // original's evaluator objects.
        AddRecordVariableTransformer clone = (AddRecordVariableTransformer) super.clone();
        clone.setVariableName(identifierEvaluator.getRawValue());
        clone.setValue(valueEvaluator.getRawValue());
        return clone;
    }

    public void setVariableName(String identifier)
    {
        // A null name is refused when the transformer is configured, not when a record runs.
        if (identifier == null)
        {
            throw new IllegalArgumentException("Set with null identifier is not supported");
        }
        this.identifierEvaluator = new AttributeEvaluator(identifier);
    }

    public void setValue(String value)
    {
        this.valueEvaluator = new AttributeEvaluator(value);
    }
}
