// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api;

import java.io.Serializable;
import java.util.Set;

import org.mule.api.construct.FlowConstruct;
import org.mule.api.transport.ReplyToHandler;

public interface MuleEvent extends Serializable
{
    String getId();

    MuleMessage getMessage();

    void setMessage(MuleMessage message);

    MuleContext getMuleContext();

    FlowConstruct getFlowConstruct();

    <T> T getFlowVariable(String name);

    void setFlowVariable(String name, Object value);

    void removeFlowVariable(String name);

    Set<String> getFlowVariableNames();

    <T> T getSessionVariable(String name);

    void setSessionVariable(String name, Object value);

    ReplyToHandler getReplyToHandler();

    /** The URI the event came in on: the request URI of an HTTP request, else null. */
    default java.net.URI getMessageSourceURI()
    {
        Object uri = getMessage() == null ? null : getMessage().getInboundProperty("http.request.uri");
        return uri == null ? null : java.net.URI.create(uri.toString());
    }
}
