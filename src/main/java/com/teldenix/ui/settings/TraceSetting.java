/*
 * Keeps the trace-input preference screen consistent. When either trace_input or
 * zhuyin_trace_input is checked, the normal_input screen is disabled with its "on" summary and
 * save_trace, trace_color and trace_width are enabled; with both off the reverse holds and
 * save_trace is also unchecked. onResume applies this rule from the stored values, while
 * onPreferenceChange uses the new value of the box being changed and the stored value of the
 * other. onResume also locks zhuyin trace off for one value of AnyApplication.currentInputMethod.
 */
package com.teldenix.ui.settings;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;

public final class TraceSetting extends PreferenceActivity implements Preference.OnPreferenceChangeListener {
  /**
   * Set once in onCreate from prefs_trace keys, then read by onResume and onPreferenceChange.
   */
  CheckBoxPreference zhuyinTracePref, traceInputPref, saveTracePref;
  PreferenceScreen normalInputScreen;
  ListPreference traceColorPref, traceWidthPref;

  @Override
  protected final void onCreate(Bundle savedInstanceState) {
    // Set-Up the screen layout
    super.onCreate(savedInstanceState);

    if (savedInstanceState != null) {
      savedInstanceState.getBoolean("recreated");
    }

    setContentView(R.layout.ad_layout);

    findViewById(R.id.ad_layout);
    LinearLayout.LayoutParams parms 		= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    parms.leftMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
    parms.rightMargin=(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
    parms.gravity= Gravity.CENTER;

    // initial and register event listener
    addPreferencesFromResource(R.layout.prefs_trace);
    // Each key must exist in prefs_trace, since a missing one leaves a null field that onResume
    // dereferences.
    traceInputPref = (CheckBoxPreference)findPreference("trace_input");
    zhuyinTracePref = (CheckBoxPreference)findPreference("zhuyin_trace_input");
    saveTracePref = (CheckBoxPreference)findPreference("save_trace");
    // Only the two trace boxes get the listener, because they alone decide which other preferences
    // are enabled.
    traceInputPref.setOnPreferenceChangeListener(this);
    zhuyinTracePref.setOnPreferenceChangeListener(this);
    normalInputScreen = (PreferenceScreen)findPreference("normal_input");
    traceColorPref = (ListPreference)findPreference("trace_color");
    traceWidthPref = (ListPreference)findPreference("trace_width");
  }

  @Override
  protected final void onResume() {
    super.onResume();

    // The box is unchecked before the test below, so that test then counts zhuyin trace as off.
    if (AnyApplication.currentInputMethod == 2) {
      zhuyinTracePref.setChecked(false);
      zhuyinTracePref.setEnabled(false);
    }
    else {
      zhuyinTracePref.setEnabled(true);
    }

    // For example, trace_input off with zhuyin_trace_input on still takes this branch.
    if (traceInputPref.isChecked() ||zhuyinTracePref.isChecked()) {// trace input is on
      normalInputScreen.setSummary(R.string.normal_gesture_on);
      normalInputScreen.setEnabled(false);
      saveTracePref.setEnabled(true);
      traceColorPref.setEnabled(true);
      traceWidthPref.setEnabled(true);
    }
    else {// normal input
      normalInputScreen.setSummary(R.string.normal_gesture_off);
      normalInputScreen.setEnabled(true);
      saveTracePref.setEnabled(false);
      // The box is unchecked as well as disabled, so saving traces is not left on while both trace
      // modes are off.
      saveTracePref.setChecked(false);
      traceColorPref.setEnabled(false);
      traceWidthPref.setEnabled(false);
    }

  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue) {
    // NOTE: need to check new value since it will not be written in SharePreference now
    if (preference == traceInputPref) {
      // A checkbox passes a Boolean and true is boxed to Boolean.TRUE, so equals matches only a
      // checked new value. Unchecking trace_input while zhuyin trace stays checked falls to the
      // next test and keeps trace mode on.
      if (newValue.equals(true)) {// traceInputPref is checked
        normalInputScreen.setSummary(R.string.normal_gesture_on);
        normalInputScreen.setEnabled(false);
        saveTracePref.setEnabled(true);
        traceColorPref.setEnabled(true);
        traceWidthPref.setEnabled(true);
      }
      else if (zhuyinTracePref.isChecked()) {// zhuyinTracePref is checked
        normalInputScreen.setSummary(R.string.normal_gesture_on);
        normalInputScreen.setEnabled(false);
        saveTracePref.setEnabled(true);
        traceColorPref.setEnabled(true);
        traceWidthPref.setEnabled(true);
      }
      else {// normal input
        normalInputScreen.setSummary(R.string.normal_gesture_off);
        normalInputScreen.setEnabled(true);
        saveTracePref.setEnabled(false);
        saveTracePref.setChecked(false);
        traceColorPref.setEnabled(false);
        traceWidthPref.setEnabled(false);
      }
    }

    // This is a separate if, not an else-if, but a preference equals at most one of the two
    // fields, so at most one block runs.
    if (preference == zhuyinTracePref) {
      if (newValue.equals(true)) {// zhuyinTracePref is Checked
        normalInputScreen.setSummary(R.string.normal_gesture_on);
        normalInputScreen.setEnabled(false);
        saveTracePref.setEnabled(true);
        traceColorPref.setEnabled(true);
        traceWidthPref.setEnabled(true);
      }
      else if (traceInputPref.isChecked()) {// TraceInputPref is Checked
        normalInputScreen.setSummary(R.string.normal_gesture_on);
        normalInputScreen.setEnabled(false);
        saveTracePref.setEnabled(true);
        traceColorPref.setEnabled(true);
        traceWidthPref.setEnabled(true);
      }
      else {// normal input
        normalInputScreen.setSummary(R.string.normal_gesture_off);
        normalInputScreen.setEnabled(true);
        saveTracePref.setEnabled(false);
        saveTracePref.setChecked(false);
        traceColorPref.setEnabled(false);
        traceWidthPref.setEnabled(false);
      }
    }

    // Returning true lets the checkbox store the new value, while false would keep the old one.
    return true;
  }

  @Override
  protected final void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // tag that the activity is recreated
    out.putBoolean("recreated", true);
  }

}
