/*
 * Shows a full-screen popup with a draggable horizontal line that lets the user pick one of three
 * keyboard size levels, stored as the string "2", "3" or "4" under the keyboard_size preference.
 * refreshLayout must run after the keyboard's input and candidate views are laid out, because it
 * places the line from their current heights and derives the drag bounds and the three label zones
 * from them. onTouch moves the line in fixed steps and relabels it through updateSizeLabel. On
 * release it saves the level that matches the label and dismisses the popup.
 */
package com.teldenix.ui.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.teldenix.AnySoftKeyboard;
import com.teldenix.keyboards.KeyboardLayout;
import com.linpusime_tc.android.teldenix.R;

public final class KeyboardSizePopup  extends PopupWindow implements View.OnTouchListener {
	
	AnySoftKeyboard keyboard;
	private float currentY;
    private float lastY;
    KbdSizeLine sizeLine;
    private int displayWidth;
    private int displayHeight;
    int topMargin; 
    /**
     * Level read back from keyboard_size in refreshLayout; 3 is the default, 4 is written for the
     * R.string.zuigao label and 2 for R.string.zuidi.
     */
    private int sizeLevel = 3;
    /**
     * Pixels the line moves per move event; only the sign of the finger's change picks the
     * direction, never its distance.
     */
    private int moveStep = 5;
    SharedPreferences  prefs;
    ViewGroup contentView;
    public boolean dragging = false;
    private SharedPreferences.Editor editor;
    float keyHeight1;
    float keyHeight4;
    float keyHeight2;
    float row4Height;
    float row2Height;
    float row1Height;
    float spareHeight;
    float upperBound;
    float lowerBound;
    private float highZone;
    private float lowZone;
    private float zoneStep;

