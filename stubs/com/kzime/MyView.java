/*
 * Stand-in for com.kzime.MyView, the writing pad of an outside handwriting-recognition library
 * that cannot be had. It records the strokes drawn on it in the pen colour ("hw_pen_color") and
 * size ("pensize") from the settings and, once no stroke has started for the reaction time
 * ("reactiontime", tenths of a second), recognises a small fixed set of characters from the count
 * and direction of the strokes: 一 丨 二 十 三. A result goes to the input method's suggestion pick,
 * which hands it to the handwriting handler's onKeyText; strokes that match nothing are dropped.
 */
package com.kzime;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.teldenix.AnySoftKeyboard;

import java.util.ArrayList;
import java.util.List;

public class MyView extends View {
    private final List<Path> paths = new ArrayList<>();
    private final List<Path> cleared = new ArrayList<>();
    private final StringBuilder directions = new StringBuilder();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float startX, startY;
    private boolean fullScreen;
    private boolean strokeVisible = true;
    private final Runnable recognizer = new Runnable() {
        public void run() {
            recognize();
        }
    };

    public MyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
    }

    /** Removes the strokes from the pad; they can still be redone until reset. */
    public void clear() {
        cleared.clear();
        cleared.addAll(paths);
        paths.clear();
        directions.setLength(0);
        invalidate();
    }

    public void reset() {
        removeCallbacks(recognizer);
        cleared.clear();
    }

    public boolean canUndo() {
        return !paths.isEmpty();
    }

    public boolean canRedo() {
        return !cleared.isEmpty();
    }

    public void setStrokeVisible(boolean all, boolean visible) {
        strokeVisible = visible || all;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                removeCallbacks(recognizer);
                strokeVisible = true;
                Path path = new Path();
                path.moveTo(x, y);
                paths.add(path);
                startX = x;
                startY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!paths.isEmpty()) paths.get(paths.size() - 1).lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                if (paths.isEmpty()) break;
                paths.get(paths.size() - 1).lineTo(x, y);
                float dx = Math.abs(x - startX), dy = Math.abs(y - startY);
                directions.append(dx > 2 * dy ? 'H' : dy > 2 * dx ? 'V' : '?');
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
                postDelayed(recognizer, (sp.getInt("reactiontime", 3) + 1) * 100L);
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!strokeVisible) return;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        paint.setColor(Color.parseColor(sp.getString("hw_pen_color", "#000000")));
        paint.setStrokeWidth(sp.getInt("pensize", 4) + 5);
        for (Path path : paths) canvas.drawPath(path, paint);
    }

    private void recognize() {
        String d = directions.toString();
        String text = d.equals("H") ? "一" : d.equals("V") ? "丨" : d.equals("HH") ? "二"
                : d.equals("HV") || d.equals("VH") ? "十" : d.equals("HHH") ? "三" : null;
        Context context = getContext();
        while (!(context instanceof AnySoftKeyboard) && context instanceof ContextWrapper) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (text != null && context instanceof AnySoftKeyboard) {
            ((AnySoftKeyboard) context).pickSuggestion(0, text);
        }
        clear();
    }
}
