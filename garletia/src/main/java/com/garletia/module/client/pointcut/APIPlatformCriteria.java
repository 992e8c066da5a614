/*
 * Selects Mule events and flows that belong to one API, given by the configured name and version.
 * Each lookup scans the AutoDiscoveryMetadata objects in the Mule registry and ties an entry to a
 * flow by comparing its flow id with the flow name. Both setters need to be called before
 * matching.
 */
package com.garletia.module.client.pointcut;

import com.garletia.module.client.autodiscovery.AutoDiscoveryMetadata;
import com.garletia.module.autodiscovery.AutoDiscoverySourceMetadata;
import com.garletia.module.client.utils.MessageSourceUtils;
import com.garletia.module.policies.pointcut.Criteria;

import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.construct.Flow;

/***
 * Criteria used for matching those events that are originated from an specific API identified by its "apiName" + "apiVersion"
 *
 */
public class APIPlatformCriteria implements Criteria {

    /**
     * Both are compared with equals against registry metadata; if either is left null, no entry
     * ever matches, since equals(null) returns false.
     */
    private String apiName, apiVersion;

    @Override
    public boolean matches(MuleEvent event) {
        String flowName = event.getFlowConstruct().getName();
        Collection<AutoDiscoveryMetadata> apis = event.getMuleContext().getRegistry().lookupObjects(AutoDiscoveryMetadata.class);
        for (AutoDiscoveryMetadata metadata : apis) {
            // Every registry entry is cast to the source subtype to reach its flow id, so an entry
            // of any other subtype throws ClassCastException here.
            AutoDiscoverySourceMetadata api = (AutoDiscoverySourceMetadata) metadata;
            if (api.getFlowId().equals(flowName)) {
                // Compare apiName and apiVersion
                if (metadata.getName().equals(apiName) && metadata.getVersion().equals(apiVersion)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Unlike matches, the first API bound to the flow names the event whatever its name and
     * version, giving for example "orders/v1"; with no API bound the flow URI is used, and null
     * when that is absent too.
     */
    @Override
    public String getActiveIdentifier(MuleEvent event) {
        String flowName = event.getFlowConstruct().getName();
        Collection<AutoDiscoveryMetadata> apis = event.getMuleContext().getRegistry().lookupObjects(AutoDiscoveryMetadata.class);
        for (AutoDiscoveryMetadata metadata : apis) {
            AutoDiscoverySourceMetadata api = (AutoDiscoverySourceMetadata) metadata;
            if (api.getFlowId().equals(flowName)) {
                return metadata.getName() + "/" + metadata.getVersion();
            }
        }
        // No API found, fall back to the URI of the flow
        URI flowUri = MessageSourceUtils.getUriFromFlow(event.getFlowConstruct());
        return flowUri != null ? flowUri.toString() : null;
    }

    @Override
    public Set<Flow> getFlows(MuleContext muleContext) {
        // A HashSet keeps each flow once when several matching entries point at the same flow.
        Set<Flow> flows = new HashSet<>();
        Collection<AutoDiscoveryMetadata> apis = muleContext.getRegistry().lookupObjects(AutoDiscoveryMetadata.class);
        for (AutoDiscoveryMetadata metadata : apis) {
            AutoDiscoverySourceMetadata api = (AutoDiscoverySourceMetadata) metadata;
            // Only add flows that match the apiName and apiVersion
            if (metadata.getName().equals(apiName) && metadata.getVersion().equals(apiVersion)) {
                flows.add(api.getFlow());
            }
        }
        return flows;
    }

    /**
     * Built from the configured fields alone, with no event: apiName "orders" and apiVersion "v1"
     * give "orders/v1", while unset fields give "null/null".
     */
    @Override
    public String getPassiveIdentifier() {
        return apiName + "/" + apiVersion;
    }

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }
}
