/*
 * Drives Cloud.loadEntries against a local stub server that is seeded with three version-numbered
 * changes, then checks the signatures, version and last-check time that the load stores. setUp
 * builds a fresh DeepDetective marked as a paid user and starts the stub, and tearDown stops it,
 * so each test gets its own server and request log. The load helper blocks until the listener
 * fires, which turns the asynchronous callback into a return value. The malware helper reads back
 * through the database what a load stored.
 */
package com.renneza.deepdetective.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renneza.deepdetective.DeepDetective;
import com.renneza.deepdetective.Helper;
import com.renneza.deepdetective.Listener;
import com.renneza.deepdetective.database.Database;
import com.renneza.deepdetective.database.signatures.Signature;
import com.renneza.microguard.TinyDB;
import com.renneza.stubs.CloudServer;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * The tests expect these changes to apply in version order, with a final stored version of
     * "dd-live-3". Version 1 adds com.spy.one and version 2 adds com.spy.two. Version 3 names
     * com.spy.one with no malware, and the tests expect that entry to take its signature away.
     */
    private static final String CHANGES = "[{\"version\":1,\"key\":\"com.spy.one\",\"malware\":\"Spy.One\"},"
            + "{\"version\":2,\"key\":\"com.spy.two\",\"malware\":\"Spy.Two\"},"
            + "{\"version\":3,\"key\":\"com.spy.one\"}]";

    private Application context;
    private DeepDetective dd;
    private TinyDB tinyDB;
    private CloudServer server;
    /** What the listener heard: "version changed" or "error". */
    private String heard;

    /**
     * The listener only records what it hears. A success is the result and the flag joined by a
     * space, for example "dd-live-3 true".
     */
    private final Listener.CloudResponse listener = new Listener.CloudResponse() {
        public void onSuccess(String result, boolean versionChanges) { heard = result + " " + versionChanges; }
        public void onError() { heard = "error"; }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        dd = Helper.fresh(context);
        // Unpaid users get an error and send no request, as unpaidUserGetsAnErrorAndNoRequest
        // shows, so the default here is a paid user.
        dd.isProUser = true;
        tinyDB = new TinyDB(context);
        server = Helper.cloud(context, CHANGES);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String load(boolean manually) throws Exception {
        // Clearing the field first makes the wait below see this call's answer rather than the
        // previous load's.
        heard = null;
        Cloud.loadEntries(context, manually, listener);
        Helper.await(() -> heard != null);
        return heard;
    }

    private String malware(String key) {
        // The lookup wraps the key as the package name of a UserApp with time 0. A missing
        // signature comes back as null.
        Signature signature = dd.getDatabase().containsSignatureFor(new com.renneza.deepdetective.database.userapps.UserApp(key, 0));
        return signature == null ? null : signature.malware;
    }

    @Test
    public void loadEntriesGetsATokenThenStoresTheSignaturesAndVersion() throws Exception {
        assertEquals("dd-live-3 true", load(false));
        // no token stored yet: refused, one token, then the entries
        assertEquals(Arrays.asList("/entries", "/token", "/entries"), server.requests());
        assertEquals("Spy.Two", malware("com.spy.two"));
        // com.spy.one was added at version 1 and removed again at version 3, so the net result is
        // no signature.
        assertNull(malware("com.spy.one"));
        assertEquals("dd-live-3", Database.getVersion(context));
        // The last-check time must have been written within the past minute.
        assertTrue(System.currentTimeMillis() - Database.getLastCheck(context) < 60000);

        // same version again: nothing changes, the token is kept
        assertEquals("dd-live-3 false", load(false));
        // Only one request is added, for four in all, because the stored token is reused and no
        // /token call is made.
        assertEquals(4, server.requests().size());
    }

    @Test
    public void unpaidUserGetsAnErrorAndNoRequest() throws Exception {
        // as the app starts it: unpaid until the licence state says otherwise
        dd = Helper.fresh(context);
        // Helper.fresh resets the user to unpaid, so the load reports an error before anything is
        // sent.
        assertEquals("error", load(false));
        assertTrue(server.requests().isEmpty());
        assertEquals(Database.DEFAULT_VERSION, Database.getVersion(context));
    }

    @Test
    public void onlyChangesAfterTheClientsVersionAreApplied() throws Exception {
        // The client claims version dd-1, so only changes 2 and 3 apply. The pre-added com.spy.one
        // is removed by version 3, and com.kept, which no change names, survives.
        tinyDB.putString(Database.KEY_SIGNATURE_VERSION_NEW, "dd-1");
        dd.getDatabase().addSignature(new Signature("com.spy.one", "Spy.One"), new Signature("com.kept", "Kept"));
        assertEquals("dd-live-3 true", load(false));
        assertNull(malware("com.spy.one"));
        assertEquals("Spy.Two", malware("com.spy.two"));
        assertEquals("Kept", malware("com.kept"));
    }

    @Test
    public void aReplyThatCannotBeAppliedOrNoServerKeepsTheVersion() throws Exception {
        // A stored token skips the token round trip, so the single catch-all handler below answers
        // the entries request.
        tinyDB.putString("key_cloud_token", "any");
        HttpServer bad = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bad.createContext("/", exchange -> {
            // "packages" maps a key to a plain string where an object is expected, so this reply
            // cannot be applied.
            byte[] body = "{\"success\":true,\"version\":\"dd-9\",\"packages\":{\"com.spy\":\"not an object\"}}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        bad.start();
        tinyDB.putString(Auth.KEY_CLOUD_URL, "http://127.0.0.1:" + bad.getAddress().getPort());
        load(false);
        bad.stop(0);
        // The failed apply must leave the new version at its default and store no signature.
        assertEquals(Database.DEFAULT_VERSION, Database.getVersionNew(context));
        assertNull(malware("com.spy"));
        // nothing listens there any more
        assertEquals("error", load(false));
        // After bad.stop nothing answers on that port, so the load ends in an error and the
        // version is still the default.
        assertEquals(Database.DEFAULT_VERSION, Database.getVersionNew(context));
    }

    @Test
    public void aManualLoadWaits15MinutesAfterTheLast() throws Exception {
        assertEquals("dd-live-3 true", load(true));
        int requests = server.requests().size();
        // a manual load within 15 minutes answers the stored version without asking
        assertEquals("dd-live-3 false", load(true));
        // Within the 15-minute window, the manual load answers from storage without touching the
        // server.
        assertEquals(requests, server.requests().size());
        // Backdating the last scan by 16 minutes moves it past the window. The next manual load
        // then reaches the server with one request, since the token is already stored, and reports
        // no change.
        tinyDB.putLong("key_last_entry_scan", System.currentTimeMillis() - 16 * 60 * 1000);
        assertEquals("dd-live-3 false", load(true));
        assertEquals(requests + 1, server.requests().size());
    }
}
