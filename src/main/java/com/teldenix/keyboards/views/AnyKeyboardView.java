/*
 * Extends the base keyboard view with space-key detection for gestures, direct sending of
 * utility-key codes, per-keyboard suggestion switching and a slide-up gesture that opens a key's
 * popup. onTouchEvent records the touch-down point, and isSpaceKeyPressed later checks that point
 * against the space key that setKeyboard located. The hosting Context must be the AnySoftKeyboard
 * service, since the constructors cast it.
 */
package com.teldenix.keyboards.views;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import com.teldenix.AnySoftKeyboard;
import com.teldenix.keyboards.KeyboardLayout;
import com.teldenix.keyboards.KeyboardLayout.Key;
import com.teldenix.keyboards.AnyKeyboard;
import com.teldenix.keyboards.KeyboardLayout.UtilityKey;
import com.teldenix.keyboards.LanguageKeyboard;
import com.teldenix.quicktext.QuickTextKey;
import com.linpusime_tc.android.teldenix.AnyApplication;

public class AnyKeyboardView extends AnyKeyboardBaseView {

	private boolean dragging = false;
	private KeyboardLayout.Key spaceKey = null; // Necessary to know the space key for gestures
	private Key utilityKey;
	private Point downPoint = null; // X/Y coordinates of the first touch event.
	private Boolean spaceHit = null; // Was the space key pressed?

	private long gestureStartTime = -1; // Time the upward swipe was first seen.
	private AnySoftKeyboard softKeyboard;
	private Key pendingKey;
	private final int leftPadding;
	private final int deleteCode;
	private final int keyboardPadding;

	public AnyKeyboardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		leftPadding = 0;
		deleteCode = -5;
		keyboardPadding = getTouchMetrics().getVerticalLimit();

