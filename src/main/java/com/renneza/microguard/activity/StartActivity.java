/*
 * Runs the main screen and its link to BackgroundService. service.setActivity hands the bound
 * service this activity, and the public methods updateCardViewFront, progressUpdate, updateGUI and
 * dismissScan redraw the screen for outside callers. User actions reach the service by method
 * calls or by package-restricted broadcasts. onCreate runs the password check, the view lookup and
 * the card setup, then shows either the terms on first launch or the permission chain and update
 * check. The chain ends in startService, which starts the service and binds to it; until the bind
 * connects, service is null and the switch only asks for permissions again.
 */
package com.renneza.microguard.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.deepdetective.spyware.Spyware;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.DeviceStatus;
import com.renneza.microguard.R;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.modules.protection.Protection;
import com.renneza.microguard.service.BackgroundService;
import com.renneza.microguard.updater.Updater;
import com.renneza.microguard.utility.CustomDialog;
import com.renneza.microguard.utility.GraphDesign;
import com.renneza.microguard.utility.Statistics;
import com.renneza.microguard.utility.Utility;
import com.renneza.microguard.utility.adapter.DetailsAdapter;
import com.renneza.microguard.utility.language.Language;
import com.renneza.microguard.utility.view.StatusImage;
import com.renneza.module.myps.utils.Utility.ToastUtility;
import com.renneza.module.updater.PSUpdater;
import com.renneza.module.updater.listener.PSUpdateListener;

import org.achartengine.ChartFactory;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import java.util.Date;
import java.util.List;

/**
 * The main screen: protection card and toggle, threat card with the list of threats, the Deep
 * Detective Live scan card, and the sidebar with the blocked-apps graph and the menu. On the first
 * launch the terms come first; the app does not start without them.
 */
public class StartActivity extends CheckActivity {

    /**
     * The request codes must differ, because onActivityResult and onRequestPermissionsResult tell
     * the answers apart by them alone.
     */
    private static final int REQUEST_TERMS = 1;
    private static final int REQUEST_UNINSTALL = 2;
    private static final int REQUEST_PERMISSIONS = 3;

    /**
     * Set only between onServiceConnected and onServiceDisconnected; null before the first bind
     * completes.
     */
    private BackgroundService service;
    /**
     * Holds what bindService returned, so the connection is bound at most once and unbound only
     * when a bind succeeded.
     */
    private boolean bound = false;
    /**
     * Stays null when onCreate took the first-launch or password path, hence the null check in
     * onDestroy.
     */
    private Updater updater;

    private CardView protectionCard;
    private ImageView protectionIcon;
    private TextView protectionTitle;
    private SwitchCompat switchProtection;
    private StatusImage statusImage;
    private View details;
    private RecyclerView detailsList;
    private DetailsAdapter detailsAdapter;
    private TextView scanText;
    private ProgressBar scanProgress;

