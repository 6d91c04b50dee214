/*
 * Supplies the consent pages to a pager and defines them. The adapter hands out the fragment
 * instances added to it, in add order, instead of creating pages on demand. The first page shows a
 * spinning themed graphic with continue and back buttons. The other two each show a bundled HTML
 * document for the current theme with deny and accept buttons. Each page reports clicks to a
 * listener set by the host, and clicks before that do nothing.
 */
package com.renneza.microguard.utility.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renneza.microguard.R;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.utility.view.MainButton;

import java.util.ArrayList;

public class TermsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Positions follow add order, so getItem is only valid for a position below getCount.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();

    public TermsPagerAdapter(FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    public void add(Fragment fragment) {
        fragments.add(fragment);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    /**
     * Returns the stored instance. FragmentPagerAdapter calls getItem only when its fragment
     * manager holds no page for that position, so after a recreation the restored fragment is
     * shown instead of this one.
     */
    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    public static class FirstlaunchPage1 extends Fragment {

        private Page1Listener listener;
        private ObjectAnimator animator;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_terms_page1, container, false);

            ImageView glow = view.findViewById(R.id.mGlow);
            // Theme 1 selects the dark drawable; any other value selects the light one.
            glow.setImageResource(Settings.getCurrentTheme(getContext()) == 1 ? R.drawable.ic_lines_green_dark : R.drawable.ic_lines_green_light);

            // One full turn every 5000 ms at linear speed, repeated without end, so the rotation
            // never eases at the wrap from 360 back to 0. It ends with the view, in onDestroyView.
            animator = ObjectAnimator.ofFloat(glow, View.ROTATION, 0, 360);
            animator.setDuration(5000);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationRepeat(Animator animation) {
                    // Sets the duration back to the same 5000 ms at each repeat.
                    animator.setDuration(5000);
                    super.onAnimationRepeat(animation);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }
            });
            animator.start();

            final MainButton mNext = view.findViewById(R.id.mSkip);
            mNext.setMode(MainButton.ButtonMode.Green);
            mNext.setText(getString(R.string.s_continue));
            mNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.pressed();
                }
            });

            final View mBack = view.findViewById(R.id.mBack);
            mBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.declined();
                }
            });

            return view;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // Each onCreateView builds a new animator, so this stops the one tied to the view
            // being destroyed.
            animator.cancel();
        }

        /**
         * A restored fragment is a new instance with this field unset, so the host has to set the
         * listener again after a recreation.
         */
        public void setListener(Page1Listener listener) {
            this.listener = listener;
        }

        public interface Page1Listener {
            void pressed();

            void declined();
        }
    }

    public static class FirstlaunchPage2 extends Fragment {

        private WebView webView;
        private Page2Listener listener;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_terms_page2, container, false);

            webView = view.findViewById(R.id.webview);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.loadUrl(String.format("file:///android_asset/legal_notice_%s_%s.html", getLocale(), getTheme()));
            webView.setLongClickable(false);
            webView.setHapticFeedbackEnabled(false);
            // Returning true consumes the long press, so the WebView's own long-press handling,
            // such as text selection, does not start.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            final TextView page = view.findViewById(R.id.page);
            // The label counts only the two document pages, so this first document is 1/2.
            page.setText("1/2");

            final MainButton mNo = view.findViewById(R.id.mButtonNeg);
            final MainButton mYes = view.findViewById(R.id.mButtonPos);

            mNo.setMode(MainButton.ButtonMode.Red);
            mNo.setText(getString(R.string.deny));
            mNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.declined();
                }
            });

            mYes.setMode(MainButton.ButtonMode.Green);
            mYes.setText(getString(R.string.accept));
            mYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.accepted();
                }
            });

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // The host pager resumes only the current page, so this runs each time the page comes
            // on screen and shows the document from its top.
            webView.scrollTo(0, 0);
        }

        private String getLocale() {
            return "en";
        }

        /**
         * Theme 1 maps to "dark" and any other value to "light", which forms the asset file name's
         * suffix.
         */
        private String getTheme() {
            if (Settings.getCurrentTheme(getContext()) == 1)
                return "dark";
            else
                return "light";
        }

        public void setListener(Page2Listener listener) {
            this.listener = listener;
        }

        public interface Page2Listener {

            void accepted();

            void declined();
        }
    }

    public static class FirstlaunchPage3 extends Fragment {

        private WebView webView;
        private Page3Listener listener;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Reuses the page 2 layout, so the same view ids hold the WebView, page label and
            // buttons.
            View view = inflater.inflate(R.layout.activity_terms_page2, container, false);

            webView = view.findViewById(R.id.webview);
            webView.setBackgroundColor(Color.TRANSPARENT);
            // Same naming scheme as page 2 but for the cloud_policy files, for example
            // cloud_policy_en_light.html when the theme is not 1.
            webView.loadUrl(String.format("file:///android_asset/cloud_policy_%s_%s.html", getLocale(), getTheme()));
            webView.setLongClickable(false);
            webView.setHapticFeedbackEnabled(false);
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });

            final TextView page = view.findViewById(R.id.page);
            // Second of the two document pages.
            page.setText("2/2");

            final MainButton mNo = view.findViewById(R.id.mButtonNeg);
            final MainButton mYes = view.findViewById(R.id.mButtonPos);

            mNo.setMode(MainButton.ButtonMode.Red);
            mNo.setText(getString(R.string.deny));
            mNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.declined();
                }
            });

            mYes.setMode(MainButton.ButtonMode.Green);
            mYes.setText(getString(R.string.accept));
            mYes.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.accepted();
                }
            });

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // As on page 2, this runs each time the page becomes current and shows the document
            // from its top.
            webView.scrollTo(0, 0);
        }

        private String getLocale() {
            return "en";
        }

        private String getTheme() {
            if (Settings.getCurrentTheme(getContext()) == 1)
                return "dark";
            else
                return "light";
        }

        public void setListener(Page3Listener listener) {
            this.listener = listener;
        }

        public interface Page3Listener {

            void accepted();

            void declined();
        }
    }
}
