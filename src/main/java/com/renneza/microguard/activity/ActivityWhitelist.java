/*
 * Shows every installed app in a sectioned, searchable list. In it the user adds package names to
 * a stored whitelist or removes them, pins launcher shortcuts and opens a report per app. onCreate
 * reads the whitelist, then load() builds one row per installed app on a Needle background thread
 * and hands the rows to WhitelistMainAdapter. The adapter's Filter regroups those rows into
 * whitelisted, recommended and installed sections, based on the search text and the
 * system/non-system filters. Tapping a lock edits the activity's whitelisted list in place;
 * onPause writes it back to TinyDB and, if anything changed, posts an update event on the
 * EventBus. The static get and contains let other code read the stored list without opening this
 * screen.
 */
package com.renneza.microguard.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.renneza.microguard.CheckActivity;
import com.renneza.microguard.R;
import com.renneza.microguard.TinyDB;
import com.renneza.microguard.model.event.MessageEvent;
import com.renneza.microguard.utility.CustomDialog;
import com.renneza.microguard.utility.Logfile;
import com.renneza.microguard.utility.ShortcutHelper;
import com.renneza.microguard.utility.Utility;
import com.renneza.microguard.utility.object.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import needle.Needle;
import needle.UiRelatedProgressTask;

import org.greenrobot.eventbus.EventBus;

/**
 * The tinyDB, hasPro and startActivity(boolean, Intent) members used below are not declared in
 * this class, so they come from CheckActivity or one of its ancestors.
 */
public class ActivityWhitelist extends CheckActivity {

    /**
     * PACKAGE_IRIS and PACKAGE_SMARTFACE have two uses beyond naming apps: contains treats them as
     * matches for the face-unlock pseudo package, and isSystemApp keeps them out of the system
     * category.
     */
    public static final String PACKAGE_SKYPE = "com.skype.raider";
    public static final String PACKAGE_WHATSAPP = "com.whatsapp";
    public static final String PACKAGE_SIGNAL = "org.thoughtcrime.securesms";
    public static final String PACKAGE_THREEMA = "ch.threema.app";
    public static final String PACKAGE_TELEGRAM = "org.telegram.messenger";
    public static final String PACKAGE_SESSION = "network.loki.messenger";
    public static final String PACKAGE_ELEMENT = "im.vector.app";
    public static final String PACKAGE_TEAMS = "com.microsoft.teams";
    public static final String PACKAGE_ZOOM = "us.zoom.videomeetings";
    public static final String PACKAGE_SNAPCHAT = "com.snapchat.android";
    public static final String PACKAGE_IRIS = "com.samsung.android.server.iris";
    public static final String PACKAGE_SMARTFACE = "com.samsung.android.smartface";

    /**
     * Rows whose package is in this set, and which are not whitelisted, go under the recommended
     * header no matter which system filter is on. The set is static, and initOnCreate adds the
     * standard camera package on every creation; being a HashSet, repeats leave it unchanged.
     */
    private static final HashSet<String> recommended = new HashSet<>(Arrays.asList(PACKAGE_SKYPE, PACKAGE_WHATSAPP,
            PACKAGE_SIGNAL, PACKAGE_THREEMA, PACKAGE_TELEGRAM, PACKAGE_SESSION, PACKAGE_ELEMENT, "com.microsoft.teams",
            "us.zoom.videomeetings", "com.snapchat.android", "com.tencent.mm", "com.sec.android.app.camera", "com.android.camera", "com.sec.android.app.voicenote"));

    private Menu mMenu;
    private SearchView mSearchView;
    private BottomSheetDialog bottomSheetFilter;

    /**
     * This also returns true whenever hasPro is false, because get then returns an empty list
     * instead of reading storage.
     */
    public static boolean isEmpty(Context context) {
        return get(context).isEmpty();
    }

    /**
     * This is the working copy of the stored package list. whiteList edits it directly, the loader
     * reads it to mark rows as whitelisted, and onPause saves it. It must be assigned before
     * load() runs.
     */
    private ArrayList<String> whitelisted;
    private WhitelistMainAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private TextView mLoadingText;
    private BroadcastReceiver callbackReceiver;

    /**
     * Any successful add or remove sets this flag. onPause clears it right after posting the
     * update event, so several edits in one visit produce a single event.
     */
    private boolean changes = false;

    /**
     * This holds the loader task that is still running, if any. load() and finish() cancel it and
     * null it; the task nulls it itself once its UI work is done.
     */
    private UiRelatedProgressTask<ArrayList<Item>, String> loadData;

