/*
 * Test pointcut that matches events by their inbound http.method and http.request.path properties,
 * and names what it counts as the method and path joined by a space.
 */
package com.garletia.module.throttling;

import com.garletia.module.policies.pointcut.Pointcut;

import java.util.Set;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.construct.Flow;

/**
 * Test pointcut, as the policies module would hand one in: HTTP requests of one method to one path.
 */
public class MethodAndPathPointcut implements Pointcut
{
    private String method;
    private String path;

    public void setMethod(String method)
    {
        this.method = method;
    }

    public void setPath(String path)
    {
        this.path = path;
    }

    @Override
    public boolean matches(MuleEvent event)
    {
        // equals is called on the configured values, so both setters must run before matching; an
        // event that lacks either inbound property does not match.
        return method.equals(event.getMessage().getInboundProperty("http.method")) && path.equals(event.getMessage().getInboundProperty("http.request.path"));
    }

    @Override
    public String getActiveIdentifier(MuleEvent event)
    {
        // The identifier does not depend on the event; for example, method GET and path /orders
        // give "GET /orders".
        return getPassiveIdentifier();
    }

    @Override
    public Set<Flow> getFlows(MuleContext context)
    {
        return null;
    }

    @Override
    public String getPassiveIdentifier()
    {
        return method + " " + path;
    }

    @Override
    public Flow getFlowWithSource(MuleContext muleContext)
    {
        return null;
    }
}
