/*
 * Shows the keyboard size and theme lists, keeps their summaries in step with the chosen entries,
 * and records whether the "tck_themes" item is owned. onCreate loads the preferences, can open the
 * theme list at once, and starts billing setup. When setup succeeds, the inventory is queried
 * through queryListener. Purchases start in launchPurchase and come back through purchaseListener
 * or onActivityResult; each path writes the same ownership flags into the named preferences file
 * and then disposes the helper. On each resume, when tck_themes is not owned, every theme trial
 * whose flag is set and whose stored stamp is old enough is switched off, and if that theme is
 * selected the default theme is restored and the activity restarts itself.
 */
package com.teldenix.ui.settings;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.teldenix.ui.billing.BillingHelper;
import com.teldenix.ui.billing.BillingInventory;
import com.teldenix.ui.billing.BillingResult;
import com.teldenix.ui.billing.Purchase;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Keyboard size and theme settings, including the end of theme trials and the purchase of themes.
 */
public final class KeyboardSetting extends PreferenceActivity {

	/**
	 * Request code handed to launchPurchaseFlow by launchPurchase; onActivityResult handles
	 * results without checking it.
	 */
	private static final int REQUEST_APPLY_FOR_PURCHAGE = 10001;
	private PreferenceScreen screen;
	private ListPreference sizePreference;
	private ListPreference themePreference;
	/**
	 * Named preferences file that holds the trial flags, trial stamps and purchase flags; the
	 * selected theme itself is read and reset through the default shared preferences instead.
	 */
	private SharedPreferences prefs;
	/**
	 * One editor shared by queryListener and purchaseListener; each commits its own batch of
	 * flags.
	 */
	private SharedPreferences.Editor prefsEditor;
	/**
	 * Created once in onCreate and disposed after every inventory query, purchase result and
	 * activity result that gets that far; the listeners return early if it is null.
	 */
	private BillingHelper iabHelper;
	private boolean purchaseInProgress = false;

	/**
	 * pendingSku, requestCode, pendingPayload and activity are copied from launchPurchase's
	 * arguments when setup must run first, so the asynchronous setup callback can start the flow
	 * with them.
	 */
	private String pendingSku;
	private int requestCode;
	private String pendingPayload;
	private Activity activity;

