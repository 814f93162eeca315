/*
 * Tracks Shift, Alt (also driven by NUM) and Sym state in one long, with each modifier named by
 * its bit value 1, 2 or 4. press and release move a modifier between states by setting and
 * clearing copies of that bit at shifts 0, 8, 24, 32 and 40. normalize rewrites the shift-32 and
 * shift-40 states, and getModifierState reads the result as 0, 1 or 2. Callers hold the long and
 * pass it back in on each call.
 */
package com.teldenix.keyboards.modifier;

import android.text.NoCopySpan;
import android.view.KeyEvent;

public abstract class ModifierMasks {

	private static final Object shiftSpan;
	private static final Object altSpan;
	private static final Object symSpan;
	private static final Object lockSpan;

	/**
	 * Any modifier other than 1, 2 or 4 reports 0.
	 */
	public static final int getModifierState(long modState, int modifier) {
		int state = 0;
		switch (modifier) {
			case 1:
				state = getSideState(modState, 1);
				break;
			case 2:
				state = getSideState(modState, 2);
				break;
			case 4:
				state = getSideState(modState, 4);
				break;
			default:
				state = 0;
				break;
		}
		return state;
	}

	private static int getSideState(long modState, int modifier) {
		return (modState & (long) (modifier << 8)) != 0L ? 2 : (modState & (long) modifier) != 0L ? 1 : 0;
	}

	public static long normalize(long modState) {
		modState = normalizeBit(modState, 1, 0x10101000101L);
		modState = normalizeBit(modState, 2, 0x20202000202L);
		modState = normalizeBit(modState, 4, 0x40404000404L);
		return modState;
	}

	private static long normalizeBit(long modState, int modifier, long modifierMask) {
		// A bit at shift 32 is replaced by the plain bit plus the shift-24 bit, with the rest of
		// the mask cleared. A bit at shift 40 clears the whole mask.
		if ((modState & ((long) modifier << 32)) != 0L) {
			modState = modState & ~modifierMask | (long) (modifier | modifier << 24);
		} else if ((modState & ((long) modifier << 40)) != 0L) {
			modState &= ~modifierMask;
		}
		return modState;
	}

	public static long press(long modState, int modifierKeycode) {
		switch (modifierKeycode) {
			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				modState = pressBit(modState, 1, 0x10101000101L);
				break;

			case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:
			case KeyEvent.KEYCODE_NUM:
				modState = pressBit(modState, 2, 0x20202000202L);
				break;

			case KeyEvent.KEYCODE_SYM:
				modState = pressBit(modState, 4, 0x40404000404L);
				break;
		}
		return modState;
	}

	private static long pressBit(long modState, int modifier, long modifierMask) {
		// Worked case for Shift starting from 0: this call sets bits 0 and 32, giving 0x100000001.
		// Release turns that into 0x10000000001, and the next press finds shift 40 set, so it
		// clears the mask and then ORs in bits 0 and 8.
		if ((modState & ((long) modifier << 32)) != 0L) {
		} else if ((modState & ((long) modifier << 40)) != 0L) {
			modState = modState & ~modifierMask | (long) (modifier | modifier << 8);
		} else if ((modState & (long) (modifier << 24)) != 0L) {
		} else if ((modState & (long) (modifier << 8)) != 0L) {
			modState &= ~modifierMask;
		} else {
			modState = modState | (long) modifier | ((long) modifier << 32);
			modState &= ~((long) modifier << 40);
		}
		return modState;
	}

	public static long release(long modState, int modifierKeyCode) {
		switch (modifierKeyCode) {

			case KeyEvent.KEYCODE_SHIFT_LEFT:
			case KeyEvent.KEYCODE_SHIFT_RIGHT:
				modState = releaseBit(modState, 1, 0x10101000101L);
				break;
			case KeyEvent.KEYCODE_ALT_LEFT:
			case KeyEvent.KEYCODE_ALT_RIGHT:
			case KeyEvent.KEYCODE_NUM:
				modState = releaseBit(modState, 2, 0x20202000202L);
				break;

			case KeyEvent.KEYCODE_SYM:
				modState = releaseBit(modState, 4, 0x40404000404L);
				break;
		}
		return modState;
	}

	private static long releaseBit(long modState, int modifier, long modifierMask) {
		// With neither bit set, release changes nothing. A shift-32 bit moves to shift 40, and the
		// plain bit stays set.
		if ((modState & (long) (modifier << 24)) != 0L) {
			modState &= ~modifierMask;
		} else if ((modState & ((long) modifier << 32)) != 0L) {
			modState = modState | (long) modifier | ((long) modifier << 40);
			modState &= ~((long) modifier << 32);
		}
		return modState;
	}

	static {
		shiftSpan = new NoCopySpan.Concrete();
		altSpan = new NoCopySpan.Concrete();
		symSpan = new NoCopySpan.Concrete();
		lockSpan = new NoCopySpan.Concrete();
	}
}
