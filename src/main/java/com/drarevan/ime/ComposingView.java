/*
 * Custom view that draws the input method's composing line: a built string on a highlight band,
 * split at each '|' with a divider bitmap after each part, followed by pending text in grey.
 * setComposingText stores both strings and forces a fresh measure, layout and redraw. onMeasure
 * sizes the view to the combined text's width and one line of font height. onDraw paints in a
 * fixed order: grey base text, highlight band, segments with dividers, then pending text. Text
 * size and font metrics are fixed once in the constructor, and onDraw reads composingText
 * directly, so setComposingText needs to have run before the first draw.
 */
package com.drarevan.ime;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.linpusime_tc.android.teldenix.R;

public class ComposingView extends View {
   private Context context;
    private String composingText;
    private String pendingText;
    private int composingColor;
    private int greyColor;
    private int highlightColor;
    private int idleColor;
    /**
     * Used as the paint's text size, not as the view's height; the height comes from the font
     * metrics instead.
     */
    private int composingHeight;
    private Drawable highlightBg;
    private Drawable cursorDrawable;
    private Paint paint;
    private Paint.FontMetricsInt fontMetrics;

    public ComposingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        this.context = context;
        
        Resources resources = context.getResources();
        
        highlightBg = resources.getDrawable(R.drawable.composing_hl_bg);
        cursorDrawable = resources.getDrawable(R.drawable.composing_area_cursor);
        
        composingColor = resources.getColor(R.color.composing_color);
        greyColor = resources.getColor(R.color.composing_grey);
        highlightColor = resources.getColor(R.color.composing_color_hl);
        idleColor = resources.getColor(R.color.composing_color_idle);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        	getContext().getColor(R.color.composing_color_hl);
        else
        	getContext().getResources().getColor(R.color.composing_color_hl);
        composingHeight = resources.getDimensionPixelSize(R.dimen.composing_height);
        setBackgroundColor(resources.getColor(R.color.composing_back));
        paint = new Paint();
        paint.setColor(composingColor);
        paint.setAntiAlias(true);
        paint.setTextSize(composingHeight);
        // Cached once for this text size; changing the text size later would leave these metrics
        // stale.
        fontMetrics = paint.getFontMetricsInt();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height of one line of text, e.g. a top of -30 and a bottom of 8 give 38 pixels.
        int h = fontMetrics.bottom - fontMetrics.top;
        int w = 0;
        String text = composingText + pendingText;
        float width = paint.measureText(text, 0, text.length()) + w;

        // Adding 0.5 before the int cast rounds the width to the nearest pixel, e.g. 120.6 becomes
        // 121; the incoming measure specs are never read.
        setMeasuredDimension((int) (w + 0.5f + width), h);
        Log.e("h in composingview ", ": " + h);
        Log.e("w in composingview ", ": " + width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Puts the baseline so the font's top touches the view's top edge; top is negative, so
        // -top is positive.
        float y = -fontMetrics.top;
        Bitmap suggestionDivider = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.white_suggestions_divider);
        float prevWidth = 0;
        paint.setColor(greyColor);
        // This grey pass sits under the highlight band drawn next over the same width.
        canvas.drawText(composingText, 0, composingText.length(), prevWidth, y, paint);
        
        paint.setColor(composingColor);
        // String.split drops trailing empty strings, so "ni|hao|" yields just "ni" and "hao".
        String[] builtString = composingText.split("\\|");
        prevWidth= paint.measureText(composingText, 0, composingText.length());
        //draw the highlight rectangle background
        paint.setColor(highlightColor);
        RectF rect = new RectF(0,0, prevWidth, fontMetrics.bottom
                - fontMetrics.top);
        canvas.drawRect(rect, paint);
        paint.setColor(composingColor);
        float x = 0;
        for (String s : builtString) {
            
            canvas.drawText(s, 0, s.length(), x, y, paint);
            x += paint.measureText(s, 0, s.length());
            //draw the divider bitmap
            canvas.drawBitmap(suggestionDivider, x, 0, paint);
            // x moves past each segment and then past the width of one '|', so for "ni|hao" the
            // divider sits at width("ni") and "hao" starts at width("ni") + width("|"), about
            // where it falls in the measured full string.
            x += paint.measureText("|", 0, 1);
            
        }
        
        ////quanpin candidates
        if(pendingText.length()>0){
            paint.setColor(greyColor);
            // Starts at prevWidth, the right edge of the built string and of the highlight band.
            canvas.drawText(pendingText, prevWidth, y ,paint);
        }
    }

    public final void setComposingText(String builtString, String quanpinString) {
    	Log.e("ASKCONFIGURE", "jordan : in drawforpinyin");
        composingText = builtString;
        pendingText = quanpinString;
        paint.setColor(composingColor);
        //the measure should be called each time when setComposingText is
        //called to set the height and width padding of the view
        measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        requestLayout();
        invalidate();
    }

    /**
     * Counts a null string as zero characters, so it returns 0 before any text is set.
     */
    public final int getComposingLength() {
        int len = 0;
        if (composingText != null) len += composingText.length();
        if (pendingText != null) len += pendingText.length();
        return len;
    }
}
