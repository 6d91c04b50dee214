/*
 * Starts the update, account and cloud servers from com.renneza.stubs and writes their URLs into
 * the app's settings. It then grants the permissions, registers a created BackgroundService for
 * binding and builds the package's launcher activity. If that activity starts another one for a
 * result, that screen is built, saved, clicked through page by page and its result returned, and
 * the main activity is then closed and built again. Finally it waits briefly for a dialog, prints
 * and dismisses it, lists the started activities, saves the main screen and stops the servers.
 */
package com.renneza.microguard.start;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.renneza.deepdetective.cloud.Auth;
import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.service.BackgroundService;
import com.renneza.module.myps.MYPS;
import com.renneza.stubs.AccountServer;
import com.renneza.stubs.CloudServer;
import com.renneza.stubs.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.file.Paths;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README): runs the program under Robolectric, its host, as a device's launcher
 * does, with the stand-in servers on this machine. Not a test: surefire runs it only when named,
 * `mvn -q test -Dtest=Start`. On this first run the launcher screen asks for the terms; they are
 * saved as target/start-terms.png and accepted as a user would. The app is then opened again, and
 * that main screen is saved as target/start.png. The texts of each screen are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        TinyDB settings = new TinyDB(app);
        UpdateServer updates = UpdateServer.start(Paths.get(UpdateServer.DATA_FILE));
        AccountServer accounts = AccountServer.start();
        CloudServer cloud = CloudServer.start(Paths.get(CloudServer.DATA_FILE));
        // All URL keys are written before any activity exists, and the three update keys share one
        // server.
        settings.putString("module_updater_url", updates.url());
        settings.putString(Auth.KEY_UPDATE_URL_1, updates.url());
        settings.putString(Auth.KEY_UPDATE_URL_2, updates.url());
        settings.putString(MYPS.KEY_SERVER_URL, accounts.url());
        settings.putString(Auth.KEY_CLOUD_URL, cloud.url());
        System.out.println("Stand-in servers: updates " + updates.url() + ", accounts " + accounts.url() + ", signature cloud " + cloud.url());

        // The user allows the microphone and notifications; the system creates the service the
        // screen starts and binds.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
        // A later bindService for this component receives the created service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BackgroundService.class), service.onBind(new Intent()));

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // This is the first activity answering MAIN and LAUNCHER in this package; an empty list
        // throws here.
        String name = found.get(0).activityInfo.name;
        System.out.println("Launcher activity: " + name);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(name);
        // The explicit class and the NEW_TASK flag stay on this intent, which the second launch
        // reuses.
        launcher.setClassName(app, name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ActivityController<? extends Activity> first = Robolectric.buildActivity(cls, launcher).setup();
        Activity activity = first.get();
        // Runs what the activity posted during setup, so a start for a result that it makes is
        // recorded before the check below.
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult terms = shadowOf(activity).getNextStartedActivityForResult();
        // A start without an explicit component is skipped, since no class could be built for it.
        if (terms != null && terms.intent.getComponent() != null) {
            System.out.println("First run: it asks for " + terms.intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Activity termsScreen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(terms.intent.getComponent().getClassName()), terms.intent).setup().get();
            ShadowLooper.idleMainLooper();
            show(termsScreen, "target/start-terms.png");
            System.out.println("The user accepts the three pages.");
            // Entry i of this array is the button pressed on fragment i: skip on the first page,
            // then the positive button on the next two.
            int[] buttons = {R.id.mSkip, R.id.mButtonPos, R.id.mButtonPos};
            for (int page = 0; page < buttons.length; page++) {
                ((FragmentActivity) termsScreen).getSupportFragmentManager().getFragments().get(page).getView().findViewById(buttons[page]).performClick();
                ShadowLooper.idleMainLooper();
            }
            // Delivers the terms screen's result code and data to the launcher activity's
            // onActivityResult.
            shadowOf(activity).receiveResult(terms.intent, shadowOf(termsScreen).getResultCode(), shadowOf(termsScreen).getResultIntent());
            ShadowLooper.idleMainLooper();
            System.out.println("The user leaves the app and opens it again from the launcher.");
            first.pause().stop().destroy();
            // Clears the recorded starts, so the loop near the end prints only those made after
            // the relaunch.
            shadowOf(activity).clearNextStartedActivities();
            activity = Robolectric.buildActivity(cls, launcher).setup().get();
            ShadowLooper.idleMainLooper();
        }
        // Answers of the stand-in servers arrive on their own threads: wait a moment for them.
        for (int i = 0; i < 40 && ShadowDialog.getLatestDialog() == null; i++) {
            // Up to 40 rounds of 50 ms, about two seconds, each then idling the main looper so
            // callbacks posted from the server threads run; the loop ends at the first dialog.
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("It shows a dialog:");
            printTexts(dialog.getWindow().getDecorView());
            // The dialog is dismissed once its texts are printed.
            dialog.dismiss();
        }
        // Takes each recorded start in turn; implicit intents print their action instead of a
        // class name.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; )
            System.out.println("It opens: " + (next.getComponent() != null ? next.getComponent().getClassName() : next.getAction()));
        ShadowLooper.idleMainLooper();
        show(activity, "target/start.png");
        updates.stop();
        accounts.stop();
        cloud.stop();
    }

    /**
     * Draws the decor view into an ARGB_8888 bitmap and writes it as PNG to a path relative to the
     * working directory, whose parent folder must already exist.
     */
    private static void show(Activity activity, String file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so a view that is not laid out gets a 1 by
        // 1 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(activity.getClass().getSimpleName() + " saved as " + file + "; its texts:");
        printTexts(root);
    }

    /**
     * Walks the view tree depth-first and prints each non-empty TextView text, indented two
     * spaces; buttons are TextViews, so their labels print too.
     */
    private static void printTexts(View view) {
        // A view that is not shown, is fully transparent or has no visible area on screen is
        // skipped together with its whole subtree.
        if (!view.isShown() || view.getAlpha() == 0 || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
    }
}
