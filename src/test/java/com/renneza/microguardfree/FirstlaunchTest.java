/*
 * Runs Firstlaunch twice in one test, so the preference written by the first run decides what the
 * second run does.
 */
package com.renneza.microguardfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;

import com.renneza.mglibrary.PreferenceStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The first run shows the four intro pages, then Main; later runs go straight to Main.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstlaunchTest {

    @Test
    public void firstRunWalksTheIntroThenLaterRunsSkipIt() {
        Firstlaunch intro = Robolectric.buildActivity(Firstlaunch.class).setup().get();
        ViewPager pager = intro.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        // Each click on b_firstlaunch moves one page, so after clicks 1 to 3 the pager stands on
        // pages 1 to 3.
        for (int page = 1; page <= 3; page++) {
            intro.findViewById(R.id.b_firstlaunch).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(page, pager.getCurrentItem());
        }
        assertFalse(intro.isFinishing());
        // A click on the last page starts Main and finishes the intro.
        intro.findViewById(R.id.b_firstlaunch).performClick();
        assertEquals(Main.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // The default is true, so reading false proves the intro wrote the flag.
        assertFalse(new PreferenceStore(intro).getBoolean("firstLaunch", true));

        // The new instance reads the stored flag and forwards to Main during setup, with no click.
        Firstlaunch again = Robolectric.buildActivity(Firstlaunch.class).setup().get();
        assertEquals(Main.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
