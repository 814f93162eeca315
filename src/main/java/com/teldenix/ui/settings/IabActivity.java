/*
 * Shows the user's current expiry type and lets them buy the "premium" in-app item. onCreate reads
 * "expiry_type" from shared preferences and shows it, then creates a BillingHelper and starts its
 * setup. A successful setup sets setupDone and chains an inventory query, whose listener records
 * any owned premium purchase and then sets inventoryReady. The upgrade button only launches the
 * purchase flow once both flags are true, and the purchase result comes back through
 * onActivityResult, which hands it to the helper. Every callback first checks helper for null,
 * because onDestroy clears it while async work may still be pending.
 */
package com.teldenix.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.teldenix.expiry.ExpiryManager;
import com.teldenix.ui.billing.BillingHelper;
import com.teldenix.ui.billing.BillingInventory;
import com.teldenix.ui.billing.BillingResult;
import com.teldenix.ui.billing.Purchase;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;

public class IabActivity extends Activity {
	private static final String TAG = "IabActivity";

	// The helper object
	BillingHelper helper;
	/**
	 * Becomes true when the inventory holds a "premium" purchase or a purchase of "premium"
	 * finishes.
	 */
	boolean premium = false;
	/**
	 * Set by the setup callback, and required together with inventoryReady before a purchase can
	 * start.
	 */
	boolean setupDone = false;
	boolean inventoryReady = false;

	SharedPreferences prefs;
	/**
	 * Maps through showExpiryType to labels: 0 trial, 1 premium, 2 basic.
	 */
	int expiryType = 0;
	public ExpiryManager premiumStore;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the layout for this activity
		setContentView(R.layout.prefs_iab_activity);
		
		// Public key used by the billing helper
		Resources resources = getResources();
		String base64RSA = resources.getString(R.string.iab_app_key);

		// Open the app's shared preferences

		prefs = getSharedPreferences("com.linpusime_tc.android.teldenix_preferences",
				Context.MODE_PRIVATE);
		
		// Listen to changes
		prefs.registerOnSharedPreferenceChangeListener(new SharedPreferences.OnSharedPreferenceChangeListener() {			
					public void onSharedPreferenceChanged(SharedPreferences p,
							String key) {
						// The changed key is ignored and "expiry_type" is re-read from the field
						// prefs, so any preference write re-renders the label.
						int type = prefs.getInt("expiry_type", 0);
						Log.d(TAG, "Expiry type saved:  "
								+ String.valueOf(type));
						showExpiryType(type);
					}
		});
	
		///Read current expiry type
		expiryType = prefs.getInt("expiry_type", 0);
		// Must be assigned before onResume and the billing callbacks run, since both call into it.
		premiumStore = ExpiryManager.getInstance(getApplicationContext());
		showExpiryType(expiryType);
		
		// Create the helper, passing it our context and the public key
		Log.d(TAG, "Creating IAB helper.");
		helper = new BillingHelper(this, base64RSA);

		helper.enableDebugLogging();

