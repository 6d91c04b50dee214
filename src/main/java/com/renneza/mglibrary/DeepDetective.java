/*
 * Activity and static helpers for the foreground-app monitor run by BackgroundService, with the
 * "enable_deepdetective" preference (default true) as its switch. startIfEnabled starts the
 * service only when that flag is on, the service is not already running and, on Lollipop and
 * later, usage access is granted; stopMonitoring stops it. The toggle button flips the flag and
 * calls these. When usage access is missing it shows showUsageAccessDialog, whose settings request
 * comes back through onActivityResult with code 424224 to finish enabling. updateStatusView keeps
 * the button and banner in step with the flag.
 */
package com.renneza.mglibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renneza.microguard.utility.language.Language;

public class DeepDetective extends BaseActivity {

    private PreferenceStore preferences;

    private RelativeLayout statusLayout;
    private TextView statusText;
    private ImageView toggleButton;
    private ImageView closeInfoButton;

    /**
     * reportOnTurnOn only controls the toast, whose text names the full or lite feature depending
     * on isPremium or hasDeepDetectiveUnlock. When any condition fails, nothing happens, so a call
     * while the service is running has no effect.
     */
    public static void startIfEnabled(Context context, boolean reportOnTurnOn) {
        PreferenceStore preferences = new PreferenceStore(context.getApplicationContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (hasUsageAccess(context))
                if (preferences.getBoolean("enable_deepdetective", true))
                    if (!isServiceRunning(context)) {
                        context.startService(new Intent(context, BackgroundService.class));
                        if (reportOnTurnOn)
                            if (isPremium(context) || hasDeepDetectiveUnlock(context))
                                ToastHelper.show(context, context.getResources().getString(R.string.deep_detective) + " " + context.getResources().getString(R.string.enabled));
                            else
                                ToastHelper.show(context, context.getResources().getString(R.string.deep_detective_lite) + " " + context.getResources().getString(R.string.enabled));
                    }
        } else if (preferences.getBoolean("enable_deepdetective", true) && !isServiceRunning(context)) {
            context.startService(new Intent(context, BackgroundService.class));
            if (reportOnTurnOn)
                if (isPremium(context) || hasDeepDetectiveUnlock(context))
                    ToastHelper.show(context, context.getResources().getString(R.string.deep_detective) + " " + context.getResources().getString(R.string.enabled));
                else
                    ToastHelper.show(context, context.getResources().getString(R.string.deep_detective_lite) + " " + context.getResources().getString(R.string.enabled));
        }
    }

