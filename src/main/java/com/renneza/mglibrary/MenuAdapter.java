/*
 * Adapts two parallel arrays to menu rows, with titles setting the row count and icons read at the
 * same index.
 */
package com.renneza.mglibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Rows of the side menu: one icon and one title each.
 */
public class MenuAdapter extends BaseAdapter {
    private final Context context;
    private final String[] titles;
    private final int[] icons;

    /**
     * icons needs at least as many entries as titles, or getView throws
     * ArrayIndexOutOfBoundsException.
     */
    public MenuAdapter(Context context, String[] titles, int[] icons) {
        this.context = context;
        this.titles = titles;
        this.icons = icons;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, and both its icon and its title are overwritten, so no old
        // content remains.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.adapter_menu, parent, false);
        ((ImageView) view.findViewById(R.id.symbol)).setImageResource(icons[position]);
        ((TextView) view.findViewById(R.id.tf_titel)).setText(titles[position]);
        return view;
    }
}
