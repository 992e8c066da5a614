/*
 * Shared base of the platform pollers. It holds the deployment service and REST client and
 * provides the two lookups subclasses use to walk applications and their gateway message sources.
 */
package com.garletia.module.client;

import com.garletia.module.client.backoff.scheduler.AbstractBackoffRunnable;
import com.garletia.module.endpoint.GatewayMessageSource;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.mule.api.MuleContext;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.application.Application;

public abstract class APIPlatformRunnable extends AbstractBackoffRunnable {
    private final DeploymentService deploymentService;
    protected final APIPlatformRestClient restClient;
    protected ClassLoader coreExtensionClassLoader;

    public APIPlatformRunnable(DeploymentService deploymentService, APIPlatformRestClient restClient) {
        this.deploymentService = deploymentService;
        this.restClient = restClient;
        // The logging class loader is the one that loaded the deployment service's implementation
        // class.
        this.coreExtensionClassLoader = deploymentService.getClass().getClassLoader();
    }

    /**
     * Copies the contexts of the current applications while holding the deployment service lock,
     * leaving out applications without a context. Callers iterate this copy without holding the
     * lock.
     */
    protected List<MuleContext> getMuleContexts() {
        deploymentService.getLock().lock();
        try {
            List<MuleContext> muleContexts = new ArrayList<>();
            for (Application app : deploymentService.getApplications()) {
                if (app.getMuleContext() != null) {
                    muleContexts.add(app.getMuleContext());
                }
            }
            return muleContexts;
        } finally {
            deploymentService.getLock().unlock();
        }
    }

    protected Collection<GatewayMessageSource> getMessageSources(MuleContext muleContext) {
        return muleContext.getRegistry().lookupObjects(GatewayMessageSource.class);
    }
}
