/*
 * Installs a made-up package in the shadow package manager and seeds TinyDB with blocked and
 * allowed timestamps for it. It then checks the detail screen: its name, version, counts and
 * permission icons, the dialog listing accesses, the uninstall request and the permission list it
 * opens. Stamps are written in the app's Statistics.dateFormat_time pattern. Robolectric's clock
 * is aligned with the wall clock so that "today" matches the stamps. A second test shows that an
 * unknown package name closes the screen during create.
 */
package com.renneza.microguard.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.utility.Statistics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/** The detail page of an installed app and the list of its permissions. */
@RunWith(RobolectricTestRunner.class)
public class AppDisplayTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Formats the wall-clock time millisAgo in the past with the pattern the app stores: stamp(0)
     * is now, and stamp(86400000L + 3600000L) is 25 hours ago, outside today.
     */
    private static String stamp(long millisAgo) {
        return new SimpleDateFormat(Statistics.dateFormat_time, Locale.getDefault()).format(new Date(System.currentTimeMillis() - millisAgo));
    }

    /**
     * Resource id the ImageView's drawable was created from, so icons can be compared by id.
     */
    private static int icon(android.app.Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void detailShowsTheAppCountsAndPermissionsAndUninstallsIt() {
        // DateUtils.isToday reads Robolectric's clock: set it to the real one the stamps use
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.notes";
        info.versionName = "2.1";
        info.versionCode = 21;
        info.firstInstallTime = info.lastUpdateTime = System.currentTimeMillis();
        // RECORD_AUDIO is marked granted and CAMERA requested but not granted, giving an active
        // mic and an inactive camera below; internet is not requested at all.
        info.requestedPermissions = new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED, 0};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Notes";
        shadowOf(context.getPackageManager()).installPackage(info);
        // blocked twice today and once yesterday, allowed once
        TinyDB tinyDB = new TinyDB(context);
        // Blocked stamps are kept under the bare package name and allowed ones under the package
        // name plus _canAccess; two of the three blocked stamps fall today, hence today 2 and
        // total 3.
        tinyDB.putListString("com.example.notes", new ArrayList<>(Arrays.asList(stamp(0), stamp(1000), stamp(86400000L + 3600000L))));
        tinyDB.putListString("com.example.notes_canAccess", new ArrayList<>(Arrays.asList(stamp(0))));

        ActivityAppDisplay display = Robolectric.buildActivity(ActivityAppDisplay.class,
                new Intent(context, ActivityAppDisplay.class).putExtra(ActivityAppDisplay.EXTRA_PACKAGE, "com.example.notes")).setup().get();
        assertEquals("Notes", ((TextView) display.findViewById(R.id.appName)).getText().toString());
        // The version reads as name followed by code in brackets: 2.1 and 21 give "2.1 (21)".
        assertEquals("2.1 (21)", ((TextView) display.findViewById(R.id.appVersion)).getText().toString());
        assertEquals("2", ((TextView) display.findViewById(R.id.accessToday)).getText().toString());
        assertEquals("3", ((TextView) display.findViewById(R.id.accessTotal)).getText().toString());
        assertEquals("1", ((TextView) display.findViewById(R.id.accessAllowed)).getText().toString());
        assertEquals(R.drawable.vector_mic_active, icon(display, R.id.mic));
        assertEquals(R.drawable.vector_camera_inactive, icon(display, R.id.cam));
        assertEquals(R.drawable.vector_internet_inactive, icon(display, R.id.internet));

        display.findViewById(R.id.accessTotalArea).performClick();
        // The total area's dialog lists every blocked stamp, three here.
        assertEquals(3, ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.mListView)).getAdapter().getCount());

        TextView uninstall = display.findViewById(R.id.uninstall);
        assertEquals(display.getString(R.string.uninstall), uninstall.getText().toString());
        uninstall.performClick();
        Intent removal = shadowOf(display).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, removal.getAction());
        // The uninstall request names the package as a package: URI.
        assertEquals("package:com.example.notes", removal.getDataString());

        display.findViewById(R.id.all_permission).performClick();
        // The permission screen is built from the exact intent the detail screen started.
        ActivityPermissionAll permissions = Robolectric.buildActivity(ActivityPermissionAll.class, shadowOf(display).getNextStartedActivity()).setup().get();
        RecyclerView list = permissions.findViewById(R.id.mRecyclerView);
        assertEquals(2, list.getAdapter().getItemCount());
        // The activity-level lookup finds the first row's icon: granted RECORD_AUDIO shows the
        // check mark, while row 1, CAMERA, not granted, shows the off icon.
        assertEquals(R.drawable.ic_round_check_circle, icon(permissions, R.id.mIcon));
        assertEquals(R.drawable.ic_round_highlight_off,
                shadowOf(((ImageView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.mIcon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void anUnknownPackageClosesTheDetail() {
        // create alone is enough: the screen finishes in onCreate when the package is not
        // installed.
        assertTrue(Robolectric.buildActivity(ActivityAppDisplay.class,
                new Intent(context, ActivityAppDisplay.class).putExtra(ActivityAppDisplay.EXTRA_PACKAGE, "com.example.gone")).create().get().isFinishing());
    }
}
