/*
 * Handles the owned-items answer on the consume path. For each of the backup, trace and theme
 * items present in the inventory it starts an asynchronous consume with a matching listener,
 * pausing after each check. It may then set have_bought_any_items, tells the activity's uiHandler
 * to dismiss the progress dialog and refresh the purchase preferences, and disposes the helper.
 * Every callback here reaches the MainSettings instance through setupCallback.task.settings.
 */
package com.teldenix.ui.settings;

import android.content.SharedPreferences;
import android.os.Message;
import android.util.Log;

import com.teldenix.ui.billing.BillingHelper;
import com.teldenix.ui.billing.BillingInventory;
import com.teldenix.ui.billing.BillingResult;
import com.teldenix.ui.billing.Purchase;

final class InventoryCallback
        implements BillingHelper.InventoryListener {
    final BillingSetupCallback setupCallback;

    InventoryCallback(BillingSetupCallback setupCallback) {
        this.setupCallback = setupCallback;
    }

    @Override
    public final void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
        new StringBuilder("get purchased items from service  result = ").append(result);
        // When the activity's helper is null nothing is done, and no message reaches uiHandler.
        if (this.setupCallback.task.settings.billingHelper != null) {
            if (result.isFailure()) {
                // A failed query disposes the helper without posting a message to uiHandler.
                this.setupCallback.task.settings.billingHelper.dispose();
            } else {
                SharedPreferences prefs = this.setupCallback.task.settings.getSharedPreferences("com.linpusime_tc.android.teldenix_preferences", 0);
                SharedPreferences.Editor editor = prefs.edit();
                Purchase purchase;
                if ((purchase = inventory.getPurchase("tck_backup_restore")) != null) {
                    Log.d("KaiTest", "Backup is paid");
                    Log.d("KaiTest", "backup purchase consume start.");
                    this.setupCallback.task.settings.billingHelper.consumeAsync(purchase, new BackupConsumeListener(this));
                } else {
                    Log.d("KaiTest", "Backup is not paid");
                }

                // Each sleep blocks the thread this callback runs on for 1000 ms, so the three
                // together delay the handler message by about three seconds.
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                purchase = inventory.getPurchase("tck_trace");
                if (purchase != null) {
                    Log.d("KaiTest", "trace is paid");
                    Log.d("KaiTest", "trace purchase consume start.");
                    this.setupCallback.task.settings.billingHelper.consumeAsync(purchase, new TraceConsumeListener(this));
                } else {
                    Log.d("KaiTest", "trace is not paid");
                }

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                purchase = inventory.getPurchase("tck_themes");
                if (purchase != null) {
                    Log.d("KaiTest", "theme is paid");
                    Log.d("KaiTest", "theme purchase consume start.");
                    this.setupCallback.task.settings.billingHelper.consumeAsync(purchase, new ThemeConsumeListener(this));
                } else {
                    Log.d("KaiTest", "theme is not paid");
                }

                try {
                    Thread.sleep(1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The flags are read after the consumes were started. have_bought_any_items
                // becomes true only when all three read false here, for example when none of the
                // items was ever flagged, since every flag defaults to false.
                if (!prefs.getBoolean("tck_backup_restore", false)
                        && !prefs.getBoolean("tck_trace", false)
                        && !prefs.getBoolean("tck_themes", false)) {
                    editor.putBoolean("have_bought_any_items", true);
                    editor.apply();
                }

                // what = 1 makes uiHandler dismiss progressDialog and call updatePurchaseItems on
                // the handler's thread.
                Message message = new Message();
                message.what = 1;
                this.setupCallback.task.settings.uiHandler.sendMessage(message);
                this.setupCallback.task.settings.billingHelper.dispose();
            }
        }
    }
}
