/*
 * Feeds a two-page ViewPager whose pages share one layout and differ only in their RecyclerView
 * adapter. The owner hands data in through setGroups and setGroup. Each call notifies the pager,
 * and because every page answers POSITION_NONE, both pages are inflated again with new adapters
 * over the current collections. Clicks on page 0 leave through Listener, and key selections on
 * page 1 leave through SelectLicenseListener.
 */
package com.renneza.module.myps.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;

import com.renneza.module.myps.R;
import com.renneza.module.myps.listener.SelectLicenseListener;
import com.renneza.module.myps.model.basic.License;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The two pages of MYPSMain: the user's licenses grouped by product (LicensesAdapter), and the
 * keys of the group clicked there (FreeLicenseAdapter).
 */
class MYPSPagerAdapter extends PagerAdapter {
    interface Listener {
        void onGroupClicked(ArrayList<License> group, String title);
    }

    private final Context context;
    private final Listener listener;
    private final SelectLicenseListener selectListener;
    /**
     * Empty rather than null so page 0 can be built before any data arrives; setGroups must not
     * pass null, as instantiateItem calls isEmpty on it.
     */
    private Collection<ArrayList<License>> groups = new ArrayList<>();
    private ArrayList<License> group = new ArrayList<>();

    MYPSPagerAdapter(Context context, Listener listener, SelectLicenseListener selectListener) {
        this.context = context;
        this.listener = listener;
        this.selectListener = selectListener;
    }

    void setGroups(Collection<ArrayList<License>> groups) {
        this.groups = groups;
        notifyDataSetChanged();
    }

    /**
     * Page 0 is rebuilt too, since POSITION_NONE applies to every page.
     */
    void setGroup(ArrayList<License> group) {
        this.group = group;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Rebuilds both pages on notifyDataSetChanged.
        return POSITION_NONE;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        // attachToRoot is false because the page is added to the container below.
        View page = LayoutInflater.from(context).inflate(R.layout.myps_page_licenses, container, false);
        RecyclerView list = page.findViewById(R.id.mRecyclerView);
        list.setLayoutManager(new LinearLayoutManager(context));
        list.setAdapter(position == 0 ? new LicensesAdapter(context, groups, listener) : new FreeLicenseAdapter(context, group, selectListener));
        // The placeholder shows only on page 0 when there are no groups; page 1 hides it even when
        // its group is empty.
        page.findViewById(R.id.empty).setVisibility(position == 0 && groups.isEmpty() ? View.VISIBLE : View.GONE);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
