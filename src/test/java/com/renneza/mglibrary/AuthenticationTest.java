/*
 * Drives mglibrary's Authentication PIN pad in three modes chosen by the passcode_status extra (1
 * sets, 0 checks, 3 removes) and reads the outcome from the "Build" entry in PreferenceStore.
 */
package com.renneza.mglibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The PIN pad sets (entered twice), checks and removes the passcode stored under "Build".
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    private final PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());

    private static Authentication open(int status) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Authentication.class).putExtra("passcode_status", status);
        return Robolectric.buildActivity(Authentication.class, intent).setup().get();
    }

    private static void enter(Authentication pad, String pin) {
        int[] keys = {R.id.b_0, R.id.b_1, R.id.b_2, R.id.b_3, R.id.b_4, R.id.b_5, R.id.b_6, R.id.b_7, R.id.b_8, R.id.b_9};
        // Subtracting '0' maps a digit character to its index in keys.
        for (char c : pin.toCharArray()) pad.findViewById(keys[c - '0']).performClick();
        // Idling 150 ms lets handling posted after the last digit run.
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
    }

    @Test
    public void setCheckAndRemoveThePasscode() {
        Authentication set = open(1);
        enter(set, "1234");
        enter(set, "4321");
        // A mismatched second entry stores nothing and the pad stays open, so a new pair of
        // entries is then needed.
        assertEquals("", prefs.getString("Build", ""));
        assertFalse(set.isFinishing());
        enter(set, "1234");
        enter(set, "1234");
        assertEquals("1234", prefs.getString("Build", ""));
        assertTrue(set.isFinishing());

        Authentication check = open(0);
        enter(check, "0000");
        assertFalse(check.isFinishing());
        enter(check, "1234");
        assertTrue(check.isFinishing());

        Authentication remove = open(3);
        enter(remove, "9999");
        // A wrong PIN in remove mode leaves the stored passcode in place.
        assertEquals("1234", prefs.getString("Build", ""));
        enter(remove, "1234");
        assertEquals("", prefs.getString("Build", ""));
        assertTrue(remove.isFinishing());
    }
}
