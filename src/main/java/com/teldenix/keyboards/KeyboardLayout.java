package com.teldenix.keyboards;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.preference.PreferenceManager;
import android.util.Log;

import com.teldenix.keyboards.views.TouchMetrics;
import com.linpusime_tc.android.teldenix.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Key geometry of one keyboard, read from an XML layout in res/xml:
 * {@code <keyboard><row><key key="q"/> <key code="-5" label="DEL" width="1.5"/></row></keyboard>}.
 * A key's code is its {@code code} attribute, else the first char of {@code key}; the label
 * defaults to {@code key}. When the label differs from {@code key}, {@code symbol} defaults to
 * {@code key} (phonetic keys: code and symbol are the ASCII key, the label is the radical).
 * Other attributes: text (outputText), popup (popupChars), popupKeyboard (value), data
 * (customData), sticky, width (a weight: each row shares the keyboard width by weight).
 * A top row layout, when given, goes above the keys; a bottom row layout takes the last row's place.
 */
public class KeyboardLayout {

	/** One key; x, y, width and height are in pixels of the layout. */
	public static class Key {
		public int[] codes;
		public CharSequence label;
		public CharSequence symbol;
		public CharSequence composedText;
		public List<CharSequence> composedCandidates;
		public CharSequence outputText;
		public List<CharSequence> popupOptions;
		public Object customData;
		public CharSequence mainSuggestion;
		public List<CharSequence> suggestions;
		public CharSequence popupChars;
		public int x, y, width, height, horizontalGap, flags, value;
		public boolean sticky, on, pressed;
		public final KeyboardLayout keyboard;

		public Key(KeyboardFactory factory) {
			keyboard = factory.keyboard;
		}

		public boolean contains(int px, int py) {
			return px >= x && px < x + width && py >= y && py < y + height;
		}

		/** Squared distance from the point to the nearest point of the key; 0 inside it. */
		public int squaredDistanceFrom(int px, int py) {
			int dx = Math.max(0, Math.max(x - px, px - (x + width - 1)));
			int dy = Math.max(0, Math.max(y - py, py - (y + height - 1)));
			return dx * dx + dy * dy;
		}
	}

	/** The owner of new keys: keys made through it belong to its keyboard. */
	public static class KeyboardFactory {
		final KeyboardLayout keyboard;

		public KeyboardFactory(KeyboardLayout keyboard) {
			this.keyboard = keyboard;
		}
	}

	/** Turns a physical key into the character this keyboard types for it. */
	public interface HardKeyboardTranslator {
		void translate(KeyStateSource state);
	}

	/** The state of a physical key press; setKeyCode replaces the key's output. */
	public interface KeyStateSource {
		int getKeyCode();

		boolean isAltPressed();

		boolean isShiftPressed();

		void setKeyCode(int code);
	}

	/** A key made in code (not from XML), e.g. the utility popup key; actionCode is sent as is. */
	public static class UtilityKey extends Key {
		public int actionCode;

		public UtilityKey(KeyboardFactory factory, TouchMetrics metrics) {
			super(factory);
			height = metrics.getBottomOffset();
		}
	}

	protected final Context context;
	protected final List<Key> keys = new ArrayList<>();
	private final int layoutResId;
	private final int topRowResId, bottomRowResId;
	private int width;
	private int height;
	private final int rowHeight;

	public KeyboardLayout(Context context, int layoutResId) {
		this(context, 0, layoutResId, 0);
	}

	protected KeyboardLayout(Context context, int topRowResId, int layoutResId, int bottomRowResId) {
		this.context = context;
		this.layoutResId = layoutResId;
		this.topRowResId = topRowResId;
		this.bottomRowResId = bottomRowResId;
		// The keyboard size setting: "4" large, "2" small, else the default.
		String size = PreferenceManager.getDefaultSharedPreferences(context).getString("keyboard_size", "3");
		rowHeight = context.getResources().getDimensionPixelSize(size.equals("4") ? R.dimen.default_key_height4
				: size.equals("2") ? R.dimen.default_key_height2 : R.dimen.default_key_height);
		load(context.getResources().getDisplayMetrics().widthPixels);
	}

