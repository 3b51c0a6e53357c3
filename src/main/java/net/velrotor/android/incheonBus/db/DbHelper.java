package net.velrotor.android.incheonBus.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.velrotor.android.koreabus.manager.DatabaseFileManager;
import net.velrotor.kotlin.utility.StringUtilityKt;

/**
 * Searches of the app database (the file manager/DatabaseFileManager installs under getDir("db"),
 * which manager/DatabaseManager reads too). One connection is shared by every helper until
 * releaseDatabase().
 */
public class DbHelper {

	private static SQLiteDatabase database;
	private static File databaseFile;

	/**
	 * @param mode the open flags: 1 (SQLiteDatabase.OPEN_READONLY) or 0 (OPEN_READWRITE); a
	 *             read-write request reopens a read-only connection.
	 */
	public DbHelper(Context context, int mode) {
		synchronized (DbHelper.class) {
			if (database == null || !database.isOpen() || (database.isReadOnly() && mode == SQLiteDatabase.OPEN_READWRITE)) {
				releaseDatabase();
				databaseFile = DatabaseFileManager.Companion.clearDatabaseDirectory();
				if (databaseFile == null) throw new IllegalStateException("database file is not found.");
				database = SQLiteDatabase.openDatabase(databaseFile.getPath(), null, mode);
			}
		}
	}

	private static String keywordOf(String keyword) {
		return StringUtilityKt.getNoWhitespaces(StringUtilityKt.getSeparatedKorean(keyword == null ? "" : keyword));
	}

	/**
	 * Rows of the table whose consonant (or one of the extra columns) contains the keyword, in the
	 * area (0: every area): exact names first, then names starting with it, then by name; 100 at
	 * most.
	 */
	private Cursor query(String table, int areaCode, String keyword, String... extraColumns) {
		String kw = keywordOf(keyword);
		List<String> args = new ArrayList<String>();
		String match = "consonant LIKE ?";
		args.add("%" + kw + "%");
		for (String column : extraColumns) {
			match += " OR " + column + " LIKE ?";
			args.add("%" + kw + "%");
		}
		String sql = "SELECT * FROM " + table + " WHERE (" + match + ")";
		if (areaCode > 0) {
			sql += " AND area = ?";
			args.add(String.valueOf(areaCode));
		}
		sql += " ORDER BY consonant = ? DESC, INSTR(consonant, ?) = 1 DESC, consonant LIMIT 100";
		args.add(kw);
		args.add(kw);
		return database.rawQuery(sql, args.toArray(new String[0]));
	}

	public Cursor queryRoutes(int areaCode, String keyword) {
		return query("route", areaCode, keyword);
	}

	/**
	 * Stops match by name or by their short stop number.
	 */
	public Cursor queryStops(int areaCode, String keyword) {
		return query("bus_stop", areaCode, keyword, "shortBstopid");
	}

	/**
	 * Leaves the shared connection open for the cursors handed out; releaseDatabase() closes it.
	 */
	public void close() {
	}

	/**
	 * Whether the installed database still lacks its search indexes (DatabaseFileManager builds
	 * them into a ".indexed" copy).
	 */
	public boolean needsReindex() {
		return !databaseFile.getName().endsWith(".indexed");
	}

	public static synchronized void releaseDatabase() {
		if (database != null && database.isOpen()) database.close();
		database = null;
	}
}
