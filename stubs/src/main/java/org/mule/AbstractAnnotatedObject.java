// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.mule.api.AnnotatedObject;

/** Keeps the annotations the configuration gives an object. */
public abstract class AbstractAnnotatedObject implements AnnotatedObject
{
    private final Map<QName, Object> annotations = new HashMap<QName, Object>();

    @Override
    public final Object getAnnotation(QName name)
    {
        synchronized (annotations)
        {
            return annotations.get(name);
        }
    }

    @Override
    public final Map<QName, Object> getAnnotations()
    {
        synchronized (annotations)
        {
            return Collections.unmodifiableMap(new HashMap<QName, Object>(annotations));
        }
    }

    @Override
    public void setAnnotations(Map<QName, Object> newAnnotations)
    {
        synchronized (annotations)
        {
            annotations.clear();
            annotations.putAll(newAnnotations);
        }
    }
}
