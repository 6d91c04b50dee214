/*
 * Settings screen where each ImageView acts as an on/off switch: its icon is drawn from stored
 * preferences, and tapping it flips the preference and redraws. onCreate inflates the layout, then
 * initViews looks up the views and attaches listeners. onResume and most listeners call
 * refreshSwitches, which redraws all six icons, the language flag and the auto-protection summary
 * from stored values. Autorun, auto-protection, sound and device admin are gated behind isPro or
 * hasLicense and otherwise open the pro dialog. Static helpers for mailing support, sharing and
 * opening store pages take any Context, so other screens can call them.
 */
package com.renneza.mglibrary;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renneza.microguard.utility.admin.Admin;
import com.renneza.microguard.utility.language.Language;
import com.renneza.module.myps.utils.Utility;

import java.util.concurrent.TimeUnit;

public class Settings extends BaseActivity {
	/**
	 * Auto-protection timeouts in milliseconds, offered in this order by the picker: 5, 10, 30 and
	 * 60 minutes (1000 * 60 * 5 = 300000 ms shows as "5 min"). The index the user picks selects
	 * the stored value, and entry 0 is the fallback when no time is stored.
	 */
	public static final int[] timeoutOptions = {1000 * 60 * 5, 1000 * 60 * 10, 1000 * 60 * 30, 1000 * 60 * 60};
	private ImageView autorunSwitch, soundSwitch, notificationsSwitch, autoProtectionSwitch, passcodeSwitch, deviceAdminSwitch, languageFlag;
	private TextView autoProtectionStatus;
	private RelativeLayout languageRow, ignoredAppsRow;

	/**
	 * Must run after setContentView, or every lookup returns null. Listeners are attached last
	 * because setClickListeners calls methods on the fields set above.
	 */
	private void initViews() {
		autorunSwitch = findViewById(R.id.switch_startup);
		autoProtectionSwitch = findViewById(R.id.switch_auto_protection);
		passcodeSwitch = findViewById(R.id.switch_setpasscode);
		notificationsSwitch = findViewById(R.id.switch_notifications);
		soundSwitch = findViewById(R.id.switch_sound);
		deviceAdminSwitch = findViewById(R.id.switch_device_admin);
		languageFlag = findViewById(R.id.current_flag);
		autoProtectionStatus = findViewById(R.id.tv_autoprotection);

		languageRow = findViewById(R.id.change_language);
		ignoredAppsRow = findViewById(R.id.ignored_apps);

		setClickListeners();
	}

