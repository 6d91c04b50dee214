/*
 * Fills the account screen from two sources: the stored session gives the mail address and the
 * license status, and an asynchronous license list is grouped by product title before it reaches
 * the pager adapter. Choosing a group hands it to the adapter and moves the pager to page 1. Back
 * returns to page 0 before leaving the screen. A successful key activation refreshes the status
 * line from the activation MYPS has just stored.
 */
package com.renneza.module.myps.activity;

import android.os.Bundle;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.renneza.module.myps.MYPS;
import com.renneza.module.myps.R;
import com.renneza.module.myps.listener.GeneralListener;
import com.renneza.module.myps.listener.LicensesListener;
import com.renneza.module.myps.model.basic.License;
import com.renneza.module.myps.utils.Utility;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Account screen of a logged-in user, reached from Settings: the account, whether this device has
 * an active license, the user's licenses as the server lists them (a key is activated here from
 * its group), and logout.
 */
public class MYPSMain extends BaseActivity implements MYPSPagerAdapter.Listener {

    private MYPS myps;
    private ViewPager viewPager;
    private MYPSPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.myps_activity_main);
        applyInsetsWithInitialPadding(findViewById(android.R.id.content));

        Utility.ToolbarUtility.setup(MYPSMain.this, getString(R.string.myps_account));

        myps = new MYPS(this);
        // With no stored user the mail field keeps whatever the layout sets.
        try {
            ((TextView) findViewById(R.id.email)).setText(myps.getSessionManager().getUser().getEmailAddress());
        } catch (NullPointerException ignored) {
        }

        // The adapter calls back with a key and the assign flag. Success re-reads the stored
        // status; any failure shows only a generic error toast.
        adapter = new MYPSPagerAdapter(this, this, (shortKey, assign) -> myps.activateLicense(shortKey, assign, new GeneralListener() {
            @Override
            public void onSuccess() {
                showStatus();
                Utility.ToastUtility.show(MYPSMain.this, getString(R.string.myps_license_active));
            }

            @Override
            public void onFailure(Throwable e) {
                Utility.ToastUtility.show(MYPSMain.this, getString(R.string.myps_error));
            }
        }));
        viewPager = findViewById(R.id.mViewPager);
        viewPager.setAdapter(adapter);

        findViewById(R.id.logout).setOnClickListener(v -> {
            // MYPS.logout forgets the local session at once, without waiting for the server, so
            // the screen can close right away.
            myps.logout();
            finish(true);
        });

        showStatus();
        myps.getLicenses(new LicensesListener() {
            @Override
            public void onSuccess(ArrayList<License> licenses) {
                // LinkedHashMap keeps the groups in the order each title first appears, and
                // licenses without a product share the empty title. For example, titles A, B, A
                // give two groups: A with two licenses, then B.
                LinkedHashMap<String, ArrayList<License>> groups = new LinkedHashMap<>();
                for (License license : licenses) {
                    String title = license.getProduct() == null ? "" : license.getProduct().getTitle();
                    if (!groups.containsKey(title))
                        groups.put(title, new ArrayList<>());
                    groups.get(title).add(license);
                }
                adapter.setGroups(groups.values());
            }

            @Override
            public void onFailure(Throwable e) {
                Utility.ToastUtility.show(MYPSMain.this, getString(R.string.myps_error));
            }
        });
    }

    /**
     * Reads only the stored activation and makes no server call, so it shows the last saved state.
     */
    private void showStatus() {
        ((TextView) findViewById(R.id.status)).setText(MYPS.isLicenseActive(this) ? R.string.myps_license_active : R.string.myps_license_none);
    }

    @Override
    public void onGroupClicked(ArrayList<License> group, String title) {
        adapter.setGroup(group);
        viewPager.setCurrentItem(1);
    }

    @Override
    public void onBackPressed() {
        // Back from page 1 only pages back; from page 0 the activity handles it as usual.
        if (viewPager.getCurrentItem() == 1)
            viewPager.setCurrentItem(0);
        else
            super.onBackPressed();
    }
}
