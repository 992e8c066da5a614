// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.transformer;

import java.util.List;

/** Turns a value of one of its source data types into its return data type. */
public interface Transformer
{
    Object transform(Object src) throws TransformerException;

    List<DataType<?>> getSourceDataTypes();

    DataType<?> getReturnDataType();
}
