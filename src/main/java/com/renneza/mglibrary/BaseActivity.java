/*
 * Gives old-generation screens a shared PreferenceStore, created in onCreate, and static licence
 * checks that the feature gates all go through. isPurchased combines the pro app, subscription and
 * lifetime checks, and each feature gate such as hasWhitelistAccess returns that one result.
 * hasLicense asks MYPS alone. showProDialog is the usual response to a closed gate and leads to
 * ActivityInApp.
 */
package com.renneza.mglibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.activity.ActivityInApp;
import com.renneza.microguard.utility.Utility;
import com.renneza.microguard.utility.language.Language;
import com.renneza.module.myps.MYPS;

/**
 * Base of the old generation's screens: their preferences and the licence gates. Every gate reads
 * the program's licence state (CheckActivity, MYPS), so without a purchase all stay locked.
 */
public class BaseActivity extends FragmentActivity {
    public static final String PRO_PACKAGE = CheckActivity.mgPro;
    public static String developerId = "Renneza";

    protected PreferenceStore preferences;
    protected PreferenceStore prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both fields point to the same store, so subclasses may use either name; they stay null
        // until this onCreate has run.
        preferences = prefs = new PreferenceStore(this);
    }

    public static boolean isPro(Context context) {
        // Running as the pro package itself counts as pro even without a purchase record;
        // otherwise CheckActivity decides.
        return context.getPackageName().equals(PRO_PACKAGE) || CheckActivity.hasPro(context);
    }

    public static boolean isPremium(Context context) {
        return CheckActivity.hasSubscription(context);
    }

    public static boolean isFullVersion(Context context) {
        return CheckActivity.isLifeTime(context);
    }

    public static boolean isPurchased(Context context) {
        // The checks run in order and stop at the first true one, so a pro install never queries
        // subscription or lifetime state.
        return isPro(context) || isPremium(context) || isFullVersion(context);
    }

    public static boolean hasLicense(Context context) {
        // Separate from isPurchased: none of the feature gates below consult MYPS.
        return MYPS.isLicenseActive(context);
    }

    /**
     * Each feature gate returns isPurchased unchanged, so a single purchase opens all of them at
     * once.
     */
    public static boolean hasAutostartUnlock(Context context) {
        return isPurchased(context);
    }

    public static boolean hasDeepDetectiveUnlock(Context context) {
        return isPurchased(context);
    }

    public static boolean hasConsoleAccess(Context context) {
        return isPurchased(context);
    }

    public static boolean hasWhitelistAccess(Context context) {
        return isPurchased(context);
    }

    public static boolean canDetectNewApps(Context context) {
        return isPurchased(context);
    }

    public static boolean canIgnoreApps(Context context) {
        return isPurchased(context);
    }

    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        return Utility.isMyServiceRunning(context, serviceClass);
    }

    public static int dpToPx(Context context, int dp) {
        return Utility.dpToInt(context, dp);
    }

    /**
     * Upsell dialog with the feature's illustration; "get pro" opens the purchase screen.
     */
    public static void showProDialog(final Context context, int drawableRes) {
        ImageView image = new ImageView(context);
        // The feature's illustration becomes the dialog's custom view. Showing a dialog needs a
        // context that can host a window, such as an Activity.
        image.setImageResource(drawableRes);
        new AlertDialog.Builder(context)
                .setView(image)
                .setMessage(R.string.only_pro)
                .setPositiveButton(R.string.title_inapp, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(context, ActivityInApp.class));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showProOverlay(Context context, int drawableRes) {
        showProDialog(context, drawableRes);
    }

    public void initBase(Activity activity) {
        Language.load(activity);
    }

    public void refreshLanguage(Activity activity) {
        // Recreating rebuilds the activity, so its views are inflated again under the language now
        // loaded.
        activity.recreate();
    }
}
