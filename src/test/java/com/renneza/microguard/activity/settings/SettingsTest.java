/*
 * Robolectric tests for the settings hub, its sub-screens (general, protection, logging, support,
 * whitelist) and the static getters of Settings and Language. setUp points DeviceStatus's static
 * instance at this application by reflection, initialises a test WorkManager, clears TinyDB and
 * zeroes the three licence flags. tearDown clears the store again and restores the default locale,
 * which the language tests change. click performs a click, drains the main looper and returns the
 * next started intent. When a test changes a licence flag, it reopens the screen so that the
 * screen reads the new flag at creation.
 */
package com.renneza.microguard.activity.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.renneza.deepdetective.Helper;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.DeviceStatus;
import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.activity.ActivityAuthentication;
import com.renneza.microguard.activity.ActivityInApp;
import com.renneza.microguard.receiver.BootUpReceiver;
import com.renneza.microguard.utility.Utility;
import com.renneza.microguard.utility.adapter.LanguageListAdapter;
import com.renneza.microguard.utility.admin.DeviceAdmin;
import com.renneza.microguard.utility.language.Language;
import com.renneza.module.myps.activity.MYPSLogin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Context context;
    private TinyDB tinyDB;

    /** DeviceStatus.getInstance() is static: point it at this test's application. */
    public static void useThisApplication() throws Exception {
        // Throws NoSuchFieldException if the class has no field named deviceInstance.
        java.lang.reflect.Field instance = DeviceStatus.class.getDeclaredField("deviceInstance");
        instance.setAccessible(true);
        // The field is static, so set is given a null target.
        instance.set(null, RuntimeEnvironment.getApplication());
    }

    @Before
    public void setUp() throws Exception {
        useThisApplication();
        context = RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(context);
        tinyDB = new TinyDB(context);
        // Clearing the store makes each test start from the defaults, which several assertions
        // rely on, such as the 150 report limit and boot being off.
        tinyDB.clear();
        CheckActivity.__hasPro = 0;
        CheckActivity.__hasSubscription = 0;
        // All three licence flags are zeroed, so every test starts unpaid.
        CheckActivity.__isLifeTime = 0;
    }

    @After
    public void tearDown() {
        CheckActivity.__hasPro = 0;
        tinyDB.clear();
        // Locale.setDefault is JVM-wide; without this reset, the German choice would carry into
        // later tests.
        Locale.setDefault(Locale.US);
    }

    private static <T extends Activity> T open(Class<T> screen) {
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** Clicks a view and returns the activity it started (null if none). */
    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedActivity removes the intent it returns, so a second call does not return
        // the same intent.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void clickDialogButton(int button) {
        // The button is looked up among the newest dialog's views, so the dialog must already be
        // showing.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void hubOpensEachScreenAndShowsTheFreeEdition() {
        Settings settings = open(Settings.class);
        // With every licence flag at 0, both labels show the free edition.
        assertEquals("FREE", ((TextView) settings.findViewById(R.id.current_version)).getText().toString());
        assertEquals("FREE Edition", ((TextView) settings.findViewById(R.id.edition)).getText().toString());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.inAppArea).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.manageSubArea).getVisibility());

        // Rows and screens are paired by index, so both must list the same number of entries in
        // the same order.
        int[] rows = {R.id.general, R.id.protection, R.id.logging, R.id.support, R.id.inApp, R.id.myPS};
        List<Class<? extends Activity>> screens = Arrays.asList(SettingsGeneral.class, SettingsProtection.class,
                SettingsLogging.class, SettingsSupport.class, ActivityInApp.class, MYPSLogin.class);
        for (int i = 0; i < rows.length; i++) {
            Intent intent = click(settings, rows[i]);
            assertEquals(screens.get(i).getName(), intent.getComponent().getClassName());
            // the screen opens from the intent the hub sent
            assertFalse(Robolectric.buildActivity(screens.get(i), intent).setup().get().isFinishing());
        }
    }

    @Test
    public void generalStoresBootAndNotificationsAndAsksForDeviceAdmin() throws Exception {
        SettingsGeneral general = open(SettingsGeneral.class);
        // from Android O the notification row opens the system's app notification settings
        Intent intent = click(general, R.id.notifications);
        // The intent names this app through EXTRA_APP_PACKAGE.
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
        assertEquals(context.getPackageName(), intent.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE));

        // autostart: stored and the boot receiver enabled, then off again
        ComponentName boot = new ComponentName(context, BootUpReceiver.class);
        // Unpaid with an empty store, boot defaults to off.
        assertFalse(Settings.isBoot(context));
        general.findViewById(R.id.deviceBoot).performClick();
        assertTrue(Settings.isBoot(context));
        // Turning autostart on also enables BootUpReceiver in the package manager; turning it off
        // disables it again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context.getPackageManager().getComponentEnabledSetting(boot));
        general.findViewById(R.id.deviceBoot).performClick();
        // The fallback given here is true, so reading false proves that a false value was stored.
        assertFalse(tinyDB.getBoolean(Settings.SAVE_KEY_STARTUP, true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, context.getPackageManager().getComponentEnabledSetting(boot));

        // device admin is a pro feature: unpaid the row leads to the purchase screen
        assertEquals(View.VISIBLE, general.findViewById(R.id.proAdmin).getVisibility());
        // Unpaid, the admin row opens the purchase screen.
        assertEquals(ActivityInApp.class.getName(), click(general, R.id.mAdmin).getComponent().getClassName());

        // paid (set by this test): the explanation, then the system's request for DeviceAdmin
        CheckActivity.__hasPro = 1;
        // Reopened so the screen sees the flag just set.
        general = open(SettingsGeneral.class);
        // Paid, the row shows an explanation dialog instead of starting an activity, so click
        // returns null.
        assertNull(click(general, R.id.mAdmin));
        clickDialogButton(R.id.mButtonPos);
        Intent request = shadowOf(general).getNextStartedActivityForResult().intent;
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.getAction());
        // The request names DeviceAdmin as the admin component.
        assertEquals(new ComponentName(context, DeviceAdmin.class), request.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
        // the receiver is registered with its policies
        assertEquals(R.xml.device_admin, context.getPackageManager().getReceiverInfo(new ComponentName(context, DeviceAdmin.class),
                PackageManager.GET_META_DATA).metaData.getInt(DeviceAdminReceiver.DEVICE_ADMIN_META_DATA));
    }

    @Test
    public void belowOTheNotificationSwitchShowsAndStoresTheSetting() {
        // SDK_INT is a static field; the real value is kept so the finally block can restore it
        // for later tests.
        int sdk = Build.VERSION.SDK_INT;
        // N_MR1 is API 25, one below O.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            // on by default
            SettingsGeneral general = open(SettingsGeneral.class);
            // With an empty store, the old-style switch starts checked.
            assertTrue(((SwitchCompat) general.findViewById(R.id.switchNotificationOld)).isChecked());
            general.findViewById(R.id.notificationOld).performClick();
            assertFalse(Settings.isNotificationsEnabled(context));
            // A freshly opened screen reads the stored false, so its switch is unchecked.
            assertFalse(((SwitchCompat) open(SettingsGeneral.class).findViewById(R.id.switchNotificationOld)).isChecked());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void languageChoiceIsStoredAndRestartsTheScreenInThatLocale() {
        SettingsGeneral general = open(SettingsGeneral.class);
        assertEquals("English", ((TextView) general.findViewById(R.id.mLanguageName)).getText().toString());
        general.findViewById(R.id.language).performClick();
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.mListView);
        LanguageListAdapter adapter = (LanguageListAdapter) list.getAdapter();
        int german = 0;
        while (!adapter.getItem(german).getLocale().getLanguage().equals("de")) german++;
        // The item click uses a null view and an id of 0; the adapter position is what selects the
        // language.
        list.performItemClick(null, german, 0);

        assertEquals("de", tinyDB.getString("language", null));
        // Choosing a language also changes the JVM default locale, which tearDown resets.
        assertEquals("de", Locale.getDefault().getLanguage());
        // The screen finishes and starts itself again with an intent that the next lines rebuild
        // into a new activity.
        assertTrue(general.isFinishing());
        Intent restart = shadowOf(general).getNextStartedActivity();
        assertEquals(SettingsGeneral.class.getName(), restart.getComponent().getClassName());
        SettingsGeneral restarted = Robolectric.buildActivity(SettingsGeneral.class, restart).setup().get();
        assertEquals("Deutsch", ((TextView) restarted.findViewById(R.id.mLanguageName)).getText().toString());
        // The restarted screen's resources carry the German locale.
        assertEquals("de", restarted.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void languageLoadKeepsASupportedDeviceLanguageAndFallsBackToEnglish() {
        // An Italian device locale is kept as "it"; a Japanese one falls back to "en".
        Locale.setDefault(Locale.ITALY);
        Language.load(context);
        assertEquals("it", Language.getLanguage());
        // The stored key is removed so the second load goes by the device locale alone.
        tinyDB.removeKey("language");
        Locale.setDefault(Locale.JAPAN);
        Language.load(context);
        assertEquals("en", Language.getLanguage());
        assertEquals(new Locale("en"), Language.getLocale());
    }

    @Test
    public void theAppStartAppliesTheStoredLanguage() throws Exception {
        tinyDB.putString("language", "de");
        // The restart runs the app start code, which applies the stored "de" to the application's
        // resources.
        Helper.restartApp(RuntimeEnvironment.getApplication());
        assertEquals("de", context.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals("Deutsch", ((TextView) open(SettingsGeneral.class).findViewById(R.id.mLanguageName)).getText().toString());
    }

    @Test
    public void protectionOpensThePinScreenStoresModesAndLocksAutoProtection() {
        SettingsProtection protection = open(SettingsProtection.class);
        Intent pin = click(protection, R.id.mPasscode);
        assertEquals(ActivityAuthentication.class.getName(), pin.getComponent().getClassName());
        // The PIN screen is opened with auth_key 0.
        assertEquals(0, pin.getIntExtra("auth_key", -1));

        List<Intent> restarts = new ArrayList<>();
        // Each broadcast on the restart-protection action is collected, which lets the test count
        // the broadcasts.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                restarts.add(intent);
            }
        }, new IntentFilter(Utility.IntentFilter.restartProtection(context)));
        SeekBar mode = protection.findViewById(R.id.seekbarProtectionMode);
        // The listener is called directly with progress 2 and fromUser true; the SeekBar's own
        // progress is not changed.
        shadowOf(mode).getOnSeekBarChangeListener().onProgressChanged(mode, 2, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Settings.getProtectionMode(context));
        // A mode change sends exactly one restart-protection broadcast.
        assertEquals(1, restarts.size());

        protection.findViewById(R.id.hardened).performClick();
        assertTrue(Settings.isHardenedMode(context));

        // unpaid: the auto-protection time stays at its default and the row leads to the purchase screen
        SeekBar auto = protection.findViewById(R.id.seekbarAutoProtection);
        assertEquals(View.VISIBLE, protection.findViewById(R.id.proAutoProtect).getVisibility());
        // Unpaid, progress 5 writes nothing: the -2 fallback shows that no value was stored.
        shadowOf(auto).getOnSeekBarChangeListener().onProgressChanged(auto, 5, true);
        assertEquals(-2, tinyDB.getInt(Settings.SAVE_KEY_AUTOTOGGLETIME, -2));
        assertEquals(ActivityInApp.class.getName(), click(protection, R.id.proAutoProtect).getComponent().getClassName());
    }

    @Test
    public void storedLimitsOutsideTheirTablesAreResetToTheDefaults() {
        // 42 and 1234 are not in the allowed tables, so the getters return the defaults 150 and
        // 300000.
        tinyDB.putInt(Settings.SAVE_KEY_MAX_REPORTS, 42);
        tinyDB.putInt(Settings.SAVE_KEY_AUTOTOGGLETIME, 1234);
        assertEquals(150, Settings.getMaxReports(context));
        assertEquals(300000, Settings.getAutoProtectionTime(context));
        // The report getter also writes the default back to the store.
        assertEquals(150, tinyDB.getInt(Settings.SAVE_KEY_MAX_REPORTS, 0));
        // the boot default follows the licence
        assertFalse(Settings.isBoot(context));
        CheckActivity.__hasPro = 1;
        // With pro set, the boot default turns on.
        assertTrue(Settings.isBoot(context));
    }

    @Test
    public void loggingIsLockedUnpaidAndListsIgnoredAppsWhenPaid() {
        // The ignored list is stored before the screen opens so the paid screen can list it.
        tinyDB.putListString(Settings.SAVE_KEY_IGNOREALWAYS, new ArrayList<>(Arrays.asList("com.example.chat")));
        SettingsLogging logging = open(SettingsLogging.class);
        assertEquals(View.VISIBLE, logging.findViewById(R.id.mProIgnored).getVisibility());
        assertEquals(ActivityInApp.class.getName(), click(logging, R.id.ignoredApps).getComponent().getClassName());
        SeekBar reports = logging.findViewById(R.id.seekbarReports);
        // Unpaid, progress 5 leaves the limit at 150; paid, the same progress gives 500.
        shadowOf(reports).getOnSeekBarChangeListener().onProgressChanged(reports, 5, true);
        assertEquals(150, Settings.getMaxReports(context));

        CheckActivity.__hasPro = 1;
        logging = open(SettingsLogging.class);
        reports = logging.findViewById(R.id.seekbarReports);
        shadowOf(reports).getOnSeekBarChangeListener().onProgressChanged(reports, 5, true);
        assertEquals(500, Settings.getMaxReports(context));
        // Paid, the ignored apps row expands in place and starts no activity.
        assertNull(click(logging, R.id.ignoredApps));
        assertEquals(View.VISIBLE, logging.findViewById(R.id.ignoredAppsAll).getVisibility());
        androidx.recyclerview.widget.RecyclerView list = logging.findViewById(R.id.ignoredAppsRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void supportOpensTheFaqAndSharesAndWhitelistStoresItsSwitch() {
        SettingsSupport support = open(SettingsSupport.class);
        // The mail row opens the FAQ address; the customtabs SESSION extra marks it as a Custom
        // Tabs intent.
        Intent faq = click(support, R.id.mail);
        assertEquals(Intent.ACTION_VIEW, faq.getAction());
        assertEquals("https://www.examplevendor.example/en/faq", faq.getDataString());
        assertTrue(faq.hasExtra("android.support.customtabs.extra.SESSION"));
        Intent share = click(support, R.id.share);
        Intent sent = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // The share intent may be a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT, so
        // either form is accepted.
        assertEquals(Intent.ACTION_SEND, (sent != null ? sent : share).getAction());
        // The stop row asks for confirmation with close_restart, formatted with the app name.
        support.findViewById(R.id.stop).performClick();
        assertEquals(String.format(support.getString(R.string.close_restart), support.getString(R.string.app_name)),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mTitleNormal)).getText().toString());

        SettingsWhitelist whitelist = open(SettingsWhitelist.class);
        // With an empty store, the system-apps switch starts off.
        assertFalse(((SwitchCompat) whitelist.findViewById(R.id.switchWhistlist)).isChecked());
        whitelist.findViewById(R.id.mSystem).performClick();
        assertTrue(Settings.isWhitelistWithSystemApp(context));
        // A reopened screen reads the stored true, so its switch is checked.
        assertTrue(((SwitchCompat) open(SettingsWhitelist.class).findViewById(R.id.switchWhistlist)).isChecked());
    }
}
