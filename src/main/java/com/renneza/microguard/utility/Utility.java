/*
 * Gathers static helpers for an Android app: package and permission queries through
 * PackageManager, theme attribute and unit conversions, view animations, date formatting,
 * installer and signing-certificate checks, and fixed broadcast action names. Every method is
 * static except the instance methods of AppPermission, whose constructor loads one package's
 * PackageInfo; its granted and manifest calls answer from that snapshot. Most query helpers catch
 * their exceptions and return a fallback, such as false, an empty string, the package name or a
 * partial list, so callers get a value instead of an error. The animation helpers either return
 * the ViewPropertyAnimator they configure or start their own animator. collapse and fastScroller
 * create Handlers, so they need a thread with a Looper.
 */
package com.renneza.microguard.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.utility.language.Language;
import com.renneza.recyclerviewfastscroll.FastScroller;
import com.renneza.recyclerviewfastscroll.RecyclerViewScrollListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Utility {

    /**
     * The answer arrives later in the activity's onRequestPermissionsResult, tagged with
     * permissionCode, so the caller must handle it there; nothing is returned here.
     */
    public static void askPermission(Activity activity, String[] permissionArray, int permissionCode) {
        ActivityCompat.requestPermissions(activity, permissionArray, permissionCode);
    }

    /**
     * backgroundResId is treated as a theme attribute id and resolved through getColorAttribute;
     * any exception is swallowed and the bar keeps its color.
     */
    public static void colorNavigationBar(Activity activity, int backgroundResId) {
        try {
            activity.getWindow().setNavigationBarColor(getColorAttribute(activity, backgroundResId));
        } catch (Exception ignored) {
        }
    }

    /**
     * Converts dp to pixels, rounding half up: at density 2.75, 4 dp gives 11.0 + 0.5, truncated
     * to 11, and 3 dp gives 8.25 + 0.5 = 8.75, truncated to 8. The cast truncates toward zero, so
     * this rounding holds only for non-negative values.
     */
    public static int dpToInt(Context context, double dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5);
    }

    /**
     * Returns the label shown for the package, or the package name itself when the package is not
     * installed.
     */
    public static String getAppName(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
            return packageManager.getApplicationLabel(applicationInfo).toString();
        } catch (final PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }

    /**
     * Renders the drawable at its intrinsic size into a new ARGB_8888 bitmap; setBounds must match
     * the canvas, or the drawable draws at whatever bounds it had. Bitmap.createBitmap throws for
     * a width or height of zero or less, which is what drawables without a natural size, such as a
     * plain color, report.
     */
    public static Bitmap getBitmapFromDrawable(Drawable d) {
        Bitmap bitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        d.draw(canvas);
        return bitmap;
    }

    /**
     * Resolves a theme attribute, following references because of the true argument, and returns
     * the raw data word; for a color attribute that is the ARGB value. If the theme lacks the
     * attribute, data keeps its default of 0.
     */
    public static int getColorAttribute(Context mContext, int resId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = mContext.getTheme();
        theme.resolveAttribute(resId, typedValue, true);
        return typedValue.data;
    }

    /**
     * Asks PackageManager first. If that call throws, the list is rebuilt from the shell command's
     * output, one package per line, and each name is looked up again with the same flags.
     */
    public static List<ApplicationInfo> getInstalledPackages(Context context, int flags) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getInstalledApplications(flags);
        } catch (Exception e) {
            // Fall back to the package manager shell command
            List<ApplicationInfo> apps = new ArrayList<>();
            BufferedReader br = null;
            try {
                java.lang.Process process = Runtime.getRuntime().exec("pm list packages");
                br = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String line;
                while ((line = br.readLine()) != null) {
                    // Each line reads package: followed by the name, so the text after the first
                    // colon is the name; a line without a colon is taken whole, because indexOf
                    // returns -1 and the substring starts at 0.
                    String packageName = line.substring(line.indexOf(':') + 1);
                    // A name that cannot be resolved is skipped; the loop goes on with the rest.
                    try {
                        apps.add(pm.getApplicationInfo(packageName, flags));
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
                // waitFor runs only after the output has been read to the end, so the command
                // cannot stall on a full output pipe while this thread waits.
                process.waitFor();
            } catch (Exception e2) {
                // A failure here ends the loop, and the entries collected so far are returned
                // instead of an exception.
                e2.printStackTrace();
            } finally {
                try {
                    if (br != null) {
                        br.close();
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
            return apps;
        }
    }

    /**
     * Collects the distinct packages that answer the home-screen intent (ACTION_MAIN with
     * CATEGORY_HOME), leaving out the settings package. Any error returns the names gathered
     * before it, possibly none.
     */
    public static List<String> getLauncherPackageNames(Context context) {
        final List<String> names = new ArrayList<>();

        try {
            PackageManager packageManager = context.getPackageManager();

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);

            List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(intent, 0);
            if (resolveInfo != null)
                for (ResolveInfo info : resolveInfo) {
                    String name = info.activityInfo.packageName;
                    // The contains check keeps each package once, even when it has several home
                    // activities.
                    if (!name.equals("com.android.settings"))
                        if (!names.contains(name))
                            names.add(name);
                }
        } catch (Throwable ignored) {
        }

        return names;
    }

    /**
     * Does the same lookup as getColorAttribute, but reads the data word as float bits, so it
     * suits attributes whose value is a float; an unresolved attribute gives 0.0.
     */
    public static float getFloatAttribute(Context mContext, int resId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = mContext.getTheme();
        theme.resolveAttribute(resId, typedValue, true);
        return typedValue.getFloat();
    }

    /**
     * Returns the first handler of the image-capture intent that is flagged as a system app, in
     * the order the query returns them. If none qualifies or the query fails, it falls through to
     * the manufacturer switch below.
     */
    public static String getStandardCameraPackageName(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> infos = packageManager.queryIntentActivities(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 0);
            if (!infos.isEmpty()) {
                for (ResolveInfo info : infos) {
                    try {
                        ApplicationInfo applicationInfo = packageManager.getApplicationInfo(info.activityInfo.packageName, 0);
                        if ((applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                            return info.activityInfo.packageName;
                        }
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Picks a fixed package name by the lowercased manufacturer, with a generic default for
        // all others; nothing checks that the named package is installed.
        switch (Build.MANUFACTURER.toLowerCase()) {
            case "google":
                return "com.google.android.GoogleCamera";
            case "samsung":
                return "com.sec.android.app.camera";
            case "huawei":
                return "com.huawei.camera";
            case "sony":
                return "com.sonyericsson.android.camera";
            case "lge":
                return "com.lge.camera";
            case "blackberry":
                return "com.blackberry.camera";
            case "lenovo":
                return "com.lenovo.scg";
            case "oneplus":
                return "com.oneplus.camera";
            default:
                return "com.android.camera";
        }
    }

    /**
     * Only an empty result, which makes get(0) throw IndexOutOfBoundsException, falls back to the
     * fixed phone package; other exceptions reach the caller. With several handlers, the first one
     * the query returns wins.
     */
    public static String getStandardDialApp(Context context) {
        try {
            Intent i = new Intent(Intent.ACTION_CALL, null);
            i.addCategory(Intent.CATEGORY_DEFAULT);
            return context.getPackageManager().queryIntentActivities(i, 0).get(0).activityInfo.packageName;
        } catch (IndexOutOfBoundsException e) {
            return "com.android.phone";
        }
    }

    public static boolean hasPermission(Context context, String permission) {
        return ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Battery optimizations exist only from API 23 (M), so older devices report true, meaning
     * nothing restricts the app.
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            return pm.isIgnoringBatteryOptimizations(packageName);
        }
        return true;
    }

    /**
     * Compares the service's fully qualified class name with every service the ActivityManager
     * lists; Integer.MAX_VALUE asks for all of them.
     */
    public static boolean isMyServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * uiMode packs several fields, and the mask isolates the night bits, so
     * UI_MODE_NIGHT_UNDEFINED counts as not night.
     */
    public static boolean isNightMode(Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

    }

    /**
     * Only NameNotFoundException means absent; flag 0 asks for no extra PackageInfo data, so this
     * is just an existence check.
     */
    public static boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, 0);
        } catch (final PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * True while the keyguard restricts input, that is, while the lock screen is up.
     */
    public static boolean isScreenLocked(Context context) {
        KeyguardManager myKM = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return myKM.inKeyguardRestrictedInputMode();
    }

    /**
     * The decision is delegated to the PackageUtils of the deepdetective module. Any exception,
     * including one for a package that is not installed, gives false.
     */
    public static boolean isSystemApp(Context context, String packagename) {
        try {
            ApplicationInfo applicationInfo = context.getPackageManager().getApplicationInfo(packagename, PackageManager.GET_META_DATA);
            return com.renneza.deepdetective.Utility.PackageUtils.isSystemApp(context.getPackageManager(), applicationInfo);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Opens the system app-details screen for packageName.
     */
    public static void openSettingsForApp(Context context, String packageName, int requestCode) {
        try {
            final Intent intent = new Intent(("android.settings.APPLICATION_DETAILS_SETTINGS"));
            intent.setData(Uri.parse("package:" + packageName));
            // FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS keeps the settings screen out of the recent-apps
            // list.
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            // From an Activity, the screen starts for a result, so requestCode returns to that
            // activity's onActivityResult; from other contexts it starts plainly and no result
            // comes back. Any launch failure shows a generic error toast instead of throwing.
            if (context instanceof Activity) {
                ((Activity) context).startActivityForResult(intent, requestCode);
            } else {
                context.startActivity(intent);
            }
        } catch (Exception ignored) {
            com.renneza.module.myps.utils.Utility.ToastUtility.show(context, context.getString(R.string.error_occurred));
        }
    }

    /**
     * Returns true unconditionally, so every branch guarded by it runs its post-Lollipop path.
     */
    public static boolean postLollipop() {
        return true;
    }

    /**
     * context must be an Activity, or the casts throw ClassCastException. A new intent for the
     * same activity class carries auth_key set to 0; the current instance is finished and the new
     * one started. The fade pair then replaces the default transition, and
     * overridePendingTransition must follow startActivity to take effect.
     */
    public static void restartActivity(Context context) {
        Intent intent = new Intent(context, context.getClass());
        intent.putExtra("auth_key", 0);
        ((Activity) context).finish();
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
    }

    /**
     * The shared text is the settings_support_share_body string, a blank line, then a store
     * listing address built from this app's package name; the chooser lets the user pick the
     * target app.
     */
    public static void shareApp(Activity context) {
        final String appURL = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        String shareBody = context.getString(R.string.settings_support_share_body) + "\n\n" + appURL;
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        context.startActivity(Intent.createChooser(sharingIntent, context.getString(R.string.settings_support_share_via)));
    }

    /**
     * View animation helpers. Those that return a ViewPropertyAnimator hand back the view's shared
     * animator, which starts on the next frame without an explicit start(), so callers can still
     * chain settings onto it.
     */
    public static class AnimUtility {

        /**
         * Animates the view's layout weight from from to to over duration ms. Each frame replaces
         * the layout params with MATCH_PARENT width, zero height and the current weight, so the
         * view must sit in a vertical LinearLayout, and any margins or gravity it had are dropped.
         */
        public static void changeWeight(final View view, float from, final float to, int duration, final View.OnClickListener finishListener) {
            ValueAnimator animator = ValueAnimator.ofFloat(from, to);
            animator.setDuration(duration);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float animatedValue = (float) animation.getAnimatedValue();
                    view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, animatedValue));
                    // finishListener is called with a null View on the frame whose value equals
                    // to, so it must not use its argument.
                    if (animatedValue == to && finishListener != null)
                        finishListener.onClick(null);
                }
            });
            animator.start();
        }

        /**
         * Fades the view out at once, then after 150 ms shrinks its height to zero and sets it
         * GONE. The height is read before the delay, so the view must already be measured; a
         * height of 0 gives a zero-length animation.
         */
        public static void collapse(final View v) {
            final int initialHeight = v.getMeasuredHeight();
            v.setAlpha(0.0f);
            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one, normally the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Animation a = new Animation() {
                        @Override
                        protected void applyTransformation(float interpolatedTime, Transformation t) {
                            // At the final frame the view is set GONE rather than given height 0.
                            // Its layout params keep the last shrunken height, so showing it again
                            // needs its height restored.
                            if (interpolatedTime == 1) {
                                v.setVisibility(View.GONE);
                            } else {
                                ViewGroup.LayoutParams layoutParams = v.getLayoutParams();
                                layoutParams.height = initialHeight - (int) (initialHeight * interpolatedTime);
                                v.requestLayout();
                            }
                        }

                        @Override
                        public boolean willChangeBounds() {
                            return true;
                        }
                    };
                    // The duration in milliseconds equals the height in dp: 300 px at density 2 is
                    // 150 dp, so the collapse takes 150 ms, and taller views take proportionally
                    // longer at the same speed.
                    a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));
                    v.startAnimation(a);
                }
            }, 150L);
        }

        /**
         * Hides the scroller at once on every call. The tag marks a scroller that is already
         * wired, so the RecyclerView and the listener are attached only on the first call.
         */
        public static void fastScroller(RecyclerView recyclerView, FastScroller fastScroller) {
            hide(fastScroller, 0, true);
            if (fastScroller.getTag() == null) {
                fastScroller.setTag(1);
                fastScroller.setRecyclerView(recyclerView);
                fastScroller.addScrollerListener(new RecyclerViewScrollListener.ScrollerListener() {

                    // Each wired scroller gets its own handler and hide runnable, shared by all of
                    // its scroll events.
                    final Handler handler = new Handler();
                    final Runnable hideScroll =
                            () -> AnimUtility.hide(fastScroller, 500, true);

                    @Override
                    public void onScroll(float relativePos) {
                        // A positive position shows the scroller. Clearing pending callbacks and
                        // then reposting means the scroller fades out over 500 ms only after 1000
                        // ms pass with no scroll event.
                        if (relativePos > 0) AnimUtility.show(fastScroller, 0);
                        handler.removeCallbacksAndMessages(null);
                        handler.postDelayed(hideScroll, 1000);
                    }
                });
            }
        }

        /**
         * Fades to alpha 0, then sets INVISIBLE when keepSpace is true, which keeps its layout
         * space, or GONE otherwise. setListener replaces the single listener that the view's
         * animator holds, so a hide and a show on one view override each other's end actions.
         */
        public static ViewPropertyAnimator hide(final View v, int duration, final boolean keepSpace) {
            return v.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    v.setVisibility(keepSpace ? View.INVISIBLE : View.GONE);
                }
            });
        }

        /**
         * Makes one full turn around the view's center in 150 ms at constant speed; the caller
         * starts it, for example with View.startAnimation.
         */
        public static RotateAnimation lockRotation() {
            RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
            rotation.setInterpolator(new LinearInterpolator());
            rotation.setDuration(150);
            return rotation;
        }

        /**
         * Scales both axes to the same factor; without a duration argument, the animator keeps
         * whatever duration it last had.
         */
        public static ViewPropertyAnimator scaleView(final View v, float value) {
            return v.animate().scaleX(value).scaleY(value);
        }

        public static ViewPropertyAnimator scaleView(final View v, float value, int duration) {
            return v.animate().scaleX(value).scaleY(value).setDuration(duration);
        }

        /**
         * Shows the view at full opacity.
         */
        public static ViewPropertyAnimator show(View v, int duration) {
            return show(v, duration, 1.0f);
        }

        /**
         * Makes the view VISIBLE before fading, so the fade can be seen, animates alpha to the
         * target, and sets that alpha again when the animation ends.
         */
        public static ViewPropertyAnimator show(final View v, int duration, final float alpha) {
            v.setAlpha(v.getAlpha());
            v.setVisibility(View.VISIBLE);
            return v.animate().alpha(alpha).setDuration(duration).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    v.setAlpha(alpha);
                }
            });
        }

        /**
         * Blends each ARGB channel through ArgbEvaluator, from the current text color to color
         * over 300 ms, and sets the color on every frame.
         */
        public static void textColor(TextView v, int color) {
            ValueAnimator colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), v.getCurrentTextColor(), color);
            colorAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    v.setTextColor((Integer) animator.getAnimatedValue());
                }
            });
            colorAnimator.setDuration(300);
            colorAnimator.start();
        }

        /**
         * Cross-fades from the current background to finalDrawable over 300 ms. The view keeps the
         * TransitionDrawable as its background, so a later call uses it as the start layer.
         */
        public static void transitionDrawable(View view, Drawable finalDrawable) {
            Drawable[] drawables = new Drawable[2];
            drawables[0] = view.getBackground();
            drawables[1] = finalDrawable;
            final TransitionDrawable transitionDrawable = new TransitionDrawable(drawables);
            transitionDrawable.setCrossFadeEnabled(true);
            view.setBackground(transitionDrawable);
            transitionDrawable.startTransition(300);
        }

        /**
         * Unlike transitionDrawable, the start drawable comes from the caller rather than from the
         * view, and the fade lasts 500 ms.
         */
        public static void transitionImageView(ImageView imageView, Drawable previousDrawable, Drawable finalDrawable) {
            final TransitionDrawable transitionDrawable = new TransitionDrawable(new Drawable[]{previousDrawable, finalDrawable});
            transitionDrawable.setCrossFadeEnabled(true);
            imageView.setImageDrawable(transitionDrawable);
            transitionDrawable.startTransition(500);
        }

        /**
         * Animates translationY, the offset in pixels from the layout position, with the
         * animator's current duration.
         */
        public static ViewPropertyAnimator translateY(View v, float value) {
            return v.animate().translationY(value);
        }
    }

    /**
     * Answers permission questions for one package from the PackageInfo read when the object is
     * built. Apart from this app's own runtime state, later permission changes are not seen.
     */
    public static class AppPermission {

        /**
         * context is kept so check can recognise this app's own package and read its runtime
         * permission state.
         */
        private Context context;
        private PackageInfo packageInfo;
        private PackageManager packageManager;

        /**
         * If the package cannot be read, packageInfo stays null and every instance check returns
         * false.
         */
        public AppPermission(Context context, String packageName) {
            this.context = context;
            this.packageManager = context.getPackageManager();
            try {
                this.packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            } catch (Exception ignored) {
            }
        }

        /**
         * checkEnabled true asks whether the permission is granted; false asks whether the
         * manifest merely requests it. For example, requested [CAMERA, INTERNET] with flags [0,
         * GRANTED] gives granted(CAMERA) false, granted(INTERNET) true and manifest(CAMERA) true.
         */
        private boolean check(final String permission, final boolean checkEnabled) {
            try {
                if (packageInfo == null) return false;
                // For this app itself the runtime permission state is read directly rather than
                // from the package's requested flags; whether it is declared is read below, as for
                // any package.
                if (packageInfo.packageName.equals(context.getPackageName()) && checkEnabled)
                    return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
                // A package that requests no permissions has a null array rather than an empty
                // one, so this guard covers both checks.
                if (packageInfo.requestedPermissions == null) return false;
                if (checkEnabled) {
                    return granted(new ArrayList<>(Arrays.asList(packageInfo.requestedPermissions)), permission);
                } else {
                    return new ArrayList<>(Arrays.asList(packageInfo.requestedPermissions)).contains(permission);
                }
            } catch (Exception ignored) {
            }
            return false;
        }

        /**
         * Only MODE_ALLOWED counts; MODE_DEFAULT, where the decision falls back to the permission
         * itself, is reported as false.
         */
        public static boolean hasUsageStats(Context context) {
            if (Utility.postLollipop()) {
                AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
                int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName());
                return mode == AppOpsManager.MODE_ALLOWED;
            }
            return true;
        }

        /**
         * Returns empty text for an unknown permission. It also does so for a permission without a
         * description, because a null from loadDescription fails at toString.
         */
        public static String loadDescription(Context context, String name) {
            try {
                PackageManager packageManager = context.getPackageManager();
                PermissionInfo permissionInfo = packageManager.getPermissionInfo(name, PackageManager.GET_META_DATA);
                return permissionInfo.loadDescription(packageManager).toString();
            } catch (Exception ignored) {
                return "";
            }
        }

        public boolean granted(String permission) {
            return check(permission, true);
        }

        /**
         * list must keep the order of packageInfo.requestedPermissions, because the index found
         * here is reused in requestedPermissionsFlags. A missing flags array or any other error
         * gives false.
         */
        public boolean granted(ArrayList<String> list, final String permission) {
            try {
                return list.contains(permission) && (packageInfo.requestedPermissionsFlags[list.indexOf(permission)] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
            } catch (Exception e) {
                return false;
            }
        }

        public boolean manifest(String permission) {
            return check(permission, false);
        }
    }

    /**
     * Hex, digest and character-shift helpers that detect uses to compare the app's signing
     * certificate.
     */
    public static class Certificate {

        /**
         * Lowercase digits, so hashes come out in lowercase.
         */
        final private static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

        /**
         * Each byte becomes two hex digits, high nibble first. Masking with 0xFF makes a negative
         * byte positive: byte 0xA3 (-93) becomes 163, then 163 >>> 4 = 10 gives 'a' and 163 & 0x0F
         * = 3 gives '3', so "a3".
         */
        private static String byte2HexFormatted(byte[] arr) {
            char[] hexChars = new char[arr.length * 2];
            for (int j = 0; j < arr.length; j++) {
                int v = arr[j] & 0xFF;
                hexChars[j * 2] = HEX_ARRAY[v >>> 4];
                hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
            }
            return new String(hexChars);
        }

        /**
         * Hashes the certificate bytes with the named algorithm and returns lowercase hex; an
         * unknown algorithm prints the error and returns an empty string.
         */
        private static String calculateSHA(String algorithm, byte[] certificate) {
            try {
                MessageDigest md = MessageDigest.getInstance(algorithm);
                byte[] publicKey = md.digest(certificate);
                return byte2HexFormatted(publicKey);
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }

        /**
         * Shifts every char down by one code unit, so "bd" gives "ac"; it undoes increase.
         */
        public static String decrease(String str) {
            StringBuilder str2 = new StringBuilder();
            for (char i : str.toCharArray()) {
                str2.append((char) (i - 1));
            }
            return str2.toString();
        }

        // Returns true if the app's signing certificate does not match the expected one
        public static boolean detect(Context context) {
            // The SHA-1 hex of the first signer is computed once and stored under app_certificate
            // in TinyDB, so later calls compare the stored value. The expected value is rebuilt at
            // run time by reversing a constant and shifting each char up twice, and the comparison
            // ignores case. Any throwable, including an empty signer array, returns false.
            try {
                TinyDB tinyDB = new TinyDB(context);
                String certificate = tinyDB.getString("app_certificate", null);
                if (certificate == null) {
                    PackageInfo packageInfo;
                    // From API 28 the signer comes from signingInfo: the APK contents signers when
                    // there are several, otherwise the signing certificate history. Older versions
                    // use the signatures field. Only element 0 is hashed.
                    if (Build.VERSION.SDK_INT >= 28) {
                        packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                    } else {
                        packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                    }
                    Signature[] arrSignature;
                    if (Build.VERSION.SDK_INT >= 28) {
                        if (packageInfo.signingInfo.hasMultipleSigners()) {
                            arrSignature = packageInfo.signingInfo.getApkContentsSigners();
                        } else {
                            arrSignature = packageInfo.signingInfo.getSigningCertificateHistory();
                        }
                    } else {
                        arrSignature = packageInfo.signatures;
                    }
                    certificate = calculateSHA("SHA-1", arrSignature[0].toByteArray());
                    tinyDB.putString("app_certificate", certificate);
                }
                return !certificate.equalsIgnoreCase(increase(increase(reverse("675._adc1/31.b52a3.7/7aa4b/53/dc61a75545"))));
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Shifts every char up by one code unit, so "ac" gives "bd"; two calls shift by two.
         */
        public static String increase(String str) {
            StringBuilder str2 = new StringBuilder();
            for (char i : str.toCharArray()) {
                str2.append((char) (i + 1));
            }
            return str2.toString();
        }

        /**
         * Reverses the string with StringBuilder, which keeps surrogate pairs in order.
         */
        public static String reverse(String str) {
            return new StringBuilder(str).reverse().toString();
        }
    }

    /**
     * Extends DateUtils, so its static helpers are also reachable through this name.
     */
    public static class DateUtility extends DateUtils {

        /**
         * Adds whole days in the default time zone, rolling over the ends of months and years; a
         * negative count moves back. For example, day 30 of a 31-day month plus 3 is day 2 of the
         * next month.
         */
        public static Date addToDate(Date date, int daysToAdd) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            cal.add(Calendar.DATE, daysToAdd);
            return cal.getTime();
        }

        /**
         * Builds a pattern of weekday, day, month and year plus a time: HH when the device uses
         * 24-hour format, hh otherwise. The result is formatted with the locale from
         * Language.getLocale and the default time zone.
         */
        public static String dateToString(Context context, long date) {
            String dateFormat = "EEE, d MMM yyyy ";
            if (DateFormat.is24HourFormat(context))
                dateFormat += "HH:mm";
            else
                dateFormat += "hh:mm";

            SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Language.getLocale());
            return sdf.format(new Date(date));
        }

        /**
         * Formats the same date part without the time.
         */
        public static String dateToStringSimple(Context context, long date) {
            return new SimpleDateFormat("EEE, d MMM yyyy", Language.getLocale()).format(new Date(date));
        }
    }

    public static class DeviceInfo {

        /**
         * If the model already begins with the manufacturer (a case-sensitive check), only the
         * model is used; otherwise the manufacturer and model are joined by a space. For example,
         * "acme" with "X1" gives "Acme X1", and "acme" with "acme X1" also gives "Acme X1".
         */
        private static String getDeviceName() {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            if (model.startsWith(manufacturer))
                return capitalize(model);
            else
                return capitalize(manufacturer) + " " + model;
        }

        /**
         * Returns empty text for null or empty input and changes only the first char, so "x1 pro"
         * gives "X1 pro"; input that already starts in uppercase is returned as it is.
         */
        public static String capitalize(String s) {
            if (s == null || s.length() == 0)
                return "";

            char[] arr = s.toCharArray();
            if (Character.isUpperCase(arr[0]))
                return s;
            arr[0] = Character.toUpperCase(arr[0]);
            return new String(arr);
        }
    }

    /**
     * Inside Utility this name hides android.content.IntentFilter. Each method builds an action
     * string by adding a suffix to the package name, so package a.b gives a.b_scan_cancel; sender
     * and receiver must call the same method for their actions to match.
     */
    public static class IntentFilter {
        public static String customWidget(Context context) {
            return context.getPackageName() + "_custom_widget";
        }

        public static String deepDetectiveScan(Context context) {
            return context.getPackageName() + "_deepDetective_scan";
        }

        public static String homeWidget(Context context) {
            return context.getPackageName() + "_widget_home";
        }

        public static String homeWidgetCallback(Context context) {
            return context.getPackageName() + "_widget_home_callback";
        }

        public static String notificationIgnore(Context context) {
            return context.getPackageName() + "_notification_ignore";
        }

        public static String notificationWhitelist(Context context) {
            return context.getPackageName() + "_notification_whitelist";
        }

        public static String registerUpdates(Context context) {
            return context.getPackageName() + "_register_updates";
        }

        public static String restartProtection(Context context) {
            return context.getPackageName() + "_restart_protection";
        }

        public static String scanCancel(Context context) {
            return context.getPackageName() + "_scan_cancel";
        }

        public static String toggleProtection(Context context) {
            return context.getPackageName() + "_toggle_protection";
        }
    }

    public static class PackageUtils {

        /**
         * String.valueOf turns a null installer into the text "null", the same text returned on
         * failure, so callers compare strings and never get null.
         */
        public static String getInstaller(Context context) {
            try {
                return String.valueOf(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
            } catch (Exception e) {
                return "null";
            }
        }

        /**
         * On API 28 and up, the long version code includes its major part; older versions return
         * the int versionCode. 0 means the lookup failed.
         */
        public static long getVersionCode(Context context) {
            PackageManager packageManager = context.getPackageManager();
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            } catch (Throwable ignored) {
            }
            return 0;
        }

        /**
         * Returns empty text on failure; a package without a versionName can still yield null.
         */
        public static String getVersionName(Context context) {
            PackageManager packageManager = context.getPackageManager();
            try {
                return packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
            } catch (Throwable ignored) {
            }
            return "";
        }

        /**
         * Returns true as soon as any one of the listed package names is installed; the || chain
         * stops at the first match.
         */
        public static boolean hasLuckyPatcher(Context context) {
            final PackageManager packageManager = context.getPackageManager();
            return Utility.isPackageInstalled("ru.aaaaaaad.installer", packageManager)
                    || Utility.isPackageInstalled("ru.sxbuIDfx.pFSOyagrF", packageManager)
                    || Utility.isPackageInstalled("ru.HUounqZv.qGDvALdrY", packageManager)
                    || Utility.isPackageInstalled("ru.yFarPSsi.lSWLCBgGE", packageManager)
                    || Utility.isPackageInstalled("ru.auLSaZJK.OldqqVPqY", packageManager)
                    || Utility.isPackageInstalled("ru.HvZVLLax.FuBLzbTId", packageManager)
                    || Utility.isPackageInstalled("ru.FxCVdppm.yVDnvQgJU", packageManager)
                    || Utility.isPackageInstalled("ru.oCHfhtgN.LaiQlIeIK", packageManager)
                    || Utility.isPackageInstalled("ru.ohHbeFjR.uZvxvLPnK", packageManager)
                    || Utility.isPackageInstalled("ru.oSFnVIfs.fUUFExgWn", packageManager)
                    || Utility.isPackageInstalled("ru.PDOIPrWH.abjKeIKLW", packageManager)
                    || Utility.isPackageInstalled("ru.UaLzEHLI.yXTTBtSFW", packageManager)
                    || Utility.isPackageInstalled("ru.uBVJgfKc.udsaLjziD", packageManager)
                    || Utility.isPackageInstalled("com.chelpus.lackypatch", packageManager)
                    || Utility.isPackageInstalled("com.dimonvideo.luckypatcher", packageManager)
                    || Utility.isPackageInstalled("com.luckypatchers.luckypatcherinstaller", packageManager)
                    || Utility.isPackageInstalled("com.android.vending.billing.InAppBillingService.LACK", packageManager)
                    || Utility.isPackageInstalled("com.android.vending.billing.InAppBillingService.COIN", packageManager)
                    || Utility.isPackageInstalled("com.android.vending.billing.InAppBillingService.LOCK", packageManager)
                    || Utility.isPackageInstalled("com.android.vending.billing.InAppBillingService.CRAC", packageManager)
                    || Utility.isPackageInstalled("com.android.vending.billing.InAppBillingService.COIO", packageManager);
        }

        /**
         * An exact, case-sensitive match on com.android.vending, so the "null" text from
         * getInstaller never matches.
         */
        public static boolean isGoogleInstaller(Context context) {
            return getInstaller(context).equals("com.android.vending");
        }

        /**
         * Accepts either of the two listed installer package names. A missing installer yields
         * "null", which is not in the list, so the result is false.
         */
        public static boolean isValidInstaller(Context context) {
            ArrayList<String> validInstallers = new ArrayList<>();
            validInstallers.add("com.android.vending");
            validInstallers.add("com.amazon.venezia");
            return validInstallers.contains(getInstaller(context));
        }
    }

    public static class ScrollHelper {

        /**
         * Lifts the toolbar (mToolbar) only while the scroll view (mScrollView) is scrolled away
         * from its top, or always with alwaysElevated. Without both views this does nothing.
         */
        public static void setup(Activity activity, boolean alwaysElevated) {
            View toolbar = activity.findViewById(R.id.mToolbar);
            View scrollView = activity.findViewById(R.id.mScrollView);
            if (toolbar == null || scrollView == null) return;
            // Computed once and reused by the listener: 4 dp at density 3 is 12.5 before
            // truncation, so 12 px.
            final int elevation = dpToInt(activity, 4);
            toolbar.setElevation(alwaysElevated ? elevation : 0);
            // A View holds only one scroll-change listener, so this replaces any earlier one on
            // the scroll view; y is the view's current vertical scroll offset.
            if (!alwaysElevated)
                scrollView.setOnScrollChangeListener((v, x, y, oldX, oldY) -> toolbar.setElevation(y > 0 ? elevation : 0));
        }
    }

    public static class ToolbarUtility {

        /**
         * Does nothing when the layout has no mToolbar. The toolbar gets the title and a white
         * title color, then becomes the support action bar with the up arrow shown. The arrow only
         * appears; this method adds no click handling.
         */
        public static void setup(AppCompatActivity activity, String title) {
            Toolbar toolbar = activity.findViewById(R.id.mToolbar);
            if (toolbar != null) {
                toolbar.setTitle(title);
                toolbar.setTitleTextColor(ContextCompat.getColor(activity, android.R.color.white));

                activity.setSupportActionBar(toolbar);
                ActionBar actionBar = activity.getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayShowHomeEnabled(true);
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }
}
