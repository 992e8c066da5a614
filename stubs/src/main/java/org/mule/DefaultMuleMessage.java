// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.transformer.DataType;
import org.mule.api.transport.PropertyScope;
import org.mule.transformer.types.SimpleDataType;
import org.mule.transport.NullPayload;
import org.mule.util.UUID;
import org.mule.util.store.DeserializationPostInitialisable;
import org.mule.api.ExceptionPayload;

/**
 * A message: the payload and four property scopes. Inbound and outbound names are case-insensitive
 * (they carry transport headers); invocation properties are the flow variables.
 */
public class DefaultMuleMessage implements MuleMessage, DeserializationPostInitialisable
{
    private Object payload;
    private ExceptionPayload exceptionPayload;
    private String correlationId;
    private DataType<?> dataType;
    private String uniqueId = UUID.getUUID();
    private transient MuleContext muleContext;
    private final Map<String, Object> inbound = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Object> outbound = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
    private Map<String, Object> invocation = new ConcurrentHashMap<String, Object>();
    private Map<String, Object> session = new ConcurrentHashMap<String, Object>();

    public DefaultMuleMessage(Object payload, MuleContext muleContext)
    {
        setPayload(payload);
        this.muleContext = muleContext;
    }

    /** A new message with the given payload that keeps the previous message's properties. */
    public DefaultMuleMessage(Object payload, MuleMessage previous, MuleContext muleContext)
    {
        this(payload, muleContext);
        if (previous != null)
        {
            for (PropertyScope scope : new PropertyScope[] {PropertyScope.INBOUND, PropertyScope.OUTBOUND, PropertyScope.INVOCATION, PropertyScope.SESSION})
            {
                for (String name : previous.getPropertyNames(scope))
                {
                    setProperty(name, previous.getProperty(name, scope), scope);
                }
            }
        }
    }

    /**
     * Ignores the attachments argument, which the real message adds to its inbound attachments.
     */
    public DefaultMuleMessage(Object payload, Map<String, Object> inboundProperties, Map<String, Object> outboundProperties,
                              Map<String, Object> attachments, MuleContext muleContext)
    {
        this(payload, muleContext);
        if (inboundProperties != null)
        {
            inbound.putAll(inboundProperties);
        }
        if (outboundProperties != null)
        {
            outbound.putAll(outboundProperties);
        }
    }

    private Map<String, Object> scope(PropertyScope scope)
    {
        if (scope == PropertyScope.INBOUND)
        {
            return inbound;
        }
        if (scope == PropertyScope.OUTBOUND)
        {
            return outbound;
        }
        return scope == PropertyScope.SESSION ? session : invocation;
    }

    /** Shares the flow and session variables with another message of the same event. */
    void shareVariablesWith(DefaultMuleMessage other)
    {
        this.invocation = other.invocation;
        this.session = other.session;
    }

    @Override
    public Object getPayload()
    {
        return payload;
    }

    @Override
    public void setPayload(Object payload)
    {
        setPayload(payload, null);
    }

    @Override
    public void setPayload(Object payload, DataType<?> dataType)
    {
        this.payload = payload == null ? NullPayload.getInstance() : payload;
        this.dataType = dataType != null ? dataType : new SimpleDataType<>(this.payload.getClass(), null, null);
    }

    @Override
    public DataType<?> getDataType()
    {
        return dataType;
    }

    @Override
    public String getPayloadAsString() throws IOException
    {
        if (payload instanceof InputStream)
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = ((InputStream) payload).read(buffer)) > 0; )
            {
                out.write(buffer, 0, n);
            }
            byte[] bytes = out.toByteArray();
            payload = new ByteArrayInputStream(bytes);
            return new String(bytes, encoding());
        }
        if (payload instanceof byte[])
        {
            return new String((byte[]) payload, encoding());
        }
        return payload instanceof NullPayload ? "" : String.valueOf(payload);
    }

    /** The charset of the data type, else UTF-8. */
    private Charset encoding()
    {
        // Falls back to UTF-8 itself, where the real message falls back to the context's
        // configured default encoding.
        return dataType.getEncoding() != null ? Charset.forName(dataType.getEncoding()) : StandardCharsets.UTF_8;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getProperty(String name, PropertyScope scope)
    {
        Map<String, Object> map = scope(scope);
        synchronized (map)
        {
            return (T) map.get(name);
        }
    }

    @Override
    public void setProperty(String name, Object value, PropertyScope scope)
    {
        Map<String, Object> map = scope(scope);
        synchronized (map)
        {
            if (value == null)
            {
                map.remove(name);
            }
            else
            {
                map.put(name, value);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T removeProperty(String name, PropertyScope scope)
    {
        Map<String, Object> map = scope(scope);
        synchronized (map)
        {
            return (T) map.remove(name);
        }
    }

    @Override
    public Set<String> getPropertyNames(PropertyScope scope)
    {
        Map<String, Object> map = scope(scope);
        synchronized (map)
        {
            return new java.util.LinkedHashSet<String>(map.keySet());
        }
    }

    /** A copy of one scope, for transports that write the properties out. */
    public Map<String, Object> getProperties(PropertyScope scope)
    {
        Map<String, Object> map = scope(scope);
        synchronized (map)
        {
            return new HashMap<String, Object>(map);
        }
    }

    @Override
    public <T> T getInboundProperty(String name)
    {
        return getProperty(name, PropertyScope.INBOUND);
    }

    @Override
    public <T> T getOutboundProperty(String name)
    {
        return getProperty(name, PropertyScope.OUTBOUND);
    }

    @Override
    public void setOutboundProperty(String name, Object value)
    {
        setProperty(name, value, PropertyScope.OUTBOUND);
    }

    @Override
    public <T> T getInvocationProperty(String name)
    {
        return getProperty(name, PropertyScope.INVOCATION);
    }

    @Override
    public void setInvocationProperty(String name, Object value)
    {
        setProperty(name, value, PropertyScope.INVOCATION);
    }

    @Override
    public <T> T getSessionProperty(String name)
    {
        return getProperty(name, PropertyScope.SESSION);
    }

    @Override
    public void setSessionProperty(String name, Object value)
    {
        setProperty(name, value, PropertyScope.SESSION);
    }

    @Override
    public String getUniqueId()
    {
        return uniqueId;
    }

    public void setUniqueId(String uniqueId)
    {
        this.uniqueId = uniqueId;
    }

    /**
     * Only stored in this field here, where the real message sets it as the MULE_CORRELATION_ID
     * outbound property.
     */
    public void setCorrelationId(String correlationId)
    {
        this.correlationId = correlationId;
    }

    @Override
    public ExceptionPayload getExceptionPayload()
    {
        return exceptionPayload;
    }

    @Override
    public void setExceptionPayload(ExceptionPayload exceptionPayload)
    {
        this.exceptionPayload = exceptionPayload;
    }

    /** The context of a message read back from storage. */
    protected void initAfterDeserialisation(MuleContext context)
    {
        this.muleContext = context;
    }

    @Override
    public MuleContext getMuleContext()
    {
        return muleContext;
    }

    @Override
    public String toString()
    {
        return "DefaultMuleMessage{id=" + uniqueId + ", payload=" + payload + "}";
    }
}
