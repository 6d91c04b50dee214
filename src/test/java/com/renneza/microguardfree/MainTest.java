/*
 * Runs Main under Robolectric with the real application. Robolectric only records started
 * services, so runMicProtection stands in for the system: it finds the recorded MicProtection
 * intent and runs that service. The looper is then idled for fixed spans so that Main's status
 * text and the "micDisabled" preference catch up with posted work. The tests click b_protect, open
 * the sliding panel through its private listener to read the log, and check drawer navigation
 * through the recorded activity starts.
 */
package com.renneza.microguardfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.renneza.mglibrary.DeepDetective;
import com.renneza.mglibrary.MicProtection;
import com.renneza.mglibrary.NotificationCenter;
import com.renneza.mglibrary.PermissionApps;
import com.renneza.mglibrary.PreferenceStore;
import com.renneza.mglibrary.ProtectionConsole;
import com.renneza.mglibrary.Settings;
import com.renneza.mglibrary.Whitelist;
import com.renneza.microguard.activity.ActivityInApp;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

/**
 * Main's protect button blocks and releases the microphone through MicGuard and
 * MicProtection, the status follows, the drawer opens each screen, the panel shows today's log.
 */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Runs the MicProtection start that MicGuard asked for, as the system would. */
    public static void runMicProtection(Application app) {
        // Drains the started-service queue; any other services in it are consumed and dropped
        // until MicProtection is found.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (MicProtection.class.getName().equals(i.getComponent().getClassName())) {
                // Delivers the recorded intent as flags 0 and start id 1, then idles so work the
                // service posts can run.
                Robolectric.buildService(MicProtection.class, i).create().startCommand(0, 1);
                ShadowLooper.idleMainLooper(30, TimeUnit.MILLISECONDS);
                return;
            }
        }
        // Reached when the queue empties without a MicProtection start.
        throw new AssertionError("MicProtection was not started");
    }

    @Test
    public void protectButtonBlocksAndReleasesTheMicrophone() throws Exception {
        // The permission is granted before setup, because runMicProtection throws if Main does not
        // start protection.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        runMicProtection(app);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        PreferenceStore prefs = new PreferenceStore(app);
        // The default is false, so true shows that protection wrote the flag.
        assertTrue(prefs.getBoolean("micDisabled", false));
        TextView status = main.findViewById(R.id.status);
        assertEquals(main.getString(R.string.device_protected), status.getText().toString());

        main.findViewById(R.id.b_protect).performClick();
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        // The default is true here, so false proves the release wrote the flag rather than it
        // simply being absent.
        assertFalse(prefs.getBoolean("micDisabled", true));
        assertEquals(main.getString(R.string.device_unprotected), status.getText().toString());

        // today's log, newest entry on top, and its copy
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        // The panel's listener is private, so reflection calls onPanelSlide with 1f (fully open);
        // this fills the log view, and renaming the library field breaks the test.
        Field listener = SlidingUpPanelLayout.class.getDeclaredField("mPanelSlideListener");
        listener.setAccessible(true);
        ((SlidingUpPanelLayout.PanelSlideListener) listener.get(panel)).onPanelSlide(panel, 1f);
        String log = ((TextView) main.findViewById(R.id.logfile)).getText().toString();
        // The later unprotect entry must sit above the earlier protect entry; the whole log is the
        // failure message.
        assertTrue(log, log.indexOf(main.getString(R.string.mic_unprotected)) < log.indexOf(main.getString(R.string.mic_protected)));
        main.findViewById(R.id.logfile_options).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Calls the first menu item through the shadow's listener instead of a real tap on the
        // popup.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(0));
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(log, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void protectionTurnedOffStaysOffWhenMainComesBack() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        runMicProtection(app);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        controller.get().findViewById(R.id.b_protect).performClick();
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);

        // A full pause-to-resume round trip; the first MicProtection start was already consumed by
        // runMicProtection above.
        controller.pause().stop().restart().start().resume();
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Draining the queue here means any new MicProtection start fails the test.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
            assertNotEquals(MicProtection.class.getName(), i.getComponent().getClassName());
        assertFalse(new PreferenceStore(app).getBoolean("micDisabled", true));
        assertEquals(controller.get().getString(R.string.device_unprotected), ((TextView) controller.get().findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void drawerMenuOpensEachScreen() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ListView menu = main.findViewById(R.id.listView);
        // The array order must match the drawer's list positions 0 to 6.
        Class<?>[] screens = {ProtectionConsole.class, DeepDetective.class, Whitelist.class, PermissionApps.class,
                NotificationCenter.class, ActivityInApp.class, Settings.class};
        for (int i = 0; i < screens.length; i++) {
            // A null view is passed; position and id are both i.
            menu.performItemClick(null, i, i);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
