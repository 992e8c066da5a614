/*
 * Pairs a cached throttling algorithm with the SLA it was built from, so that the SLA builder can
 * compare SLAs, detect a change and dispose of the old algorithm.
 */
package com.garletia.module.client.sla;

import com.garletia.module.client.APIPlatformSla;
import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;

public class ThrottlingAlgorithmWrapper
{

    private ThrottlingAlgorithm algorithm;
    private APIPlatformSla sla;

    public ThrottlingAlgorithmWrapper(ThrottlingAlgorithm algorithm, APIPlatformSla sla){
        this.algorithm = algorithm;
        this.sla = sla;
    }

    public ThrottlingAlgorithm getAlgorithm() {
        return algorithm;
    }

    public APIPlatformSla getSla() {
        return sla;
    }
}
