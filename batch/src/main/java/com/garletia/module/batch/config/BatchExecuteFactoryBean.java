/*
 * Builds a new BatchExecuteMessageProcessor on each request and copies in the name, the Mule
 * context and the annotations gathered on this factory. Spring fills the name and context through
 * the setters before getObject runs.
 */
package com.garletia.module.batch.config;

import com.garletia.module.batch.processor.BatchExecuteMessageProcessor;

import org.mule.AbstractAnnotatedObject;
import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.processor.MessageProcessor;
import org.springframework.beans.factory.FactoryBean;

/**
 * Factory bean to build instances of {@link BatchExecuteMessageProcessor}
 */
public class BatchExecuteFactoryBean extends AbstractAnnotatedObject implements FactoryBean<MessageProcessor>, MuleContextAware
{

    private String name;
    private MuleContext muleContext;


    @Override
    public MessageProcessor getObject() throws Exception
    {
        // Because isSingleton returns false, Spring calls this for each lookup, so every reference
        // gets its own processor.
        BatchExecuteMessageProcessor mp = new BatchExecuteMessageProcessor();
        mp.setName(name);
        mp.setMuleContext(muleContext);
        mp.setAnnotations(getAnnotations());
        return mp;
    }

    @Override
    public Class<?> getObjectType()
    {
        // The bean is typed by the interface, not the concrete processor class.
        return MessageProcessor.class;
    }

    @Override
    public boolean isSingleton()
    {
        return false;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }
}
