// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.config.spring.parsers.assembly;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.config.RuntimeBeanReference;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedList;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * Puts a bean being parsed together and sets it on its parent (the target) through a named
 * setter; a setter that takes a collection, or only the plural form, collects several children.
 */
public class BeanAssembler
{
    private final BeanDefinitionBuilder bean;

    public BeanAssembler(BeanDefinitionBuilder bean)
    {
        this.bean = bean;
    }

    public BeanDefinitionBuilder getBean()
    {
        return bean;
    }

    public void extendBean(String property, Object value, boolean isReference)
    {
        if (value != null)
        {
            bean.addPropertyValue(property, isReference ? new RuntimeBeanReference(value.toString()) : value);
        }
    }

    /**
     * In this stub, insert, attachByType and contains are static helpers on a concrete class. In
     * Mule, BeanAssembler is an interface, and its instances place the bean being parsed on its
     * target.
     */
    public static void insert(BeanDefinition target, String property, BeanDefinition child)
    {
        Class<?> targetClass = beanClass(target);
        Method single = setter(targetClass, property);
        Method plural = setter(targetClass, property + "s");
        if (single != null && !isCollection(single))
        {
            target.getPropertyValues().add(property, child);
            return;
        }
        String name = single != null ? property : plural != null ? property + "s" : property;
        if (single == null && plural == null)
        {
            target.getPropertyValues().add(property, child);
            return;
        }
        MutablePropertyValues values = target.getPropertyValues();
        Object existing = values.get(name);
        @SuppressWarnings("unchecked")
        List<Object> list = existing instanceof ManagedList ? (List<Object>) existing : new ManagedList<Object>();
        list.add(child);
        values.add(name, list);
    }

    /** Sets a child that its own parser did not place on the parent through the parent's one setter that takes its type. */
    public static void attachByType(BeanDefinition target, BeanDefinition child)
    {
        Class<?> targetClass = beanClass(target);
        Class<?> childClass = beanClass(child);
        if (targetClass == null || childClass == null)
        {
            return;
        }
        for (Class<?> c = targetClass; c != null && c != Object.class; c = c.getSuperclass())
        {
            for (Method method : c.getDeclaredMethods())
            {
                if (method.getName().startsWith("set") && method.getParameterTypes().length == 1
                    && method.getParameterTypes()[0] != Object.class && method.getParameterTypes()[0].isAssignableFrom(childClass))
                {
                    target.getPropertyValues().add(StringUtils.uncapitalize(method.getName().substring(3)), child);
                    return;
                }
            }
        }
    }

    /** Whether the child already stands among the parent's property values. */
    public static boolean contains(BeanDefinition target, BeanDefinition child)
    {
        for (PropertyValue value : target.getPropertyValues().getPropertyValues())
        {
            Object v = value.getValue();
            if (same(v, child) || (v instanceof Collection && ((Collection<?>) v).stream().anyMatch(e -> same(e, child))))
            {
                return true;
            }
        }
        return false;
    }

    private static boolean same(Object value, BeanDefinition child)
    {
        return value == child || (value instanceof BeanDefinitionHolder && ((BeanDefinitionHolder) value).getBeanDefinition() == child);
    }

    private static boolean isCollection(Method setter)
    {
        Class<?> type = setter.getParameterTypes()[0];
        return Collection.class.isAssignableFrom(type) || type.isArray();
    }

    private static Method setter(Class<?> type, String property)
    {
        if (type == null)
        {
            return null;
        }
        String name = "set" + StringUtils.capitalize(property);
        for (Method method : type.getMethods())
        {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1)
            {
                return method;
            }
        }
        return null;
    }

    public static Class<?> beanClass(BeanDefinition definition)
    {
        try
        {
            return definition.getBeanClassName() == null ? null : ClassUtils.forName(definition.getBeanClassName(), Thread.currentThread().getContextClassLoader());
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            return null;
        }
    }
}
