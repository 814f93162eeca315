package com.teldenix.backup_restore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;

import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;
import com.welrolix.dictionaries.FallbackWordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest {

	private static void runTasks() {
		for (int i = 0; i < 20; i++) {
			ShadowLooper.runUiThreadTasksIncludingDelayedTasks();
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	@Test
	public void backupWritesTheWordsAndTheDatabaseZip() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		FallbackWordStore words = new FallbackWordStore(context, "en");
		words.addWord("teldenix", 150);
		words.close();
		File db = new File(AnyApplication.getInstance().getDatabaseFilePath());
		db.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(db)) {
			out.write("db".getBytes(StandardCharsets.UTF_8));
		}

		Robolectric.buildActivity(BackupActivity.class).setup();
		runTasks();

		File base = new File(Environment.getExternalStorageDirectory(), "Android/data/" + context.getPackageName());
		String xml = new String(Files.readAllBytes(new File(base, "files/UserWords.xml").toPath()), StandardCharsets.UTF_8);
		assertTrue(xml, xml.contains("<wordlist locale=\"en\"><w f=\"150\">teldenix</w></wordlist>"));
		try (ZipFile zip = new ZipFile(new File(base, "database/drarevan.zip"))) {
			assertEquals(1, zip.size());
		}
		assertEquals(context.getString(R.string.backup_end), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restoreWithoutABackupSaysSo() {
		Context context = RuntimeEnvironment.getApplication();
		RestoreActivity activity = Robolectric.buildActivity(RestoreActivity.class).setup().get();
		assertEquals(context.getString(R.string.no_backup_found), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}
}
