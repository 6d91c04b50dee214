/*
 * Lists licenses one per row, showing the short key and a summary line: edition name, activations
 * used out of the key value, and a lifetime mark or an expiry date. Tapping a row opens a
 * confirmation dialog. Confirming hands the license's short key to the listener with false as the
 * second argument.
 */
package com.renneza.module.myps.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.module.myps.R;
import com.renneza.module.myps.listener.SelectLicenseListener;
import com.renneza.module.myps.model.basic.License;
import com.renneza.microguard.utility.CustomDialog;
import com.renneza.module.myps.utils.Utility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

class FreeLicenseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    private final LayoutInflater mInflater;

    private final ArrayList<License> licenses;
    private final SimpleDateFormat displayFormat = new SimpleDateFormat("d/MMM/yyyy", Locale.getDefault());
    /**
     * Parses the license's expiry text. A string that does not match leaves the expiry unset
     * instead of failing the bind.
     */
    private final SimpleDateFormat apiFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault());
    private final SelectLicenseListener listener;

    /**
     * The list is kept by reference, so the caller's list is what gets displayed.
     */
    public FreeLicenseAdapter(Context context, ArrayList<License> licenses, SelectLicenseListener listener) {
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.licenses = licenses;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return licenses.size();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The cast relies on onCreateViewHolder always creating this holder type.
        FreeLicenseViewHolder viewHolder = (FreeLicenseViewHolder) holder;
        License license = licenses.get(position);

        Date expDate = null;
        if (license.getExpireDate() != null)
            try {
                expDate = apiFormat.parse(license.getExpireDate());
            } catch (Throwable e) {
                e.printStackTrace();
            }

        viewHolder.license.setText(license.getShortKey());
        // An edition named Pro with 2 activations and a key value of 5 reads "Pro · (2/5) · ∞"
        // when lifetime. A non-lifetime license with no parseable date gets no suffix.
        viewHolder.licenseType.setText(String.format("%s · (%s/%s)%s",
                license.getEdition().getName(),
                String.valueOf(license.getActivations().size()),
                String.valueOf(license.getKeyValue()),
                license.isLifetime() ? " · ∞" : expDate == null ? "" : " · →" + displayFormat.format(expDate)
        ));

        viewHolder.itemView.setOnClickListener(v -> new CustomDialog(context)
                .setTitle(context.getString(R.string.myps_app_activation))
                .setMessage(String.format(context.getString(R.string.myps_app_activation_message), license.getShortKey()))
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.myps_confirm, (dialog, which) -> listener.onSelect(license.getShortKey(), false))
                .show());

        // Rows get 6dp vertical margins, widened to 20dp above the first row and below the last. A
        // single row gets 20dp on both sides.
        Utility.setMargin(viewHolder.itemView, 0, Utility.dpToInt(context, position == 0 ? 20 : 6), 0, Utility.dpToInt(context, position == getItemCount() - 1 ? 20 : 6));
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FreeLicenseViewHolder(mInflater.inflate(R.layout.myps_adapter_license, parent, false));
    }

    private static class FreeLicenseViewHolder extends RecyclerView.ViewHolder {
        private final TextView license;
        private final TextView licenseType;

        private FreeLicenseViewHolder(@NonNull View view) {
            super(view);
            license = view.findViewById(R.id.license);
            licenseType = view.findViewById(R.id.licenseType);
        }
    }
}
