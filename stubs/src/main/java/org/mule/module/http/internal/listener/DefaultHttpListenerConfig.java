// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.module.http.internal.listener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.mule.api.MuleException;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.DefaultMuleException;
import org.mule.module.http.api.listener.HttpListenerConfig;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The {@code listener-config}: an HTTP server on host and port (the JDK's HttpServer). */
public class DefaultHttpListenerConfig implements HttpListenerConfig, Startable, Stoppable
{
    private String name;
    private String host = "0.0.0.0";
    private int port = 8081;
    private HttpServer server;
    private ExecutorService executor;

    @Override
    public synchronized void start() throws MuleException
    {
        if (server != null)
        {
            return;
        }
        try
        {
            // The backlog is fixed at 50, and requests run on an unbounded cached thread pool.
            // Mule's listener config takes its worker threads from a configurable threading
            // profile.
            server = HttpServer.create(new InetSocketAddress(host, port), 50);
            executor = Executors.newCachedThreadPool();
            server.setExecutor(executor);
            server.start();
        }
        catch (IOException e)
        {
            server = null;
            throw new DefaultMuleException("Could not listen on " + host + ":" + port, e);
        }
    }

    synchronized void addListener(String contextPath, HttpHandler handler) throws MuleException
    {
        start();
        server.createContext(contextPath, handler);
    }

    synchronized void removeListener(String contextPath)
    {
        if (server != null)
        {
            server.removeContext(contextPath);
        }
    }

    @Override
    public synchronized void stop()
    {
        if (server != null)
        {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String getHost()
    {
        return host;
    }

    public void setHost(String host)
    {
        this.host = host;
    }

    @Override
    public int getPort()
    {
        return port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    @Override
    public Object getTlsContext()
    {
        return null;
    }
}
