// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.security;

/** A user name and password. */
public class MuleCredentials
{
    private final String username;
    private final char[] password;

    public MuleCredentials(String username, char[] password)
    {
        this.username = username;
        this.password = password.clone();
    }

    public String getUsername()
    {
        return username;
    }

    public char[] getPassword()
    {
        return password.clone();
    }
}
