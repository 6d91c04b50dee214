/*
 * Checks Scan against three installed packages, two of which match a signature: one by package
 * name and one by the SHA-256 of its APK content. The listener collects every scanned package, the
 * detected spyware names keyed by package, each progress string, and the final state. Scan.start
 * runs asynchronously, so each test polls the final state through Helper.await. Scan.stop is
 * static and must also reach a scan started right after a stopped one. The last test drives a scan
 * through BackgroundService's scheduled broadcast and checks the resulting notification.
 */
package com.renneza.deepdetective.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.renneza.deepdetective.DeepDetective;
import com.renneza.deepdetective.Helper;
import com.renneza.deepdetective.Listener;
import com.renneza.deepdetective.database.signatures.Signature;
import com.renneza.deepdetective.spyware.Spyware;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.DeviceStatus;
import com.renneza.microguard.activity.StartActivity;
import com.renneza.microguard.service.BackgroundService;
import com.renneza.microguard.utility.Utility;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private Application context;

    private final List<String> scanned = new ArrayList<>();
    private final List<String> percentages = new ArrayList<>();
    /**
     * A TreeMap keeps the keys sorted, so its toString can be compared as a fixed string.
     */
    private final Map<String, String> detected = new TreeMap<>();
    private String end;

    private final Listener.ScanResult listener = new Listener.ScanResult() {
        public void onPreExecute() { end = "running"; }
        public void onProgressUpdate(String name, String pkg, Spyware spyware) {
            scanned.add(pkg);
            if (spyware != null) detected.put(pkg, spyware.getMalwareName());
        }
        public void onUpdateGUI(String progress) { percentages.add(progress); }
        public void onPostExecute(boolean cancelled) { end = cancelled ? "cancelled" : "done"; }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        DeepDetective dd = Helper.fresh(context);
        Helper.install(context, "com.spy.named", "apk one");
        Helper.install(context, "com.spy.hashed", "apk two");
        Helper.install(context, "com.clean", "apk three");
        // One signature is keyed by package name and the other by the SHA-256 of "apk two", the
        // content installed for com.spy.hashed.
        dd.getDatabase().addSignature(new Signature("com.spy.named", "Spy.Named"),
                new Signature(Helper.sha256("apk two"), "Spy.Hashed"));
    }

    @Test
    public void fullScanReportsEachAppItsProgressAndTheSpyware() throws Exception {
        Scan.start(context, listener);
        Helper.await(() -> "done".equals(end));
        // containsAll only requires the three installed packages to appear.
        assertTrue(scanned.containsAll(List.of("com.spy.named", "com.spy.hashed", "com.clean")));
        // com.clean has no signature, so only the two spyware packages are reported.
        assertEquals("{com.spy.hashed=Spy.Hashed, com.spy.named=Spy.Named}", detected.toString());
        assertFalse(percentages.isEmpty());
        // rising whole percentages, each told once
        for (int i = 1; i < percentages.size(); i++)
            assertTrue(Integer.parseInt(percentages.get(i)) > Integer.parseInt(percentages.get(i - 1)));
    }

    @Test
    public void stopCancelsTheScan() throws Exception {
        Scan.start(context, listener);
        // Stopping straight after starting must still end through onPostExecute with cancelled
        // set.
        Scan.stop();
        Helper.await(() -> "cancelled".equals(end));
    }

    @Test
    public void aScanStartedBeforeTheStoppedOneEndedCanBeStoppedToo() throws Exception {
        Scan.start(context, listener);
        Scan.stop();
        // started again at once, and stopped while it runs
        String[] second = {null};
        Scan.start(context, new Listener.ScanResult() {
            public void onPreExecute() { second[0] = "running"; }
            // The second scan stops itself from its first progress callback, so it is stopped
            // while it is running.
            public void onProgressUpdate(String name, String pkg, Spyware spyware) { Scan.stop(); }
            public void onUpdateGUI(String progress) { }
            public void onPostExecute(boolean cancelled) { second[0] = cancelled ? "cancelled" : "done"; }
        });
        Helper.await(() -> !"running".equals(second[0]));
        // Both scans must report cancellation, the earlier one and the one started after it.
        assertEquals("cancelled", end);
        assertEquals("cancelled", second[0]);
    }

    @Test
    public void theServicesScheduledScanStoresTheSpywareForSubscribersOnly() throws Exception {
        ServiceController<BackgroundService> service = Helper.startService(context);
        // setPackage limits the broadcast to this app.
        Intent scheduled = new Intent(Utility.IntentFilter.deepDetectiveScan(context)).setPackage(context.getPackageName());
        try {
            context.sendBroadcast(scheduled);
            // This gives the broadcast sent without a subscription time to be handled before its
            // effect is checked.
            Thread.sleep(300);
            Helper.await(() -> true);
            // Without a subscription, nothing is stored as a threat.
            assertTrue(DeviceStatus.getInstance().getThreats().isEmpty());

            // The flag is static and shared, which is why the finally block sets it back to 0.
            CheckActivity.__hasSubscription = 1;
            context.sendBroadcast(scheduled);
            // The stored threats must be exactly the two spyware packages.
            Helper.await(() -> DeviceStatus.getInstance().getThreats().keySet().equals(Set.of("com.spy.named", "com.spy.hashed")));

            // the result opens the threat details, through its own PendingIntent: the shared one
            // that the service's other notifications refresh would have its extras replaced
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // The wait lasts until notification 50 is no longer ongoing, that is, until the scan
            // result has replaced the progress notification.
            Helper.await(() -> (shadowOf(manager).getNotification(50).flags & Notification.FLAG_ONGOING_EVENT) == 0);
            PendingIntent result = shadowOf(manager).getNotification(50).contentIntent;
            assertTrue(shadowOf(result).getSavedIntent().getBooleanExtra("show-details", false));
            // The result must use an intent of its own, not the shared one from getPendingIntent.
            assertNotEquals(BackgroundService.getPendingIntent(context, StartActivity.class, true), result);
        } finally {
            // Global state is restored even on failure: the subscription flag, any running scan,
            // the threats in the DeviceStatus singleton, and the service.
            CheckActivity.__hasSubscription = 0;
            Scan.stop();
            DeviceStatus.getInstance().removeThreat("com.spy.named");
            DeviceStatus.getInstance().removeThreat("com.spy.hashed");
            service.destroy();
        }
    }
}