    /**
     * These three fields carry the tapped threat across the system uninstall screen to
     * onUninstallResult.
     */
    private String uninstallPackage;
    private int uninstallPosition;
    private boolean uninstallSingle;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((BackgroundService.BackgroundServiceBinder) binder).getService();
            service.setActivity(StartActivity.this);
            // Redraws from the stored wanted state once the service is reachable, since it may
            // have changed while the bind was pending.
            updateCardViewFront(Protection.isEnabled(StartActivity.this), false);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Back to null so that toggleProtection asks for permissions again instead of calling
            // a gone service.
            service = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When askPassword returns true, onCreate ends here with no layout and no view fields set.
        if (askPassword(ACTIVITY_ID_START)) return;
        setContentView(R.layout.activity_start);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));

        protectionCard = findViewById(R.id.protectionCard);
        protectionIcon = findViewById(R.id.protectionIcon);
        protectionTitle = findViewById(R.id.protectionTitle);
        switchProtection = findViewById(R.id.switchProtection);
        statusImage = findViewById(R.id.statusImage);
        details = findViewById(R.id.details);
        scanText = findViewById(R.id.scanText);
        scanProgress = findViewById(R.id.scanProgress);

        // Drawn from the stored wanted state before any service is bound, so the card is right
        // from the first frame.
        updateCardViewFront(Protection.isEnabled(this), false);
        // The click fires after the switch has flipped itself, so isChecked is the state the user
        // wants; toggleProtection may set it back.
        switchProtection.setOnClickListener(v -> toggleProtection(switchProtection.isChecked()));
        setupThreats();
        setupScan();
        setupSidebar();

        // A missing key counts as a first launch because the default is true.
        if (tinyDB.getBoolean(Settings.SAVE_KEY_FIRSTLAUNCH, true)) {
            startActivityForResult(new Intent(this, ActivityTerms2.class), REQUEST_TERMS);
        } else {
            askPermissions();
            updater = new Updater(this);
            updater.check();
            // Opened from PSUpdaterWorker's notification: check now and show the answer.
            if (getIntent().getBooleanExtra(PSUpdater.EXTRA, false)) {
                // All callbacks except getLocale are left empty, so the check's outcome is handled
                // inside PSUpdater.
                new PSUpdater(this, new PSUpdateListener() {
                    @Override
                    public void onUpdate() {
                    }

                    @Override
                    public void onError(Exception e) {
                    }

                    @Override
                    public boolean isAllowed() {
                        return true;
                    }

                    @Override
                    public String getLocale() {
                        return Language.getLanguage(StartActivity.this);
                    }
                }).check(false, true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set and cleared in the resume/pause pair, so the flag is true only while this screen is
        // in front.
        getApp().mainIsVisible = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        getApp().mainIsVisible = false;
    }

    @Override
    protected void onDestroy() {
        // Unbinding a connection that was never bound throws IllegalArgumentException, hence the
        // guard.
        if (bound) unbindService(connection);
        bound = false;
        if (updater != null) updater.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TERMS) {
            if (resultCode == RESULT_OK) {
                // The flag is cleared only on acceptance; backing out gives RESULT_CANCELED,
                // closes the app, and shows the terms again on the next launch.
                tinyDB.putBoolean(Settings.SAVE_KEY_FIRSTLAUNCH, false);
                askPermissions();
            } else {
                finish();
            }
        } else if (requestCode == REQUEST_UNINSTALL) {
            onUninstallResult();
        }
    }

    /**
     * The microphone permission (and on Android 13+ the notification permission) is asked for
     * first; the service starts once the microphone may be used. Usage access is asked for once,
     * the battery-optimization exemption whenever it is missing.
     */
    private void askPermissions() {
        // Below Android 13 the notification permission counts as granted. On Android 12, for
        // example, notifications is true and only RECORD_AUDIO is requested.
        boolean notifications = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || Utility.hasPermission(this, Manifest.permission.POST_NOTIFICATIONS);
        if (!Utility.hasPermission(this, Manifest.permission.RECORD_AUDIO) || !notifications) {
            Utility.askPermission(this, notifications ? new String[]{Manifest.permission.RECORD_AUDIO}
                    : new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS}, REQUEST_PERMISSIONS);
            // The chain stops here; onRequestPermissionsResult only starts the service, so the
            // usage and battery prompts wait for the next askPermissions call.
            return;
        }
        startService();
        if (!Utility.AppPermission.hasUsageStats(this) && tinyDB.getBoolean(Settings.SAVE_KEY_FIRST_DD_ASK, true)) {
            // Stored before the dialog shows, so the usage-access question comes once even if the
            // user cancels it.
            tinyDB.putBoolean(Settings.SAVE_KEY_FIRST_DD_ASK, false);
            new CustomDialog(this).setTitle(R.string.missing_permission).setMessage(R.string.permission_trusted_apps)
                    .setPositiveButton(R.string.permit, (dialog, i) -> startSettings(new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)))
                    .setNegativeButton(android.R.string.cancel, null).show();
        } else if (!Utility.isIgnoringBatteryOptimizations(this)) {
            // Because of the else-if, the battery exemption is asked only on runs where the usage
            // dialog was not shown.
            startSettings(new Intent(android.provider.Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    Uri.parse("package:" + getPackageName())));
        }
    }

    private void startSettings(Intent intent) {
        try {
            // A device without the requested settings screen throws ActivityNotFoundException; any
            // exception here ends in a toast instead of a crash.
            startActivity(intent);
        } catch (Exception e) {
            ToastUtility.show(this, getString(R.string.error_permission_screen));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) return;
        // Only the microphone decides here; a refused notification permission does not stop the
        // start.
        if (Utility.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
            startService();
        } else {
            ToastUtility.show(this, getString(R.string.missing_micro_permission));
        }
    }

    private void startService() {
        Intent intent = new Intent(this, BackgroundService.class);
        // Started as a foreground service, then bound. A failed bind leaves bound false, so the
        // next startService call tries again.
        ContextCompat.startForegroundService(this, intent);
        if (!bound) bound = bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Switching on fails during a phone call; without the microphone permission the permission is
     * asked for first.
     */
    private void toggleProtection(boolean enable) {
        if (service == null) {
            // Not bound yet: the user's flip is undone by redrawing the stored state.
            updateCardViewFront(Protection.isEnabled(this), false);
            askPermissions();
        } else if (!enable) {
            service.stopProtection(false);
        } else if (service.isCallActive()) {
            // Resets the switch the user turned on, since protection is not started.
            updateCardViewFront(false, false);
            ToastUtility.show(this, getString(R.string.error_protection_phone_call));
        } else {
            service.startProtection(false);
        }
    }

    /**
     * Draws the protection card: green with the active microphone when protected, red otherwise.
     */
    public void updateCardViewFront(boolean isEnabled, boolean animate) {
        // setChecked does not fire the switch's OnClickListener, so redrawing here does not loop
        // back into toggleProtection.
        switchProtection.setChecked(isEnabled);
        protectionTitle.setText(isEnabled ? R.string.main_device_protected : R.string.main_device_unprotected);
        protectionIcon.setImageResource(isEnabled ? R.mipmap.ic_mic_active : R.mipmap.ic_mic_inactive);
        protectionCard.setCardBackgroundColor(ContextCompat.getColor(this, isEnabled ? R.color.accentGreen : R.color.accentRed));
        if (animate) {
            // Fades the card from half to full opacity over 300 ms.
            protectionCard.setAlpha(0.5F);
            protectionCard.animate().alpha(1F).setDuration(300);
        }
    }

    private void setupThreats() {
        detailsList = findViewById(R.id.detailsList);
        detailsList.setLayoutManager(new LinearLayoutManager(this));
        // The list does not scroll on its own; it scrolls with its parent.
        detailsList.setNestedScrollingEnabled(false);
        loadThreats();
        // The lambda reads detailsAdapter at click time, so it uses the adapter that loadThreats
        // built last.
        findViewById(R.id.deleteAll).setOnClickListener(v -> detailsAdapter.deleteAll());
        // Each tap on the status image shows or hides the threat list.
        statusImage.addOnClickListener(v -> details.setVisibility(details.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE));
        updateStatus(true);
        // A launch with the "show-details" extra opens the list at once, but only when the device
        // is not safe.
        if (getIntent().getBooleanExtra("show-details", false) && !getApp().isSafe())
            details.setVisibility(View.VISIBLE);
    }

    /**
     * Each threat opens the system's uninstall screen, which reports back to onActivityResult.
     */
    private void loadThreats() {
        // The adapter gets the items as they are now; a later change in the threats shows only
        // after loadThreats runs again.
        detailsAdapter = new DetailsAdapter(this, getApp().getItems(), (packageName, position, single) -> {
            uninstallPackage = packageName;
            uninstallPosition = position;
            uninstallSingle = single;
            Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, Uri.parse("package:" + packageName));
            // EXTRA_RETURN_RESULT makes the uninstaller report back, so onActivityResult gets
            // REQUEST_UNINSTALL.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            startActivityForResult(intent, REQUEST_UNINSTALL);
        });
        detailsList.setAdapter(detailsAdapter);
    }

    /**
     * A threat whose app is gone leaves the list and the device status. A delete-all run goes on
     * with the next app, and stops when the user keeps one.
     */
    private void onUninstallResult() {
        // The result code is not used; whether the package is still installed decides the outcome.
        boolean removed = !Utility.isPackageInstalled(uninstallPackage, getPackageManager());
        if (removed) {
            detailsAdapter.removeItem(uninstallPosition);
            getApp().removeThreat(uninstallPackage);
            updateStatus(true);
        }
        if (!uninstallSingle) {
            // Delete-all goes on only after a removal. With three threats, for example: the first
            // is removed and deleteAll moves on to the second; the user keeps the second and
            // resetUninstall ends the run, leaving the second and the third.
            if (removed) detailsAdapter.deleteAll();
            else detailsAdapter.resetUninstall();
        }
    }

    /**
     * The threat card is dimmed while a scan runs; it opens the list only when there are threats.
     */
    private void updateStatus(boolean enabled) {
        // Reads the app-wide status, so it reflects removeThreat calls made just before.
        boolean threat = getApp().getDeviceStatus() == DeviceStatus.Status.Threat;
        statusImage.setTint(threat ? StatusImage.Status.Threat : StatusImage.Status.Safe);
        // The number is the current threat count and is shown only in the threat state.
        statusImage.showNumber(threat, String.valueOf(getApp().getThreats().size()));
        statusImage.setAlpha(enabled ? 1F : StatusImage.disabledAlpha);
        // Taps open the list only when it is enabled and there is something to show.
        statusImage.setClickable(enabled && threat);
        if (!threat) details.setVisibility(View.GONE);
    }

    /**
     * The service runs the scan and refuses it without a subscription (with a message, as for the
     * widget button).
     */
    private void setupScan() {
        // The "widget" extra makes the service answer as it does for the widget button; setPackage
        // keeps both broadcasts inside this app.
        findViewById(R.id.scanStart).setOnClickListener(v -> sendBroadcast(new Intent(Utility.IntentFilter.deepDetectiveScan(this))
                .putExtra("widget", true).setPackage(getPackageName())));
        findViewById(R.id.scanCancel).setOnClickListener(v -> sendBroadcast(new Intent(Utility.IntentFilter.scanCancel(this))
                .setPackage(getPackageName())));
    }

    public void progressUpdate(String percentage, Spyware spyware) {
        // Rebuilds the list only when the number of threats differs from what the adapter shows.
        if (detailsAdapter.getItemCount() != getApp().getThreats().size())
            loadThreats();
        // Dims the threat card while the scan runs; dismissScan restores it.
        updateStatus(false);
    }

    public void updateGUI(String percentage) {
        findViewById(R.id.scanStart).setVisibility(View.GONE);
        findViewById(R.id.scanCancel).setVisibility(View.VISIBLE);
        scanProgress.setVisibility(View.VISIBLE);
        // percentage must be a whole-number string: "42" sets the bar to 42 and the text to the
        // scanning label followed by " 42%", while any other text throws NumberFormatException.
        scanProgress.setProgress(Integer.parseInt(percentage));
        scanText.setText(getString(R.string.scanning) + " " + percentage + "%");
    }

    public void dismissScan(boolean cancelled) {
        findViewById(R.id.scanStart).setVisibility(View.VISIBLE);
        findViewById(R.id.scanCancel).setVisibility(View.GONE);
        scanProgress.setVisibility(View.GONE);
        // A cancelled scan is named first; otherwise the text depends on whether any threats are
        // left.
        scanText.setText(cancelled ? R.string.deepDetectiveLive_scan_canceled
                : getApp().isSafe() ? R.string.device_safe : R.string.deepDetectiveLive_spiesDetected);
        loadThreats();
        updateStatus(true);
    }

    /**
     * Blocked-today and total counts and the 30-day graph, all 0 without pro (as in the console),
     * and the menu.
     */
    private void setupSidebar() {
        Statistics.Statistic today = Statistics.get(this, new Date());
        ((TextView) findViewById(R.id.blockedToday)).setText(getString(R.string.sidebar_graph_text_blocked_today) + "\n"
                + (hasPro ? today.getBlockAmount() : 0));
        ((TextView) findViewById(R.id.mBlockedTotal)).setText(getString(R.string.sidebar_graph_text_blocked_total) + "\n"
                + (hasPro ? tinyDB.getInt(Settings.SAVE_KEY_DETECTED_TOTAL, 0) : 0));

        XYSeries series = new XYSeries("");
        List<Statistics.Statistic> statistics = Statistics.getAllStatistics(this);
        int days = 30;
        // Plots 31 points, from x = 30 down to x = 0, with index = 30 - i. So x = 30 gets
        // statistics[0] and x = 0 gets statistics[30]; with only 5 entries, x = 30 to 26 get their
        // values and the rest get 0.
        for (int i = days; i >= 0; i--) {
            int index = days - i;
            series.add(i, hasPro && index < statistics.size() ? statistics.get(index).getBlockAmount() : 0);
        }
        XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();
        dataset.addSeries(series);
        XYMultipleSeriesRenderer renderer = GraphDesign.Sidebar(this);
        // Leaves 10% room above the highest point, so a maximum of 20 gives a Y axis up to 22.
        renderer.setYAxisMax(series.getMaxY() * 1.1);
        ((LinearLayout) findViewById(R.id.mGraph)).addView(ChartFactory.getLineChartView(this, dataset, renderer));

        // Each menu entry opens its activity through the same menu helper.
        menu(R.id.menuConsole, ActivityConsole.class);
        menu(R.id.menuWhitelist, ActivityWhitelist.class);
        menu(R.id.menuDeepDetective, ActivityDeepDetective.class);
        menu(R.id.menuSettings, Settings.class);
        menu(R.id.menuInApp, ActivityInApp.class);
    }

    private void menu(int id, Class<?> activity) {
        // The launch goes through the startActivity(boolean, Intent) overload rather than the
        // platform method.
        findViewById(id).setOnClickListener(v -> startActivity(true, new Intent(this, activity)));
    }
}
