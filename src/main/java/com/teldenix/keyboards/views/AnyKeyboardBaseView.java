/*
 * Renders the current KeyboardLayout onto a canvas and turns each touch stream into listener
 * calls. The touch handler, the delayed long-press runnable and the two gesture detectors share
 * currentKey, longPressed and swipeActive; these flags decide on touch up whether a tap is sent or
 * suppressed. Touches are ignored until both a layout (setKeyboard) and a listener are set. A
 * top-level view owns one KeyPopup whose inner view, built with inPopup set, draws popup layouts
 * and reports to the same listener. setKeyboard re-applies the stored editor action so the enter
 * label survives keyboard changes.
 */
package com.teldenix.keyboards.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;

import com.linpusime_tc.android.teldenix.StyleableResources;
import com.teldenix.SettingsHost;
import com.teldenix.keyboards.AnyKeyboard;
import com.teldenix.keyboards.KeyboardLayout;
import com.teldenix.keyboards.KeyboardLayout.Key;
import com.teldenix.theme.KeyboardTheme;
import com.teldenix.theme.KeyboardThemeFactory;

/**
 * Draws the keys of the current keyboard and turns touches into KeyboardActionListener calls:
 * onPress on touch down, then onKey (or onText for keys with text) and onRelease on touch up;
 * flings and pinches go through KeyboardGestureListener; a long press opens the key's popup.
 * While shifted, letters are drawn and sent in upper case (phonetic keys, which carry a symbol,
 * keep their code). Keys take their colour and text colour from the current theme's style.
 */
public class AnyKeyboardBaseView extends View {
	/**
	 * KEY_COLOR is only the fallback when the theme style lacks a key colour; the pressed colour,
	 * and ON_COLOR for a lit modifier, override the theme colour.
	 */
	private static final int KEY_COLOR = 0xFF3A3F44, PRESSED_COLOR = 0xFF6B7580, ON_COLOR = 0xFF2E7D32;

	/** The popup of a key: its popup characters, or the popup keyboard its value names. */
	protected final class KeyPopup extends PopupWindow {
		final AnyKeyboardBaseView keys;

		/**
		 * The inner view gets this window as owner so a tap on one of its keys closes the popup;
		 * outside touches reach the popup so it can close too.
		 */
		KeyPopup(Context context) {
			super(context);
			keys = new AnyKeyboardBaseView(context, null, 0, true);
			keys.owner = this;
			setContentView(keys);
			setOutsideTouchable(true);
		}

		public void setPopupShown(boolean shown) {
			if (!shown) {
				dismiss();
			}
		}

		public boolean isShown() {
			return isShowing();
		}
	}

	public AnyKeyboard currentKeyboard;
	protected KeyboardLayout layout;
	protected KeyboardActionListener actionListener;
	protected KeyPopup popupView;
	public boolean traceActive;
	public boolean candidatesPending;
	protected boolean longPressed;
	protected boolean swipeActive;
	protected boolean swipeEnabled = true;
	/**
	 * Pixel thresholds computed once from dp values and the system fling speed; they do not follow
	 * later density changes.
	 */
	protected final int swipeDistance, spaceSwipeDistance, verticalSwipeDistance, swipeMinVelocity;
	/**
	 * Set only for the view inside a KeyPopup; it sizes the view to the popup layout and keeps it
	 * from creating a popup of its own.
	 */
	private final boolean inPopup;
	/**
	 * Non-null only inside a popup; onTouchEvent dismisses it after a tap has been sent.
	 */
	private PopupWindow owner;
	private final TouchMetrics touchMetrics;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int keyColor, keyTextColor;
	private SettingsHost settingsHost;
	private KeyDetector keyDetector;
	/**
	 * The key found on touch down; touch up and cancel act on it, so a finger sliding to another
	 * key still sends the first one.
	 */
	private Key currentKey;
	private boolean keyPressed;
	private boolean shifted;
	private boolean control;
	private boolean suggestionsEnabled = true;
	private int actionType;

	/**
	 * Posted on touch down and removed on up, cancel or a second finger; it marks longPressed only
	 * when a popup actually opened, so only then is the tap on release swallowed.
	 */
	private final Runnable longPress = new Runnable() {
		@Override
		public void run() {
			if (currentKey != null && handleKeyAction(getContext(), currentKey, false, true)) {
				longPressed = true;
			}
		}
	};