    /**
     * Makes the banner visible again on each call, even after closeInfoButton hid it. On Lollipop
     * and later, an activated state without usage access leaves the button and banner content
     * unchanged.
     */
    private void updateStatusView(boolean activated) {
        statusLayout.setVisibility(View.VISIBLE);
        if (activated) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (hasUsageAccess(this)) {
                    toggleButton.setImageResource(R.drawable.button_main_on);
                    statusLayout.setBackgroundColor(getResources().getColor(R.color.green_opaque));
                    statusText.setText(getResources().getString(R.string.dd_status_enabled));
                    statusText.setTextColor(getResources().getColor(R.color.textcolor_green));
                    closeInfoButton.setImageResource(R.mipmap.ic_cross_green);
                }
            } else {
                toggleButton.setImageResource(R.drawable.button_main_on);
                statusLayout.setBackgroundColor(getResources().getColor(R.color.green_opaque));
                statusText.setText(getResources().getString(R.string.dd_status_enabled));
                statusText.setTextColor(getResources().getColor(R.color.textcolor_green));
                closeInfoButton.setImageResource(R.mipmap.ic_cross_green);
            }
        } else {
            toggleButton.setImageResource(R.drawable.button_main_off);
            statusLayout.setBackgroundColor(getResources().getColor(R.color.red_opaque));
            statusText.setText(getResources().getString(R.string.dd_status_disabled));
            statusText.setTextColor(getResources().getColor(R.color.textcolor_red));
            closeInfoButton.setImageResource(R.mipmap.ic_cross_red);
        }
    }

    /**
     * Matches BackgroundService by class name among the services ActivityManager reports as
     * running.
     */
    public static boolean isServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
            if (BackgroundService.class.getName().equals(service.service.getClassName()))
                return true;
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showUsageAccessDialog(final Context context, boolean offerMore) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(context.getResources().getString(R.string.use_dd))
                .setCancelable(!offerMore)

                .setPositiveButton(R.string.permit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request code 424224 is the one onActivityResult checks.
                        Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                        ((Activity) context).startActivityForResult(intent, 424224);
                    }
                })

                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining turns the flag off, so startIfEnabled will not start the
                        // service.
                        PreferenceStore preferences = new PreferenceStore(context);
                        preferences.putBoolean("enable_deepdetective", false);
                    }
                });

        if (offerMore) {
            // More also turns the flag off and then opens this activity, where the toggle can
            // enable it again.
            builder.setNeutralButton(R.string.more, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PreferenceStore preferences = new PreferenceStore(context);
                    preferences.putBoolean("enable_deepdetective", false);

                    Intent intent = new Intent(context, DeepDetective.class);
                    context.startActivity(intent);
                }
            });
        }
        builder.show();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasUsageAccess(Context context) {
        AppOpsManager manager = (AppOpsManager) context.getSystemService(APP_OPS_SERVICE);
        int access = manager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
        return (access == AppOpsManager.MODE_ALLOWED);
    }

    /**
     * Only stops the service and toasts; callers must clear "enable_deepdetective" themselves, as
     * the toggle does, or startIfEnabled would start it again.
     */
    public void stopMonitoring() {
        stopService(new Intent(this, BackgroundService.class));
        if (isPremium(this) || hasDeepDetectiveUnlock(this))
            ToastHelper.show(this, getResources().getString(R.string.deep_detective) + " " + getResources().getString(R.string.disabled));
        else
            ToastHelper.show(this, getResources().getString(R.string.deep_detective_lite) + " " + getResources().getString(R.string.disabled));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not consulted; access is queried again directly, and enabling happens
        // only if it was granted in settings.
        if (424224 == requestCode)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                if (hasUsageAccess(this)) {
                    preferences.putBoolean("enable_deepdetective", true);
                    updateStatusView(true);
                    if (!isServiceRunning(this))
                        startIfEnabled(this, true);
                }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_deep_detective);

        preferences = new PreferenceStore(this);

        Language.load(this, preferences.getString("language", "en"));

        toggleButton = (ImageView) findViewById(R.id.b_deepdetective);
        closeInfoButton = (ImageView) findViewById(R.id.close_info);
        statusLayout = (RelativeLayout) findViewById(R.id.status);
        statusText = (TextView) findViewById(R.id.tv_status);

        // The initial button state reflects the stored flag, not whether the service is actually
        // running.
        updateStatusView(preferences.getBoolean("enable_deepdetective", true));

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning off writes the flag first, then updates the view and stops the service.
                if (preferences.getBoolean("enable_deepdetective", true)) {
                    preferences.putBoolean("enable_deepdetective", false);
                    updateStatusView(false);
                    stopMonitoring();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Without usage access the flag stays off and the dialog asks for it,
                        // cancelable here since offerMore is false; enabling then completes in
                        // onActivityResult.
                        if (hasUsageAccess(DeepDetective.this)) {
                            preferences.putBoolean("enable_deepdetective", true);
                            updateStatusView(true);
                            if (!isServiceRunning(DeepDetective.this))
                                startIfEnabled(DeepDetective.this, true);
                        } else
                            showUsageAccessDialog(DeepDetective.this, false);
                    } else {
                        preferences.putBoolean("enable_deepdetective", true);
                        updateStatusView(true);
                        if (!isServiceRunning(DeepDetective.this))
                            startIfEnabled(DeepDetective.this, true);
                    }
                }
            }
        });

        closeInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusLayout.setVisibility(View.GONE);
            }
        });

        ImageView closeButton = (ImageView) findViewById(R.id.b_close);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Premium or unlocked users get the full text with the lite label hidden; others keep the
        // label and see the lite text.
        TextView info = (TextView) findViewById(R.id.info);
        if (isPremium(DeepDetective.this) || hasDeepDetectiveUnlock(DeepDetective.this)) {
            findViewById(R.id.lite).setVisibility(View.GONE);
            info.setText(getResources().getString(R.string.dd_text));
        } else
            info.setText(getResources().getString(R.string.dd_text_lite));
    }
}