	/** One row of keys, one per character: the popup of a key's popupChars. */
	public KeyboardLayout(Context context, CharSequence chars, int keyWidth, int rowHeight) {
		this.context = context;
		this.layoutResId = 0;
		this.topRowResId = 0;
		this.bottomRowResId = 0;
		this.rowHeight = rowHeight;
		KeyboardFactory factory = new KeyboardFactory(this);
		for (int i = 0; i < chars.length(); i++) {
			Key key = new Key(factory);
			key.codes = new int[]{chars.charAt(i)};
			key.label = String.valueOf(chars.charAt(i));
			key.x = i * keyWidth;
			key.width = keyWidth;
			key.height = rowHeight;
			keys.add(key);
		}
		width = chars.length() * keyWidth;
		height = rowHeight;
	}

	/** Reads the layout again for the given width in pixels. */
	public final void load(int displayWidth) {
		keys.clear();
		width = displayWidth;
		List<List<Key>> rows = new ArrayList<>();
		List<List<Float>> weights = new ArrayList<>();
		KeyboardFactory factory = new KeyboardFactory(this);
		if (topRowResId != 0) {
			readRows(topRowResId, factory, rows, weights);
		}
		readRows(layoutResId, factory, rows, weights);
		if (bottomRowResId != 0) {
			rows.remove(rows.size() - 1);
			weights.remove(weights.size() - 1);
			readRows(bottomRowResId, factory, rows, weights);
		}
		int y = 0;
		for (int i = 0; i < rows.size(); i++) {
			placeRow(rows.get(i), weights.get(i), y);
			y += rowHeight;
		}
		height = y;
	}

	/** Adds the rows of one layout resource, each with the width weights of its keys. */
	private void readRows(int resId, KeyboardFactory factory, List<List<Key>> rows, List<List<Float>> weights) {
		List<Key> row = new ArrayList<>();
		List<Float> rowWeights = new ArrayList<>();
		XmlResourceParser parser = context.getResources().getXml(resId);
		try {
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("key")) {
					Key key = new Key(factory);
					int code = parser.getAttributeIntValue(null, "code", Integer.MIN_VALUE);
					String keyChar = parser.getAttributeValue(null, "key");
					String label = parser.getAttributeValue(null, "label");
					key.label = label != null ? label : keyChar;
					key.codes = new int[]{code != Integer.MIN_VALUE ? code : keyChar.charAt(0)};
					key.symbol = parser.getAttributeValue(null, "symbol");
					if (key.symbol == null && keyChar != null && !keyChar.equals(key.label)) {
						key.symbol = keyChar;
					}
					key.outputText = parser.getAttributeValue(null, "text");
					key.popupChars = parser.getAttributeValue(null, "popup");
					key.value = parser.getAttributeResourceValue(null, "popupKeyboard", 0);
					key.customData = parser.getAttributeValue(null, "data");
					key.sticky = parser.getAttributeBooleanValue(null, "sticky", false);
					String weight = parser.getAttributeValue(null, "width");
					rowWeights.add(weight == null ? 1f : Float.parseFloat(weight));
					row.add(key);
				} else if (event == XmlPullParser.END_TAG && parser.getName().equals("row")) {
					rows.add(row);
					weights.add(rowWeights);
					row = new ArrayList<>();
					rowWeights = new ArrayList<>();
				}
			}
		} catch (Exception e) {
			Log.e("KeyboardLayout", "Bad keyboard layout " + resId, e);
		} finally {
			parser.close();
		}
	}

	private void placeRow(List<Key> row, List<Float> weights, int y) {
		float total = 0;
		for (float w : weights) {
			total += w;
		}
		float x = 0;
		for (int i = 0; i < row.size(); i++) {
			Key key = row.get(i);
			float w = width * weights.get(i) / total;
			key.x = (int) x;
			key.y = y;
			key.width = (int) (x + w) - key.x;
			key.height = rowHeight;
			x += w;
			keys.add(key);
		}
	}

	public List<Key> getKeys() {
		return keys;
	}

	public int getHeight() {
		return height;
	}

	public int getMinWidth() {
		return width;
	}

	public int getRowHeight() {
		return rowHeight;
	}

	/** Letters, digits and the apostrophe can be typed into a word on any keyboard. */
	public static boolean canTypeChar(char c) {
		return Character.isLetterOrDigit(c) || c == '\'';
	}
}
