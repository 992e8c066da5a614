// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.api;

import java.util.Map;

import javax.xml.namespace.QName;

public interface AnnotatedObject
{
    Object getAnnotation(QName name);

    Map<QName, Object> getAnnotations();

    void setAnnotations(Map<QName, Object> annotations);
}
