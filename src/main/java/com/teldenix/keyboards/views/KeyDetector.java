/*
 * Maps touch coordinates on a keyboard layout to key indexes. Subclasses supply the search in
 * findNearestKey and the size of the index buffer. setKeyboard must be called first, because
 * getKeys throws until a key array is cached, and setOrigin shifts every touch point before the
 * search.
 */
package com.teldenix.keyboards.views;

import com.teldenix.keyboards.KeyboardLayout;

import java.util.Arrays;
import java.util.List;

abstract class KeyDetector {
   protected int originX;
   protected int originY;
   protected boolean snapEnabled;
   protected int squaredRadius;
   protected KeyboardLayout keyboard;
   private KeyboardLayout.Key[] keys;

   /** Told of key changes by a view that keeps a detector. */
   interface KeyDetectorListener {
      void onKeyboardChanged(KeyboardLayout.Key newKey);

      boolean isKeyboardShifted();

      void onKeyPressedAt(int pressedKeyIndex, KeyDetector detector);
   }

   protected abstract int getKeyCount();

   public abstract int findNearestKey(int x, int y, int[] codes);

   /**
    * Caches a copy of the layout's key list as an array and returns it. Later changes to the list
    * are not seen until this is called again, and a null layout throws NullPointerException.
    */
   public final KeyboardLayout.Key[] setKeyboard(KeyboardLayout keyboard) {
      if(keyboard == null) {
         throw new NullPointerException();
      } else {
         this.keyboard = keyboard;
         List<KeyboardLayout.Key> keyList = this.keyboard.getKeys();
         KeyboardLayout.Key[] keyArray = keyList.toArray(new KeyboardLayout.Key[keyList.size()]);
         this.keys = keyArray;
         return keyArray;
      }
   }

   public final int findKeyIndex(int x, int y) {
      return this.findNearestKey(x, y, null);
   }

   /** The key at index i, or null for -1 or an index past the end. */
   public final KeyboardLayout.Key getKeyAt(int i) {
      // Throws IllegalStateException when no keyboard has been set.
      KeyboardLayout.Key[] current = this.getKeys();
      return i >= 0 && i < current.length ? current[i] : null;
   }

   public final void setOrigin(float x, float y) {
      this.originX = (int)x;
      this.originY = (int)y;
   }

   protected final int offsetX(int x) {
      return this.originX + x;
   }

   protected final int offsetY(int y) {
      return this.originY + y;
   }

   protected final KeyboardLayout.Key[] getKeys() {
      KeyboardLayout.Key[] current = this.keys;
      if(current == null) {
         throw new IllegalStateException("keyboard isn\'t set");
      } else {
         return current;
      }
   }

   public final void enableSnap() {
      this.snapEnabled = true;
   }

   public final void setRadius(int radius) {
      // Stores the square, so a radius of 10 becomes 100.
      this.squaredRadius = radius * radius;
   }

   public final int[] newIndexBuffer() {
      int count = this.getKeyCount();
      int[] buffer = new int[count];
      // Filled with -1, the value that means no key.
      Arrays.fill(buffer, -1);
      return buffer;
   }
}
