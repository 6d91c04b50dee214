/*
 * Robolectric tests of the tool screens: ProtectionConsole counters and grid, the ignore action of
 * a Deep Detective notification together with the stored NotificationCenter list, removing entries
 * in Ignored, Settings switches and language, and the DeepDetective start/stop button. Each test
 * builds its screen through its lifecycle, clicks views directly and checks the PreferenceStore
 * keys or shadow service queues the screen writes. The pro and lifetime flags are static and are
 * reset after each test.
 */
package com.renneza.mglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.DeviceStatus;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * ProtectionConsole, NotificationCenter with its ignore actions, Ignored, Settings and
 * DeepDetective.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = new PreferenceStore(app);

    @After
    public void tearDown() {
        CheckActivity.__hasPro = 0;
        CheckActivity.__isLifeTime = 0;
    }

    /**
     * Reads the current text of a TextView found by id on the given screen.
     */
    private String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void protectionConsoleShowsCountersOnlyWhenPaid() {
        // Counters are stored first, so the unpaid console can be shown to hide them ("-") behind
        // the upsell dialog and a disabled grid.
        prefs.putInt("detected_today", 3);
        prefs.putInt("detected_overall", 7);
        ProtectionConsole locked = Robolectric.buildActivity(ProtectionConsole.class).setup().get();
        assertTrue(WhitelistTest.proDialogShown());
        assertEquals("-", text(locked, R.id.blocked_today));
        assertFalse(locked.findViewById(R.id.gridView).isEnabled());

        // With pro, the stored 3 and 7 appear, and the grid holds 8 tiles.
        CheckActivity.__hasPro = 1;
        ProtectionConsole console = Robolectric.buildActivity(ProtectionConsole.class).setup().get();
        assertEquals("3", text(console, R.id.blocked_today));
        assertEquals("7", text(console, R.id.blocked_overall));
        assertEquals(8, ((GridView) console.findViewById(R.id.gridView)).getAdapter().getCount());
    }

    /**
     * Picks out the posted notifications whose title is exactly "Deep Detective" with the
     * trademark sign; the others are left out.
     */
    private List<Notification> deepDetectiveNotifications() {
        List<Notification> found = new ArrayList<>();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications())
            if ("Deep Detective\u2122".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) found.add(n);
        return found;
    }

    @Test
    public void ignoreTodayActionSilencesTheApp() throws Exception {
        CheckActivity.__isLifeTime = 1;
        // Prefs reads the Application singleton, which lives on from an earlier test of this sandbox
        Field instance = DeviceStatus.class.getDeclaredField("deviceInstance");
        instance.setAccessible(true);
        instance.set(null, app);
        Robolectric.buildService(BackgroundService.class).create().startCommand(0, 1);
        NotificationCenter.postNotification(app, "Recorder accesses the microphone.", WhitelistTest.RECORDER);
        Notification posted = deepDetectiveNotifications().get(0);
        // The notification carries two actions, and the post also stores one item in the
        // Notifications list.
        assertEquals(2, posted.actions.length);
        assertEquals(1, prefs.getList("Notifications", NotificationCenter.NotificationItem.class).size());

        // Firing the first action ignores the app for today and cancels the notification; a later
        // post for the same package shows nothing.
        posted.actions[0].actionIntent.send();
        ShadowLooper.idleMainLooper();
        assertTrue(BlockHistory.isIgnoredToday(app, WhitelistTest.RECORDER));
        assertEquals(0, deepDetectiveNotifications().size());
        NotificationCenter.postNotification(app, "again", WhitelistTest.RECORDER);
        assertEquals(0, deepDetectiveNotifications().size());

        // AsyncTasks run inline so the screen loads its list during setup and idling; it still
        // shows one stored item after the ignore.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        NotificationCenter center = Robolectric.buildActivity(NotificationCenter.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((ListView) center.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void ignoredRemovesAnEntry() {
        // The app is put on both ignore lists, so the screen can be shown to remove only one of
        // them.
        WhitelistTest.install(WhitelistTest.RECORDER);
        BlockHistory.addIgnoredToday(app, WhitelistTest.RECORDER);
        BlockHistory.addIgnoredAlways(app, WhitelistTest.RECORDER);
        Ignored screen = Robolectric.buildActivity(Ignored.class).setup().get();
        assertEquals("1 " + screen.getString(R.string.ignored_today), text(screen, R.id.title_ignore_today));
        ListView today = screen.findViewById(R.id.ignore_today);
        // A row is inflated through the adapter and its cross clicked. This removes only the
        // ignore-today entry and drops the title count from 1 to 0.
        today.getAdapter().getView(0, null, today).findViewById(R.id.cross).performClick();
        assertFalse(BlockHistory.isIgnoredToday(app, WhitelistTest.RECORDER));
        assertTrue(BlockHistory.isIgnoredAlways(app, WhitelistTest.RECORDER));
        assertEquals("0 " + screen.getString(R.string.ignored_today), text(screen, R.id.title_ignore_today));
    }

    @Test
    public void settingsStoresSwitchesAndLanguage() {
        Settings screen = Robolectric.buildActivity(Settings.class).setup().get();
        // The notifications switch writes false at once; the unpaid startup switch shows the
        // upsell and leaves autorun_boot at true.
        screen.findViewById(R.id.switch_notifications).performClick();
        assertFalse(prefs.getBoolean("enable_notification", true));
        screen.findViewById(R.id.switch_startup).performClick();
        assertTrue(WhitelistTest.proDialogShown());
        assertTrue(prefs.getBoolean("autorun_boot", true));

        screen.findViewById(R.id.change_language).performClick();
        // Item 1 in the language dialog stores the code "de".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("de", prefs.getString("language", "en"));
    }

    @Test
    public void deepDetectiveStopsAndStartsMonitoring() {
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Allows the usage-stats app-op for this app so the screen can go ahead with monitoring.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        DeepDetective screen = Robolectric.buildActivity(DeepDetective.class).setup().get();
        // The first click switches monitoring off and stops BackgroundService. The loop then
        // drains queued starts, so the next check sees only the start the second click makes.
        screen.findViewById(R.id.b_deepdetective).performClick();
        assertFalse(prefs.getBoolean("enable_deepdetective", true));
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        while (shadowOf(app).getNextStartedService() != null) ;
        screen.findViewById(R.id.b_deepdetective).performClick();
        assertTrue(prefs.getBoolean("enable_deepdetective", false));
        assertEquals(BackgroundService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
