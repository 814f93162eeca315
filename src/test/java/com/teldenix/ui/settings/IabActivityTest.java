/*
 * Checks that the upgrade page shows the text for the expiry type held by ExpiryManager. It also
 * checks that an upgrade attempt, refused under test, leaves that type unchanged. setUp resets the
 * manager singleton so each test starts from the default type. The page text is read only after
 * the main looper has run its posted work.
 */
package com.teldenix.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;
import com.teldenix.expiry.ExpiryManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class IabActivityTest {
	private Context context;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		SettingsTestUtil.resetExpiryManager();
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("com.linpusime_tc.android.teldenix_preferences", Context.MODE_PRIVATE);
	}

	/**
	 * Builds a new page on every call, so each read reflects the type set just before it.
	 */
	private String shownType() {
		IabActivity activity = Robolectric.buildActivity(IabActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return ((TextView) activity.findViewById(R.id.TextView3)).getText().toString();
	}

	@Test
	public void showsTheTextOfTheStoredExpiryType() {
		ExpiryManager manager = ExpiryManager.getInstance(context);
		// With no type set the trial text shows; type 2 maps to the basic text and type 1 to the
		// premium text.
		assertEquals(context.getString(R.string.iab_trial_expiry), shownType());
		manager.setExpiryType(2);
		assertEquals(context.getString(R.string.iab_basic_expiry), shownType());
		manager.setExpiryType(1);
		assertEquals(context.getString(R.string.iab_premium_expiry), shownType());
	}

	@Test
	public void upgradeIsRefusedAndTheTypeStays() {
		ExpiryManager.getInstance(context).setExpiryType(2);
		IabActivity activity = Robolectric.buildActivity(IabActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		activity.onUpgradeAppButtonClicked(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		// Using -1 as the default makes a missing key fail. The type must still be stored as 2,
		// and no purchase type may have been recorded.
		assertEquals(2, prefs.getInt("expiry_type", -1));
		assertEquals(0, AnyApplication.purchaseType);
		assertEquals(context.getString(R.string.iab_basic_expiry),
				((TextView) activity.findViewById(R.id.TextView3)).getText().toString());
	}
}
