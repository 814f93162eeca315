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
		AnyApplication.currentInputMethod = 0;
		TraceSetting activity = Robolectric.buildActivity(TraceSetting.class).setup().get();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		assertFalse(activity.findPreference("save_trace").isEnabled());
		assertTrue(activity.findPreference("normal_input").isEnabled());

		SettingsTestUtil.tapPreference(activity, "trace_input");
		assertTrue(prefs.getBoolean("trace_input", false));
		assertTrue(activity.findPreference("save_trace").isEnabled());
		assertFalse(activity.findPreference("normal_input").isEnabled());

		SettingsTestUtil.tapPreference(activity, "save_trace");
		assertTrue(prefs.getBoolean("save_trace", false));
		assertEquals("1", prefs.getString("trace_color", "1"));
	}

	@Test
	public void zhuyinTraceIsOffWhileTheInputMethodIsRestricted() {
		AnyApplication.currentInputMethod = 2;
		try {
			TraceSetting activity = Robolectric.buildActivity(TraceSetting.class).setup().get();
			assertFalse(activity.findPreference("zhuyin_trace_input").isEnabled());
		} finally {
			AnyApplication.currentInputMethod = 0;
		}
	}
}
