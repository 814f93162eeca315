package com.teldenix;

import static org.junit.Assert.assertEquals;

import android.text.InputType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceStartTest {
    @Test
    public void typesOnTheEnglishKeyboard() {
        ImeHarness h = new ImeHarness(InputType.TYPE_CLASS_TEXT);
        h.type("hi");
        assertEquals("hi", h.text());
    }
}
