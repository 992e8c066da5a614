// Stand-in for the host's test harness (see README.md): deploys an app config through the launcher,
// on free ports, and sends it HTTP requests.
package org.mule.tck;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.MuleException;
import org.mule.module.launcher.Launcher;

public class AppRunner implements AutoCloseable
{
    private final Launcher launcher;
    private final Map<String, Integer> ports = new HashMap<String, Integer>();
    private final MuleContext context;
    private final int port;

    /** Sets each port property to a free port and deploys the config; requests go to the first port. */
    public AppRunner(String config, String... portProperties) throws MuleException
    {
        this(new Launcher(), config, portProperties);
    }

    /** Deploys with the given launcher, on which a test may have added deployment listeners. */
    public AppRunner(Launcher launcher, String config, String... portProperties) throws MuleException
    {
        this.launcher = launcher;
        for (String property : portProperties)
        {
            ports.put(property, freePort());
            System.setProperty(property, String.valueOf(ports.get(property)));
        }
        this.port = portProperties.length > 0 ? ports.get(portProperties[0]) : -1;
        this.context = launcher.deploy(config);
    }

    public static int freePort()
    {
        try (ServerSocket socket = new ServerSocket(0))
        {
            return socket.getLocalPort();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }

    public MuleContext getContext()
    {
        return context;
    }

    public int port(String property)
    {
        return ports.get(property);
    }

    public Response get(String path, String... headers) throws IOException
    {
        return request("GET", path, null, headers);
    }

    /** Sends a request to http://127.0.0.1:port + path; headers come as name, value pairs. */
    public Response request(String method, String path, String body, String... headers) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestMethod(method);
        connection.setInstanceFollowRedirects(false);
        for (int i = 0; i + 1 < headers.length; i += 2)
        {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        if (body != null)
        {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream())
            {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int status = connection.getResponseCode();
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null)
        {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
            {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        return new Response(status, new String(bytes.toByteArray(), StandardCharsets.UTF_8), connection.getHeaderFields());
    }

    @Override
    public void close()
    {
        launcher.stop();
    }

    public static class Response
    {
        public final int status;
        public final String body;
        private final Map<String, List<String>> headers;

        Response(int status, String body, Map<String, List<String>> headers)
        {
            this.status = status;
            this.body = body;
            this.headers = headers;
        }

        public String header(String name)
        {
            for (Map.Entry<String, List<String>> header : headers.entrySet())
            {
                if (name.equalsIgnoreCase(header.getKey()))
                {
                    return header.getValue().get(0);
                }
            }
            return null;
        }

        @Override
        public String toString()
        {
            return status + " " + body;
        }
    }
}
