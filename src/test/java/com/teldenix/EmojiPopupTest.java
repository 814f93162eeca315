/*
 * Drives the input service through ImeHarness, where key -26 opens the emoji popup. Private fields
 * of the service and the popup are read by name with ReflectionHelpers, so renaming
 * emojiKeyboardPopup or pageViews breaks these checks. The class runs with the RealTabHost
 * shadows. After each click the main looper is idled before asserting, and the text is checked in
 * the harness editor.
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TabHost;

import com.teldenix.keyboards.EmojiData;
import com.teldenix.keyboards.views.EmojiPopupWindow;
import com.linpusime_tc.android.teldenix.R;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.RealTabSpec.class})
public class EmojiPopupTest {
    private static EmojiPopupWindow popup(ImeHarness h) {
        // The popup field of the service; the checks below rely on it.
        return ReflectionHelpers.getField(h.ime, "emojiKeyboardPopup");
    }

    private static GridView page(EmojiPopupWindow p, int i) {
        // Page i of the popup as a grid: 0 is the faces page and 5 the emoticon page.
        return (GridView) ReflectionHelpers.<View[]>getField(p, "pageViews")[i];
    }

    private static void click(EmojiPopupWindow p, int id) {
        p.getContentView().findViewById(id).performClick();
        // Idling lets work posted by the click run before the caller asserts.
        ImeHarness.idle();
    }

    @Test
    public void emojiKeyOpensTabsWhoseCellsAndButtonsType() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.keys(-26);
        EmojiPopupWindow p = popup(h);
        assertTrue(p.isShowing());
        TabHost tabs = p.getContentView().findViewById(android.R.id.tabhost);
        assertEquals(6, tabs.getTabWidget().getTabCount());

        // A cell of the first page (faces) and of the emoticon page commit their text.
        GridView faces = page(p, 0);
        // The adapter builds a fresh view for item 0; clicking it commits that cell's text.
        View cell = faces.getAdapter().getView(0, null, faces);
        cell.performClick();
        // Selecting tab 5 must also move the pager to page 5, as the next assertion checks.
        tabs.setCurrentTab(5);
        ViewPager pager = p.getContentView().findViewById(R.id.emoji_view_pager);
        assertEquals(5, pager.getCurrentItem());
        GridView emoticons = page(p, 5);
        emoticons.getAdapter().getView(0, null, emoticons).performClick();
        // The expected text is the first face emoji followed by the first emoticon, taken from the
        // same EmojiData lists the popup shows.
        String smile = EmojiData.faceEmojis.get(0) + EmojiData.emoticons.get(0);
        assertEquals(smile, h.text());

        click(p, R.id.space_button);
        click(p, R.id.return_button);
        // Space and return add " " and "\n" after the emoji.
        assertEquals(smile + " \n", h.text());
        // Backspace deletes on touch, through a key event that reaches the focused editor.
        h.host.windowFocusChanged(true);
        View backspace = p.getContentView().findViewById(R.id.backspace_button);
        long t = SystemClock.uptimeMillis();
        backspace.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // A DOWN then an UP 50 ms later is a single tap, so only the trailing "\n" is removed.
        backspace.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        ImeHarness.idle();
        assertEquals(smile + " ", h.text());
        click(p, R.id.hide_emoji_window);
        assertFalse(p.isShowing());
    }

    @Test
    public void heldBackspaceRepeatsUntilTheTouchIsCancelled() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        // Types 26 letters and a space before the popup opens, so there is text to delete.
        h.type("abcdefghijklmnopqrstuvwxyz").keys(' ');
        h.host.windowFocusChanged(true);
        h.keys(-26);
        View backspace = popup(h).getContentView().findViewById(R.id.backspace_button);
        long t = SystemClock.uptimeMillis();
        backspace.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Holds the key 620 ms; fewer than 25 characters left means the repeat removed several,
        // not one.
        ShadowLooper.idleMainLooper(620, TimeUnit.MILLISECONDS);
        // The touch ends with CANCEL rather than UP; another 500 ms of idling must change nothing,
        // which shows the repeat stopped.
        backspace.dispatchTouchEvent(MotionEvent.obtain(t, t + 620, MotionEvent.ACTION_CANCEL, 1, 1, 0));
        String left = h.text();
        assertTrue(left, left.length() < 25);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(left, h.text());
    }

    @Test
    public void allEmojiChosenEarlierAreShownAtTheFirstOpening() {
        // Writes the preference before the service starts, as a choice saved in an earlier run.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("show_emoji_basic", true).commit();
        // A new process: no emoji list is built yet.
        EmojiData.faceEmojis = null;
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.keys(-26);
        EmojiPopupWindow p = popup(h);
        // With the preference true, page 0 holds the larger set; the switch turns it to the
        // smaller one.
        int all = page(p, 0).getAdapter().getCount();
        click(p, R.id.switch_emoji_button);
        assertTrue(all > page(p, 0).getAdapter().getCount());
    }

    @Test
    public void basicOrAllIsRememberedAndAReopenDismissesTheOpenPopup() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.keys(-26);
        EmojiPopupWindow first = popup(h);
        int basic = page(first, 0) instanceof GridView
                ? (page(first, 0)).getAdapter().getCount() : -1;
        click(first, R.id.switch_emoji_button);
        // Switching stores true in the default preferences, the value read by the next popup.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(h.ime).getBoolean("show_emoji_basic", false));
        assertTrue((page(first, 0)).getAdapter().getCount() > basic);

        // Pressing the key again with a popup open builds a new popup and dismisses the old one;
        // the new one reads the stored preference and shows the larger set.
        h.keys(-26);
        EmojiPopupWindow second = popup(h);
        assertNotSame(first, second);
        assertFalse(first.isShowing());
        assertTrue(second.isShowing());
        assertTrue((page(second, 0)).getAdapter().getCount() > basic);
    }
}
