/*
 * Tests the keyboard view the service creates, through touch events and by drawing it into a
 * bitmap with native graphics. view() fetches the current input view from the keyboard manager and
 * measures it to 480 px wide at its natural height, so key coordinates are valid; key() finds a
 * key by its label. tap() sends a down and an up at a key's centre. Settings activities are driven
 * by setting their preferences, and the main looper is then idled so the keyboard picks up the
 * change.
 */
package com.teldenix.keyboards.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.app.AlertDialog;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ListView;
import com.linpusime_tc.android.teldenix.R;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import static org.robolectric.Shadows.shadowOf;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import com.teldenix.AnySoftKeyboard;
import com.teldenix.ImeHarness;
import com.teldenix.keyboards.AnyKeyboard;
import com.teldenix.keyboards.KeyboardAddOn;
import com.teldenix.keyboards.KeyboardLoader;
import com.teldenix.ui.settings.BottomRowSelector;
import com.teldenix.ui.settings.KeyboardThemeSelector;
import com.teldenix.ui.settings.Keyboards;
import com.teldenix.ui.settings.SubCharSetting;
import com.teldenix.ui.settings.TopRowSelector;
import com.teldenix.keyboards.KeyboardLayout.Key;
import com.teldenix.keyboards.views.AnyKeyboardBaseView.KeyPopup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The keyboard view the service creates: what it shows, draws, and what a touch on it types. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardViewTest {
	/**
	 * A field initialiser, so JUnit builds a new harness for every test method.
	 */
	private final ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);

	private AnyKeyboardBaseView view() {
		// Measured and laid out on each call, so key positions are current after any keyboard or
		// row change.
		AnyKeyboardBaseView view = AnySoftKeyboard.getKeyboardManager().getInputView();
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		return view;
	}

	private Key key(String label) {
		// Returns the first key whose label matches exactly, or null when the current layout has
		// none; tests use the null to tell keyboards apart.
		for (Key key : view().layout.getKeys()) {
			if (key.label != null && key.label.toString().equals(label)) {
				return key;
			}
		}
		return null;
	}

	private void tap(Key key) {
		View view = view();
		long t = SystemClock.uptimeMillis();
		// Aims at the key's centre, with the up 50 ms after the down in event time.
		float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		view.dispatchTouchEvent(down);
		view.dispatchTouchEvent(up);
		ImeHarness.idle();
	}

	/** The pixels of a key's face as the view draws them. */
	private int[] drawn(Key key) {
		AnyKeyboardBaseView view = view();
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		// A 3-pixel border is cut from each side so edges and gaps are not counted; for a 40 × 50
		// px key, 34 × 44 = 1,496 pixels are read.
		int[] face = new int[(key.width - 6) * (key.height - 6)];
		b.getPixels(face, 0, key.width - 6, key.x + 3, key.y + 3, key.width - 6, key.height - 6);
		return face;
	}

	@Test
	public void showsAndDrawsTheKeysOfTheEnglishKeyboard() {
		assertNotNull(key("m"));
		int[] q = drawn(key("q"));
		int label = 0;
		// Counts pixels that differ from the first pixel of the face; more than 10 means a label
		// was drawn over the background.
		for (int pixel : q) {
			label += pixel != q[0] ? 1 : 0;
		}
		assertTrue(label > 10);
	}

	@Test
	public void aThemeChosenInItsSelectorColoursTheKeysAndTheirText() {
		// Pixel 0 of the face gives the key background before and after the theme; the text colour
		// is then counted by exact match.
		assertEquals(0xFFF0F0F0, drawn(key("q"))[0]);
		KeyboardThemeSelector selector = Robolectric.buildActivity(KeyboardThemeSelector.class).setup().get();
		((ListPreference) selector.findPreference(selector.getString(R.string.settings_key_keyboard_theme_key)))
				.setValue(selector.getString(R.string.settings_select_keyboard_theme_key_7));
		ImeHarness.idle();
		int[] q = drawn(key("q"));
		assertEquals(0xFFF8C8D0, q[0]);
		int text = 0;
		for (int pixel : q) {
			text += pixel == 0xFF800030 ? 1 : 0;
		}
		assertTrue(text > 10);
	}

	@Test
	public void rowsChosenInTheirSelectorsAreOnTheKeyboard() {
		// Before the rows change there is no key labelled 1. Afterwards the number row sits at y
		// 0, the letters start right below it, and the comma shares the space row.
		assertNull(key("1"));
		TopRowSelector top = Robolectric.buildActivity(TopRowSelector.class).setup().get();
		((ListPreference) top.findPreference(top.getString(R.string.settings_key_ext_kbd_top_row_key))).setValue("numbers_top_row");
		BottomRowSelector bottom = Robolectric.buildActivity(BottomRowSelector.class).setup().get();
		((ListPreference) bottom.findPreference(bottom.getString(R.string.settings_key_ext_kbd_bottom_row_key)))
				.setValue("standard_bottom_row");
		ImeHarness.idle();
		assertEquals(0, key("1").y);
		assertEquals(key("1").height, key("q").y);
		assertEquals(key("space").y, key(",").y);
		tap(key("1"));
		tap(key("q"));
		tap(key(","));
		// One tap on each row types all three characters, so the added rows are working keys.
		assertEquals("1q,", h.text());
		// The handwriting keyboard keeps its pad's own row.
		for (KeyboardAddOn addOn : KeyboardLoader.getAllKeyboards(h.ime)) {
			if (addOn.getNameResId() == R.string.handwriting) {
				// The handwriting keyboard still has 7 keys with the top and bottom rows chosen
				// above.
				assertEquals(7, new AnyKeyboard(h.ime, addOn).getKeys().size());
			}
		}
	}

	@Test
	public void shiftDrawsAndTypesUpperCase() {
		int[] lower = drawn(key("q"));
		// Trace: one shift tap types Q and then releases for w. Two taps lock shift, so E and R
		// stay upper case and the view stays shifted. A third tap unlocks, so t is lower case,
		// giving QwERt.
		tap(key("⇧"));
		assertTrue(view().isShifted());
		// Shift must change the drawn label, not just the shift state.
		assertFalse(Arrays.equals(lower, drawn(key("q"))));
		tap(key("q"));
		tap(key("w"));
		assertFalse(view().isShifted());
		tap(key("⇧"));
		tap(key("⇧"));
		tap(key("e"));
		tap(key("r"));
		assertTrue(view().isShifted());
		tap(key("⇧"));
		tap(key("t"));
		assertEquals("QwERt", h.text());
	}

	@Test
	public void symbolsKeyboardShowsAndTypesDigitsAndSigns() {
		// The word being composed stays as typed through both switches.
		tap(key("h"));
		tap(key("?123"));
		// With symbols showing there is no q key; ABC then returns to letters and keeps the h
		// typed first, giving h7@q.
		assertNull(key("q"));
		tap(key("7"));
		tap(key("@"));
		tap(key("ABC"));
		tap(key("q"));
		assertEquals("h7@q", h.text());
	}

	@Test
	public void touchingAKeyTypesItsLetter() {
		tap(key("h"));
		tap(key("i"));
		assertEquals("hi", h.text());
	}

	@Test
	public void nextKeyboardCyclesTheKeyboardsEnabledInSettings() {
		// Only Zhuyin and English are left enabled, so -99 alternates between them without a
		// picker.
		Keyboards settings = Robolectric.buildActivity(Keyboards.class).setup().get();
		((CheckBoxPreference) settings.findPreference("keyboard_cangjie")).setChecked(false);
		((CheckBoxPreference) settings.findPreference("keyboard_sucheng")).setChecked(false);
		ImeHarness.idle();
		h.keys(-99);
		assertNotNull(key("ㄅ"));
		assertNull(key("q"));
		h.keys(-99);
		assertNotNull(key("q"));
	}

	@Test
	public void nextKeyboardWithManyEnabledOffersThemInAPicker() {
		h.keys(-99);
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = picker.getListView();
		// With the default enabled set, -99 shows four items with Cangjie at index 2; item 1
		// switches to Zhuyin, whose ㄅ key then appears.
		assertEquals(4, list.getCount());
		assertEquals(h.ime.getString(R.string.cangjie), list.getItemAtPosition(2).toString());
		shadowOf(picker).clickOnItem(1);
		ImeHarness.idle();
		assertNotNull(key("ㄅ"));
	}

	@Test
	public void longPressOpensTheKeysPopupWhoseKeysType() {
		// The UK keyboard is enabled and looked up; its l key must offer £ first in the long-press
		// popup.
		PreferenceManager.getDefaultSharedPreferences(h.ime).edit().putBoolean("keyboard_UK", true).commit();
		AnySoftKeyboard.getKeyboardManager().findKeyboard(R.string.UK);
		Key l = key("l");
		long t = SystemClock.uptimeMillis();
		float x = l.x + l.width / 2f, y = l.y + l.height / 2f;
		view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// One second of looper time lets the long-press timer fire before the up.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		view().dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
		ImeHarness.idle();
		KeyPopup popup = view().popupView;
		assertTrue(popup.isShowing());
		Key pound = popup.keys.layout.getKeys().get(0);
		assertEquals("£", pound.label.toString());
		// Touches 5 px inside the popup key so the popup's own view takes the events; typing £
		// must also close the popup.
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, pound.x + 5, pound.y + 5, 0);
		popup.keys.dispatchTouchEvent(down);
		popup.keys.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, pound.x + 5, pound.y + 5, 0));
		ImeHarness.idle();
		assertEquals("£", h.text());
		assertFalse(popup.isShowing());
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Drags a finger up from the key's centre; returns whether its popup opened. */
	private boolean dragUp(Key key) {
		long t = SystemClock.uptimeMillis();
		float x = key.x + key.width / 2f, y = key.y + key.height / 2f;
		view().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		// Three moves 20 ms apart, each 10 px higher, end 30 px above the centre at 60 ms; the up
		// follows at 80 ms.
		for (int i = 1; i <= 3; i++) {
			sleep(20); // the view times the drag by the wall clock
			view().dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x, y - 10 * i, 0));
		}
		view().dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y - 30, 0));
		ImeHarness.idle();
		boolean shown = view().popupView.isShowing();
		// Dismissed after reading so the next drag starts with no popup open.
		view().popupView.dismiss();
		return shown;
	}

	@Test
	public void slidingUpOpensSubCharactersOnlyWhenTheSettingIsOn() {
		PreferenceManager.getDefaultSharedPreferences(h.ime).edit().putBoolean("keyboard_UK", true).commit();
		AnySoftKeyboard.getKeyboardManager().findKeyboard(R.string.UK);
		// With slide_up off no popup opens; once it is on, l opens one but k still opens none.
		assertFalse(dragUp(key("l")));
		SubCharSetting settings = Robolectric.buildActivity(SubCharSetting.class).setup().get();
		((CheckBoxPreference) settings.findPreference("slide_up")).setChecked(true);
		ImeHarness.idle();
		assertTrue(dragUp(key("l")));
		assertFalse(dragUp(key("k")));
	}
}
