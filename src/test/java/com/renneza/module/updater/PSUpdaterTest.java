/*
 * Robolectric tests of PSUpdater's update check against a local UpdateServer, which rereads the
 * release file that each test rewrites. Each check builds a fresh PSUpdater with a listener that
 * appends what it heard to a shared buffer. check() then idles the main looper until that buffer
 * fills or 10 seconds pass. The tests cover the download dialog and its ignore box, the
 * suppression of ignored versions, the up-to-date and error toasts, skipping a recent check, and a
 * missing URL.
 */
package com.renneza.module.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.renneza.microguard.TinyDB;
import com.renneza.module.updater.listener.PSUpdateListener;
import com.renneza.stubs.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

@RunWith(RobolectricTestRunner.class)
public class PSUpdaterTest {
    private AppCompatActivity activity;
    private TinyDB tinyDB;
    private Path releases;
    private UpdateServer server;

    /** What the listener was told: "update" or the exception's class. */
    private final StringBuilder heard = new StringBuilder();
    private final PSUpdateListener listener = new PSUpdateListener() {
        public void onUpdate() { heard.append("update"); }
        public void onError(Exception e) { heard.append(e.getClass().getSimpleName()); }
        // Always permitting, so a check goes ahead unless the stored URL is missing; the locale is
        // "de", while the release file written here has only "en" notes.
        public boolean isAllowed() { return true; }
        public String getLocale() { return "de"; }
    };

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // Replaces WorkManager with the test implementation for this activity's application.
        WorkManagerTestInitHelper.initializeTestWorkManager(activity);
        tinyDB = new TinyDB(activity);
        // Emptied so no ignore list or last-check time from another test affects the result.
        tinyDB.clear();
        // The server reads this file on every request, so latest() can change the release without
        // restarting the server.
        releases = Files.createTempFile("releases", ".json");
        server = UpdateServer.start(releases);
        // Stored URL ends in /latest, the path that returns the newest release.
        tinyDB.putString(PSUpdater.KEY_URL, server.url());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        Files.deleteIfExists(releases);
    }

    private void latest(int versionCode) throws Exception {
        // Writes a single release whose versionCode decides the outcome: the tests treat 6600 as
        // newer than the app and 6500 as equal to it.
        Files.write(releases, ("[{\"version\":\"x\",\"versionCode\":" + versionCode + ",\"url\":\"https://downloads.example/app.apk\","
                + "\"releaseNotes\":{\"en\":\"<p>notes</p>\"}}]").getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the check and waits until the listener has heard the answer. */
    private String check(boolean notify) throws Exception {
        return check(false, notify);
    }

    private String check(boolean ifNotRecent, boolean notify) throws Exception {
        // Emptied so the loop below waits for this check's answer and not the previous one.
        heard.setLength(0);
        new PSUpdater(activity, listener).check(ifNotRecent, notify);
        // The 10-second bound keeps a listener that never hears from hanging the test; the result
        // is then "".
        long end = System.currentTimeMillis() + 10000;
        while (heard.length() == 0 && System.currentTimeMillis() < end) {
            // Idling runs the callbacks posted to the main thread, and the sleep gives the network
            // thread time to answer.
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return heard.toString();
    }

    private static String toastText() {
        // The toast uses a custom view, so its text is read from the toastTitle view.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastTitle)).getText().toString();
    }

    @Test
    public void newerVersionOffersDownloadAndIgnore() throws Exception {
        latest(6600);
        // With notify false, the dialog for a newer version includes the ignore box.
        assertEquals("update", check(false));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(dialog.findViewById(R.id.ignore));
        assertEquals(activity.getString(R.string.updater_download), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The positive button should open the release's url with ACTION_VIEW.
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://downloads.example/app.apk", download.getDataString());
    }

    @Test
    public void ignoredVersionIsSuppressedUnlessNotify() throws Exception {
        latest(6600);
        check(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.ignore)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The ignored versionCode is stored as a string in TinyDB's ignore list.
        assertTrue(tinyDB.getListString(PSUpdater.SAVE_KEY_IGNORE).contains("6600"));

        assertEquals("NoUpdateException", check(false));
        // No new dialog was shown for the ignored version.
        assertTrue(ShadowDialog.getLatestDialog() == dialog);
        // a check the user asked for shows it again, without the ignore box
        assertEquals("update", check(true));
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing());
        assertNull(again.findViewById(R.id.ignore));
    }

    @Test
    public void sameVersionRecentCheckServerErrorAndNoUrl() throws Exception {
        latest(6500);
        // The same versionCode as the app yields NoUpdateException, and with notify true a toast
        // says it is up to date.
        assertEquals("NoUpdateException", check(true));
        assertEquals(activity.getString(R.string.up_to_date), toastText());

        // From here on every request fails to connect.
        server.stop();
        // asked only if not checked recently: the last check was just now, so no request is sent
        assertEquals("NoUpdateException", check(true, true));
        // With ifNotRecent false the request is sent, so the stopped server surfaces as
        // VolleyException and a retry toast.
        assertEquals("VolleyException", check(true));
        assertEquals(activity.getString(R.string.error_retry), toastText());

        // without a stored URL nothing is sent
        tinyDB.putString(PSUpdater.KEY_URL, "");
        assertEquals("NotAllowedException", check(true));
    }
}
