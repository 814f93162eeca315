/*
 * Settings screen for the handwriting pen size: a seek bar from 0 to 10 whose position is loaded
 * from the pensize preference on resume. The position is mirrored in penSize and in a text label
 * as the bar moves, and written back on pause. The label shows the position plus 5, so the sizes
 * displayed run from 5 to 15.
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

public class hwPenSize extends Activity
	implements SeekBar.OnSeekBarChangeListener{

	private SeekBar penSizeBar;
	private TextView penSizeValue;
	private SharedPreferences prefs;
	private int penSize;
	private SharedPreferences.Editor prefsEditor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.seekbar);
		penSizeBar = (SeekBar)findViewById(R.id.seekbar);
		penSizeBar.setMax(10);
		penSizeBar.setOnSeekBarChangeListener(this);
		penSizeValue = (TextView)findViewById(R.id.seekbarvalue);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// One editor is kept and reused by every onPause.
		prefsEditor = prefs.edit();
		
		findViewById(R.id.settingpensizead);
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		int padding=(int)TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP,10,getResources().getDisplayMetrics());
		lp.leftMargin=padding;
		lp.rightMargin=padding;
		lp.gravity=Gravity.BOTTOM;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Default 4, shown as 9 in the label.
		penSize = prefs.getInt("pensize", 4);
		penSizeBar.setProgress(penSize);
		penSizeValue.setText(getResources().getString(R.string.current_value) +(penSize + 5));
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		penSizeBar.setProgress(progress);
		penSize = progress;
		// The label adds 5 to the position, e.g. position 0 shows 5.
		penSizeValue.setText(getResources().getString(R.string.current_value) +(progress + 5));
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		// penSize follows every change, by touch, keys or accessibility, so onPause saves the
		// position shown.
		penSize = penSizeBar.getProgress();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		prefsEditor.putInt("pensize", penSize);
		// commit writes synchronously, so the value is stored before the pause completes.
		prefsEditor.commit();
	}

}
