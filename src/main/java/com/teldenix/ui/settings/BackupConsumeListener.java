/*
 * Completes the consumption of an owned backup-and-restore item. On success it clears that item's
 * flag in the app's private preferences, so the settings screen shows it as locked again on its
 * next refresh. On failure it only logs.
 */
package com.teldenix.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.teldenix.ui.billing.BillingHelper;
import com.teldenix.ui.billing.BillingResult;
import com.teldenix.ui.billing.Purchase;

final class BackupConsumeListener
		implements BillingHelper.ConsumeListener {
	final InventoryCallback inventoryCallback;

	BackupConsumeListener( InventoryCallback inventoryCallback ) {
		this.inventoryCallback = inventoryCallback;
	}

	@Override
	public final void onConsumeFinished( Purchase purchase, BillingResult result ) {
		Log.d( "KaiTest", "consume finished, result:" + result );
		if ( result.isSuccess() ){
			Log.d( "KaiTest", "Test purchase is consumed." );
			SharedPreferences prefs = this.inventoryCallback.setupCallback.task.settings.getSharedPreferences( "com.linpusime_tc.android.teldenix_preferences", Context.MODE_PRIVATE );
			SharedPreferences.Editor editor = prefs.edit();
			// apply() changes the in-memory value at once and writes the file in the background.
			editor.putBoolean( "tck_backup_restore", false );
			editor.apply();
		} else {
			Log.d( "KaiTest", "Test purchase is not consumed." );
		}
	}
}