	public AnyKeyboardBaseView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AnyKeyboardBaseView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, false);
	}

	/**
	 * All public constructors end here with inPopup false; only KeyPopup passes true.
	 */
	private AnyKeyboardBaseView(Context context, AttributeSet attrs, int defStyle, boolean inPopup) {
		super(context, attrs, defStyle);
		this.inPopup = inPopup;
		float density = context.getResources().getDisplayMetrics().density;
		// At density 2 the swipe distances become 160, 80 and 120 pixels.
		swipeDistance = (int) (80 * density);
		spaceSwipeDistance = (int) (40 * density);
		verticalSwipeDistance = (int) (60 * density);
		swipeMinVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity() * 4;
		touchMetrics = new TouchMetrics(context);
		final KeyboardGestureListener gestures = new KeyboardGestureListener(this, touchMetrics);
		gestureDetector = new GestureDetector(context, gestures);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			// Product of all scale factors of one pinch: two steps of 1.5 and 0.8 give 1.2.
			private float scale;

			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				scale = 1f;
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				scale *= detector.getScaleFactor();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				// onZoomIn runs only when onZoomOut returns false; a true result marks the touch
				// as a gesture so the following touch up sends no key.
				swipeActive = gestures.onZoomOut(scale) || gestures.onZoomIn(scale);
			}
		});
		paint.setTextAlign(Paint.Align.CENTER);
		KeyboardTheme theme = KeyboardThemeFactory.getCurrentTheme(context);
		// Attribute index 0 is the key colour and index 1 the text colour, resolved against the
		// current theme's style with the layout attributes first.
		TypedArray a = theme.getPackageContext().obtainStyledAttributes(attrs,
				StyleableResources.KeyboardStyleable.keyboardAttrs, 0, theme.getThemeResId());
		keyColor = a.getColor(0, KEY_COLOR);
		keyTextColor = a.getColor(1, Color.WHITE);
		a.recycle();
		// Creating a popup here in the popup's own inner view would build popups without end.
		if (!inPopup) {
			popupView = new KeyPopup(context);
		}
	}

	public void setOnKeyboardActionListener(KeyboardActionListener listener) {
		actionListener = listener;
		// Keys tapped in the popup must reach the same listener as the main keys.
		if (popupView != null) {
			popupView.keys.actionListener = listener;
		}
	}

	public final void setSettingsHost(SettingsHost host) {
		settingsHost = host;
	}

	public void setKeyboard(AnyKeyboard keyboard) {
		currentKeyboard = keyboard;
		setLayout(keyboard);
		// Relabels the enter key of the new layout with the last stored editor action.
		setKeyboardActionType(actionType);
	}

	private void setLayout(KeyboardLayout keyboard) {
		layout = keyboard;
		// Forces onTouchEvent to build a detector for the new layout on the next touch down.
		keyDetector = null;
		currentKey = null;
		requestLayout();
		invalidate();
	}

	/** Labels the enter key with the editor's action. */
	public final void setKeyboardActionType(int imeOptions) {
		actionType = imeOptions;
		String label;
		// Only the action bits count; IME flags in the upper bits are ignored, and NONE,
		// UNSPECIFIED and unknown actions fall to the default arrow.
		switch (imeOptions & EditorInfo.IME_MASK_ACTION) {
			case EditorInfo.IME_ACTION_GO:
				label = "Go";
				break;
			case EditorInfo.IME_ACTION_SEARCH:
				label = "Search";
				break;
			case EditorInfo.IME_ACTION_SEND:
				label = "Send";
				break;
			case EditorInfo.IME_ACTION_NEXT:
				label = "Next";
				break;
			case EditorInfo.IME_ACTION_DONE:
				label = "Done";
				break;
			default:
				label = "⏎";
				break;
		}
		// Without a layout only the action is stored; setKeyboard applies it later.
		if (layout != null) {
			for (Key key : layout.getKeys()) {
				// Code 10 is the newline character; every key whose first code is 10 gets the
				// label.
				if (key.codes[0] == 10) {
					key.label = label;
				}
			}
			invalidate();
		}
	}

	protected int getRowHeight(AnyKeyboard keyboard) {
		return keyboard.getRowHeight();
	}

	public final TouchMetrics getTouchMetrics() {
		return touchMetrics;
	}

	public void setShifted(boolean shifted) {
		if (this.shifted != shifted) {
			this.shifted = shifted;
			invalidate();
		}
	}

	public boolean isShifted() {
		return shifted;
	}

	public void setControl(boolean control) {
		this.control = control;
		invalidate();
	}

	public boolean isControl() {
		return control;
	}

	/** True while a finger is down on a key. */
	public final boolean isKeyPressed() {
		return keyPressed;
	}

	public final void setSuggestionsEnabled(boolean enabled) {
		suggestionsEnabled = enabled;
	}

	public final boolean isSpellEnabled() {
		return suggestionsEnabled;
	}

	protected boolean isSpaceKeyPressed() {
		return currentKey != null && currentKey.codes[0] == ' ';
	}

	protected final Key getCurrentKey() {
		return currentKey;
	}

	protected final boolean isGestureActive() {
		return swipeActive || scaleDetector.isInProgress();
	}

	/** Clears the gesture state; returns whether a gesture was under way. */
	protected boolean resetGesture() {
		// Captured before clearing so callers learn whether the finished touch was a swipe or a
		// long press.
		boolean active = swipeActive || longPressed;
		swipeActive = false;
		longPressed = false;
		return active;
	}

	protected final void cancelPendingPopup() {
		handler.removeCallbacks(longPress);
	}

	/** A detector for this keyboard; extra widens the radius (pixels) around each key. */
	protected final KeyDetector createKeyDetector(int extra) {
		// Keys within half a row height plus extra pixels count: a row height of 120 and extra 0
		// give a 60 pixel radius.
		KeyDetector detector = new NearestKeyDetector(layout.getRowHeight() / 2f + extra);
		detector.setKeyboard(layout);
		return detector;
	}

	public final void refreshKeys() {
		requestLayout();
		invalidate();
	}

	public final void invalidateAllKeys() {
		invalidate();
	}

	/**
	 * Opens the popup of a key on a long press or a multi-tap: its popup keyboard (value) or a row
	 * of its popup characters. Returns false when the key has no popup.
	 */
	protected boolean handleKeyAction(Context context, Key key, boolean multiTap, boolean longPress) {
		// A popup opens only from a top-level view, for a long press or multi-tap, on a key that
		// has a popup keyboard resource or popup characters.
		if (popupView == null || key == null || !(multiTap || longPress) || (key.value == 0 && key.popupChars == null)) {
			return false;
		}
		// A non-zero value is a keyboard resource and wins over popupChars; characters get cells
		// at least a row height wide.
		KeyboardLayout popup = key.value != 0 ? new KeyboardLayout(context, key.value)
				: new KeyboardLayout(context, key.popupChars, Math.max(key.width, layout.getRowHeight()), layout.getRowHeight());
		popupView.keys.setLayout(popup);
		popupView.setWidth(popup.getMinWidth());
		popupView.setHeight(popup.getHeight());
		// When the view is detached the popup is sized and filled but not shown, yet the call
		// still reports true.
		if (isAttachedToWindow()) {
			// The dropdown is anchored below this view, so the y offset lifts it above the key:
			// view height 400, key.y 100, popup height 60 gives -360 and a popup top at 40. The x
			// offset keeps it inside the view: key.x 900, width 1080, popup 300 wide gives 780.
			popupView.showAsDropDown(this, Math.max(0, Math.min(key.x, getWidth() - popup.getMinWidth())),
					key.y - getHeight() - popup.getHeight());
		}
		return true;
	}

	/** Back closes an open popup first; returns true when it did. */
	public boolean handleBack() {
		if (popupView != null && popupView.isShowing()) {
			popupView.dismiss();
			return true;
		}
		return false;
	}

	/** The keyboard is hiding: drop popups and pending presses. */
	public boolean closing() {
		cancelPendingPopup();
		if (popupView != null) {
			popupView.dismiss();
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		if (layout == null) {
			setMeasuredDimension(width, 0);
			return;
		}
		// The top-level view reloads the layout for the new width; a popup keeps its layout and is
		// measured to its minimum width.
		if (!inPopup && width > 0 && width != layout.getMinWidth()) {
			layout.load(width);
		}
		setMeasuredDimension(inPopup ? layout.getMinWidth() : width, layout.getHeight());
	}

	private int codeOf(Key key) {
		int code = key.codes[0];
		// Shift turns 'a' into 'A' only for letter keys without a symbol; keys carrying a symbol
		// keep their code.
		return shifted && key.symbol == null && Character.isLetter(code) ? Character.toUpperCase(code) : code;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (layout == null) {
			return;
		}
		for (Key key : layout.getKeys()) {
			// Keys whose first code is -1 are drawn lit while shifted, and those with -11 while
			// control is on.
			boolean on = key.codes[0] == -1 && shifted || key.codes[0] == -11 && control;
			paint.setColor(key.pressed ? PRESSED_COLOR : on ? ON_COLOR : keyColor);
			canvas.drawRect(key.x + 2, key.y + 2, key.x + key.width - 2, key.y + key.height - 2, paint);
			paint.setColor(keyTextColor);
			if (key.symbol != null) {
				paint.setTextSize(key.height / 5f);
				// The symbol sits near the top-right corner: a key at x 0, 90 wide and 100 high
				// gets it centred at x 70 on baseline 25, at size 20.
				canvas.drawText(key.symbol.toString(), key.x + key.width - key.height / 5f, key.y + key.height / 4f, paint);
			}
			if (key.label != null) {
				String label = key.label.toString();
				// For a 100 pixel key a one-character label is 45 pixels and a longer label 30
				// pixels, with its baseline at 65 pixels.
				paint.setTextSize(key.height * (label.length() > 1 ? 0.3f : 0.45f));
				canvas.drawText(shifted && key.symbol == null ? label.toUpperCase() : label, key.x + key.width / 2f,
						key.y + key.height * 0.65f, paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent me) {
		if (layout == null || actionListener == null) {
			return false;
		}
		// Both detectors see every event before the switch, so a fling ending on this touch up
		// sets swipeActive before the up case reads it.
		scaleDetector.onTouchEvent(me);
		if (gestureDetector.onTouchEvent(me) && me.getAction() == MotionEvent.ACTION_UP) {
			swipeActive = true;
		}
		switch (me.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Leftover flags from the previous touch would otherwise suppress this one.
				resetGesture();
				if (keyDetector == null) {
					keyDetector = createKeyDetector(0);
				}
				currentKey = keyDetector.getKeyAt(keyDetector.findKeyIndex((int) me.getX(), (int) me.getY()));
				if (currentKey != null) {
					currentKey.pressed = true;
					keyPressed = true;
					actionListener.onPress(currentKey.codes[0]);
					// The long press fires after the system long-press timeout unless the touch
					// ends or a second finger lands first.
					handler.postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
				}
				invalidate();
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				// A second finger cancels only the pending long press; the first key stays
				// pressed.
				cancelPendingPopup();
				break;
			case MotionEvent.ACTION_UP:
				cancelPendingPopup();
				if (currentKey != null) {
					Key key = currentKey;
					int code = codeOf(key);
					// After a popup opened or during a fling or pinch, the key is not sent, but
					// the release below is still reported.
					if (!longPressed && !isGestureActive()) {
						if (key.outputText != null) {
							actionListener.onText(key.outputText);
						} else {
							actionListener.onKey(code, key, 0, new int[]{code}, true);
						}
						if (owner != null) {
							owner.dismiss();
						}
					}
					// onRelease gets the shifted code, the same one a tap would send.
					actionListener.onRelease(code);
					key.pressed = false;
				}
				keyPressed = false;
				invalidate();
				break;
			case MotionEvent.ACTION_CANCEL:
				cancelPendingPopup();
				if (currentKey != null) {
					currentKey.pressed = false;
					// A cancelled touch sends no key and no release, only onCancel.
					actionListener.onCancel();
				}
				keyPressed = false;
				invalidate();
				break;
			default:
				break;
		}
		return true;
	}
}
