/*
 * Exercises the guardproject screens, each started by explicit intent: the PIN screen, the
 * DeepDetective screen's manual update, three settings screens and the terms pager. setUp switches
 * to this module's application, initializes a test WorkManager, clears TinyDB, and zeroes the
 * static pro and subscription flags on CheckActivity. Because those flags are shared across tests,
 * tearDown clears the pro flag again. The type helper presses digit views looked up by resource
 * name, and pinPad builds the authentication screen in the mode given by auth_key.
 */
package com.renneza.guardproject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.renneza.deepdetective.DeepDetective;
import com.renneza.deepdetective.Helper;
import com.renneza.guardproject.activity.ActivityAuthentication;
import com.renneza.guardproject.activity.ActivityDeepDetective;
import com.renneza.guardproject.activity.settings.SettingsLogging;
import com.renneza.guardproject.activity.settings.SettingsProtection;
import com.renneza.guardproject.activity.settings.SettingsSupport;
import com.renneza.guardproject.utility.adapter.TermsPagerAdapter;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.activity.StartActivity;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.utility.Utility;
import com.renneza.microguard.activity.settings.SettingsTest;
import com.renneza.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** The guardproject duplicates, each started by an explicit intent (nothing in the program routes to them). */
@RunWith(RobolectricTestRunner.class)
public class GuardprojectScreensTest {
    private Context context;
    private TinyDB tinyDB;

    @Before
    public void setUp() throws Exception {
        SettingsTest.useThisApplication();
        context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        tinyDB = new TinyDB(context);
        // Clearing storage keeps a stored PIN or settings choice from leaking between tests.
        tinyDB.clear();
        CheckActivity.__hasPro = 0;
        CheckActivity.__hasSubscription = 0;
    }

    @After
    public void tearDown() {
        CheckActivity.__hasPro = 0;
    }

