/*
 * Single-method callback that receives a finished text string.
 */
package com.teldenix;

public abstract interface TextCallback
{
  public abstract void onTextReady(String text);
}
