/*
 * Checks that KryoObjectFactory, given a mocked MuleContext, builds an ExternalizableKryo that
 * uses the context's execution class loader, and that the factory asks the context for that
 * loader.
 */
package com.garletia.module.batch.serialization.kryo;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.esotericsoftware.kryo.Kryo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mock;
import org.mockito.runners.MockitoJUnitRunner;
import org.mule.api.MuleContext;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
@RunWith(MockitoJUnitRunner.class)
public class KryoObjectFactoryTestCase extends AbstractMuleTestCase
{

    @Mock
    private MuleContext muleContext;

    private KryoObjectFactory factory;

    @Before
    public void setUp() throws Exception
    {
        // The stub returns this test class's own loader, so the assertion below can compare the
        // two loaders by identity.
        when(this.muleContext.getExecutionClassLoader()).thenReturn(this.getClass().getClassLoader());
        this.factory = new KryoObjectFactory();
    }


    @Test
    public void returnsExternalizableKryo() throws Exception
    {
        Kryo kryo = (Kryo) this.factory.getInstance(this.muleContext);
        assertTrue(kryo instanceof ExternalizableKryo);
        assertSame(this.getClass().getClassLoader(), kryo.getClassLoader());
        verify(this.muleContext).getExecutionClassLoader();
    }

}
