/*
 * Shows the packages the user has chosen to ignore, in two lists: those ignored for today and
 * those ignored always. Both lists are reloaded from BlockHistory each time the screen resumes.
 * Each list gets its own AppListAdapter. Because both lists sit inside one scroll view, their
 * heights are set by hand from the row count, and the titles are then refreshed with the counts.
 * Tapping a row's cross removes that package from BlockHistory and from the adapter, then resizes
 * the lists and updates the titles.
 */
package com.renneza.mglibrary;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;

public class Ignored extends BaseActivity {
	/**
	 * Decides which BlockHistory list a removal goes to, both from the cross button and when a
	 * package can no longer be found.
	 */
	private enum IgnoreType {
		Today,
		Always
	}

	private ScrollView scrollView;
	private ListView todayList, alwaysList;
	private TextView todayTitle, alwaysTitle;
	/**
	 * The adapter uses this to look up each package's icon and label.
	 */
	private PackageManager packageManager;

	private void bindViews() {
		todayTitle = (TextView) findViewById(R.id.title_ignore_today);
		alwaysTitle = (TextView) findViewById(R.id.title_ignore_always);
		todayList = (ListView) findViewById(R.id.ignore_today);
		alwaysList = (ListView) findViewById(R.id.ignore_always);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		packageManager = getPackageManager();
	}

	private void loadLists() {
		// The adapters are rebuilt on every resume, so the lists always show what BlockHistory
		// holds at that moment.
		todayList.setAdapter(new AppListAdapter(this, BlockHistory.getIgnoredToday(this), IgnoreType.Today));
		alwaysList.setAdapter(new AppListAdapter(this, BlockHistory.getIgnoredAlways(this), IgnoreType.Always));

		scrollView.fullScroll(View.FOCUS_UP);

		// This must come after setAdapter, because adjustListHeight and the titles read the
		// adapters just set.
		updateCounts();
	}

	private void updateCounts() {
		adjustListHeight(todayList);
		adjustListHeight(alwaysList);
		// The title is the row count, a space and the string, for example "3 " followed by the
		// today text.
		todayTitle.setText(todayList.getAdapter().getCount() + " " + getResources().getString(R.string.ignored_today));
		alwaysTitle.setText(alwaysList.getAdapter().getCount() + " " + getResources().getString(R.string.ignored_always));
	}

	// Sizes the list to fit all of its rows, since it sits inside a scroll view
	public void adjustListHeight(final ListView listView) {
		// The cast holds because only AppListAdapter instances are ever set on these lists. The
		// adapter is null until loadLists has run, and then nothing is resized.
		final AppListAdapter listAdapter = (AppListAdapter) listView.getAdapter();

		if (listAdapter == null) {
			return;
		}

		// The height starts from the padding and adds 60dp per row, converted to pixels.
		int listViewHeight = listView.getPaddingTop() + listView.getPaddingBottom();
		for (int i = 0; i < listAdapter.getCount(); i++) {
			listViewHeight += dpToPx(this, 60);
		}

		final ViewGroup.LayoutParams params = listView.getLayoutParams();
		// This adds a 5dp gap between rows. With 3 rows and no padding, the height is 3×60dp +
		// 2×5dp = 190dp, in pixels.
		params.height = listViewHeight + dpToPx(this, 5) * (listAdapter.getCount() - 1);
		listView.setLayoutParams(params);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_ignored);

		bindViews();

		findViewById(R.id.b_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadLists();
	}

	private class AppListAdapter extends BaseAdapter implements ListAdapter {
		private Context context;
		private ArrayList<String> packages = new ArrayList<>();
		private IgnoreType type;

		AppListAdapter(Context context, ArrayList<String> packages, IgnoreType type) {
			this.context = context;
			// The adapter keeps this list reference and removes entries from it directly when a
			// cross is tapped.
			this.packages = packages;
			this.type = type;
		}

		@Override
		public int getCount() {
			return packages.size();
		}

		@Override
		public Object getItem(int position) {
			return packages.get(position);
		}

		@Override
		public long getItemId(int position) {
			// All rows report id 0, so the list has no stable ids to rely on.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row view is reused, and a new one is inflated only when none is given.
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.adapter_ignored, null);
			}

			ImageView symbol = (ImageView) view.findViewById(R.id.symbol);
			TextView titel = (TextView) view.findViewById(R.id.tf_titel);
			ImageView btnCross = (ImageView) view.findViewById(R.id.cross);

			try {
				// The package name at this position is resolved to its installed app, which
				// supplies the icon and label.
				ApplicationInfo appinfo = packageManager.getApplicationInfo(packages.get(position), 0);

				symbol.setImageDrawable(packageManager.getApplicationIcon(appinfo));

				titel.setText(appinfo.loadLabel(packageManager).toString());

				btnCross.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// When tapped, the row's package is removed from the matching BlockHistory
						// list and then from this adapter's list. notifyDataSetChanged redraws the
						// rows, and updateCounts resizes both lists and rewrites both titles.
						if (packages.contains(packages.get(position))) {
							if (type == IgnoreType.Today) {
								BlockHistory.removeIgnoredToday(context, packages.get(position));
							} else {
								BlockHistory.removeIgnoredAlways(context, packages.get(position));
							}

							packages.remove(packages.indexOf(packages.get(position)));

							notifyDataSetChanged();

							updateCounts();
						}
					}
				});
			} catch (PackageManager.NameNotFoundException ex) {
				ex.printStackTrace();

				if (type == IgnoreType.Today) {
					BlockHistory.removeIgnoredToday(context, packages.get(position));
				} else {
					BlockHistory.removeIgnoredAlways(context, packages.get(position));
				}
			}

			return view;
		}
	}
}
