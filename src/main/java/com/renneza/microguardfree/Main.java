/*
 * Drives the home screen: it shows whether the microphone is blocked, lets the user toggle
 * blocking, and hosts a side drawer with stats, a chart and a menu, plus a sliding panel with
 * today's log. The toggle asks MicGuard to block or unblock the mic, waits briefly, then reads
 * back MicGuard.isBlocked. Only a confirmed change is stored under "micDisabled", which holds true
 * while protection is on, and then painted by applyProtectionState. onStart reapplies that state
 * each time the screen becomes visible. A local broadcast receiver, registered in onStart and
 * unregistered in onStop, repaints the status when other components signal a change. The
 * preferences field from the base class holds all shared state.
 */
package com.renneza.microguardfree;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.renneza.mglibrary.Authentication;
import com.renneza.mglibrary.BaseActivity;
import com.renneza.mglibrary.BlockHistory;
import com.renneza.mglibrary.DeepDetective;
import com.renneza.mglibrary.FileShareHelper;
import com.renneza.mglibrary.MenuAdapter;
import com.renneza.mglibrary.MicGuard;
import com.renneza.mglibrary.NotificationCenter;
import com.renneza.mglibrary.PermissionApps;
import com.renneza.mglibrary.ProtectionConsole;
import com.renneza.mglibrary.Settings;
import com.renneza.mglibrary.ToastHelper;
import com.renneza.mglibrary.Whitelist;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.activity.ActivityInApp;
import com.renneza.microguard.utility.GraphDesign;
import com.renneza.microguard.utility.Utility;
import com.renneza.microguard.utility.language.Language;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;
import java.util.ArrayList;

public class Main extends BaseActivity {

    // Permission requests
    final int storagePermissionRequest = 33443;

    /**
     * True once the panel text has been filled for the current slide; the onPanelExpanded callback
     * below clears it so the next slide reloads today's log.
     */
    private boolean logfileLoaded = false;
    /**
     * Keeps refreshStats to one call per drawer opening instead of one per slide offset; the
     * onDrawerClosed callback clears it.
     */
    private boolean drawerOpen = false;

    /**
     * Remembers which direction the protect button last asked for. After the RECORD_AUDIO grant
     * (request code 93728) arrives, setMicProtection is called with this same value.
     */
    private boolean protectRequested = false;
    /**
     * Set by the first back press and cleared by a runnable posted 2000 ms later, so only a second
     * press inside that window exits.
     */
    private boolean backPressedOnce = false;

    // Drawer & Panels
    private DrawerLayout drawerLayout;
    private SlidingUpPanelLayout slidingLayout;

    // Main GUI
    private TextView statusText, blockedTodayText;
    private ImageView protectButton;
    private ImageView closeSettingsButton;
    private ImageView pullUpArrow;
    private LinearLayout hoverLayout;
    private LinearLayout helpButton, shareButton, likeButton, moreAppsButton;

    // Graph
    private LinearLayout graph;
    private TextView blockedOverallText;
    private XYMultipleSeriesRenderer chartRenderer;

    // Logfile
    private ImageView logfileOptionsButton;
    private TextView logfileText;

    // Menu
    private String[] menuTitles;
    /**
     * The order must match menuTitles in initViews and the positions 0–6 handled in setupMenuList.
     * Reordering one without the others shows the wrong icon or opens the wrong screen.
     */
    private int[] menuIcons = {
            R.mipmap.ic_menu_auto_prot,
            R.mipmap.ic_menu_star2,
            R.mipmap.ic_menu_autorun,
            R.mipmap.ic_menu_list,
            R.mipmap.ic_menu_notification,
            R.mipmap.ic_menu_like2,
            R.mipmap.ic_settings
    };

    // Language
    String language = "";

    /**
     * Created in initViews, so it exists before onStart registers it. It repaints only the status
     * views, reading the "micDisabled" preference with false as the default.
     */
    private BroadcastReceiver updateReceiver;

    /**
     * Applies the given state of the protection to the GUI
     * and refreshes the related components.
     */
    private void applyProtectionState(Boolean protect, boolean refreshMic, boolean showToast) {
        if (refreshMic) DeepDetective.startIfEnabled(this, false);
        updateStatus(protect);
        if (showToast) {
            ToastHelper.showMessage(this, getResources().getString(protect ? R.string.mic_protected : R.string.mic_unprotected));
        }

        NotificationCenter.ensureServiceRunning(this);

        MicGuard.refreshMic(this);
    }

