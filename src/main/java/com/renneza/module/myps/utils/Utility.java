/*
 * Static Android UI and device helpers: navigation bar colour, clickable words in formatted text,
 * dp to pixel conversion, device names and identity strings, asset lookup, keyboard hiding,
 * margins, toolbar setup and custom toasts. getFingerPrint and getUserAgent both build on
 * getHardwareInfo. Several helpers catch and drop their own errors, so a failing UI call leaves
 * things unchanged instead of throwing. ToastUtility keeps a shared static list of tracked toasts,
 * and each show() cancels those before showing a new toast, so only one tracked toast is on screen
 * at a time.
 */
package com.renneza.module.myps.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.renneza.module.myps.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class Utility {

    public static void colorNavigationBar(Activity activity, int color) {
        try {
            // color is a colour resource id resolved through ContextCompat. Any error, such as an
            // unknown id, leaves the bar unchanged.
            activity.getWindow().setNavigationBarColor(ContextCompat.getColor(activity, color));
        } catch (Exception e) {
            // Ignore
        }
    }

    public static void createClickableText(Context context, TextView textView, String format, String values[], ClickableSpan[] clickableSpan) {
        // values must be non-empty and pair one to one with clickableSpan. Otherwise the method
        // returns without touching the text view.
        if (values.length != 0 && values.length == clickableSpan.length) {
            // For example, format "Accept %s and %s" with values {"Terms", "Privacy"} gives
            // "Accept Terms and Privacy". "Terms" spans 7 to 12 and "Privacy" spans 17 to 24.
            String text = String.format(format, (Object[]) values);
            SpannableString spannableString = new SpannableString(text);

            for (int i = 0; i < values.length; i++) {
                try {
                    String value = values[i];
                    ClickableSpan click = clickableSpan[i];
                    // indexOf finds only the first occurrence, so a value that also appears
                    // earlier in the text is coloured there. If the value is absent, start is -1,
                    // setSpan throws, and the catch skips that value.
                    int start = text.indexOf(value);

                    spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent)), start, start + value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannableString.setSpan(click, start, start + value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }

            // LinkMovementMethod lets the ClickableSpans receive taps. The transparent highlight
            // hides the pressed-link background.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(Color.TRANSPARENT);
            textView.setText(spannableString);
        }
    }

    public static int dpToInt(Context context, double dpValue) {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 30 dp at density
        // 2.625 gives 78.75 + 0.5 = 79.25, which becomes 79.
        return (int) (dpValue == 0 ? 0 : (dpValue * context.getResources().getDisplayMetrics().density + 0.5));
    }

    private static String capitalize(String s) {
        // Needs at least one character, because substring(0, 1) throws on an empty string. "ACME"
        // becomes "Acme".
        return s.substring(0, 1).toUpperCase() + s.substring(1).toLowerCase();
    }

    public static String getDeviceName(Context context) {
        String device_name = null;

        // The device-name setting is read only from API 25. If it is absent or empty, the name is
        // built from manufacturer and model.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            device_name = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }

        if (device_name == null || device_name.isEmpty()) {
            String manufacturer = Build.MANUFACTURER, model = Build.MODEL;
            // The check ignores case and avoids repeating the maker. Manufacturer "acme" with
            // model "ACME X1" returns "ACME X1", while model "X1" returns "Acme X1".
            if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
                return model;
            } else {
                return capitalize(manufacturer) + " " + model;
            }
        } else {
            return device_name;
        }
    }

    public static String getHardwareInfo(Context context) {
        // Returns the manufacturer and model exactly as Build reports them, joined by a slash.
        return Build.MANUFACTURER + "/" + Build.MODEL;
    }

    public static String getFingerPrint(Context context) {
        String hardwareInfo = getHardwareInfo(context);
        // Joins manufacturer, model, device, board and hardware with slashes and lower-cases the
        // result.
        return (hardwareInfo + "/" + Build.DEVICE
                + "/" + Build.BOARD + "/" + Build.HARDWARE).toLowerCase();
    }

    public static String getUserAgent(Context context) {
        String sUserAgent = context.getString(R.string.app_name);
        PackageInfo pInfo = null;
        try {
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // If the package lookup throws, pInfo stays null and the "/versionName" part is left
            // out.
            sUserAgent += "/" + pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        try {
            String versionCode = "-";
            if (pInfo != null) {
                // With no package info, the build field shows "-".
                versionCode = String.valueOf(pInfo.versionCode);
            }
            // Produces "name/version (package; build: code; Android version: release (sdk: n);
            // type: GOOGLE; device: maker/model)".
            sUserAgent += " (" + context.getPackageName() + "; build: " + versionCode
                    + "; Android version: " + Build.VERSION.RELEASE + " (sdk: " + Build.VERSION.SDK_INT
                    + "); type: GOOGLE; device: " + getHardwareInfo(context) + ")";
        } catch (Throwable e) {
            // ignore
        }

        return sUserAgent;
    }

    public static boolean assetsContains(Context context, String file) {
        // Splits the path at the last separator. "fonts/a.ttf" gives directory "fonts" and name
        // "a.ttf"; "a.ttf" gives directory "", the asset root.
        String assetDir = !file.contains(File.separator) ? "" : file.substring(0, file.lastIndexOf(File.separator));
        String fileName = !file.contains(File.separator) ? file : file.substring(file.lastIndexOf(File.separator) + 1);

        try {
            // AssetManager.list returns one directory's entries, so only the file name is matched
            // against that listing. Any error gives false.
            String[] assets = context.getResources().getAssets().list(assetDir);
            return Arrays.asList(assets).contains(fileName);
        } catch (Throwable e) {
            // Ignore
        }

        return false;
    }

    public static void hideSoftKeyboard(Activity activity) {
        try {
            // A focused view is needed for its window token. Without focus, nothing happens.
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager )
                        activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Throwable e) {
            // Ignore
        }
    }

    public static void setMargin(View view, int left, int top, int right, int bottom) {
        // Replaces any existing layout params with new LinearLayout params: full width,
        // wrap-content height, margins in pixels.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(left, top, right, bottom);
        view.setLayoutParams(params);
    }

    public static class ToolbarUtility {

        public static void setup(AppCompatActivity activity, String title) {
            Toolbar toolbar = activity.findViewById(R.id.mToolbar);

            // Does nothing if the layout has no view with the mToolbar id.
            if (toolbar != null) {
                toolbar.setTitle(title);
                toolbar.setTitleTextColor(ContextCompat.getColor(activity, R.color.colorTint));

                activity.setSupportActionBar(toolbar);

                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    // These calls show the up arrow in the action bar.
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    public static class ToastUtility {

        /**
         * Public, static and shared across callers. Tracked toasts are kept newest first.
         */
        public static ArrayList<Toast> toasts = new ArrayList<>();

        public static void clear() {
            if (toasts != null) {
                for (Toast toast : toasts) {
                    // Cancels every tracked toast, then empties the list so cancelled toasts are
                    // not kept.
                    toast.cancel();
                }
            }
            toasts.clear();
        }

        public static Toast create(Context context, String text) {
            return create(context, text, true);
        }

        public static Toast create(Context context, String text, boolean track) {
            Toast toast = new Toast(context);
            View view = LayoutInflater.from(context).inflate(R.layout.toast_design, null);
            ((TextView) view.findViewById(R.id.toastTitle)).setText(text);

            // Placed at the bottom, raised 30 dp, using the custom toast_design view.
            toast.setGravity(Gravity.BOTTOM, 0, Utility.dpToInt(context, 30));
            toast.setDuration(Toast.LENGTH_SHORT);
            toast.setView(view);

            // An untracked toast is never added to the list, so a later clear() cannot cancel it.
            if (!track) return toast;

            if (toasts == null) toasts = new ArrayList<>();
            toasts.add(0, toast);

            return toast;
        }

        public static void show(Context context, String text) {
            // Clearing first means quick repeated calls replace the visible tracked toast instead
            // of queueing behind it.
            clear();
            create(context, text).show();
        }

        public static void show(Context context, String text, boolean track) {
            clear();
            create(context, text, track).show();
        }
    }
}
