/*
 * Receives the billing inventory query result and sets the activity's isPremium flag when any one
 * of five product ids has a purchase. The result is acted on only when the activity still holds a
 * helper and the query did not fail; the helper is then disposed.
 */
package com.teldenix.ui.settings;

import com.teldenix.ui.billing.BillingHelper;
import com.teldenix.ui.billing.BillingInventory;
import com.teldenix.ui.billing.BillingResult;

final class FirstSettingActivity$8
implements BillingHelper.InventoryListener {
    final FirstSettingActivity activity;

    FirstSettingActivity$8(FirstSettingActivity firstSettingActivity) {
        this.activity = firstSettingActivity;
    }

    @Override
    public final void onQueryInventoryFinished(BillingResult billingResult, BillingInventory billingInventory) {
        // With a null helper or a failed query nothing changes, isPremium keeps the false set in
        // onCreate, and the helper is not disposed here.
        if (this.activity.billingHelper != null && !billingResult.isFailure()) {
            // The ids are checked in order and the first owned one wins, but each branch sets the
            // same flag, so the order does not change the outcome.
            if (billingInventory.getPurchase("premium") != null) {
                this.activity.isPremium = true;
            } else if (billingInventory.getPurchase("tck_backup_restore") != null) {
                this.activity.isPremium = true;
            } else if (billingInventory.getPurchase("tck_full_screen_handwriting") != null) {
                this.activity.isPremium = true;
            } else if (billingInventory.getPurchase("tck_trace") != null) {
                this.activity.isPremium = true;
            } else if (billingInventory.getPurchase("tck_themes") != null) {
                this.activity.isPremium = true;
            }
            this.activity.billingHelper.dispose();
        }
    }
}
