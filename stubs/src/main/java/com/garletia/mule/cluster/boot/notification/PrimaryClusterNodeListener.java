// Stand-in for the cluster module of the host runtime (see README.md): only what the modules call.
package com.garletia.mule.cluster.boot.notification;

/** Told when this node becomes the cluster's primary node. */
public interface PrimaryClusterNodeListener
{
    void onNotification();
}
