// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.module.http.internal.listener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.NonBlockingVoidMuleEvent;
import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transport.PropertyScope;
import org.mule.api.transport.ReplyToHandler;
import org.mule.construct.Flow;
import org.mule.module.http.api.listener.HttpListener;
import org.mule.module.http.api.listener.HttpListenerConfig;
import org.mule.transformer.types.SimpleDataType;
import org.mule.transport.NullPayload;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * The {@code listener}: each request on its path becomes an event (inbound properties
 * {@code http.method}, {@code http.request.path}, {@code http.request.uri}, {@code http.query.string},
 * {@code http.query.params}, {@code http.remote.address} as {@code /address:port}, and the headers);
 * the flow's result is the response: the payload, {@code http.status}, and the outbound properties as headers.
 * A failure answers with {@code http.status} if the flow set one (else 500) and the exception's message.
 * In a non-blocking flow the event carries a reply handler that writes the response, and a processor
 * that returns {@link NonBlockingVoidMuleEvent} answers later through it.
 */
public class DefaultHttpListener implements HttpListener, HttpHandler, Startable, Stoppable, FlowConstructAware, MuleContextAware
{
    private static final Log LOGGER = LogFactory.getLog(DefaultHttpListener.class);
    public static final String HTTP_STATUS = "http.status";

    private DefaultHttpListenerConfig config;
    private String path = "/";
    private MessageProcessor listener;
    private FlowConstruct flowConstruct;
    private MuleContext muleContext;

    @Override
    public void start() throws MuleException
    {
        config.addListener(contextPath(), this);
    }

    @Override
    public void stop()
    {
        config.removeListener(contextPath());
    }

    private String contextPath()
    {
        String p = path.endsWith("*") ? path.substring(0, path.length() - 1) : path;
        return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        String requestPath = exchange.getRequestURI().getPath();
        // Mule's listener also resolves {param} segments in its path. Here a path matches only as
        // written, with or without a trailing slash, or as a prefix when it ends in *.
        if (!path.endsWith("*") && !requestPath.equals(contextPath()) && !requestPath.equals(contextPath() + "/"))
        {
            write(exchange, 404, null, ("No listener for " + requestPath).getBytes(StandardCharsets.UTF_8));
            return;
        }
        HttpReplyToHandler replyToHandler = flowConstruct instanceof Flow && ((Flow) flowConstruct).isNonBlocking() ? new HttpReplyToHandler(exchange) : null;
        MuleEvent event = new DefaultMuleEvent(createMessage(exchange), flowConstruct, replyToHandler);
        if (replyToHandler != null)
        {
            replyToHandler.event = event;
        }
        try
        {
            MuleEvent result = listener.process(event);
            if (result != NonBlockingVoidMuleEvent.getInstance())
            {
                respond(exchange, result != null ? result : event);
            }
        }
        catch (Exception e)
        {
            respondError(exchange, e instanceof MessagingException && ((MessagingException) e).getEvent() != null ? ((MessagingException) e).getEvent() : event, e);
        }
    }

    /** Answers a request of a non-blocking flow when its processing ends, on whichever thread that is. */
    private static class HttpReplyToHandler implements ReplyToHandler
    {
        private final HttpExchange exchange;
        private MuleEvent event;

        HttpReplyToHandler(HttpExchange exchange)
        {
            this.exchange = exchange;
        }

        @Override
        public void processReplyTo(MuleEvent result, MuleMessage returnMessage, Object replyTo)
        {
            try
            {
                respond(exchange, result != null ? result : event);
            }
            catch (IOException e)
            {
                LOGGER.warn("Could not send the response", e);
            }
        }

        @Override
        public void processExceptionReplyTo(MessagingException exception, Object replyTo)
        {
            try
            {
                respondError(exchange, exception.getEvent() != null ? exception.getEvent() : event, exception);
            }
            catch (IOException e)
            {
                LOGGER.warn("Could not send the response", e);
            }
        }
    }

