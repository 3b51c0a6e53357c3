package net.velrotor.android.incheonBus;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.velrotor.android.koreabus.manager.Configuration;

/**
 * The set-up and preference jobs of the older screens: database install, cache removal, widget
 * text colour and the favourites file.
 */
public class DbInitTask {

	/** The widget text colours that old_data_widget_color_names names, in the same order. */
	static final int[] WIDGET_TEXT_COLORS = {0xffeeeeee, 0xffffffff, 0xffffee58, 0xff000000};
	public static final String[] FAVORITE_KEYS = {HistoryManager.FAVORITE_BUS_STOPS, HistoryManager.FAVORITE_ROUTES, HistoryManager.FAVORITE_ARRIVALS};

	private final Activity activity;

	public DbInitTask(Activity activity) {
		this.activity = activity;
	}

	private void toast(final String text) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Installs the carried database when it is missing or of another version, then removes the
	 * cached server data; runs on its own thread.
	 */
	public void start(final boolean notify) {
		new Thread(new Runnable() {
			public void run() {
				String latest = DbInstallerHelper.getLatestDbVersion(activity);
				if (!DbInstallerHelper.isInstalled(activity) || (latest != null && !latest.equals(DbInstallerHelper.getInstalledVersion(activity)))) {
					DbInstallerHelper.install(activity);
					if (notify) toast(activity.getString(R.string.old_data_msg_db_installed));
				}
				removeAllCache(notify);
			}
		}).start();
	}

	/**
	 * The preferences: widget colour, cache removal, favourites backup and restore.
	 */
	public void execute() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.text_preferences);
		builder.setItems(new String[] {
				activity.getString(R.string.text_preference_appwidget_color),
				activity.getString(R.string.text_preference_remove_all_cache),
				activity.getString(R.string.text_preference_backup_favorites),
				activity.getString(R.string.text_preference_restore_favorites),
		}, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) chooseAppWidgetColor();
				else if (which == 1) removeAllCache(true);
				else if (which == 2) backupFavorites();
				else if (which == 3) restoreFavorites();
			}
		});
		builder.show();
	}

	/**
	 * Removes the cached server data (stops of routes, routes of stops, route details).
	 */
	public void removeAllCache(boolean notify) {
		Configuration.Companion.removeAllCache();
		if (notify) toast(activity.getString(R.string.all_cache_removed));
	}

	/**
	 * Lets the user pick the arrival widget's text colour ("arrivalAppWidgetTextColor").
	 */
	public void chooseAppWidgetColor() {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(R.string.text_preference_appwidget_color);
		builder.setItems(R.array.old_data_widget_color_names, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				activity.getSharedPreferences(HistoryManager.PREFERENCES, 0).edit()
						.putInt("arrivalAppWidgetTextColor", WIDGET_TEXT_COLORS[which]).commit();
			}
		});
		builder.show();
	}

	static File favoritesFile() {
		return new File(Environment.getExternalStorageDirectory(), "bus_app_favorites.txt");
	}

	/**
	 * Writes the favourite lists to a file on the external storage, as one JSON object by key.
	 */
	public void backupFavorites() {
		SharedPreferences preferences = activity.getSharedPreferences(HistoryManager.PREFERENCES, 0);
		JsonObject backup = new JsonObject();
		for (String key : FAVORITE_KEYS) {
			String json = preferences.getString(key, null);
			if (json != null && !"[]".equals(json)) backup.addProperty(key, json);
		}
		if (backup.size() == 0) {
			toast(activity.getString(R.string.msg_no_favorites));
			return;
		}
		File file = favoritesFile();
		try {
			Files.write(file.toPath(), backup.toString().getBytes(StandardCharsets.UTF_8));
			toast(activity.getString(R.string.backup_bookmark_result_format, file.getName()));
		} catch (Exception e) {
			e.printStackTrace();
			toast(activity.getString(R.string.text_error));
		}
	}

	/**
	 * Replaces the favourite lists with those of the backup file.
	 */
	public void restoreFavorites() {
		File file = favoritesFile();
		if (!file.exists()) {
			toast(activity.getString(R.string.restore_bookmark_file_not_found_result_format, file.getName()));
			return;
		}
		try {
			JsonObject backup = JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
			SharedPreferences.Editor editor = activity.getSharedPreferences(HistoryManager.PREFERENCES, 0).edit();
			for (String key : FAVORITE_KEYS) {
				if (backup.has(key)) editor.putString(key, backup.get(key).getAsString());
				else editor.remove(key);
			}
			editor.commit();
			toast(activity.getString(R.string.restore_bookmark_result_format, file.getName()));
		} catch (Exception e) {
			e.printStackTrace();
			toast(activity.getString(R.string.text_error));
		}
	}
}