	public KeyboardSizePopup(Context context) {
		super(context);
		this.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.fullColor));
		// The context must be the AnySoftKeyboard instance; any other context makes this cast
		// throw ClassCastException.
		keyboard = (AnySoftKeyboard)context;
	    contentView = (ViewGroup)keyboard.getLayoutInflater().inflate(R.layout.drawkbdline, null);
		this.setContentView(contentView);		
		
		sizeLine = (KbdSizeLine)contentView.findViewById(R.id.lineview);
		sizeLine.setOnTouchListener(this);
		
	    WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
	    // Screen size is read once here and reused by every refreshLayout call to size the popup
	    // and compute the line bounds.
	    displayWidth = wm.getDefaultDisplay().getWidth();
        displayHeight =  wm.getDefaultDisplay().getHeight();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public void refreshLayout(){
		this.setHeight(displayHeight);
		this.setWidth(displayWidth);
		
		// 25 dp rounded up to whole pixels, e.g. density 1.5 gives 37.5, so 38.
		topMargin = (int) Math.ceil(keyboard.getResources().getDisplayMetrics().density * 25);
        // Y grows downward, so the line sits topMargin pixels above the combined height of the
        // input and candidate views, measured up from the bottom of the screen.
        sizeLine.lineY = displayHeight - (keyboard.getInputView().getHeight() + keyboard.getCandidateView().getHeight() + topMargin);
		
        sizeLevel = Integer.parseInt(prefs.getString("keyboard_size", "3"));
        if(sizeLevel !=3){
        	sizeLine.color = Color.RED;
        	if(sizeLevel >3){
        		sizeLine.text = this.keyboard.getResources().getString(R.string.zuigao);
        		keyHeight4 = keyboard.getInputView().getHeight() + keyboard.getCandidateView().getHeight();
        	}else{
        		sizeLine.text = this.keyboard.getResources().getString(R.string.zuidi);
        	}
        }else{
        	sizeLine.color = Color.BLUE;
            sizeLine.text = this.keyboard.getResources().getString(R.string.moren);
        }

        keyHeight1 = this.keyboard.getResources().getDimension(R.dimen.default_key_height);
        keyHeight4 = this.keyboard.getResources().getDimension(R.dimen.default_key_height4);
        keyHeight2 = this.keyboard.getResources().getDimension(R.dimen.default_key_height2);
        // Rows are the input view height divided by the first key's height,
        // and spareHeight is the remainder. Example: 250 / 60 gives 4 rows and 10 spare.
        int rowCount = this.getInputViewHeight() / this.getFirstKeyHeight();
        row4Height = rowCount * keyHeight4;
        row2Height = rowCount * keyHeight2;
        row1Height = rowCount * keyHeight1;
        spareHeight = getInputViewHeight() - rowCount * getFirstKeyHeight();
        // Both bounds repeat the lineY formula with the input view height replaced by rowCount
        // rows of one key height plus the spare pixels: row2Height gives upperBound and row4Height
        // gives lowerBound. A move up is allowed while lineY >= lowerBound, and a move down while
        // lineY <= upperBound.
        upperBound = this.displayHeight - (keyboard.getCandidateView().getHeight() + topMargin + row2Height + spareHeight);
        lowerBound = this.displayHeight - (keyboard.getCandidateView().getHeight() + topMargin + row4Height + spareHeight);
        // The range is cut in quarters: with lowerBound 100 and upperBound 300, zoneStep is 50, so
        // Y below 150 shows R.string.zuigao, Y above 250 shows R.string.zuidi, and the middle half
        // shows R.string.moren.
        zoneStep = (upperBound - lowerBound) / 4;
        highZone = lowerBound + zoneStep;
        lowZone = upperBound - zoneStep;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		currentY = event.getY();
		switch (event.getAction()) {
		// Every action other than ACTION_DOWN and ACTION_UP, such as ACTION_MOVE, falls to
		// default, whatever the order of the case labels.
		case MotionEvent.ACTION_DOWN://
			// A new drag is measured from where it starts, not from where the last one ended.
			lastY = currentY;
			break;
		default:
			if ((currentY - lastY) < 0) {
				//move up 
	        	if(sizeLine.lineY >= lowerBound){
	        		updateSizeLabel(sizeLine.lineY);
	        		sizeLine.lineY -= moveStep;
	        	}
			} else if ((currentY - lastY) > 0) {
				//move down
	        	if(sizeLine.lineY <= upperBound){
	        		updateSizeLabel(sizeLine.lineY);
	        		sizeLine.lineY += moveStep;
	        	}
			}
			sizeLine.invalidate();
			lastY = currentY;
			break;
		// The saved level follows the label text rather than lineY, so the level stored is the one
		// the user last saw on the line.
		case MotionEvent.ACTION_UP:			
			editor = prefs.edit();
			String text = sizeLine.text;
			if(text.equals(keyboard.getResources().getString(R.string.zuigao))){
				 editor.putString("keyboard_size", "4");
			}else if(text.equals(this.keyboard.getResources().getString(R.string.zuidi))){
				 editor.putString("keyboard_size", "2");
			}else{
				editor.putString("keyboard_size", "3");
			}
			 editor.commit();
			 
			if(keyboard.isHandwritingKeyboard()){
				keyboard.onKey(1123, null, -1, new int[]{1123},false);
			}
			sizeLine.setVisibility(View.GONE);
			dismiss();
			break;
		}
		// Consuming every event keeps the line view receiving the rest of the gesture, including
		// ACTION_UP.
		return true;
	}
	
	private int getInputViewHeight() {
	 	return keyboard.getInputView().getHeight();
	}

	
	private static int getFirstKeyHeight() {
		// refreshLayout divides by this height, so the first key of the keyboard from the static
		// getKeyboard() must not have height zero.
		KeyboardLayout.Key firstKey = AnySoftKeyboard.getKeyboard().getKeys().get(0);
		return firstKey.height;
	}
	
	/**
	 * Both comparisons are strict, so a Y exactly on highZone or lowZone still gets the blue
	 * R.string.moren label.
	 */
	private void updateSizeLabel(float yposition) {
		if (yposition < highZone) {
			sizeLine.color = Color.RED;
			sizeLine.text = this.keyboard.getResources().getString(R.string.zuigao);
		} else if (yposition > lowZone) {
			sizeLine.color = Color.RED;
			sizeLine.text = this.keyboard.getResources().getString(R.string.zuidi);
		} else {
			sizeLine.color = Color.BLUE;
			sizeLine.text = this.keyboard.getResources().getString(R.string.moren);
		}
	}
}
