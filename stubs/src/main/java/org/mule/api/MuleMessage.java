// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api;

import java.io.Serializable;
import java.util.Set;

import org.mule.api.transformer.DataType;
import org.mule.api.transport.PropertyScope;

public interface MuleMessage extends Serializable
{
    Object getPayload();

    void setPayload(Object payload);

    /** Sets the payload with the data type that describes it. */
    void setPayload(Object payload, DataType<?> dataType);

    /** The payload's data type; a payload set without one gets its class alone. */
    DataType<?> getDataType();

    String getPayloadAsString() throws Exception;

    <T> T getInboundProperty(String name);

    <T> T getOutboundProperty(String name);

    void setOutboundProperty(String name, Object value);

    <T> T getInvocationProperty(String name);

    void setInvocationProperty(String name, Object value);

    <T> T getSessionProperty(String name);

    void setSessionProperty(String name, Object value);

    <T> T getProperty(String name, PropertyScope scope);

    void setProperty(String name, Object value, PropertyScope scope);

    <T> T removeProperty(String name, PropertyScope scope);

    Set<String> getPropertyNames(PropertyScope scope);

    String getUniqueId();

    ExceptionPayload getExceptionPayload();

    void setExceptionPayload(ExceptionPayload exceptionPayload);

    MuleContext getMuleContext();
}
