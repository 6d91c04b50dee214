/*
 * Lists language choices as rows showing each locale's capitalized name and a flag image. The rows
 * are sorted by each locale's name written in that same language.
 */
package com.renneza.microguard.utility.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.renneza.microguard.R;
import com.renneza.microguard.utility.Utility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class LanguageListAdapter extends BaseAdapter implements ListAdapter {
    private ArrayList<Item> mLanguageItem;
    private Context context;

    public LanguageListAdapter(Context context, Item[] items) {
        this.context = context;
        // Copies the array into a new list, so sorting does not reorder the caller's array.
        this.mLanguageItem = new ArrayList<>(Arrays.asList(items));
        Collections.sort(mLanguageItem, new Comparator<Item>() {
            @Override
            public int compare(Item o1, Item o2) {
                // Compares each locale's name in its own language, ignoring case. For example,
                // German "Deutsch" sorts before Spanish "español" because d comes before e.
                return o1.getLocale().getDisplayName(o1.getLocale()).compareToIgnoreCase(o2.getLocale().getDisplayName(o2.getLocale()));
            }
        });
    }

    @Override
    public int getCount() {
        return mLanguageItem.size();
    }

    @Override
    public Item getItem(int position) {
        return mLanguageItem.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given, and inflates without a parent only when there
        // is none.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.adapter_settings_language, null);
        }
        TextView mTitle = convertView.findViewById(R.id.mTitle);
        ImageView mFlag = convertView.findViewById(R.id.mFlag);

        // Each row shows the name in its own language, matching the sort order.
        mTitle.setText(Utility.DeviceInfo.capitalize(mLanguageItem.get(position).getLocale().getDisplayName(mLanguageItem.get(position).getLocale())));
        mFlag.setImageResource(mLanguageItem.get(position).getFlag());
        return convertView;
    }

    public static class Item {
        private Locale locale;
        /**
         * Drawable resource id passed to setImageResource.
         */
        private int flag;

        public Item(Locale locale, int flag) {
            this.locale = locale;
            this.flag = flag;
        }

        public int getFlag() {
            return flag;
        }

        public Locale getLocale() {
            return locale;
        }
    }
}
