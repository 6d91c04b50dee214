/*
 * On the very first launch, shows a paged introduction; on every later launch, forwards straight
 * to Main and closes itself. The launch flag is cleared before the intro is even built. A single
 * bottom button drives the pager forward. Each time a page is selected, onPageSelected swaps the
 * navigation image, the button label and the button's click listener, so the button always leads
 * to the next page. On the last page, the button opens Main instead. The hasAdvanced field is
 * shared between the first button listener and the page callback.
 */
package com.renneza.microguardfree;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renneza.mglibrary.BlockHistory;
import com.renneza.mglibrary.IntroPagerAdapter;
import com.renneza.mglibrary.PreferenceStore;
import com.renneza.microguard.utility.language.Language;

public class Firstlaunch extends FragmentActivity {
    /**
     * Set to true once page 1, 2 or 3 is selected and never cleared. The initial button listener
     * checks it, so that listener only acts while the pager has not yet moved past page 0.
     */
    private boolean hasAdvanced = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceStore preferences = new PreferenceStore(this);

        Language.load(this);

        // A missing key defaults to true, so a fresh install gets the intro. The flag is written
        // false before the intro is set up, so leaving the intro partway still means it is never
        // shown again.
        if (preferences.getBoolean("firstLaunch", true)) {
            preferences.putBoolean("firstLaunch", false);

            setContentView(R.layout.fragment_firstlaunch);

            IntroPagerAdapter adapter = new IntroPagerAdapter(getSupportFragmentManager());

            final ImageView navigation = (ImageView) this.findViewById(R.id.navigation);
            final LinearLayout buttonLayout = (LinearLayout) this.findViewById(R.id.b_firstlaunch);
            final TextView buttonText = (TextView) this.findViewById(R.id.tf_buttonfirstlaunch);
            final ViewPager pager = (ViewPager) this.findViewById(R.id.pager);

            pager.setAdapter(adapter);
            pager.setCurrentItem(0);
            // This listener only covers the time before any page is selected. Every onPageSelected
            // branch below replaces it with a listener that targets the following page.
            buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!hasAdvanced) {
                        pager.setCurrentItem(1);
                    }
                }
            });

            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                // Called with the position of the newly shown page
                @Override
                public void onPageSelected(int position) {
                    // Each branch rewires the button to the next position. For example, selecting
                    // page 2 makes the button call setCurrentItem(3). A position outside 0–3
                    // leaves the image, the label and the listener as they were.
                    if (position == 0) {
                        navigation.setImageDrawable(getResources().getDrawable(R.mipmap.ic_nav_1));
                        buttonText.setText(getResources().getString(R.string.weiter));
                        buttonLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pager.setCurrentItem(1);
                            }
                        });

                    } else if (position == 1) {
                        hasAdvanced = true;
                        navigation.setImageDrawable(getResources().getDrawable(R.mipmap.ic_nav_2));
                        buttonText.setText(getResources().getString(R.string.weiter));
                        buttonLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pager.setCurrentItem(2);
                            }
                        });
                    } else if (position == 2) {
                        hasAdvanced = true;
                        navigation.setImageDrawable(getResources().getDrawable(R.mipmap.ic_nav_3));
                        buttonText.setText(getResources().getString(R.string.weiter));
                        buttonLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                pager.setCurrentItem(3);
                            }
                        });
                    } else if (position == 3) {
                        hasAdvanced = true;
                        navigation.setImageDrawable(getResources().getDrawable(R.mipmap.ic_nav_4));
                        // Only the last page changes the label to get_started, and its listener
                        // leaves the intro instead of paging.
                        buttonText.setText(getResources().getString(R.string.get_started));
                        buttonLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(getApplicationContext(), Main.class);
                                startActivity(intent);
                                // Finishing removes the intro from the back stack, so pressing
                                // back in Main does not return here.
                                finish();
                            }
                        });
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });

            // Reached only on the intro path; returning launches skip this call and go straight to
            // Main.
            BlockHistory.start(this);
        } else {
            Intent intent = new Intent(getApplicationContext(), Main.class);
            startActivity(intent);
            // Finishing here keeps this empty forwarding activity off the back stack.
            finish();
        }
    }
}
