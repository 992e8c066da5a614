// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.transformer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.transformer.DataType;
import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;
import org.mule.transformer.types.DataTypeFactory;

/** A transformer with its source and return data types. */
public abstract class AbstractTransformer implements Transformer, Initialisable, MuleContextAware, Cloneable
{
    protected transient Log logger = LogFactory.getLog(getClass());
    protected MuleContext muleContext;
    private List<DataType<?>> sourceTypes = new ArrayList<DataType<?>>();
    private DataType<?> returnType = DataTypeFactory.OBJECT;

    protected void registerSourceType(DataType<?> dataType)
    {
        sourceTypes.add(dataType);
    }

    public void setReturnDataType(DataType<?> dataType)
    {
        this.returnType = dataType;
    }

    @Override
    public List<DataType<?>> getSourceDataTypes()
    {
        return Collections.unmodifiableList(sourceTypes);
    }

    @Override
    public DataType<?> getReturnDataType()
    {
        return returnType;
    }

    @Override
    public void initialise() throws InitialisationException
    {
    }

    @Override
    public void setMuleContext(MuleContext muleContext)
    {
        this.muleContext = muleContext;
    }

    @Override
    public Object transform(Object src) throws TransformerException
    {
        // This stub passes no encoding and never checks the source against the registered source
        // types, whereas Mule's transformer rejects an unsupported source with a
        // TransformerException unless ignoreBadInput is set.
        return doTransform(src, null);
    }

    protected abstract Object doTransform(Object src, String encoding) throws TransformerException;

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        AbstractTransformer clone = (AbstractTransformer) super.clone();
        clone.sourceTypes = new ArrayList<DataType<?>>(sourceTypes);
        return clone;
    }
}
