/*
 * A compound widget inflates a status layout into itself and shows a tinted icon, a label and a
 * number badge that can fade in and out. It starts dimmed, with the badge hidden and clicks turned
 * off. Callers enable clicks on the inner container and attach a listener there. setTint swaps the
 * icon, label colour and badge background between a red threat set and a green safe set, and
 * showNumber fades the badge and updates its text.
 */
package com.renneza.microguard.utility.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.renneza.microguard.R;

public class StatusImage extends RelativeLayout {

    /**
     * Applied to the whole widget in init; nothing in this class raises it again.
     */
    public static final float disabledAlpha = 0.2F;

    private View view;
    private RelativeLayout mNum;
    private TextView mNumText;
    private LinearLayout mClickable;

    public enum Status {
        Safe,
        Threat
    }

    public StatusImage(Context context) {
        super(context);
        init(context);
    }

    public StatusImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public StatusImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public StatusImage(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context);
    }

    /**
     * Inflate the layout
     *
     * @param context Context
     */
    private void init(Context context) {
        // Because the layout is attached to this, inflate returns this widget itself, so the alpha
        // set on view below dims the whole widget.
        view = LayoutInflater.from(context).inflate(R.layout.fragment_status, this, true);
        mNum = view.findViewById(R.id.mNum);
        mNumText = view.findViewById(R.id.mNumText);
        mClickable = view.findViewById(R.id.mClickable);

        view.setAlpha(disabledAlpha);
        // The badge stays fully transparent until showNumber is called with visible set to true.
        mNum.setAlpha(0F);
        // This goes to the overridden setClickable, so only the inner container loses
        // clickability.
        setClickable(false);
    }

    public void setNumber(String num) {
        mNumText.setText(num);
    }

    public void showNumber(boolean visible, String num) {
        // When showing, the text is set before the fade starts so the new number is what fades in;
        // when hiding, the old text stays until the fade ends.
        if (num != null && visible)
            setNumber(num);
        // Showing fades in over 500 ms, while hiding drops alpha to 0 at once. Setting a listener
        // replaces any earlier one on this animator.
        mNum.animate().alpha(visible ? 1F : 0F).setDuration(visible ? 500 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (num != null)
                    setNumber(num);
            }
        });
    }

    @Override
    public void setClickable(boolean clickable) {
        // Clicks are handled by the inner container rather than this layout, the same view that
        // addOnClickListener uses.
        mClickable.setClickable(clickable);
    }

    public void addOnClickListener(View.OnClickListener onClickListener) {
        mClickable.setOnClickListener(onClickListener);
    }

    public void setTint(Status status) {
        @ColorRes
        int color;
        @DrawableRes
        int background, image;
        @StringRes
        int string;

        // Any status other than Threat, including null, gets the green safe resources.
        if (status == Status.Threat) {
            color = R.color.accentRed;
            background = R.drawable.circle_threats;
            image = R.drawable.vector_threats;
            string = R.string.main_status_threat;
        } else {
            color = R.color.accentGreen;
            background = R.drawable.circle_safe;
            image = R.drawable.vector_safe;
            string = R.string.main_status_safe;
        }

        mNumText.setBackgroundResource(background);
        ((AppCompatImageView) view.findViewById(R.id.mImage)).setImageResource(image);
        ImageViewCompat.setImageTintList(((AppCompatImageView) view.findViewById(R.id.mImage)), ColorStateList.valueOf(ContextCompat.getColor(getContext(), color)));
        ((TextView) view.findViewById(R.id.mText)).setTextColor(ContextCompat.getColor(getContext(), color));
        ((TextView) view.findViewById(R.id.mText)).setText(string);
    }
}
