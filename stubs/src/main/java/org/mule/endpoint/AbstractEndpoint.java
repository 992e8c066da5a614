// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.endpoint;

import java.util.List;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.endpoint.EndpointURI;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.processor.MessageProcessor;

/** The settings both kinds of endpoint hold. */
public abstract class AbstractEndpoint implements ImmutableEndpoint, Disposable
{
    /**
     * The connector, transaction config, exchange pattern, retry and redelivery policies and
     * processors factory are plain Object fields here, where the host class gives them their own
     * types such as Connector, TransactionConfig and MessageExchangePattern.
     */
    private final Object connector;
    private final EndpointURI endpointUri;
    private final String name;
    private final Map<Object, Object> properties;
    private final Object transactionConfig;
    private final boolean deleteUnacceptedMessages;
    private final Object exchangePattern;
    private final int responseTimeout;
    private final String initialState;
    private final String encoding;
    private final String endpointBuilderName;
    private final MuleContext muleContext;
    private final Object retryPolicyTemplate;
    private final Object redeliveryPolicy;
    private final Object messageProcessorsFactory;
    private final List<MessageProcessor> messageProcessors;
    private final List<MessageProcessor> responseMessageProcessors;
    private final boolean disableTransportTransformer;
    private final String mimeType;

    /**
     * No equals or hashCode is defined here, so two endpoints built from the same settings stay
     * distinct and get different identity hash codes; the host class compares and hashes endpoints
     * by their settings.
     */
    protected AbstractEndpoint(Object connector, EndpointURI endpointUri, String name, Map<Object, Object> properties, Object transactionConfig,
                               boolean deleteUnacceptedMessages, Object exchangePattern, int responseTimeout, String initialState, String encoding,
                               String endpointBuilderName, MuleContext muleContext, Object retryPolicyTemplate, Object redeliveryPolicy,
                               Object messageProcessorsFactory, List<MessageProcessor> messageProcessors,
                               List<MessageProcessor> responseMessageProcessors, boolean disableTransportTransformer, String mimeType)
    {
        this.connector = connector;
        this.endpointUri = endpointUri;
        this.name = name;
        this.properties = properties;
        this.transactionConfig = transactionConfig;
        this.deleteUnacceptedMessages = deleteUnacceptedMessages;
        this.exchangePattern = exchangePattern;
        this.responseTimeout = responseTimeout;
        this.initialState = initialState;
        this.encoding = encoding;
        this.endpointBuilderName = endpointBuilderName;
        this.muleContext = muleContext;
        this.retryPolicyTemplate = retryPolicyTemplate;
        this.redeliveryPolicy = redeliveryPolicy;
        this.messageProcessorsFactory = messageProcessorsFactory;
        this.messageProcessors = messageProcessors;
        this.responseMessageProcessors = responseMessageProcessors;
        this.disableTransportTransformer = disableTransportTransformer;
        this.mimeType = mimeType;
    }

    @Override
    public void dispose()
    {
    }

    @Override
    public Object getConnector()
    {
        return connector;
    }

    @Override
    public EndpointURI getEndpointURI()
    {
        return endpointUri;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public Map<Object, Object> getProperties()
    {
        return properties;
    }

    @Override
    public Object getTransactionConfig()
    {
        return transactionConfig;
    }

    @Override
    public boolean isDeleteUnacceptedMessages()
    {
        return deleteUnacceptedMessages;
    }

    @Override
    public Object getExchangePattern()
    {
        return exchangePattern;
    }

    @Override
    public int getResponseTimeout()
    {
        return responseTimeout;
    }

    @Override
    public String getInitialState()
    {
        return initialState;
    }

    @Override
    public String getEncoding()
    {
        return encoding;
    }

    @Override
    public String getEndpointBuilderName()
    {
        return endpointBuilderName;
    }

    @Override
    public MuleContext getMuleContext()
    {
        return muleContext;
    }

    @Override
    public Object getRetryPolicyTemplate()
    {
        return retryPolicyTemplate;
    }

    @Override
    public Object getRedeliveryPolicy()
    {
        return redeliveryPolicy;
    }

    @Override
    public Object getMessageProcessorsFactory()
    {
        return messageProcessorsFactory;
    }

    @Override
    public List<MessageProcessor> getMessageProcessors()
    {
        return messageProcessors;
    }

    @Override
    public List<MessageProcessor> getResponseMessageProcessors()
    {
        return responseMessageProcessors;
    }

    @Override
    public boolean isDisableTransportTransformer()
    {
        return disableTransportTransformer;
    }

    @Override
    public String getMimeType()
    {
        return mimeType;
    }
}
