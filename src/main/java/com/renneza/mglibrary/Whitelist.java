/*
 * Screen for choosing which installed apps are whitelisted, with the whitelist kept as a list of
 * package names in preferences under "whitelisted_apps". initViews loads that list into
 * whitelistedPackages, and onCreate then starts a ScanTask. The task builds rows off the UI
 * thread, whitelisted apps first, and attaches a new AppListAdapter when it finishes;
 * pull-to-refresh reruns the scan without the progress dialog. Tapping a row's lock toggles the
 * package in whitelistedPackages and saves the list at once, and onPause saves it again.
 * isWhitelisted checks a package against the saved list without needing this activity.
 */
package com.renneza.mglibrary;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.renneza.microguard.activity.ActivityInApp;
import com.renneza.microguard.utility.Utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class Whitelist extends BaseActivity {
	/**
	 * Built on the ScanTask worker thread and attached to appList only in showResults.
	 */
	private AppListAdapter adapter;
	private TextView whitelistedCountText;
	/**
	 * The live whitelist shared by the lock buttons and each new ScanTask. It is loaded once in
	 * initViews and written back on every toggle and in onPause.
	 */
	private ArrayList<String> whitelistedPackages;
	private ListView appList;
	private SwipeRefreshLayout refreshLayout;
	private RelativeLayout statusBanner;
	private boolean loaded = false;
	private ArrayList<AppInfo> cachedApps = null;
	/**
	 * Rows shown by the list, whitelisted apps first; it is replaced, not cleared, at the start of
	 * each scan.
	 */
	private ArrayList<AppInfo> displayedApps = new ArrayList<>();

	private void initViews() {
		statusBanner = findViewById(R.id.status);
		whitelistedCountText = findViewById(R.id.currently_whitelisted);
		appList = findViewById(R.id.listView);
		refreshLayout = findViewById(R.id.pullToRefresh);
		TextView getPro = findViewById(R.id.get_pro);
		ImageView closeInfo = findViewById(R.id.close_info);

		whitelistedPackages = preferences.get("whitelisted_apps");

		refreshLayout.setColorSchemeResources(R.color.colorAccent);
		// The list and count stay hidden until the first scan finishes and showResults reveals
		// them.
		whitelistedCountText.setVisibility(View.GONE);
		appList.setVisibility(View.GONE);

		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				loadApps(false);
			}
		});

		// Pro users get no link; others open ActivityInApp.
		if (isPro(this)) getPro.setVisibility(View.GONE);
		else {
			getPro.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(Whitelist.this, ActivityInApp.class));
				}
			});
		}

		closeInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), DeepDetective.class));
			}
		});
	}

	/**
	 * context must be an Activity because of the cast. The no-op action only shows a coloured
	 * label: red for added, green for removed.
	 */
	public static void showSnackbar(final Context context, String message, boolean added) {
		Snackbar snack = Snackbar.make(((Activity) context).findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG);
		snack.setDuration(Snackbar.LENGTH_LONG);
		snack.setActionTextColor(ContextCompat.getColor(context, added ? R.color.red : R.color.green));
		snack.setAction(context.getResources().getString(added ? R.string.added : R.string.removed), new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});
		// Before Lollipop, the snackbar text is forced to white through its TextView from the
		// design library layout.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			TextView tv = snack.getView().findViewById(android.support.design.R.id.snackbar_text);
			tv.setTextColor(Color.WHITE);
		}
		snack.show();
	}

	/**
	 * init true shows the blocking progress dialog; refreshes pass false and rely on the
	 * pull-to-refresh spinner.
	 */
	private void loadApps(boolean init) {
		new ScanTask(init).execute();
	}

	/**
	 * Reads through a new PreferenceStore, so it sees only what has been saved; this screen saves
	 * on every toggle and in onPause.
	 */
	public static boolean isWhitelisted(Context context, String appPackage) {
		PreferenceStore pref = new PreferenceStore(context);
		return pref.get("whitelisted_apps").contains(appPackage);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_whitelist);

		initViews();
		loadApps(true);

		findViewById(R.id.b_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Writes the in-memory list even if nothing was toggled.
		preferences.put("whitelisted_apps", whitelistedPackages);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The banner is only ever hidden here. On Lollipop and later it needs both the
		// enable_deepdetective flag, true when unset, and usage access; earlier versions need only
		// the flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (preferences.get("enable_deepdetective", true) && DeepDetective.hasUsageAccess(getApplicationContext()))
				statusBanner.setVisibility(View.GONE);
		} else if (preferences.get("enable_deepdetective", true)) {
			statusBanner.setVisibility(View.GONE);
		}
	}

	/**
	 * Scans packages in doInBackground and hands the result to the UI thread in onPostExecute.
	 * Each run has its own dialog and whitelist snapshot.
	 */
	private class ScanTask extends AsyncTask<Void, Void, Void> {
		private ArrayList<AppInfo> installedList = new ArrayList<>();
		private ProgressDialog progressDialog = new ProgressDialog(Whitelist.this);
		/**
		 * Number of whitelisted rows at the top of displayedApps, used for the count text and the
		 * adapter's section split.
		 */
		private int whitelistedCount = 0;
		private boolean showProgress;
		// Taken on the UI thread: a lock tapped during the scan changes whitelistedPackages only.
		private ArrayList<String> whitelisted = new ArrayList<>(whitelistedPackages);

		public ScanTask(boolean showProgress) {
			this.showProgress = showProgress;
		}

		/**
		 * Whitelisted packages that are no longer installed throw NameNotFoundException and are
		 * dropped, so they are neither shown nor counted. This app's own package is left out of
		 * the non-whitelisted part.
		 */
		protected Void loadInstalledApps(Void... params) {
			final PackageManager pm = getPackageManager();
			final List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);

			for (String prevWhitelistedApp : whitelisted) {
				try {
					final ApplicationInfo app = pm.getApplicationInfo(prevWhitelistedApp, PackageManager.GET_META_DATA);
					displayedApps.add(new AppInfo(app.loadLabel(pm).toString(), app.packageName, 0, app.loadIcon(pm), "", false));
				} catch (PackageManager.NameNotFoundException e) {
					// Do Nothing
				}
			}

			for (final ApplicationInfo applicationInfo : packages) {
				if (!whitelisted.contains(applicationInfo.packageName)) {
					if (!applicationInfo.packageName.equals(getPackageName())) {
						installedList.add(new AppInfo(applicationInfo.loadLabel(pm).toString(), applicationInfo.packageName, 0, applicationInfo.loadIcon(pm), "", false));
					}
				}
			}

			// Each part is sorted by label ignoring case, then the two are joined so the
			// whitelisted block stays on top.
			Collections.sort(displayedApps, new Comparator<AppInfo>() {
				@Override
				public int compare(AppInfo a1, AppInfo a2) {
					return a1.getName().compareToIgnoreCase(a2.getName());
				}
			});

			Collections.sort(installedList, new Comparator<AppInfo>() {
				@Override
				public int compare(AppInfo a1, AppInfo a2) {
					return a1.getName().compareToIgnoreCase(a2.getName());
				}
			});

			displayedApps.addAll(installedList);
			// For example, 3 saved packages with one uninstalled give 2 rows; with 40 other apps,
			// displayedApps holds 42 and the count is 42 - 40 = 2.
			whitelistedCount = displayedApps.size() - installedList.size();
			adapter = new AppListAdapter(Whitelist.this, displayedApps, whitelistedCount);
			return null;
		}

		protected void showResults(Void result) {
			super.onPostExecute(result);
			appList.setAdapter(adapter);
			// Uses R.string.app only for a count of exactly 1 and R.string.apps otherwise,
			// including 0.
			whitelistedCountText.setText((whitelistedCount + " " + getResources().getString((whitelistedCount == 1 ? R.string.app : R.string.apps)) + " " + getResources().getString(R.string.currently_whitelisted)));
			whitelistedCountText.setVisibility(View.VISIBLE);
			appList.setVisibility(View.VISIBLE);
			refreshLayout.setRefreshing(false);
			// Clears both progress indicators, whichever one this run used.
			if (progressDialog.isShowing()) progressDialog.dismiss();
		}

		@Override
		protected Void doInBackground(Void... params) {
			return loadInstalledApps(params);
		}

		@Override
		protected void onPostExecute(Void result) {
			showResults(result);
		}

		@Override
		protected void onPreExecute() {
			// A new list for the background fill, so a refresh does not append duplicates and the
			// shown adapter keeps its list until showResults sets the new one.
			displayedApps = new ArrayList<>();
			progressDialog.setMessage(getResources().getString(R.string.searching));
			// Cancelling the dialog, for example with back, closes the whole screen.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			// Touches outside do not cancel, so only back can abandon the first scan.
			progressDialog.setCanceledOnTouchOutside(false);
			if (showProgress) progressDialog.show();
		}
	}

	/**
	 * Rows for displayedApps, with fast-scroll sections built only from the non-whitelisted part;
	 * the whitelisted block above them maps to section 0.
	 */
	private class AppListAdapter extends BaseAdapter implements SectionIndexer {
		/**
		 * Maps a letter to its section index, numbered in order of first appearance.
		 */
		private HashMap<String, Integer> sectionIndexByLetter = new HashMap<>();
		private ArrayList<String> sectionLetters = new ArrayList<>();
		private ArrayList<Integer> sectionForPosition = new ArrayList<>();
		/**
		 * First list position of each section, indexed like sectionLetters.
		 */
		private ArrayList<Integer> sectionStartPositions = new ArrayList<>();
		private ArrayList<AppInfo> apps;
		private Context context;
		private int whitelistedRows;

		/**
		 * whitelistedRows is the count of whitelisted entries at the top. sectionForPosition gets
		 * one entry per app from whitelistedRows on, so entry k belongs to app whitelistedRows + k.
		 */
		public AppListAdapter(Context context, ArrayList<AppInfo> apps, int whitelistedRows) {
			this.context = context;
			this.apps = apps;
			this.whitelistedRows = whitelistedRows;

			// Fast-scroll sections come from the first letter of each app from the given position on
			for (int i = 0; i < apps.size(); i++) {
				if (i >= whitelistedRows) {
					String name = apps.get(i).getName();
					if (name.length() > 0) {
						String letter = name.substring(0, 1).toUpperCase();
						if (!sectionIndexByLetter.containsKey(letter)) {
							// A new letter takes the next index. For Alpha, Axe, beta after 2
							// whitelisted rows, A gets 0 and B gets 1, sectionForPosition becomes
							// [0, 0, 1], and the start positions below become [2, 4].
							sectionIndexByLetter.put(letter, sectionIndexByLetter.size());
							sectionLetters.add(letter);
						}
						if (sectionIndexByLetter.containsKey(letter)) sectionForPosition.add(sectionIndexByLetter.get(letter));
						else sectionForPosition.add(0);
					} else {
						// An empty name joins section 0, so the entries stay aligned with the
						// apps.
						sectionForPosition.add(0);
					}
				}
			}

			// Records the list position of the first app that belongs to section i, or 0 when none
			// does.
			for (int i = 0; i < sectionIndexByLetter.size(); i++) {
				sectionStartPositions.add(0);
				for (int j = 0; j < apps.size(); j++) {
					if (sectionForPosition.get(j) == i) {
						// j indexes sectionForPosition, so whitelistedRows is added back to get
						// the list position.
						sectionStartPositions.set(i, whitelistedRows + j);
						break;
					}
				}
			}
		}

		public AppInfo getApp(int i) {
			return this.apps.get(i);
		}

		@Override
		public int getCount() {
			return this.apps.size();
		}

		@Override
		public Object getItem(int position) {
			return getApp(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public int getPositionForSection(int section) {
			try {
				return sectionStartPositions.get(section);
			} catch (IndexOutOfBoundsException e) {
				// A section past the end maps to the last section's start.
				return sectionStartPositions.get(sectionStartPositions.size() - 1);
			}
		}

		@Override
		public int getSectionForPosition(int position) {
			try {
				// The whitelisted rows above the sections count as the first section.
				return sectionForPosition.get(Math.max(position - whitelistedRows, 0));
			} catch (IndexOutOfBoundsException e) {
				// A position past the end maps to the last app's section.
				return sectionForPosition.get(sectionForPosition.size() - 1);
			}
		}

		@Override
		public Object[] getSections() {
			return sectionLetters.toArray();
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			// Recycled rows are reused, so every field and the click listener below are reset for
			// row i.
			if (view == null) view = LayoutInflater.from(context).inflate(R.layout.adapter_whitelist, null);
			TextView titel = view.findViewById(R.id.tf_titel);
			TextView subtitel = view.findViewById(R.id.tf_subtitel);
			ImageView symbol = view.findViewById(R.id.symbol);
			final ImageView lockIcon = view.findViewById(R.id.b_lock);

			titel.setText(apps.get(i).getName());
			subtitel.setText(apps.get(i).getPackage());
			symbol.setImageDrawable(apps.get(i).getIcon());
			// The unlock icon marks a whitelisted app and the lock icon one that is not. Both are
			// read from the live list, not from the row's place in the list.
			lockIcon.setImageResource(whitelistedPackages.contains(apps.get(i).getPackage()) ? R.mipmap.ic_whitelist_unlock : R.mipmap.ic_whitelist_lock);

			lockIcon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without isPro or hasWhitelistAccess, the pro dialog opens and nothing
					// changes.
					if (isPro(context) || hasWhitelistAccess(context)) {
						lockIcon.startAnimation(Utility.AnimUtility.lockRotation());
						String action;
						boolean added;
						// Checked against the live list, so an app added during this visit can be
						// removed again, though it stays below the whitelisted block until the
						// next scan.
						if (whitelistedPackages.contains(apps.get(i).getPackage())) {
							lockIcon.setImageResource(R.mipmap.ic_whitelist_lock);
							action = context.getResources().getString(R.string.removed_whitelist);
							added = false;

							if (whitelistedPackages.contains(apps.get(i).getPackage())) {
								whitelistedPackages.remove(whitelistedPackages.indexOf(apps.get(i).getPackage()));
							}

							// delay is set to 300 once the last package is removed, and to 20 on
							// every add below.
							if (whitelistedPackages.size() == 0) {
								preferences.put("delay", 300);
							}
						} else {
							preferences.put("delay", 20);
							lockIcon.setImageResource(R.mipmap.ic_whitelist_unlock);
							action = context.getResources().getString(R.string.added_whitelist);
							added = true;

							if (!whitelistedPackages.contains(apps.get(i).getPackage())) {
								whitelistedPackages.add(apps.get(i).getPackage());
							}
						}

						showSnackbar(context, (apps.get(i).getName() + " " + action), added);
						// Saved on every tap, so isWhitelisted sees the change without waiting for
						// onPause.
						preferences.put("whitelisted_apps", whitelistedPackages);
					} else showProDialog(context, R.drawable.ic_pro_whitelist);
				}
			});

			return view;
		}
	}
}
