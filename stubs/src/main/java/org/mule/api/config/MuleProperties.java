// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api.config;

public interface MuleProperties
{
    String MULE_CORRELATION_ID_PROPERTY = "MULE_CORRELATION_ID";
    String MULE_CORRELATION_GROUP_SIZE_PROPERTY = "MULE_CORRELATION_GROUP_SIZE";
    String MULE_CORRELATION_SEQUENCE_PROPERTY = "MULE_CORRELATION_SEQUENCE";
    String MULE_SESSION_PROPERTY = "MULE_SESSION";
}
