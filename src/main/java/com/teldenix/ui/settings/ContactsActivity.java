/*
 * Imports the phone's visible contact names into a local phonetic database in the background and
 * reports the outcome in a dialog. onCreate builds the PhoneticDbHelper and starts one
 * ContactSyncTask. doInBackground compares a fresh contact count and name hash with the saved ones
 * and relearns names only when they differ. onPostExecute turns the returned code into a dialog
 * that finishes the activity.
 */
package com.teldenix.ui.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.util.Log;

import com.drarevan.ime.PhoneticDbHelper;
import com.linpusime_tc.android.teldenix.AnyApplication;
import com.linpusime_tc.android.teldenix.R;

import java.io.File;

public class ContactsActivity extends Activity {

	AlertDialog alertDialog;

	/**
	 * Only column 1, display_name, is read; both cursor loops use getString(1).
	 */
	private static final String[] CONTACT_COLUMNS = new String[] { "_id",
			"display_name", "starred", "times_contacted" };

	/**
	 * An AsyncTask instance can execute only once, so this one task serves the activity's whole
	 * life; the cancel listeners and onDestroy all target it.
	 */
	ContactSyncTask syncTask = new ContactSyncTask();

	private Handler handler = new Handler();
	private ProgressDialog progressDialog;

	private PhoneticDbHelper zhuyinDatabase = null;
	private Context context = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = getApplicationContext();

