package com.garletia.module.policies;

/**
 * The class loader policy definitions are parsed with.
 */
public class PolicyDefinitionClassLoaderHolder
{
    private final ClassLoader classLoader;

    public PolicyDefinitionClassLoaderHolder(ClassLoader classLoader)
    {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }
}
