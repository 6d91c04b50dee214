/*
 * Exercises the update check against a local stub server that serves a releases JSON file kept in
 * a temp file. setUp clears the shared TinyDB store, starts the server and points Auth's update
 * URL at it. Each test writes the newest release with latest, then drives either StartActivity or
 * Updater.check. Because the server's answer arrives asynchronously, both helpers spin the main
 * looper with short sleeps until a dialog or the callback appears. The second test depends on call
 * order: each check leaves a last-check time and the found release in storage, and later checks
 * read them.
 */
package com.renneza.microguard.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.renneza.deepdetective.DeepDetective;
import com.renneza.deepdetective.cloud.Auth;
import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.activity.StartActivity;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    private TinyDB tinyDB;
    private Path releases;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        tinyDB = new TinyDB(RuntimeEnvironment.getApplication());
        // Clearing means no last-check time or stored release carries over from a previous test.
        tinyDB.clear();
        // latest rewrites this file between checks, so a later request to the server sees the
        // newer release.
        releases = Files.createTempFile("releases", ".json");
        server = UpdateServer.start(releases);
        // Auth reads its settings through DeepDetective's context, which lives on from the first
        // test of this sandbox
        new TinyDB(DeepDetective.getInstance().getContext()).putString(Auth.KEY_UPDATE_URL_2, server.url());
        // Without the reset, getLatestDialog could return a dialog left by an earlier test.
        ShadowDialog.reset();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        Files.deleteIfExists(releases);
    }

    private void latest(int versionCode) throws Exception {
        // A one-element array in which only versionCode changes; the version name and download URL
        // stay fixed.
        Files.write(releases, ("[{\"version\":\"x\",\"versionCode\":" + versionCode + ",\"url\":\"https://downloads.example/app.apk\"}]").getBytes(StandardCharsets.UTF_8));
    }

    /** The title of the newest dialog once one shows (within the wait), else null. */
    private static String awaitDialogTitle(long millis) throws Exception {
        // With millis 0 the do-while body still runs once, so a single idle pass picks up a dialog
        // that is already queued.
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // isShowing skips a dialog that was dismissed; the layout must contain mTitleNormal or
            // this cast fails.
            if (dialog != null && dialog.isShowing()) return ((TextView) dialog.findViewById(R.id.mTitleNormal)).getText().toString();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    private static void check(Updater updater, boolean manually) throws Exception {
        // A one-element array gives the lambda a mutable flag while the local stays effectively
        // final.
        boolean[] answered = {false};
        updater.check(manually, view -> answered[0] = true);
        long end = System.currentTimeMillis() + 10000;
        while (!answered[0] && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Fails if the callback has not fired within 10 seconds, whether the outcome was silence,
        // a toast or a dialog.
        assertTrue(answered[0]);
    }

    @Test
    public void startOffersNewerVersion() throws Exception {
        latest(6600);
        // The first-launch flag is stored as false before StartActivity is built, so its start
        // path runs as for a returning user.
        tinyDB.putBoolean(Settings.SAVE_KEY_FIRSTLAUNCH, false);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(activity.getString(R.string.new_update), awaitDialogTitle(10000));
        TextView message = ShadowDialog.getLatestDialog().findViewById(R.id.mMessage);
        // The offered versionCode must appear in the dialog's message text.
        assertTrue(message.getText().toString().contains("6600"));
    }

    @Test
    public void currentVersionShowsNothingThrottleAndCache() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        latest(6500);
        check(new Updater(activity), false);
        // The callback has already fired, so any dialog would already be queued; a zero wait is
        // enough, and 6500 is not offered.
        assertNull(awaitDialogTitle(0));

        // within three minutes of a check the server is not asked again
        latest(6600);
        check(new Updater(activity), true);
        // A manual check reports up to date from the stored answer even though the file now holds
        // 6600.
        assertEquals(activity.getString(R.string.up_to_date), ShadowToast.getTextOfLatestToast());
        assertNull(awaitDialogTitle(0));

        // once asked, a newer version is kept and offered again without the server
        tinyDB.putLong("update_last_check", 0);
        check(new Updater(activity), false);
        assertNotNull(awaitDialogTitle(0));
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        // Once the dialog is dismissed, the record reset and the server stopped, the final dialog
        // can come only from the release kept in storage.
        server.stop();
        new Updater(activity).check();
        assertEquals(activity.getString(R.string.new_update), awaitDialogTitle(0));
    }
}
