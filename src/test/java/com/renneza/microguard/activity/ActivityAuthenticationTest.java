/*
 * Robolectric tests of the PIN screen: ActivityAuthentication's mode comes from the auth_key
 * extra, where 0 sets a PIN entered twice, 1 removes it and 2 asks for it when StartActivity
 * opens. The PIN is stored by TinyDB under the key "Build", and the tests read it back there.
 * Digits are typed by clicking keypad views, after which the main looper is advanced so the
 * handling of a complete entry can run.
 */
package com.renneza.microguard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivityAuthenticationTest {

    @Before
    public void setUp() {
        // Gives the application a test WorkManager before any activity is built.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Reads the stored PIN back through the same TinyDB key the screen uses.
     */
    private final TinyDB tinyDB = new TinyDB(RuntimeEnvironment.getApplication());

    private static ActivityAuthentication open(Intent intent) {
        return Robolectric.buildActivity(ActivityAuthentication.class, intent).setup().get();
    }

    /**
     * Each digit picks its key through c - '0', so '3' clicks auth3; any character other than 0 to
     * 9 would go out of the array's bounds.
     */
    private static void type(Activity activity, String pin) {
        int[] keys = {R.id.auth0, R.id.auth1, R.id.auth2, R.id.auth3, R.id.auth4, R.id.auth5, R.id.auth6, R.id.auth7, R.id.auth8, R.id.auth9};
        for (char c : pin.toCharArray()) activity.findViewById(keys[c - '0']).performClick();
        // 700 ms lets the screen's delayed handling of a full entry run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.mTitle)).getText().toString();
    }

    @Test
    public void aPinIsSetTwiceAskedOnTheNextStartAndRemoved() {
        // The same four digits entered twice store "1234" and end with RESULT_OK.
        ActivityAuthentication set = open(new Intent().putExtra("auth_key", 0));
        type(set, "1234");
        type(set, "1234");
        assertEquals("1234", tinyDB.getString("Build", null));
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());

        // With a PIN stored, StartActivity opens the screen in ask mode 2 and finishes itself.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        Intent ask = shadowOf(start).getNextStartedActivity();
        assertEquals(ActivityAuthentication.class.getName(), ask.getComponent().getClassName());
        assertEquals(2, ask.getIntExtra("auth_key", -1));
        assertTrue(start.isFinishing());

        ActivityAuthentication asked = open(ask);
        // Four 9s are wrong: the title shows the wrong-PIN text, and nothing is launched even
        // after the delay.
        asked.findViewById(R.id.auth9).performClick();
        asked.findViewById(R.id.auth9).performClick();
        asked.findViewById(R.id.auth9).performClick();
        asked.findViewById(R.id.auth9).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auth_pin_wrong), title(asked));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertNull(shadowOf(asked).getNextStartedActivity());
        // The right PIN opens StartActivity again with auth_key 0.
        type(asked, "1234");
        Intent main = shadowOf(asked).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(0, main.getIntExtra("auth_key", -1));

        // Remove mode deletes the stored PIN once it is entered correctly.
        ActivityAuthentication remove = open(new Intent().putExtra("auth_key", 1));
        type(remove, "1234");
        assertNull(tinyDB.getString("Build", null));
        assertEquals(Activity.RESULT_OK, shadowOf(remove).getResultCode());
    }

    /**
     * Two different entries set nothing, and a wrong PIN removes nothing.
     */
    @Test
    public void aMismatchSetsNoPinAndAWrongPinRemovesNone() {
        // Two entries that differ store nothing and send the title back to the enter prompt.
        ActivityAuthentication set = open(new Intent().putExtra("auth_key", 0));
        type(set, "1234");
        type(set, "5678");
        assertNull(tinyDB.getString("Build", null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.auth_pin_enter), title(set));

        // A wrong PIN in remove mode keeps the stored one, and the screen stays open.
        tinyDB.putString("Build", "1234");
        ActivityAuthentication remove = open(new Intent().putExtra("auth_key", 1));
        type(remove, "4321");
        assertEquals("1234", tinyDB.getString("Build", null));
        assertTrue(!remove.isFinishing());
    }
}