    private MuleMessage createMessage(HttpExchange exchange) throws IOException
    {
        byte[] body = readAll(exchange.getRequestBody());
        DefaultMuleMessage message = new DefaultMuleMessage(body.length == 0 ? NullPayload.getInstance() : new ByteArrayInputStream(body), muleContext);
        for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet())
        {
            message.setProperty(header.getKey(), String.join(",", header.getValue()), PropertyScope.INBOUND);
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null)
        {
            message.setPayload(message.getPayload(), SimpleDataType.fromContentType(message.getPayload().getClass(), contentType));
        }
        String query = exchange.getRequestURI().getRawQuery();
        InetSocketAddress remote = exchange.getRemoteAddress();
        // Mule's listener also sets http.version, http.scheme, http.relative.path and
        // http.uri.params, none of which this stub sets.
        message.setProperty("http.method", exchange.getRequestMethod(), PropertyScope.INBOUND);
        message.setProperty("http.request.path", exchange.getRequestURI().getPath(), PropertyScope.INBOUND);
        message.setProperty("http.request.uri", exchange.getRequestURI().toString(), PropertyScope.INBOUND);
        message.setProperty("http.listener.path", path, PropertyScope.INBOUND);
        message.setProperty("http.query.string", query == null ? "" : query, PropertyScope.INBOUND);
        message.setProperty("http.query.params", queryParams(query), PropertyScope.INBOUND);
        message.setProperty("http.remote.address", "/" + remote.getAddress().getHostAddress() + ":" + remote.getPort(), PropertyScope.INBOUND);
        return message;
    }

    private static Map<String, String> queryParams(String query) throws UnsupportedEncodingException
    {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (query != null)
        {
            for (String pair : query.split("&"))
            {
                if (!pair.isEmpty())
                {
                    String[] kv = pair.split("=", 2);
                    String key = URLDecoder.decode(kv[0], "UTF-8");
                    // Only the first value of a repeated key is kept. For example, a=1&a=2 gives
                    // a=1, while Mule's parameter map keeps every value of a key.
                    if (!params.containsKey(key))
                    {
                        params.put(key, kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                    }
                }
            }
        }
        return params;
    }

    /** Writes the event's message as the response. */
    public static void respond(HttpExchange exchange, MuleEvent event) throws IOException
    {
        MuleMessage message = event.getMessage();
        Object payload = message.getPayload();
        byte[] body;
        if (payload instanceof byte[])
        {
            body = (byte[]) payload;
        }
        else if (payload instanceof InputStream)
        {
            body = readAll((InputStream) payload);
        }
        else
        {
            body = payload instanceof NullPayload ? new byte[0] : String.valueOf(payload).getBytes(StandardCharsets.UTF_8);
        }
        write(exchange, status(message, 200), message, body);
    }

    /** Writes a failure: the status the flow set (else 500) and the exception's message. */
    public static void respondError(HttpExchange exchange, MuleEvent event, Throwable e) throws IOException
    {
        LOGGER.debug("Request failed", e);
        String text = e.getMessage() != null ? e.getMessage() : e.toString();
        write(exchange, status(event.getMessage(), 500), event.getMessage(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Only http.status is read. Mule's default response builder also takes the reason phrase from
     * http.reason, which this stub leaves to the JDK server.
     */
    private static int status(MuleMessage message, int fallback)
    {
        Object status = message.getOutboundProperty(HTTP_STATUS);
        return status == null ? fallback : Integer.parseInt(status.toString());
    }

    private static void write(HttpExchange exchange, int status, MuleMessage message, byte[] body) throws IOException
    {
        if (message != null)
        {
            for (String name : message.getPropertyNames(PropertyScope.OUTBOUND))
            {
                if (!name.startsWith("http."))
                {
                    exchange.getResponseHeaders().set(name, String.valueOf((Object) message.getOutboundProperty(name)));
                }
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; )
        {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void setListener(MessageProcessor listener)
    {
        this.listener = listener;
    }

    @Override
    public HttpListenerConfig getConfig()
    {
        return config;
    }

    public void setConfig(DefaultHttpListenerConfig config)
    {
        this.config = config;
    }

    @Override
    public String getPath()
    {
        return path;
    }

    public void setPath(String path)
    {
        this.path = path.startsWith("/") ? path : "/" + path;
    }

    @Override
    public void setFlowConstruct(FlowConstruct flowConstruct)
    {
        this.flowConstruct = flowConstruct;
    }

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }
}
