/*
 * Fragment that shows an upgrade card for one tier chosen through setUpgrade. onCreateView picks
 * the title, description and card color from that tier. PRO gives the Professional text with
 * green. Any other value, including no value set, gives the Government text with yellow.
 */
package com.renneza.microguard.utility;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;

public class FragmentUpgradeVersion extends Fragment {
    /**
     * A plain field rather than a fragment argument, so it must be set through setUpgrade before
     * the view is created.
     */
    private CheckActivity.Upgrade upgrade;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upgrade, null);
        ((TextView) view.findViewById(R.id.title)).setText(upgrade == CheckActivity.Upgrade.PRO ? "Professional" : "Government");
        ((TextView) view.findViewById(R.id.message)).setText(upgrade == CheckActivity.Upgrade.PRO ? R.string.upgrade_pro_desc : R.string.upgrade_gov_desc);

        CardView cardView = view.findViewById(R.id.cardView);
        // getContext is used to resolve the color, so this needs the fragment to be attached,
        // which is the case during onCreateView.
        cardView.setCardBackgroundColor(ContextCompat.getColor(getContext(), upgrade == CheckActivity.Upgrade.PRO ? R.color.accentGreen : R.color.accentYellow));

        return view;
    }

    /**
     * Returns this so the tier can be set right after construction in one expression.
     */
    public FragmentUpgradeVersion setUpgrade(CheckActivity.Upgrade upgrade) {
        this.upgrade = upgrade;
        return this;
    }
}
