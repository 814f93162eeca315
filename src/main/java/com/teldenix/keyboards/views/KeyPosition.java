/*
 * Mutable KeyInfo record of one key's code, position and size, filled through package-private
 * setters.
 */
package com.teldenix.keyboards.views;

import com.teldenix.keyboards.KeyInfo;

final class KeyPosition implements KeyInfo {
   private int code;
   private int height;
   private int bottom;
   private int width;
   private float x;
   private float y;

   @Override
   public final int getCode() {
      return this.code;
   }

   @Override
   public final float getX() {
      return this.x;
   }

   @Override
   public final float getY() {
      return this.y;
   }

   @Override
   public final int getWidth() {
      return this.width;
   }

   @Override
   public final int getHeight() {
      return this.height;
   }

   @Override
   public final int getBottom() {
      return this.bottom;
   }

   final void setCode(int code) {
      this.code = code;
   }

   final void setX(float x) {
      this.x = x;
   }

   final void setY(float y) {
      this.y = y;
   }

   /**
    * The size setters take floats and truncate toward zero, so 47.9 is stored as 47 and -2.7 as
    * -2, while x and y keep their fractions.
    */
   final void setWidth(float width) {
      this.width = (int)width;
   }

   final void setBottom(float bottom) {
      this.bottom = (int)bottom;
   }

   final void setHeight(float height) {
      this.height = (int)height;
   }
}
