package com.teldenix.keyboards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.linpusime_tc.android.teldenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardManagerTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void zhuyinLayoutCarriesAsciiCodeBopomofoLabelAndSymbol() {
		AnyKeyboard zhuyin = new KeyboardManager(context).findKeyboard(R.string.zhuyin);
		KeyboardLayout.Key key = zhuyin.findKey('1');
		assertEquals("ㄅ", key.label.toString());
		assertEquals("1", key.symbol.toString());
		assertTrue(key.width > 0 && key.height > 0);
		assertEquals("\u02c7", zhuyin.findKey('3').label.toString());
	}

	@Test
	public void symbolsLayoutKeepsEscapedSigns() {
		AnyKeyboard symbols = new KeyboardManager(context).findKeyboard(R.string.symbols_keyboard);
		assertNotNull(symbols.findKey('@'));
		assertNotNull(symbols.findKey('7'));
		assertEquals("ABC", symbols.findKey(-2).label.toString());
		assertEquals("?123", new KeyboardManager(context).getCurrentKeyboard().findKey(-2).label.toString());
	}

	@Test
	public void enabledKeyboardsFollowPreferencesAndCycle() {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("keyboard_cangjie", false).putBoolean("keyboard_sucheng", false)
				.putBoolean("keyboard_de", true).commit();
		KeyboardManager manager = new KeyboardManager(context);
		KeyboardAddOn[] enabled = manager.getEnabledKeyboards();
		assertEquals(3, enabled.length);
		assertEquals("keyboard_eng_keyboard", enabled[0].getId());
		assertEquals(context.getString(R.string.de), enabled[2].getName());
		assertEquals(R.string.zhuyin, manager.nextKeyboard(null, KeyboardManager.NextKeyboardType.ALPHABET).getKeyboardNameResId());
		assertTrue(manager.nextKeyboard(null, KeyboardManager.NextKeyboardType.ALPHABET) instanceof LanguageKeyboard);
		manager.nextKeyboard(null, KeyboardManager.NextKeyboardType.SYMBOLS);
		assertFalse(manager.isAlphabetMode());
		assertEquals(R.string.de, manager.nextKeyboard(null, KeyboardManager.NextKeyboardType.ALPHABET).getKeyboardNameResId());
		assertEquals(R.string.eng_keyboard, manager.nextKeyboard(null, KeyboardManager.NextKeyboardType.ALPHABET).getKeyboardNameResId());
	}
}
