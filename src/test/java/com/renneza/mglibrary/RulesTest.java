/*
 * Robolectric tests of the rules the older screens and jobs depend on: which licence flag opens
 * which BaseActivity gate, how BlockHistory rolls a stored day over into history, and that
 * Whitelist reads what TinyDB wrote. Licence state lives in static CheckActivity fields, and each
 * test resets them afterwards.
 */
package com.renneza.mglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.TinyDB;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Rules the old jobs rest on: the licence gates, the day rollover of BlockHistory, and the store
 * shared with the new generation.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final PreferenceStore prefs = new PreferenceStore(app);

    @After
    public void tearDown() {
        // All three licence flags go back to zero so the next test starts unlicensed.
        CheckActivity.__hasPro = 0;
        CheckActivity.__hasSubscription = 0;
        CheckActivity.__isLifeTime = 0;
    }

    @Test
    public void gatesStayLockedUntilALicenceIsHeld() {
        // With every flag at zero, each of these gates reports false.
        assertFalse(BaseActivity.isPurchased(app) || BaseActivity.hasLicense(app) || BaseActivity.hasConsoleAccess(app)
                || BaseActivity.hasWhitelistAccess(app) || BaseActivity.canIgnoreApps(app) || BaseActivity.hasAutostartUnlock(app));
        // A subscription counts as premium and unlocks deep detective, but does not make the app
        // pro.
        CheckActivity.__hasSubscription = 1;
        assertTrue(BaseActivity.isPremium(app));
        assertFalse(BaseActivity.isPro(app));
        assertTrue(BaseActivity.hasDeepDetectiveUnlock(app));
        CheckActivity.__hasSubscription = 0;
        // A lifetime licence gives the full version without counting as premium.
        CheckActivity.__isLifeTime = 1;
        assertTrue(BaseActivity.isFullVersion(app));
        assertFalse(BaseActivity.isPremium(app));
    }

    @Test
    public void newDayMovesTodayIntoTheHistory() {
        // The stored day lies in the past, so refresh sees a new day. It pushes today's 4 onto
        // detected_last_days, resets today to 0, empties today's log and clears ignore-today,
        // while ignore-always is kept.
        prefs.putString("history_day", "20200101");
        prefs.putInt("detected_today", 4);
        BlockHistory.log(app, "entry");
        BlockHistory.addIgnoredToday(app, "a");
        BlockHistory.addIgnoredAlways(app, "b");
        BlockHistory.refresh(app);
        assertEquals(Arrays.asList(4), prefs.getIntList("detected_last_days"));
        assertEquals(0, prefs.getInt("detected_today", -1));
        assertTrue(prefs.getStringList("Logfile_today").isEmpty());
        assertFalse(BlockHistory.isIgnoredToday(app, "a"));
        assertTrue(BlockHistory.isIgnoredAlways(app, "b"));

        // A second refresh on the same day leaves today's 2 alone and adds nothing to the history
        // list.
        prefs.putInt("detected_today", 2);
        BlockHistory.refresh(app);
        assertEquals(2, prefs.getInt("detected_today", -1));
        assertEquals(1, prefs.getIntList("detected_last_days").size());
    }

    @Test
    public void whitelistIsSharedWithTheNewGeneration() {
        // Written through TinyDB under whitelisted_apps and read through Whitelist, which shows
        // both use the same store; entries match only as whole names, so "x" is not found in
        // "x.y".
        new TinyDB(app).putListString("whitelisted_apps", new ArrayList<>(Arrays.asList("x.y", "z")));
        assertTrue(Whitelist.isWhitelisted(app, "z"));
        assertFalse(Whitelist.isWhitelisted(app, "x"));
    }
}
