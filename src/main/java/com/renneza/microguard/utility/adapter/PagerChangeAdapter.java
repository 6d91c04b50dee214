/*
 * Implements each ViewPager page-change callback as an empty method, so a subclass can override
 * only the ones it needs.
 */
package com.renneza.microguard.utility.adapter;

import androidx.viewpager.widget.ViewPager;

public class PagerChangeAdapter implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
