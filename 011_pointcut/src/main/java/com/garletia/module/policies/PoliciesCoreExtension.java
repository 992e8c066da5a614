package com.garletia.module.policies;

import com.garletia.module.policies.data.DataAware;
import com.garletia.module.policies.store.PoliciesDirectoryUtil;
import com.garletia.module.policies.store.PoliciesStore;

import java.io.File;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mule.MuleCoreExtension;
import org.mule.api.MuleContext;
import org.mule.module.launcher.AbstractDeploymentListener;

/**
 * The policies core extension: keeps the policies store in the policies directory, and hands each
 * application's policy database ("&lt;app&gt;-policies.db" there) to the application's
 * {@link DataAware} parts once its configuration is built.
 */
public class PoliciesCoreExtension extends AbstractDeploymentListener implements MuleCoreExtension
{
    public static final String POLICIES_DB_EXTENSION = "-policies.db";

    private final List<ApiDeploymentListener> apiDeploymentListeners = new CopyOnWriteArrayList<ApiDeploymentListener>();
    private final Map<String, DB> databases = new ConcurrentHashMap<String, DB>();
    private PolicyDefinitionClassLoaderHolder policyDefinitionClassLoaderHolder;
    private PoliciesStore policiesStore;
    private File directory;

    @Override
    public String getName()
    {
        return "Policies";
    }

    @Override
    public void initialise()
    {
        directory = new PoliciesDirectoryUtil().getDirectory();
        policiesStore = new PoliciesStore(directory);
        policyDefinitionClassLoaderHolder = new PolicyDefinitionClassLoaderHolder(PoliciesCoreExtension.class.getClassLoader());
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
        for (String app : databases.keySet())
        {
            onUndeploymentSuccess(app);
        }
    }

    public PoliciesStore getPoliciesStore()
    {
        return policiesStore;
    }

    public PolicyDefinitionClassLoaderHolder getPolicyDefinitionClassLoaderHolder()
    {
        return policyDefinitionClassLoaderHolder;
    }

    public void addApiDeploymentListener(ApiDeploymentListener listener)
    {
        apiDeploymentListeners.add(listener);
    }

    @Override
    public void onMuleContextConfigured(String artifactName, MuleContext context)
    {
        Collection<DataAware> parts = context.getRegistry().lookupObjects(DataAware.class);
        if (!parts.isEmpty())
        {
            DB db = DBMaker.newFileDB(new File(directory, artifactName + POLICIES_DB_EXTENSION)).closeOnJvmShutdown().make();
            databases.put(artifactName, db);
            for (DataAware part : parts)
            {
                part.setDatabase(db);
            }
        }
    }

    @Override
    public void onUndeploymentSuccess(String artifactName)
    {
        DB db = databases.remove(artifactName);
        if (db != null && !db.isClosed())
        {
            db.close();
        }
    }
}
