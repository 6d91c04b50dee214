/*
 * Robolectric tests of how BroadcastListener reports package broadcasts. setUp resets the shared
 * DeepDetective, adds one signature for com.spy.new and registers a listener that writes each
 * callback as a tagged line into heard. The tests then assert on the order and text of those
 * lines. Callbacks can arrive later than the broadcast, so the tests wait with Helper.await, which
 * runs the main looper, instead of asserting right after sending.
 */
package com.renneza.deepdetective;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;
import android.net.Uri;

import com.renneza.deepdetective.database.signatures.Signature;
import com.renneza.deepdetective.spyware.Spyware;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.DeviceStatus;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.service.BackgroundService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BroadcastListenerTest {
    private Application context;
    private BroadcastListener broadcastListener;
    /** What the listener heard, in order. */
    private final List<String> heard = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // fresh empties the signature table first, so this is the only signature present.
        Helper.fresh(context).getDatabase().addSignature(new Signature("com.spy.new", "Spy.New"));
        broadcastListener = new BroadcastListener(context);
        broadcastListener.registerPackageChanges(new Listener.PackageChanged() {
            public void detectedNewPackage(String pkg) { heard.add("new " + pkg); }
            public void detectedNewSpyware(Spyware spyware) { heard.add("spyware " + spyware.getPkgName() + " " + spyware.getMalwareName()); }
            public void packageRemoved(String pkg) { heard.add("removed " + pkg); }
        });
    }

    @After
    public void tearDown() {
        broadcastListener.release();
    }

    private void send(String action, String pkg, boolean replacing) {
        // The package name goes in a package: data URI; EXTRA_REPLACING marks a removal or install
        // that belongs to an update.
        context.sendBroadcast(new Intent(action, Uri.parse("package:" + pkg)).putExtra(Intent.EXTRA_REPLACING, replacing));
    }

    @Test
    public void anAppInstalledWhileDDLiveIsOnIsScannedAndReportedAndItsRemovalToo() throws Exception {
        // Switches live scanning on through the app's TinyDB setting; the second test leaves it
        // off and gets no spyware line.
        new TinyDB(context).putBoolean("enable_deepdetective_live", true);
        Helper.install(context, "com.spy.new", "spy apk");
        send(Intent.ACTION_PACKAGE_ADDED, "com.spy.new", false);
        // Both callbacks must arrive, with the new-package line before the spyware line.
        Helper.await(() -> heard.size() == 2);
        assertEquals(List.of("new com.spy.new", "spyware com.spy.new Spy.New"), heard);

        send(Intent.ACTION_PACKAGE_REMOVED, "com.spy.new", false);
        Helper.await(() -> heard.size() == 3);
        assertEquals("removed com.spy.new", heard.get(2));
    }

    @Test
    public void withoutDDLiveNoScanAndAnUpdateIsNeitherNewNorRemoved() throws Exception {
        Helper.install(context, "com.spy.new", "spy apk");
        // The removed and added halves of an update carry replacing true; neither may show up,
        // only the later plain add.
        send(Intent.ACTION_PACKAGE_REMOVED, "com.spy.new", true);
        send(Intent.ACTION_PACKAGE_ADDED, "com.spy.new", true);
        send(Intent.ACTION_PACKAGE_ADDED, "com.spy.new", false);
        Helper.await(() -> heard.size() == 1);
        // Gives a late callback time to arrive, so a second line would fail the check below.
        Thread.sleep(300);
        Helper.await(() -> true);
        assertEquals(List.of("new com.spy.new"), heard);
    }

    @Test
    public void theRunningServiceStoresWhatDDLiveFindsForSubscribersOnly() throws Exception {
        new TinyDB(context).putBoolean("enable_deepdetective_live", true);
        Helper.install(context, "com.spy.new", "spy apk");
        // Runs the app's BackgroundService against this Application, so the service reacts to the
        // same broadcasts as the test's listener.
        ServiceController<BackgroundService> service = Helper.startService(context);
        try {
            // unpaid: scanned, not stored
            send(Intent.ACTION_PACKAGE_ADDED, "com.spy.new", true);
            // this test's listener and the service's scan the app on the same pool
            Helper.await(() -> heard.size() == 1);
            Thread.sleep(300);
            Helper.await(() -> true);
            // Without a subscription, the scan result is not stored among the DeviceStatus
            // threats.
            assertFalse(DeviceStatus.getInstance().getThreats().containsKey("com.spy.new"));

            // This is a static flag, reset in the finally block because statics outlive a test.
            CheckActivity.__hasSubscription = 1;
            send(Intent.ACTION_PACKAGE_ADDED, "com.spy.new", true);
            // Fails by Helper's ten-second timeout if the service never stores the threat.
            Helper.await(() -> DeviceStatus.getInstance().getThreats().containsKey("com.spy.new"));
        } finally {
            CheckActivity.__hasSubscription = 0;
            // Clears the threat and stops the service so later tests start without them.
            DeviceStatus.getInstance().removeThreat("com.spy.new");
            service.destroy();
        }
    }

    @Test
    public void aContextThatRefusesReceiversIsGivenUp() {
        // as Android's context of a manifest receiver refuses them
        BroadcastListener refused = new BroadcastListener(new ContextWrapper(context) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                throw new ReceiverCallNotAllowedException("BroadcastReceiver components are not allowed to register to receive intents");
            }
        });
        // The test has no assertions: it passes as long as neither registering nor releasing lets
        // the refusal escape.
        refused.registerPackageChanges(null);
        refused.release();
    }
}
