package com.garletia.module.policies;

import com.garletia.module.policies.data.DataAware;
import com.garletia.module.policies.store.PoliciesDirectoryUtil;
import com.garletia.module.policies.store.PoliciesStore;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mule.MuleCoreExtension;
import org.mule.api.MuleContext;
import org.mule.api.registry.RegistrationException;
import org.mule.module.launcher.AbstractDeploymentListener;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * The policies core extension: keeps the policies store in the policies directory, and hands each
 * application's policy database ("&lt;app&gt;-policies.db" there) to the application's
 * {@link DataAware} parts once its configuration is built. The database is made for an application
 * that declares policy data (top-level parts such as SLA tiers); every part then gets it, those nested
 * in a policy (such as an SLA-based algorithm) included.
 */
public class PoliciesCoreExtension extends AbstractDeploymentListener implements MuleCoreExtension
{
    public static final String POLICIES_DB_EXTENSION = "-policies.db";
    public static final String DATA_AWARE_PARTS_KEY = "_policiesDataAwareParts";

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

    /** Registers the collector of the application's data-aware parts, nested ones included, before its configuration. */
    @Override
    public void onMuleContextCreated(String artifactName, MuleContext context)
    {
        try
        {
            context.getRegistry().registerObject(DATA_AWARE_PARTS_KEY, new DataAwareParts());
        }
        catch (RegistrationException e)
        {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void onMuleContextConfigured(String artifactName, MuleContext context)
    {
        DataAwareParts parts = context.getRegistry().lookupObject(DATA_AWARE_PARTS_KEY);
        if (!context.getRegistry().lookupObjects(DataAware.class).isEmpty())
        {
            DB db = DBMaker.newFileDB(new File(directory, artifactName + POLICIES_DB_EXTENSION)).closeOnJvmShutdown().make();
            databases.put(artifactName, db);
            for (DataAware part : parts.parts)
            {
                part.setDatabase(db);
            }
        }
    }

    /** Sees each bean the application's configuration creates and keeps the data-aware ones. */
    static class DataAwareParts implements BeanPostProcessor
    {
        final List<DataAware> parts = new CopyOnWriteArrayList<DataAware>();

        @Override
        public Object postProcessAfterInitialization(Object bean, String beanName)
        {
            if (bean instanceof DataAware)
            {
                parts.add((DataAware) bean);
            }
            return bean;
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
