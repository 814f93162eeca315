/*
 * Lays out adapter items side by side in a horizontally scrollable strip and routes all touch
 * input through one GestureDetector. Gesture callbacks and fling() change scrollX, directly or
 * through the Scroller, and request a layout. onLayout then turns the change into dx, recycles
 * children that leave either edge, fetches adapter views to fill the gaps, and places every child
 * edge to edge from firstChildOffset. scrollX, the position counters and the children are shared
 * by gesture callbacks, the adapter observer and layout, and updates to them are made under the
 * view's monitor. Touch handling paints a pressed colour on the touched child and clears it on the
 * gesture that follows.
 */
package com.drarevan.ime;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Horizontal adapter view that only keeps the children covering its width. Children that scroll
 * out are queued in recycledViews and handed back to the adapter as convertView.
 */
public class HorizontalListView extends AdapterView<Adapter> {
   
   /**
    * Null until setAdapter runs, and onLayout does nothing while it is null.
    */
   protected ListAdapter adapter;
   
   /**
    * Requested scroll distance in pixels. onScroll and the scroller write it, and onLayout clamps
    * it to 0..maxScrollX before using it.
    */
   protected int scrollX;
   public boolean scrollEnabled = true;

   /**
    * firstPosition is the adapter index just left of child 0, so -1 means child 0 is item 0.
    * lastPosition is the next index to add on the right. Child i is therefore item firstPosition +
    * i + 1.
    */
   private int firstPosition = -1;
   private int lastPosition = 0;
   /**
    * Stays MAX_VALUE, meaning no right bound, until the last adapter item has been laid out.
    */
   private int maxScrollX = Integer.MAX_VALUE;
   /**
    * Left x of child 0. It moves by dx each layout and by the width of children removed or added
    * on the left.
    */
   private int firstChildOffset = 0;
   /**
    * scrollX as of the last layout. The next layout shifts the children by the difference between
    * this and the current scrollX.
    */
   protected int prevScrollX;

   /**
    * Children removed at either edge wait here and are offered to getView as convertView. poll()
    * yields null when the queue is empty, and the adapter then has to inflate a new view.
    */
   private Queue<View> recycledViews = new LinkedList<View>();

   /**
    * Recreated by resetState, so any reset also discards a running fling.
    */
   protected Scroller scroller;

   /**
    * Set by the data observer and consumed and cleared by the next onLayout.
    */
   private boolean dataChanged = false;

   private OnItemSelectedListener itemSelectedListener;
   private OnItemClickListener itemClickListener;

   /**
    * Recreated in resetState along with the scroller. dispatchTouchEvent needs it, so the
    * constructor has to call resetState.
    */
   private GestureDetector gestureDetector;

   /**
    * Registered on the adapter in setAdapter and unregistered from the previous adapter there.
    */
   private DataSetObserver dataSetObserver = new DataSetObserver() {

      @Override
      public void onChanged() {
         // Set under the same lock as the synchronized onLayout, which reads and clears it.
         synchronized (HorizontalListView.this) {
            dataChanged = true;
         }
         invalidate();
         // The rebuild itself happens in onLayout, so nothing changes on screen until this layout
         // runs.
         requestLayout();
      }

      @Override
      public void onInvalidated() {
         // Drops every child and all scroll state; the next layout refills from item 0.
         reset();

         invalidate();
         requestLayout();
      }
   };

   /**
    * Receives every touch of the view, because dispatchTouchEvent hands all events to the detector
    * built on it.
    */
   private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

      public boolean onDown(MotionEvent e) {
         Rect r = new Rect();
         View v;
         // Each child's frame is tested against the touch point in this view's own coordinates.
         for(int i = 0; i < HorizontalListView.this.getChildCount(); i ++){
            v = HorizontalListView.this.getChildAt(i);
            
            int l = v.getLeft();
            int right = v.getRight();
            r.set(l, v.getTop(), right, v.getBottom());        
            // Only the first child under the touch gets the pressed colour. Fling, scroll, long
            // press and tap clear it again.
            if(r.contains((int)e.getX(), (int)e.getY())){
               //here, we need to invalidate the items to apply the highlight.
               v.setBackgroundColor(Color.rgb(0x00, 0x63, 0x90));
               break;
            }
         }
         // A new touch stops any running fling. Returning true lets the detector go on with the
         // gesture.
         return HorizontalListView.this.stopFling();
      }

