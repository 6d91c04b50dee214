/*
 * AlertDialog builder that draws everything inside one inflated custom layout instead of the
 * platform's dialog parts. load inflates the layout, hides the title, message and button areas,
 * and sets the layout as the dialog view. Each setter then fills and reveals its own part and
 * returns this for chaining. create and show store the built AlertDialog, which the button and
 * list handlers pass to listeners and dismiss. The dismissible flag decides whether those clicks
 * close the dialog.
 */
package com.renneza.microguard.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renneza.microguard.R;

public class CustomDialog extends AlertDialog.Builder {
    private ListView mListView;
    private LinearLayout mViews;
    private View dialog_design;
    private AlertDialog dialog;
    /**
     * Defaults to true. When false, button clicks and list item clicks leave the dialog open.
     */
    private boolean dismissible = true;

    public CustomDialog(Context context) {
        super(context);
        load(context);
    }

    public CustomDialog(Context context, int theme) {
        super(context, theme);
        load(context);
    }

    /**
     * Called by both constructors, so dialog_design and the cached views exist before any setter
     * runs.
     */
    private void load(Context c) {
        dialog_design = LayoutInflater.from(c).inflate(R.layout.dialog_design, null);
        mListView = dialog_design.findViewById(R.id.mListView);
        mViews = dialog_design.findViewById(R.id.mViews);

        // Parts start hidden so unused ones take no space. The neutral button and the list area
        // keep whatever visibility the layout gives them.
        dialog_design.findViewById(R.id.mTitleNormal).setVisibility(View.GONE);
        dialog_design.findViewById(R.id.mMessage).setVisibility(View.GONE);

        dialog_design.findViewById(R.id.mButtons).setVisibility(View.GONE);
        dialog_design.findViewById(R.id.mButtonPos).setVisibility(View.GONE);
        dialog_design.findViewById(R.id.mButtonNeg).setVisibility(View.GONE);
        this.setView(dialog_design);
    }

    @Override
    public AlertDialog create() {
        // The dialog is stored so handlers can reach it. Before create or show, handlers pass null
        // to listeners and do not dismiss.
        return dialog = super.create();
    }

    public CustomDialog removeDivider() {
        mListView.setDivider(null);
        return this;
    }

    public CustomDialog addAdapter(ListAdapter adapter, AdapterView.OnItemClickListener event) {
        dialog_design.findViewById(R.id.mListViewArea).setVisibility(View.VISIBLE);
        mListView.setAdapter(adapter);
        // The caller's listener runs first, and then the dialog closes if dismissible, so the
        // listener still sees it open.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (event != null) {
                    event.onItemClick(adapterView, view, i, l);
                }
                if (dialog != null && dismissible) dialog.dismiss();
            }
        });
        return this;
    }

    public CustomDialog addView(View view) {
        mViews.addView(view);
        return this;
    }

    public CustomDialog setDismissibleOnButtonClick(boolean dismissible) {
        this.dismissible = dismissible;
        return this;
    }

    /**
     * Does nothing before create or show has stored a dialog, or when dismissible is false.
     */
    public void dismiss() {
        if (dialog != null) {
            if (dismissible) {
                dialog.dismiss();
            }
        }
    }

    @Override
    public CustomDialog setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
        dialog_design.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        dialog_design.findViewById(R.id.mButtonPos).setVisibility(View.VISIBLE);
        ((Button) dialog_design.findViewById(R.id.mButtonPos)).setText(text);
        dialog_design.findViewById(R.id.mButtonPos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(dialog, 0);
                }
                dismiss();
            }
        });
        return this;
    }

    @Override
    public CustomDialog setPositiveButton(int text, DialogInterface.OnClickListener listener) {
        dialog_design.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        dialog_design.findViewById(R.id.mButtonPos).setVisibility(View.VISIBLE);
        ((Button) dialog_design.findViewById(R.id.mButtonPos)).setText(text);
        dialog_design.findViewById(R.id.mButtonPos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(dialog, 0);
                }
                dismiss();
            }
        });
        return this;
    }

    @Override
    public CustomDialog setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
        dialog_design.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        dialog_design.findViewById(R.id.mButtonNeg).setVisibility(View.VISIBLE);
        ((Button) dialog_design.findViewById(R.id.mButtonNeg)).setText(text);
        dialog_design.findViewById(R.id.mButtonNeg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(dialog, 0);
                }
                dismiss();
            }
        });
        return this;
    }

    @Override
    public CustomDialog setNegativeButton(int text, DialogInterface.OnClickListener listener) {
        dialog_design.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        dialog_design.findViewById(R.id.mButtonNeg).setVisibility(View.VISIBLE);
        ((Button) dialog_design.findViewById(R.id.mButtonNeg)).setText(text);
        dialog_design.findViewById(R.id.mButtonNeg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(dialog, 0);
                }
                dismiss();
            }
        });
        return this;
    }

    @Override
    public CustomDialog setNeutralButton(CharSequence text, DialogInterface.OnClickListener listener) {
        dialog_design.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        dialog_design.findViewById(R.id.mButtonNeu).setVisibility(View.VISIBLE);
        ((Button) dialog_design.findViewById(R.id.mButtonNeu)).setText(text);
        dialog_design.findViewById(R.id.mButtonNeu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onClick(dialog, 0);
                }
                dismiss();
            }
        });
        return this;
    }

    @Override
    public CustomDialog setTitle(int title) {
        dialog_design.findViewById(R.id.mTitleNormal).setVisibility(View.VISIBLE);
        ((TextView) dialog_design.findViewById(R.id.mTitleNormal)).setText(title);
        return this;
    }

    @Override
    public CustomDialog setTitle(CharSequence title) {
        dialog_design.findViewById(R.id.mTitleNormal).setVisibility(View.VISIBLE);
        ((TextView) dialog_design.findViewById(R.id.mTitleNormal)).setText(title);
        return this;
    }

    @Override
    public CustomDialog setMessage(CharSequence message) {
        dialog_design.findViewById(R.id.mMessage).setVisibility(View.VISIBLE);
        ((TextView) dialog_design.findViewById(R.id.mMessage)).setText(message);
        return this;
    }

    @Override
    public CustomDialog setMessage(int message) {
        dialog_design.findViewById(R.id.mMessage).setVisibility(View.VISIBLE);
        ((TextView) dialog_design.findViewById(R.id.mMessage)).setText(message);
        return this;
    }

    /**
     * super.show goes through the overridden create, so dialog is set there as well. The window
     * background, cast to InsetDrawable, is then made fully transparent so only the custom
     * layout's background shows. A NullPointerException along that chain is ignored.
     */
    @Override
    public AlertDialog show() {
        try {
            dialog = super.show();
            ((InsetDrawable) dialog.getWindow().getDecorView().getBackground()).setAlpha(0);
        } catch (NullPointerException ignored) {

        }
        return dialog;
    }
}
