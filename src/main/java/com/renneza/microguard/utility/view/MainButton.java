/*
 * A button whose background tint follows one of two colour modes and whose opacity follows whether
 * it is clickable. The constructor sets white text without capitals and starts in green with no
 * animation. Later setMode calls therefore always have a previous colour to fade from.
 */
package com.renneza.microguard.utility.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.renneza.microguard.R;

/**
 * The app's action button: green for a positive action, red for a negative one. A button that is
 * not clickable is dimmed.
 */
public class MainButton extends AppCompatButton {

    public enum ButtonMode {
        Red(R.color.accentRed),
        Green(R.color.accentGreen);

        private final int color;

        ButtonMode(int color) {
            this.color = color;
        }
    }

    private ButtonMode mode;

    public MainButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAllCaps(false);
        setTextColor(ContextCompat.getColor(context, android.R.color.white));
        setMode(ButtonMode.Green, false);
    }

    public void setMode(ButtonMode mode) {
        setMode(mode, true);
    }

    /**
     * With animate the colour fades from the current mode's colour to the new one over 300 ms.
     */
    public void setMode(ButtonMode mode, boolean animate) {
        int to = ContextCompat.getColor(getContext(), mode.color);
        // The fade runs only when a previous mode exists and differs from the new one. The first
        // call (mode still null) and a repeat of the same mode set the tint at once; for example,
        // Green to Green sets the same colour without an animator.
        if (animate && this.mode != null && this.mode != mode) {
            ValueAnimator animator = ValueAnimator.ofObject(new ArgbEvaluator(), ContextCompat.getColor(getContext(), this.mode.color), to);
            animator.setDuration(300);
            // On each frame the tint is set to the current ARGB int, which ArgbEvaluator blends
            // channel by channel between the two accent colours.
            animator.addUpdateListener(a -> ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf((int) a.getAnimatedValue())));
            animator.start();
        } else {
            ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(to));
        }
        // Stored last because the branch above reads the previous mode to pick the starting
        // colour.
        this.mode = mode;
    }

    public void setText(String text) {
        super.setText(text);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        // Alpha is set on every call, so clickable true brings the button back to full opacity.
        setAlpha(clickable ? 1F : 0.5F);
    }
}