		Log.e("aaa", "test3" + (context.getClass().getName()));
		softKeyboard = (AnySoftKeyboard) context;
		Log.e("aaa", "tests" + softKeyboard);
		keyboardContext = context;

	}

	private Context keyboardContext;
	int downX = 0;
	int downY = 0;
	int pressedKeyIndex = -1;
	KeyDetector keyDetector = null;

	/**
	 * Constructor used by the xml inflater.
	 */
	public AnyKeyboardView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		Log.e("aaa", "test2" + (context.getClass().getName()));
		softKeyboard = (AnySoftKeyboard) context;
		keyboardContext = context;
	}

	@Override
	protected final int getRowHeight(AnyKeyboard anyKeyboard) {
		return anyKeyboard.getDefaultHeight();
	}

	/**
	 * Returns true if the space key is pressed.
	 */
	@Override
	protected final boolean isSpaceKeyPressed() {
		// Worked out at most once per touch and cached in spaceHit until the next ACTION_DOWN
		// clears it. The point tested sits a third of the key height above the touch: for a
		// 60-pixel key, a touch at y 410 is checked at y 390. Returns false when no space key
		// exists or no touch has been seen.
		return spaceHit != null ? spaceHit : (spaceHit = spaceKey != null && downPoint != null
				&& spaceKey.contains(downPoint.x, (downPoint.y - spaceKey.height / 3)));
	}

	public final void showCurrentKey() {
		Key key = getCurrentKey();
		if (key != null) {
			super.handleKeyAction(getContext(), key, false, true);
		}
	}

	private boolean sendKeyCode(int keyCode) {
		actionListener.onKey(keyCode, null, 0, null, false);
		return true;
	}

	@Override
	protected final boolean handleKeyAction(Context context, Key key, boolean multiTap, boolean longPress) {
		if (key != null && key instanceof UtilityKey) {
			UtilityKey utilKey = ((UtilityKey) key);
			// A non-zero action code is sent as it is; otherwise a primary code of -10 sends -102.
			// Neither path reaches the base view.
			if (utilKey.actionCode != 0) {
				// Sending action-codes directly to the keyboard
				sendKeyCode(utilKey.actionCode);
				return true;
			} else if (key.codes[0] == -10) {
				return sendKeyCode(-102);
			}
		}
		// With long press turned off (pref long_press), every other key opens no popup and false is returned.
		if (AnyApplication.longPress) {
			return super.handleKeyAction(context, key, multiTap, longPress);
		} else {
			return false;
		}
	}

	@Override
	public final void setKeyboard(AnyKeyboard keyboard) {
		// Dropping the cached utility key makes showUtilityKeyboard rebuild it for the new
		// keyboard.
		pendingKey = null;
		dragging = false;
		utilityKey = null;
		super.setKeyboard(keyboard);
		if (keyboard != null && keyboard instanceof LanguageKeyboard && ((LanguageKeyboard) keyboard).isNoCandidates())
			this.setSuggestionsEnabled(false);
		else if (keyboard.getKeyboardName().equals(getContext().getString(com.linpusime_tc.android.teldenix.R.string.t9py)))
			this.setSuggestionsEnabled(false);
		else if (keyboard.getKeyboardName().equals(getContext().getString(com.linpusime_tc.android.teldenix.R.string.handwriting_fullscreen)))
			this.setSuggestionsEnabled(false);
		else
			this.setSuggestionsEnabled(AnyApplication.getSettings().isSuggestionsEnabled());

		refreshKeys();
		spaceKey = null;
		// The first key whose primary code is a space wins. With none, isSpaceKeyPressed stays
		// false.
		for (Key key : keyboard.getKeys()) {
			if (key.codes[0] == ' ') {
				spaceKey = key;
				break;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		boolean superTouchResult = false;
		if (me.getAction() == MotionEvent.ACTION_DOWN) {
			spaceHit = null; // Reset the spacebar hit indicator for the next event.
			downPoint = new Point((int) me.getX(), (int) me.getY());
			swipeActive = false;
			downX = (int) me.getX();
			downY = (int) me.getY();
			keyDetector = createKeyDetector(0);
			gestureStartTime = -1L;

		}

		boolean noCandidates = !softKeyboard.hasSuggestions();
		// Sideways drift must stay strictly within 30 pixels of the down point for the slide-up
		// check below.
		boolean xInRange = -30 < me.getX() - downX && me.getX() - downX < 30;

		// An almost vertical upward swipe opens the popup of the key that was touched first.
		if (AnyApplication.slideUp && xInRange && noCandidates && me.getY() + 5 < downY && !isGestureActive() && (me.getAction() != MotionEvent.ACTION_UP)) {

			// The first qualifying move stamps the start time, and each ACTION_DOWN and
			// resetGesture set it back to -1. Example: after a touch-down at y 400, a move to y
			// 390 qualifies because 390 + 5 < 400.
			if (gestureStartTime <= 0) {
				gestureStartTime = System.currentTimeMillis();
			}

			long elapsed = System.currentTimeMillis() - gestureStartTime;

			// The popup opens only after more than 35 ms of sliding, and only if no long press has
			// fired. ACTION_CANCEL is Android's event for an aborted gesture, so the base view
			// sees the key press end before the popup opens.
			if (elapsed > 35 && !longPressed) {

				MotionEvent cancelEvent = MotionEvent.obtain(me.getDownTime(), me.getEventTime(), MotionEvent.ACTION_CANCEL, me.getX(), me.getY(), 0);
				super.onTouchEvent(cancelEvent);
				cancelEvent.recycle();
				cancelPendingPopup();

				swipeActive = true;
				// The key is looked up at the touch-down point, not where the finger is now, so
				// the popup belongs to the key where the slide began.
				pressedKeyIndex = keyDetector.findKeyIndex(downX, downY);

				Key key = keyDetector.getKeyAt(pressedKeyIndex);

				if (key != null && !key.sticky && key.popupChars != null) {
					super.handleKeyAction(getContext(), key, false, true);
				} else {
					super.onTouchEvent(me);
				}

				if (popupView != null) {
					popupView.setPopupShown(true);
					superTouchResult = true;
				}
			} else {
				//not the popup yet. let's continue with other type of events
				superTouchResult = super.onTouchEvent(me);
			}
		} else {
			superTouchResult = super.onTouchEvent(me);
		}
		return superTouchResult;
	}

	@Override
	protected final boolean resetGesture() {
		// Clearing the start time makes the next slide-up wait its full 35 ms again.
		gestureStartTime = -1L;
		dragging = false;
		return super.resetGesture();
	}

	public final void applyKeyText(Context context, QuickTextKey keyLabel) {
		// Requires a current key. Its value becomes the quick-text label before the popup opens as
		// if long pressed.
		Key key = getCurrentKey();
		key.value = keyLabel.getLabel();
		super.handleKeyAction(context, key, false, true);
	}

	public final void showUtilityKeyboard() {
		cancelPendingPopup();
		// Built once per keyboard, so its position uses the view size at the first call after
		// setKeyboard. It is centred horizontally and placed the bottom offset above the bottom
		// edge.
		if (utilityKey == null) {
			utilityKey = new UtilityKey(new KeyboardLayout.KeyboardFactory(currentKeyboard), getTouchMetrics());
			utilityKey.codes = new int[]{-120};
			utilityKey.flags = 8;
			utilityKey.height = 0;
			utilityKey.horizontalGap = 0;
			utilityKey.value = com.linpusime_tc.android.teldenix.R.xml.ext_kbd_utility_utility;
			utilityKey.x = getWidth() / 2;
			utilityKey.y = getHeight() - getTouchMetrics().getBottomOffset();
		}

		super.handleKeyAction(getContext(), utilityKey, true, false);
		popupView.setPopupShown(true);
	}

	public final boolean isPopupShowing() {
		return popupView == null ? false : popupView.isShown();
	}

}
