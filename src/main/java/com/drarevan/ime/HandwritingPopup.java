/*
 * Shows a popup holding a handwriting canvas and a row of buttons that forward key codes to the
 * owning keyboard service. The first constructor picks a layout from the saved theme preference,
 * looks up the canvas and buttons, and wires each button to call onKey with a fixed code and play
 * key feedback. The delete button instead drives a background thread that repeats backspace while
 * it is held. showAt, updateSize and update keep the canvas as large as the popup and the two side
 * buttons at a sixth of its width. The context passed in must be the AnySoftKeyboard instance,
 * because both constructors cast it.
 */
package com.drarevan.ime;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.kzime.MyView;
import com.teldenix.AnySoftKeyboard;
import com.linpusime_tc.android.teldenix.R;

public final class HandwritingPopup extends PopupWindow {

	/**
	 * Drawing canvas, looked up under a different id in each constructor.
	 */
	MyView hwView;
	AnySoftKeyboard keyboard;
	ViewGroup contentView;
	ImageButton btn1;
	ImageButton btn3;
	ImageButton btn4;
	ImageButton del;
	ImageButton btn6;
	ImageButton btn7;
	ImageButton btn8;
	ImageButton btn9;
	/**
	 * Set on the UI thread by the delete button's touch listener and read in a loop by
	 * BackspaceRepeater on its own thread; volatile makes a release visible to that loop so it
	 * stops.
	 */
	volatile boolean repeating = false;

