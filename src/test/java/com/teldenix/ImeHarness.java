/*
 * Stands up the AnySoftKeyboard service under Robolectric as a device would, and exposes the
 * editor and the EditorInfo the service is bound to. The constructor builds the service, gives it
 * its own context and inflater, hands its window a token, puts a focused EditText in a host
 * Activity and calls startInput. Tests then send key codes with keys or type, read the result with
 * text, and call idle after work that posts to the main looper. layOut and startInput can be
 * called again on a live harness, to measure the window or to restart input after the window was
 * hidden.
 */
package com.teldenix;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.inputmethodservice.InputMethodService;
import android.os.Binder;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import java.lang.reflect.Method;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs the input method the way Android does: the service is created, bound to an editor, its
 * candidate strip and keyboard view are created and the input view is started.
 */
public final class ImeHarness {
    public final AnySoftKeyboard ime;
    public final EditText editor;
    /**
     * The same object goes to onCreateInputConnection and to doStartInput; startInput sets its
     * packageName each time.
     */
    public final EditorInfo info = new EditorInfo();
    /**
     * Kept so tests can give the editor's window focus, which key events sent by the service need.
     */
    public final ActivityController<Activity> host;

    public ImeHarness(int inputType) {
        ime = Robolectric.buildService(AnySoftKeyboard.class).create().get();
        // On a device the service's own context hands out its layout inflater, so the views it
        // inflates get the service as their context (AnyKeyboardView relies on it). Robolectric
        // attaches services to the application's context; give this one a context of its own.
        Context own = ime.getBaseContext().createConfigurationContext(ime.getResources().getConfiguration());
        ReflectionHelpers.callInstanceMethod(own, "setOuterContext", ClassParameter.from(Context.class, ime));
        ReflectionHelpers.setField(ContextWrapper.class, ime, "mBase", own);
        // ... and the inflater it took in onCreate is that context's, so views get the service.
        ReflectionHelpers.setField(InputMethodService.class, ime, "mInflater", LayoutInflater.from(ime));
        // The system hands the service its window token when it binds it.
        ReflectionHelpers.callInstanceMethod(ime.getWindow(), "setToken", ClassParameter.from(IBinder.class, new Binder()));
        // The editor sits focused in an activity's window; key events the service sends reach it
        // once that window has focus (host.windowFocusChanged(true)).
        host = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = host.get();
        editor = new EditText(activity);
        activity.setContentView(editor);
        editor.requestFocus();
        // The same type goes on the editor and on info, so what the service is told matches the
        // field it edits.
        editor.setInputType(inputType);
        info.inputType = inputType;
        startInput(ime, editor, info);
    }

    /**
     * Binds the service to this editor as the system does (doStartInput), then asks it to show its
     * window, which creates the candidate strip and the keyboard view and starts the input view.
     */
    public static void startInput(AnySoftKeyboard ime, EditText editor, EditorInfo info) {
        // Set before the connection is created, as the system does.
        info.packageName = editor.getContext().getPackageName();
        InputConnection ic = editor.onCreateInputConnection(info);
        try {
            // doStartInput is not public, so it is found and called by reflection; its last
            // argument, false, marks a fresh start rather than a restart.
            Method start = InputMethodService.class.getDeclaredMethod("doStartInput",
                    InputConnection.class, EditorInfo.class, boolean.class);
            start.setAccessible(true);
            start.invoke(ime, ic, info, false);
        } catch (ReflectiveOperationException e) {
            // A missing method or one that throws fails the test at once instead of leaving the
            // service unbound.
            throw new AssertionError(e);
        }
        // idle then runs what showing the window posted, so the views exist when this returns.
        ime.showWindow(true);
        idle();
    }

    /** Lays the window out at the screen's size, as the system does when it shows the keyboard. */
    public ImeHarness layOut() {
        DisplayMetrics screen = ime.getResources().getDisplayMetrics();
        View decor = ime.getWindow().getWindow().getDecorView();
        // EXACTLY specs force the decor view to the full display size in both directions.
        decor.measure(View.MeasureSpec.makeMeasureSpec(screen.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(screen.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, screen.widthPixels, screen.heightPixels);
        idle();
        return this;
    }

    /** Sends soft-keyboard key codes through the service's own entry point. */
    public ImeHarness keys(int... codes) {
        for (int code : codes) {
            // Each code is also its own one-element codes array; idle after each lets posted work
            // finish before the next key is sent.
            ime.onKey(code, null, 0, new int[] {code}, true);
            idle();
        }
        return this;
    }

    public ImeHarness type(String letters) {
        for (char c : letters.toCharArray()) {
            // Each char is widened to its int code and sent as one key.
            keys(c);
        }
        return this;
    }

    public String text() {
        return editor.getText().toString();
    }

    public static void idle() {
        // Runs the main-looper tasks that are due now.
        ShadowLooper.idleMainLooper();
    }
}
