/*
 * Lists past detection notifications and offers static helpers that other classes call to post,
 * cancel and log them. postNotification shows a system notification for a package unless
 * notifications are off or the package is ignored, and logs an entry under "Notifications" in
 * preferences, capped at 50. The activity reads that log, copies it newest-first on a background
 * task and lists it. Pro or full-version users get swipe-to-refresh and a menu to open the ignored
 * screen or clear the log; others see an upgrade overlay. ensureServiceRunning starts
 * RunningService, or tells it to update by local broadcast if it already runs.
 */
package com.renneza.mglibrary;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.renneza.microguard.activity.ActivityInApp;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class NotificationCenter extends BaseActivity {
	private boolean loaded = false, refreshing = false;
	private static int defaultId = Integer.MAX_VALUE;
	private ArrayList<Object> notifications;
	private ListView notificationList;
	private TextView overlayText;
	private ImageView clearButton;
	private SwipeRefreshLayout refreshLayout;

	private void bindViews() {
		notificationList = (ListView) findViewById(R.id.listView);
		overlayText = (TextView) findViewById(R.id.notification_overlay);
		TextView getPro = (TextView) findViewById(R.id.get_pro);
		clearButton = (ImageView) findViewById(R.id.b_clear_not);

		// The log is read from Prefs only here. Every load or refresh copies this same in-memory
		// list.
		notifications = Prefs.getList("Notifications", NotificationItem.class);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.pullToRefresh);
		refreshLayout.setColorSchemeResources(R.color.colorAccent);

		// Only pro or full-version users get the list, the menu and a working refresh.
		if (isPro(NotificationCenter.this) || isFullVersion(NotificationCenter.this)) {
			getPro.setVisibility(View.GONE);

			loadNotifications(true);

			setupMenu();

			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					loadNotifications(false);
				}
			});
		} else {
			clearButton.setVisibility(View.GONE);
			clearButton.setClickable(false);

			overlayText.setText(getResources().getString(R.string.only_pro));
			getPro.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(new Intent(NotificationCenter.this, ActivityInApp.class));
				}
			});

			showProOverlay(NotificationCenter.this, R.drawable.ic_pro_nc);

			// For other users a pull only stops the spinner again.
			refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					refreshLayout.setRefreshing(false);
				}
			});
		}
	}

	public static void ensureServiceRunning(Context context) {
		// If the service already runs, it gets this local broadcast instead of a second start.
		if (isServiceRunning(context, RunningService.class)) {
			LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
			Intent intent = new Intent("com.renneza.mglibrary.update.runningservice");
			broadcastManager.sendBroadcast(intent);
		} else {
			context.startService(new Intent(context, RunningService.class));
		}
	}

	public static void postNotification(Context context, String message, String packageName) {
		PreferenceStore prefs = new PreferenceStore(context);

		// The timestamp uses R.string.timestamp_format. The list rows later split it at a space
		// into two lines.
		SimpleDateFormat sdf = new SimpleDateFormat(context.getApplicationContext().getResources().getString(R.string.timestamp_format), Locale.getDefault());
		String timestamp = sdf.format(new Date());

		if (prefs.getBoolean("enable_notification", true)) {
			if (!BlockHistory.isIgnoredAlways(context, packageName) && !BlockHistory.isIgnoredToday(context, packageName)) {
				// The id comes from the package name, so a new notification for the same app
				// replaces its earlier one.
				int id = computeId(packageName);

				NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

				PendingIntent intent = PendingIntent.getActivity(context.getApplicationContext(), 0, new Intent(context, NotificationCenter.class), PendingIntent.FLAG_IMMUTABLE);
				NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(R.mipmap.ic_notification_deep_detective)
						.setContentTitle("Deep Detective™")
						.setContentText(message)
						.setContentIntent(intent)
						.setAutoCancel(true);

				// The ignore-today and ignore-always actions are added only if apps may be ignored
				// or this is the full version.
				if (BaseActivity.canIgnoreApps(context) || isFullVersion(context)) {
					Bundle extras = new Bundle();
					extras.putInt("ID", id);
					extras.putString("Package", packageName);

					Intent ignoreToday = new Intent("com.android.mglibrary.ignore_today");
					Intent ignoreAlways = new Intent("com.android.mglibrary.ignore_always");

					ignoreToday.putExtras(extras);
					ignoreAlways.putExtras(extras);

					// The request code is the package's id, so each package gets its own pair of
					// PendingIntents. FLAG_UPDATE_CURRENT refreshes their extras.
					PendingIntent iToday = PendingIntent.getBroadcast(context, id, ignoreToday, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					PendingIntent iAlways = PendingIntent.getBroadcast(context, id, ignoreAlways, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

					builder.addAction(new NotificationCompat.Action(0, context.getResources().getString(R.string.ignore_today), iToday));
					builder.addAction(new NotificationCompat.Action(0, context.getResources().getString(R.string.ignore_always), iAlways));
				}

				if (prefs.getBoolean("enable_sound", true)) {
					builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
				}

				notificationManager.notify(id, builder.build());

				NotificationItem notificationItem = new NotificationItem("Deep Detective™", message, timestamp);
				ArrayList<Object> notificationItems = prefs.getList("Notifications", NotificationItem.class);
				notificationItems.add(notificationItem);

				// Items are added one at a time, so once the 51st arrives the oldest, at index 0,
				// is dropped and the log stays at 50.
				if (notificationItems.toArray().length > 50) {
					notificationItems.remove(0);
				}

				prefs.putList("Notifications", notificationItems);
			}
		}
	}

	private void loadNotifications(boolean visible) {
		new LoadNotificationsTask(visible).execute();
	}

	public static void cancelNotification(final Context context, int id) {
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancel(id);
		}
	}

	private void confirmClear() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(NotificationCenter.this).setMessage(R.string.clear_logfile).setCancelable(true).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Both the stored log and the in-memory copy are emptied, so the reload shows the
				// empty overlay.
				Prefs.putList("Notifications", new ArrayList<Object>());
				notifications.clear();

				loadNotifications(true);
			}
		}).setNegativeButton(android.R.string.no, null);

		alertDialogBuilder.show();
	}

	private void setupMenu() {
		final PopupMenu menu = new PopupMenu(NotificationCenter.this, clearButton);
		menu.inflate(R.menu.notification_menu);

		menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				// Menu items are matched by position: the first opens the ignored apps, the second
				// asks to clear the log.
				if (item == menu.getMenu().getItem(0)) {
					startActivity(new Intent(NotificationCenter.this, Ignored.class));
				} else if (item == menu.getMenu().getItem(1)) {
					confirmClear();
				}
				return false;
			}
		});

		clearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				menu.show();
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_notification_center);

		bindViews();

		findViewById(R.id.b_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	// Notification id from the sum of the package name's bytes, falling back to the current time
	private static int computeId(String packageName) {
		// The package name's bytes are summed as signed values. For example, "ab" gives 97 + 98 =
		// 195.
		int id = 0;

		byte[] bytes = packageName.getBytes();
		for (byte b : bytes) {
			id += b;
		}

		// A sum of zero, as for an empty name, falls back to the current time cut to an int.
		return id == 0 ? (int) System.currentTimeMillis() : id;
	}

	private class LoadNotificationsTask extends AsyncTask<Void, Void, Void> {
		private final ProgressDialog progressDialog = new ProgressDialog(NotificationCenter.this);
		private boolean visible;
		private final ArrayList<NotificationItem> copies = new ArrayList<>();

		public LoadNotificationsTask(boolean visible) {
			super();
			this.visible = visible;
		}

		@Override
		protected void onPreExecute() {
			progressDialog.setMessage(getResources().getString(R.string.loading_notifications));
			progressDialog.setCanceledOnTouchOutside(false);
			// Cancelling the dialog, for example with the back key, closes the whole activity.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();
				}
			});
			// A swipe refresh passes false, because the refresh spinner already shows progress.
			if (visible) progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {
			// This reads the shared notifications list off the main thread and builds a separate
			// copy for the adapter.
			for (Object o : notifications) {
				NotificationItem storedItem = (NotificationItem) o;

				copies.add(new NotificationItem(storedItem.getTitle(), storedItem.getMessage(), storedItem.getTimestamp()));
			}

			// postNotification appends new entries at the end, so reversing puts the newest first.
			Collections.reverse(copies);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);

			notificationList.setAdapter(new NotificationListAdapter(NotificationCenter.this, copies));

			// The "empty" overlay appears only when there are no entries.
			overlayText.setVisibility(copies.size() != 0 ? View.GONE : View.VISIBLE);

			refreshLayout.setRefreshing(false);

			if (progressDialog.isShowing()) progressDialog.dismiss();
		}
	}

	public class NotificationListAdapter extends BaseAdapter implements ListAdapter {
		private Context context;
		private ArrayList<NotificationItem> items;

		public NotificationListAdapter(Context context, ArrayList<NotificationItem> items) {
			this.context = context;
			this.items = items;
		}

		public NotificationItem getNotification(int position) {
			return items.get(position);
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int i) {
			return getNotification(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				LayoutInflater inflater = LayoutInflater.from(context);
				view = inflater.inflate(R.layout.adapter_notification, null);
			}

			TextView titel = (TextView) view.findViewById(R.id.tf_titel);
			TextView subtitel = (TextView) view.findViewById(R.id.tf_subtitel);
			TextView timestamp = (TextView) view.findViewById(R.id.timestamp);
			ImageView symbol = (ImageView) view.findViewById(R.id.symbol);

			// The part before the first space goes on the first line and the next part on the
			// second.
			String[] dateAndTime = items.get(position).getTimestamp().split(" ");

			titel.setText(items.get(position).getTitle());
			subtitel.setText(items.get(position).getMessage());
			timestamp.setText(dateAndTime[0] + "\n" + dateAndTime[1]);
			symbol.setImageResource(R.mipmap.ic_notification_deep_detective);

			return view;
		}
	}

	/**
	 * One log entry as stored in and read from the "Notifications" preference list.
	 */
	public static class NotificationItem {
		private String title;
		private String message;
		private String timestamp;

		public NotificationItem(String title, String message, String timestamp) {
			this.title = title;
			this.message = message;
			this.timestamp = timestamp;
		}

		public String getTitle() {
			return title;
		}

		public String getMessage() {
			return message;
		}

		public String getTimestamp() {
			return timestamp;
		}
	}
}
