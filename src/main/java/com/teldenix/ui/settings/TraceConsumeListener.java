/*
 * Completes the consumption of an owned trace item started by InventoryCallback. On success it
 * sets tck_trace to false in the app's private preferences; on failure it only logs and leaves the
 * flag as it was.
 */
package com.teldenix.ui.settings;

import android.content.SharedPreferences;
import android.util.Log;

import com.teldenix.ui.billing.BillingHelper;
import com.teldenix.ui.billing.BillingResult;
import com.teldenix.ui.billing.Purchase;

final class TraceConsumeListener implements BillingHelper.ConsumeListener {
    final InventoryCallback inventoryCallback;

    TraceConsumeListener(InventoryCallback inventoryCallback) {
        this.inventoryCallback = inventoryCallback;
    }

    @Override
    public final void onConsumeFinished(Purchase purchase, BillingResult result) {
        Log.d("KaiTest", "consume finished, result:" + result);

        SharedPreferences prefs;
        if (result.isSuccess()) {
            Log.d("KaiTest", "Test purchase is consumed.");
            prefs = this.inventoryCallback.setupCallback.task.settings.getSharedPreferences("com.linpusime_tc.android.teldenix_preferences", 0);
            SharedPreferences.Editor editor = prefs.edit();
            // With tck_trace false, the next updatePurchaseItems puts the locked trace preference
            // back in place of the unlocked one.
            editor.putBoolean("tck_trace", false);
            editor.apply();
        } else {
            Log.d("KaiTest", "Test purchase is not consumed.");
        }
    }
}
