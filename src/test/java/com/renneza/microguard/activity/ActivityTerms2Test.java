/*
 * Walks the terms flow of ActivityTerms2, both on its own and when StartActivity starts it for a
 * result. Declining must cancel and close both screens, and accepting the documents must return OK
 * and stop StartActivity from asking again. The press helper clicks a button inside the page view
 * that TermsPagerAdapter returns for an index. It then idles the main looper, so a page change or
 * finish posted by the click has happened before the next check. One test recreates the activity
 * first to show that the pages shown after a rebuild still reach it.
 */
package com.renneza.microguard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.utility.adapter.TermsPagerAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ActivityTerms2Test {

    @Before
    public void setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Looks up the page's view through the adapter for that index, clicks the given button in it,
     * then runs what the click posted.
     */
    private static void press(ViewPager pager, int page, int button) {
        ((TermsPagerAdapter) pager.getAdapter()).getItem(page).getView().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void decliningKeepsTheAppFromStarting() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // StartActivity asks for the terms with a for-result start, and its intent is reused so
        // ActivityTerms2 gets the same extras it would receive.
        ShadowActivity.IntentForResult request = shadowOf(start).getNextStartedActivityForResult();
        ActivityTerms2 terms = Robolectric.buildActivity(ActivityTerms2.class, request.intent).setup().get();
        // The back button is the decline: the terms screen finishes with RESULT_CANCELED.
        terms.findViewById(R.id.mBack).performClick();
        assertTrue(terms.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(terms).getResultCode());

        // Handing the cancel back finishes StartActivity as well, and leaves firstLaunch unset or
        // true, so the terms come again on the next start.
        shadowOf(start).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(start.isFinishing());
        assertTrue(new TinyDB(start).getBoolean("firstLaunch", true));
    }

    /** Turned while the terms are shown: the pages it shows again still answer their buttons. */
    @Test
    public void afterARecreationThePagesStillLeadOn() {
        ActivityController<ActivityTerms2> controller = Robolectric.buildActivity(ActivityTerms2.class).setup();
        // recreate tears the activity down and builds it again, as a rotation does.
        controller.recreate();
        ActivityTerms2 terms = controller.get();
        ViewPager pager = terms.findViewById(R.id.mViewPager);
        // The activity's own skip button moves the pager from page 0 to page 1.
        terms.findViewById(R.id.mSkip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        press(pager, 1, R.id.mButtonPos);
        press(pager, 2, R.id.mButtonPos);
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
    }

    /**
     * Declining a document goes back to the first page; accepting both ends the flow.
     */
    @Test
    public void acceptingTheThreePagesReturnsOkAndIsNotAskedAgain() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(start).getNextStartedActivityForResult();
        ActivityTerms2 terms = Robolectric.buildActivity(ActivityTerms2.class, request.intent).setup().get();
        ViewPager pager = terms.findViewById(R.id.mViewPager);

        // Trace: skip on page 0 goes to 1; decline on page 1 goes back to 0; skip again, then
        // accept on 1 goes to 2; accept on 2 finishes with OK.
        press(pager, 0, R.id.mSkip);
        assertEquals(1, pager.getCurrentItem());
        press(pager, 1, R.id.mButtonNeg);
        assertEquals(0, pager.getCurrentItem());
        press(pager, 0, R.id.mSkip);
        press(pager, 1, R.id.mButtonPos);
        assertEquals(2, pager.getCurrentItem());
        assertFalse(terms.isFinishing());
        press(pager, 2, R.id.mButtonPos);
        assertTrue(terms.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());

        // An OK result keeps StartActivity open.
        shadowOf(start).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(start.isFinishing());
        // A fresh start must not ask again: every for-result request it makes has no explicit
        // component, so none of them opens ActivityTerms2.
        StartActivity later = Robolectric.buildActivity(StartActivity.class).setup().get();
        for (ShadowActivity.IntentForResult next; (next = shadowOf(later).getNextStartedActivityForResult()) != null; )
            assertNull(next.intent.getComponent());
    }
}
