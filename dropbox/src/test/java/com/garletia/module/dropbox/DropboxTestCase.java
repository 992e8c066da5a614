/*
 * Deploys the example Dropbox app once for the whole class and drives its flows over HTTP against
 * a locally started API service that knows one consumer key and secret. The service and the app
 * are static and shared, so each test calls authorize first and uses its own folders (/d2, /e,
 * /sig n). The call helper turns name, value pairs into a query string. Only the upload flow also
 * sends a body.
 */
package com.garletia.module.dropbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.tck.AppRunner;
import org.mule.tck.AppRunner.Response;

import replacement.dropbox.DropboxApiService;

/**
 * The example app's flows over HTTP, against the Dropbox API replacement.
 */
public class DropboxTestCase
{
    /**
     * Started in deploy before the app, so its base URL can be handed to the app through a system
     * property; stopped last in undeploy.
     */
    private static DropboxApiService dropbox;
    private static AppRunner app;

    @BeforeClass
    public static void deploy() throws Exception
    {
        // Port 0 is passed to start, and getBaseUrl then gives the address to use, so the test
        // never relies on a fixed port.
        dropbox = DropboxApiService.start(0);
        dropbox.addConsumer("test-key", "test-secret");
        // These properties are set before the AppRunner is created, so the app is deployed with
        // this service URL and with the key and secret just registered.
        System.setProperty("dropbox.api.url", dropbox.getBaseUrl());
        System.setProperty("dropbox.consumer.key", "test-key");
        System.setProperty("dropbox.consumer.secret", "test-secret");
        app = new AppRunner("../examples/dropbox.xml", "dropbox.port");
    }

    @AfterClass
    public static void undeploy()
    {
        // The app is closed before the service is stopped, so the app's shutdown does not run
        // against a service that is already gone.
        app.close();
        dropbox.stop();
    }

    /** authorize answers a redirect to the service, which sends the user to the callback, which fetches the access token. */
    private static void authorize() throws Exception
    {
        Response redirect = app.get("/dropbox/authorize");
        assertEquals(302, redirect.status);
        // Redirects are followed by hand. With setInstanceFollowRedirects(false) the service's 302
        // stays visible, so its Location, the app's callback, can be checked and then requested.
        HttpURLConnection page = (HttpURLConnection) new URL(redirect.header("Location")).openConnection();
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        String callback = page.getHeaderField("Location");
        // The callback must come back to the app on its own port.
        assertTrue(callback, callback.startsWith("http://127.0.0.1:" + app.port("dropbox.port") + "/dropbox/callback?"));
        assertEquals(200, app.get(callback.substring(callback.indexOf("/dropbox/"))).status);
    }

