// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.endpoint;

import java.util.List;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.processor.MessageProcessor;

/**
 * An endpoint's settings. The stand-in has no transports: the connector, transaction, exchange
 * pattern, retry and redelivery settings and the processors factory are only carried from one
 * endpoint to its copy.
 */
public interface ImmutableEndpoint
{
    Object getConnector();

    EndpointURI getEndpointURI();

    String getName();

    Map<Object, Object> getProperties();

    Object getTransactionConfig();

    boolean isDeleteUnacceptedMessages();

    Object getExchangePattern();

    int getResponseTimeout();

    String getInitialState();

    String getEncoding();

    String getEndpointBuilderName();

    MuleContext getMuleContext();

    Object getRetryPolicyTemplate();

    Object getRedeliveryPolicy();

    Object getMessageProcessorsFactory();

    List<MessageProcessor> getMessageProcessors();

    List<MessageProcessor> getResponseMessageProcessors();

    boolean isDisableTransportTransformer();

    String getMimeType();
}
