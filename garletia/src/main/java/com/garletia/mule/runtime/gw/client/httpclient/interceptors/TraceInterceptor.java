/*
 * Writes trace-level logs of HTTP requests and responses, numbered so that each response can be
 * matched to its request. The request hook takes the next number from a shared counter, stores it
 * in the context and logs the headers. A request body is logged later, as it is streamed out,
 * through LoggingEntity and LoggingOutputStream. The response hook logs status, headers and body;
 * it buffers the body in memory and swaps the response entity so the caller can still read it.
 * Both hooks do nothing unless trace logging is enabled at the moment each one runs.
 */
package com.garletia.mule.runtime.gw.client.httpclient.interceptors;

import com.garletia.httpclient.HttpRequestResponseInterceptor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestWrapper;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.protocol.HttpContext;
import org.slf4j.Logger;

public class TraceInterceptor implements HttpRequestResponseInterceptor {

    /**
     * Context attribute that links a response to the number given to its request.
     */
    private static final String REQUEST_ID = "request_id";
    /**
     * Bodies with these content types are not logged. The match is on the exact header value, so a
     * value with parameters, such as one with a charset suffix, is still logged.
     */
    private static final List<String>JAR_CONTENT_TYPE  = Arrays.asList("application/octet-stream", "application/zip");
    protected final Logger logger;
    /**
     * Shared by all requests through this interceptor. AtomicLong keeps the numbers unique across
     * threads, and the first request gets 1.
     */
    private AtomicLong requestNumberSequence = new AtomicLong();

    public TraceInterceptor(Logger logger)
    {
        this.logger = logger;
    }

    @Override
    public void process(final HttpRequest httpRequest, final HttpContext httpContext)
    {
        if (logger.isTraceEnabled())
        {
            long requestId = requestNumberSequence.incrementAndGet();
            httpContext.setAttribute(REQUEST_ID, requestId);
            logRequest(httpRequest, requestId);
        }
    }

    @Override
    public void process(final HttpResponse httpResponse, final HttpContext httpContext)
    {
        // A response whose request went out before trace was enabled has no id and is not logged.
        if (logger.isTraceEnabled() && httpContext.getAttribute(REQUEST_ID) != null)
        {
            // Safe to unbox: the attribute is a Long set by the request hook and was checked for
            // null above.
            long requestId = (long) httpContext.getAttribute(REQUEST_ID);
            logResponse(httpResponse, requestId);
        }
    }

    /**
     * Returns the builder rather than a string, so the body text can be appended to the same log
     * entry.
     */
    private StringBuilder generateResponseHeader(final HttpResponse response, long requestId)
    {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder
                .append("\n")
                .append("RESPONSE #").append(requestId).append(": ")
                .append("Status Code: ").append(response.getStatusLine().getStatusCode())
                .append("\n");

        for (final Header header : response.getAllHeaders())
        {
            stringBuilder
                    .append(header.getName()).append(": ").append(header.getValue())
                    .append("\n");
        }
        stringBuilder.append("\n");
        return stringBuilder;
    }

