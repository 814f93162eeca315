package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PredictionProvidersTest {
    private Context context;

    @Before
    public void installDatabase() throws Exception {
        context = RuntimeEnvironment.getApplication();
        new PhoneticDbHelper(context).migrateDatabase();
    }

    @Test
    public void englishPredictionsComeFromThePredictionTable() {
        Robolectric.setupContentProvider(EnglishPredictionProvider.class,
                EnglishPredictionProvider.CONTENT_URI.getAuthority());
        Cursor c = context.getContentResolver().query(EnglishPredictionProvider.CONTENT_URI,
                new String[] {"predictionword"}, "originalword=?", new String[] {"good"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("morning|night|luck", c.getString(0));
        c.close();
    }

    @Test
    public void trigramIndexIsServed() {
        Robolectric.setupContentProvider(GetTrigramIndexProvider.class,
                GetTrigramIndexProvider.CONTENT_URI.getAuthority());
        Cursor c = context.getContentResolver().query(GetTrigramIndexProvider.CONTENT_URI,
                new String[] {"word"}, "trigram=?", new String[] {"tha"}, null);
        assertTrue(c.moveToFirst());
        assertEquals("thank", c.getString(0));
        c.close();
    }
}
