/*
 * Deploys examples/kryo.xml once for the whole class and looks up its serializers by bean name
 * from the application registry. The tests check an HTTP flow round trip, object graphs with
 * shared references and context post-initialisation, compressed sizes and the GZip header, and the
 * error raised when uncompressed bytes are read as GZip. The names passed to serializer() must
 * match the bean names in that configuration.
 */
package com.garletia.module.serialization.kryo.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.api.MuleContext;
import org.mule.api.MuleRuntimeException;
import org.mule.api.serialization.ObjectSerializer;
import org.mule.tck.AppRunner;
import org.mule.util.store.DeserializationPostInitialisable;

/**
 * The serializers that examples/kryo.xml declares, one per compression mode.
 */
public class KryoSerializerTestCase
{
    /**
     * One serializer per compression mode, and the graph test runs over all three.
     */
    private static final String[] NAMES = {"plainSerializer", "deflateSerializer", "gzipSerializer"};
    private static AppRunner app;

    @BeforeClass
    public static void deploy() throws Exception
    {
        app = new AppRunner("../examples/kryo.xml", "kryo.port");
    }

    @AfterClass
    public static void undeploy()
    {
        app.close();
    }

    private static ObjectSerializer serializer(String name)
    {
        return app.getContext().getRegistry().get(name);
    }

    @Test
    public void flowRoundTripsTheBodyThroughTheNamedSerializer() throws Exception
    {
        // A string of 20 NUL characters, each replaced by the 11-character phrase "hello kryo ",
        // which gives 220 characters of highly repetitive text.
        String text = new String(new char[20]).replace("\0", "hello kryo ");
        String plain = app.request("POST", "/kryo?serializer=plainSerializer", text).body;
        String gzip = app.request("POST", "/kryo?serializer=gzipSerializer", text).body;
        // The flow echoes the body followed by " (" and a byte count, so only this prefix is
        // compared.
        assertTrue(plain, plain.startsWith(text + " ("));
        assertTrue(gzip, gzip.startsWith(text + " ("));
        // The repeated phrase must take fewer bytes through GZip than through the uncompressed
        // serializer.
        assertTrue(plain + " / " + gzip, length(gzip) < length(plain));
    }

    private static int length(String response)
    {
        // Reads the digits between the last '(' and the first " bytes", so a response ending in
        // "(57 bytes)" gives 57.
        return Integer.parseInt(response.substring(response.lastIndexOf('(') + 1, response.indexOf(" bytes")));
    }

    @Test
    public void everyModeRoundTripsAGraphOfNonSerializableObjects()
    {
        for (String name : NAMES)
        {
            Node shared = new Node("shared", null);
            // The root lists the same shared node twice, so the serializer must write a
            // back-reference rather than two separate copies.
            Node root = new Node("root", new ArrayList<Node>(Arrays.asList(shared, shared, new Node("leaf", null))));
            Node copy = serializer(name).deserialize(serializer(name).serialize(root));
            assertNotSame(root, copy);
            assertEquals(name, root.toString(), copy.toString());
            // The two shared entries must be one and the same object after the round trip, not
            // just equal in content.
            assertSame(name, copy.children.get(0), copy.children.get(1));
            // The context field is set only by initAfterDeserialisation, so this proves the hook
            // ran on the copy with the deployed application's context.
            assertSame(name, app.getContext(), copy.context);
        }
    }

    @Test
    public void compressingModesShrinkRepetitiveDataAndGzipWritesItsHeader()
    {
        List<String> data = new ArrayList<String>();
        // 500 lines cycling through three variants (i % 3 gives 0, 1, 2), which makes the data
        // highly repetitive.
        for (int i = 0; i < 500; i++)
        {
            data.add("the same line again " + (i % 3));
        }
        int plain = serializer("plainSerializer").serialize(data).length;
        byte[] deflate = serializer("deflateSerializer").serialize(data);
        byte[] gzip = serializer("gzipSerializer").serialize(data);
        assertTrue(deflate.length + " < " + plain, deflate.length < plain);
        assertTrue(gzip.length + " < " + plain, gzip.length < plain);
        // 0x1f 0x8b are the two magic bytes that begin every GZip stream.
        assertArrayEquals(new byte[] {(byte) 0x1f, (byte) 0x8b}, Arrays.copyOf(gzip, 2));
    }

    @Test
    public void bytesWrittenWithoutCompressionFailWhenReadAsGzip()
    {
        byte[] plain = serializer("plainSerializer").serialize(new HashMap<String, Object>());
        try
        {
            // The plain bytes carry no GZip header, so opening the GZip input stream fails.
            serializer("gzipSerializer").deserialize(plain);
            fail("read uncompressed bytes as GZip");
        }
        catch (MuleRuntimeException e)
        {
            // The exact class is compared, so a subclass of MuleRuntimeException would fail this
            // check.
            assertEquals(MuleRuntimeException.class, e.getClass());
            assertEquals("Could not create GZip input compression delegate", e.getMessage());
        }
    }

    /** Not Serializable, no no-arg constructor, and post-initialised with the context. */
    static class Node implements DeserializationPostInitialisable
    {
        private final String name;
        private final List<Node> children;
        private final Map<String, Object> attributes = new HashMap<String, Object>();
        /**
         * The constructor does not set this field; it stays null until initAfterDeserialisation
         * runs.
         */
        private transient MuleContext context;

        Node(String name, List<Node> children)
        {
            this.name = name;
            this.children = children;
            // Each node stores the length of its name, so toString also compares map contents; for
            // example, "root" stores 4.
            attributes.put("length", name.length());
        }

        /**
         * The graph test checks that this hook was called on the root copy with the application's
         * context.
         */
        protected void initAfterDeserialisation(MuleContext muleContext)
        {
            this.context = muleContext;
        }

        @Override
        public String toString()
        {
            // Renders the name, the attribute map and the children recursively, so "leaf" gives
            // leaf{length=4}, and equal strings mean the graphs have equal content.
            return name + attributes + (children == null ? "" : children.toString());
        }
    }
}
