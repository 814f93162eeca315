package com.teldenix.ui.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app store's in-app billing service, which can't be had here. It answers
 * "not purchased": setup succeeds, the inventory is empty, every purchase fails without starting
 * an activity. Callbacks come on the main thread; after dispose() the helper can be set up again.
 * Only a test's own call to {@link #ownForTest(String)} puts a purchase in the inventory.
 */
public class BillingHelper {

	public interface SetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
	}

	public interface PurchaseFinishedListener {
		void onPurchaseFinished(BillingResult result, Purchase purchase);
	}

	public interface ConsumeListener {
		void onConsumeFinished(Purchase purchase, BillingResult result);
	}

	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;

	/** Purchases set by a test; nothing in the app writes here. */
	private static final Map<String, Purchase> owned = new HashMap<String, Purchase>();

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private boolean setupDone;

	public BillingHelper(Context context, String base64PublicKey) {
	}

	/** Test hook: the inventory reports a purchase of sku from now on. */
	public static void ownForTest(String sku) {
		owned.put(sku, new Purchase("inapp", sku));
	}

	/** Test hook: forgets every purchase set by a test. */
	public static void clearForTest() {
		owned.clear();
	}

	public void init() {
	}

	public void enableDebugLogging() {
	}

	public void flagEndAsync() {
	}

	public boolean isSetupDone() {
		return setupDone;
	}

	public void startSetup(final SetupListener listener) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				setupDone = true;
				listener.onSetupFinished(new BillingResult(RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final InventoryListener listener) {
		final BillingInventory inventory = new BillingInventory();
		inventory.purchases.putAll(owned);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onQueryInventoryFinished(new BillingResult(RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final PurchaseFinishedListener listener, String payload) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onPurchaseFinished(new BillingResult(RESULT_BILLING_UNAVAILABLE,
						"Billing service unavailable on device."), null);
			}
		});
	}

	/**
	 * Always false, even for the request code passed to launchPurchaseFlow, whereas a helper that
	 * started a purchase activity would claim that activity's result.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(final Purchase purchase, final ConsumeListener listener) {
		owned.remove(purchase.getSku());
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				listener.onConsumeFinished(purchase, new BillingResult(RESULT_OK, "Successful consume of sku " + purchase.getSku()));
			}
		});
	}

	public void dispose() {
		setupDone = false;
	}
}
