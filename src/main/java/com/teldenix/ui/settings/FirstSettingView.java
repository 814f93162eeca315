/*
 * Draws a page indicator: a gray bar 30 pixels high along the bottom edge with five dots centred
 * on it, the dot at selectedPage white and the others black. Both constructors build the same
 * three fill paints and clear the will-not-draw flag so onDraw runs. Sizes come from the canvas on
 * each draw, so nothing is cached between frames.
 */
package com.teldenix.ui.settings;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

public class FirstSettingView extends View{

	int viewWidth ;
	int viewHeight; 
	
	Canvas canvas;
	Paint barPaint;
	Paint inactivePaint;
	Paint activePaint;
	
	/**
	 * Package-visible and starts at 0, so the first dot is active until another value is assigned.
	 */
	int selectedPage;
	
	public FirstSettingView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    barPaint = new Paint();
	    barPaint.setColor(Color.GRAY);
	    barPaint.setStyle(Paint.Style.FILL);
	    barPaint.setAntiAlias(true);
	    
	    activePaint = new Paint();
	    activePaint.setStyle(Paint.Style.FILL);
	    activePaint.setColor(Color.WHITE);
	    activePaint.setAntiAlias(true);
	    
	    inactivePaint = new Paint();
	    inactivePaint.setStyle(Paint.Style.FILL);
	    inactivePaint.setColor(Color.BLACK);
	    inactivePaint.setAntiAlias(true);
	    
	    setWillNotDraw(false);
	    
    }
	
	public FirstSettingView(Context context){
		super(context);
		barPaint = new Paint();
	    barPaint.setColor(Color.GRAY);
	    barPaint.setStyle(Paint.Style.FILL);
	    barPaint.setAntiAlias(true);
	    
	    activePaint = new Paint();
	    activePaint.setStyle(Paint.Style.FILL);
	    activePaint.setColor(Color.WHITE);
	    activePaint.setAntiAlias(true);
	    
	    inactivePaint = new Paint();
	    inactivePaint.setStyle(Paint.Style.FILL);
	    inactivePaint.setColor(Color.BLACK);
	    inactivePaint.setAntiAlias(true);
	    
	    setWillNotDraw(false);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		
		super.onDraw(canvas);
		this.canvas = canvas;
		
		viewWidth = canvas.getWidth();
		viewHeight = canvas.getHeight();
		
		// Bar spans the full width and the bottom 30 pixels of the canvas.
		Rect barRect = new Rect(0, viewHeight -30 , viewWidth , viewHeight);
		canvas.drawRect(barRect, barPaint);
		
		for (int i = 0; i < 5; i++) {
			
			if(i == selectedPage)
			{
				// Dot centres are width/2 - 60 + i*30 at height - 15 with radius 10; for a width
				// of 480 they land at 180, 210, 240, 270 and 300, so the third dot sits at the
				// centre.
				canvas.drawCircle(viewWidth/2 -60 +  i * 30, viewHeight -15 , 10, activePaint);
			}
			else
			{
				canvas.drawCircle(viewWidth/2 -60 +  i * 30, viewHeight -15 , 10, inactivePaint);
			}

		}
		
		
	}
}
