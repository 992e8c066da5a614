// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.util;

public class SystemUtils extends org.apache.commons.lang.SystemUtils
{
}