		// Start setup. The listener is called once setup completes.
		Log.d(TAG, "Starting setup.");
		helper.startSetup(new BillingHelper.SetupListener() {
			public void onSetupFinished(BillingResult result) {
				Log.d(TAG, "Setup finished.");

				// On failure setupDone stays false, so later upgrade clicks do nothing.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					showError(getString(R.string.iab_error_setting_up) + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (helper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of
				// stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				// Set before the query starts; purchases still wait for inventoryReady.
				setupDone = true;
				helper.queryInventoryAsync(inventoryListener);
			}
		});
		// onResume uses summaryView, and it always runs after onCreate, so this late assignment is
		// enough.
		summaryView = (TextView) findViewById(R.id.time_detector_show);
	}

	/**
	 * Called when the user clicks the buy BT
	 * 
	 * @param v
	 */
	public void onUpgradeAppButtonClicked(View v) {
		Log.d(TAG, "Upgrade button clicked; launching purchase flow for upgrade.");

		String payload = "";
		// Clicks made before setup and inventory have both finished are silently ignored.
		if (setupDone && inventoryReady) {
			// The wait screen stays up until the purchase listener hides it.
			setWaitVisible(true);
			helper.launchPurchaseFlow(this, "premium", 10001, purchaseListener, payload);
		}
	}

	public void onNotBuyButtonClicked(View v) {
		Log.d(TAG, "User reject upgrade this time.");
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// helper is null after onDestroy, so late results are dropped.
		if (helper == null)
			return;

		// Pass on the activity result to the helper for handling
		if (!helper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
		// The helper is disposed after every activity result, whether or not it handled it.
		helper.dispose();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopped = true;
		Log.d(TAG, "Destroying helper.");
		if (helper != null) {
			helper.dispose();
			// Clearing the reference is what makes the pending listeners' null checks return
			// early.
			helper = null;
		}
	}

	// Listener that's called when we finish updating the inventory
	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
		public final void onQueryInventoryFinished(BillingResult result,
				BillingInventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (helper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				showError(getString(R.string.iab_error_querying_inventory) + result);
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			/*
			 * Check for items we own.
			 */

			// Do we have the premium upgrade?
			Purchase premiumPurchase = inventory.getPurchase("premium");

			// Ownership is decided only by whether a purchase exists for the SKU "premium".
			premium = (premiumPurchase != null);
			if (premium) {
				// An owned purchase is stored as expiry type 1 in ExpiryManager and mirrored in
				// the static purchaseType. When nothing is owned, the stored type is left
				// unchanged.
				premiumStore.setExpiryType(1);
				AnyApplication.purchaseType = 1;
			}

			// Hooray, IAB is fully set up!
			setWaitVisible(false);

			Log.d(TAG, "User is " + (premium ? "PREMIUM" : "NOT PREMIUM"));
			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
			// Set last, so the upgrade button only works after the inventory state has been
			// applied.
			inventoryReady = true;
		}
	};

	// Callback for when a purchase is finished
	BillingHelper.PurchaseFinishedListener purchaseListener = new BillingHelper.PurchaseFinishedListener() {
		public final void onPurchaseFinished(BillingResult result,
				Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			// if we were disposed of in the meantime, quit.
			if (helper == null)
				return;

			// On failure the wait screen is hidden and the helper disposed before returning, so
			// the purchase state stays as it was.
			if (result.isFailure()) {
				showError(getString(R.string.iab_error_purchasing) + result);
				setWaitVisible(false);
				helper.dispose();
				return;
			}

			Log.d(TAG, "Purchase successful.");

			// Only the "premium" SKU changes state. Any other SKU just reaches the dispose below.
			if (purchase.getSku().equals("premium")) {
				Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
				showAlert(getString(R.string.iab_thank_you));
				premium = true;
				setWaitVisible(false);
				premiumStore.setExpiryType(1);
				AnyApplication.purchaseType = 1;
			}

			helper.dispose();
			
		}
	};

	// Called when consumption is complete
	BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
		public void onConsumeFinished(Purchase purchase, BillingResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (helper == null)
				return;

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");

			} else {
				showError(getString(R.string.iab_error_consuming) + result);
			}

			// The wait screen is hidden whatever the consumption result.
			setWaitVisible(false);
			Log.d(TAG, "End consumption flow.");
		}
	};

	// Enables or disables the "please wait" screen.
	final void setWaitVisible(boolean vis) {
		// The two screens always toggle opposite each other: true hides screen_main and shows
		// screen_wait.
		findViewById(R.id.screen_main).setVisibility(vis ? View.GONE : View.VISIBLE);
		findViewById(R.id.screen_wait).setVisibility(vis ? View.VISIBLE : View.GONE);
	}

	final void showError(String msg) {
		Log.e(TAG, "**** TrivialDrive Error: " + msg);
		// Errors are logged at error level, then shown in the same dialog as ordinary alerts.
		showAlert(msg);
	}

	final void showAlert(String msg) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(msg);
		bld.setTitle(R.string.iab_alert_title);
		bld.setIcon(R.drawable.e141);
		bld.setInverseBackgroundForced(true);

		// A null listener means the button only dismisses the dialog.
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + msg);
		bld.create().show();
	}

	final void showExpiryType(int type) {
		TextView tv = (TextView) findViewById(R.id.TextView3);
		Log.d(TAG, "The current purchase type:  " + type);
		// Any value outside 0 to 2, for example 3, is only logged and leaves the previous text in
		// place.
		switch (type) {
		case 0:
			tv.setText(R.string.iab_trial_expiry);
			break;
		case 1:
			tv.setText(R.string.iab_premium_expiry);
			break;
		case 2:
			tv.setText(R.string.iab_basic_expiry);
			break;
		default:
			Log.d(TAG, "Unknown type");
			break;
		}

	}

private TextView summaryView;
private boolean stopped = false;
private int delayMs = 1000;
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
		stopped = false;
		// Runs every time the activity returns to the foreground, so the label picks up changes
		// made while it was hidden.
		premiumStore.refreshExpiry();
		summaryView.setText(R.string.iab_premium_summary);
		showExpiryType(prefs.getInt("expiry_type", 0));
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		stopped = true;
	}
	
	public Handler handler = new Handler() {		
		public void handleMessage(Message msg) {			
			super.handleMessage(msg);			
			// Message what 1 refreshes expiry, shows the premium label without reading prefs, and
			// sets stopped. Other values are ignored.
			switch (msg.what){
			case 1:
			{
				
				premiumStore.refreshExpiry();
				summaryView.setText(getString(R.string.iab_premium_summary));
				showExpiryType(1);
				stopped = true;
			}
				break;			
			}			
		}		
	};
}