    private static void type(Activity pad, String pin) {
        // Each character selects a view named "auth" plus that character.
        for (char c : pin.toCharArray())
            pad.findViewById(pad.getResources().getIdentifier("auth" + c, "id", pad.getPackageName())).performClick();
        // Idling the main looper for a second lets handling that was posted after the last digit
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static Activity pinPad(int authKey) {
        // The mode comes from auth_key. In pinScreenSetsAPinAndChecksIt, 0 sets a PIN entered
        // twice and 2 asks for the stored one.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityAuthentication.class).putExtra("auth_key", authKey);
        return Robolectric.buildActivity(ActivityAuthentication.class, intent).setup().get();
    }

    @Test
    public void pinScreenSetsAPinAndChecksIt() {
        Activity set = pinPad(0);
        type(set, "1234");
        type(set, "1234");
        // A matching second entry stores the PIN under "Build" and closes the screen.
        assertEquals("1234", tinyDB.getString("Build", null));
        assertTrue(set.isFinishing());

        Activity ask = pinPad(2);
        type(ask, "9999");
        // A wrong PIN keeps the screen open.
        assertTrue(!ask.isFinishing());
        type(ask, "1234");
        // The right PIN opens StartActivity.
        assertEquals(StartActivity.class.getName(), shadowOf(ask).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deepDetectiveManualUpdateAsksTheCloudOnlyForAPaidUser() throws Exception {
        DeepDetective dd = Helper.fresh(context);
        CloudServer server = Helper.cloud(context, "[{\"version\":5,\"key\":\"com.spy.five\",\"malware\":\"Spy.Five\"}]");
        try {
            ActivityDeepDetective screen = Robolectric.setupActivity(ActivityDeepDetective.class);
            TextView signature = screen.findViewById(R.id.signature);
            screen.findViewById(R.id.mButtonUpdateSignature).performClick();
            // An unpaid user gets the error toast and no request reaches the server.
            assertEquals(screen.getString(R.string.error_signature), ShadowToast.getTextOfLatestToast());
            assertTrue(server.requests().isEmpty());

            dd.isProUser = true;
            screen.findViewById(R.id.mButtonUpdateSignature).performClick();
            // Once the user is paid, the click starts an asynchronous load, so the test waits for
            // the success toast.
            Helper.await(() -> screen.getString(R.string.success_dd_live_signature_update).equals(ShadowToast.getTextOfLatestToast()));
            // The signature field shows the version that was just stored.
            assertEquals("dd-live-5", signature.getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void settingsScreensStoreTheirChoices() {
        // protection: the stealth switch is stored, a mode change restarts running protection twice
        SettingsProtection protection = Robolectric.setupActivity(SettingsProtection.class);
        protection.findViewById(R.id.stealth).performClick();
        assertTrue(Settings.isStealthMode(context));
        // Marking protection as running is what makes the mode change below send toggle
        // broadcasts.
        tinyDB.putBoolean(Settings.getSaveKeyProtection(), true);
        SeekBar mode = protection.findViewById(R.id.seekbarProtectionMode);
        // Calling the listener directly with fromUser set to true stands in for the user dragging
        // the bar to position 1.
        shadowOf(mode).getOnSeekBarChangeListener().onProgressChanged(mode, 1, true);
        assertEquals(1, Settings.getProtectionMode(context));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Exactly two toggleProtection broadcasts are expected.
        assertEquals(2, sent.stream().filter(i -> Utility.IntentFilter.toggleProtection(context).equals(i.getAction())).count());

        // logging: the report limit is stored only with pro
        CheckActivity.__hasPro = 1;
        SettingsLogging logging = Robolectric.setupActivity(SettingsLogging.class);
        SeekBar reports = logging.findViewById(R.id.seekbarReports);
        shadowOf(reports).getOnSeekBarChangeListener().onProgressChanged(reports, 0, true);
        // Position 0 of the reports bar is stored as a limit of 25 because pro is set.
        assertEquals(25, Settings.getMaxReports(context));

        // support: sharing goes through the system chooser
        SettingsSupport support = Robolectric.setupActivity(SettingsSupport.class);
        support.findViewById(R.id.share).performClick();
        // Sharing must go through the system chooser.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(support).getNextStartedActivity().getAction());
    }

    @Test
    public void termsPagerPagesThroughToTheEnd() {
        FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
        ViewPager pager = new ViewPager(host);
        // FragmentPagerAdapter uses the container's id to name its fragments, so the pager needs
        // an id before the adapter is set.
        pager.setId(R.id.mViewPager);
        host.setContentView(pager);
        TermsPagerAdapter adapter = new TermsPagerAdapter(host.getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        TermsPagerAdapter.FirstlaunchPage1 page1 = new TermsPagerAdapter.FirstlaunchPage1();
        TermsPagerAdapter.FirstlaunchPage2 page2 = new TermsPagerAdapter.FirstlaunchPage2();
        TermsPagerAdapter.FirstlaunchPage3 page3 = new TermsPagerAdapter.FirstlaunchPage3();
        // The flag is held in an array so the anonymous listener can set it.
        boolean[] done = {false};
        page1.setListener(new TermsPagerAdapter.FirstlaunchPage1.Page1Listener() {
            public void pressed() { pager.setCurrentItem(1); }
            public void declined() { }
        });
        page2.setListener(new TermsPagerAdapter.FirstlaunchPage2.Page2Listener() {
            public void accepted() { pager.setCurrentItem(2); }
            public void declined() { }
        });
        page3.setListener(new TermsPagerAdapter.FirstlaunchPage3.Page3Listener() {
            public void accepted() { done[0] = true; }
            public void declined() { }
        });
        adapter.add(page1);
        adapter.add(page2);
        adapter.add(page3);
        pager.setAdapter(adapter);
        // Idling lets the pager attach the fragments and create their views before getView is
        // called.
        shadowOf(Looper.getMainLooper()).idle();

        page1.getView().findViewById(R.id.mSkip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        page2.getView().findViewById(R.id.mButtonPos).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, pager.getCurrentItem());
        // No idle step follows this click, because page 3's accept sets the flag directly.
        page3.getView().findViewById(R.id.mButtonPos).performClick();
        assertTrue(done[0]);
    }
}
