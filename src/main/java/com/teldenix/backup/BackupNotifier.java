/*
 * Declares one callback that asks for the app's data to be backed up.
 */
package com.teldenix.backup;

public interface BackupNotifier {
	void requestBackup();
}
