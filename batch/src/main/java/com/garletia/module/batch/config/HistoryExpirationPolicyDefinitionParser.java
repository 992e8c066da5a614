package com.garletia.module.batch.config;

import org.mule.config.spring.parsers.generic.ChildDefinitionParser;

/**
 * Defines a parser for the &lt;batch:history&gt; element
 */
final class HistoryExpirationPolicyDefinitionParser extends ChildDefinitionParser
{

    /**
     * Creates a new instance.
     */
    HistoryExpirationPolicyDefinitionParser()
    {
        // The built policy is set on the parent job through its historyExpirationPolicy property.
        super("historyExpirationPolicy", HistoryExpirationPolicyFactoryBean.class);
    }
}
