/*
 * Settings screen for the handwriting reaction time: a seek bar from 0 to 9 whose position is
 * loaded from the reactiontime preference on resume. The position is mirrored in reactionTime and
 * in a text label as the bar moves, and saved on pause. The label shows the position plus 1, so
 * the values displayed run from 1 to 10.
 */
package com.teldenix.ui.settings;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.linpusime_tc.android.teldenix.R;

public class hwReactionTime extends Activity implements
		SeekBar.OnSeekBarChangeListener {

	private SeekBar reactionBar;
	private TextView reactionValue;
	private SharedPreferences prefs;
	private int reactionTime;
	private SharedPreferences.Editor prefsEditor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reactiontime);
		reactionBar = (SeekBar) findViewById(R.id.reactionseekbar);
		// Maximum 9 gives ten positions, 0 through 9.
		reactionBar.setMax(9);
		reactionBar.setOnSeekBarChangeListener(this);
		reactionValue = (TextView) findViewById(R.id.reactiontext);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is kept and reused by every onPause.
		prefsEditor = prefs.edit();
		findViewById(R.id.settingreactiontimead);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		int padding = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
						.getDisplayMetrics());
		lp.leftMargin = padding;
		lp.rightMargin = padding;
		lp.gravity = Gravity.CENTER;

	}

	@Override
	protected void onResume() {

		super.onResume();
		// Default 3, shown as 4 in the label.
		reactionTime = prefs.getInt("reactiontime", 3);
		reactionBar.setProgress(reactionTime);
		reactionValue.setText(getResources().getString(R.string.current_value)
				+ (reactionTime + 1));
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		reactionBar.setProgress(progress);
		reactionTime = progress;
		// The label adds 1 to the position, e.g. the top position 9 shows 10.
		reactionValue.setText(getResources().getString(R.string.current_value)
				+ (progress + 1));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// reactionTime follows every change, by touch, keys or accessibility, so onPause saves
		// the position shown.
		reactionTime = reactionBar.getProgress();
	}

	@Override
	protected void onPause() {
		super.onPause();
		prefsEditor.putInt("reactiontime", reactionTime);
		// commit writes synchronously, so the value is stored before the pause completes.
		prefsEditor.commit();
	}

}
