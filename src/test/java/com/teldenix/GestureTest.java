/*
 * A setup step maps each swipe direction and the pinch to its own key preference, so the text
 * shows which gesture ran. The assertions show right, left, up, down and pinch give "r", "l", "u",
 * "d" and "p". Gestures are built from raw MotionEvents sent to the keyboard view, which is
 * measured and laid out on first use so that its centre and offsets mean something. Phone fields
 * take no swipes.
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;

import com.teldenix.keyboards.views.AnyKeyboardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GestureTest {
    @Before
    public void lettersForGestures() {
        // Each gesture types a letter of its own, so the editor shows which one ran.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("swipe_right_action", "114").putString("swipe_left_action", "108")
                .putString("swipe_up_action", "117").putString("swipe_down_action", "100")
                .putString("pinch_gesture_action", "112").commit();
    }

    /** A fling over the keyboard view: DOWN, MOVEs, UP, fast enough to count. */
    static void fling(ImeHarness h, float dx, float dy) {
        View view = keyboardView(h);
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The swipe starts at the centre of the view.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 4; i++) {
            // Four MOVEs at quarter steps 10 ms apart, e.g. dx 400 gives x+100, x+200, x+300,
            // x+400; the UP at 50 ms makes 400 px in 50 ms.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x + dx * i / 4, y + dy * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        // The key handling posted by the gesture runs before the caller reads the text.
        ImeHarness.idle();
    }

    static AnyKeyboardView keyboardView(ImeHarness h) {
        AnyKeyboardView view = ReflectionHelpers.getField(h.ime, "keyboardView");
        // A width of 0 means the view was never laid out; measure it 1080 wide with free height,
        // then lay it out at that size. This runs only on first use.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        return view;
    }

    @Test
    public void swipesSendTheKeysSetInThePreferences() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        fling(h, 400, 0);
        fling(h, -400, 0);
        // Negative dy is upward, since screen y grows downward.
        fling(h, 0, -300);
        fling(h, 0, 300);
        // The letters appear in the same order as the flings.
        assertEquals("rlud", h.text());
    }

    @Test
    public void pinchSendsItsKey() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        View view = keyboardView(h);
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The first pointer keeps the default id 0; the second gets id 1.
        ids[1].id = 1;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 0; i <= 5; i++) {
            // half shrinks from 450 to 100 in steps of 70, so the fingers move from x 90 and 990
            // to 440 and 640, closing from 900 px apart to 200.
            float half = 450 - i * 70;
            MotionEvent.PointerCoords a = new MotionEvent.PointerCoords(), b = new MotionEvent.PointerCoords();
            a.x = 540 - half;
            b.x = 540 + half;
            a.y = b.y = y;
            // At i 0 the second finger goes down, with its pointer index 1 shifted into the
            // action.
            int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action, 2, ids,
                    new MotionEvent.PointerCoords[] {a, b}, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // At 140 ms the second pointer, index 1, lifts; its coordinates are left at zero.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids,
                new MotionEvent.PointerCoords[] {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()}, 0, 0, 1, 1, 0, 0, 0, 0));
        // At 160 ms the last finger lifts at x 190, ending the gesture.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 160, MotionEvent.ACTION_UP, 190, y, 0));
        ImeHarness.idle();
        // Only the pinch key is typed; the finger movement does not also count as a swipe.
        assertEquals("p", h.text());
    }

    @Test
    public void swipesAreOffInPhoneFields() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_PHONE);
        // The same 400 px right fling that typed a letter in a text field types nothing here.
        fling(h, 400, 0);
        assertEquals("", h.text());
    }
}