    /**
     * Sets the transparency of the logfile options button according
     * to given alpha value and disables it while fully transparent
     */
    private void setLogfileAlpha(Float alpha) {
        logfileOptionsButton.setAlpha(alpha);
        // Only an alpha of exactly 0 disables the button. Any slide offset above 0, such as 0.01,
        // enables it again, so the button is clickable whenever the panel is even slightly open.
        if (alpha == 0) {
            logfileOptionsButton.setEnabled(false);
        } else {
            logfileOptionsButton.setEnabled(true);
        }
    }

    /*
     * @param status whether the protected or the unprotected state is shown
     */
    private void updateStatus(boolean status) {
        // The button image, hover background, text and text color always switch together, so the
        // two states never mix.
        if (status) {
            protectButton.setImageResource(R.drawable.button_main_on);
            hoverLayout.setBackgroundResource(R.drawable.view_hover_green);
            statusText.setText(getString(R.string.device_protected));
            statusText.setTextColor(getResources().getColor(R.color.green));
        } else {
            protectButton.setImageResource(R.drawable.button_main_off);
            hoverLayout.setBackgroundResource(R.drawable.view_hover_red);
            statusText.setText(getString(R.string.device_unprotected));
            statusText.setTextColor(getResources().getColor(R.color.red));
        }
    }

    /**
     * Sets everything up for side-menu
     */
    private void setupDrawer() {
        // Fills the stats and chart once at setup, before the drawer has been opened.
        refreshStats();
        final ImageView settingsButton = (ImageView) findViewById(R.id.b_open_settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {

            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // slideOffset runs from 0 (closed) to 1 (open), so the icon turns from 0 to 140
                // degrees; a half-open drawer gives 70.
                settingsButton.setRotation(140 * slideOffset);
                // Slide events fire many times per opening. The flag limits refreshStats to the
                // first of them until onDrawerClosed clears it.
                if (!drawerOpen) {
                    drawerOpen = true;
                    refreshStats();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                drawerOpen = false;
            }
        });
    }

