/*
 * Robolectric tests for ActivityWhitelist. Before each test, three packages are installed in the
 * shadow package manager: two user apps, one of them WhatsApp, and a system app. The list loads
 * and filters on background threads, so waitFor polls with the main looper drained. row creates
 * and binds view holders straight through the adapter, which makes any position readable whatever
 * the RecyclerView has laid out. Pro status is set through the static CheckActivity.__hasPro and
 * reset after each test; paidWithUsageAccess also grants the usage stats app op.
 */
package com.renneza.microguard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.utility.ShortcutHelper;
import com.renneza.microguard.utility.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The whitelist over apps installed in the test. */
@RunWith(RobolectricTestRunner.class)
public class WhitelistTest {

    /**
     * JUnit builds a new test instance per test method, so each test reads the application current
     * at that time.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can drive the lifecycle, such as pause(), after open().
     */
    private ActivityController<ActivityWhitelist> controller;

    private void install(String packageName, String label, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.firstInstallTime = System.currentTimeMillis();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        // The clock app is flagged as a system app, so it stays out of the list until the system
        // filter is turned on.
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Before
    public void apps() {
        // installedPackages is static and survives between tests; it is cleared before this test's
        // packages are installed.
        ActivityWhitelist.installedPackages = null;
        install("com.example.notes", "Notes", false);
        // Using the activity's WhatsApp constant places this app under the recommended apps
        // section.
        install(ActivityWhitelist.PACKAGE_WHATSAPP, "WhatsApp", false);
        install("com.example.clock", "Clock", true);
    }

    @After
    public void unpaid() {
        CheckActivity.__hasPro = 0;
    }

    private void paidWithUsageAccess() {
        CheckActivity.__hasPro = 1;
        // Allows the usage stats op for this process's uid and package, which together with
        // __hasPro set to 1 is the paid state these tests need.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    /** The list loads and filters on background threads that post back to the main looper. */
    private static void waitFor(BooleanSupplier condition) {
        // Gives up after 5 seconds without throwing, so a condition that never holds surfaces as a
        // failing assertion after the call.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // An interrupt is ignored and the loop goes on until the deadline.
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
            }
        }
    }

    private ActivityWhitelist open() {
        controller = Robolectric.buildActivity(ActivityWhitelist.class).setup();
        ActivityWhitelist whitelist = controller.get();
        // A visible RecyclerView marks the end of loading.
        waitFor(() -> whitelist.findViewById(R.id.mRecyclerView).getVisibility() == View.VISIBLE);
        return whitelist;
    }

    /** Each row bound as the list binds it. */
    @SuppressWarnings("unchecked")
    private static RecyclerView.ViewHolder row(ActivityWhitelist whitelist, int position) {
        RecyclerView list = whitelist.findViewById(R.id.mRecyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        // A fresh holder is created and bound on each call, so clicks act on the listeners bound
        // for that position.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder;
    }

    private static List<String> titles(ActivityWhitelist whitelist) {
        List<String> titles = new ArrayList<>();
        RecyclerView list = whitelist.findViewById(R.id.mRecyclerView);
        // Section headers are bound too and carry their text in R.id.title, so they appear among
        // the titles.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(whitelist, i).itemView.findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private static RecyclerView.ViewHolder rowOf(ActivityWhitelist whitelist, String title) {
        // indexOf returns -1 for a missing title, and row is then asked for position -1.
        return row(whitelist, titles(whitelist).indexOf(title));
    }

    @Test
    public void listLoadsInstalledAppsIntoSectionsWithProgress() {
        ActivityWhitelist whitelist = open();
        // The system app Clock is absent while the system filter is off.
        assertEquals(Arrays.asList("Whitelist", whitelist.getString(R.string.whitelist_header_whitelistedApps), whitelist.getString(R.string.calls),
                whitelist.getString(R.string.recommended_apps), "WhatsApp", whitelist.getString(R.string.whitelist_header_installedApps), "Notes"), titles(whitelist));
        // the last progress counts every installed app but this one
        int installed = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA).size();
        // The text shows installed minus one over installed, rounded to whole percent; with 4 apps
        // installed it is round(3 * 100.0 / 4) = 75, giving "75%".
        assertEquals(String.format(whitelist.getString(R.string.whitelist_loadingApps), Math.round((installed - 1) * 100.0 / installed) + "%"),
                ((TextView) whitelist.findViewById(R.id.mLoadingText)).getText().toString());
        assertEquals(View.GONE, whitelist.findViewById(R.id.mProgressBar).getVisibility());
    }