    /** A GET of the flow's path, or a POST of the body when the flow is "upload", with the name, value pairs as query. */
    private static Response call(String flow, String... params) throws Exception
    {
        // For upload, params[0] is the body and the pairs start at index 1. Every other flow
        // starts its pairs at 0.
        int first = flow.equals("upload") ? 1 : 0;
        StringBuilder query = new StringBuilder();
        // The bound i + 1 < length drops a trailing name that has no value. For example,
        // call("upload", "hi", "path", "/d2", "name", "a.txt") gives first = 1, the query
        // "?path=%2Fd2&name=a.txt" and the body "hi".
        for (int i = first; i + 1 < params.length; i += 2)
        {
            // Only values pass through URLEncoder, which turns "/" into %2F and a space into "+".
            // Names are appended as given.
            query.append(i == first ? "?" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        // GET requests carry a null body.
        return app.request(first == 1 ? "POST" : "GET", "/dropbox/" + flow + query, first == 1 ? params[0] : null);
    }

    @Test
    public void authorizeLetsOperationsRunUntilUnauthorize() throws Exception
    {
        authorize();
        assertEquals(200, call("list", "path", "/").status);
        assertEquals("unauthorized", call("unauthorize").body);
        // After unauthorize the list flow answers 500 with a message naming the operation, rather
        // than any listing.
        Response refused = call("list", "path", "/");
        assertEquals(500, refused.status);
        assertEquals("Failed to invoke list.", refused.body);
    }

    @Test
    public void eachOperationWorksOnTheService() throws Exception
    {
        authorize();
        Response uploaded = call("upload", "hello dropbox", "path", "/d2", "name", "a.txt");
        assertEquals(uploaded.body, 200, uploaded.status);
        assertTrue(uploaded.body, uploaded.body.contains("\"path\":\"/d2/a.txt\""));
        assertTrue(call("list", "path", "/d2").body.contains("\"path\":\"/d2/a.txt\""));
        assertEquals("hello dropbox", call("download", "path", "/d2/a.txt").body);

        // The steps build on one another. The copy keeps a.txt until the move takes it, so the
        // listing must show c.txt and sub but no a.txt.
        assertTrue(call("create-folder", "path", "/d2/sub").body.contains("\"is_dir\":true"));
        assertTrue(call("copy", "from", "/d2/a.txt", "to", "/d2/sub/b.txt").body.contains("\"path\":\"/d2/sub/b.txt\""));
        assertTrue(call("move", "from", "/d2/a.txt", "to", "/d2/c.txt").body.contains("\"path\":\"/d2/c.txt\""));
        String listing = call("list", "path", "/d2").body;
        assertTrue(listing, listing.contains("/d2/c.txt") && listing.contains("/d2/sub") && !listing.contains("/d2/a.txt"));

        String shortLink = call("get-link", "path", "/d2/c.txt", "short", "true").body;
        String longLink = call("get-link", "path", "/d2/c.txt", "short", "false").body;
        // A short link is recognised by "/l/" and an expiry. A long one is recognised by "/s/" and
        // a path ending in the file name.
        assertTrue(shortLink, shortLink.contains("/l/") && shortLink.contains("\"expires\""));
        assertTrue(longLink, longLink.contains("/s/") && longLink.contains("/c.txt\""));

        // A download with delete=true still returns the content, but the file is gone afterwards:
        // the next download fails with 500 and sub lists empty.
        assertEquals("hello dropbox", call("download", "path", "/d2/sub/b.txt", "delete", "true").body);
        assertEquals(500, call("download", "path", "/d2/sub/b.txt").status);
        assertTrue(call("delete", "path", "/d2/c.txt").body.contains("\"is_deleted\":true"));
        assertTrue(call("list", "path", "/d2/sub").body.contains("\"contents\":[]"));
    }

    @Test
    public void failuresNameTheOperation() throws Exception
    {
        authorize();
        Response missing = call("download", "path", "/nowhere/x.txt");
        assertEquals(500, missing.status);
        // The message uses the API operation's name, downloadFile, not the flow's name, download.
        // The list and move failures use names that match their flows.
        assertEquals("Failed to invoke downloadFile.", missing.body);

        assertEquals("Failed to invoke move.", call("move", "from", "/e/none.txt", "to", "/e/y.txt").body);
    }

    /** overwrite goes to the API, which decides: without it the file is replaced, with false the upload takes a free name. */
    @Test
    public void uploadPassesOverwriteToTheService() throws Exception
    {
        authorize();
        assertEquals(200, call("upload", "first", "path", "/e", "name", "x.txt").status);
        assertEquals(200, call("upload", "second", "path", "/e", "name", "x.txt").status);
        // With no overwrite parameter, the second upload replaced the first.
        assertEquals("second", call("download", "path", "/e/x.txt").body);
        Response renamed = call("upload", "third", "path", "/e", "name", "x.txt", "overwrite", "false");
        // With overwrite=false the service keeps x.txt as it was and stores the upload as "x
        // (1).txt".
        assertTrue(renamed.body, renamed.body.contains("\"path\":\"/e/x (1).txt\""));
        assertEquals("second", call("download", "path", "/e/x.txt").body);
        assertEquals(200, call("upload", "fourth", "path", "/e", "name", "x.txt", "overwrite", "true").status);
        assertEquals("fourth", call("download", "path", "/e/x.txt").body);
    }

    @Test
    public void requestsAreSignedOverEncodedPathsAndQueries() throws Exception
    {
        authorize();
        // The path holds a space, a non-ASCII letter and the reserved "+", "&" and "=". The name
        // holds "%". The request must still pass the service's check.
        assertEquals(200, call("upload", "spaced", "path", "/sig n/ä+&=", "name", "b c%.txt").status);
        assertEquals("spaced", call("download", "path", "/sig n/ä+&=/b c%.txt").body);
        assertEquals(200, call("move", "from", "/sig n/ä+&=/b c%.txt", "to", "/sig n/d ~*.txt").status);
        assertEquals("spaced", call("download", "path", "/sig n/d ~*.txt").body);

        // Re-registering the key with another secret makes the app's requests, made with
        // test-secret, fail for both list and authorize. The finally block restores the secret
        // because the service is shared with the tests that run later.
        dropbox.addConsumer("test-key", "another-secret");
        try
        {
            assertEquals("Failed to invoke list.", call("list", "path", "/").body);
            assertEquals("Failed to invoke authorize.", call("authorize").body);
        }
        finally
        {
            dropbox.addConsumer("test-key", "test-secret");
        }
    }
}