	public HandwritingPopup(Context context) {
		super(context);
		keyboard = (AnySoftKeyboard) context;

		// The first theme key that equals the stored setting picks the layout; a missing or
		// unrecognised setting falls through to the plain handwriting layout.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String ThemeKey = sp.getString("settings_key_keyboard_theme_key", context.getResources().getString(R.string.settings_default_keyboard_theme_key));
		boolean is_Eyecare_2 = ThemeKey.equals(context.getResources().getString(R.string.settings_select_keyboard_theme_key_2));
		boolean is_Eyecare_4 = ThemeKey.equals(context.getResources().getString(R.string.settings_select_keyboard_theme_key_4));
		boolean is_Eyecare_3 = ThemeKey.equals(context.getResources().getString(R.string.settings_select_keyboard_theme_key_3));
		boolean is_Eyecare_def = ThemeKey.equals(context.getResources().getString(R.string.settings_select_keyboard_theme_key));
		boolean is_Eyecare_6 = ThemeKey.equals(context.getResources().getString(R.string.settings_select_keyboard_theme_key_6));
		boolean is_Eyecare_7 = ThemeKey.equals(context.getResources().getString(R.string.settings_select_keyboard_theme_key_7));
	    boolean is_Eyecare_8 = ThemeKey.equals(context.getResources().getString(R.string.settings_select_keyboard_theme_key_8));
		
		if (is_Eyecare_2) {
			this.contentView = (ViewGroup) keyboard.getLayoutInflater().inflate(R.layout.handwriting_wood, null);			
		} else if (is_Eyecare_4){
			this.contentView = (ViewGroup) keyboard.getLayoutInflater().inflate(R.layout.handwriting_pink, null);
		} else if (is_Eyecare_3){
			this.contentView = (ViewGroup) keyboard.getLayoutInflater().inflate(R.layout.handwriting_leather, null);
		} else if (is_Eyecare_def){
			this.contentView = (ViewGroup) keyboard.getLayoutInflater().inflate(R.layout.handwriting_black, null);
		} else if (is_Eyecare_6){
			this.contentView = (ViewGroup) keyboard.getLayoutInflater().inflate(R.layout.handwriting_purple, null);
		} else if (is_Eyecare_7){
			this.contentView = (ViewGroup) keyboard.getLayoutInflater().inflate(R.layout.handwriting_7, null);
		} else if (is_Eyecare_8){
			this.contentView = (ViewGroup) keyboard.getLayoutInflater().inflate(R.layout.handwriting_8, null);
		} else {
			this.contentView = (ViewGroup) keyboard.getLayoutInflater().inflate(R.layout.handwriting, null);
		};

		setContentView(this.contentView);
		this.hwView = (MyView) this.contentView.findViewById(R.id.hwView);
		this.hwView.setFullScreen(false);
		this.btn1 = (ImageButton) this.contentView.findViewById(R.id.hwBtn1);
		this.btn1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Composition is closed first when an input connection exists, so pending
				// composing text is committed before any switch.
				if (keyboard.getCurrentInputConnection() != null) keyboard.getCurrentInputConnection().finishComposingText();
				final int code = keyboard.getConfig().getFeedbackCode();
				//choose keyboard;
				if (AnySoftKeyboard.getKeyboardManager().getEnabledKeyboards().length > 1) {
					keyboard.onKey(-99, null, -1, new int[] { code }, false);
					dismiss();
				}

				KeyFeedback.getInstance(
						keyboard.getApplicationContext()).playFeedback(code);
			}
		});
		this.btn1.setOnLongClickListener(new OnLongClickListener() {
			// A long press closes composition and opens the keyboard picker; returning true
			// consumes the press so the click handler does not also run.
			public boolean onLongClick(View v) {
				keyboard.getCurrentInputConnection().finishComposingText();
				keyboard.showKeyboardPicker();
				return true;
			}
		});
		this.btn3 = (ImageButton) this.contentView.findViewById(R.id.hwBtn3);
		this.btn3.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final int code = keyboard.getConfig().getFeedbackCode();
				keyboard.onKey(10, null, -1, new int[] { code }, false);
				KeyFeedback.getInstance(
						keyboard.getApplicationContext()).playFeedback(code);
			}
		});
		this.btn3.setOnLongClickListener(new OnLongClickListener() {
			// A long press opens the options menu instead of sending code 10.
			public boolean onLongClick(View v) {
				keyboard.getCurrentInputConnection().finishComposingText();
				keyboard.showOptionsMenu();
				return true;
			}
		});
		this.btn4 = (ImageButton) this.contentView.findViewById(R.id.hwBtn4);
		this.btn4.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				keyboard.getCurrentInputConnection().finishComposingText();
				final int code = keyboard.getConfig().getFeedbackCode();
				keyboard.onKey(-8, null, -1, new int[] { code }, false);
				KeyFeedback.getInstance(keyboard.getApplicationContext()).playFeedback(code);
			}
		});

		this.btn6 = (ImageButton) this.contentView.findViewById(R.id.hwBtn6);
		this.del = (ImageButton) this.contentView.findViewById(R.id.hwBtn5);
		// ACTION_DOWN starts a fresh repeater thread and ACTION_UP or ACTION_CANCEL clears repeating
		// to stop its loop. Returning false leaves the event to the button's own handling.
		this.del.setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					repeating = true;
					// Every press starts its own thread, which is neither kept nor joined; each
					// thread ends on its own once it sees repeating false after its first delete.
					keyboard.resetComposing();
					new Thread(new BackspaceRepeater()).start();
					keyboard.handwritingBuffer="";
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					repeating = false;
				}
				return false;
			}
		});
		this.btn6.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final int code = keyboard.getConfig().getFeedbackCode();
				// 0xff0c is the Unicode fullwidth comma, passed as the primary code.
				keyboard.onKey(0xff0c, null, -1, new int[] { code }, false);
				KeyFeedback.getInstance(
						keyboard.getApplicationContext()).playFeedback(code);
			}
		});
		this.btn7 = (ImageButton) this.contentView.findViewById(R.id.hwBtn7);
		this.btn7.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final int code = keyboard.getConfig().getFeedbackCode();
				// 0x3002 is the Unicode ideographic full stop.
				keyboard.onKey(0x3002, null, -1, new int[] { code }, false);
				KeyFeedback.getInstance(
						keyboard.getApplicationContext()).playFeedback(code);
			}
		});
		this.btn8 = (ImageButton) this.contentView.findViewById(R.id.hwBtn8);
		this.btn8.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				final int code = keyboard.getConfig().getFeedbackCode();
				// 0x0020 is the Unicode space.
				keyboard.onKey(0x0020, null, -1, new int[] { code }, false);
				KeyFeedback.getInstance(keyboard.getApplicationContext()).playFeedback(code);
			}
		});
		this.btn9 = (ImageButton) this.contentView.findViewById(R.id.hwBtn9);
		this.btn9.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				keyboard.getCurrentInputConnection().finishComposingText();
				final int code = keyboard.getConfig().getFeedbackCode();
				keyboard.onKey(-2, null, -1, new int[] { code }, false);
				// The popup closes right after code -2 is sent, before the feedback plays.
				dismiss();
				KeyFeedback.getInstance(keyboard.getApplicationContext()).playFeedback(code);
			}
		});
		// Light grey background, 204 in each RGB channel.
		setBackgroundDrawable(new ColorDrawable(Color.rgb(0xCC, 0xCC, 0xCC)));
	}

	/** Sends backspace once, then repeats it while the delete button stays pressed. */
	public final class BackspaceRepeater implements Runnable {
		/**
		 * Sends one DEL with feedback code -5, waits 300 ms, then sends DEL every 100 ms while
		 * repeating holds, checking the flag only after that pause. Example: a tap shorter than
		 * 300 ms sends one DEL; a one-second hold sends at 0, 300, 400 and so on to 900 ms, eight
		 * in all. An interrupt only cuts a sleep short and the loop goes on.
		 */
		public void run() {
			keyboard.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
			KeyFeedback.getInstance(
					keyboard.getApplicationContext()).playFeedback(-5);
			try {
				Thread.sleep(300);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			while (repeating) {
				keyboard.sendDownUpKeyEvents(KeyEvent.KEYCODE_DEL);
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}

	/**
	 * Builds the full-screen variant: only the canvas is looked up, so the button fields stay
	 * null. The byte argument only selects this overload; its value is not read.
	 */
	public HandwritingPopup(Context context, byte full) {
		super(context);
		keyboard = (AnySoftKeyboard) context;
		this.contentView = (ViewGroup) keyboard.getLayoutInflater().inflate(
				R.layout.handwriting_fs, null);
		setContentView(this.contentView);
		this.hwView = (MyView) this.contentView.findViewById(R.id.fullView);
		this.hwView.setFullScreen(true);
	}

	/**
	 * Does nothing when no canvas was found; otherwise clears it and then resets it.
	 */
	public void clearStrokes() {
		if (this.hwView != null) {
			this.hwView.clear();
			this.hwView.reset();
		}
	}

	public void showAt(View parent, int gravity, int y) {
		// Places the popup at x offset 0 and the given y relative to gravity, then sizes its
		// children from the popup's width and height.
		showAtLocation(parent, gravity, 0, y);

		// resize the side buttons to a sixth of the popup width
		LayoutParams lp = this.btn4.getLayoutParams();
		lp.width = getWidth() / 6;
		this.btn4.setLayoutParams(lp);
		LayoutParams rlp = this.btn7.getLayoutParams();
		rlp.width = getWidth() / 6;
		this.btn7.setLayoutParams(rlp);

		// The canvas is stretched to the popup's full size, then invalidated and laid out again so
		// it redraws at that size.
		LayoutParams llp = this.hwView.getLayoutParams();
		llp.height = getHeight();
		llp.width = getWidth();
		this.hwView.setLayoutParams(llp);
		this.hwView.invalidate();
		this.hwView.requestLayout();
	}

	/**
	 * params holds width then height and needs at least two entries; nothing happens unless the
	 * popup is showing. Example: {720, 400} resizes the popup to 720 by 400 and both side buttons
	 * to 120 pixels wide, and the update override below resizes the canvas too.
	 */
	public void updateSize(int[] params) {
		if (isShowing()) {
			update(params[0], params[1]);
			this.hwView.requestLayout();

			LayoutParams lp = this.btn4.getLayoutParams();
			lp.width = params[0] / 6;
			this.btn4.setLayoutParams(lp);
			LayoutParams rlp = this.btn7.getLayoutParams();
			rlp.width = params[0] / 6;
			this.btn7.setLayoutParams(rlp);
			this.btn7.requestLayout();
		}
	}

	@Override
	public void update(int w, int h) {
		super.update(w, h);
		LayoutParams llp = this.hwView.getLayoutParams();
		llp.height = getHeight();
		llp.width = getWidth();
		this.hwView.setLayoutParams(llp);
		this.hwView.requestLayout();
	}

	/**
	 * Undo and redo availability come straight from the canvas.
	 */
	public boolean canUndo() {
		return this.hwView.canUndo();
	}

	public boolean canRedo() {
		return this.hwView.canRedo();
	}

	public void setStrokeVisible(boolean visible) {
		// The first argument is always false here; only the second follows the caller.
		this.hwView.setStrokeVisible(false, visible);
	}
}