		zhuyinDatabase = new PhoneticDbHelper(context);
		syncTask.execute(zhuyinDatabase);
	}

	final class ContactSyncTask extends AsyncTask {
		private int storedCount = 0;
		private long storedHash = 0;
		private final String filePath = AnyApplication.getInstance().getLocalDbPath();
		private Cursor cursor = null;

		private SharedPreferences prefs;
		private SharedPreferences.Editor editor;

		@Override
		protected final void onPreExecute() {
			Log.d("ContactsActivity.java", "onPreExecute");

			// onCreate sets zhuyinDatabase before calling execute, so in that flow the
			// progress-dialog branch runs, and cancelling the dialog cancels the task.
			if (zhuyinDatabase == null) {
				zhuyinDatabase = new PhoneticDbHelper(getApplicationContext());
			} else {
				progressDialog = new ProgressDialog(ContactsActivity.this);
				progressDialog.setCancelable(true);
				progressDialog
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								syncTask.cancel(true);
							}
						});
				progressDialog.setTitle(getResources().getText(R.string.wait));
				progressDialog.setMessage(getResources().getText(R.string.wait_info));
				progressDialog.show();
			}

			prefs = getSharedPreferences("contactsCheck", Context.MODE_PRIVATE);
			editor = prefs.edit();
			// Both values default to 0, so a first run on a phone with no visible contacts sees
			// count 0 and hash 0, matches them, and skips the import.
			storedCount = prefs.getInt("count", 0);
			storedHash = prefs.getLong("hash", 0);
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Log.d("ContactsActivity.java", "in doinBackground function");
			// When the local database file is missing, no contacts are scanned and code 2 is
			// returned, which shows the checking dialog.
			boolean localDBalreadyExists = new File(filePath).exists();
			int resultFlag = 0;
			if (!localDBalreadyExists) {
				resultFlag = 2;
			} else {
				try {
					Log.d("Robin", "Starting load of contact names...");
					cursor = context.getContentResolver().query(
							ContactsContract.Contacts.CONTENT_URI,
							CONTACT_COLUMNS, "in_visible_group=1", null, null);

					if (cursor != null) {
						int contactCount = cursor.getCount();
						Log.d("Robin", "I noticed " + contactCount
								+ " contacts.");

						// The hash is the sum of String.hashCode over the non-null names and
						// ignores their order: "A" (65) and "B" (66) give 131 in either order.
						long calculatedHash = 0;
						if (cursor.moveToFirst()) {
							while (!cursor.isAfterLast()) {
								String name = cursor.getString(1);
								if (name != null) {
									calculatedHash += name.hashCode();
								}
								cursor.moveToNext();
							}
						}

						// Check contents before we start scanning using
						// brute-force.
						if (contactCount == storedCount
								&& calculatedHash == storedHash) {
							return 1;
						}
						// Phone's contacts has been updated.
						// Saved only once the import below has gone through, so a failed one is
						// retried on the next run.
						editor.putInt("count", contactCount);
						editor.putLong("hash", calculatedHash);

						int insertedContactCount = 0;
						if (cursor.moveToFirst()) {

							// Clearing and relearning share one transaction. An exception skips
							// setTransactionSuccessful, so endTransaction rolls both back, and the
							// rethrow reaches the outer catch, which returns 0 without committing
							// the new count and hash.
							SQLiteDatabase database = zhuyinDatabase
									.openDatabase(false);
							database.beginTransaction();

							try {
								zhuyinDatabase
										.clearLearntContacts(database);
								while (!cursor.isAfterLast()) {
									String name = cursor.getString(1);
									// Only names of two or more characters, each between 一 and 龥,
									// are learnt; learnRelated returns how many entries it added.
									if (name != null && name.length() > 1
											&& name.matches("^[一-龥]+$")) {
										Log.d("Robin", "a chinese name:"
												+ name);
										insertedContactCount += zhuyinDatabase
												.learnRelated(database, name);
									}
									cursor.moveToNext();
								}

								database.setTransactionSuccessful();
							} catch (Exception sqle) {
								Log.e("Robin",
										"insert contact through ZhuyinDB is having problems",
										sqle);
								throw sqle;
							} finally {
								database.endTransaction();
								database.close();
							}
						}

						// This also commits when the second moveToFirst fails, so an empty cursor
						// still records its count and hash.
						editor.commit();
						Log.i("Robin", "Added " + insertedContactCount
								+ " contacts");
					}
					// A null cursor also reaches here, so a failed query reports success without
					// saving anything.
					resultFlag = 1;
				} catch (Exception ex) {
					resultFlag = 0;
					Log.e("Robin", "Contacts DB is having problems", ex);
				} finally {
					if (cursor != null) {
						// The cursor is closed on every path, including the early return for
						// unchanged contacts.
						cursor.close();
					}
				}

			}
			return resultFlag;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The code from doInBackground: 0 means failure, 1 means imported or unchanged, 2
			// means the local database is missing.
			Integer resultFlag = (Integer) result;
			Log.d("ContactsActivity.java", "onPostExecute");
			AlertDialog.Builder builder;
			switch (resultFlag) {
			case 0:
				if (progressDialog != null)
					progressDialog.dismiss();
				// The failure notice replaces the progress dialog, and dismissAndFinish closes it
				// and the activity 1.5 seconds later.
				progressDialog = ProgressDialog.show(ContactsActivity.this,
						getResources().getText(R.string.failure), getResources()
								.getText(R.string.failure_info));

				handler.postDelayed(dismissAndFinish, 1500);
				break;
			case 1:
				if (progressDialog != null)
					progressDialog.dismiss();

				if (alertDialog != null)
					alertDialog.dismiss();
				// The positive button and cancelling the alert both finish the activity; the
				// cancel path also calls cancel on the task, which has already completed.
				builder = new AlertDialog.Builder(ContactsActivity.this);

				builder.setCancelable(true);
				builder.setTitle(getResources().getText(
						R.string.Congratulations));
				builder.setMessage(getResources().getText(
						R.string.Congratulations_info));
				builder.setPositiveButton(R.string.positive,
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog,
									int id) {
								if (alertDialog != null)
									alertDialog.dismiss();
								finish();
							}
						});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						syncTask.cancel(true);
						if (alertDialog != null)
							alertDialog.dismiss();
						finish();
					}
				});
				alertDialog = builder.create();
				alertDialog.show();
				break;
			case 2:
				if (progressDialog != null)
					progressDialog.dismiss();

				if (alertDialog != null)
					alertDialog.dismiss();
				builder = new AlertDialog.Builder(ContactsActivity.this);

				builder.setCancelable(true);
				builder.setTitle(getResources()
						.getText(R.string.Checking));
				builder.setMessage(getResources().getText(
						R.string.Checking_info));
				builder.setPositiveButton(R.string.positive,
						new DialogInterface.OnClickListener() {
							public final void onClick(DialogInterface dialog,
									int id) {
								if (alertDialog != null)
									alertDialog.dismiss();
								finish();
							}
						});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						syncTask.cancel(true);
						if (alertDialog != null)
							alertDialog.dismiss();
						finish();
					}
				});
				alertDialog = builder.create();
				alertDialog.show();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stop the sync and the pending finish, and dismiss both dialogs before super.onDestroy,
		// so nothing shows on or outlives the activity.
		syncTask.cancel(true);
		handler.removeCallbacks(dismissAndFinish);
		if (alertDialog != null)
			alertDialog.dismiss();
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroy();
	}

	private Runnable dismissAndFinish = new Runnable() {
		@Override
		public final void run() {
			// Posted only by the failure case and removed in onDestroy, so it does not run after
			// the activity is destroyed.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			finish();
		}
	};
}
