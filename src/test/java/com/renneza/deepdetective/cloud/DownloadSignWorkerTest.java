/*
 * Runs DownloadSignWorker through a synchronous test WorkManager against a stub cloud holding a
 * single change at version 4. A manual start runs at once. The automatic check, queued when
 * Helper.fresh initializes DeepDetective, waits for network constraints and an initial delay, and
 * runAutomatic marks both met through the TestDriver. The tests read the unique work's WorkInfo
 * for its state and its version-changed output, and read the shadow NotificationManager for
 * notification 55.
 */
package com.renneza.deepdetective.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;

import androidx.work.Configuration;
import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.renneza.deepdetective.DeepDetective;
import com.renneza.deepdetective.Helper;
import com.renneza.deepdetective.database.Database;
import com.renneza.deepdetective.database.userapps.UserApp;
import com.renneza.microguard.TinyDB;
import com.renneza.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadSignWorkerTest {
    private Application context;
    private DeepDetective dd;
    private TinyDB tinyDB;
    private CloudServer server;
    private WorkManager workManager;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The SynchronousExecutor runs work on the calling thread, so results are visible right
        // after start or a driver call. The test WorkManager must be initialized before
        // getInstance.
        WorkManagerTestInitHelper.initializeTestWorkManager(context,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        workManager = WorkManager.getInstance(context);
        // initialize queues the automatic check (one hour later, on a network)
        dd = Helper.fresh(context);
        tinyDB = new TinyDB(context);
        server = Helper.cloud(context, "[{\"version\":4,\"key\":\"com.spy.four\",\"malware\":\"Spy.Four\"}]");
        notifications = context.getSystemService(NotificationManager.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private WorkInfo signatureWork() throws Exception {
        // Unique work keeps one entry under this name, and the first one is read.
        return workManager.getWorkInfosForUniqueWork(DownloadSignWorker.WORK_NAME_SIGNATURE).get().get(0);
    }

    /** Lets the queued automatic check run now. */
    private WorkInfo runAutomatic() throws Exception {
        WorkInfo queued = signatureWork();
        // Checking for ENQUEUED and the periodic tag ensures that the driver releases the
        // automatic check and not a manual run.
        assertEquals(WorkInfo.State.ENQUEUED, queued.getState());
        assertTrue(queued.getTags().contains(DownloadSignWorker.TAG_PERIODIC));
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(context);
        driver.setAllConstraintsMet(queued.getId());
        driver.setInitialDelayMet(queued.getId());
        // The state is read again because the WorkInfo fetched before the driver calls is a
        // snapshot.
        return signatureWork();
    }

    @Test
    public void manualCheckDownloadsTheSignaturesWithoutNotification() throws Exception {
        dd.isProUser = true;
        // A true first argument runs the check as a manual one, straight away, and it is expected
        // to post nothing.
        DownloadSignWorker.start(true, false, ExistingWorkPolicy.REPLACE);
        WorkInfo work = signatureWork();
        assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
        assertTrue(work.getOutputData().getBoolean(DownloadSignWorker.EXTRA_VERSION_CHANGED, false));
        assertEquals("dd-live-4", Database.getVersion(context));
        assertEquals("Spy.Four", dd.getDatabase().containsSignatureFor(new UserApp("com.spy.four", 0)).malware);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void automaticCheckNotifiesOnlyWithDDLiveOnAndPermission() throws Exception {
        dd.isProUser = true;
        // DD Live off: updated, no notification
        assertTrue(runAutomatic().getOutputData().getBoolean(DownloadSignWorker.EXTRA_VERSION_CHANGED, false));
        assertEquals(0, shadowOf(notifications).size());

        // The new version is reset to the default so that version 4 counts as a change again. DD
        // Live is switched on and the notification permission is granted, the two conditions the
        // notification needs.
        tinyDB.putString(Database.KEY_SIGNATURE_VERSION_NEW, Database.DEFAULT_VERSION);
        tinyDB.putBoolean("enable_deepdetective_live", true);
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // REPLACE queues a fresh automatic check for runAutomatic to release.
        DownloadSignWorker.start(false, false, ExistingWorkPolicy.REPLACE);
        runAutomatic();
        assertNotNull(shadowOf(notifications).getNotification(55));

        // no new version: no notification
        notifications.cancelAll();
        DownloadSignWorker.start(false, false, ExistingWorkPolicy.REPLACE);
        // The default passed is true, so only an explicit false in the output passes.
        assertFalse(runAutomatic().getOutputData().getBoolean(DownloadSignWorker.EXTRA_VERSION_CHANGED, true));
        assertNull(shadowOf(notifications).getNotification(55));
    }

    @Test
    public void unpaidUserDownloadsNothing() throws Exception {
        // isProUser is left false, so the released check must neither download nor record a scan
        // time.
        runAutomatic();
        assertTrue(server.requests().isEmpty());
        assertEquals(Database.DEFAULT_VERSION, Database.getVersion(context));
        assertTrue(tinyDB.getLong(DownloadSignWorker.KEY_LAST_ENTRY_SCAN, 0) == 0);
    }
}
