/*
 * Runs a paged, three-step terms flow: a pager adapter serves fragments in the order they were
 * added, and three page fragments show an intro screen and two local HTML documents. Each page
 * reports button presses through its own listener interface, which the host must set with
 * setListener; a press while no listener is set does nothing. The intro page's glow image and both
 * document pages choose dark or light assets from Settings.getCurrentTheme, where a value of 1
 * means dark and any other value means light. The two document pages share one layout and differ
 * only in the asset they load and their page label.
 */
package com.renneza.guardproject.utility.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renneza.guardproject.R;
import com.renneza.microguard.activity.settings.Settings;
import com.renneza.microguard.utility.view.MainButton;

import java.util.ArrayList;

public class TermsPagerAdapter extends FragmentPagerAdapter {

    /**
     * Page order is insertion order: the first fragment passed to add is position 0.
     */
    private final ArrayList<Fragment> fragments = new ArrayList<>();

    public TermsPagerAdapter(@NonNull FragmentManager fm, int behavior) {
        super(fm, behavior);
    }

    /**
     * Appends a page at position getCount(). A pager adapter must report a change in count through
     * notifyDataSetChanged, so pages added after the adapter is attached need that call.
     */
    public void add(Fragment fragment) {
        fragments.add(fragment);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Out-of-range positions throw IndexOutOfBoundsException from the list; the pager asks
        // only for positions below getCount().
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }


    /**
     * Intro page: a rotating glow graphic with a continue button and a back control.
     */
    @SuppressLint("SetTextI18n")
    public static class FirstlaunchPage1 extends Fragment {

        /**
         * Null until setListener runs; the click handlers check it on every press, so the listener
         * can be set before or after the view is created.
         */
        private Page1Listener listener;
        /**
         * Kept as a field so onDestroyView can stop the endless rotation started in onCreateView.
         */
        private ObjectAnimator animator;

        public interface Page1Listener {
            void pressed();

            void declined();
        }

        @SuppressLint("ClickableViewAccessibility")
        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_terms_page1, container, false);

            ImageView mGlow = view.findViewById(R.id.mGlow);
            // Theme value 1 selects the dark line drawable; every other value selects the light
            // one.
            mGlow.setImageResource(Settings.getCurrentTheme(getContext()) == 1 ? R.drawable.ic_lines_green_dark : R.drawable.ic_lines_green_light);
            // One full turn every 5000 ms, repeated without end at constant speed: 360 degrees
            // over 5 s is 72 degrees per second. It ends with the view, in onDestroyView.
            animator = ObjectAnimator.ofFloat(mGlow, View.ROTATION, 0, 360);
            animator.setDuration(5000);
            animator.setRepeatCount(ObjectAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            // onAnimationCancel does nothing extra; onAnimationRepeat reapplies the duration at
            // the start of each cycle.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    // Sets the same 5000 ms already given above, so the speed stays the same on
                    // every cycle.
                    animator.setDuration(5000);
                    super.onAnimationRepeat(animation);
                }
            });
            animator.start();

            MainButton mSkip = view.findViewById(R.id.mSkip);
            mSkip.setMode(MainButton.ButtonMode.Green);
            mSkip.setText(getString(R.string.s_continue));
            mSkip.setOnClickListener(v -> {
                if (listener != null) listener.pressed();
            });

            // Back maps to declined(), matching the deny button on the document pages.
            view.findViewById(R.id.mBack).setOnClickListener(v -> {
                if (listener != null) listener.declined();
            });

            return view;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // onCreateView assigns animator before any view exists, so it is set here. Cancelling
            // ends the INFINITE repeat, which would otherwise keep running against the ImageView
            // of the destroyed view.
            animator.cancel();
        }

        public void setListener(Page1Listener listener) {
            this.listener = listener;
        }

    }

    /**
     * First document page: loads the legal-notice asset and is labelled "1/2".
     */
    public static class FirstlaunchPage2 extends Fragment {

        private Page2Listener listener;
        /**
         * Kept so onResume can scroll the document back to the top.
         */
        private WebView webView;

        public interface Page2Listener {
            void accepted();
            void declined();
        }

        @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.activity_terms_page2, container, false);

            webView = view.findViewById(R.id.webview);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.loadUrl(String.format("file:///android_asset/legal_notice_%s_%s.html", getLocale(), getTheme()));
            webView.setLongClickable(false);
            webView.setHapticFeedbackEnabled(false);
            // Returning true consumes every long press, so the WebView's own long-press handling
            // does not run.
            webView.setOnLongClickListener(v -> true);

            TextView mPage = view.findViewById(R.id.page);
            mPage.setText("1/2");

            MainButton mButtonNeg = view.findViewById(R.id.mButtonNeg);
            MainButton mButtonPos = view.findViewById(R.id.mButtonPos);

            mButtonNeg.setMode(MainButton.ButtonMode.Red);
            mButtonNeg.setText(getString(R.string.deny));
            mButtonNeg.setOnClickListener(v -> {
                if (listener != null) listener.declined();
            });

            mButtonPos.setMode(MainButton.ButtonMode.Green);
            mButtonPos.setText(getString(R.string.accept));
            mButtonPos.setOnClickListener(v -> {
                if (listener != null) listener.accepted();
            });

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Each time the page resumes, the document is shown from its top, not from where the
            // user left it.
            webView.scrollTo(0, 0);
        }

        private String getTheme() {
            return Settings.getCurrentTheme(getContext()) == 1 ? "dark" : "light";
        }

        private String getLocale() {
            // Always "en", whatever language the app has stored, so only English assets are ever
            // requested.
            return "en";
        }

        public void setListener(Page2Listener listener) {
            this.listener = listener;
        }

    }

    /**
     * Second document page: the same flow as FirstlaunchPage2, but with the cloud-policy asset and
     * the label "2/2".
     */
    public static class FirstlaunchPage3 extends Fragment {

        private Page3Listener listener;
        private WebView webView;

        public interface Page3Listener {
            void accepted();
            void declined();
        }

        @SuppressLint({"SetTextI18n", "ClickableViewAccessibility"})
        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            // Reuses the page-2 layout, so it needs the same view ids: webview, page, mButtonNeg
            // and mButtonPos.
            View view = inflater.inflate(R.layout.activity_terms_page2, container, false);

            webView = view.findViewById(R.id.webview);
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.loadUrl(String.format("file:///android_asset/cloud_policy_%s_%s.html", getLocale(), getTheme()));
            webView.setLongClickable(false);
            webView.setHapticFeedbackEnabled(false);
            webView.setOnLongClickListener(v -> true);

            TextView mPage = view.findViewById(R.id.page);
            mPage.setText("2/2");

            MainButton mButtonNeg = view.findViewById(R.id.mButtonNeg);
            MainButton mButtonPos = view.findViewById(R.id.mButtonPos);

            mButtonNeg.setMode(MainButton.ButtonMode.Red);
            mButtonNeg.setText(getString(R.string.deny));
            mButtonNeg.setOnClickListener(v -> {
                if (listener != null) listener.declined();
            });

            mButtonPos.setMode(MainButton.ButtonMode.Green);
            mButtonPos.setText(getString(R.string.accept));
            mButtonPos.setOnClickListener(v -> {
                if (listener != null) listener.accepted();
            });

            return view;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Resets scroll on every resume, as page 2 does.
            webView.scrollTo(0, 0);
        }

        private String getTheme() {
            return Settings.getCurrentTheme(getContext()) == 1 ? "dark" : "light";
        }

        private String getLocale() {
            return "en";
        }

        public void setListener(Page3Listener listener) {
            this.listener = listener;
        }

    }

}
