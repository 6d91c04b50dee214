package com.renneza.deepdetective.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.renneza.deepdetective.Helper;
import com.renneza.deepdetective.database.signatures.Signature;
import com.renneza.deepdetective.database.userapps.UserApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /** addUserApp/removeUserApp are queued on the write executor: wait until the write shows. */
    private static void await(Callable<Boolean> written) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!written.call()) {
            assertTrue("write not seen", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    @Test
    public void signaturesAndUserAppsAreStoredMatchedAndRemoved() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the database as the app holds it, without the signatures of earlier tests
        Database db = Helper.fresh(context).getDatabase();

        UserApp app = new UserApp("com.spy.app", 1000L);
        app.packageSha1 = "sha1-spy";
        app.packageSha256 = "sha256-spy";
        db.addUserApp(app);
        await(() -> db.getUserApp("com.spy.app") != null);
        assertEquals("sha256-spy", db.getUserApp("com.spy.app").packageSha256);
        assertEquals(Arrays.asList("sha1-spy", "sha256-spy"), db.getAllPackageSha());

        // no signature yet, then one keyed by the app's SHA-1
        assertNull(db.containsSignatureFor(app));
        db.addSignature(new Signature("sha1-spy", "Spy.Family"), new Signature("other"));
        assertEquals("Spy.Family", db.containsSignatureFor(app).malware);
        assertEquals(2, db.getSignatures().size());

        // a newer app with a changed hash replaces the stored row; seen since 1000 -> not missing
        UserApp updated = new UserApp("com.spy.app", 2000L);
        updated.packageSha256 = "sha256-new";
        db.addUserApp(updated);
        await(() -> "sha256-new".equals(db.getUserApp("com.spy.app").packageSha256));
        // apps updated since the last cloud scan are the ones still to send
        assertEquals(Arrays.asList("com.spy.app"), db.getMissingPackageNames(1500L));
        assertTrue(db.getMissingPackageNames(3000L).isEmpty());

        db.removeSignatures(Arrays.asList("sha1-spy"));
        db.removeSignatures(null);
        assertNull(db.containsSignatureFor(app));
        db.removeUserApp("com.spy.app");
        await(() -> db.getUserApp("com.spy.app") == null);
    }
}
