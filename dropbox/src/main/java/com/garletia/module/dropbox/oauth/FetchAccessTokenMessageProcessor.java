/*
 * Performs the access-token step of an OAuth exchange inside a flow. The processor wraps one
 * adapter and is configured through setters with the access-token, authorization and request-token
 * URLs and a redirect URI. For each event it passes the event's verifier and those four values to
 * the adapter's fetchAccessToken, then returns the event unchanged.
 */
package com.garletia.module.dropbox.oauth;

import com.garletia.module.dropbox.adapters.DropboxConnectorOAuth1Adapter;

import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.processor.MessageProcessor;
import org.mule.config.i18n.MessageFactory;

public class FetchAccessTokenMessageProcessor implements MessageProcessor {

    private DropboxConnectorOAuth1Adapter oauthAdapter;
    /**
     * The three URLs start as null and stay null unless their setters are called; they are passed
     * to fetchAccessToken exactly as stored.
     */
    private String accessTokenUrl = null;
    private String authorizationUrl = null;
    private String requestTokenUrl = null;
    public String redirectUri;

    public FetchAccessTokenMessageProcessor(DropboxConnectorOAuth1Adapter oauthAdapter) {
        this.oauthAdapter = oauthAdapter;
    }

    public void setRedirectUri(String value) {
        this.redirectUri = value;
    }

    public void setAccessTokenUrl(String value) {
        this.accessTokenUrl = value;
    }

    public String getAccessTokenUrl() {
        return accessTokenUrl;
    }

    public void setAuthorizationUrl(String value) {
        this.authorizationUrl = value;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public void setRequestTokenUrl(String value) {
        this.requestTokenUrl = value;
    }

    public String getRequestTokenUrl() {
        return requestTokenUrl;
    }

    @Override
    public MuleEvent process(MuleEvent event) throws MuleException {
        try {
            // The verifier is set before fetchAccessToken runs, so it is in place for that call. A
            // property that is not a String fails here with ClassCastException.
            oauthAdapter.setOauthVerifier(event.getMessage().getInvocationProperty("_oauthVerifier"));
            oauthAdapter.fetchAccessToken(requestTokenUrl, accessTokenUrl, authorizationUrl, redirectUri);

            return event;
        } catch (Exception e) {
            // Every failure, including a MuleException raised by the adapter, is wrapped in a new
            // MessagingException that carries the event and the original cause.
            throw new MessagingException(MessageFactory.createStaticMessage("Unable to fetch access token"), event, e);
        }
    }

}