      // Clears the pressed colour of every child, then lets fling() start the scroller.
      public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
         // clear the press state of the previous candidate.
         final int count = getChildCount();
         View v;
         Rect r = new Rect();
         for(int i = 0; i < count; i ++){
            v = HorizontalListView.this.getChildAt(i);
            
            int l = v.getLeft();
            int right = v.getRight();
            r.set(l, v.getTop(), right, v.getBottom());    
            //here, we need to erase the highlight 
            v.setBackgroundColor(Color.TRANSPARENT);
         }
         return HorizontalListView.this.fling(velocityX);
      }

      public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
              float distanceY) {
		  // clear the press state of the previous candidate
         final int count = getChildCount();
         // Taken so the change to scrollX cannot interleave with a running onLayout, which holds
         // the same monitor.
         synchronized(HorizontalListView.this){
            // distanceX is positive when the finger moves left, so content moves left. onLayout
            // clamps scrollX into 0..maxScrollX.
            HorizontalListView.this.scrollX += (int)distanceX;
            View v;
            Rect r = new Rect();
            for(int i = 0; i < count; i ++){
               v= HorizontalListView.this.getChildAt(i);
               int l = v.getLeft();
               int right = v.getRight();
               r.set(l, v.getTop(), right, v.getBottom());    
               // Only the child under the gesture's start or current point loses its highlight.
               if(e1!=null && e2!=null && (r.contains((int)e2.getX(), (int)e2.getY()) ||
                  r.contains((int)e1.getX(),(int)e1.getY()))){
                  //here, we need to erase the highlight 
                  if(v != null)
                  	 v.setBackgroundColor(Color.TRANSPARENT);
                  break;
               }
            }
         }
         // onLayout applies the shift. Without this request the content would stay put until
         // something else asked for a layout.
         HorizontalListView.this.requestLayout();
         return true;
      }

      // Clears the pressed colour of the child under the long press.
      public void onLongPress(MotionEvent e) {
		  // clear the press state of the previous candidate
         View v; 
         Rect r = new Rect();
         for(int i = 0; i < HorizontalListView.this.getChildCount(); i ++){
            v = HorizontalListView.this.getChildAt(i);
            int l = v.getLeft();
            int right = v.getRight();
            r.set(l, v.getTop(), right, v.getBottom());    
            if(r.contains((int)e.getX(), (int)e.getY())){
               //here, we need to erase the highlight
               v.setBackgroundColor(Color.TRANSPARENT);
               break;
            }
            else
               super.onLongPress(e);
         }
      }

      // Reports the tapped child to the click and select listeners, then clears its pressed
      // colour. With firstPosition 4, a tap on child 2 is reported as position 7.
      public boolean onSingleTapUp(MotionEvent e) {
         // Feedback plays before the hit test, so a tap that misses every child still produces it.
         KeyFeedback.getInstance(HorizontalListView.this.getContext()).playFeedback(100);
         View v; 
         Rect r = new Rect();
         for(int i = 0; i < HorizontalListView.this.getChildCount(); i ++){
            v = HorizontalListView.this.getChildAt(i);
            int l = v.getLeft();
            int right = v.getRight();
            r.set(l, v.getTop(), right, v.getBottom());    
            if(r.contains((int)e.getX(), (int)e.getY())){
               if(itemClickListener != null){
                  // The reported position adds 1 because firstPosition is the index before child
                  // 0.
                  itemClickListener.onItemClick(HorizontalListView.this, v,
                        firstPosition+i + 1, adapter.getItemId(firstPosition+i+1));
               }
               if(itemSelectedListener != null){
                  itemSelectedListener.onItemSelected(HorizontalListView.this, v, 
                        firstPosition+i+ 1, adapter.getItemId(firstPosition+i+1));
               }
               //here, we need to erase the highlight 
               v.setBackgroundColor(Color.TRANSPARENT);
               break;
            }
         }
         return super.onSingleTapUp(e);
      }

      // Consumes the confirmed tap. The click was already reported on tap up.
      public boolean onSingleTapConfirmed(MotionEvent e) {
         return true;
      }

   };

   public Adapter getAdapter() {
      return adapter;
   }

   public void setAdapter(Adapter adapter) {
      // The adapter must be a non-null ListAdapter. Anything else fails at the cast or at
      // registerDataSetObserver.
      ListAdapter aa = (ListAdapter)adapter;
      // Detaches the observer from the old adapter so its changes no longer trigger layouts here.
      if(this.adapter != null) {
         this.adapter.unregisterDataSetObserver(dataSetObserver);
      }
      this.adapter = aa;
      this.adapter.registerDataSetObserver(dataSetObserver);
      // Clears the children and scroll state so no view of the old adapter stays on screen.
      reset();
   }

   /**
    * resetState creates the scroller and gesture detector, which dispatchTouchEvent and onLayout
    * use without null checks.
    */
   public HorizontalListView(Context context, AttributeSet attrs) {
      super(context, attrs);
      resetState();
   }

   /**
    * Returns the positions and scroll to the start and builds a new Scroller and GestureDetector.
    * It leaves the children and the recycled queue alone, so callers remove the children
    * themselves.
    */
   private synchronized void resetState() {
      firstPosition = -1;
      lastPosition = 0;
      firstChildOffset = 0;
      prevScrollX = 0;
      scrollX = 0;
      maxScrollX = Integer.MAX_VALUE;
      scroller = new Scroller(getContext());
      gestureDetector = new GestureDetector(getContext(), gestureListener);
   }

   public void setOnItemSelectedListener(OnItemSelectedListener listener) {
      itemSelectedListener = listener;

   }

   public void setOnItemClickListener(OnItemClickListener listener) {
      itemClickListener = listener;

   }

   public View getSelectedView() {
      // Not implemented
      return null;
   }

   /**
    * Unlike the data-change path in onLayout, this also drops the scroll position, so the strip
    * starts again at item 0 and x 0.
    */
   private synchronized void reset() {
      resetState();
      removeAllViewsInLayout();
      requestLayout();
   }

   @Override
   public void setSelection(int position) {
      // Not implemented   
   }

   /**
    * pos -1 appends at the right end and pos 0 inserts at the left end. The true argument to
    * addViewInLayout keeps the addition from requesting another layout while one is running.
    */
   private void addChildView(View child, int pos) {
      LayoutParams params = child.getLayoutParams();
      if (params == null) {
         // Children without their own params fill the parent.
         params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
      }
      addViewInLayout(child, pos, params,true);
      // Measured AT_MOST the list's own size, so each child can take its natural width up to the
      // view's width.
      child.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.AT_MOST), 
         MeasureSpec.makeMeasureSpec(getHeight(),MeasureSpec.AT_MOST)); 
   }

   /**
    * Runs one scroll step in a fixed order. It applies a data change, reads the fling, clamps,
    * recycles off-screen children, fills gaps on the right and then the left, and lays the
    * children out. Removal comes before filling so recycled views can be reused in the same pass,
    * and maxScrollX is only known once the right fill reaches the last item.
    */
   @Override
   protected synchronized void onLayout(boolean changed, int l, int t, int r, int b) {
      super.onLayout(changed, l, t, r, b);
      if(adapter == null){
         return;
      }
      // A data change rebuilds the children from item 0 but keeps the scroll position, clamped
      // once the new items' right bound is known. Items left of the viewport are re-added and laid
      // out off screen.
      if(dataChanged){
         // Saved because resetState zeroes both scroll fields.
         int oldScrollX = prevScrollX;
         resetState();
         removeAllViewsInLayout();
         scrollX = oldScrollX;
         dataChanged = false;
      }
      // computeScrollOffset returns true while a fling is running and advances it to the current
      // time, so scrollX follows the fling.
      if(scroller.computeScrollOffset()){
         scrollX = scroller.getCurrX();
      }
      // scrollX is clamped to 0..maxScrollX, and hitting either bound ends a fling.
      if (scrollX > maxScrollX) {
         scrollX = maxScrollX;
         scroller.forceFinished(true);
      }
      if (scrollX < 0) {
         scrollX = 0;
         scroller.forceFinished(true);
      }

      // dx is how far the content shifts this pass; it is negative when scrollX grew.
      int dx = prevScrollX - scrollX;

      // Children whose right edge would land at or left of 0 are recycled. firstChildOffset grows
      // by their width so the rest keep their x.
      View child=getChildAt(0);

      //remove those views that need to scroll out of the screen physically to the left.
      while(child!=null && child.getRight()+dx <=0){
         firstChildOffset += child.getMeasuredWidth();
         recycledViews.offer(child);
         removeViewInLayout(child);
         // Child 0 is now one item further right, so the index just before it moves too.
         firstPosition ++;
         child = getChildAt(0);
      }
      
      child = getChildAt(getChildCount() - 1);
      // Trailing children pushed past the right edge are recycled, and lastPosition steps back so
      // they are fetched again later.
      while(child != null && child.getLeft() + dx >= getWidth()){
         recycledViews.offer(child);
         removeViewInLayout(child);
         lastPosition--;
         child = getChildAt(getChildCount() - 1);
      }
    
      
      child = getChildAt(getChildCount() - 1);
      //fill the free space on the right with new views
      int curPos = child!=null?child.getRight():0;
      // curPos + dx is where the next item would start after this pass's shift. With the last
      // child ending at 400, dx -50 and a width of 480, items are added until they cover up to 480
      // or the adapter runs out.
      while(curPos + dx < getWidth() && lastPosition < adapter.getCount()){
         // The convertView may come from any earlier item, so the adapter must rebind it fully.
         child = adapter.getView(lastPosition, recycledViews.poll(), this);
         
         addChildView(child, -1);
         curPos += child.getMeasuredWidth();
         if(lastPosition == adapter.getCount() -1){
            // Fixes the right bound once the last item is placed. With prevScrollX 0, curPos 700
            // and width 480, maxScrollX is 220. If the content is narrower than the view this goes
            // negative, and the scrollX < 0 clamp then pins it at 0.
            maxScrollX = prevScrollX + curPos - getWidth();
         }
         lastPosition++;
      }
      // A right bound found in this pass (as after a data change kept an old, larger scroll)
      // clamps scrollX at once, so the children are not all laid out off screen.
      if (scrollX > maxScrollX) {
         int clamped = Math.max(maxScrollX, 0);
         // dx grows by the excess, so this pass moves the content only as far as the clamped
         // position. With scrollX 500 and maxScrollX 220, clamped is 220 and dx rises by 280.
         dx += scrollX - clamped;
         scrollX = clamped;
         scroller.forceFinished(true);
      }
      //fill the free space on the left with new views
      
      child = getChildAt(0);
      curPos = child!=null?child.getLeft():0;
      // Adds items on the left until the gap is covered. firstChildOffset drops by each width so
      // existing children stay put.
      while(curPos + dx > 0 && firstPosition >= 0) {
         // firstPosition is the item just left of child 0, so it is fetched first and only then
         // decremented.
         child = adapter.getView(firstPosition, recycledViews.poll(), this);
         addChildView(child, 0);
         curPos -= child.getMeasuredWidth();
         firstPosition --;
         firstChildOffset -= child.getMeasuredWidth();
      }
      
      if(getChildCount() > 0) {
         // Children are placed edge to edge from the shifted first offset, each at its measured
         // size.
         firstChildOffset += dx;
         int left = firstChildOffset;
         for (int i = 0; i < getChildCount(); i ++){
            child=getChildAt(i);
            final int childWidth = child.getMeasuredWidth();
            // Every child is placed at top 0 with its measured height.
            child.layout(left, 0, left + childWidth, child.getMeasuredHeight());
            left+=childWidth;
         }
      }
      
      // Recorded so the next layout computes its dx from this position.
      prevScrollX = scrollX;
      // While the scroller runs, another layout is posted to take the next fling step.
      if(!scroller.isFinished()) {
         // post defers the request until this layout has finished, which gives one fling step per
         // layout pass.
         post(new Runnable() {
            public void run() {
                requestLayout();
            }
         });
      }
   }

   
   @Override
   public boolean dispatchTouchEvent(MotionEvent event) {
      // Every touch goes to the gesture detector, so children never get touch events. Clicks are
      // reported from onSingleTapUp.
      return gestureDetector.onTouchEvent(event);
   }

   /**
    * Clears the pressed colour of every child, starts the scroller from the current scrollX and
    * requests the first layout step. onLayout posts each later step while the scroller runs.
    */
   protected final boolean fling(float velocityX) {
      // clear the press state of the previous candidate.
      View v; 
      Rect r = new Rect();
      for(int i = 0; i < getChildCount(); i ++){
         v= HorizontalListView.this.getChildAt(i);
         int l = v.getLeft();
         int right = v.getRight();
         r.set(l, v.getTop(), right, v.getBottom());
         //here, we need to erase the highlight 
         v.setBackgroundColor(Color.TRANSPARENT);
      }
      synchronized(this){
         // The velocity is negated because a leftward finger fling, with negative velocity, must
         // raise scrollX. The range is 0..maxScrollX.
         scroller.fling(scrollX, 0, (int) -velocityX, 0, 0, maxScrollX, 0, 0);
      }
      requestLayout();

      return true;
   }

   /**
    * Halts the scroller where it is. The next layout then leaves scrollX at the value last read
    * from it. Always returns true, and onDown passes that value on.
    */
   protected final boolean stopFling() {   
      scroller.forceFinished(true);
      return true;
   }
}