	@Override
	protected final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			savedInstanceState.getBoolean("recreated");
		}

		// 廣告部份的佈局
		int LinearLayoutWidth = LinearLayout.LayoutParams.MATCH_PARENT;
		int LinearLayoutHeight = LinearLayout.LayoutParams.WRAP_CONTENT;

		setContentView(R.layout.ad_layout);

		findViewById(R.id.ad_layout);

		LinearLayout.LayoutParams adsLayoutParams = new LinearLayout.LayoutParams(
				LinearLayoutWidth, LinearLayoutHeight);
		float d = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				10,
				getResources()
						.getDisplayMetrics());
		int padding_in_dp = (int) d; // 10 dps
		adsLayoutParams.leftMargin = padding_in_dp;

		float new_d = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				10,
				getResources()
						.getDisplayMetrics());
		int new_padding_in_dp = (int) new_d; // 10 dps
		adsLayoutParams.rightMargin = new_padding_in_dp;

		adsLayoutParams.gravity = Gravity.CENTER;

		addPreferencesFromResource(R.layout.prefs_keyboard_setting);
		screen = (PreferenceScreen) findPreference("keyboard_setting");
		sizePreference = (ListPreference) findPreference("keyboard_size");
		themePreference = (ListPreference) findPreference("settings_key_keyboard_theme_key");

		sizePreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref,
													  Object newValue) {
						// Finds the position of newValue among the entry values and shows the
						// label at that position as the summary. For example, values {a, b, c}
						// with newValue b give index 1 and entries[1]. newValue must be one of the
						// values for the index to be in range; returning true lets the change be
						// stored.
						int idx = 0;
						for (CharSequence value : sizePreference
								.getEntryValues()) {
							if (value.equals(newValue)) {
								break;
							} else {
								idx++;
							}
						}
						CharSequence[] entries = sizePreference.getEntries();
						sizePreference.setSummary(entries[idx]);

						return true;
					}
				});

		// A caller asks for the theme list by passing 1 under Fromtopicbutton; an absent extra
		// reads as 0 and leaves the screen as it is.
		int go_to_theme_selection = getIntent().getIntExtra("Fromtopicbutton",
				0);
		// Opened once, here: onResume then finds no list to open.
		getIntent().removeExtra("Fromtopicbutton");
		Log.d("tester key", Integer.toString(go_to_theme_selection));
		if (go_to_theme_selection == 1) {

			Log.d("tester", "testtttttttttttttttttttttttttttttttttttttttt");
			selectPreference("settings_key_keyboard_theme_key");
			Log.d("tester", "zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz");
		}

		prefs = getSharedPreferences("com.linpusime_tc.android.teldenix_preferences", Context.MODE_PRIVATE);
		prefsEditor = prefs.edit();

		String base64EncodedPublicKey = getResources().getString(
				R.string.iab_app_key);
		iabHelper = new BillingHelper(this, base64EncodedPublicKey);
		iabHelper.enableDebugLogging();

		// Setup runs asynchronously. The inventory is queried only on success, and an exception
		// from the query is printed and dropped, leaving the stored flags unchanged.
		iabHelper.startSetup(new BillingHelper.SetupListener() {

			@Override
			public void onSetupFinished(BillingResult billingResult) {
				if (billingResult.isSuccess() && (iabHelper != null)) {
					try {
						iabHelper.queryInventoryAsync(queryListener);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		});
		String selectThemeName = prefs.getString("settings_key_keyboard_theme_key",
                "null");
		Log.d("AdColonyTag", selectThemeName);
	}

	/**
	 * Runs after the inventory query that setup started. A purchase found for tck_themes sets both
	 * ownership flags. A failed query or a missing purchase leaves the flags as they were, and the
	 * helper is disposed in every case past the null check.
	 */
	BillingHelper.InventoryListener queryListener = new BillingHelper.InventoryListener() {

		@Override
		public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
			if (iabHelper == null)
				return;

			if (result.isFailure()) {
				iabHelper.dispose();
				return;
			}

			Purchase premiumPurchase = inventory
					.getPurchase("tck_themes");

			if (premiumPurchase != null) {
				prefsEditor.putBoolean(
						"tck_themes",
						true);
				prefsEditor.putBoolean(
						"have_bought_any_items",
						true);
				prefsEditor.commit();
			}
			iabHelper.dispose();
		}
	};

	/**
	 * Called when a flow started by launchPurchase ends. Besides the two ownership flags it also
	 * sets ever_query_google_play_store, which the inventory path never sets. A purchase with any
	 * other sku only disposes the helper.
	 */
	BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {

		@Override
		public void onPurchaseFinished(BillingResult result, Purchase info) {

			if (iabHelper == null)
				return;

			if (result.isFailure()) {

				iabHelper.dispose();
				return;
			}
			String sku = info.getSku();
			if (sku
					.equals("tck_themes")) {
				prefsEditor.putBoolean(
						"tck_themes",
						true);

				prefsEditor.putBoolean(
						"ever_query_google_play_store",
						true);

				prefsEditor.putBoolean(
						"have_bought_any_items",
						true);

				prefsEditor.commit();
			}
			iabHelper.dispose();
		}
	};

	/**
	 * Runs trial expiry, attaches the change listeners again and refreshes both summaries each
	 * time the screen comes back.
	 */
	@Override
	protected final void onResume() {
		Log.d("AdColonyTag", "KeyboardSetting onResume");
		super.onResume();

		int go_to_theme_selection = getIntent().getIntExtra("Fromtopicbutton",
				0);
		Log.d("tester key", Integer.toString(go_to_theme_selection));
		if (go_to_theme_selection == 1) {

			Log.d("tester", "testtttttttttttttttttttttttttttttttttttttttt");
			selectPreference("settings_key_keyboard_theme_key");
			Log.d("tester", "zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz");
		}
		// Owners of tck_themes skip every trial check, so their chosen theme is never reset here.
		boolean tck_themes_flag = prefs.getBoolean("tck_themes", false);

		if (!tck_themes_flag) {
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			String selectThemeName = sharedPref.getString("settings_key_keyboard_theme_key",
                    getString(R.string.settings_default_keyboard_theme_key));

			// The stamp is the current time written as a 12-digit number, so subtracting two
			// stamps compares them digit by digit. Two stamps that differ only by 3 in the day
			// digits differ by exactly 30000, while a change of month or year adds far more.
			String trialMonthdate = new SimpleDateFormat("yyyyMMddhhmm")
					.format(new Date());
			Log.d("AdColonyTag", "keyboard select time:" + trialMonthdate);
			long trialTime = Long.parseLong(trialMonthdate);

			boolean isSelectPolyArt = selectThemeName
					.equals(getString(R.string.settings_select_keyboard_theme_key));
			boolean isSelectLeatherArt = selectThemeName
					.equals(getString(R.string.settings_select_keyboard_theme_key_3));
			boolean isSelectPurpleArt = selectThemeName
					.equals(getString(R.string.settings_select_keyboard_theme_key_6));
			boolean isSelectBlack = selectThemeName
					.equals(getString(R.string.settings_select_keyboard_theme_key_blackberry));
			boolean isSelect7 = selectThemeName
					.equals(getString(R.string.settings_select_keyboard_theme_key_7));
			boolean isSelect8 = selectThemeName
					.equals(getString(R.string.settings_select_keyboard_theme_key_8));

			themePreference.getEntries();
			// 檢查是否為一般模式或歸零
			boolean isBlackTrailStart = prefs
					.getBoolean(getString(R.string.keyboard_black_trail_flag),
							false);
			// A trial ends once the gap reaches 30000. A missing stored stamp defaults to 0, so
			// the gap is then the whole current stamp and the trial ends at once.
			if (isBlackTrailStart) {
				long timeDiff = trialTime
						- prefs.getLong(getString(R.string.keyboard_black_time),
								0);
				if (timeDiff >= 30000) {

					// The flag is cleared whether or not the theme is selected, so each trial is
					// ended only once.
					prefs.edit()
							.putBoolean(
									getString(R.string.keyboard_black_trail_flag),
									false).commit();

					// This block pairs the keyboard_black flag and stamp with the
					// settings_select_keyboard_theme_key theme (isSelectPolyArt). Only when that
					// theme is selected is the choice reset to the default and the screen
					// restarted; restartSelf returns, and the rest of onResume still runs on this
					// instance.
					if (isSelectPolyArt) {
						sharedPref.edit()
								.putString("settings_key_keyboard_theme_key",
										getString(R.string.settings_default_keyboard_theme_key))
								.commit();
						restartSelf();
					}
				}
			}
			// 檢查是否為一般模式或歸零
			boolean isLeatherTrailStart = prefs
					.getBoolean(
							getString(R.string.keyboard_leather_trail_flag),
							false);

			// The remaining blocks repeat the same steps, each pairing its own flag and stamp
			// resources with one selected-theme test: leather, purple, blackberry (isSelectBlack),
			// 7 and 8 in turn.
			if (isLeatherTrailStart) {
				long timeDiff = trialTime
						- prefs.getLong(
								getString(R.string.keyboard_leather_time),
								0);
				if (timeDiff >= 30000) {

					prefs.edit()
							.putBoolean(
									getString(R.string.keyboard_leather_trail_flag),
									false).commit();

					if (isSelectLeatherArt) {
						sharedPref.edit()
								.putString("settings_key_keyboard_theme_key",
										getString(R.string.settings_default_keyboard_theme_key))
								.commit();
						restartSelf();
					}
				}
			}

			// 檢查是否為一般模式或歸零
			boolean isPurpleTrailStart = prefs
					.getBoolean(
							getString(R.string.keyboard_purple_trail_flag), false);

			if (isPurpleTrailStart) {
				long timeDiff = trialTime
						- prefs.getLong(
								getString(R.string.keyboard_purple_time),
								0);
				if (timeDiff >= 30000) {

					prefs.edit()
							.putBoolean(
									getString(R.string.keyboard_purple_trail_flag),
									false).commit();

					if (isSelectPurpleArt) {
						sharedPref.edit()
								.putString("settings_key_keyboard_theme_key",
										getString(R.string.settings_default_keyboard_theme_key))
								.commit();
						restartSelf();
					}
				}
			}

			// 檢查是否為一般模式或歸零
			boolean isBlackBerryTrailStart = prefs
					.getBoolean(
							getString(R.string.keyboard_blackberry_trail_flag),
							false);
			if (isBlackBerryTrailStart) {
				long timeDiff = trialTime
						- prefs.getLong(
								getString(R.string.keyboard_blackberry_time),
								0);
				if (timeDiff >= 30000) {

					prefs.edit()
							.putBoolean(
									getString(R.string.keyboard_blackberry_trail_flag),
									false).commit();

					if (isSelectBlack) {
						sharedPref.edit()
								.putString("settings_key_keyboard_theme_key",
										getString(R.string.settings_default_keyboard_theme_key))
								.commit();
						restartSelf();
					}
				}
			}

			// 檢查是否為一般模式或歸零
			boolean isMetalTrailStart = prefs
					.getBoolean(
							getString(R.string.keyboard_7_trail_flag),
							false);
			if (isMetalTrailStart) {
				long timeDiff = trialTime
						- prefs.getLong(
								getString(R.string.keyboard_7_time),
								0);
				if (timeDiff >= 30000) {

					prefs.edit()
							.putBoolean(
									getString(R.string.keyboard_7_trail_flag),
									false).commit();

					if (isSelect7) {
						sharedPref.edit()
								.putString("settings_key_keyboard_theme_key",
										getString(R.string.settings_default_keyboard_theme_key))
								.commit();
						restartSelf();
					}
				}
			}

			// 檢查是否為一般模式或歸零
			boolean isAmorphousTrailStart = prefs
					.getBoolean(
							getString(R.string.keyboard_8_trail_flag),
							false);
			if (isAmorphousTrailStart) {
				long timeDiff = trialTime
						- prefs.getLong(
								getString(R.string.keyboard_8_time),
								0);
				if (timeDiff >= 30000) {

					prefs.edit()
							.putBoolean(
									getString(R.string.keyboard_8_trail_flag),
									false).commit();

					if (isSelect8) {
						sharedPref.edit()
								.putString("settings_key_keyboard_theme_key",
										getString(R.string.settings_default_keyboard_theme_key))
								.commit();
						restartSelf();
					}
				}
			}
		}

		// Setting a listener replaces the one attached in onCreate, so repeated resumes never
		// stack listeners.
		sizePreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref,
													  Object newValue) {
						int idx = 0;
						for (CharSequence value : sizePreference
								.getEntryValues()) {
							if (value.equals(newValue)) {
								break;
							} else {
								idx++;
							}
						}
						CharSequence[] entries = sizePreference.getEntries();
						sizePreference.setSummary(entries[idx]);

						return true;
					}
				});

		themePreference
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(Preference pref,
													  Object newValue) {
						// Uses the same index lookup as the size listener. The change listener
						// runs before the new value is stored, so the theme read below for the log
						// is the previous one.
						int idx = 0;
						for (CharSequence value : themePreference
								.getEntryValues()) {
							if (value.equals(newValue)) {
								break;
							} else {
								idx++;
							}
						}
						CharSequence[] entries = themePreference.getEntries();
						themePreference.setSummary(entries[idx]);

						String selectThemeName = prefs.getString("settings_key_keyboard_theme_key",
								"null");
						Log.d("AdColonyTag", selectThemeName);

						return true;
					}
				});

		// While AnyApplication.themeStatus is 2, every resume cuts the theme list down to the
		// no-charge arrays and shows a long toast.
		if (AnyApplication.themeStatus == 2) {
			themePreference.setEntries(R.array.select_keyboard_skin_no_charge);
			themePreference
					.setEntryValues(R.array.the_value_of_keyboard_skin_no_charge);
			Toast.makeText(this,
					getResources().getString(R.string.theme_invalid),
					Toast.LENGTH_LONG).show();
		}

		// getEntry maps the stored value to its label. It is null when the stored value is not
		// among the current entry values, which leaves the summary empty.
		sizePreference.setSummary(sizePreference.getEntry());
		themePreference.setSummary(themePreference.getEntry());

	}

	@Override
	protected final void onPause() {
		super.onPause();
	}

	@Override
	protected final void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("recreated", true);
	}

	/**
	 * Starts a fresh KeyboardSetting with no extras, so the new screen opens without jumping to
	 * the theme list, and finishes this one unless it is already finishing.
	 */
	private void restartSelf() {

		Intent intent = new Intent(getBaseContext(), KeyboardSetting.class);
		startActivity(intent);
		if (!isFinishing()) {
			finish();
		}
	}

	/**
	 * Parses the purchase data extra as JSON and compares productId with tck_themes, ignoring
	 * case. optString gives an empty string when productId is absent, so sku stays null only when
	 * parsing fails. Ownership is written through a fresh editor on the same named file, and the
	 * helper is disposed at the end.
	 */
	@Override
	protected final void onActivityResult(int requestCode, int resultCode,
										  Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("owl", "KeyboardSetting onActivityResult");
		Log.d("owl", "KeyboardSetting onActivityResult");
		String result = data.getStringExtra("INAPP_PURCHASE_DATA");
		JSONObject json = null;
		String sku = null;
		try {
			json = new JSONObject(result);
			sku = json.optString("productId");
		} catch (Exception ex) {
			Log.d("owl", "new JSONObject exception");
		}

		SharedPreferences localSharedPreferences = getSharedPreferences(
				"com.linpusime_tc.android.teldenix_preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor localEditor = localSharedPreferences.edit();

		if (sku != null) {
			Log.d("owl", "KeyboardSetting onActivityResult (Sku) is " + sku);
			if (sku.equalsIgnoreCase("tck_themes")) {
				localEditor.putBoolean("tck_themes", true);
				localEditor.putBoolean(
						"have_bought_any_items",
						true);

				localEditor.commit();
			}
		} else {
			Log.d("owl", "KeyboardSetting onActivityResult (Sku) is null");
		}
		iabHelper.dispose();
	}

	/**
	 * Starts buying sku with payload and does nothing when there is no helper. If setup has not
	 * finished, the arguments are kept in the fields and setup starts again, and the purchase
	 * launches only if that setup succeeds. Otherwise the purchase launches at once. Both paths
	 * call flagEndAsync first. An IllegalStateException from the launch is printed, and no
	 * purchase starts.
	 */
	public void launchPurchase(String sku, String payload) {
		if (iabHelper != null) {
			if (!iabHelper.isSetupDone()) {

				this.pendingSku = sku;
				this.requestCode = REQUEST_APPLY_FOR_PURCHAGE;
				this.pendingPayload = payload;
				activity = this;

				iabHelper.startSetup(new BillingHelper.SetupListener() {
					@Override
					public void onSetupFinished(BillingResult billingResult) {
						if (billingResult.isFailure()) {
							iabHelper.dispose();
						} else {

							iabHelper.flagEndAsync();
							try {
								iabHelper.launchPurchaseFlow(activity, pendingSku, requestCode,
										purchaseListener, pendingPayload);
							} catch (IllegalStateException ex) {
								ex.printStackTrace();
							}
						}
					}
				});
			} else {
				if (iabHelper != null) {
					iabHelper.flagEndAsync();
					try {
						iabHelper.launchPurchaseFlow(this, sku,
								REQUEST_APPLY_FOR_PURCHAGE,
								purchaseListener, payload);
					} catch (IllegalStateException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * After the default back handling, opens MainSettings in a new task and finishes this screen
	 * if the default handling has not already done so.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent intent = new Intent();
		intent.setClass(this, MainSettings.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);

		if (!isFinishing()) {
			finish();
		}
	}

	/**
	 * Opens the preference with the given key as if it had been clicked.
	 **/
	private void selectPreference(String key) {
		PreferenceScreen ps = getPreferenceScreen();
		ListAdapter la = ps.getRootAdapter();
		// Walks the root adapter in display order. The first item equal to the key's preference
		// has its position passed to the screen's onItemClick with no list or view. A key missing
		// from the root list does nothing.
		int n = la.getCount();
		for (int i = 0; i < n; i++) {
			if (la.getItem(i).equals(findPreference(key))) {
				ps.onItemClick(null, null, i, 0);
				Log.e("testeritemnumber", Integer.toString(i));
				break;
			}
		}
	}
}
