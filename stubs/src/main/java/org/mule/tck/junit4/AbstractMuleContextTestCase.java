// Stand-in for the host runtime (see README.md): only what the modules call.
package org.mule.tck.junit4;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.mule.DefaultMuleContext;
import org.mule.api.MuleContext;
import org.mule.config.DefaultMuleConfiguration;

/** A unit test with a fresh context (initialised, and started if asked) around each test. */
public abstract class AbstractMuleContextTestCase extends AbstractMuleTestCase
{
    protected static MuleContext muleContext;

    @Before
    public final void setUpMuleContext() throws Exception
    {
        String id = getClass().getSimpleName();
        muleContext = new DefaultMuleContext(new DefaultMuleConfiguration(id, new File(System.getProperty("java.io.tmpdir"), "garletia-tests/" + id).getPath()));
        muleContext.initialise();
        if (isStartContext())
        {
            muleContext.start();
        }
        doSetUp();
    }

    @After
    public final void disposeMuleContext() throws Exception
    {
        try
        {
            doTearDown();
        }
        finally
        {
            muleContext.dispose();
            muleContext = null;
        }
    }

    protected boolean isStartContext()
    {
        return false;
    }

    protected void doSetUp() throws Exception
    {
    }

    protected void doTearDown() throws Exception
    {
    }
}
