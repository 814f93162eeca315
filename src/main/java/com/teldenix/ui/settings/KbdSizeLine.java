/*
 * Custom View that marks a horizontal position lineY, drawing a dashed line there with a text
 * label just above it, an icon centred on it and a filled rectangle below it down to the bottom
 * edge. Every constructor calls initPaints once to build the paints, the dash effect and the icon.
 * onDraw re-applies the public fields color, text and lineY on every pass, so callers change those
 * fields and then redraw the view.
 */
package com.teldenix.ui.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.util.AttributeSet;
import android.view.View;

import com.linpusime_tc.android.teldenix.R;

/**
 * Draws a dashed horizontal line with a label and an icon, and fills the area below it.
 */
public class KbdSizeLine extends View {
	private Paint textPaint, strokePaint, fillPaint;
	public Path linePath;
	private Bitmap icon;
	private float pathPhase = 0.0f;
	public float lineY = 20.0f;
	PathEffect dashEffect = null;
	/**
	 * Both are overwritten from the canvas size on every draw.
	 */
	public int width, height = 0;
	public String text = "";
	public int color = Color.BLUE;
	private Context context = null;

	public KbdSizeLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initPaints(context);
	}

	public KbdSizeLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPaints(context);
	}

	public KbdSizeLine(Context context) {
		super(context);
		this.context = context;
		initPaints(context);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// update stroke color
		strokePaint.setColor(color);
		textPaint.setColor(color);
		width = canvas.getWidth();
		height = canvas.getHeight();
		canvas.drawColor(Color.TRANSPARENT);
		// The path is rebuilt each time, so the line follows the current lineY and canvas width.
		linePath.reset();
		linePath.moveTo(0, lineY);
		linePath.lineTo(width, lineY);
		// Offsets of 10 along the path and -10 across it put the label slightly in from the left
		// and above the line.
		canvas.drawTextOnPath(text, linePath, 10, -10, textPaint);
		// Centred horizontally and on the line vertically. For example, width 480 with a 40-pixel
		// icon gives x = 220; lineY 20 with an icon 40 high gives top = 0.
		canvas.drawBitmap(icon, (width - icon.getWidth()) / 2,
				lineY - icon.getHeight() / 2, strokePaint);
		// Drawn after the icon, so the fill covers the icon's lower half. The dashed line is drawn
		// last, on top of both.
		canvas.drawRect(0, lineY, width, height, fillPaint);

		canvas.drawPath(linePath, strokePaint);

	}

	private void initPaints(Context context) {
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);
		strokePaint.setColor(color);
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(context.getResources().getColor(R.color.rectcolor));
		
		linePath = new Path();
		
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setStrokeWidth(1);
		textPaint.setColor(color);
		textPaint.setTextSize(25);
		
		
		// 10 pixels drawn, then 3 skipped, starting at phase 0.
		dashEffect = new DashPathEffect(new float[] { 10, 3 }, pathPhase);
		strokePaint.setPathEffect(dashEffect);
		
		// Decoded once here; onDraw reads its size on every draw.
		icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.up);
		
		

	}
}
