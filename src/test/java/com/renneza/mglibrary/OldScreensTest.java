/*
 * Opens each old-generation screen with Robolectric and asserts that its main view can be found,
 * using the screen's class name as the failure message.
 */
package com.renneza.mglibrary;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.renneza.microguardfree.Firstlaunch;
import com.renneza.microguardfree.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Every old-generation screen opens (started by explicit intent) and shows its main view.
 */
@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

    private static void opens(Class<? extends Activity> screen, int mainView) {
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        // Posted work runs before the view is looked up.
        ShadowLooper.idleMainLooper();
        assertNotNull(screen.getSimpleName(), activity.findViewById(mainView));
    }

    @Test
    public void eachScreenShowsItsMainView() {
        // AsyncTasks run inline, so work launched while a screen is being created finishes before
        // the check.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        opens(Firstlaunch.class, com.renneza.microguardfree.R.id.pager);
        opens(Main.class, com.renneza.microguardfree.R.id.b_protect);
        opens(Authentication.class, R.id.passcode_status);
        opens(DeepDetective.class, R.id.b_deepdetective);
        opens(Ignored.class, R.id.ignore_always);
        opens(NotificationCenter.class, R.id.pullToRefresh);
        opens(PermissionApps.class, R.id.items_found);
        opens(ProtectionConsole.class, R.id.gridView);
        opens(Settings.class, R.id.switch_startup);
        opens(Whitelist.class, R.id.currently_whitelisted);
    }
}
