// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.registry;

import java.util.Collection;
import java.util.Map;

import org.mule.api.MuleException;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.transformer.DataType;
import org.mule.api.transformer.Transformer;
import org.mule.api.transformer.TransformerException;

public interface MuleRegistry extends Registry
{
    <T> T get(String key);

    <T> T lookupObject(Class<T> type) throws RegistrationException;

    <T> Map<String, T> lookupByType(Class<T> type);

    /** A registered transformer that takes the source data type and gives the result data type. */
    Transformer lookupTransformer(DataType<?> source, DataType<?> result) throws TransformerException;

    void registerTransformer(Transformer transformer) throws MuleException;

    Collection<FlowConstruct> lookupFlowConstructs();

    /** Removes an endpoint the endpoint factory registered; the endpoint itself is not disposed. */
    void unregisterEndpoint(String name) throws MuleException;
}
