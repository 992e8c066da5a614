/*
 * Applies the per-item outcome of a bulk operation back onto batch records. match reads the event
 * payload and takes it as a BulkOperationResult directly, or converts it with a transformer found
 * in the Mule registry. It does nothing when neither gives a result. doMatch then pairs result
 * items with records by position and marks each record whose item failed as failed in the
 * configured step.
 */
package com.garletia.module.batch;

import com.garletia.module.batch.api.BatchStep;
import com.garletia.module.batch.record.Record;

import java.util.Iterator;
import java.util.List;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleRuntimeException;
import org.mule.api.transformer.DataType;
import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;
import org.mule.common.bulk.BulkItem;
import org.mule.common.bulk.BulkOperationResult;
import org.mule.config.i18n.MessageFactory;
import org.mule.transformer.types.DataTypeFactory;

public class PartialErrorMatcher
{

    /**
     * Target type for transformer lookups, shared by all instances.
     */
    private static final DataType<?> bulkResultDataType = DataTypeFactory.create(BulkOperationResult.class);

    private BatchStep step;
    private MuleContext muleContext;

    public PartialErrorMatcher(BatchStep step, MuleContext muleContext)
    {
        this.step = step;
        this.muleContext = muleContext;
    }

    /**
     * A null payload, or one with no registered transformer, leaves every record untouched.
     */
    public void match(List<Record> records, MuleEvent event)
    {
        BulkOperationResult<?> result = getOperationResult(event);
        if (result != null)
        {
            doMatch(records, result);
        }
    }

    private <T> void doMatch(List<Record> records, BulkOperationResult<T> result)
    {
        List<BulkItem<T>> recordResults = result.getItems();

        int recordsSize = records.size();
        int resultSize = recordResults.size();

        // Pairing is by index only, so both lists must be the same length. A mismatch throws
        // instead of marking the wrong records.
        if (recordsSize != resultSize)
        {
            throw new IllegalStateException(String.format("Could not do partial error matching. " +
                                                   "Got %d records from batch but %d from bulkOperationResults. " +
                                                   "Sizes should match. This is probably a bug in the Cloud Connector",
                                                   recordsSize,
                                                   resultSize));
        }

        for (int i = 0; i < recordsSize; i++)
        {
            BulkItem<T> recordResult = recordResults.get(i);

            // Successful items leave their record as it was. For example, three records with items
            // [ok, failed, ok] mark only records.get(1), with that item's exception.
            if (!recordResult.isSuccessful())
            {
                Record record = records.get(i);
                record.markAsFailedInStep(step, recordResult.getException());
            }
        }
    }

    private BulkOperationResult<?> getOperationResult(MuleEvent event)
    {
        Object payload = event.getMessage().getPayload();
        BulkOperationResult<?> result = null;

        if (payload != null)
        {
            if (payload instanceof BulkOperationResult)
            {
                result = (BulkOperationResult<?>) payload;
            }
            else
            {
                result = tryTransform(payload);
            }
        }

        return result;
    }

    private BulkOperationResult<?> tryTransform(Object payload)
    {
        try
        {
            Transformer t = lookupTransformer(payload);
            if (t == null)
            {
                return null;
            }

            // A transformer that returns something other than a BulkOperationResult fails this
            // cast. The resulting ClassCastException is wrapped below like any transform error.
            return (BulkOperationResult<?>) t.transform(payload);
        }
        catch (Exception e)
        {
            // Lookup failures do not reach here, because lookupTransformer returns null for them.
            // Only errors from the transformation or the cast are rethrown, with a message naming
            // the payload class.
            throw new MuleRuntimeException(MessageFactory.createStaticMessage(String.format("Exception while trying to transform %s to %s",
                                                               payload.getClass().getCanonicalName(),
                                                               BulkOperationResult.class.getCanonicalName())),
                                           e);
        }
    }

    private Transformer lookupTransformer(Object payload)
    {
        DataType<?> source = null;
        // For a list, the source type is built from the class of its first element alone. An empty
        // list or a null first element falls back to the plain payload class.
        if (payload instanceof List<?>)
        {
            Iterator<?> it = ((List<?>) payload).iterator();
            if (it.hasNext())
            {
                Object token = it.next();
                if (token != null)
                {
                    source = DataTypeFactory.create(List.class, token.getClass(), null);
                }
            }
        }
        if (source == null)
        {
            source = DataTypeFactory.create(payload.getClass());
        }

        try
        {
            return muleContext.getRegistry().lookupTransformer(source, bulkResultDataType);
        }
        catch (TransformerException e)
        {
            return null;
        }
    }

}
