package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.velrotor.android.incheonBus.db.DbHelper;
import net.velrotor.android.koreabus.manager.DatabaseFileManager;
import net.velrotor.android.koreabus.manager.DatabaseManager;

/**
 * Installs the app database from the copy the app carries (R.raw.db, a zip of one
 * "<name>.<version>.db"), as manager/DatabaseFileManager does for the current screens.
 */
public class DbInstallerHelper {

	public static boolean isInstalled(Context context) {
		return DatabaseFileManager.Companion.clearDatabaseDirectory() != null;
	}

	/**
	 * The version of the installed database file, null when none is installed.
	 */
	public static String getInstalledVersion(Activity activity) {
		File file = DatabaseFileManager.Companion.clearDatabaseDirectory();
		return file == null ? null : String.valueOf(DatabaseFileManager.Companion.databseVersionOf(file));
	}

	/**
	 * The version of the database the app carries, null when it cannot be read.
	 */
	public static String getLatestDbVersion(Activity activity) {
		try {
			InputStream input = activity.getResources().openRawResource(R.raw.db);
			ZipInputStream zip = new ZipInputStream(input);
			try {
				ZipEntry entry = zip.getNextEntry();
				return entry == null ? null : String.valueOf(DatabaseFileManager.Companion.databseVersionOf(new File(entry.getName())));
			} finally {
				zip.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Unpacks the carried database over the installed one and indexes it; the open connections
	 * reopen on the new file.
	 */
	public static synchronized void install(Activity activity) {
		DbHelper.releaseDatabase();
		DatabaseManager.Companion.removeInstance();
		DatabaseFileManager.Companion.unzipDatabaseFile();
		DatabaseFileManager.Companion.createIndexedDatabaseFileIfRequired();
	}
}