    /*
     * @param enable whether protection should be started or not
     */
    private void setMicProtection(final Boolean enable) {
        // The button stays disabled until the delayed check below re-enables it on both success
        // and failure, so a second toggle cannot start while one is pending.
        protectButton.setEnabled(false);
        if (enable) {
            MicGuard.blockMic(this);
            // After 150 ms, the real mic state is read back. Only when the block took effect is
            // "micDisabled" stored as true and the GUI switched. Otherwise the stored and shown
            // state stay as they were, and two error messages appear.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MicGuard.isBlocked(Main.this)) {
                        preferences.putBoolean("micDisabled", enable);
                        applyProtectionState(enable, false, true);
                    } else {
                        Toast.makeText(Main.this, getResources().getString(R.string.change_impossible), Toast.LENGTH_LONG).show();
                        ToastHelper.showMessage(Main.this, getResources().getString(R.string.error_blocking));
                    }
                    protectButton.setEnabled(true);
                }
            }, 150);
        } else {
            MicGuard.unblockMic(this);
            // Same check in reverse: the change is stored and painted only if the mic reads as
            // unblocked after 150 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!MicGuard.isBlocked(Main.this)) {
                        preferences.putBoolean("micDisabled", enable);
                        applyProtectionState(enable, false, true);
                    } else {
                        Toast.makeText(Main.this, getResources().getString(R.string.error_blocking), Toast.LENGTH_LONG).show();
                        ToastHelper.showMessage(Main.this, getResources().getString(R.string.error_blocking));
                    }
                    protectButton.setEnabled(true);
                }
            }, 150);
        }

        // Runs on the first toggle ever, in either direction, and the flag is cleared at once. One
        // second later, on Lollipop and up, DeepDetective is started if usage access is already
        // granted; otherwise the usage access dialog is shown.
        if (preferences.getBoolean("firstAsk", true)) {
            preferences.putBoolean("firstAsk", false);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (DeepDetective.hasUsageAccess(Main.this)) {
                            DeepDetective.startIfEnabled(Main.this, true);
                        } else {
                            DeepDetective.showUsageAccessDialog(Main.this, true);
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * Sets up all items within the side-menu
     */
    private void setupMenuList() {
        //Menu List in Drawer
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(new MenuAdapter(this, menuTitles, menuIcons));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the order of menuTitles and menuIcons. A position above 6 opens
                // nothing.
                if (position == 0) {
                    Intent intent = new Intent(getApplicationContext(), ProtectionConsole.class);
                    startActivity(intent);
                } else if (position == 1) {
                    Intent intent = new Intent(getApplicationContext(), DeepDetective.class);
                    startActivity(intent);
                } else if (position == 2) {
                    Intent intent = new Intent(getApplicationContext(), Whitelist.class);
                    startActivity(intent);
                } else if (position == 3) {
                    Intent intent = new Intent(getApplicationContext(), PermissionApps.class);
                    startActivity(intent);
                } else if (position == 4) {
                    Intent intent = new Intent(getApplicationContext(), NotificationCenter.class);
                    startActivity(intent);
                } else if (position == 5) {
                    Intent intent = new Intent(getApplicationContext(), ActivityInApp.class);
                    startActivity(intent);
                } else if (position == 6) {
                    Intent intent = new Intent(getApplicationContext(), Settings.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Refreshes the stats on the GUI
     */
    private void refreshStats() {
        // Only pro installs get the counters filled; the chart is rebuilt on every call.
        if (isPro(this)) {
            blockedTodayText.setText(String.valueOf(preferences.getInt("detected_today", 0)));
            blockedOverallText.setText(String.valueOf(preferences.getInt("detected_overall", 0)));
        }
        setupGraph();
    }

    private void setupGraph() {
        try {
            // Clearing the old chart keeps repeated calls from stacking charts. A
            // NullPointerException here is swallowed.
            graph.removeAllViews();
        } catch (NullPointerException e) {
        }

        // Dataset of the graph view
        XYMultipleSeriesDataset chartDetails = new XYMultipleSeriesDataset();

        // add series
        XYSeries series = new XYSeries("");

        // One point per stored day with the list index as x; non-pro users see the same number of
        // points, all at 0. An empty list gives an empty chart.
        ArrayList<Integer> data = preferences.getIntList("detected_last_days");
        // For example, a stored list [3, 0, 5] gives the points (0,3), (1,0), (2,5) for pro users
        // and (0,0), (1,0), (2,0) otherwise.
        for (int i = 0; i < data.size(); i++) {
            if (isPro(this)) {
                series.add(i, data.get(i));
            } else {
                series.add(i, 0.0);
            }
        }
        chartDetails.addSeries(series);

        // create the chart view
        GraphicalView chartView = ChartFactory.getLineChartView(this, chartDetails, chartRenderer);

        // add the chart view to the parent layout
        graph.addView(chartView);
        // The listener is set again on each rebuild; each call replaces the previous listener.
        graph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ProtectionConsole.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Sets up the sliding panel and its content
     */
    private void setupSlidingPanel() {
        // Initially hide the logfile options (alpha = 0)
        setLogfileAlpha(0f);
        // The popup needs logfileOptionsButton as its anchor, and that button is looked up in
        // initViews before this method runs.
        setupLogfileMenu();
        slidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                setLogfileAlpha(slideOffset);
                // The arrow turns from 0 to 180 degrees as the panel opens, so it points down when
                // the panel is fully expanded.
                pullUpArrow.setRotation(180 * slideOffset);
                // Reloads at most once per expansion: the first slide event sets the flag, and
                // onPanelExpanded clears it. Each entry is prepended, so the stored entries [a, b,
                // c] become "c\nb\na\n", newest first with a trailing line break.
                if (!logfileLoaded) {
                    logfileLoaded = true;
                    logfileText.setText("");
                    for (String entry : preferences.getStringList("Logfile_today")) {
                        logfileText.setText(entry + "\n" + logfileText.getText());
                    }
                }
            }

            @Override
            public void onPanelCollapsed(View panel) {
            }

            @Override
            public void onPanelExpanded(View panel) {
                logfileLoaded = false;
            }

            @Override
            public void onPanelAnchored(View panel) {

            }

            @Override
            public void onPanelHidden(View panel) {
            }
        });
    }

    /**
     * Sets up the logfile menu
     * within the sliding panel
     */
    private void setupLogfileMenu() {
        // Logfile options
        final PopupMenu logfilePopup = new PopupMenu(this, logfileOptionsButton);
        logfilePopup.inflate(R.menu.logfile_menu);
        // Set menu button click listeners
        logfilePopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the first menu item is handled; it copies the text currently shown in the
                // panel. Returning false leaves the click marked as unhandled.
                if (item == logfilePopup.getMenu().getItem(0)) {
                    ToastHelper.copyLog(Main.this, logfileText);
                }
                return false;
            }
        });
        logfileOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disable copy if logfile is empty
                if (preferences.getStringList("Logfile_today").size() == 0) {
                    logfilePopup.getMenu().getItem(0).setEnabled(false);
                } else {
                    logfilePopup.getMenu().getItem(0).setEnabled(true);
                }
                logfilePopup.show();
            }
        });
    }

    /**
     * Must run after setContentView, because every view is looked up here first and the setup
     * calls at the end rely on these fields.
     */
    protected void initViews() {
        //Elements in GUI
        ImageView badgeImage = (ImageView) findViewById(R.id.current_badge);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        slidingLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

        statusText = (TextView) findViewById(R.id.status);
        blockedTodayText = (TextView) findViewById(R.id.blocked_today);
        protectButton = (ImageView) findViewById(R.id.b_protect);
        closeSettingsButton = (ImageView) findViewById(R.id.b_close_settings);
        pullUpArrow = (ImageView) findViewById(R.id.sliding_pullup);
        hoverLayout = (LinearLayout) findViewById(R.id.hover);
        helpButton = (LinearLayout) findViewById(R.id.b_help);
        shareButton = (LinearLayout) findViewById(R.id.b_share);
        likeButton = (LinearLayout) findViewById(R.id.b_like);
        moreAppsButton = (LinearLayout) findViewById(R.id.b_moreapps);
        graph = (LinearLayout) findViewById(R.id.graph);
        blockedOverallText = (TextView) findViewById(R.id.blocked_overall);
        logfileOptionsButton = (ImageView) findViewById(R.id.logfile_options);
        logfileText = (TextView) findViewById(R.id.logfile);

        //Init
        initBase(this);

        // Built before setupDrawer, whose refreshStats call passes this renderer to the chart
        // factory.
        chartRenderer = GraphDesign.Sidebar(this);

        menuTitles = new String[]{
                getResources().getString(R.string.protection_console),
                getResources().getString(R.string.menu_deep_detective),
                getResources().getString(R.string.whitelist_manager),
                getResources().getString(R.string.applist),
                getResources().getString(R.string.notification_center),
                getResources().getString(R.string.title_inapp),
                getResources().getString(R.string.menu_settings)
        };

        //Methods
        protectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored true means protection is on, so a click requests the opposite.
                // protectRequested keeps the choice in case a permission prompt interrupts it.
                if (preferences.getBoolean("micDisabled", false)) {
                    protectRequested = false;
                    requestMicProtection(false);
                } else {
                    protectRequested = true;
                    requestMicProtection(true);
                }
            }
        });
        closeSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
            }
        });

        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateStatus(preferences.getBoolean("micDisabled", false));
            }
        };

        // A stored badge wins. Without one, the default depends on whether the package name equals
        // PRO_PACKAGE.
        badgeImage.setImageResource(preferences.getInt("current_badge", getPackageName().equals(PRO_PACKAGE) ? R.mipmap.badge_pro : R.mipmap.badge_free));

        TextView getPro2 = (TextView) findViewById(R.id.get_pro2);
        // The two upgrade links are hidden under different conditions: get_pro2 when purchased or
        // pro, get_pro only when pro.
        if (isPurchased(this) || isPro(this)) {
            getPro2.setVisibility(View.GONE);
        } else {
            getPro2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(Main.this, ActivityInApp.class));
                }
            });
        }
        if (isPro(this)) {
            TextView getPro = (TextView) findViewById(R.id.get_pro);
            getPro.setVisibility(View.GONE);
        }

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.sendEmail(Main.this);
            }
        });
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.openPlayStore(Main.this);
            }
        });
        moreAppsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.openDeveloperPage(Main.this);
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Settings.shareApp(Main.this);
            }
        });

        // Remember the currently selected language
        language = preferences.getString("language", "en");
        if (preferences.getInt("delay", 300) != 300) {
            preferences.putInt("delay", 20);
        }

        // Init purchasing option
        CheckActivity.checkProfessional(this, null);

        // Called before setupDrawer, which reads the stored counters and the day list.
        BlockHistory.refresh(this);

        // Setup the side-menu
        setupDrawer();

        // Setup the sliding panel
        setupSlidingPanel();

        // Setup menu list
        setupMenuList();
    }

    /**
     * Enables or disables the protection, requesting the microphone
     * permission first when enabling without it
     *
     * @param protect whether the protection should be enabled
     */
    public void requestMicProtection(Boolean protect) {
        // Below Android M, or when disabling, the change is applied directly. On M and up,
        // enabling without RECORD_AUDIO only starts the permission request. The toggle then
        // resumes in onRequestPermissionsResult under code 93728, using protectRequested.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (protect && !Utility.hasPermission(this, Manifest.permission.RECORD_AUDIO)) {
                Utility.askPermission(this, new String[]{Manifest.permission.RECORD_AUDIO}, 93728);
            } else {
                setMicProtection(protect);
            }
        } else {
            setMicProtection(protect);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When returning with request code 424224 on Lollipop and up, DeepDetective starts only if
        // usage access is now granted; nothing happens otherwise.
        if (424224 == requestCode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (DeepDetective.hasUsageAccess(this)) {
                    DeepDetective.startIfEnabled(this, true);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        //close app on second back click within 2s
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
        } else if (slidingLayout != null && (slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED)) {
            slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            // A second press inside the 2000 ms window leaves through the default back handling.
            // The first press only arms the flag and shows a hint.
            if (backPressedOnce) {
                super.onBackPressed();
                return;
            }
            backPressedOnce = true;
            Toast.makeText(this, getString(R.string.back_again), Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backPressedOnce = false;
                }
            }, 2000);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.layout_drawer);
        //Init
        initViews();

        // Checked after initViews. A stored "Build" value other than the empty default opens
        // Authentication on top of this screen.
        if (!preferences.getString("Build", "").equals("")) {
            startActivity(new Intent(this, Authentication.class));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == storagePermissionRequest) {
            // An empty grantResults array, which occurs when the request is interrupted, is
            // handled as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                new ExportLogTask().execute();
            } else {
                Toast.makeText(this, getResources().getString(R.string.need_permission_storage), Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == 93728) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // We have permission! Enable or disable depending on last request
                setMicProtection(protectRequested);
            } else {
                // We do not have permission, show an error message
                Toast.makeText(this, getResources().getString(R.string.need_permissions), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Apply a changed language
        if (!language.equals(preferences.getString("language", "en"))) {
            language = preferences.getString("language", "en");
            Language.load(this, preferences.getString("language", "en"));
            refreshLanguage(this);
        }
        // Refreshes the numbers only when a pro user returns with the drawer still open. A closed
        // drawer refreshes on its next slide anyway.
        if (isPro(this)) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                refreshStats();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // This action string is what the receiver listens for. Registering it here and
        // unregistering it in onStop limits repainting to the time the screen is visible.
        LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, new IntentFilter("com.renneza.mglibrary.update.gui"));

        // Every start turns protection on unless the user turned it off (nothing stored counts as
        // on): if not yet blocked, block and store the outcome after 100 ms. Unsupported devices
        // are unblocked and shown as unprotected.
        if (MicGuard.isMicBlockSupported(this)) {
            if (MicGuard.isBlocked(this)) {
                applyProtectionState(true, true, false);
            } else if (!preferences.getBoolean("micDisabled", true)) {
                applyProtectionState(false, true, false);
            } else {
                MicGuard.blockMic(this);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (MicGuard.isBlocked(Main.this)) {
                            preferences.putBoolean("micDisabled", true);
                            applyProtectionState(true, true, false);
                        } else {
                            preferences.putBoolean("micDisabled", false);
                            applyProtectionState(false, true, false);
                            ToastHelper.showMessage(Main.this, getResources().getString(R.string.error_blocking));
                        }
                    }
                }, 100);
            }
        } else {
            MicGuard.unblockMic(this);
            applyProtectionState(false, true, false);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Remember the last language
        language = preferences.getString("language", "en");
        LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
    }

    /**
     * Exports the logs away from the main thread. onPreExecute shows a dialog the user cannot
     * dismiss, and onPostExecute closes it. A successful export whose file exists is offered for
     * sharing as plain text. A failed export shows a toast. A success whose file is gone shows
     * nothing.
     */
    private class ExportLogTask extends AsyncTask<Void, Void, Void> {
        private ToastHelper.ExportResult result;
        /**
         * The dialog is created together with the task, so the task must be constructed on the
         * main thread while this activity exists.
         */
        private ProgressDialog progressDialog = new ProgressDialog(Main.this);

        @Override
        protected Void doInBackground(Void... params) {
            // The result is read only in onPostExecute, which runs after this method completes, so
            // no extra synchronization is involved.
            result = ToastHelper.exportLogs(Main.this);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            super.onPostExecute(v);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            if (result.isSuccess()) {
                File file = result.getFile();

                if (file.exists()) {
                    FileShareHelper.shareFile(Main.this, file, getResources().getString(R.string.extracting_success), "text/plain");
                }
            } else {
                Toast.makeText(Main.this, getResources().getString(R.string.extracting_error), Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(Main.this.getResources().getString(R.string.extracting));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }
}
