/*
 * Runs AppChecker's polling loop on Robolectric's paused main looper. The fake clock moves in
 * steps that line up with the 500 ms timeout, and foreground events go in through the shadow
 * UsageStatsManager. The test checks which polls reach the every-poll listener and which reach the
 * change listener.
 */
package com.renneza.microguard.modules;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Looper;

import com.renneza.microguard.modules.appchecker.AppChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppCheckerTest {

    @Test
    public void pollsEveryTimeoutAndReportsOnlyNewForegroundApps() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        List<String> any = new ArrayList<>();
        List<String> changes = new ArrayList<>();
        AppChecker checker = new AppChecker(context).timeout(500).whenAny(any::add).whenChange(changes::add);
        checker.start();
        // idle runs only the tasks due now: the poll made at start, not the next one 500 ms later.
        shadowOf(Looper.getMainLooper()).idle();
        // no usage event yet: every poll is heard as "null", no change
        assertEquals(Arrays.asList("null"), any);
        assertEquals(0, changes.size());

        // 100 ms here plus 400 ms below bring the clock to 500 ms, the second poll, with the chat
        // event added in between.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        usage.addEvent("com.example.chat", System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(Arrays.asList("com.example.chat"), changes);
        // the same app on the next poll is no change, but is heard by whenAny
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // These are the polls at 0, 500 and 1000 ms.
        assertEquals(Arrays.asList("null", "com.example.chat", "com.example.chat"), any);
        assertEquals(1, changes.size());

        usage.addEvent("com.example.maps", System.currentTimeMillis() - 1, UsageEvents.Event.MOVE_TO_FOREGROUND);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // the change listener can be called again for the current app
        checker.callPackageListener();
        // maps appears twice: once from the poll at 1500 ms and once from the direct
        // callPackageListener call.
        assertEquals(Arrays.asList("com.example.chat", "com.example.maps", "com.example.maps"), changes);

        checker.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        // There are four polls, at 0, 500, 1000 and 1500 ms; the 2000 ms after stop add none.
        assertEquals(4, any.size());
    }
}
