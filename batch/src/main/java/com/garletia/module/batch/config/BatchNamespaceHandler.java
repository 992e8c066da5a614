/*
 * Maps each element name in the batch namespace to the parser that turns it into a bean
 * definition. Most children use ChildDefinitionParser, whose first argument names the property on
 * the enclosing bean that receives the built object, so XML nesting becomes property wiring; for
 * example <batch:input> sets the enclosing bean's inputBlock.
 */
package com.garletia.module.batch.config;

import com.garletia.module.batch.BatchInputBlock;
import com.garletia.module.batch.BatchMessageBlock;
import com.garletia.module.batch.BatchRecordProcessors;
import com.garletia.module.batch.BatchStepCommit;
import com.garletia.module.batch.processor.AddRecordVariableTransformer;
import com.garletia.module.batch.processor.RemoveRecordVariableTransformer;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.mule.config.spring.parsers.generic.ChildDefinitionParser;
import org.mule.config.spring.parsers.specific.ThreadingProfileDefinitionParser;

/**
 * Registers bean definition parsers for this module's namespace
 */
@SuppressWarnings("unchecked")
public class BatchNamespaceHandler extends AbstractMuleNamespaceHandler
{

    @Override
    public void init()
    {
        registerMuleBeanDefinitionParser("job", new BatchJobDefinitionParser());
        // <batch:history> builds a policy set as the parent's historyExpirationPolicy, and a
        // nested <batch:expiration> builds criteria set as that policy factory's criteria.
        registerMuleBeanDefinitionParser("history", new HistoryExpirationPolicyDefinitionParser());
        registerMuleBeanDefinitionParser("expiration", new HistoryExpirationCriteriaDefinitionParser());
        registerMuleBeanDefinitionParser("process-records", new ChildDefinitionParser("recordProcessors", BatchRecordProcessors.class));
        registerMuleBeanDefinitionParser("step", new BatchStepDefinitionParser());
        registerMuleBeanDefinitionParser("commit", new ChildDefinitionParser("batchStepCommit", BatchStepCommit.class));
        registerMuleBeanDefinitionParser("on-complete", new ChildDefinitionParser("onCompleteBlock", BatchMessageBlock.class));
        registerMuleBeanDefinitionParser("input", new ChildDefinitionParser("inputBlock", BatchInputBlock.class));
        // The built profile is injected as the parent's threadingProfile property.
        registerMuleBeanDefinitionParser("threading-profile", new ThreadingProfileDefinitionParser("threadingProfile", "_defaultMessageReceiverThreadingProfile"));

        // Registered through the plain registration method, unlike the other elements.
        registerBeanDefinitionParser("execute", new BatchExecuteDefinitionParser());
        // Both record-variable elements, like execute, are added as a messageProcessor to the bean
        // that encloses them.
        registerMuleBeanDefinitionParser("set-record-variable", new ChildDefinitionParser("messageProcessor", AddRecordVariableTransformer.class));
        registerMuleBeanDefinitionParser("remove-record-variable", new ChildDefinitionParser("messageProcessor", RemoveRecordVariableTransformer.class));
    }

}
