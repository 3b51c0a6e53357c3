/*
 * Asks before removing a favourite: the dialog title is the item's text, and OK removes that
 * position through DndRemoveListener.remove, which also saves the list and refreshes the buttons.
 */
package net.velrotor.android.incheonBus;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;

/**
 * A long touch on a favourite asks whether to remove it.
 */
class FavoriteItemLongClickListener implements AdapterView.OnItemLongClickListener {

	private FavoritesActivity activity;
	
	FavoriteItemLongClickListener(FavoritesActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
		// Positions past the favourites, such as the footer row, get no dialog, and the long click
		// is not consumed.
		if (position >= activity.favorites.size()) {
			return false;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(String.valueOf(activity.favorites.get(position)));
		builder.setMessage(R.string.msg_remove_favorite);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				new DndRemoveListener(activity).remove(position);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
		return true;
	}
}
