package com.teldenix.keyboards.views;

import com.teldenix.keyboards.KeyboardLayout;

/**
 * Finds the single closest key within a touch radius and reports only its primary code, which is
 * why the index buffer holds one entry.
 */
final class NearestKeyDetector extends KeyDetector {
   private final int squaredTouchRadius;
   private final int extendedRadius;

   public NearestKeyDetector(float radius) {
      // The radius is squared and then truncated, so 7.5 gives 56, and the extended limit is twice
      // that.
      this.squaredTouchRadius = (int)(radius * radius);
      this.extendedRadius = this.squaredTouchRadius * 2;
   }

   @Override
   protected final int getKeyCount() {
      return 1;
   }

   @Override
   public final int findNearestKey(int x, int y, int[] codes) {
      int nearest = -1;
      KeyboardLayout.Key[] keys = this.getKeys();
      int touchX = this.offsetX(x);
      int touchY = this.offsetY(y);
      // Touches above the keyboard get a doubled threshold.
      int threshold;
      // Decides on the raw y, before the origin offset is added.
      if(y < 0) {
         threshold = this.extendedRadius;
      } else {
         threshold = this.squaredTouchRadius;
      }

      int count = keys.length;
      int i = 0;

      int result;
      while(true) {
         result = nearest;
         if(i >= count) {
            break;
         }

         KeyboardLayout.Key key = keys[i];
         int distance = key.squaredDistanceFrom(touchX, touchY);
         int next = threshold;
         // Each hit lowers the threshold to its distance, so the loop ends on the nearest key and
         // a tie keeps the earlier one. With a limit of 100 and distances 150, 80 and 80, the
         // result is 1.
         if(distance < threshold) {
            nearest = i;
            next = distance;
         }

         ++i;
         threshold = next;
      }

      if(codes != null && result != -1) {
         codes[0] = keys[result].codes[0];
      }

      return result;
   }
}
