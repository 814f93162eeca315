/*
 * Queries the two prediction content providers through the application's ContentResolver, after
 * @Before installs the database with the phonetic database helper. The English test checks that
 * predictions for a word come back as one '|'-joined string, and that closing the provider's
 * database also closes it for cursors already open. The trigram test checks that two queries are
 * served from the same database object.
 */
package com.teldenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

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
        // migrateDatabase puts the database file in place before any provider query opens it.
        new PhoneticDbHelper(context).migrateDatabase();
    }

    private Cursor predictionsOfGood() {
        return context.getContentResolver().query(EnglishPredictionProvider.CONTENT_URI,
                new String[] {"predictionword"}, "originalword=?", new String[] {"good"}, null);
    }

    private Cursor trigramTha() {
        return context.getContentResolver().query(GetTrigramIndexProvider.CONTENT_URI,
                new String[] {"word"}, "trigram=?", new String[] {"tha"}, null);
    }

    @Test
    public void englishPredictionsComeFromThePredictionTable() {
        // The provider is registered under its CONTENT_URI's authority, so the resolver sends
        // queries to it.
        Robolectric.setupContentProvider(EnglishPredictionProvider.class,
                EnglishPredictionProvider.CONTENT_URI.getAuthority());
        Cursor c = predictionsOfGood();
        assertTrue(c.moveToFirst());
        assertEquals("morning|night|luck", c.getString(0));
        c.close();
        EnglishPredictionProvider.closeDatabase();
        // Queries share one database, opened again after closeDatabase, which releases it.
        Cursor again = predictionsOfGood();
        predictionsOfGood().close();
        EnglishPredictionProvider.closeDatabase();
        // again was opened after the first close. A further query and a second close leave again's
        // database closed as well, so both cursors used the same object.
        assertFalse(((SQLiteCursor) again).getDatabase().isOpen());
        again.close();
    }

    @Test
    public void trigramIndexIsServedFromOneDatabase() {
        Robolectric.setupContentProvider(GetTrigramIndexProvider.class,
                GetTrigramIndexProvider.CONTENT_URI.getAuthority());
        Cursor c = trigramTha();
        assertTrue(c.moveToFirst());
        assertEquals("thank", c.getString(0));
        Cursor again = trigramTha();
        // assertSame compares identity, so two equal but separate databases would fail here.
        assertSame(((SQLiteCursor) c).getDatabase(), ((SQLiteCursor) again).getDatabase());
        c.close();
        again.close();
    }
}
