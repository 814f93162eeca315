/*
 * Walks the four-step setup guide and checks that exactly one row is clickable at a time while
 * earlier rows show their tick. Each step is a tap, followed by faking its outcome in
 * Robolectric's shadows: the enabled input methods, the secure default input method, then the
 * overlay permission. After each step onWindowFocusChanged(true) is called, because that is where
 * the guide re-reads this state; without it the pending row would not move. The second test checks
 * that destroying the guide while keyboard data is still loading also dismisses the loading
 * dialog.
 */
package com.teldenix.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import com.linpusime_tc.android.teldenix.R;
import com.teldenix.AnySoftKeyboard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FirstSettingActivityTest {

	/**
	 * Maps a step number to its row view. Any number other than 1 to 3, including 5, yields
	 * layout4.
	 */
	private static View row(FirstSettingActivity guide, int n) {
		return n == 1 ? guide.layout1 : n == 2 ? guide.layout2 : n == 3 ? guide.layout3 : guide.layout4;
	}

	/** The one row the user can tap; earlier ones show as done (tick visible). */
	private static void assertPendingRow(FirstSettingActivity guide, int pending) {
		View[] ticks = {guide.guiderImage1, guide.guiderImage2, guide.guiderImage3, guide.guiderImage4};
		for (int n = 1; n <= 4; n++) {
			// With pending set to 5, every row is unclickable and all four ticks show, which is
			// the finished state asserted near the end.
			assertEquals("row " + n, n == pending, row(guide, n).isClickable());
			assertEquals("tick " + n, n < pending, ticks[n - 1].getVisibility() == View.VISIBLE);
		}
	}

	@Test
	public void eachRowOpensItsStepAndFinishedRowsShowAsDone() {
		// This static flag is shared across tests. The second test sets it to false to get the
		// loading dialog and restores true in its finally block.
		AnySoftKeyboard.dataLoaded = true;
		ShadowSettings.setCanDrawOverlays(false);
		FirstSettingActivity guide = Robolectric.buildActivity(FirstSettingActivity.class).setup().get();
		Context context = guide;
		guide.onWindowFocusChanged(true);
		assertPendingRow(guide, 1);
		assertEquals(View.INVISIBLE, guide.startButton.getVisibility());

		guide.layout1.performClick();
		assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(guide).getNextStartedActivity().getAction());
		// A single enabled input method whose service is the app's keyboard class is what moves
		// the guide from row 1 to row 2.
		InputMethodInfo ime = new InputMethodInfo(context.getPackageName(), AnySoftKeyboard.class.getName(), "ime", null);
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		shadowOf(imm).setEnabledInputMethodInfoList(Collections.singletonList(ime));
		guide.onWindowFocusChanged(true);
		assertPendingRow(guide, 2);

		guide.layout2.performClick();
		// The default input method is stored as package slash class name, the same component the
		// enabled entry above names.
		Settings.Secure.putString(guide.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				context.getPackageName() + "/" + AnySoftKeyboard.class.getName());
		guide.onWindowFocusChanged(true);
		assertPendingRow(guide, 3);

		guide.layout3.performClick();
		assertEquals(Keyboards.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		guide.onWindowFocusChanged(true);
		assertPendingRow(guide, 4);

		guide.layout4.performClick();
		Intent overlay = shadowOf(guide).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
		assertEquals("package:" + context.getPackageName(), overlay.getDataString());
		// Granting overlays is the last condition, after which every step is done and the start
		// button turns visible.
		ShadowSettings.setCanDrawOverlays(true);
		guide.onWindowFocusChanged(true);
		assertPendingRow(guide, 5);
		assertEquals(View.VISIBLE, guide.startButton.getVisibility());
		guide.startButton.performClick();
		assertTrue(guide.isFinishing());
	}

	@Test
	public void closingTheGuideWhileTheKeyboardDataLoadsTakesTheLoadingDialogAlong() {
		Context context = RuntimeEnvironment.getApplication();
		InputMethodInfo ime = new InputMethodInfo(context.getPackageName(), AnySoftKeyboard.class.getName(), "ime", null);
		shadowOf((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(Collections.singletonList(ime));
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD,
				context.getPackageName() + "/" + AnySoftKeyboard.class.getName());
		AnySoftKeyboard.dataLoaded = false;
		try {
			ActivityController<FirstSettingActivity> guide = Robolectric.buildActivity(FirstSettingActivity.class).setup();
			Dialog loading = ShadowDialog.getLatestDialog();
			assertTrue(loading.isShowing());
			// The lifecycle runs in order, pause then stop then destroy, and the dialog must no
			// longer be showing once destroy returns.
			guide.pause().stop().destroy();
			assertFalse(loading.isShowing());
		} finally {
			AnySoftKeyboard.dataLoaded = true;
		}
	}
}
