/*
 * Supplies the four first-launch pages to a ViewPager. Each page is a fragment that inflates the
 * same layout and shows one image resource. The fragments are created once in the constructor and
 * kept in a fixed array. getCount reports its length, and getItem returns the fragment for a
 * position.
 */
package com.renneza.microguard.utility.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renneza.microguard.R;

public class TabsPagerAdapter extends FragmentPagerAdapter {
    private final Fragment[] fragments;

    /**
     * The four page classes differ only in the image resource they show.
     */
    public static class FirstlaunchPage1 extends Fragment {
        private int resource = R.mipmap.fw_1;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // attachToRoot is false because the fragment system adds the returned view to the
            // container.
            View root = inflater.inflate(R.layout.layout_firstlaunch_page, container, false);
            ImageView mImageView = root.findViewById(R.id.image);
            mImageView.setImageResource(resource);
            return root;
        }
    }

    public static class FirstlaunchPage2 extends Fragment {
        private int resource = R.mipmap.fw_2;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.layout_firstlaunch_page, container, false);
            ImageView mImageView = root.findViewById(R.id.image);
            mImageView.setImageResource(resource);
            return root;
        }
    }

    public static class FirstlaunchPage3 extends Fragment {
        private int resource = R.mipmap.fw_3;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.layout_firstlaunch_page, container, false);
            ImageView mImageView = root.findViewById(R.id.image);
            mImageView.setImageResource(resource);
            return root;
        }
    }

    public static class FirstlaunchPage4 extends Fragment {
        private int resource = R.mipmap.fw_4;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.layout_firstlaunch_page, container, false);
            ImageView mImageView = root.findViewById(R.id.image);
            mImageView.setImageResource(resource);
            return root;
        }
    }

    /**
     * The array order sets the page order, and its length gives the page count of 4.
     */
    public TabsPagerAdapter(FragmentManager fm) {
        super(fm);
        this.fragments = new Fragment[]{
                new FirstlaunchPage1(),
                new FirstlaunchPage2(),
                new FirstlaunchPage3(),
                new FirstlaunchPage4()
        };
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions run from 0 to 3; any other index throws ArrayIndexOutOfBoundsException.
        // FragmentPagerAdapter calls this only when it needs to create a page that its
        // FragmentManager does not already hold.
        return fragments[position];
    }
}
