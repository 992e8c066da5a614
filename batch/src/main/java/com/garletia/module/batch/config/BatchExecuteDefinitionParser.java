package com.garletia.module.batch.config;

import org.mule.config.spring.parsers.generic.AutoIdUtils;
import org.mule.config.spring.parsers.generic.ChildDefinitionParser;
import org.w3c.dom.Element;

/**
 * Parser for the &lt;batch:execute&gt; element
 */
public class BatchExecuteDefinitionParser extends ChildDefinitionParser
{

    public BatchExecuteDefinitionParser()
    {
        super("messageProcessor", BatchExecuteFactoryBean.class);
    }

    @Override
    public String getBeanName(Element element)
    {
        // uniqueValue keeps the bean names distinct, so several execute elements naming the same
        // job each get their own bean.
        return AutoIdUtils.uniqueValue("batch.execute." + element.getAttribute("name"));
    }

    @Override
    protected void checkElementNameUnique(Element element)
    {
        //Skip the checks, element names are not required to be unique here
    }
}
