/*
 * On each event, asks the configured adapter to start authorization with the element's URLs, then
 * turns the event into an HTTP redirect carrying the authorization URL.
 */
package com.garletia.module.dropbox.oauth;

import com.garletia.module.dropbox.adapters.DropboxConnectorOAuth1Adapter;
import com.garletia.module.dropbox.processors.AbstractMessageProcessor;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;
import org.mule.config.i18n.CoreMessages;

/**
 * Starts the OAuth 1 dance for dropbox:authorize: the adapter gets a request token and listens at the
 * redirect URI; the event answers with a redirect (302) to the authorization URL, which is also the payload.
 */
public class AuthorizeMessageProcessor
    extends AbstractMessageProcessor<DropboxConnectorOAuth1Adapter>
    implements MessageProcessor
{

    /**
     * Raw attribute text, null when left out, passed on unevaluated.
     */
    private String requestTokenUrl;
    private String accessTokenUrl;
    private String authorizationUrl;
    private String redirectUri;

    public void setRequestTokenUrl(String value) {
        this.requestTokenUrl = value;
    }

    public void setAccessTokenUrl(String value) {
        this.accessTokenUrl = value;
    }

    public void setAuthorizationUrl(String value) {
        this.authorizationUrl = value;
    }

    public void setRedirectUri(String value) {
        this.redirectUri = value;
    }

    public MuleEvent process(MuleEvent event)
        throws MuleException
    {
        try {
            // autoCreate is false: without config-ref the adapter found in the registry is used,
            // and none found fails rather than creating an adapter with no consumer key.
            findOrCreate(DropboxConnectorOAuth1Adapter.class, false, event);
            String location = getModuleObject().authorize(requestTokenUrl, accessTokenUrl, authorizationUrl, redirectUri);
            // The status and Location header make an HTTP caller's browser go to the authorization
            // page.
            event.getMessage().setOutboundProperty("http.status", 302);
            event.getMessage().setOutboundProperty("Location", location);
            overwritePayload(event, location);
            return event;
        } catch (Exception e) {
            // Any failure, such as a missing adapter, is wrapped with the event.
            throw new MessagingException(CoreMessages.failedToInvoke("authorize"), event, e);
        }
    }

}
