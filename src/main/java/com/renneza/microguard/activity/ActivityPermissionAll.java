/*
 * Shows every permission of one app as a list, each row giving the permission string, its
 * description and an icon for whether it is granted. onCreate inflates the shared recycler layout
 * and calls loadPermissions, which reads the app name, package and permission list from the
 * launching Intent. initOnCreate then turns each permission into a PermissionItem and hands the
 * finished list to PermissionAdapter. The items are built once, before the adapter is attached,
 * and are not rebuilt while the screen is open.
 */
package com.renneza.microguard.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.microguard.BaseActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.utility.Utility;

import java.util.ArrayList;

public class ActivityPermissionAll extends BaseActivity {

    /**
     * Builds one PermissionItem per entry in the order the Intent delivered them, so row order
     * matches the passed list and a repeated permission gives a repeated row. The grant check
     * receives the whole list as well as the single permission being tested.
     */
    private void initOnCreate(String pkg, ArrayList<String> permissionsPackage) {
        Utility.AppPermission appPermission = new Utility.AppPermission(this, pkg);
        ArrayList<PermissionItem> permissions = new ArrayList<>();
        for (String permission : permissionsPackage) {
            boolean granted = appPermission.granted(permissionsPackage, permission);
            String desc = Utility.AppPermission.loadDescription(this, permission);
            permissions.add(new PermissionItem(permission, desc, granted));
        }
        RecyclerView mRecyclerView = findViewById(R.id.mRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(new PermissionAdapter(
                this,
                permissions
        ));
    }

    private void loadPermissions() {
        try {
            final String appName = getIntent().getStringExtra("app_name");
            final String pkg = getIntent().getStringExtra("package");
            final ArrayList<String> permissionPackage = getIntent().getStringArrayListExtra("permissions");
            // All three extras are required. A missing one is turned into an exception so it takes
            // the same path as any other failure during setup: a toast, then finish(), so no
            // half-built screen is shown.
            if (pkg == null || permissionPackage == null || appName == null)
                throw new NullPointerException("missing information");

            Utility.ToolbarUtility.setup(this, appName);
            initOnCreate(pkg, permissionPackage);
        } catch (Exception e) {
            com.renneza.module.myps.utils.Utility.ToastUtility.show(this, getString(R.string.error_occurred));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));
        loadPermissions();
    }

    /**
     * Row model: title holds the raw permission string, desc its loaded description, and granted
     * the state read when the screen was opened.
     */
    private static class PermissionItem {

        private String title;
        private String desc;
        private boolean granted;

        private PermissionItem(String title, String desc, boolean granted) {
            this.title = title;
            this.desc = desc;
            this.granted = granted;
        }
    }

    /**
     * Keeps the list reference it was given and only reads it, so the row count equals the number
     * of permissions passed in.
     */
    private static class PermissionAdapter extends RecyclerView.Adapter<PermissionAdapter.ViewHolder> {

        private LayoutInflater mInflater;
        private ArrayList<PermissionItem> mItem;
        private Context context;

        private PermissionAdapter(Context context, ArrayList<PermissionItem> permissions) {
            this.context = context;
            this.mInflater = LayoutInflater.from(context);
            this.mItem = permissions;
        }

        @Override
        public int getItemCount() {
            return mItem.size();
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.mTitle.setText(mItem.get(position).title);
            holder.mDesc.setText(mItem.get(position).desc);
            // An empty description collapses its view with GONE rather than leaving a blank line.
            // Visibility is set on every bind because a recycled holder keeps the state of the row
            // it showed before.
            holder.mDesc.setVisibility(mItem.get(position).desc.isEmpty() ? View.GONE : View.VISIBLE);
            holder.mIcon.setImageResource(mItem.get(position).granted
                    ? R.drawable.ic_round_check_circle
                    : R.drawable.ic_round_highlight_off);
            // The tint is the same for both states, so granted and not granted rows differ only by
            // icon shape.
            holder.mIcon.setColorFilter(ContextCompat.getColor(context, R.color.textColorSecondary));
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = mInflater.inflate(R.layout.adapter_appdisplay_permission, parent, false);
            return new ViewHolder(view);
        }

        private static class ViewHolder extends RecyclerView.ViewHolder {

            private ImageView mIcon;
            private TextView mTitle;
            private TextView mDesc;

            private ViewHolder(View itemView) {
                super(itemView);
                mIcon = itemView.findViewById(R.id.mIcon);
                // The title view is looked up under the id activityTitle in this row layout.
                mTitle = itemView.findViewById(R.id.activityTitle);
                mDesc = itemView.findViewById(R.id.mDesc);
            }
        }
    }
}
