/*
 * Checks keys of the Zhuyin layout found through KeyboardManager, looked up by their ASCII code.
 * Key '1' is labelled ㄅ, carries 1 as its symbol and has a non-zero size, and key '3' has U+02C7
 * as its label.
 */
package com.teldenix.keyboards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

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
}
