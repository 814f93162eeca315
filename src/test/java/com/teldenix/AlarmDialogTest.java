/*
 * Runs each of the two buttons in turn. Before each run it creates the database file and two other
 * files beside it, then starts AlarmDialog and clicks the button. Afterwards all three files must
 * be gone and the activity must be finishing.
 */
package com.teldenix;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AlarmDialogTest {

	@Test
	public void eitherButtonDeletesTheDatabaseFiles() throws Exception {
		for (int button : new int[] {R.id.install_button, R.id.no_button}) {
			Context context = RuntimeEnvironment.getApplication();
			// The directory holding the database file; mkdirs because a fresh Robolectric app may
			// not have it yet.
			File dir = context.getDatabasePath(AnyApplication.DATABASE_NAME).getParentFile();
			dir.mkdirs();
			File[] files = {new File(dir, AnyApplication.DATABASE_NAME), new File(dir, "drarevan.zip"), new File(dir, "drarevan.mp3")};
			for (File f : files) {
				// createNewFile returns false for a file that already exists, so the second run
				// also relies on the first run's deletions.
				assertTrue(f.createNewFile());
			}
			// setup takes the activity through create, start and resume, so its views can be found
			// and clicked.
			AlarmDialog dialog = Robolectric.buildActivity(AlarmDialog.class).setup().get();
			dialog.findViewById(button).performClick();
			for (File f : files) {
				assertFalse(f.exists());
			}
			assertTrue(dialog.isFinishing());
		}
	}
}
