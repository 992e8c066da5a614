package com.garletia.module.dropbox.adapters;

import com.garletia.module.dropbox.oauth.FetchAccessTokenMessageProcessor;

import java.net.URI;
import java.util.Map;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.process.ProcessAdapter;
import org.mule.api.process.ProcessCallback;
import org.mule.api.process.ProcessTemplate;
import org.mule.api.processor.MessageProcessor;
import org.mule.module.http.internal.listener.DefaultHttpListener;
import org.mule.module.http.internal.listener.DefaultHttpListenerConfig;

/**
 * The module object of dropbox:config: the connector with its OAuth 1 dance. authorize gets a request
 * token and answers the authorization URL; the service then sends the user to the redirect URI, where a
 * callback listener puts oauth_verifier into _oauthVerifier and runs FetchAccessTokenMessageProcessor,
 * which trades the request token for the access token. Operations run through the process template only
 * once an access token is held; reset forgets it.
 */
public class DropboxConnectorOAuth1Adapter extends DropboxConnectorMetadataAdapater
    implements ProcessAdapter<Object>, MuleContextAware, Stoppable {
    private MuleContext muleContext;
    private OAuthConsumer requestConsumer;
    private String oauthVerifier;
    private volatile FetchAccessTokenMessageProcessor fetchAccessToken;
    private DefaultHttpListener callbackListener;
    private DefaultHttpListenerConfig callbackConfig;

    /**
     * Starts the dance: a request token from requestTokenUrl, and the callback listener at redirectUri.
     * Null URLs take the defaults from the config's base URLs. Answers the URL the user must visit.
     */
    public synchronized String authorize(String requestTokenUrl, String accessTokenUrl, String authorizationUrl, String redirectUri)
        throws Exception {
        OAuthConsumer consumer = new DefaultOAuthConsumer(getConsumerKey(), getConsumerSecret());
        String url = provider(requestTokenUrl, accessTokenUrl, authorizationUrl).retrieveRequestToken(consumer, redirectUri);
        requestConsumer = consumer;
        oauthVerifier = null;
        FetchAccessTokenMessageProcessor fetch = new FetchAccessTokenMessageProcessor(this);
        fetch.setRequestTokenUrl(requestTokenUrl);
        fetch.setAccessTokenUrl(accessTokenUrl);
        fetch.setAuthorizationUrl(authorizationUrl);
        fetch.setRedirectUri(redirectUri);
        fetchAccessToken = fetch;
        listen(URI.create(redirectUri));
        return url;
    }

    /** Trades the authorized request token and the verifier for the access token and its secret. */
    public synchronized void fetchAccessToken(String requestTokenUrl, String accessTokenUrl, String authorizationUrl, String redirectUri)
        throws Exception {
        if (requestConsumer == null) {
            throw new IllegalStateException("No authorization is under way: run dropbox:authorize first");
        }
        DefaultOAuthProvider provider = provider(requestTokenUrl, accessTokenUrl, authorizationUrl);
        provider.setOAuth10a(true);
        provider.retrieveAccessToken(requestConsumer, oauthVerifier);
        setAccessToken(requestConsumer.getToken(), requestConsumer.getTokenSecret());
        requestConsumer = null;
        oauthVerifier = null;
    }

    private DefaultOAuthProvider provider(String requestTokenUrl, String accessTokenUrl, String authorizationUrl) {
        return new DefaultOAuthProvider(requestTokenUrl != null ? requestTokenUrl : getApiUrl() + "/oauth/request_token",
            accessTokenUrl != null ? accessTokenUrl : getApiUrl() + "/oauth/access_token",
            authorizationUrl != null ? authorizationUrl : getAuthorizationUrl());
    }

    public synchronized void setOauthVerifier(String oauthVerifier) {
        this.oauthVerifier = oauthVerifier;
    }

    /** Forgets the access token and any authorization under way. */
    public synchronized void reset() {
        setAccessToken(null, null);
        requestConsumer = null;
        oauthVerifier = null;
    }

    /** The callback listener, on the app's listener config for the redirect URI's port, else on its own. */
    private void listen(URI redirectUri) throws MuleException {
        if (callbackListener != null) {
            return;
        }
        int port = redirectUri.getPort() < 0 ? 80 : redirectUri.getPort();
        DefaultHttpListenerConfig config = null;
        for (DefaultHttpListenerConfig candidate : muleContext.getRegistry().lookupObjects(DefaultHttpListenerConfig.class)) {
            config = candidate.getPort() == port ? candidate : config;
        }
        if (config == null) {
            config = callbackConfig = new DefaultHttpListenerConfig();
            config.setHost(redirectUri.getHost());
            config.setPort(port);
        }
        DefaultHttpListener listener = new DefaultHttpListener();
        listener.setConfig(config);
        listener.setPath(redirectUri.getPath());
        listener.setMuleContext(muleContext);
        listener.setListener(new MessageProcessor() {
            @Override
            public MuleEvent process(MuleEvent event) throws MuleException {
                Map<String, String> params = event.getMessage().getInboundProperty("http.query.params");
                event.getMessage().setInvocationProperty("_oauthVerifier", params.get("oauth_verifier"));
                return fetchAccessToken.process(event);
            }
        });
        listener.start();
        callbackListener = listener;
    }

    @Override
    public synchronized void stop() throws MuleException {
        if (callbackListener != null) {
            callbackListener.stop();
            callbackListener = null;
        }
        if (callbackConfig != null) {
            callbackConfig.stop();
            callbackConfig = null;
        }
    }

    @Override
    public <T> ProcessTemplate<T, Object> getProcessTemplate() {
        return new ProcessTemplate<T, Object>() {
            @Override
            public T execute(ProcessCallback<T, Object> processCallback, MessageProcessor messageProcessor, MuleEvent event)
                throws Exception {
                if (getAccessToken() == null) {
                    throw new IllegalStateException("Dropbox is not authorized: run dropbox:authorize first");
                }
                return processCallback.process(DropboxConnectorOAuth1Adapter.this);
            }
        };
    }

    @Override
    public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }
}
