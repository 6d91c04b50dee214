/*
 * Runs a three-page consent flow. It returns RESULT_OK only when the last page is accepted, and
 * RESULT_CANCELED when the first page is declined or back is pressed on it. Swiping is disabled,
 * so pages change only through the listeners set here. Continue and accept move forward one page,
 * and a decline on either later page returns to the first.
 */
package com.renneza.microguard.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renneza.microguard.BaseActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.utility.CustomViewPager;
import com.renneza.microguard.utility.adapter.TermsPagerAdapter;

public class ActivityTerms2 extends BaseActivity {

    private CustomViewPager mViewPager;

    /**
     * Back from a later page returns to the first page instead of closing. Only on the first page
     * does it finish with RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {
        if (mViewPager.getCurrentItem() == 0) {
            setResult(RESULT_CANCELED, new Intent());
            super.onBackPressed();
        } else {
            mViewPager.setCurrentItem(0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms2);

        TermsPagerAdapter.FirstlaunchPage1 one = new TermsPagerAdapter.FirstlaunchPage1();
        TermsPagerAdapter.FirstlaunchPage2 two = new TermsPagerAdapter.FirstlaunchPage2();
        TermsPagerAdapter.FirstlaunchPage3 three = new TermsPagerAdapter.FirstlaunchPage3();
        // After a recreation the pager shows the pages the fragment manager restored, so those
        // are the ones that get the listeners.
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            if (page instanceof TermsPagerAdapter.FirstlaunchPage1) one = (TermsPagerAdapter.FirstlaunchPage1) page;
            else if (page instanceof TermsPagerAdapter.FirstlaunchPage2) two = (TermsPagerAdapter.FirstlaunchPage2) page;
            else if (page instanceof TermsPagerAdapter.FirstlaunchPage3) three = (TermsPagerAdapter.FirstlaunchPage3) page;
        }
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the page on screen reaches onResume. The
        // document pages use that call to scroll their text back to the top each time they are
        // shown.
        final TermsPagerAdapter pagerAdapter = new TermsPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        pagerAdapter.add(one);
        pagerAdapter.add(two);
        pagerAdapter.add(three);

        mViewPager = findViewById(R.id.mViewPager);
        mViewPager.setPagingEnabled(false);
        mViewPager.setAdapter(pagerAdapter);
        // The limit equals the page count, 3, so no page has its view destroyed when it leaves the
        // screen.
        mViewPager.setOffscreenPageLimit(pagerAdapter.getCount());

        one.setListener(new TermsPagerAdapter.FirstlaunchPage1.Page1Listener() {
            @Override
            public void declined() {
                setResult(RESULT_CANCELED, new Intent());
                finish();
            }

            @Override
            public void pressed() {
                // Page 1 is at index 0, so this moves to index 1.
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }
        });

        two.setListener(new TermsPagerAdapter.FirstlaunchPage2.Page2Listener() {
            @Override
            public void accepted() {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);
            }

            @Override
            public void declined() {
                mViewPager.setCurrentItem(0);
            }
        });

        three.setListener(new TermsPagerAdapter.FirstlaunchPage3.Page3Listener() {
            @Override
            public void accepted() {
                setResult(RESULT_OK, new Intent());
                finish();
            }

            @Override
            public void declined() {
                mViewPager.setCurrentItem(0);
            }
        });
    }
}
