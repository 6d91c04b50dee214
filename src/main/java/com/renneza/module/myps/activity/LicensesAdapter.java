/*
 * Shows one row per product group of licenses, with the product image loaded by Glide, the product
 * title and the number of licenses in the group. Tapping a row passes the whole group and its
 * displayed title to the pager listener, if one is set.
 */
package com.renneza.module.myps.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.renneza.module.myps.R;
import com.renneza.module.myps.model.basic.License;
import com.renneza.module.myps.utils.Utility;

import java.util.ArrayList;
import java.util.Collection;

class LicensesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final MYPSPagerAdapter.Listener listener;
    private LayoutInflater mInflater;

    private final ArrayList<ArrayList<License>> groupedLicenses;

    /**
     * The groups are copied into a new list, so later changes to the caller's collection do not
     * reach the adapter. The inflater falls back to the system service if LayoutInflater.from
     * throws NullPointerException.
     */
    public LicensesAdapter(Context context, Collection<ArrayList<License>> groupedLicenses, MYPSPagerAdapter.Listener listener) {
        this.context = context;
        this.listener = listener;
        try {
            this.mInflater = LayoutInflater.from(context);
        } catch (NullPointerException e) {
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        this.groupedLicenses = new ArrayList<>(groupedLicenses);
    }

    /**
     * Each group must hold at least one license, because the first one stands for the whole
     * group's product.
     */
    private String getProductImageUrl(ArrayList<License> licenses) {
        return licenses.get(0).getProduct().getImageUrl();
    }

    private String getProductName(ArrayList<License> licenses) {
        return licenses.get(0).getProduct().getTitle();
    }

    @Override
    public int getItemCount() {
        return groupedLicenses.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        LicensesViewHolder viewHolder = (LicensesViewHolder) holder;
        ArrayList<License> licenseGroup = groupedLicenses.get(position);

        // The default app icon shows while the image loads.
        Glide.with(context)
                .load(getProductImageUrl(licenseGroup))
                .placeholder(android.R.drawable.sym_def_app_icon)
                .into(viewHolder.icon);

        viewHolder.title.setText(getProductName(licenseGroup));
        viewHolder.subtitle.setText(String.format(context.getString(R.string.myps_licenses_total), licenseGroup.size()));

        viewHolder.clickable.setOnClickListener(v -> {
            // The title is read from the view, so the listener gets exactly the text shown.
            if (listener != null)
                listener.onGroupClicked(licenseGroup, viewHolder.title.getText().toString());
        });

        // Only the first row gets a 10dp top margin and only the last row a 20dp bottom margin.
        // All other margins are zero, and a single row gets both.
        Utility.setMargin(viewHolder.itemView, 0, position == 0 ? Utility.dpToInt(context, 10) : 0, 0, position == getItemCount() - 1 ? Utility.dpToInt(context, 20) : 0);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new LicensesViewHolder(mInflater.inflate(R.layout.myps_adapter_licenses, parent, false));
    }

    private static class LicensesViewHolder extends RecyclerView.ViewHolder {
        private final ImageView icon;
        private final TextView title;
        private final TextView subtitle;

        private final LinearLayout clickable;

        private LicensesViewHolder(@NonNull View view) {
            super(view);
            icon = view.findViewById(R.id.icon);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            clickable = view.findViewById(R.id.clickable);
        }
    }
}
