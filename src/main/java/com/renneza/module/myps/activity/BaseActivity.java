/*
 * Base activity that tints the navigation bar on creation, keeps a weak self-reference for
 * validity checks, and pairs finishing and starting activities with transition animations. Back
 * presses and the toolbar home button both finish with the close animation.
 */
package com.renneza.module.myps.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.renneza.module.myps.R;
import com.renneza.module.myps.utils.Utility;

import java.lang.ref.WeakReference;

@SuppressLint("Registered")
class BaseActivity extends AppCompatActivity {
    private WeakReference<Activity> mActivityRef;

    /**
     * Padding is read once, when the listener is installed. Each inset dispatch then sets padding
     * to the original plus the current system-bar insets, so insets never pile up. The insets are
     * returned unconsumed, so child views still receive them.
     */
    public static void applyInsetsWithInitialPadding(final View view) {
        int initialPaddingTop = view.getPaddingTop();
        int initialPaddingBottom = view.getPaddingBottom();
        int initialPaddingLeft = view.getPaddingLeft();
        int initialPaddingRight = view.getPaddingRight();

        ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(initialPaddingLeft + systemBars.left,
                    initialPaddingTop + systemBars.top,
                    initialPaddingRight + systemBars.right,
                    initialPaddingBottom + systemBars.bottom);
            return insets;
        });
    }

    public void finish(boolean anim) {
        finish();
        // The transition override follows finish so that it applies to this closing.
        if (anim)
            overridePendingTransition(R.anim.activity_transition_close_in, R.anim.activity_transition_close_out);
    }

    /**
     * Returns false before onCreate has set the reference (the NullPointerException is caught),
     * after the activity has been collected, or while it is finishing.
     */
    protected boolean isActivityValid() {
        try {
            Activity activity = mActivityRef.get();
            return activity != null && !activity.isFinishing();
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.colorNavigationBar(this, R.color.colorPrimaryDark);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        mActivityRef = new WeakReference<>(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up button finishes with the close animation and reports the event
                // handled.
                finish(true);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void startActivity(boolean anim, Intent intent) {
        startActivity(intent);
        if (anim)
            startActivityAnim();
    }

    public void startActivityAnim() {
        overridePendingTransition(R.anim.activity_transition_open_in, R.anim.activity_transition_open_out);
    }
}
