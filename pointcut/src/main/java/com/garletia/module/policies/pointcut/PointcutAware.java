package com.garletia.module.policies.pointcut;

import java.util.Collection;

/**
 * Mixin for accepting one or more instances of the {@link Pointcut} Interface.
 *
 */
public interface PointcutAware
{

    /**
     *
     * @param pointcuts The pointcut instances for the processor to propagate
     */
    void setPointcuts(Collection<Pointcut> pointcuts);

}
