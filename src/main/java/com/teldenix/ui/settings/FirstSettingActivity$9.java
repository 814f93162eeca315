/*
 * Handles the end of billing setup: on success it starts the inventory query, whose result goes to
 * the activity's inventoryListener, and on failure it shows a short toast with the result text.
 */
package com.teldenix.ui.settings;

import android.widget.Toast;

import com.teldenix.ui.billing.BillingHelper;
import com.teldenix.ui.billing.BillingResult;

final class FirstSettingActivity$9
implements BillingHelper.SetupListener {
    final FirstSettingActivity activity;

    FirstSettingActivity$9(FirstSettingActivity firstSettingActivity) {
        this.activity = firstSettingActivity;
    }

    @Override
    public final void onSetupFinished(BillingResult billingResult) {
        if (!billingResult.isSuccess()) {
            // Duration 0 is Toast.LENGTH_SHORT, and gravity 17 is Gravity.CENTER.
            Toast toast = Toast.makeText(this.activity.getApplicationContext(), "Can not connect, " + billingResult, 0);
            toast.setGravity(17, 0, 0);
            toast.show();
        } else {
            try {
                // Relies on onCreate assigning inventoryListener before startSetup, so the
                // listener passed here is never null.
                this.activity.billingHelper.queryInventoryAsync(this.activity.inventoryListener);
                return;
            }
            catch (IllegalStateException illegalStateException) {
                illegalStateException.printStackTrace();
            }
        }
    }
}
