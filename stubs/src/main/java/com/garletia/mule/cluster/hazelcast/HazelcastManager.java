// Stand-in for the cluster module of the host runtime (see README.md): only what the modules call.
package com.garletia.mule.cluster.hazelcast;

import com.garletia.mule.cluster.boot.notification.PrimaryClusterNodeListener;
import com.hazelcast.core.HazelcastInstance;

/** The cluster's Hazelcast member (no implementation: the stand-in server is standalone). */
public interface HazelcastManager
{
    boolean isPrimaryPollingInstance();

    void registerPrimaryNodeListener(PrimaryClusterNodeListener listener);

    String getClusterId();

    HazelcastInstance getHazelcastInstance();

    boolean isClientModeEnabled();
}
