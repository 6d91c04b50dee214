/*
 * Opens the purchase screen on a device without the Play Store and checks four results: the
 * billing failure shows the error panel instead of the offer, neither PRO nor a subscription is
 * granted, the pager holds a single page, and a retry ends in the same state. The static pro and
 * subscription flags on CheckActivity are reset first, because other tests set them directly.
 */
package com.renneza.microguard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ActivityInAppTest {

    @Test
    public void playBillingIsQueriedAndItsErrorShownWithNothingGranted() throws Exception {
        com.renneza.microguard.activity.settings.SettingsTest.useThisApplication();
        Context context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        new TinyDB(context).clear();
        CheckActivity.__hasPro = 0;
        CheckActivity.__hasSubscription = 0;

        ActivityInApp inApp = Robolectric.setupActivity(ActivityInApp.class);
        // Runs the tasks posted to the main looper, so the billing outcome is applied before the
        // panels are checked.
        shadowOf(Looper.getMainLooper()).idle();
        // no Play Store here: the billing service is unavailable, the error panel replaces the offer
        assertEquals(View.VISIBLE, inApp.findViewById(R.id.no_internet).getVisibility());
        assertEquals(View.GONE, inApp.findViewById(R.id.content).getVisibility());
        String error = ((TextView) inApp.findViewById(R.id.no_internet_error)).getText().toString();
        // Only the prefix is compared, since the code after "(E=" depends on what the billing
        // client reports.
        assertTrue(error, error.startsWith(inApp.getString(R.string.gplay_error) + " (E="));
        assertFalse(CheckActivity.hasPro(context) || CheckActivity.hasSubscription(context));
        // With nothing bought, the subscription level reads as None rather than some paid tier.
        assertEquals(CheckActivity.Subscription.None, CheckActivity.getSubscription(context));
        // the pager shows the one PRO page
        assertEquals(1, ((androidx.viewpager.widget.ViewPager) inApp.findViewById(R.id.mViewPager)).getAdapter().getCount());

        // retry asks Play again and ends in the same state
        inApp.findViewById(R.id.try_again).performClick();
        // Advances the looper by a second so the retried billing query can post its outcome.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(View.VISIBLE, inApp.findViewById(R.id.no_internet).getVisibility());
    }
}