    /**
     * Static cache shared by all instances. doWork fills it only while it is null, so later loads
     * reuse the first sorted list instead of querying the package manager again.
     */
    public static List<ApplicationInfo> installedPackages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whitelist);

        applyInsetsWithInitialPadding(findViewById(android.R.id.content));

        Utility.ToolbarUtility.setup(this, getString(R.string.sidebar_menu_title_whitelist));

        // This must run after setContentView, because initOnCreate looks up the progress bar,
        // loading text and RecyclerView by id.
        initOnCreate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_whitelist, menu);
        // The search view is wired before mMenu is stored. Search and filter start hidden and are
        // shown by thenDoUiRelatedWork once the rows exist; showOption does nothing while mMenu is
        // still null.
        initSearchView(menu);
        mMenu = menu;
        hideOption(R.id.action_search);
        hideOption(R.id.action_filter);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle item selection
        if (menuItem.getItemId() == R.id.action_filter) {
            openFilter();
            return true;
        }
        // Any other item, including the toolbar home arrow, is left to the superclass.
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when onCreate stopped before registering it. That case is
        // swallowed so destruction can finish.
        try {
            unregisterReceiver(callbackReceiver);
        } catch (IllegalArgumentException ignored) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list is saved under the same key that the static get reads, so other screens see the
        // edits once this screen is paused.
        tinyDB.putListString("whitelisted_apps", whitelisted);
        // Stores 800 when the whitelist is empty and 200 otherwise.
        tinyDB.putInt("delay", whitelisted.isEmpty() ? 800 : 200);

        if (changes) {
            changes = false;
            EventBus.getDefault().post(new MessageEvent("event_update_timeout"));
        }
    }

    @Override
    public void onBackPressed() {
        // When the search field is expanded, Back only collapses it and restores the up arrow; the
        // activity closes on the next Back.
        if (!mSearchView.isIconified()) {
            mSearchView.onActionViewCollapsed();
            showToolbarHome(true);
        } else {
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Cancelling sets the flag that doWork checks with isCanceled() on each app, so an
        // unfinished load stops early and its results are never delivered.
        if (loadData != null) {
            loadData.cancel();
            loadData = null;
        }
    }

    private void initOnCreate() {
        initSlider();

        mProgressBar = findViewById(R.id.mProgressBar);
        mLoadingText = findViewById(R.id.mLoadingText);

        mRecyclerView = findViewById(R.id.mRecyclerView);
        // The item animator is removed, so no change animation plays when notifyDataSetChanged
        // swaps in a new filtered list.
        mRecyclerView.setItemAnimator(null);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The receiver reacts only while "hint_shortcut" is still true. It clears the flag first,
        // so the home screen jump and the delayed reopen happen at most once.
        callbackReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (tinyDB.getBoolean("hint_shortcut", true)) {
                    tinyDB.putBoolean("hint_shortcut", false);
                    Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                    homeIntent.addCategory(Intent.CATEGORY_HOME);
                    homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(homeIntent);

                    // After 2000 ms the activity starts this screen again, bringing the user back
                    // after the home screen was shown.
                    new Handler().postDelayed(() -> startActivity(new Intent(ActivityWhitelist.this, ActivityWhitelist.class)), 2000);
                }
            }
        };

        // On API 33 and later the receiver is registered as not exported. It therefore relies on
        // broadcasts from this app's own package, such as the explicit one built in
        // createShortcut.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(callbackReceiver, new IntentFilter(Utility.IntentFilter.homeWidgetCallback(this)), Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(callbackReceiver, new IntentFilter(Utility.IntentFilter.homeWidgetCallback(this)));

        // The whitelist is read before load(), because doWork marks each row from it.
        whitelisted = get(this);
        // The device's standard camera package is added so that it also lands in the recommended
        // section.
        recommended.add(Utility.getStandardCameraPackageName(this));
        load();
    }

    private void initSearchView(Menu menu) {
        mSearchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // Recoloring the inner text field depends on a view id inside the AppCompat SearchView.
        // Any failure here is ignored so that the rest of the menu setup still runs.
        try {
            EditText searchEditText = mSearchView.findViewById(androidx.appcompat.R.id.search_src_text);
            searchEditText.setTextColor(getResources().getColor(android.R.color.white));
            searchEditText.setHintTextColor(getResources().getColor(R.color.white24));
        } catch (Throwable ignored) {
        }

        // Integer.MAX_VALUE lifts the default width cap, so the expanded search field can fill the
        // whole toolbar.
        mSearchView.setMaxWidth(Integer.MAX_VALUE);
        mSearchView.setQueryHint(getString(R.string.search_hint) + "...");

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                showToolbarHome(true);
                return false;
            }
        });

        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening search hides the home/up arrow; the close, focus-loss and Back handlers
                // all restore it.
                showToolbarHome(false);
            }
        });

        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // When focus is lost with an empty query, the field collapses so an empty search
                // box is not left open.
                if (hasFocus == false && mSearchView.getQuery().toString().isEmpty()) {
                    mSearchView.onActionViewCollapsed();
                    showToolbarHome(true);
                }
            }
        });

        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // On submit, filtering is skipped if the adapter has already applied this exact
                // query, since onQueryTextChange usually filtered it while the user typed.
                // Clearing focus hides the keyboard.
                if (mAdapter != null && !mAdapter.getSearchString().equals(query))
                    mAdapter.getFilter().filter(query);
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke starts a new filter pass. Passes run asynchronously, so the list
                // updates when publishResults runs and not during this call.
                if (mAdapter != null)
                    mAdapter.getFilter().filter(newText);
                return true;
            }
        });
    }

    private void initSlider() {
        // The bottom sheet is built once per activity and reused each time openFilter shows it.
        bottomSheetFilter = new BottomSheetDialog(this, R.style.SheetDialog);
        bottomSheetFilter.setContentView(R.layout.activity_whitelist_slider);

        ImageView closeFilter = bottomSheetFilter.findViewById(R.id.closeFilter);
        if (closeFilter != null)
            closeFilter.setOnClickListener(v -> {
                bottomSheetFilter.cancel();
            });

        // Both filter chips share createFilterItem. A missing view id makes that chip a no-op,
        // because createFilterItem checks for null.
        createFilterItem(bottomSheetFilter.findViewById(R.id.nonSystem), AppFilter.NonSystem);
        createFilterItem(bottomSheetFilter.findViewById(R.id.system), AppFilter.System);
    }

    private void createFilterItem(View element, AppFilter filter) {
        if (element != null) {
            element.setOnClickListener(v -> {
                if (mAdapter != null) {
                    // Each tap toggles one filter on the adapter, swaps the chip background and
                    // saves the new state. initFilters reads the same "show_non_system" and
                    // "show_system" keys back when the next adapter is built.
                    if (mAdapter.appFilters.contains(filter)) {
                        mAdapter.removeFilter(filter);
                        element.setBackgroundResource(R.drawable.view_filter_off);

                        if (filter == AppFilter.NonSystem)
                            tinyDB.putBoolean("show_non_system", false);
                        if (filter == AppFilter.System)
                            tinyDB.putBoolean("show_system", false);
                    } else {
                        mAdapter.runFilter(filter);
                        element.setBackgroundResource(R.drawable.view_filter_on);

                        if (filter == AppFilter.NonSystem)
                            tinyDB.putBoolean("show_non_system", true);
                        if (filter == AppFilter.System)
                            tinyDB.putBoolean("show_system", true);
                    }
                }
            });
        }
    }

    public static ArrayList<String> get(Context context) {
        // Without hasPro this always returns a fresh empty list, so every contains check is false.
        // Otherwise the list comes from the "whitelisted_apps" key that onPause writes.
        if (!CheckActivity.hasPro(context)) return new ArrayList<>();
        else return new TinyDB(context).getListString("whitelisted_apps");
    }

    /**
     * This is the usual entry point: it checks with the face-unlock alias turned on (real =
     * false).
     */
    public static boolean contains(Context context, String packageName) {
        return contains(context, packageName, false);
    }

    public static boolean contains(Context context, String packageName, boolean real) {
        // The literal string "null" never matches. If real is false and the package is the
        // face-unlock pseudo name, it matches when any of five related packages is whitelisted.
        // Example: with only PACKAGE_SMARTFACE stored, contains(ctx, "com.device.faceunlock") is
        // true and contains(ctx, "com.device.faceunlock", true) is false.
        if (packageName.equals("null")) return false;
        ArrayList<String> whitelisted = ActivityWhitelist.get(context);
        if (whitelisted.contains(packageName)) return true;
        else if (!real && packageName.equals("com.device.faceunlock")) {
            return whitelisted.contains(ActivityWhitelist.PACKAGE_IRIS) ||
                    whitelisted.contains(Utility.getStandardCameraPackageName(context)) ||
                    whitelisted.contains(ActivityWhitelist.PACKAGE_SMARTFACE) ||
                    whitelisted.contains("com.avast.android.mobilesecurity") ||
                    whitelisted.contains("com.oneplus.faceunlock");
        } else return false;
    }

    private void load() {
        // Shows the loading state and hides the list. publishResults makes the list visible again
        // after the first filter pass.
        mRecyclerView.setVisibility(View.INVISIBLE);
        mLoadingText.setText(getString(R.string.preparing_apps));
        mLoadingText.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);

        // A load that is already running is cancelled first, so two tasks never write to mAdapter.
        if (loadData != null) {
            loadData.cancel();
            loadData = null;
        }
        loadData = new UiRelatedProgressTask<ArrayList<Item>, String>() {
            @Override
            protected ArrayList<Item> doWork() {
                // The list is queried and sorted by display name only on the first load in the
                // process; the sort fixes the order of rows inside each section.
                if (installedPackages == null) {
                    installedPackages = Utility.getInstalledPackages(ActivityWhitelist.this, PackageManager.GET_META_DATA);
                    Collections.sort(installedPackages, new ApplicationInfo.DisplayNameComparator(getPackageManager()));
                }
                // If the query returned null, an empty list is used so the loop below still runs
                // and at least the calls row is produced.
                if (installedPackages == null) installedPackages = new ArrayList<>();

                ArrayList<Item> items = new ArrayList<>();
                int currentPos = 0;
                for (ApplicationInfo appInfo : installedPackages) {
                    if (isCanceled()) break;

                    // This app's own package is never listed.
                    if (appInfo.packageName.equals(getPackageName())) continue;

                    try {
                        // Any app whose App object fails to build is dropped silently, and the
                        // loop moves on to the next package.
                        items.add(Item.createRow(new App(
                                getContext(),
                                appInfo,
                                whitelisted.contains(appInfo.packageName),
                                recommended.contains(appInfo.packageName), isSystemApp(appInfo))));
                    } catch (Exception ignored) {
                    }

                    currentPos++;
                    try {
                        // The percentage is the processed count over the full list size, rounded.
                        // Example: the 50th of 200 packages gives 50 / 200 * 100 = 25, shown as
                        // "25%". If formatting fails, "..." is shown instead.
                        long progress = Math.round((double) currentPos / (double) installedPackages.size() * 100);
                        publishProgress(String.format(Locale.getDefault(), getString(R.string.whitelist_loadingApps), progress + "%"));
                    } catch (Throwable ignored) {
                        publishProgress(String.format(Locale.getDefault(), getString(R.string.whitelist_loadingApps), "..."));
                    }
                }

                // The calls pseudo row gets the phone package's icon if it can be loaded, and the
                // generic app icon otherwise.
                Drawable icon = ContextCompat.getDrawable(getContext(), android.R.drawable.sym_def_app_icon);
                try {
                    icon = getPackageManager().getApplicationInfo("com.android.phone", PackageManager.GET_META_DATA).loadIcon(getPackageManager());
                } catch (Exception ignored) {
                }
                // This pseudo row is always created as whitelisted, recommended and system.
                // Because the filter puts whitelisted rows first, it always sits in the
                // whitelisted section, and whiteList refuses to remove it.
                items.add(Item.createRow(new App(getString(R.string.calls), "com.android.calls", icon, true, true, true)));

                return items;
            }

            @Override
            protected void thenDoUiRelatedWork(ArrayList<Item> items) {
                // The new adapter starts with every row unsorted. filter("") then runs the first
                // pass, which builds the sections and the help card.
                mAdapter = new WhitelistMainAdapter(getContext(), items);
                mRecyclerView.setAdapter(mAdapter);
                mAdapter.getFilter().filter("");

                showOption(R.id.action_search);
                showOption(R.id.action_filter);
                mLoadingText.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.GONE);
                // Clearing the field marks the load as finished, so a later finish() or load() has
                // nothing to cancel.
                loadData = null;
            }

            @Override
            protected void onProgressUpdate(String values) {
                mLoadingText.setText(values);
            }

            // Returns false for the two face-recognition packages even when the package utility
            // classes them as system. They therefore show under the non-system filter.
            private boolean isSystemApp(ApplicationInfo appInfo) {
                return !appInfo.packageName.equals(PACKAGE_IRIS) && !appInfo.packageName.equals(PACKAGE_SMARTFACE) &&
                        com.renneza.deepdetective.Utility.PackageUtils.isSystemApp(getPackageManager(), appInfo);
            }
        };

        // doWork runs on Needle's background thread; thenDoUiRelatedWork and onProgressUpdate run
        // on the UI thread.
        Needle.onBackgroundThread().execute(loadData);
    }

    /**
     * Both helpers do nothing until onCreateOptionsMenu has stored the menu.
     */
    private void showOption(int id) {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(id);
            item.setVisible(true);
        }
    }

    private void hideOption(int id) {
        if (mMenu != null) {
            MenuItem item = mMenu.findItem(id);
            item.setVisible(false);
        }
    }

    private void showToolbarHome(boolean visible) {
        // Hides or shows both the home icon and the up arrow, so the collapsed and expanded search
        // states look consistent.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(visible);
            actionBar.setDisplayHomeAsUpEnabled(visible);
        }
    }

    private void openFilter() {
        // Before the adapter exists there is no filter state to show, so tapping filter does
        // nothing. Otherwise each chip background is first synced to appFilters, because the sheet
        // is reused between openings.
        if (mAdapter != null) {
            bottomSheetFilter.findViewById(R.id.nonSystem).setBackgroundResource(mAdapter.appFilters.contains(AppFilter.NonSystem) ? R.drawable.view_filter_on : R.drawable.view_filter_off);
            bottomSheetFilter.findViewById(R.id.system).setBackgroundResource(mAdapter.appFilters.contains(AppFilter.System) ? R.drawable.view_filter_on : R.drawable.view_filter_off);
            bottomSheetFilter.show();
        }
    }

    /**
     * Returns the activity itself. The anonymous task and adapter code call it to get a Context
     * without writing ActivityWhitelist.this.
     */
    private Context getContext() {
        return this;
    }

    /**
     * These values are used only by the adapter's appFilters list and the bottom sheet chips.
     */
    public enum AppFilter {
        NonSystem, System
    }

    /**
     * One list entry. Only Row entries carry an App; Section and Desc entries carry text. The
     * first, last and only flags are rewritten on every filter pass and decide each row's card
     * background.
     */
    private static class Item {

        private enum Type {

            /**
             * These numbers are returned as RecyclerView view types and compared with ID_SECTION,
             * ID_ROW and ID_DESC in onCreateViewHolder. The two sets must stay equal, or the
             * default case throws.
             */
            Section(0), Row(1), Desc(3);

            private final int value;

            Type(int value) {
                this.value = value;
            }

            public int toInt() {
                return value;
            }
        }

        private final static int ID_SECTION = 0;
        private final static int ID_ROW = 1;
        private static final int ID_DESC = 3;

        private Type type;
        private App app;
        private String title;
        private String desc;
        /**
         * first marks the first row of a section, last marks the final row, and only marks a
         * section that has exactly one row.
         */
        private boolean first = false;
        private boolean only = false;
        private boolean last = false;

        private static Item createHeader(String title) {
            Item item = new Item();
            item.type = Type.Section;
            item.title = title;

            return item;
        }

        private static Item createDesc(String title, String desc) {
            Item item = new Item();
            item.type = Type.Desc;
            item.title = title;
            item.desc = desc;

            return item;
        }

        private static Item createRow(App app) {
            Item item = new Item();
            item.type = Type.Row;
            item.app = app;

            return item;
        }

        private Type getType() {
            return type;
        }

        private App getApp() {
            return app;
        }

        private String getTitle() {
            return title;
        }

        private String getDesc() {
            return desc;
        }

        private boolean isFirst() {
            return first;
        }

        public boolean isOnly() {
            return only;
        }

        private boolean isLast() {
            return last;
        }

        private boolean isRow() {
            return type == Type.Row;
        }
    }

    /**
     * Holds every row in allItems and shows filteredItems, the result of the last filter pass: an
     * optional help card followed by up to three header-plus-rows sections.
     */
    private class WhitelistMainAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

        private final Context context;
        private final LayoutInflater mInflater;
        /**
         * Must hold only Row items, because performFiltering calls getApp() on every element;
         * headers and the help card are created fresh on each pass.
         */
        private final ArrayList<Item> allItems;
        /**
         * At first this is the same list object as allItems. publishResults replaces it with a
         * newly built list.
         */
        private ArrayList<Item> filteredItems;
        private RecyclerView recyclerView;
        /**
         * The 50 dp bottom margin goes only to the final list entry. The 13 dp side margin applies
         * to every row.
         */
        private final int bottom;
        private final int side;
        private final float elevation;
        private String searchString = "";
        /**
         * Filter state, mutated by runFilter and removeFilter. Each change triggers a refilter
         * with the current search string.
         */
        public final List<AppFilter> appFilters = new ArrayList<>();

        private WhitelistMainAdapter(Context context, ArrayList<Item> items) {
            this.context = context;
            this.allItems = items;
            this.filteredItems = items;
            mInflater = LayoutInflater.from(context);
            side = Utility.dpToInt(context, 13);
            bottom = Utility.dpToInt(context, 50);
            elevation = context.getResources().getDimension(R.dimen.card_elevation);

            initFilters();
        }

        /**
         * Defaults to non-system on and system off. If both stored flags are off, non-system is
         * switched on, so a new adapter always starts with at least one filter.
         */
        private void initFilters() {
            if (tinyDB.getBoolean("show_non_system", true)) {
                appFilters.add(AppFilter.NonSystem);
            }
            if (tinyDB.getBoolean("show_system", false)) {
                appFilters.add(AppFilter.System);
            }

            if (appFilters.isEmpty()) {
                appFilters.add(AppFilter.NonSystem);
            }
        }

        private class RowViewHolder extends RecyclerView.ViewHolder {
            private ImageView icon;
            private TextView title;
            private TextView subtitle;
            private ImageView lock;
            private AppCompatImageView report;
            private AppCompatImageView shortcut;
            private View divider;

            private RowViewHolder(View itemView) {
                super(itemView);
                icon = itemView.findViewById(R.id.icon);
                title = itemView.findViewById(R.id.title);
                subtitle = itemView.findViewById(R.id.subtitle);
                lock = itemView.findViewById(R.id.lock);
                report = itemView.findViewById(R.id.report);
                shortcut = itemView.findViewById(R.id.shortcut);
                divider = itemView.findViewById(R.id.divider);
            }
        }

        private class DescViewHolder extends RecyclerView.ViewHolder {
            private TextView hintTitle;
            private ImageView hintClose;
            private TextView hintDescription;

            private DescViewHolder(View itemView) {
                super(itemView);
                hintTitle = itemView.findViewById(R.id.title);
                hintClose = itemView.findViewById(R.id.hintClose);
                hintDescription = itemView.findViewById(R.id.description);

                // The extra description layout is inflated without a parent and added to the
                // card's views container. Its shortcut paragraph is shown only on API 26 and
                // later, matching where shortcuts are offered.
                View view = mInflater.inflate(R.layout.fragment_description_whitelist, null);
                view.findViewById(R.id.desc_shortcut).setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? View.VISIBLE : View.GONE);
                LinearLayout views = itemView.findViewById(R.id.views);
                views.setVisibility(View.VISIBLE);
                views.addView(view);
            }
        }

        private class HeaderViewHolder extends RecyclerView.ViewHolder {
            private TextView title;

            private HeaderViewHolder(View itemView) {
                super(itemView);
                title = itemView.findViewById(R.id.title);
            }
        }

        @Override
        public int getItemCount() {
            return filteredItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The type is read from the filtered list, so positions always refer to what is on
            // screen.
            return filteredItems.get(position).getType().toInt();
        }

        @Override
        public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
            // The RecyclerView is kept so publishResults can make it visible after the first pass.
            this.recyclerView = recyclerView;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each view type maps to its own layout; the help card reuses the generic description
            // layout, and DescViewHolder adds to it.
            switch (viewType) {
                case Item.ID_SECTION:
                    return new HeaderViewHolder(mInflater.inflate(R.layout.adapter_whitelist_header, parent, false));
                case Item.ID_ROW:
                    return new RowViewHolder(mInflater.inflate(R.layout.adapter_whitelist_row, parent, false));
                case Item.ID_DESC:
                    return new DescViewHolder(mInflater.inflate(R.layout.fragment_description, parent, false));
                default:
                    throw new IllegalArgumentException("Invalid ViewType");
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            Item item = filteredItems.get(position);

            switch (getItemViewType(position)) {
                case Item.ID_DESC:
                    DescViewHolder desc = (DescViewHolder) holder;
                    desc.hintTitle.setText(item.getTitle());
                    desc.hintDescription.setText(item.getDesc());
                    // Closing the help card stores "help_whitelist" as false, so performFiltering
                    // stops adding it, and collapses the card with an animation.
                    desc.hintClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ActivityWhitelist.this.tinyDB.putBoolean("help_whitelist", false);
                            Utility.AnimUtility.collapse(desc.itemView);
                        }
                    });
                    break;
                case Item.ID_ROW:
                    designRow(item, (RowViewHolder) holder);
                    break;
                case Item.ID_SECTION:
                    HeaderViewHolder header = (HeaderViewHolder) holder;
                    header.title.setText(item.getTitle());
                    break;
            }
        }

        /**
         * Binds one app row: highlighted label and package name, lock state, card shape, margins,
         * and the report, lock and shortcut buttons.
         */
        private void designRow(Item item, @NonNull RowViewHolder holder) {
            App app = item.getApp();

            final String label = app.getLabel();
            SpannableString spannableLabel = new SpannableString(label);
            // The first occurrence of the lowercased search text in the lowercased label is
            // colored with the accent. Example: label "Camera" with search "cam" colors characters
            // 0 to 3. The package name is highlighted the same way.
            if (!searchString.isEmpty() && label.toLowerCase().contains(searchString)) {
                final int indexLabel = label.toLowerCase().indexOf(searchString);
                final ForegroundColorSpan fcsLabel = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent));
                spannableLabel.setSpan(fcsLabel, indexLabel, indexLabel + searchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            final String packageName = app.getPackageName();
            SpannableString spannablePackageName = new SpannableString(packageName);
            if (!searchString.isEmpty() && packageName.toLowerCase().contains(searchString)) {
                final int indexPackageName = packageName.toLowerCase().indexOf(searchString);
                final ForegroundColorSpan fcsPackageName = new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorAccent));
                spannablePackageName.setSpan(fcsPackageName, indexPackageName, indexPackageName + searchString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            holder.icon.setImageDrawable(app.getIcon());
            holder.title.setText(spannableLabel);
            holder.subtitle.setText(spannablePackageName);
            // A whitelisted app shows the red unlock icon, any other app the green lock. whiteList
            // flips these in place without rebinding.
            holder.lock.setImageResource(app.isWhitelisted() ? R.mipmap.ic_whitelist_unlock : R.mipmap.ic_whitelist_lock);
            holder.lock.setColorFilter(ContextCompat.getColor(context, app.isWhitelisted() ? R.color.accentRed : R.color.accentGreen), PorterDuff.Mode.SRC_IN);

            // With no search, the shape comes from the section flags set by the filter. An only
            // row is a full card; other rows are a top, bottom or middle piece.
            if (searchString.isEmpty()) {
                if (item.isOnly()) {
                    holder.itemView.setBackgroundResource(R.drawable.item_top_bottom);
                } else {
                    holder.itemView.setBackgroundResource(item.isFirst() ? R.drawable.item_top : (item.isLast() ? R.drawable.item_bottom : R.drawable.item_middle));
                    holder.divider.setVisibility(item.isLast() ? View.INVISIBLE : View.VISIBLE);
                }
            } else if (getItemCount() == 2) {
                holder.itemView.setBackgroundResource(R.drawable.item_top_bottom);
                holder.divider.setVisibility(holder.getAdapterPosition() == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);
            } else {
                // With a longer search result, position 1 gets the top piece, the final position
                // the bottom piece, and the rest the middle piece.
                holder.itemView.setBackgroundResource(holder.getAdapterPosition() == 1 ? R.drawable.item_top : (holder.getAdapterPosition() == getItemCount() - 1 ? R.drawable.item_bottom : R.drawable.item_middle));
                holder.divider.setVisibility(holder.getAdapterPosition() == getItemCount() - 1 ? View.INVISIBLE : View.VISIBLE);
            }
            holder.itemView.setElevation(elevation);
            // This final assignment decides the divider: it is hidden on a section's last row, and
            // during a search on the final list entry.
            holder.divider.setVisibility((item.isLast() || (!searchString.isEmpty() && holder.getAdapterPosition() == getItemCount() - 1)) ? View.INVISIBLE : View.VISIBLE);
            setBottomMargin(holder.itemView, holder.getAdapterPosition() < getItemCount() - 1 ? 0 : bottom);
            // The two pseudo packages have no report, so that button is hidden for them.
            holder.report.setVisibility((app.getPackageName().equals("com.device.faceunlock") || app.getPackageName().equals("com.android.calls")) ? View.GONE : View.VISIBLE);
            // Without hasPro the report button is dimmed to 0.3; tapping it still goes through
            // showReportFor, which then opens ActivityInApp.
            holder.report.setAlpha(hasPro ? Utility.getFloatAttribute(context, R.attr.alphaSecondary) : 0.3f);
            holder.report.setOnClickListener(v -> showReportFor(app.getPackageName()));
            holder.lock.setOnClickListener(v -> whiteList(app, holder));
            // For the two pseudo packages the shortcut button shows an info icon, and
            // createShortcut shows an explanation instead of pinning. The button is hidden below
            // API 26 for every other package.
            holder.shortcut.setImageResource((app.getPackageName().equals("com.device.faceunlock") || app.getPackageName().equals("com.android.calls")) ? R.drawable.vector_info : R.drawable.vector_shortcut);
            holder.shortcut.setVisibility((Build.VERSION.SDK_INT < Build.VERSION_CODES.O && !app.getPackageName().equals("com.device.faceunlock") && !app.getPackageName().equals("com.android.calls")) ? View.GONE : View.VISIBLE);
            holder.shortcut.setAlpha(Utility.getFloatAttribute(context, R.attr.alphaSecondary));
            // The shortcut icon is taken from the drawable the row shows at tap time, converted to
            // a bitmap.
            holder.shortcut.setOnClickListener(v -> createShortcut(label, packageName, Utility.getBitmapFromDrawable(holder.icon.getDrawable())));
        }

        private void setBottomMargin(View view, int bottomMargin) {
            // Fresh LinearLayout params are set on every bind. A recycled view that was last in
            // the list therefore loses its bottom margin when reused higher up.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(side, 0, side, bottomMargin);
            view.setLayoutParams(layoutParams);
        }

        private void createShortcut(String label, String packageName, Bitmap bitmap) {
            // The calls pseudo row has no app to launch, so it only shows an explanation dialog.
            if (packageName.equals("com.android.calls")) {
                new CustomDialog(context)
                        .setTitle(getString(R.string.calls))
                        .setMessage(getString(R.string.calls_desc))
                        .setNegativeButton(android.R.string.ok, null)
                        .show();
                return;
            }

            try {
                // Below API 26 nothing happens. On API 26 and later, hasPro is required first,
                // then usage-stats access; lacking it, the user is offered the usage access
                // settings screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (hasPro) {
                        if (Utility.AppPermission.hasUsageStats(getContext())) {
                            Intent intent = new Intent(Intent.ACTION_MAIN, Uri.EMPTY, context, ShortcutHelper.class);
                            intent.setAction(Intent.ACTION_CREATE_SHORTCUT);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.putExtra("package_name", packageName);

                            // The package name is the shortcut id, so each app can have only one
                            // pinned shortcut from here.
                            ShortcutInfo shortcut = new ShortcutInfo.Builder(context, packageName)
                                    .setShortLabel(label)
                                    .setLongLabel(label)
                                    .setIcon(Icon.createWithBitmap(bitmap))
                                    .setIntent(intent)
                                    .build();

                            ShortcutManager manager = getSystemService(ShortcutManager.class);
                            // If a pinned shortcut with the same id already exists, a toast says
                            // so and no pin request is made.
                            for (ShortcutInfo shortcutInfo : manager.getPinnedShortcuts()) {
                                if (shortcutInfo.getId().equals(shortcut.getId())) {
                                    com.renneza.module.myps.utils.Utility.ToastUtility.show(context, String.format(getString(R.string.widget_exists), label));
                                    return;
                                }
                            }

                            // An explicit broadcast to this app's own package. Its IntentSender is
                            // handed to requestPinShortcut so the launcher can notify
                            // callbackReceiver after pinning.
                            PendingIntent shortcutCallbackIntent = PendingIntent.getBroadcast(context, 0,
                                    new Intent(Utility.IntentFilter.homeWidgetCallback(context)).setPackage(getPackageName()),
                                    PendingIntent.FLAG_IMMUTABLE);

                            // The callback is attached only while "hint_shortcut" is true. After
                            // the receiver clears that flag, later pins run without the jump to
                            // the home screen.
                            manager.requestPinShortcut(shortcut, tinyDB.getBoolean("hint_shortcut", true) ? shortcutCallbackIntent.getIntentSender() : null);
                        } else {
                            new CustomDialog(context)
                                    .setTitle(context.getString(R.string.missing_permission))
                                    .setMessage(context.getString(R.string.permission_trusted_apps))
                                    .setPositiveButton(context.getString(R.string.permit), (dialog, which) -> {
                                        try {
                                            context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                                        } catch (Exception e) {
                                            com.renneza.module.myps.utils.Utility.ToastUtility.show(context, getString(R.string.error_occurred));
                                        }
                                    })
                                    .setNegativeButton(context.getString(android.R.string.cancel), null)
                                    .show();
                        }
                    } else {
                        startActivity(true, new Intent(context, ActivityInApp.class));
                    }
                }
            } catch (Throwable e) {
                com.renneza.module.myps.utils.Utility.ToastUtility.show(context, getString(R.string.error_occurred));
            }
        }

        /**
         * Changes whitelisted and the App's flag together, then updates the lock icon in place.
         * The row keeps its section until the next filter pass, and the new list is saved only in
         * onPause.
         */
        private void whiteList(App app, RowViewHolder holder) {
            if (app.isWhitelisted()) {
                // The calls pseudo row can never be removed; a toast explains this instead.
                if (app.getPackageName().equals("com.android.calls")) {
                    com.renneza.module.myps.utils.Utility.ToastUtility.show(context, String.format(getString(R.string.app_not_remove), app.getLabel()));
                } else {
                    // If the package is not in the list, remove returns false; the row is left
                    // unchanged and a generic error toast is shown.
                    if (whitelisted.remove(app.getPackageName())) {
                        changes = true;
                        app.setWhitelisted(false);
                        holder.lock.setImageResource(R.mipmap.ic_whitelist_lock);
                        holder.lock.setColorFilter(ContextCompat.getColor(context, R.color.accentGreen), PorterDuff.Mode.SRC_IN);
                        holder.lock.startAnimation(Utility.AnimUtility.lockRotation());
                        com.renneza.module.myps.utils.Utility.ToastUtility.show(context, String.format(Locale.getDefault(), getString(R.string.whitelist_toast_removed), app.getLabel()));
                        Logfile.write(context, String.format(Locale.getDefault(), getString(R.string.whitelist_toast_removed), app.getLabel()));
                    } else {
                        com.renneza.module.myps.utils.Utility.ToastUtility.show(context, getString(R.string.error_occurred));
                    }
                }
            } else {
                // Adding needs hasPro and usage-stats access. Without usage-stats access the user
                // gets a dialog that opens the usage access settings; without hasPro,
                // ActivityInApp is opened.
                if (hasPro) {
                    if (Utility.AppPermission.hasUsageStats(getContext())) {
                        if (whitelisted.add(app.getPackageName())) {
                            changes = true;
                            app.setWhitelisted(true);
                            holder.lock.setImageResource(R.mipmap.ic_whitelist_unlock);
                            holder.lock.setColorFilter(ContextCompat.getColor(context, R.color.accentRed), PorterDuff.Mode.SRC_IN);
                            holder.lock.startAnimation(Utility.AnimUtility.lockRotation());
                            com.renneza.module.myps.utils.Utility.ToastUtility.show(context, String.format(Locale.getDefault(), getString(R.string.whitelist_toast_added), app.getLabel()));
                            Logfile.write(context, String.format(Locale.getDefault(), getString(R.string.whitelist_toast_added), app.getLabel()));
                        } else {
                            com.renneza.module.myps.utils.Utility.ToastUtility.show(context, getString(R.string.error_occurred));
                        }
                    } else {
                        new CustomDialog(context)
                                .setTitle(context.getString(R.string.missing_permission))
                                .setMessage(context.getString(R.string.permission_trusted_apps))
                                .setPositiveButton(context.getString(R.string.permit), (dialog, which) -> {
                                    try {
                                        context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
                                    } catch (Exception e) {
                                        com.renneza.module.myps.utils.Utility.ToastUtility.show(context, getString(R.string.error_occurred));
                                    }
                                })
                                .setNegativeButton(context.getString(android.R.string.cancel), null)
                                .show();
                    }
                } else {
                    startActivity(true, new Intent(context, ActivityInApp.class));
                }
            }
        }

        /**
         * Builds a fresh Filter on every call. performFiltering runs on the Filter's worker thread
         * and returns the new rows; publishResults sets them and searchString on the main thread,
         * together with the notify. performFiltering also resets the first, last and only flags
         * on the shared Item objects, so the row flags always reflect the most recent pass.
         */
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // The query is trimmed and lowercased here, and again in publishResults, so
                    // matching and highlighting use the same text.
                    String search = constraint.toString().trim().toLowerCase();

                    ArrayList<Item> items;
                    // With no filter selected, the result is empty: even whitelisted and
                    // recommended rows vanish, and no help card is added.
                    if (appFilters.isEmpty()) items = new ArrayList<>();
                    else {
                        items = new ArrayList<>();
                        ArrayList<Item> appList = new ArrayList<>();
                        ArrayList<Item> whitelistedList = new ArrayList<>();
                        ArrayList<Item> recommendedList = new ArrayList<>();

                        for (Item item : allItems) {
                            item.first = false;
                            item.last = false;
                            item.only = false;

                            App app = item.getApp();

                            // A non-empty query keeps a row only if its lowercased label or
                            // package name contains the query.
                            if (!search.isEmpty()) {
                                if (!(app.getLabel().toLowerCase().contains(search) || app.getPackageName().toLowerCase().contains(search))) {
                                    continue;
                                }
                            }

                            // Sections are chosen in order of precedence: whitelisted, then
                            // recommended, then installed. The system filters apply only to the
                            // installed section; a whitelisted system app still shows with only
                            // non-system selected.
                            if (app.isWhitelisted()) {
                                whitelistedList.add(item);
                            } else if (app.isRecommended()) {
                                recommendedList.add(item);
                            } else if ((app.isSystem() && appFilters.contains(AppFilter.System)) ||
                                    (!app.isSystem() && appFilters.contains(AppFilter.NonSystem))) {
                                appList.add(item);
                            }
                        }

                        // Each non-empty section gets its header inserted at index 0 and is
                        // appended. Its first row is marked first, and also only when it holds one
                        // row. The element now at the end of items is that section's last row and
                        // is marked last.
                        if (!whitelistedList.isEmpty()) {
                            whitelistedList.get(0).first = true;
                            whitelistedList.get(0).only = whitelistedList.size() == 1;
                            whitelistedList.add(0, Item.createHeader(getString(R.string.whitelist_header_whitelistedApps)));
                            items.addAll(whitelistedList);
                            items.get(items.size() - 1).last = true;
                        }

                        if (!recommendedList.isEmpty()) {
                            recommendedList.get(0).first = true;
                            recommendedList.get(0).only = recommendedList.size() == 1;
                            recommendedList.add(0, Item.createHeader(getString(R.string.recommended_apps)));
                            items.addAll(recommendedList);
                            items.get(items.size() - 1).last = true;
                        }

                        if (!appList.isEmpty()) {
                            appList.get(0).first = true;
                            appList.get(0).only = appList.size() == 1;
                            appList.add(0, Item.createHeader(getString(R.string.whitelist_header_installedApps)));
                            items.addAll(appList);
                            items.get(items.size() - 1).last = true;
                        }

                        // The help card is shown only with no search text and while
                        // "help_whitelist" is still true; it always goes to position 0.
                        if (search.isEmpty() && tinyDB.getBoolean("help_whitelist", true)) {
                            String text = getString(R.string.help_desc_whitelist);
                            // On API 26 and later the placeholder becomes " %s" and is filled with
                            // the extension text; on older versions it is removed. A help string
                            // without "%s" is used as is.
                            if (text.contains("%s")) {
                                text = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
                                        String.format(getString(R.string.help_desc_whitelist).replace("%s", " %s"), getString(R.string.help_whitelist_extend)) :
                                        text.replace("%s", "");
                            }
                            // Line breaks in the screen title are replaced by spaces, so the card
                            // title stays on one line.
                            items.add(0, Item.createDesc(getString(R.string.sidebar_menu_title_whitelist).replace("\n", " "), text));
                        }
                    }

                    FilterResults results = new FilterResults();
                    results.values = items;
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Setting searchString here, on the main thread and together with the new
                    // list, keeps designRow's highlighting and the positional card shapes in step
                    // with what is shown.
                    searchString = constraint.toString().trim().toLowerCase();
                    filteredItems = (ArrayList<Item>) results.values;
                    notifyDataSetChanged();
                    // The list first becomes visible here, after the first pass that
                    // thenDoUiRelatedWork starts.
                    recyclerView.setVisibility(View.VISIBLE);
                }
            };
        }

        public String getSearchString() {
            return searchString;
        }

        /**
         * Only a change that actually happened starts a refilter. Removing the last selected
         * filter is allowed and leaves the list empty.
         */
        public void removeFilter(AppFilter appFilter) {
            if (appFilters.remove(appFilter)) {
                getFilter().filter(getSearchString());
            }
        }

        /**
         * A filter that is already selected is ignored; otherwise it is added and the list is
         * refiltered with the current search text.
         */
        public void runFilter(AppFilter appFilter) {
            if (!appFilters.contains(appFilter)) {
                appFilters.add(appFilter);

                getFilter().filter(getSearchString());
            }
        }
    }

    /**
     * With hasPro, the app's package goes to ActivityAppDisplay under the "package" extra; without
     * it, ActivityInApp opens instead.
     */
    private void showReportFor(String packageName) {
        if (hasPro) {
            Intent shieldIntent = new Intent(this, ActivityAppDisplay.class);
            shieldIntent.putExtra("package", packageName);
            startActivity(shieldIntent);
        } else {
            startActivity(true, new Intent(this, ActivityInApp.class));
        }
    }
}
