/*
 * Drives one search tab. It owns a SimpleCursorAdapter on the list, runs the DbHelper query again
 * each time the keyword text changes, shows the chosen area's short name on the area button, and
 * opens InfoActivity for a tapped result. The tag picks the table and the shown columns: 4 gives
 * stops, any other value gives routes. The constructor registers this object as the text, click
 * and item listener.
 */
package net.velrotor.android.incheonBus.v3;

import android.content.Intent;
import android.database.Cursor;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import net.velrotor.android.incheonBus.db.DbHelper;
import net.velrotor.kotlin.koreabus.model.Area;

/**
 * The search of a list tab: stops (tag 4, by name or stop number) or routes (tag 3, by number)
 * of the area chosen in AreaSearchActivity (preference "area"; 0 every area), searched again as
 * the keyword changes. A result opens its info.
 */
class ListController implements TextWatcher, AdapterView.OnItemClickListener, View.OnClickListener {
	private MainTabNavigation activity;
	private int tag;
	private Button areaButton;
	private EditText keyword;
	private SimpleCursorAdapter adapter;

	ListController(MainTabNavigation activity, int tag, Button areaButton, EditText keyword, ListView listView) {
		this.activity = activity;
		this.tag = tag;
		this.areaButton = areaButton;
		this.keyword = keyword;
		// text1 shows the first column and text2 the second; for example, a stop row shows its
		// name above its short stop number.
		String[] columns = tag == 4 ? new String[] {"bstopnm", "shortBstopid"} : new String[] {"routeNo", "routeDir"};
		// CursorAdapter needs an _id column, so SELECT * on both tables has to supply one; flags 0
		// turn off auto-requery, and refresh swaps cursors itself.
		adapter = new SimpleCursorAdapter(activity, android.R.layout.simple_list_item_2, null, columns,
				new int[] {android.R.id.text1, android.R.id.text2}, 0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		areaButton.setOnClickListener(this);
		keyword.addTextChangedListener(this);
	}

	/** 선택된 지역에서 검색어로 다시 찾는다 */
	void refresh() {
		// 0, which is also the default when no area has been chosen, makes DbHelper search every
		// area.
		int area = activity.getSharedPreferences("net.example.incheonBus", 0).getInt("area", 0);
		areaButton.setText(Area.Companion.from(area).getShortDisplayName());
		Cursor cursor = null;
		try {
			// Mode 1 is OPEN_READONLY, so the shared connection is reused unless it is closed.
			DbHelper helper = new DbHelper(activity, 1);
			cursor = tag == 4 ? helper.queryStops(area, keyword.getText().toString()) : helper.queryRoutes(area, keyword.getText().toString());
			// close() leaves the shared connection open, so the cursor returned above stays
			// readable.
			helper.close();
		} catch (Exception e) {
			// On any failure, such as a missing database file, cursor stays null and the list
			// shows empty.
			e.printStackTrace();
		}
		// changeCursor closes the previous cursor, so only the newest result stays open.
		adapter.changeCursor(cursor);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Cursor cursor = (Cursor)parent.getItemAtPosition(position);
		// The row's own area is used, because with area 0 the results can come from any area.
		int area = cursor.getInt(cursor.getColumnIndexOrThrow("area"));
		if (tag == 4) {
			ItemClickHandler.openStop(activity, area, cursor.getString(cursor.getColumnIndexOrThrow("bstopid")), cursor.getString(cursor.getColumnIndexOrThrow("shortBstopid")));
		} else {
			ItemClickHandler.openRoute(activity, area, cursor.getString(cursor.getColumnIndexOrThrow("routeId")), null, null);
		}
	}

	/** 지역 버튼: 지역 검색 화면을 연다 */
	public void onClick(View v) {
		activity.startActivityForResult(new Intent(activity, AreaSearchActivity.class), 0);
	}

	public void afterTextChanged(Editable s) {
		// Every edit, including text set from code, runs a new query.
		refresh();
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int before, int count, int after) {
	}
}
