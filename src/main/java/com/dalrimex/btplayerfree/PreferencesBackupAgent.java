/*
 * Registers a helper under the key "prefs" so Android backup saves and restores the app's default
 * SharedPreferences file, the package name plus "_preferences".
 */
package com.dalrimex.btplayerfree;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class PreferencesBackupAgent extends BackupAgentHelper {
	
	private static final String BACKUP_KEY = "prefs";
	
	public void onCreate() {
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences");
		addHelper(BACKUP_KEY, helper);
	}

}