    /**
     * Reads the whole body into memory, then replaces the response entity with a WrappedEntity
     * over that copy. A missing entity or a missing content type gives an empty string.
     */
    private String buildResponseEntity(final HttpResponse response, long requestId)
    {
        StringBuilder stringBuilder = new StringBuilder();
        final HttpEntity entity = response.getEntity();

        if (entity != null && entity.getContentType() != null)
        {
            String contentType = entity.getContentType().getValue();
            if (contentType != null && !JAR_CONTENT_TYPE.contains(contentType))
            {
                // The original stream is closed when this block exits. Any exception from opening
                // or closing it is swallowed, leaving the log entry without a body.
                try (final InputStream contentInputStream = entity.getContent())
                {
                    if (contentInputStream == null)
                    {
                        stringBuilder.append("Unknown payload \n");
                    }
                    else
                        {
                            try
                            {
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                IOUtils.copy(contentInputStream, baos);
                                byte[] responseEntity = baos.toByteArray();
                                printEntity(stringBuilder, responseEntity, requestId);
                                // Must come after the copy: the original stream is drained by
                                // then, and without the swap the caller would get an empty body.
                                response.setEntity(new WrappedEntity(entity, new ByteArrayInputStream(responseEntity)));
                            }
                            catch (IOException err)
                            {
                                logger.trace("An unexpected IO error occurred trying to log response. Reason: " + err.getMessage());
                            }
                        }
                }
                catch (final Exception ignored) {}
            }
            else
            {
                stringBuilder.append("This type of payload will not be logged");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Decodes the bytes with the platform default charset. An empty body adds nothing to the
     * entry.
     */
    private void printEntity(StringBuilder stringBuilder, byte[] entity, long requestId)
    {
        if (entity.length > 0)
        {
            stringBuilder
                    .append("\n")
                    .append("RESPONSE BODY #").append(requestId).append(": ")
                    .append(new String(entity))
                    .append("\n");
        }
    }
    /**
     * The header part is logged at once. When the request has a body, the same builder goes to
     * LoggingEntity, which logs it again with the body appended once the body is written, so such
     * a request appears twice in the log.
     */
    private void logRequest(final HttpRequest request, long requestId)
    {
        StringBuilder stringBuilder = generateRequestHeader(request, requestId);

        if (request instanceof HttpEntityEnclosingRequest)
        {
            final HttpEntityEnclosingRequest entityEnclosingRequest = (HttpEntityEnclosingRequest) request;
            if (entityEnclosingRequest.getEntity() != null)
            {
                entityEnclosingRequest.setEntity(new LoggingEntity(entityEnclosingRequest.getEntity(), stringBuilder, requestId));
            }
        }

        logger.trace(stringBuilder.toString());
    }

    private StringBuilder generateRequestHeader(final HttpRequest request, long requestId)
    {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder
                .append("\n")
                .append("REQUEST #").append(requestId).append(": ").append(getUrl(request))
                .append("\n");

        for (final Header header : request.getAllHeaders())
        {
            stringBuilder
                    .append(header.getName()).append(": ").append(header.getValue())
                    .append("\n");
        }
        return stringBuilder;
    }

    /**
     * A wrapped request is shown through its original request's toString; any other request is
     * shown as method plus URI, such as "GET /apis/7".
     */
    private String getUrl(final HttpRequest request)
    {
        if (HttpRequestWrapper.class.isAssignableFrom(request.getClass()))
        {
            return ((HttpRequestWrapper) request).getOriginal().toString();
        }
        else
        {
            return request.getRequestLine().getMethod() + " " + request.getRequestLine().getUri();
        }
    }

    private void logResponse(final HttpResponse response, long requestId)
    {
        StringBuilder stringBuilder = generateResponseHeader(response, requestId);

        stringBuilder.append(buildResponseEntity(response, requestId));

        logger.trace(stringBuilder.toString());
    }

    /**
     * Wraps a request body so that everything written to the connection is also captured for
     * logging.
     */
    private class LoggingEntity extends HttpEntityWrapper {
        private final StringBuilder builder;
        private final long requestId;

        public LoggingEntity(final HttpEntity wrapped, StringBuilder builder, long requestId)
        {
            super(wrapped);
            this.builder = builder;
            this.requestId = requestId;
        }

        @Override
        public void writeTo(final OutputStream outputStream) throws IOException
        {
            // Closed here: neither the wrapped entity nor the client closes this wrapper.
            final LoggingOutputStream loggingOutputStream = new LoggingOutputStream(outputStream, builder, requestId);
            super.writeTo(loggingOutputStream);
            loggingOutputStream.close();
        }
    }

    /**
     * Sends each write both to the real stream and to an in-memory buffer; the buffer holds the
     * full body until close.
     */
    private final class LoggingOutputStream extends OutputStream {

        private final OutputStream out;
        private final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        private final StringBuilder builder;
        private final long requestId;

        LoggingOutputStream(final OutputStream out, final StringBuilder builder, long requestId)
        {
            this.out = out;
            this.builder = builder;
            this.requestId = requestId;
        }

        @Override
        public void write(final byte[] b) throws IOException
        {
            // The buffer is written first, so the copied bytes include a chunk even when the real
            // write then fails.
            this.baos.write(b);
            this.out.write(b);
        }

        @Override
        public void write(final byte[] b, final int off, final int len) throws IOException
        {
            this.baos.write(b, off, len);
            this.out.write(b, off, len);
        }

        @Override
        public void write(final int b) throws IOException
        {
            this.baos.write(b);
            this.out.write(b);
        }

        @Override
        public void close() throws IOException
        {
            // The body is logged only on close, which LoggingEntity.writeTo does once the body
            // is written.
            printEntity(builder, baos.toByteArray(), requestId);
            logger.trace(builder.toString());
            // Also closes the output stream that was passed to writeTo.
            this.out.close();
        }
    }

    /**
     * Serves an already-read response body again. getContent and writeTo share the same stream,
     * so the content can be read only once.
     */
    public static class WrappedEntity extends HttpEntityWrapper
    {
        /**
         * A single stream that serves every reader of this entity.
         */
        private InputStream inputStream;

        public WrappedEntity(final HttpEntity entity, InputStream inputStream) {
            super(entity);
            this.inputStream = inputStream;
        }

        @Override
        public InputStream getContent()
        {
            return inputStream;
        }

        @Override
        public void writeTo(final OutputStream outputStream) throws IOException
        {
            // The wrapped entity is already drained, so the copy is written instead.
            IOUtils.copy(inputStream, outputStream);
        }
    }

}
