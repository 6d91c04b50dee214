/*
 * Shows detected threats as cards in a RecyclerView and hands delete requests to a
 * DetailsListener. Each Items entry wraps a Spyware, and onBindViewHolder fills a card through
 * setThreat, which reads the installer, icon and install dates from PackageManager and hides rows
 * it cannot fill. A card's delete button asks for a single delete. deleteAll instead walks the
 * list one entry per call, keeping its place in deletingAll and deleteAllPos, so a run moves
 * forward only when deleteAll is called again and ends through resetUninstall. removeItem drops
 * entries and refreshes the rows whose padding depends on their position.
 */
package com.renneza.microguard.utility.adapter;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.renneza.deepdetective.spyware.Spyware;
import com.renneza.microguard.R;
import com.renneza.microguard.utility.Utility;

import java.util.ArrayList;

public class DetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private LayoutInflater mInflater;
    private ArrayList<Items> items;
    private PackageManager packageManager;
    /**
     * True while a delete-all run is in progress; it decides whether deleteAll starts a run or
     * advances it.
     */
    private boolean deletingAll = false;
    /**
     * Index of the entry sent to the listener in the current delete-all step.
     */
    private int deleteAllPos = 0;

    private DetailsListener detailsListener;

    public interface DetailsListener {
        /**
         * single is true for a single delete from a card button and false for a step of a
         * delete-all run.
         */
        void onDeleteApp(String packageName, int position, boolean single);
    }

    /**
     * Sends single=true; does nothing when no listener was given.
     */
    private void deleteApp(String packageName, int pos) {
        if (detailsListener != null) {
            detailsListener.onDeleteApp(packageName, pos, true);
        }
    }

    /**
     * Same as deleteApp but marks the request as one step of a delete-all run.
     */
    private void deleteAppMultiple(String packageName, int pos) {
        if (detailsListener != null) {
            detailsListener.onDeleteApp(packageName, pos, false);
        }
    }

    /**
     * Looks up the views of the adapter_malware_scan layout once per holder. The mLL rows are
     * hidden when their value cannot be read.
     */
    private static class CardViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle, mName, mSubtitle, mPackageName, mSource, mSHA256, mLastUpdate, mInstallDate;
        private RelativeLayout mLLSHA256, mLLPackageName, mLLLastUpdate, mLLInstallDate;
        private AppCompatImageView mIcon;
        private Button mButtonNeg, mButtonPos;

        private CardViewHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.mIcon);
            mTitle = itemView.findViewById(R.id.mTitle);
            mName = itemView.findViewById(R.id.mName);
            mSubtitle = itemView.findViewById(R.id.mSubtitle);
            mPackageName = itemView.findViewById(R.id.mSubtitlePackage);
            mSource = itemView.findViewById(R.id.mSubtitleSource);
            mSHA256 = itemView.findViewById(R.id.mSubtitleSha256);
            mLastUpdate = itemView.findViewById(R.id.mSubtitleUpdate);
            mInstallDate = itemView.findViewById(R.id.mSubtitleInstall);

            mLLSHA256 = itemView.findViewById(R.id.mAreaSha256);
            mLLPackageName = itemView.findViewById(R.id.mAreaPackage);
            mLLLastUpdate = itemView.findViewById(R.id.mAreaUpdate);
            mLLInstallDate = itemView.findViewById(R.id.mAreaInstall);

            mButtonNeg = itemView.findViewById(R.id.mButtonNeg);
            mButtonPos = itemView.findViewById(R.id.mButtonPos);
        }
    }

    /**
     * One list entry. Threat is the only view type, and createThreat is the only public way to
     * build one, so entries made through it carry a Spyware.
     */
    public static class Items {
        private enum ViewType {
            Threat(Items.ID_THREATS);

            private final int value;

            ViewType(int value) {
                this.value = value;
            }

            public int toInt() {
                return value;
            }
        }

        private ViewType viewType;

        /**
         * Returned by getItemViewType for every entry.
         */
        private static final int ID_THREATS = 3;

        private Spyware spyware;

        private Items(ViewType viewType) {
            this.viewType = viewType;
        }

        private Items(ViewType viewType, Spyware spyware) {
            this.viewType = viewType;
            this.spyware = spyware;
        }

        public static Items createThreat(Spyware spyware) {
            return new Items(ViewType.Threat, spyware);
        }

        public Spyware getSpyware() {
            return spyware;
        }

        /**
         * True when the entry's type value is 3, which holds for every Threat entry.
         */
        public boolean isSpyware() {
            return viewType.toInt() == ID_THREATS;
        }
    }

    public DetailsAdapter(Context context, ArrayList<Items> items, DetailsListener detailsListener) {
        // Keeps the caller's list itself rather than a copy, so removeItem also shrinks the list
        // the caller holds.
        this.items = items;
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.packageManager = context.getPackageManager();
        this.detailsListener = detailsListener;
    }

    public void deleteAll() {
        if (!deletingAll) {
            deletingAll = true;
            deleteAllPos = 0;
            // With an empty list there is nothing to send, so the run ends at once.
            if (items.size() > 0) {
                deleteAppMultiple(items.get(deleteAllPos).spyware.getPkgName(), deleteAllPos);
            } else {
                resetUninstall();
            }
        } else {
            // The index keeps rising even when removals shrink the list. For example, with A, B
            // and C: A is sent at 0 and removed, leaving B and C; the next call sends C at 1; the
            // call after that finds 2 not below 2.
            deleteAllPos++;
            if (deleteAllPos < items.size()) {
                deleteAppMultiple(items.get(deleteAllPos).spyware.getPkgName(), deleteAllPos);
            } else {
                // Entries skipped by that shifting are still in the list, so the run resets and
                // restarts at 0 (B in the example); only an empty list ends it.
                if (getItemCount() > 0) {
                    resetUninstall();
                    deleteAll();
                } else {
                    resetUninstall();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Always 3; onCreateViewHolder ignores the type.
        return items.get(position).viewType.toInt();
    }

    /**
     * Returns the name when it is non-empty. An empty name, or any exception while reading it (a
     * null name fails on isEmpty), gives "Malware".
     */
    private String getMalwareName(Spyware spyware) {
        try {
            String malwareName = spyware.getMalwareName();
            if (!malwareName.isEmpty()) return malwareName;
        } catch (Exception ignored) {
        }
        return "Malware";
    }

    /**
     * Fills one card. It uses the adapter's PackageManager, so the app must still be installed for
     * the icon and dates to show.
     */
    private void setThreat(CardViewHolder holder, Spyware spyware) {
        holder.mTitle.setTextColor(ContextCompat.getColor(context, R.color.accentRed));
        holder.mTitle.setText(Utility.getAppName(context, spyware.getPkgName()));
        holder.mName.setText(getMalwareName(spyware));
        holder.mName.setVisibility(View.VISIBLE);
        holder.mSubtitle.setText(context.getString(R.string.text_threat));
        // Only the delete button is offered on a threat card.
        holder.mButtonNeg.setVisibility(View.GONE);
        holder.mButtonPos.setText(context.getString(R.string.main_details_adapter_action_delete));
        holder.mPackageName.setText(spyware.getPkgName());
        try {
            // A null installer fails on trim and lands in the catch, as does a failing lookup, so
            // both show the unknown text, just like a blank installer.
            String installer = packageManager.getInstallerPackageName(spyware.getPkgName()).trim();
            holder.mSource.setText(installer.isEmpty() ? context.getString(R.string.unknown) : installer);
        } catch (Exception e) {
            holder.mSource.setText(context.getString(R.string.unknown));
        }
        // The SHA-256 row is hidden only when reading the hash throws.
        try {
            holder.mSHA256.setText(spyware.getSha256());
            holder.mLLSHA256.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            holder.mLLSHA256.setVisibility(View.GONE);
        }
        try {
            // The icon and both dates need the package to be installed. NameNotFoundException
            // hides the two date rows.
            holder.mIcon.setImageDrawable(packageManager.getApplicationIcon(spyware.getPkgName()));
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(spyware.getPkgName(), 0);
            holder.mLastUpdate.setText(Utility.DateUtility.dateToString(context, packageInfo.lastUpdateTime));
            holder.mInstallDate.setText(Utility.DateUtility.dateToString(context, packageInfo.firstInstallTime));
            holder.mLLLastUpdate.setVisibility(View.VISIBLE);
            holder.mLLInstallDate.setVisibility(View.VISIBLE);
        } catch (PackageManager.NameNotFoundException e) {
            holder.mLLLastUpdate.setVisibility(View.GONE);
            holder.mLLInstallDate.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        final Items item = items.get(position);

        CardViewHolder cardViewHolder = ((CardViewHolder) holder);

        // Gives 10dp of top padding to the first card and 80dp of bottom padding to the last, and
        // 0 elsewhere; a single card gets both.
        holder.itemView.setPadding(0,
                position == 0 ? Utility.dpToInt(context, 10.0) : 0,
                0,
                position == getItemCount() - 1 ? Utility.dpToInt(context, 80.0) : 0);

        setThreat(cardViewHolder, item.spyware);

        ((CardViewHolder) holder).mButtonPos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at click time, not at bind time, so it follows rows shifted
                // by earlier removals. It can be -1 (NO_POSITION) while the holder is pending, and
                // removeItem ignores negative positions.
                deleteApp(item.spyware.getPkgName(), holder.getAdapterPosition());
            }
        });
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row uses the same card layout. attachToRoot is false because RecyclerView adds the
        // view itself.
        return new CardViewHolder(mInflater.inflate(R.layout.adapter_malware_scan, parent, false));
    }

    public void removeItem(int pos) {
        // Negative positions, such as NO_POSITION, are ignored.
        if (pos >= 0) {
            try {
                items.remove(pos);
                notifyItemRemoved(pos);
                // The new first row must be rebound to gain its 10dp top padding.
                if (pos == 0) {
                    notifyItemChanged(0);
                }
                // When the last row was removed, the new last row is rebound to gain the 80dp
                // bottom padding. For example, removing position 2 of 3 leaves a count of 2, so
                // row 1 is rebound.
                if (pos == getItemCount()) {
                    notifyItemChanged(pos - 1);
                }
            } catch (IndexOutOfBoundsException ignored) {
                // A position past the end makes remove throw, and a full refresh resyncs the view.
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Ends a delete-all run; the next deleteAll call starts again at position 0.
     */
    public void resetUninstall() {
        this.deleteAllPos = 0;
        this.deletingAll = false;
    }
}
