// Stand-in for the cluster module of the host runtime (see README.md): only what the modules call.
package com.garletia.mule.cluster.boot;

import com.garletia.mule.cluster.hazelcast.HazelcastManager;

import org.mule.MuleCoreExtension;

/** The cluster core extension of a standalone server: there is no cluster, so no Hazelcast manager. */
public class ClusterCoreExtension implements MuleCoreExtension
{
    /** Null: the server runs standalone. */
    public HazelcastManager getHazelcastManager()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return "Cluster (standalone)";
    }

    @Override
    public void initialise()
    {
    }

    @Override
    public void start()
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public void dispose()
    {
    }
}
