/*
 * Robolectric tests of the MYPS housekeeping worker and the license and session state it keeps,
 * run against a local AccountServer that answers every request with HTTP 401. Each test starts
 * with emptied default preferences that point MYPS.KEY_SERVER_URL at that server. It signs in by
 * storing tokens through SessionManager and runs MYPSWorker once, synchronously, through doWork.
 * It then checks the paths the server recorded, the stored run times and the authentication and
 * license state. The 401 refusal leaves the session unauthenticated, so any test that runs the
 * worker twice signs in again between the runs.
 */
package com.renneza.module.myps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestWorkerBuilder;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.gson.Gson;
import com.renneza.module.myps.model.LoginResponse;
import com.renneza.module.myps.model.basic.CheckActivation;
import com.renneza.stubs.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MYPSWorkerTest {
    /**
     * One hour in milliseconds (3,600,000), used to place earlier run times and expiry dates
     * relative to now.
     */
    private static final long HOUR = TimeUnit.HOURS.toMillis(1);

    private Context context;
    private SharedPreferences preferences;
    private SessionManager session;
    private AccountServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Emptied first so no tokens, activation or run history from another test carry over; the
        // server URL is written only after this, or the clear would drop it.
        preferences.edit().clear().commit();
        server = AccountServer.start();
        preferences.edit().putString(MYPS.KEY_SERVER_URL, server.url()).commit();
        // Built only once the server URL is stored.
        session = new SessionManager(context);
    }

    @After
    public void tearDown() {
        // Frees the server's port and its handler thread after each test.
        server.stop();
    }

    /** Signs in as the server would: access token valid for accessSeconds, refresh token for a day. */
    private void signIn(int accessSeconds) {
        LoginResponse login = new LoginResponse();
        login.result = new LoginResponse.Result();
        login.result.accessToken = "access";
        // An expiry of 0 seconds gives an access token that is already expired, which
        // anExpiredAccessTokenIsRefreshedFirst relies on.
        login.result.expireInSeconds = accessSeconds;
        login.result.refreshToken = "refresh";
        login.result.refreshTokenExpireInSeconds = 86400;
        session.saveAuthToken(login);
    }

    private ListenableWorker.Result work() {
        // Calling doWork directly runs the worker on this thread, outside WorkManager's scheduling
        // and constraints, so the server requests and stored state can be checked right after the
        // call returns.
        return TestWorkerBuilder.from(context, MYPSWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
    }

    private static CheckActivation activation(String json) {
        // Gson fills only the fields present in the JSON and leaves the rest at their defaults, so
        // each test gives just id, expireDate or lifetime.
        return new Gson().fromJson(json, CheckActivation.class);
    }

    @Test
    public void initSchedulesTheHousekeepingWork() throws Exception {
        // The test WorkManager has to exist before MYPS.init enqueues anything, or getInstance
        // would fail.
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        MYPS.init(context);
        // get() blocks on the future; the unique name and tag are the ones MYPS.init is expected
        // to use.
        List<WorkInfo> work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("myps-housekeeping").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        assertTrue(work.get(0).getTags().contains("tag-myps-housekeeping"));
    }

    @Test
    public void signedOutDoesNothing() {
        assertEquals(ListenableWorker.Result.success(), work());
        // With no session, the worker succeeds without contacting the server or recording a run.
        assertTrue(server.requests().isEmpty());
        assertTrue(session.getLastWorkerRequest().isEmpty());
    }

    @Test
    public void signedInAsksForALicenseWhichTheServerRefuses() {
        signIn(3600);
        assertEquals(ListenableWorker.Result.success(), work());
        // no activation stored: the worker falls back to the free (or Play) license
        assertEquals(Arrays.asList("/api/services/app/License/FreeLicense"), server.requests());
        assertFalse(MYPS.isLicenseActive(context));
        // Even a refused request counts as one run in the stored history.
        assertEquals(1, session.getLastWorkerRequest().size());
        // the refusal of the token marks it expired: the user has to log in again
        assertFalse(MYPS.isAuthenticated(context));
    }

    @Test
    public void anExpiredAccessTokenIsRefreshedFirst() {
        signIn(0);
        // Still authenticated with an expired access token, because the refresh token is valid for
        // a day.
        assertTrue(MYPS.isAuthenticated(context));
        work();
        // The refresh has to come before any license request; once it is refused, the user is no
        // longer authenticated.
        assertEquals("/api/TokenAuth/RefreshToken", server.requests().get(0));
        assertFalse(MYPS.isAuthenticated(context));
    }

    @Test
    public void atMostTwoRunsIn24Hours() {
        signIn(3600);
        long now = System.currentTimeMillis();
        // Of the runs 2 h and 30 h ago, only the first falls within the last 24 h, so one more run
        // is allowed and it makes a single request.
        session.addLastTimeWorkerRequest(new ArrayList<>(Arrays.asList(now - 2 * HOUR, now - 30 * HOUR)));
        work();
        assertEquals(1, server.requests().size());

        // the run just made and the one 2 hours ago: the next is skipped (signed in afresh, since
        // the refusal expired the token)
        signIn(3600);
        work();
        assertEquals(1, server.requests().size());
        // Now, −2 h and −30 h: the run that was skipped is not recorded, and the 30-hour-old entry
        // is still stored.
        assertEquals(3, session.getLastWorkerRequest().size());
    }

    @Test
    public void aStoredActivationIsCheckedAtMostHourlyAndKeptWhenRefused() {
        signIn(3600);
        // An expiry far in the future, so the stored activation counts as active.
        session.saveActivation(activation("{\"id\":\"a1\",\"expireDate\":\"2999-01-01T00:00:00.000\"}"));
        work();
        // With an activation stored, the worker asks for that activation instead of the free
        // license.
        assertEquals(Arrays.asList("/api/services/app/License/GetActivation"), server.requests());
        // The 401 answer leaves the stored activation in place.
        assertTrue(MYPS.isLicenseActive(context));

        signIn(3600);
        work();
        // A second run within the hour sends no new request.
        assertEquals(1, server.requests().size());
    }

    @Test
    public void sevenDaysOfflineLogsOut() {
        signIn(3600);
        // The offline date is stored as a string of epoch milliseconds; six days ago keeps the
        // session.
        preferences.edit().putString("user_offline_date", String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(6))).commit();
        work();
        assertTrue(SessionManager.isAuthenticated(context, false));

        signIn(3600);
        preferences.edit().putString("user_offline_date", String.valueOf(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8))).commit();
        int before = server.requests().size();
        work();
        assertFalse(SessionManager.isAuthenticated(context, false));
        // After eight days the session is dropped without any request to the server.
        assertEquals(before, server.requests().size());
    }

    @Test
    public void onlyAnUnexpiredOrLifetimeActivationIsAnActiveLicense() {
        assertFalse(MYPS.isLicenseActive(context));
        // A past date, a future date, lifetime, and an unparsable date: only the future date and
        // lifetime count as active.
        session.saveActivation(activation("{\"expireDate\":\"2000-01-01T00:00:00.000\"}"));
        assertFalse(MYPS.isLicenseActive(context));
        session.saveActivation(activation("{\"expireDate\":\"2999-01-01T00:00:00.000\"}"));
        assertTrue(MYPS.isLicenseActive(context));
        session.saveActivation(activation("{\"lifetime\":true}"));
        assertTrue(MYPS.isLicenseActive(context));
        session.saveActivation(activation("{\"expireDate\":\"soon\"}"));
        assertFalse(MYPS.isLicenseActive(context));
        // logging out drops the activation
        session.logout();
        assertFalse(MYPS.isLicenseActive(context));
    }

    /** The reminder of a licence's end: for 0 to 7 days left, not for more or a lifetime one. */
    @Test
    public void anActivationEndingWithinAWeekIsRemindedOf() {
        // Without this permission the shadow would not record any notification.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        // Matches the expireDate format used by the activations above.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
        // Lifetime, about 10 days and about 3 days left; the extra hour keeps the time left above
        // 10 and 3 whole days while the test runs.
        for (String json : Arrays.asList("{\"lifetime\":true}",
                "{\"expireDate\":\"" + format.format(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(10) + HOUR) + "\"}",
                "{\"expireDate\":\"" + format.format(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(3) + HOUR) + "\"}")) {
            // Signed in again for each pass, since the refusal during the previous pass expired
            // the token.
            signIn(3600);
            // An empty run history, so earlier passes do not trigger the limit of two runs in 24
            // hours.
            session.addLastTimeWorkerRequest(new ArrayList<>());
            session.saveActivation(activation(json));
            work();
        }
        // Only the activation with 3 days left produces a notification.
        assertEquals(1, notifications.size());
        assertEquals("Your license ends in 3 days.", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
    }
}
