/*
 * Drives the handwriting keyboard through ImeHarness. Setup turns off keyboard_zhuyin,
 * keyboard_cangjie and keyboard_sucheng, turns on keyboard_handwriting, sends -99 once to reach
 * it, and takes the HandwritingPopup from the suggestion handler's handwritingWindow field. Tests
 * draw strokes on the pad's hwView and move the main looper's clock so recognition fires, press
 * the pad's buttons, and check the editor text, the current keyboard name or the preferences. The
 * delete button repeats from a thread of its own, so that test sleeps in real time and idles the
 * looper in turn until the editor has taken the keys.
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import com.drarevan.ime.HandwritingPopup;
import com.kzime.MyView;
import com.linpusime_tc.android.teldenix.R;


import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The handwriting keyboard, reached with the next-keyboard key: its pad and buttons. */
@RunWith(RobolectricTestRunner.class)
public class HandwritingInputTest {
    private ImeHarness h;
    private HandwritingPopup pad;

    @Before
    public void switchToHandwriting() {
        // Written before the harness exists, so the service starts with these keyboard choices
        // already stored.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("keyboard_zhuyin", false).putBoolean("keyboard_cangjie", false)
                .putBoolean("keyboard_sucheng", false).putBoolean("keyboard_handwriting", true).commit();
        h = new ImeHarness(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        h.keys(-99);
        assertEquals(R.string.handwriting, AnySoftKeyboard.getKeyboard().getKeyboardNameResId());
        // The popup is private to the handler and is read by reflection; every test uses this one
        // instance unless the window is rebuilt.
        pad = ReflectionHelpers.getField(h.ime.suggestionDispatcher.getHandler(), "handwritingWindow");
    }

    /** Draws one straight stroke on the pad. */
    static void stroke(View pad, float x0, float y0, float x1, float y1) {
        // All three events share the down time t; the MOVE at the midpoint gives the pad one point
        // between the two ends.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    private MyView view() {
        return pad.getContentView().findViewById(R.id.hwView);
    }

    private static void waitMs(long ms) {
        // Runs the main-looper tasks due within ms of simulated time, which moves the clock that
        // the recognition delay waits on.
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void strokesAreRecognisedAfterTheReactionTimeAndCommittedWithAssociations() {
        assertTrue(pad.isShowing());
        // A horizontal stroke and a vertical one that cross at (100, 50) form the character the
        // test expects.
        stroke(view(), 10, 50, 200, 50);
        stroke(view(), 100, 10, 100, 150);
        waitMs(300);
        // After 300 ms of looper time recognition has not run, so nothing is committed yet.
        assertEquals("", h.text());
        // the default reaction time, 3, is 400 ms
        waitMs(200);
        // After 500 ms in total the character is committed, and the suggestions then hold its one
        // association.
        assertEquals("十", h.text());
        assertEquals("[分]", h.ime.getSuggestions().toString());
    }

    @Test
    public void padOpensAsTallAsTheEnglishKeyboard() {
        // Lays out the window at screen size first, so the pad reports a real height.
        h.layOut();
        int padHeight = pad.getHeight();
        // The next -99 after handwriting lands on the English keyboard, whose input view is laid
        // out again for the comparison.
        h.keys(-99);
        assertEquals(R.string.eng_keyboard, AnySoftKeyboard.getKeyboard().getKeyboardNameResId());
        int english = h.layOut().ime.getInputView().getHeight();
        assertTrue(padHeight + " < " + english, padHeight >= english);
    }

    @Test
    public void padButtonsTypePunctuationAndSpaceAndSwitchKeyboards() {
        View content = pad.getContentView();
        // idle after each click lets its posted work finish before the next; buttons 6, 7 and 8
        // type "，", "。" and " " in that order.
        for (int id : new int[] {R.id.hwBtn6, R.id.hwBtn7, R.id.hwBtn8}) {
            content.findViewById(id).performClick();
            ImeHarness.idle();
        }
        assertEquals("，。 ", h.text());
        // hwBtn1 leaves handwriting for the English keyboard and closes the pad.
        content.findViewById(R.id.hwBtn1).performClick();
        ImeHarness.idle();
        assertEquals(R.string.eng_keyboard, AnySoftKeyboard.getKeyboard().getKeyboardNameResId());
        assertFalse(pad.isShowing());
    }

    @Test
    public void fullScreenAndSymbolsButtons() {
        View content = pad.getContentView();
        content.findViewById(R.id.hwBtn4).performClick();
        ImeHarness.idle();
        assertTrue(PreferenceManager.getDefaultSharedPreferences(h.ime).getBoolean("isHandWritingFullScreen", false));
        assertFalse(pad.isShowing());
        // The content view fetched before the pad closed is still used to click hwBtn9, which
        // opens the symbols keyboard.
        content.findViewById(R.id.hwBtn9).performClick();
        ImeHarness.idle();
        assertEquals(R.string.symbols_keyboard, AnySoftKeyboard.getKeyboard().getKeyboardNameResId());
    }

    @Test
    public void aThemeChangeClosesThePadAndTheReopenedKeyboardShowsTheNewOne() {
        PreferenceManager.getDefaultSharedPreferences(h.ime).edit().putString(
                "settings_key_keyboard_theme_key", h.ime.getString(R.string.settings_select_keyboard_theme_key_2)).commit();
        // the service asked to be hidden: the system hides its window, and shows it again later
        h.ime.hideWindow();
        ImeHarness.idle();
        assertFalse(pad.isShowing());
        // Starting input again shows the window anew; the handler then holds a different popup,
        // and that one is showing.
        ImeHarness.startInput(h.ime, h.editor, h.info);
        HandwritingPopup now = ReflectionHelpers.getField(h.ime.suggestionDispatcher.getHandler(), "handwritingWindow");
        assertNotSame(pad, now);
        assertTrue(now.isShowing());
    }

    @Test
    public void enterButtonStartsANewLine() {
        // Without window focus, keys the service sends would not reach the editor.
        h.host.windowFocusChanged(true);
        stroke(view(), 10, 50, 200, 50);
        // 500 ms passes the reaction time, so "一" is committed before Enter appends the newline.
        waitMs(500);
        pad.getContentView().findViewById(R.id.hwBtn3).performClick();
        ImeHarness.idle();
        assertEquals("一\n", h.text());
    }

    @Test
    public void deleteButtonDeletesOnPressAndRepeatsWhileHeld() throws InterruptedException {
        h.host.windowFocusChanged(true);
        // 26 letters leave room for the repeat to delete several without emptying the field.
        h.editor.append("abcdefghijklmnopqrstuvwxyz");
        View del = pad.getContentView().findViewById(R.id.hwBtn5);
        long t = SystemClock.uptimeMillis();
        del.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // A 50 ms press ends before the 300 ms repeat delay, so it removes exactly one letter: 26
        // becomes 25.
        del.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        textLengthWithin(25, 2000);
        // The extra half second of real time shows that no repeat follows the short press.
        Thread.sleep(500);
        ImeHarness.idle();
        assertEquals("abcdefghijklmnopqrstuvwxy", h.text());
        // held: after 300 ms it deletes every 100 ms, until the button is let go
        t = SystemClock.uptimeMillis();
        del.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // While held, the repeat must take at least four more letters, from 25 down to 21 or
        // fewer, within five seconds.
        assertTrue(textLengthWithin(21, 5000) <= 21);
        del.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, 5, 5, 0));
        Thread.sleep(200);
        ImeHarness.idle();
        // The length 200 ms after release must match a second read 400 ms later, proving the
        // repeat stopped, and some text must remain.
        int released = h.text().length();
        Thread.sleep(400);
        ImeHarness.idle();
        assertEquals(released, h.text().length());
        assertTrue(released > 0);
        // a press that ends in a cancel (the popup closing mid-press) stops the repeat too
        t = SystemClock.uptimeMillis();
        del.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        del.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 5, 5, 0));
        Thread.sleep(500);
        ImeHarness.idle();
        int cancelled = h.text().length();
        Thread.sleep(400);
        ImeHarness.idle();
        assertEquals(cancelled, h.text().length());
    }

    /** The repeater deletes from its own thread: lets the editor take its keys until at most max chars remain. */
    private int textLengthWithin(int max, long timeoutMs) throws InterruptedException {
        // Uses wall-clock time, not the looper clock, because the deletions come from another
        // thread; each pass sleeps 20 ms and then idles, so keys sent meanwhile reach the editor.
        // It returns the final length, which may still exceed max when the timeout ends the loop.
        long end = System.currentTimeMillis() + timeoutMs;
        while (h.text().length() > max && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            ImeHarness.idle();
        }
        return h.text().length();
    }
}