    @Test
    public void searchAndTheSystemFilterChangeTheList() {
        ActivityWhitelist whitelist = open();
        Menu menu = ((Toolbar) whitelist.findViewById(R.id.mToolbar)).getMenu();
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        // The query is set without submitting; "note" leaves the installed header and the Notes
        // row, which is the two titles waitFor expects.
        search.setQuery("note", false);
        waitFor(() -> titles(whitelist).size() == 2);
        assertEquals(Arrays.asList(whitelist.getString(R.string.whitelist_header_installedApps), "Notes"), titles(whitelist));

        // The query is cleared first so the system filter is checked on the full list.
        search.setQuery("", false);
        whitelist.onOptionsItemSelected(menu.findItem(R.id.action_filter));
        // The filter dialog's system option turns on system apps.
        ShadowDialog.getLatestDialog().findViewById(R.id.system).performClick();
        waitFor(() -> titles(whitelist).contains("Clock"));
        // After the filter change the last two titles are Clock and Notes.
        assertEquals(Arrays.asList("Clock", "Notes"), titles(whitelist).subList(titles(whitelist).size() - 2, titles(whitelist).size()));
        // The filter choice is stored under show_system.
        assertTrue(new TinyDB(context).getBoolean("show_system", false));
    }

    @Test
    public void lockWithoutProLeadsToThePurchaseAndChangesNothing() {
        ActivityWhitelist whitelist = open();
        // Unpaid, the lock button opens ActivityInApp instead of locking.
        rowOf(whitelist, "Notes").itemView.findViewById(R.id.lock).performClick();
        assertEquals(ActivityInApp.class.getName(), shadowOf(whitelist).getNextStartedActivity().getComponent().getClassName());

        // The whitelist and delay are written on pause. Unpaid, the list stays empty and the delay
        // is 800, against 200 when paid.
        controller.pause();
        TinyDB tinyDB = new TinyDB(context);
        assertEquals(Collections.emptyList(), tinyDB.getListString("whitelisted_apps"));
        assertEquals(800, tinyDB.getInt("delay", 0));
    }

    @Test
    public void lockWithProWhitelistsTheAppAndPauseStoresIt() {
        paidWithUsageAccess();
        ActivityWhitelist whitelist = open();
        rowOf(whitelist, "Notes").itemView.findViewById(R.id.lock).performClick();

        controller.pause();
        TinyDB tinyDB = new TinyDB(context);
        assertEquals(Arrays.asList("com.example.notes"), tinyDB.getListString("whitelisted_apps"));
        assertEquals(200, tinyDB.getInt("delay", 0));
        // contains reads the whitelist back from the stored state.
        assertTrue(ActivityWhitelist.contains(context, "com.example.notes"));
    }

    @Test
    public void pinnedShortcutOpensShortcutHelperWhichPassesThePackageOn() {
        paidWithUsageAccess();
        ActivityWhitelist whitelist = open();
        // The shortcut button pins a shortcut through ShortcutManager.
        rowOf(whitelist, "Notes").itemView.findViewById(R.id.shortcut).performClick();

        List<ShortcutInfo> pinned = context.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        assertEquals(1, pinned.size());
        Intent shortcut = pinned.get(0).getIntent();
        assertEquals(ShortcutHelper.class.getName(), shortcut.getComponent().getClassName());

        List<String> received = new ArrayList<>();
        // The receiver is registered before ShortcutHelper is launched so that its broadcast is
        // caught.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("package_name"));
            }
        }, new IntentFilter(Utility.IntentFilter.customWidget(context)));
        // ShortcutHelper is finishing right after setup, having passed the package on.
        assertTrue(Robolectric.buildActivity(ShortcutHelper.class, shortcut).setup().get().isFinishing());
        // Local broadcasts are delivered on the main looper, so it is drained before the received
        // list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("com.example.notes"), received);
    }
}
