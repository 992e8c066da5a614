// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.transport.tcp;

public class TcpPropertyHelper
{
    /** With this system property true, a server on localhost listens on every local interface. */
    public static final String BIND_LOCALHOST_TO_ALL_LOCAL_INTERFACES = "garletia.tcp.bindlocalhosttoalllocalinterfaces";

    public static boolean isBindingLocalhostToAllLocalInterfaces()
    {
        return Boolean.getBoolean(BIND_LOCALHOST_TO_ALL_LOCAL_INTERFACES);
    }
}
