/*
 * Runs PSUpdaterWorker's scheduled periodic work through WorkManager's TestDriver against a local
 * UpdateServer offering versionCode 6600. It checks that one run posts a single new-update
 * notification whose tap intent carries PSUpdater.EXTRA. After 6600 is put on TinyDB's ignore
 * list, the next period posts nothing. The server and its temporary release file are removed in a
 * finally block, so they are cleaned up even when an assertion fails.
 */
package com.renneza.module.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.renneza.microguard.TinyDB;
import com.renneza.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PSUpdaterWorkerTest {

    @Test
    public void scheduledWorkNotifiesOfNewerVersionOnce() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // SynchronousExecutor runs the work inside the TestDriver calls, so the notifications can
        // be checked right after them.
        WorkManagerTestInitHelper.initializeTestWorkManager(context, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        Path releases = Files.createTempFile("releases", ".json");
        // This release has no releaseNotes, so the server's releaseNotesUrl map is empty.
        Files.write(releases, "[{\"version\":\"6.6\",\"versionCode\":6600,\"url\":\"https://downloads.example/app.apk\"}]".getBytes(StandardCharsets.UTF_8));
        UpdateServer server = UpdateServer.start(releases);
        TinyDB tinyDB = new TinyDB(context);
        tinyDB.clear();
        // Cleared storage, then the server's /latest URL, so no earlier ignore list applies.
        tinyDB.putString(PSUpdater.KEY_URL, server.url());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);
        try {
            PSUpdaterWorker.schedule(context);
            WorkManager workManager = WorkManager.getInstance(context);
            TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
            // The unique name that PSUpdaterWorker.schedule is expected to use.
            WorkInfo work = workManager.getWorkInfosForUniqueWork("ps-updater-worker").get().get(0);
            // Marks the constraints as met and the period as elapsed, so the periodic work runs
            // now instead of waiting.
            driver.setAllConstraintsMet(work.getId());
            driver.setPeriodDelayMet(work.getId());

            assertEquals(1, notifications.size());
            Notification posted = notifications.getAllNotifications().get(0);
            assertEquals(context.getString(R.string.new_update), posted.extras.getString(Notification.EXTRA_TITLE));
            // the tap opens the launcher activity with the "check for update" extra
            assertTrue(shadowOf(posted.contentIntent).getSavedIntent().getBooleanExtra(PSUpdater.EXTRA, false));

            // an ignored version is not notified again
            manager.cancelAll();
            tinyDB.putListString(PSUpdater.SAVE_KEY_IGNORE, new ArrayList<>(Arrays.asList("6600")));
            // Starts the next period of the same periodic work.
            driver.setPeriodDelayMet(work.getId());
            assertEquals(0, notifications.size());
        } finally {
            server.stop();
            Files.deleteIfExists(releases);
        }
    }
}
