/*
 * Implements the backup callback by telling the platform BackupManager that this app's data
 * changed, so a backup can be scheduled.
 */
package com.teldenix.backup;

import android.app.backup.BackupManager;
import android.content.Context;

public final class BackupDataNotifier implements BackupNotifier {
	private final BackupManager backupManager;

	public BackupDataNotifier(Context context) {
		backupManager = new BackupManager(context);
	}

	@Override
	public final void requestBackup() {
		backupManager.dataChanged();
	}
}