	/**
	 * Offers ACTION_SENDTO with a mailto: URI, so mail apps handle it. The body starts with blank
	 * lines, a ===== separator and the user agent from Utility, which leaves room to type above
	 * it. If starting the chooser throws ActivityNotFoundException, a toast is shown instead.
	 */
	public static void sendEmail(Context context) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
		emailIntent.setData(Uri.parse("mailto:support@company.example"));
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.subject_hint));
		emailIntent.putExtra(Intent.EXTRA_TEXT, "\n\n\n=====\n" + Utility.getUserAgent(context));
		try {
			context.startActivity(Intent.createChooser(emailIntent, context.getResources().getString(R.string.contact_support) + "..."));
		} catch (ActivityNotFoundException ex) {
			Toast.makeText(context, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Maps a boolean to the on or off drawable used by every toggle on this screen.
	 */
	private static int switchIcon(boolean condition) {
		return condition ? R.mipmap.ic_switch_on : R.mipmap.ic_switch_off;
	}

	/**
	 * Reads each setting with the same default its click handler uses, so an unset key shows the
	 * state a first tap will flip from. Autorun, auto-protection and sound default to isPro, and
	 * notifications default to true. The passcode counts as set when the "Build" value is
	 * non-empty, and device admin is read live from Admin, not from preferences.
	 */
	private void refreshSwitches() {
		autorunSwitch.setImageResource(switchIcon(preferences.get("autorun_boot", isPro(this))));
		autoProtectionSwitch.setImageResource(switchIcon(preferences.get("savekey_autotoggle", isPro(this))));
		passcodeSwitch.setImageResource(switchIcon(!preferences.get("Build", "").equals("")));
		notificationsSwitch.setImageResource(switchIcon(preferences.get("enable_notification", true)));
		soundSwitch.setImageResource(switchIcon(preferences.get("enable_sound", isPro(this))));
		deviceAdminSwitch.setImageResource(switchIcon(Admin.isActive(this)));

		languageFlag.setImageResource(Language.getFlag(preferences.get("language", "en")));
		// Shows the stored timeout in whole minutes when auto-protection is on, e.g. 1800000 ms
		// gives "30 min", and the never string otherwise. An unset time falls back to
		// timeoutOptions[0], which is 5 min.
		autoProtectionStatus.setText((getResources().getString(R.string.settings_desc_autoprotection_currently) + ": " + (preferences.get("savekey_autotoggle", isPro(this)) ? (TimeUnit.MILLISECONDS.toMinutes(preferences.get("savekey_autotoggletime", timeoutOptions[0])) + " min") : getResources().getString(R.string.never))));
	}

	/**
	 * Shares plain text built from the share string, a blank line and this package's Play Store
	 * web link.
	 */
	public static void shareApp(Context ctx) {
		String url = "https://play.google.com/store/apps/details?id=" + ctx.getPackageName();
		String share = ctx.getResources().getString(R.string.share) + "\n\n" + url;
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(Intent.EXTRA_TEXT, share);
		ctx.startActivity(Intent.createChooser(sharingIntent, ctx.getResources().getString(R.string.share_via) + "..."));
	}

	/**
	 * Called once from initViews. Notifications, passcode, language and ignored apps are open to
	 * all users; the other four toggles need isPro or hasLicense.
	 */
	private void setClickListeners() {
		autorunSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPro(Settings.this) || hasLicense(Settings.this)) {
					// Flips using the same isPro default as refreshSwitches, so the first tap on
					// an unset key stores the opposite of what was shown.
					preferences.put("autorun_boot", !preferences.get("autorun_boot", isPro(Settings.this)));
					refreshSwitches();
				} else showProDialog(Settings.this, R.drawable.ic_pro_pc);
			}
		});

		autoProtectionSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPro(Settings.this) || hasLicense(Settings.this)) {
					// When on, it turns off directly. When off, a minute picker opens, and only
					// choosing an entry turns it on, so the negative button leaves it off.
					if (preferences.get("savekey_autotoggle", isPro(Settings.this))) {
						preferences.put("savekey_autotoggle", false);
					} else {
						final ArrayAdapter<String> adapter = new ArrayAdapter<>(Settings.this, android.R.layout.simple_list_item_1);
						for (int t : timeoutOptions) {
							adapter.add(TimeUnit.MILLISECONDS.toMinutes(t) + " min");
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
						builder.setTitle(getResources().getString(R.string.select_time) + "...");
						builder.setNegativeButton(android.R.string.no, null);
						builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								preferences.put("savekey_autotoggle", true);
								// which is the row index, in the order the labels were added from
								// timeoutOptions, so row 2 stores 1800000.
								preferences.put("savekey_autotoggletime", timeoutOptions[which]);
								refreshSwitches();
							}
						});
						builder.show();
					}
					// Runs at once, before any choice in the dialog, so the switch shows off until
					// the choice handler refreshes again.
					refreshSwitches();
				} else showProDialog(Settings.this, R.drawable.ic_pro_pc);
			}
		});

		passcodeSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Authentication gets status 3 when a value is stored under "Build" and 1
				// otherwise. The icon is redrawn on return through onResume.
				int status = 1;
				if (!preferences.get("Build", "").equals("")) {
					status = 3;
				}
				Intent intent = new Intent(getApplicationContext(), Authentication.class);
				intent.putExtra("passcode_status", status);
				startActivity(intent);
			}
		});

		notificationsSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The only toggle with no pro check; it defaults to true when unset.
				preferences.put("enable_notification", !preferences.get("enable_notification", true));
				refreshSwitches();
			}
		});

		soundSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPro(Settings.this) || hasLicense(Settings.this)) {
					preferences.put("enable_sound", !preferences.get("enable_sound", isPro(Settings.this)));
					refreshSwitches();
				} else showProDialog(Settings.this, R.drawable.ic_pro_pc);
			}
		});

		deviceAdminSwitch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isPro(Settings.this) || hasLicense(Settings.this)) {
					if (Admin.isActive(Settings.this)) {
						Admin.getPolicyManager(Settings.this).removeActiveAdmin(Admin.getAdmin(Settings.this));
						// Only the icon is updated here. Enabling goes through Admin.open, and
						// the switch catches up in onActivityResult or onResume.
						deviceAdminSwitch.setImageResource(switchIcon(false));
					} else Admin.open(Settings.this);
				} else showProDialog(Settings.this, R.drawable.ic_pro_pc);
			}
		});

		languageRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				LanguageHelper.showLanguageDialog(Settings.this);
			}
		});

		ignoredAppsRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				startActivity(new Intent(Settings.this, Ignored.class));
			}
		});
	}

	/**
	 * Tries the market: scheme first and falls back to the web page when no activity handles it.
	 */
	public static void openPlayStore(Context context) {
		final String appPackageName = context.getPackageName();
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
		} catch (android.content.ActivityNotFoundException anfe) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
		}
	}

	/**
	 * Same fallback as openPlayStore, for the developer page identified by developerId.
	 */
	public static void openDeveloperPage(Context context) {
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=" + developerId)));
		} catch (android.content.ActivityNotFoundException anfe) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=" + developerId)));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 231422 with RESULT_OK redraws here; other results are picked up by
		// onResume.
		if (231422 == requestCode && resultCode == RESULT_OK) refreshSwitches();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_settings);

		initViews();

		findViewById(R.id.b_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws on every return, so changes made in Authentication, the admin prompt or the
		// language dialog show up.
		refreshSwitches();
	}
}
