/*
 * Receives the result of the billing setup that PurchaseQueryTask starts. On failure it shows a
 * toast with the result. On success it asks the helper for the owned items and hands the answer to
 * an InventoryCallback chained back to this object, which is how later callbacks reach the
 * activity.
 */
package com.teldenix.ui.settings;

import android.widget.Toast;

import com.teldenix.ui.billing.BillingHelper;
import com.teldenix.ui.billing.BillingResult;

final class BillingSetupCallback implements BillingHelper.SetupListener {
    final PurchaseQueryTask task;

    BillingSetupCallback(PurchaseQueryTask task) {
        this.task = task;
    }

    @Override
    public final void onSetupFinished(BillingResult result) {
        if (!result.isSuccess()) {
            Toast toast = Toast.makeText(this.task.settings.getApplicationContext(), "Can not connect, " + result, 0);
            toast.setGravity(17, 0, 0);
            toast.show();
        } else {
            try {
                this.task.settings.billingHelper.queryInventoryAsync(new InventoryCallback(this));
            } catch (IllegalStateException e) {
                this.task.settings.showError("Please retry a few seconds!");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
