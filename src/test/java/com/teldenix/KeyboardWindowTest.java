/*
 * Tests the parts of the keyboard window around the keys: the candidate strip and its icons, the
 * key popup, the alternate keyboard, split mode kept per orientation, the width button and drag
 * handle on large screens, the floating composing window and the keyboard size popup. Each test
 * builds its own ImeHarness, drives the service with keys or touches, and reads private fields of
 * the service and its views by reflection. Shared work sits in class-level helpers: tapStripItem
 * lays out and draws the strip before tapping, rotate changes qualifiers and tells the service,
 * dragSizeLine opens and drags the size popup, and stripItems reads the strip's list.
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.drarevan.ime.ComposingView;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.teldenix.keyboards.AnyKeyboard;
import com.teldenix.keyboards.KeyboardLayout;
import com.teldenix.keyboards.KeyboardManager;
import com.teldenix.keyboards.views.AnyKeyboardView;
import com.teldenix.keyboards.views.CandidateView;
import com.teldenix.ui.settings.KbdSizeLine;
import com.teldenix.ui.settings.KeyboardSizePopup;
import com.linpusime_tc.android.teldenix.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KeyboardWindowTest {

    /** Lays the strip out, draws it (drawing places the items) and taps the item at index. */
    static void tapStripItem(ImeHarness h, int index) {
        // The strip is measured, laid out and drawn at a fixed 1080 by 120 before itemWidths is
        // read, so the widths match the bounds the touch coordinates are given in.
        CandidateView strip = ReflectionHelpers.getField(h.ime, "candidateView");
        strip.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 1080, 120);
        strip.draw(new Canvas(Bitmap.createBitmap(1080, 120, Bitmap.Config.ARGB_8888)));
        int[] widths = ReflectionHelpers.getField(strip, "itemWidths");
        // x is the centre of the item: the widths before it plus half its own. For example, widths
        // 100, 120, 80 and index 2 give 100 + 120 + 40 = 260.
        int x = widths[index] / 2;
        for (int i = 0; i < index; i++) {
            x += widths[i];
        }
        long t = SystemClock.uptimeMillis();
        // y 60 is the strip's vertical middle; calling onTouchEvent directly goes straight to the
        // view's own handling, skipping dispatch.
        strip.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 60, 0));
        strip.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 60, 0));
        ImeHarness.idle();
    }

    @Test
    public void emptyStripOffersFunctionIconsAndATapRunsTheKey() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        CandidateView strip = ReflectionHelpers.getField(h.ime, "candidateView");
        // A fresh harness with no composing text shows nine strip items; item 6's text ends in the
        // key code -100, and tapping it opens an AlertDialog.
        List<CharSequence> shown = ReflectionHelpers.getField(strip, "suggestions");
        assertEquals(9, shown.size());
        assertTrue(shown.get(6).toString().endsWith("-100"));

        tapStripItem(h, 6);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(menu);
        assertTrue(menu.isShowing());

        // Tapping item 1 runs its key, which stores tctosc as true in the default preferences.
        tapStripItem(h, 1);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("tctosc", false));
    }

    @Test
    public void utilityKeyOpensItsPopupWhoseKeysRun() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "pasted"));
        // The clipboard now holds "pasted". Key -120 opens popupView over this view, the popup's
        // KeyboardLayout is read from its content view, and the key whose first code is -12 is the
        // one that pastes.
        AnyKeyboardView view = ReflectionHelpers.getField(h.ime, "keyboardView");
        h.keys(-120);
        assertTrue(view.isPopupShowing());
        PopupWindow popup = ReflectionHelpers.getField(view, "popupView");
        View keys = popup.getContentView();
        KeyboardLayout layout = ReflectionHelpers.getField(keys, "layout");
        KeyboardLayout.Key paste = null;
        for (KeyboardLayout.Key k : layout.getKeys()) {
            // If several keys match, the last one wins; if none matches, paste stays null and
            // reading its coordinates throws.
            if (k.codes[0] == -12) paste = k;
        }
        long t = SystemClock.uptimeMillis();
        // The touch goes to the key's centre, in the content view's coordinates.
        int x = paste.x + paste.width / 2, y = paste.y + paste.height / 2;
        keys.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        keys.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ImeHarness.idle();
        assertEquals("pasted", h.text());
        // Running the key also closes the popup.
        assertFalse(view.isPopupShowing());
    }

    @Test
    public void alternateKeyTogglesAndPhoneFieldsRefuse() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        // Reached through a static getter, so the manager is fetched again after the phone harness
        // is built.
        KeyboardManager manager = AnySoftKeyboard.getKeyboardManager();
        AnyKeyboard letters = manager.getCurrentKeyboard();
        h.keys(-17);
        assertTrue(manager.alternateActive);
        assertNotSame(letters, manager.getCurrentKeyboard());
        h.keys(-17);
        assertFalse(manager.alternateActive);
        // The second -17 is compared by name, so the letters keyboard may come back as a different
        // object.
        assertEquals(letters.getKeyboardName(), manager.getCurrentKeyboard().getKeyboardName());

        ImeHarness phone = new ImeHarness(InputType.TYPE_CLASS_PHONE);
        AnyKeyboard before = AnySoftKeyboard.getKeyboardManager().getCurrentKeyboard();
        // In a phone field -17 keeps the very same keyboard object and shows the not_switch toast.
        phone.keys(-17);
        assertSame(before, AnySoftKeyboard.getKeyboardManager().getCurrentKeyboard());
        assertEquals(phone.ime.getString(R.string.not_switch), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void splitIsRememberedPerOrientation() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        AnyKeyboardView view = ReflectionHelpers.getField(h.ime, "keyboardView");
        h.keys(-110);
        // -110 stores portrait as true in the linpusime preferences and marks the view's current
        // keyboard as split.
        SharedPreferences split = h.ime.getSharedPreferences("linpusime", 0);
        assertTrue(split.getBoolean("portrait", false));
        assertTrue((Boolean) ReflectionHelpers.getField(view.currentKeyboard, "split"));

        // A rotation with the window shown makes the service create its keyboard view again.
        rotate(h, Configuration.ORIENTATION_LANDSCAPE);
        // Each rotation rebuilds keyboardView, so the field is read again after each one.
        // Landscape comes up unsplit, and returning to portrait brings the stored split back.
        assertFalse((Boolean) ReflectionHelpers.getField(h.ime, "splitMode"));
        view = ReflectionHelpers.getField(h.ime, "keyboardView");
        assertFalse((Boolean) ReflectionHelpers.getField(view.currentKeyboard, "split"));
        rotate(h, Configuration.ORIENTATION_PORTRAIT);
        view = ReflectionHelpers.getField(h.ime, "keyboardView");
        assertTrue((Boolean) ReflectionHelpers.getField(view.currentKeyboard, "split"));

        // -111 stores portrait as false.
        h.keys(-111);
        assertFalse(split.getBoolean("portrait", true));
    }

    static void rotate(ImeHarness h, int orientation) {
        // Only the qualifiers change here; the service learns of the change through
        // onConfigurationChanged with the application's new configuration, and idle runs whatever
        // that posts.
        RuntimeEnvironment.setQualifiers(orientation == Configuration.ORIENTATION_LANDSCAPE ? "land" : "port");
        h.ime.onConfigurationChanged(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        ImeHarness.idle();
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void widthButtonNarrowsTheWindowAndItsHandleMovesIt() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        int screen = h.ime.getResources().getDisplayMetrics().widthPixels;
        View widthButton = ReflectionHelpers.getField(h.ime, "widthButton");
        widthButton.performClick();
        ImeHarness.idle();
        // Integer arithmetic gives two thirds of the screen: a 1200 px screen gives 800.
        assertEquals(screen * 2 / 3, h.ime.getWindow().getWindow().getAttributes().width);
        // width_type is stored as not_full, and the strip drops from nine items to seven.
        assertEquals("not_full", PreferenceManager.getDefaultSharedPreferences(h.ime).getString("width_type", null));
        assertEquals(7, stripItems(h).size());

        View handle = ReflectionHelpers.getField(h.ime, "dndButton");
        long t = SystemClock.uptimeMillis();
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Each move drags a full screen width, past any limit. x stops at a sixth of the screen,
        // which is half the space a two-thirds window leaves, for example 200 on a 1200 px screen;
        // the leftward drag stops at the negative of that.
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 10 + screen, 10, 0));
        assertEquals(screen / 6, h.ime.getWindow().getWindow().getAttributes().x);
        handle.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 10 - screen, 10, 0));
        assertEquals(-screen / 6, h.ime.getWindow().getWindow().getAttributes().x);

        // A second click restores full width, recentres the window at x 0 and brings the strip
        // back to nine items.
        widthButton.performClick();
        ImeHarness.idle();
        assertEquals(screen, h.ime.getWindow().getWindow().getAttributes().width);
        assertEquals(0, h.ime.getWindow().getWindow().getAttributes().x);
        assertEquals(9, stripItems(h).size());
    }

    @Test
    public void widthButtonOnlyOnLargeScreensWithinTheTrial() {
        ImeHarness phone = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        // Default qualifiers give no widthButton; after setQualifiers("large"), a new harness has
        // one.
        assertNull(ReflectionHelpers.getField(phone.ime, "widthButton"));
        RuntimeEnvironment.setQualifiers("large");
        ImeHarness tablet = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        assertNotNull(ReflectionHelpers.getField(tablet.ime, "widthButton"));
        // With trialState at 2 the candidates view is created and set again, and this time no
        // widthButton is set. trialState goes back to 1 before the check, which reads the field
        // left by that rebuild.
        AnyApplication.trialState = 2;
        tablet.ime.setCandidatesView(tablet.ime.onCreateCandidatesView());
        AnyApplication.trialState = 1;
        assertNull(ReflectionHelpers.getField(tablet.ime, "widthButton"));
    }

    @Test
    public void composingTextFloatsAboveTheStripWithOverlayPermission() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT).layOut();
        PopupWindow floating = ReflectionHelpers.getField(h.ime, "emojiPopupWindow");
        // Without overlay permission, showComposing leaves emojiPopupWindow hidden.
        h.ime.showComposing("ni", "n");
        ImeHarness.idle();
        assertFalse(floating.isShowing());

        // Once Robolectric reports canDrawOverlays as true, the same call shows the popup, whose
        // content holds the composingView with the new composing text.
        ShadowSettings.setCanDrawOverlays(true);
        h.ime.showComposing("nihao", "nh");
        ImeHarness.idle();
        assertTrue(floating.isShowing());
        ComposingView shown = ReflectionHelpers.getField(h.ime, "composingView");
        assertEquals("nihao", ReflectionHelpers.getField(shown, "composingText"));
        assertSame(shown.getParent(), floating.getContentView());
        assertTrue(floating.getHeight() > 0);
    }

    /** Opens the size popup (key 1025), drags its line by moves steps (up if negative) and lets go. */
    static KbdSizeLine dragSizeLine(ImeHarness h, int moves) {
        // 1025 opens settingsPopup. The line gets a DOWN at y 300, one MOVE per 1 px step, and an
        // UP back at 300; moves -2 visits 299 and then 298. The UP closes the popup, so each call
        // opens a fresh one.
        h.keys(1025);
        KeyboardSizePopup popup = ReflectionHelpers.getField(h.ime, "settingsPopup");
        assertTrue(popup.isShowing());
        KbdSizeLine line = ReflectionHelpers.getField(popup, "sizeLine");
        long t = SystemClock.uptimeMillis();
        line.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        for (int i = 1; i <= Math.abs(moves); i++) {
            // signum sets the direction, so moves of 0 sends no MOVE at all.
            line.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, 10, 300 + i * Integer.signum(moves), 0));
        }
        line.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 300, 0));
        ImeHarness.idle();
        assertFalse(popup.isShowing());
        return line;
    }

    @Test
    public void keyboardSizePopupDragSetsTheSize() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT).layOut();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(h.ime);
        // Not moved: the line starts on screen above the keyboard and the strip, on the default.
        KbdSizeLine line = dragSizeLine(h, 0);
        int screen = h.ime.getResources().getDisplayMetrics().heightPixels;
        // Undragged, lineY sits 25 px above the candidate strip: screen height minus input view
        // height minus strip height minus 25, compared with a delta of 0.
        assertEquals(screen - h.ime.getInputView().getHeight() - h.ime.getCandidateView().getHeight() - 25, line.lineY, 0);
        assertTrue(line.lineY > 0);
        // Letting go without moving stores 3.
        assertEquals("3", prefs.getString("keyboard_size", null));
        int defaultHeight = h.ime.getInputView().getHeight();
        // Two steps up keep the default; dragging further picks the highest or lowest, and the
        // keyboard is rebuilt taller or shorter.
        dragSizeLine(h, -2);
        assertEquals("3", prefs.getString("keyboard_size", null));
        // Twenty steps up pick the size labelled R.string.zuigao, store 4 and lay the keyboard out
        // taller than the default.
        assertEquals(h.ime.getString(R.string.zuigao), dragSizeLine(h, -20).text);
        assertEquals("4", prefs.getString("keyboard_size", null));
        assertTrue(h.layOut().ime.getInputView().getHeight() > defaultHeight);
        // Twenty steps down store 2 and give a keyboard shorter than the default.
        dragSizeLine(h, 20);
        assertEquals("2", prefs.getString("keyboard_size", null));
        assertTrue(h.layOut().ime.getInputView().getHeight() < defaultHeight);
    }

    static List<CharSequence> stripItems(ImeHarness h) {
        // The strip's suggestions list, read through two private fields.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(h.ime, "candidateView"), "suggestions");
    }
}
