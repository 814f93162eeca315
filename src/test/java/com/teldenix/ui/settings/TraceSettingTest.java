/*
 * Tests the trace settings screen by tapping its rows, reading the default SharedPreferences and
 * checking which rows are enabled. The last steps check that building an ImeHarness copies the
 * stored choices into AnyApplication's static fields. Each test sets the static currentInputMethod
 * before building the activity, because the third test shows that its value decides whether the
 * zhuyin row is enabled.
 */
package com.teldenix.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.linpusime_tc.android.teldenix.AnyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TraceSettingTest {

	@Test
	public void traceInputIsStoredAndEnablesItsOptions() {
		// The field is static and outlives a test, so it is set explicitly here rather than left
		// to an earlier test.
		AnyApplication.currentInputMethod = 0;
		TraceSetting activity = Robolectric.buildActivity(TraceSetting.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertFalse(activity.findPreference("save_trace").isEnabled());
		assertTrue(activity.findPreference("normal_input").isEnabled());

		// Turning trace input on is expected to enable save_trace and disable normal_input at the
		// same time.
		SettingsTestUtil.tapPreference(activity, "trace_input");
		assertTrue(prefs.getBoolean("trace_input", false));
		assertTrue(activity.findPreference("save_trace").isEnabled());
		assertFalse(activity.findPreference("normal_input").isEnabled());

		SettingsTestUtil.tapPreference(activity, "save_trace");
		assertTrue(prefs.getBoolean("save_trace", false));
		// The default passed here is also "1", so this holds whether the key is stored as "1" or
		// not stored at all.
		assertEquals("1", prefs.getString("trace_color", "1"));
	}

	/**
	 * Taps a list preference, clicks the given row of the dialog it opens (the row doubles as
	 * position and id), then dismisses the dialog and idles the main looper so work it posted runs
	 * before the next step.
	 */
	private static void pick(TraceSetting activity, String key, int row) {
		SettingsTestUtil.tapPreference(activity, key);
		android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, row, row);
		dialog.dismiss();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	@Test
	public void traceChoicesAreReadByTheKeyboard() {
		AnyApplication.currentInputMethod = 0;
		TraceSetting activity = Robolectric.buildActivity(TraceSetting.class).setup().get();
		SettingsTestUtil.tapPreference(activity, "trace_input");
		SettingsTestUtil.tapPreference(activity, "zhuyin_trace_input");
		SettingsTestUtil.tapPreference(activity, "save_trace");
		// The asserts below expect the picked row plus one: row 2 gives a colour of 3 and row 1 a
		// width of 2.
		pick(activity, "trace_color", 2);
		pick(activity, "trace_width", 1);

		// Nothing is called on the harness; the asserts rely on constructing it to load the stored
		// choices into AnyApplication.
		new com.teldenix.ImeHarness(android.text.InputType.TYPE_CLASS_TEXT);
		assertTrue(AnyApplication.traceInput);
		assertTrue(AnyApplication.zhuyinTraceInput);
		assertTrue(AnyApplication.saveTrace);
		assertEquals(3, AnyApplication.traceColor);
		assertEquals(2, AnyApplication.traceWidth);
	}

	@Test
	public void zhuyinTraceIsOffWhileTheInputMethodIsRestricted() {
		AnyApplication.currentInputMethod = 2;
		try {
			TraceSetting activity = Robolectric.buildActivity(TraceSetting.class).setup().get();
			assertFalse(activity.findPreference("zhuyin_trace_input").isEnabled());
		} finally {
			// Restored even if the build or the assert throws, so later tests see the value the
			// other tests use.
			AnyApplication.currentInputMethod = 0;
		}
	}
}
