/*
 * Supplies one fragment per intro string. getCount follows the PAGES array, and each page looks up
 * its text by the index passed in its arguments.
 */
package com.renneza.mglibrary;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The four pages of the first-launch intro.
 */
public class IntroPagerAdapter extends FragmentPagerAdapter {
    private static final int[] PAGES = {R.string.intro_page_1, R.string.intro_page_2, R.string.intro_page_3, R.string.intro_page_4};

    public IntroPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // The index travels in the arguments rather than a constructor, so the system can rebuild
        // the page after recreation.
        Bundle args = new Bundle();
        args.putInt("page", position);
        Fragment page = new IntroPage();
        page.setArguments(args);
        return page;
    }

    @Override
    public int getCount() {
        return PAGES.length;
    }

    /**
     * Static, with an implicit no-argument constructor, because the fragment framework needs to
     * reinstantiate it.
     */
    public static class IntroPage extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            TextView text = new TextView(inflater.getContext());
            text.setGravity(Gravity.CENTER);
            text.setTextSize(20);
            // The position must be within PAGES; position 3 shows intro_page_4.
            text.setText(PAGES[getArguments().getInt("page")]);
            return text;
        }
    }
}
