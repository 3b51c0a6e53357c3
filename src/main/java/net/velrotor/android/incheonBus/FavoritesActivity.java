/*
 * Shows the favorites tab: a drag-and-drop list with a row of buttons above it. The buttons are
 * taken from the layout and share one click listener. clickSelectedButton replays a click on the
 * button at selectedIndex, and onResume uses it to refresh the list for the current choice. The
 * list also gets item click, long click, reorder and remove listeners. Back returns to the main
 * tab through CustomTabActivity.instance.
 */
package net.velrotor.android.incheonBus;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;

import net.velrotor.android.util.DndListView;
import net.velrotor.android.util.DensityUtil;
import net.velrotor.android.util.ListViewUtils;

/**
 * 즐겨찾기를 관리하는 액티비티.
 * 
 */
public class FavoritesActivity extends SuperActivity {

	
	/**
	 * Set in onCreate so other code can reach the live favorites screen.
	 */
	public static FavoritesActivity instance;
	List favorites;
	FavoritesAdapter adapter;
	
	DndListView listView;
	
	Button favoriteButtons[];
	/**
	 * Index into favoriteButtons; it starts at 0, so the first resume clicks the first button.
	 */
	int selectedIndex = 0;
	
	View footerView;
	
	private View.OnClickListener buttonClickListener = new FavoriteButtonClickListener(this);
	private AdapterView.OnItemClickListener itemClickListener = new FavoriteItemClickListener(this);
	private AdapterView.OnItemLongClickListener itemLongClickListener = new FavoriteItemLongClickListener(this);
	
	@SuppressWarnings("deprecation")
	private void setupFavoriteButtons() {
		LinearLayout layoutFavoriteButtons = (LinearLayout)findViewById(R.id.layoutButtons);
		int cnt = layoutFavoriteButtons.getChildCount();
		// Sized by the layout's child count, and every child must be a Button or the cast fails.
		this.favoriteButtons = new Button[cnt];
		
		for (int i = 0; i < cnt; i++) {
			Button button = (Button)layoutFavoriteButtons.getChildAt(i);
			button.setBackgroundDrawable(ListViewUtils.createStateDrawable(activity, R.drawable.tab_button_sub_normal, R.drawable.tab_button_sub_focused));
			button.setOnClickListener(this.buttonClickListener);
			
			this.favoriteButtons[i] = button;
		}
	}
	
	public void clickSelectedButton() {
		// Requires setupFavoriteButtons to have run and selectedIndex to be within the array.
		this.buttonClickListener.onClick(this.favoriteButtons[this.selectedIndex]);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.layout_favorites);
		setupFavoriteButtons();
		this.footerView = this.getLayoutInflater().inflate(R.layout.layout_adapter_message, null);
		
		listView = (DndListView)this.findViewById(R.id.listView);
		// Added as not selectable, so the footer message cannot be clicked like an item.
		listView.addFooterView(this.footerView, null, false);
		listView.setOnItemClickListener(this.itemClickListener);
		listView.setOnItemLongClickListener(this.itemLongClickListener);
		// 60dp converted to pixels and passed to DndListView as its grab width.
		listView.setGrabWidth(DensityUtil.toPixels(activity, 60));
		listView.setOnOrderListener(new DndOrderListener(this));
		listView.setOnRemoveListener(new DndRemoveListener(this));
		
		Toast.makeText(activity, R.string.msg_movable_favorites, Toast.LENGTH_SHORT).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// On any tab other than main, Back switches to the main tab and consumes the key; on
			// tab 0 the default handling applies.
			if (CustomTabActivity.instance.getTabHost().getCurrentTab() != 0) {
				CustomTabActivity.instance.selectTab(0);
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		clickSelectedButton();
	}
}
