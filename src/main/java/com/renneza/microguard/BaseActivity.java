/*
 * Base for the app's screens. onCreate picks the light or dark theme from settings, colors the
 * navigation bar for the dark one, and creates the TinyDB and Language helpers that subclasses
 * use. Subclasses call askPassword to send a task root to the authentication screen unless its
 * intent carries auth_key 0. finish and the two-argument startActivity add the app's close and
 * open animations, and the home button closes the screen only while dismiss is true.
 */
package com.renneza.microguard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.renneza.microguard.activity.ActivityAuthentication;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.utility.Utility;
import com.renneza.microguard.utility.language.Language;

import java.lang.ref.WeakReference;

public class BaseActivity extends AppCompatActivity implements View.OnTouchListener {

    public static final int ACTIVITY_ID_START = 0;
    public static final int ACTIVITY_ID_PROTECTIONCONSOLE = 1;
    /**
     * When false, the toolbar home button is consumed without closing the screen.
     */
    protected boolean dismiss = true;
    protected TinyDB tinyDB;
    protected Language language;
    /**
     * When false, finish closes the screen without the custom close animation.
     */
    protected boolean backAnim = true;

    /**
     * Set in onCreate; isActivityValid reads it.
     */
    private WeakReference<Activity> mActivityRef;

    /**
     * Captures the padding at call time, so each dispatch adds the insets to that same base
     * instead of to padding that already includes them. Example: top padding 8 with a 24 status
     * bar gives 32 on every dispatch, not 32 and then 56.
     */
    public static void applyInsetsWithInitialPadding(@NonNull View view) {
        final int paddingTop = view.getPaddingTop();
        final int paddingBottom = view.getPaddingBottom();
        final int paddingLeft = view.getPaddingLeft();
        final int paddingRight = view.getPaddingRight();

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(paddingLeft + insets.left, paddingTop + insets.top,
                    paddingRight + insets.right, paddingBottom + insets.bottom);
            // Returns the insets unconsumed so child views still receive them.
            return windowInsets;
        });
    }

    private boolean passCodeEntered() {
        // A missing extra reads as -1 and askPassword itself sends 2, so only an intent that
        // explicitly carries 0 counts as authenticated.
        return getIntent().getIntExtra("auth_key", -1) == 0;
    }

    protected boolean askPassword(int activity) {
        // Only a task root asks, so screens opened from inside an already running task are not
        // interrupted.
        if (Settings.isPassCodeSet(this) && !passCodeEntered() && isTaskRoot()) {
            // A blank Build value skips the prompt and clears the key; only a stored non-blank
            // value triggers the redirect.
            if (!tinyDB.getString("Build", "").trim().isEmpty()) {
                Intent intent = new Intent(BaseActivity.this, ActivityAuthentication.class);
                intent.putExtra("auth_key", 2);
                intent.putExtra("activity", activity);
                intent.putExtra("manageMode", getIntent().getBooleanExtra("manageMode", false));
                startActivity(intent);
                // Closes this screen and the screens below it in the task with the same affinity,
                // so back cannot return past the authentication screen.
                finishAffinity();
                // True tells the calling subclass that this screen is closing, so it can stop its
                // own setup.
                return true;
            } else tinyDB.removeKey("Build");
        }
        return false;
    }

    @Override
    public void finish() {
        super.finish();
        // The override runs after super.finish so it applies to this closing transition.
        if (backAnim)
            overridePendingTransition(R.anim.activity_transition_close_in, R.anim.activity_transition_close_out);
    }

    protected DeviceStatus getApp() {
        return DeviceStatus.getInstance();
    }

    /**
     * Catches any Throwable, including a null mActivityRef before onCreate has run, and reports
     * false.
     */
    protected boolean isActivityValid() {
        try {
            Activity activity = mActivityRef.get();

            return activity != null && !activity.isFinishing();
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before any view is inflated; 0 means light and any other value dark.
        int theme = Settings.getCurrentTheme(this);
        setTheme(theme == 0 ? R.style.AppTheme_Base_Light : R.style.AppTheme_Base_Dark);
        if (theme != 0) Utility.colorNavigationBar(this, R.attr.colorNavigation);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        tinyDB = new TinyDB(this);
        language = new Language(this, null);

        mActivityRef = new WeakReference<>(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (dismiss)
                finish();
            // Returns true even when dismiss is false, so the home event is consumed either way.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Consumes move events on the views it is attached to, so drags stop there while taps and
        // other actions pass through.
        return event.getActionMasked() == MotionEvent.ACTION_MOVE;
    }

    protected void startActivity(boolean showAnim, @NonNull Intent intent) {
        startActivity(intent);
        // The override follows startActivity so it applies to that opening transition.
        if (showAnim)
            overridePendingTransition(R.anim.activity_transition_open_in, R.anim.activity_transition_open_out);
    }
}
