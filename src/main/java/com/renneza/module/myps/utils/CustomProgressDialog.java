/*
 * Builds an AlertDialog whose content is an inflated progress layout holding a progress bar, a
 * title and a message. The title and message views start hidden and appear only once setTitle or
 * setMessage fill them. create() and show() keep the dialog they build, so dismiss() can close it
 * later. show() also makes the window's inset background transparent, leaving only the custom
 * layout visible. setProgress writes straight to the bar in the inflated view, so it works before
 * or after the dialog is shown.
 */
package com.renneza.module.myps.utils;

import android.content.Context;
import android.graphics.drawable.InsetDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renneza.module.myps.R;

public class CustomProgressDialog extends AlertDialog.Builder {

    /**
     * Holds the dialog from the latest create() or show(), and is null until one of them runs, so
     * an earlier dismiss() does nothing.
     */
    private AlertDialog dialog;
    private ProgressBar mProgressbar;
    private View dialog_design;

    public CustomProgressDialog(Context context) {
        super(context);
        load(context);
    }

    public CustomProgressDialog(Context context, int themeResId) {
        super(context, themeResId);
        load(context);
    }

    private void load(Context context) {
        dialog_design = LayoutInflater.from(context).inflate(R.layout.dialog_progress_design, null);
        mProgressbar = dialog_design.findViewById(R.id.mProgressbar);
        // Both views stay hidden until a setter fills them, so an unused title or message takes no
        // space.
        dialog_design.findViewById(R.id.mTitleNormal).setVisibility(View.GONE);
        dialog_design.findViewById(R.id.mMessage).setVisibility(View.GONE);

        setView(dialog_design);
        // With cancelable false, the back button and outside touches do not close the dialog; only
        // dismiss() does.
        setCancelable(false);
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        return dialog;
    }

    public void dismiss() {
        try {
            if (dialog != null) {
                // Any error while dismissing is swallowed.
                dialog.dismiss();
            }
        } catch (Throwable e) {
            // Ignore
        }
    }

    @Override
    public CustomProgressDialog setMessage(CharSequence message) {
        // Writes into the custom view instead of the builder's own message area and returns this
        // for chaining.
        dialog_design.findViewById(R.id.mMessage).setVisibility(View.VISIBLE);
        ((TextView) dialog_design.findViewById(R.id.mMessage)).setText(message);
        return this;
    }

    @Override
    public CustomProgressDialog setMessage(int message) {
        dialog_design.findViewById(R.id.mMessage).setVisibility(View.VISIBLE);
        ((TextView) dialog_design.findViewById(R.id.mMessage)).setText(message);
        return this;
    }

    /**
     * Max is set before progress, so progress is clamped to the new max: with max 200, progress
     * 150 stays 150. The animated overload exists only from API 24.
     */
    public void setProgress(int progress, int max, boolean isIndeterminate) {
        mProgressbar.setMax(max);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            mProgressbar.setProgress(progress, true);
        } else {
            mProgressbar.setProgress(progress);
        }

        mProgressbar.setIndeterminate(isIndeterminate);
    }

    @Override
    public CustomProgressDialog setTitle(CharSequence title) {
        dialog_design.findViewById(R.id.mTitleNormal).setVisibility(View.VISIBLE);
        ((TextView) dialog_design.findViewById(R.id.mTitleNormal)).setText(title);
        return this;
    }

    @Override
    public CustomProgressDialog setTitle(int title) {
        dialog_design.findViewById(R.id.mTitleNormal).setVisibility(View.VISIBLE);
        ((TextView) dialog_design.findViewById(R.id.mTitleNormal)).setText(title);
        return this;
    }

    @Override
    public AlertDialog show() {
        try {
            dialog = super.show();
            // If the window is null or the decor background is not an InsetDrawable, the exception
            // is swallowed and the dialog is still shown and returned.
            InsetDrawable insetDrawable = (InsetDrawable) dialog.getWindow().getDecorView().getBackground();
            // Alpha 0 hides the default dialog frame.
            insetDrawable.setAlpha(0);
        } catch (Throwable e) {
            // Ignore
        }

        // If super.show() threw, this returns the dialog from an earlier create() or show(), or
        // null.
        return dialog;
    }
}
