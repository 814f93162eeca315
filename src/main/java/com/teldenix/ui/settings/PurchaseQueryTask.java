/*
 * Runs on a worker thread started by the consume preference. If billing setup is not done, it
 * starts setup with a BillingSetupCallback chain; otherwise it only sends what = 0, which
 * dismisses the progress dialog.
 */
package com.teldenix.ui.settings;

import android.os.Message;

import com.teldenix.ui.billing.BillingHelper;

final class PurchaseQueryTask implements Runnable {
    final MainSettings settings;

    PurchaseQueryTask(MainSettings settings) {
        this.settings = settings;
    }

    @Override
    public final void run() {
        if (!this.settings.billingHelper.isSetupDone()) {
            BillingHelper helper = this.settings.billingHelper;
            BillingSetupCallback setupCallback = new BillingSetupCallback(this);
            helper.startSetup(setupCallback);
        } else {
            Message message = new Message();
            message.what = 0;
            this.settings.uiHandler.sendMessage(message);
        }

    }
}
