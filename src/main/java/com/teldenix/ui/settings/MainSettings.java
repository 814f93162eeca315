/*
 * Settings screen of the keyboard app that also gates paid features through in-app billing.
 * onCreate builds the preference tree and prunes categories, starts ads and analytics, and begins
 * a billing setup. That setup's inventory query copies owned items into boolean flags in a private
 * preferences file, and updatePurchaseItems then swaps locked and unlocked preferences according
 * to those flags. Clicking a locked item launches a purchase flow whose result travels through
 * onActivityResult and the helper into purchaseListener. The consume item runs PurchaseQueryTask
 * on a worker thread, whose callback chain reports back through uiHandler messages 0 and 1.
 */
package com.teldenix.ui.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.teldenix.expiry.ExpiryManager;
import com.teldenix.keyboards.KeyboardAddOn;
import com.teldenix.keyboards.KeyboardLoader;
import com.teldenix.ui.billing.BillingHelper;
import com.teldenix.ui.billing.BillingInventory;
import com.teldenix.ui.billing.BillingResult;
import com.teldenix.ui.billing.Purchase;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;

import java.util.ArrayList;

public class MainSettings extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

	private static final String TAG = "ASK_PREFS";

	/**
	 * The locked and unlocked variants are kept as fields because updateBackupSetting and
	 * updateTraceSetting detach them from their category and re-add them later, and findPreference
	 * cannot reach a detached preference.
	 */
	private Preference backupLockedPref;
	private Preference backupUnlockedPref;
	private Preference traceLockedPref;
	private CheckBoxPreference allowSuggestionsPref;

	private Preference traceUnlockedPref;
	private Preference iabConsumePref;
	private String defaultInputMethod;
	private String packageName;
	ListPreference keyboardThemePref;

	/**
	 * defaultPrefs is the default preference file: keyboard enable flags, list values and the last
	 * changelog version. appPrefs is the separately named private file holding the purchase flags
	 * that every billing callback reads and writes.
	 */
	SharedPreferences defaultPrefs;
	/**
	 * Starts as an editor on appPrefs in onCreate, but onResume replaces it with an editor on
	 * defaultPrefs. purchaseListener commits through whatever editor this field holds at that
	 * moment.
	 */
	SharedPreferences.Editor prefsEditor;

	SharedPreferences appPrefs;

	public ExpiryManager settingsHelper;

	boolean purchasesChecked;
	boolean purchasesRestored;

	// (arbitrary) request code for the purchase flow
	static final int RC_REQUEST = 10001;

	/**
	 * Static, so each onCreate replaces the shared instance with one bound to the newest activity.
	 */
	public static RewardedVideoAd rewardedAd;

	// The helper object
	BillingHelper billingHelper;

	// Listener that's called when we finish querying the items and
	// subscriptions we own
	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
		@Override
		public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
			{
				new StringBuilder("get purchased items from service  result = ")
						.append(result);
				// Have we been disposed of in the meantime? If so, quit.
				if (billingHelper == null)
					return;
				// Is it a failure?
				{
					if (result.isFailure()) {
						billingHelper.dispose();
						return;
					}

				}

				SharedPreferences prefs = getSharedPreferences(
						"com.linpusime_tc.android.teldenix_preferences",
						Context.MODE_PRIVATE);
				{

					// Purchases are copied into flags only while ever_query_google_play_store is
					// false. Once any owned item has been recorded, later queries skip this whole
					// block and only refresh the preferences.
					if (!prefs.getBoolean("ever_query_google_play_store", false)) {

						// A local editor that shadows the prefsEditor field, so this block always
						// writes the purchase file, whatever onResume did to the field.
						SharedPreferences.Editor prefsEditor = getSharedPreferences(
								"com.linpusime_tc.android.teldenix_preferences",
								Context.MODE_PRIVATE).edit();

						// 買premium
						if (inventory.getPurchase("premium") != null) {
							prefsEditor.putBoolean("tck_backup_restore", true);
							prefsEditor.putBoolean("tck_full_screen_handwriting", true);
							prefsEditor.putBoolean("tck_trace", true);
							prefsEditor.putBoolean("tck_themes", true);
							prefsEditor.putBoolean("ever_query_google_play_store",
									true);

							prefsEditor.putBoolean("have_bought_any_items", true);

							prefsEditor.commit();
						}
						// 買單項商品
						else {
							// Each owned item sets its own flag plus the two shared markers. For
							// example, an inventory holding only tck_trace yields tck_trace,
							// ever_query_google_play_store and have_bought_any_items as true,
							// while the other flags keep their previous values. With nothing
							// owned, ever_query_google_play_store stays false, so the next query
							// checks again.
							if (inventory
									.getPurchase("tck_backup_restore") != null) {
								Log.d("KaiTest", "backup is paid");
								prefsEditor.putBoolean("tck_backup_restore", true);
								prefsEditor.putBoolean("ever_query_google_play_store",
										true);

								prefsEditor.putBoolean("have_bought_any_items", true);
							} else
								Log.d("KaiTest", "backup is not paid");
							if (inventory
									.getPurchase("tck_full_screen_handwriting") != null) {
								prefsEditor.putBoolean(
										"tck_full_screen_handwriting", true);
								prefsEditor.putBoolean("ever_query_google_play_store",
										true);

								prefsEditor.putBoolean("have_bought_any_items", true);
							}
							if (inventory
									.getPurchase("tck_trace") != null) {
								Log.d("KaiTest", "trace is paid");
								prefsEditor.putBoolean("tck_trace", true);
								prefsEditor.putBoolean("ever_query_google_play_store",
										true);

								prefsEditor.putBoolean("have_bought_any_items", true);
							} else
								Log.d("KaiTest", "trace is not paid");
							if (inventory
									.getPurchase("tck_themes") != null) {
								Log.d("KaiTest", "theme is paid");
								prefsEditor.putBoolean("tck_themes", true);
								prefsEditor.putBoolean("ever_query_google_play_store",
										true);

								prefsEditor.putBoolean("have_bought_any_items", true);
							} else
								Log.d("KaiTest", "theme is not paid");

							// clearFlag is written and purchasesRestored is set on this branch
							// even when no item was owned.
							prefsEditor.putBoolean("clearFlag", false);

							// commit() writes before returning, so updatePurchaseItems below reads
							// the new flags.
							prefsEditor.commit();
							purchasesRestored = true;
						}

					}
				}

				// Runs after every successful query, including when the flag block was skipped, to
				// swap locked and unlocked preferences by the stored flags.
				updatePurchaseItems();

				billingHelper.dispose();

			}

		}
	};

	// Callback for when a purchase is finished
	BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase purchase) {
			Log.d("owl", "Purchase finished: " + result + ", purchase: "
					+ purchase);
			if (billingHelper == null)
				return;

			if (result.isFailure()) {
				new StringBuilder("Item Purchaseing error result = ")
						.append(result);
				// A failed purchase disposes the helper without touching any flag.
				billingHelper.dispose();
				return;
			}

			Log.d("owl", "Purchase successful.");
			Log.d("owl", "in onIabPurchaseFinished and purchase sku is "
					+ purchase.getSku());

			// Only trace, backup-and-restore and full-screen handwriting purchases set flags here.
			// Any other SKU just refreshes the preferences and disposes the helper.
			if (purchase.getSku().equals("tck_trace")) {
				Log.d("owl", "buy IAB_DRAREVAN_TRACE");
				prefsEditor.putBoolean("tck_trace", true);
				prefsEditor.putBoolean("ever_query_google_play_store", true);

				prefsEditor.putBoolean("have_bought_any_items", true);

				prefsEditor.commit();

			}

			if (purchase.getSku().equals("tck_backup_restore")) {
				Log.d("owl", "buy IAB_BACKUP_AND_RESTORE");
				prefsEditor.putBoolean("tck_backup_restore", true);
				prefsEditor.putBoolean("ever_query_google_play_store", true);

				prefsEditor.putBoolean("have_bought_any_items", true);

				prefsEditor.commit();

			}

			if (purchase.getSku().equals(
					"tck_full_screen_handwriting")) {
				Log.d("owl", "buy IAB_FULLSCREEN_HANDWRITING");
				prefsEditor.putBoolean("tck_full_screen_handwriting", true);
				prefsEditor.putBoolean("ever_query_google_play_store", true);

				prefsEditor.putBoolean("have_bought_any_items", true);

				prefsEditor.commit();

			}

			updatePurchaseItems();

			billingHelper.dispose();
		}
	};

	public final class BackgroundPoster implements Runnable {
		@Override
		public void run() {
			uiHandler.post(new Runnable() {

				@Override
				public void run() {

				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {

		super.onCreate(icicle);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// permissionCheck drops to 0 at the first of the four permissions not granted. A
			// single request then asks for all four together, with request code 0.
			int permissionCheck = 1;
			String[] permissions = new String[4];
			permissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			permissions[1] = Manifest.permission.READ_PHONE_STATE;
			permissions[2] = Manifest.permission.ACCESS_COARSE_LOCATION;
			permissions[3] = Manifest.permission.READ_CONTACTS;
			if (this != null) {
				for (int i = 0; i < 4; i++) {
					if (android.support.v4.content.ContextCompat.checkSelfPermission( this, permissions[i] ) != PackageManager.PERMISSION_GRANTED) {
						permissionCheck = 0;
						break;
					}
				}
			}
			if (permissionCheck == 0) {
				android.support.v4.app.ActivityCompat.requestPermissions( this, permissions, 0 );
			}
		}

		/************************************************* permission for android 6.x start *************************************************/
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Log.d(TAG, "dialog show");
			// Without overlay permission, the system settings page for this package opens on top
			// of this screen, and onCreate carries on regardless.
			if (!Settings.canDrawOverlays(this)) {
				Intent intent2 = new Intent(
						Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri
								.parse("package:" + getPackageName()));
				startActivity(intent2);
			}
		}
		/************************************************* permission for android 6.x end *************************************************/

		MobileAds.initialize(this, getString(R.string.ad_mob_rewarded_video_id));
		rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
		rewardedAd.loadAd(getString(R.string.ad_mob_rewarded_video_id), new AdRequest.Builder().build());

		// Sends one screen view per onCreate, so a recreated activity counts again.
		com.google.android.gms.analytics.Tracker tracker = ((AnyApplication)(this.getApplication())).getTracker();
		tracker.setScreenName("com.linpusime_tc.android.teldenix.MainSettingPage");
		tracker.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().build());
		/************************************************* google analytic end *************************************************/

		purchasesChecked = false;
		purchasesRestored = false;

		{
			int _showPage = 0;
			Bundle extras = getIntent().getExtras();
			if (extras != null) {

				_showPage = extras.getInt("key");

			}
		}

		if (icicle != null) {
			icicle.getBoolean("recreated");
		}

		{

			defaultInputMethod = Settings.Secure.getString(
					getContentResolver(),
					Settings.Secure.DEFAULT_INPUT_METHOD);

			packageName = getPackageName();
			@SuppressWarnings("unused")
			boolean usingThisInputMethod = true;
			if (defaultInputMethod != null && packageName != null) {
				usingThisInputMethod = defaultInputMethod
						.contains(packageName);
			}

		}

		setContentView(R.layout.ad_layout);

		findViewById(R.id.ad_layout);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.FILL_PARENT,
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);

		params.leftMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
						.getDisplayMetrics());
		params.rightMargin = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
						.getDisplayMetrics());
		params.gravity = Gravity.CENTER;

		// Must run before any findPreference below. Until then the screen holds no preferences,
		// and the casts and calls would hit null.
		addPreferencesFromResource(R.layout.prefs);

		PreferenceScreen prefScreen = (PreferenceScreen) findPreference("ime_settings");

		// The ui, grammar, special features and tweaks categories are always detached from the
		// root screen, so their preferences never show.
		PreferenceCategory branch = (PreferenceCategory) findPreference("ui_group");
		prefScreen.removePreference(branch);

		keyboardThemePref = (ListPreference) this
				.findPreference("settings_key_keyboard_theme_key");
		// 回來後開啟指定設定頁面

		int key = getIntent().getIntExtra("Fromtopicbutton", 0);
		// Opened once, here: onResume then finds no page to open.
		getIntent().removeExtra("Fromtopicbutton");

		// 1 opens the keyboard settings item and 2 opens the floating item, as if clicked. Any
		// other value opens nothing.
		if (key == 1) {
			openPreferenceItem("keyboard_setting");
		} else {
			if (key == 2) {
				openPreferenceItem("floating");
			}
		}

		branch = (PreferenceCategory) findPreference("grammer_group");
		prefScreen.removePreference(branch);

		branch = (PreferenceCategory) findPreference("speacial_fetures_group");
		prefScreen.removePreference(branch);

		branch = (PreferenceCategory) findPreference("tweaks_group_cat");
		prefScreen.removePreference(branch);

		backupLockedPref = findPreference(this
				.getString(R.string.key_backup_locked));
		backupUnlockedPref = findPreference(this
				.getString(R.string.key_backup_unlocked));
		traceLockedPref = findPreference(this
				.getString(R.string.key_trace_setting_locked));
		traceUnlockedPref = findPreference(this
				.getString(R.string.key_trace_setting_unlocked));

		// Registered once here, while the locked and unlocked preferences get their listener each
		// time updatePurchaseItems re-adds them.
		iabConsumePref = findPreference("iab_purchase_consume");
		iabConsumePref.setOnPreferenceClickListener(this);

		// With testOptionsEnabled false, the test category is emptied, disabled and detached.
		if (testOptionsEnabled == false) {
			PreferenceCategory testOptionCat = (PreferenceCategory) findPreference("test_options");
			testOptionCat.removeAll();
			testOptionCat.setEnabled(false);
			prefScreen.removePreference(testOptionCat);
		}

		iabKeyPref = findPreference("prefs_iab_key");

		userDictPref = findPreference("user_dict_manage");

		appPrefs = getSharedPreferences("com.linpusime_tc.android.teldenix_preferences",
					Context.MODE_PRIVATE);
		prefsEditor = appPrefs.edit();

		settingsHelper = ExpiryManager
					.getInstance(getApplicationContext());

		defaultPrefs = PreferenceManager
					.getDefaultSharedPreferences(this);

		Thread workThread = new Thread(new BackgroundPoster());
		workThread.start();

		allowSuggestionsPref = (CheckBoxPreference) findPreference("settings_key_allow_suggestions_restart");

		/* Initialize IAB helper and wait refresh result */
		String base64EncodedPublicKey = getResources().getString(
				R.string.iab_app_key);
		Log.d(TAG, "Creating IAB helper.");
		// The helper is built with the public key from resources and set up asynchronously.
		// onSetupFinished runs later, after onCreate has returned.
		billingHelper = new BillingHelper(this, base64EncodedPublicKey);
		billingHelper.init();
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		billingHelper
				.startSetup(new BillingHelper.SetupListener() {
					@Override
					public void onSetupFinished(BillingResult result) {
						if (!result.isSuccess()) {
							Toast toast = Toast.makeText(
									getApplicationContext(),
									"Can not connect, " + result,
									Toast.LENGTH_SHORT);
							toast.setGravity(Gravity.CENTER, 0, 0);
							toast.show();
						}

						// Now, let's get an inventory of stuff we own.
						try {
							// The inventory query is attempted even after a failed setup, once the
							// toast has been shown. Any exception it throws is only printed.
							billingHelper.queryInventoryAsync(inventoryListener);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
	}

	// Helper method to create error dialogs
	@SuppressWarnings("deprecation")
	final void showError(String errorDescription) {

		// Logs the description and shows an alert whose single OK button only closes it. Because
		// it builds a dialog, it has to run on a thread with a Looper, normally the UI thread.
		Log.e(TAG, "**** TrivialDrive Error: " + errorDescription);
		String message = "Error: " + errorDescription;

		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// A ListPreference is first synced to the value stored in defaultPrefs. An empty or
		// missing stored value leaves it unchanged.
		if (preference instanceof ListPreference) {
			String preferenceKey = preference.getKey();
			String value = defaultPrefs.getString(preferenceKey, "");
			if (!value.equals("")) {
				((ListPreference) preference).setValue(value);
			}

		}

		String key = preference.getKey();

		// Keys are matched case-insensitively against the resource strings. Locked items start a
		// purchase flow with an empty payload and return true; unlocked items open their activity
		// and return false.
		if (key.equalsIgnoreCase(this
				.getString(R.string.key_trace_setting_locked))) {
			launchPurchaseFlow2("tck_trace","");
			return true;

		} else if (key.equalsIgnoreCase(this
				.getString(R.string.key_trace_setting_unlocked))) {
			Intent i = new Intent(getApplicationContext(), TraceSetting.class);
			startActivity(i);

			return false;
		} else if (key.equalsIgnoreCase(this
				.getString(R.string.key_backup_locked))) {
			launchPurchaseFlow2("tck_backup_restore","");
			return true;
		} else if (key.equalsIgnoreCase(this
				.getString(R.string.key_backup_unlocked))) {
			Intent i = new Intent(getApplicationContext(),
					UserWordsManagement.class);
			startActivity(i);

			return false;
		} else if (key.equalsIgnoreCase(this
				.getString(R.string.key_buy_full_screen_handwriting_locked))) {
			launchPurchaseFlow2("tck_full_screen_handwriting", "");
			return true;

		} else if (key.equalsIgnoreCase("iab_purchase_consume")) {
			Log.d("KaiTest", "IAB Consume Click");
			// The dialog is shown before the worker starts. It is dismissed only when uiHandler
			// receives what 0 or 1, which PurchaseQueryTask or InventoryCallback send.
			progressDialog = ProgressDialog.show(MainSettings.this,
					"Progressing", "Please wait a moment...", true);
			Thread inventoryThread = new Thread(new PurchaseQueryTask(this));
			inventoryThread.start();
			return true;
		}
		// Keys not matched above return false.
		return false;

	}

	/**
	 * Created on the thread that constructs the activity, normally the main one, so messages from
	 * PurchaseQueryTask and the billing callbacks are handled there. what 0 only dismisses
	 * progressDialog, what 1 also refreshes the purchase preferences, and other values are
	 * ignored. Both cases expect progressDialog to have been set by the consume click.
	 */
	Handler uiHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				progressDialog.dismiss();
				break;
			case 1:
				progressDialog.dismiss();
				updatePurchaseItems();
				break;
			}
		}
	};

	ProgressDialog progressDialog;
	private Preference iabKeyPref;
	/**
	 * State handed from launchPurchaseFlow2 to its setup listener, which reads these fields only
	 * when setup finishes. A second call before then overwrites them, so only the latest SKU is
	 * launched.
	 */
	private PreferenceActivity purchaseActivity;
	private int requestCode;
	private String purchasePayload;
	private String pendingSku;

	/**
	 * Records the SKU, request code 10001 and payload, then starts setup and launches the purchase
	 * flow from its callback. The purchase result comes back through onActivityResult into
	 * purchaseListener.
	 */
	private void launchPurchaseFlow2(String sku,String payload) {
		Log.d("owl", "Launching purchase flow" );

		pendingSku = sku;

		requestCode = RC_REQUEST;

		purchasePayload = payload;

		purchaseActivity = this;

		// The purchase is only launched after a fresh setup
		if (!billingHelper.isSetupDone()) {
			billingHelper
					.startSetup(new BillingHelper.SetupListener() {
						@Override
						public void onSetupFinished(BillingResult result) {
							// A failed setup only shows a toast, and no flow is launched.
							if (!result.isSuccess()) {
								Toast toast = Toast.makeText(
										getApplicationContext(),
										"Can not connect, " + result,
										Toast.LENGTH_SHORT);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
							}
							else{
								try {
									Log.d("owl", "before launchPurchaseFlow() and sku is "+pendingSku );
									billingHelper.launchPurchaseFlow(purchaseActivity, pendingSku, requestCode, purchaseListener,purchasePayload);
								} catch (IllegalStateException e) {
									// An IllegalStateException from the launch becomes the retry
									// dialog.
									showError("Please retry a few seconds!");
								}
							}
						}
					});
		}

	}

	private boolean welcomePending = true;
	private boolean testOptionsEnabled = false;
	/**
	 * Keeps exactly one trace preference in the key_preferences category. Both variants are
	 * removed if present, then the unlocked one is added when v is true and the locked one
	 * otherwise, with this activity as its click listener.
	 */
	private void updateTraceSetting(boolean v) {
		this.findPreference("ime_settings");
		PreferenceCategory cat = (PreferenceCategory) this
				.findPreference(this
						.getString(R.string.key_preferences));
		if (v) {
			if (cat.findPreference(getString(
					R.string.key_trace_setting_locked)) != null) {
				cat.removePreference(findPreference(getString(R.string.key_trace_setting_locked)));
			}
			if (cat.findPreference(getString(
					R.string.key_trace_setting_unlocked)) != null) {
				cat.removePreference(findPreference(getString(R.string.key_trace_setting_unlocked)));
			}
			cat.addPreference(traceUnlockedPref);
			traceUnlockedPref.setOnPreferenceClickListener(this);
		} else {
			if (cat.findPreference(getString(
					R.string.key_trace_setting_locked)) != null) {
				cat.removePreference(findPreference(getString(R.string.key_trace_setting_locked)));
			}
			if (cat.findPreference(getString(
					R.string.key_trace_setting_unlocked)) != null) {
				cat.removePreference(findPreference(getString(R.string.key_trace_setting_unlocked)));
			}
			cat.addPreference(traceLockedPref);
			traceLockedPref.setOnPreferenceClickListener(this);
		}


	}
	/**
	 * Same swap as updateTraceSetting for the backup preferences, but in the key_languages_cat
	 * category and removing through the stored fields.
	 */
	private void updateBackupSetting(boolean v) {
		this.findPreference("ime_settings");
		PreferenceCategory cat = (PreferenceCategory) this
				.findPreference(this
						.getString(R.string.key_languages_cat));
		if (v) {
			if (cat.findPreference(getString(
					R.string.key_backup_locked)) != null) {
				cat.removePreference(backupLockedPref);
			}
			if (cat.findPreference(getString(
					R.string.key_backup_unlocked)) != null) {
				cat.removePreference(backupUnlockedPref);
			}
			cat.addPreference(backupUnlockedPref);
			backupUnlockedPref.setOnPreferenceClickListener(this);
		} else {
			if (cat.findPreference(getString(
					R.string.key_backup_locked)) != null) {
				cat.removePreference(backupLockedPref);
			}
			if (cat.findPreference(getString(
					R.string.key_backup_unlocked)) != null) {
				cat.removePreference(backupUnlockedPref);
			}
			cat.addPreference(backupLockedPref);
			backupLockedPref.setOnPreferenceClickListener(this);
		}


	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("recreated", true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Stays true when either string is null. The redirect below therefore needs a readable
		// default input method that does not contain this package name.
		boolean usingThisInputMethod = true;
		defaultInputMethod = Settings.Secure.getString(
				getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);
		packageName = getPackageName();
		if (defaultInputMethod != null && packageName != null) {
			usingThisInputMethod = defaultInputMethod.contains(packageName);
		}

		boolean activitySwitch = false;
		// Opens the first-use setup in a new task and finishes this screen. activitySwitch then
		// suppresses the changelog dialog below, but the rest of onResume still runs.
		if (!usingThisInputMethod) {
			try {
				Intent intent = new Intent(getApplicationContext(),FirstSettingActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				welcomePending = false;
				activitySwitch = true;
				finish();

			} catch (Exception e) {
				Log.d("omar", "firstuse", e);
			}
		}


		/* 取version name */

		PackageManager manager = this.getPackageManager();
		PackageInfo info;

		// Stays empty if the package lookup fails, which disables the changelog check.
		String versionName = "";
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);

			versionName = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}


		/* display changelog depend on version name */

		Log.d(TAG, " current  version:" + versionName);
		Log.d(TAG, "last show version:"
				+ defaultPrefs.getString(this
						.getString(R.string.last_version_show_version_change_log),
						"0"));

		// The changelog shows once per version name. The stored value (default "0") is overwritten
		// before the dialog appears, so a first launch with nothing stored shows it and the next
		// resume does not.
		if(!versionName.equals("") && !activitySwitch && !defaultPrefs.getString(this.getString(R.string.last_version_show_version_change_log), "0").equals(versionName)){
			welcomePending = false;
			defaultPrefs.edit().putString(this.getString(R.string.last_version_show_version_change_log), versionName).commit();

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle( ("V"+versionName+" "+getString(R.string.update)));
			dialog.setMessage(getString(R.string.change_log));
			dialog.setCancelable(true);
			Log.d(TAG, "dialog show");
			dialog.show();
		}


		/* tck keyboard setting*/

		{
			// The first preference of the languages category gets a summary naming every enabled
			// keyboard.
			PreferenceCategory keyboardLanageCat = (PreferenceCategory) this
					.findPreference(this
							.getString(R.string.key_languages_cat));

			Preference languagePref = keyboardLanageCat.getPreference(0);

			ArrayList<KeyboardAddOn> mKeyboards = KeyboardLoader
					.getAllKeyboards(getApplicationContext());

			{

				// This reassignment is what leaves prefsEditor pointing at defaultPrefs for
				// purchaseListener; the editor is not used in this block.
				prefsEditor = defaultPrefs.edit();

				String checked = "";

				// A keyboard counts as enabled when its id reads true in defaultPrefs, defaulting
				// to isDefaultEnabled. For example, enabled keyboards named A and B give the
				// summary "A, B", and none give an empty summary.
				for (int i = 0; i < mKeyboards.size(); i++) {
					KeyboardAddOn key = mKeyboards.get(i);
					boolean isChecked = defaultPrefs.getBoolean(key
							.getId(), key.isDefaultEnabled());
					if (isChecked) {
						if (checked.equals(""))
							checked += key.getName();
						else
							checked += ", " + key.getName();
					}
				}
				languagePref.setSummary(checked);
			}

		}/* tck keyboard setting*/

		// Update purchased items
		updatePurchaseItems();

		{

			settingsHelper.refreshExpiry();

			AnyApplication.settingsOpened = 1;
		}

		// 回來後開啟指定設定頁面

		int key = getIntent().getIntExtra("Fromtopicbutton", 0);
		Log.d("lee key", Integer.toString(key));

		if (key == 1) {
			Log.d("lee", "testtttttttttttttttttttttttttttttttttttttttt");

			openPreferenceItem("keyboard_setting");

			Log.d("lee", "zzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzzz");
		} else if (key == 2) {
			openPreferenceItem("floating");
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Reads the flags from the private purchase file, not defaultPrefs, and rebuilds the backup
	 * and trace entries from them. The full-screen handwriting locked entry is removed whenever it
	 * is present, whatever its flag. It is called after queries, purchases, handler message 1 and
	 * on every resume, and the remove-then-add swaps let it be repeated.
	 */
	public final void updatePurchaseItems() {

		SharedPreferences prefs = getSharedPreferences("com.linpusime_tc.android.teldenix_preferences", Context.MODE_PRIVATE);


		if (prefs.getBoolean("tck_backup_restore", false)) {
			updateBackupSetting(true);
		} else {
			updateBackupSetting(false);
		}

		/*HRW*/
		this.findPreference("ime_settings");
		PreferenceCategory cat = (PreferenceCategory) this.findPreference(this.getString(R.string.key_preferences));
		if (cat.findPreference(getString(
				R.string.key_buy_full_screen_handwriting_locked)) != null) {
			cat.removePreference(findPreference(getString(R.string.key_buy_full_screen_handwriting_locked)));

		}

		if (prefs.getBoolean("tck_trace", false)) {
			updateTraceSetting(true);
		} else {
			updateTraceSetting(false);
		}

	}

	/**
	 * PackageManager throws NameNotFoundException rather than returning null when the lookup
	 * fails.
	 */
	public static PackageInfo getAppPackageInfo(Context context)
			throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	@Override
	public void onBackPressed() {

		super.onBackPressed();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Returning false tells the framework to reject the new value for any preference this
		// listener is registered on.
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("owl", "onActivityResult(" + requestCode + "," + resultCode + "," + data );
		// A null helper skips both the billing handling and the superclass handling.
		if (billingHelper == null)
			return;

		// Pass on the activity result to the helper for handling
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	// Opens the preference with the given key as if it had been clicked
	private void openPreferenceItem(String prefrenceKey) {
		// Finds the adapter position whose item equals the preference with the given key and
		// simulates a click there. When no row matches, including for a key removed with the
		// detached categories, nothing happens.
		PreferenceScreen preferenceScreen = getPreferenceScreen();
		getPreferenceScreen();
		ListAdapter listAdapter = preferenceScreen.getRootAdapter();
		int itemsCount = listAdapter.getCount();

		for (int j = 0; j < itemsCount; j++) {
			if (listAdapter.getItem(j).equals((findPreference(prefrenceKey)))) {
				preferenceScreen.onItemClick(null, null, j, 0);
				Log.e("leeitemnumber", Integer.toString(j));
				break;
			}
		}
	}

	private Preference userDictPref;

}
