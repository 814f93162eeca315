/*
 * Settings screen for an about section. onCreate looks up the preference items by key and puts the
 * installed version name in the version row's summary. onResume attaches click handlers that open
 * chooser dialogs for rating, sending feedback mail and viewing a web page.
 */
package com.teldenix.ui.settings;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.linpusime_tc.android.teldenix.R;

public class AboutSettingActivity extends PreferenceActivity {
	PreferenceCategory aboutCategory;
	Preference rateItem;
	Preference mailItem;
	Preference websiteItem;
	Preference versionItem;
	SharedPreferences preferences;

	private Dialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(com.linpusime_tc.android.teldenix.R.layout.ad_layout);

		findViewById(com.linpusime_tc.android.teldenix.R.id.ad_layout);
		LinearLayout.LayoutParams admobParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// applyDimension turns 10 dip into pixels using the screen density; at density 2.0 that is
		// 20 px, and the int cast drops any fraction.
		admobParams.leftMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10f, getResources()
						.getDisplayMetrics());
		admobParams.rightMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10f, getResources()
						.getDisplayMetrics());
		admobParams.gravity = Gravity.CENTER;

		addPreferencesFromResource(com.linpusime_tc.android.teldenix.R.layout.prefs_about_setting);
		// These keys must match the ones declared in prefs_about_setting; findPreference returns
		// null for a missing key, and the later setSummary or listener calls would then fail.
		aboutCategory = (PreferenceCategory) findPreference("about_setting");
		rateItem = findPreference("about_rate");
		mailItem = findPreference("about_mail");
		websiteItem = findPreference("about_drarevan");
		versionItem = findPreference("about_version");
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		String appVersion;
		try {
			// versionName comes from the package's own PackageInfo; if the package cannot be
			// found, the summary shows NA instead.
			appVersion = getApplicationContext().getPackageManager()
					.getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "NA";
			e.printStackTrace();
		}
		versionItem.setSummary(appVersion);
	}

	@Override
	public void onDestroy() {
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Handlers are attached on every resume, and each call replaces the previous listener, so
		// they never stack up. The version row is made non-selectable so tapping it does nothing.
		versionItem.setSelectable(false);
		rateItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				// Each handler builds an intent and wraps it in a chooser titled from a string
				// resource, so the user picks the app that handles it.
				Uri uri = Uri.parse((String) getResources().getText(
						R.string.rate_uri));
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(Intent.createChooser(
						i,
						getResources().getText(
								com.linpusime_tc.android.teldenix.R.string.Rate)));
				// Returning false reports the click as not handled, so the preference's default
				// click behavior still runs.
				return false;
			}
		});

		mailItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				String[] TO = new String[] { "support@company.example" };
				String[] SUBJECT = new String[] { getResources().getString(
						R.string.email_subject) };
				String body = getResources().getString(
						com.linpusime_tc.android.teldenix.R.string.email_body);

				// ACTION_SEND with the recipient, subject and body extras taken from resources
				// hands a prefilled feedback message to whichever app the user picks.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);
				emailIntent.putExtra(android.content.Intent.EXTRA_CC, "cc");
				emailIntent
						.putExtra(android.content.Intent.EXTRA_SUBJECT, SUBJECT[0]);
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
				startActivity(Intent.createChooser(
						emailIntent,
						getResources()
								.getText(
										com.linpusime_tc.android.teldenix.R.string.Feedback)));

				return false;
			}
		});
		websiteItem.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Uri uri = Uri.parse((String) getResources().getText(
						R.string.drarevan_uri));
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(Intent.createChooser(
						i,
						getResources().getText(
								com.linpusime_tc.android.teldenix.R.string.Drarevan)));
				return false;
			}
		});
	}
}
