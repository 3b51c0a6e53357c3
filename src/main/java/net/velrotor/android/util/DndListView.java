package net.velrotor.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.mobeta.android.dslv.DragSortListView;

/**
 * A list whose items are moved by drag and drop. A drag starts only on the grab area of a row
 * (its first grabWidth pixels from the left). Dropped on another row, the item is reported to the
 * OnOrderListener; let go beyond three quarters of the list's width (slid out to the right), it is
 * reported to the OnRemoveListener instead. Positions count items only, without headers and
 * footers. The list moves no data itself: the listeners do, then refresh the adapter.
 */
public class DndListView extends DragSortListView {

	public interface OnOrderListener {
		void onOrder(int from, int to);
	}

	public interface OnRemoveListener {
		void onRemove(int which);
	}

	private int grabWidth;
	private OnOrderListener orderListener;
	private OnRemoveListener removeListener;
	/** The item picked up, or -1. */
	private int dragItem = -1;

	public DndListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDragSortListener(new DragSortListener() {
			public void drag(int from, int to) {
			}

			public void drop(int from, int to) {
				if (from != to && orderListener != null) {
					orderListener.onOrder(from, to);
				}
			}

			public void remove(int which) {
			}
		});
	}

	public void setGrabWidth(int grabWidth) {
		this.grabWidth = grabWidth;
	}

	public void setOnOrderListener(OnOrderListener listener) {
		this.orderListener = listener;
	}

	public void setOnRemoveListener(OnRemoveListener listener) {
		this.removeListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			int row = pointToPosition((int)event.getX(), (int)event.getY());
			boolean onItem = row >= getHeaderViewsCount() && row < getCount() - getFooterViewsCount();
			dragItem = onItem && event.getX() < grabWidth ? row - getHeaderViewsCount() : -1;
			setDragEnabled(dragItem >= 0);
		}
		return super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (dragItem >= 0 && event.getActionMasked() == MotionEvent.ACTION_UP && event.getX() > getWidth() * 3 / 4) {
			int which = dragItem;
			dragItem = -1;
			// Ends the drag without a drop.
			event.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(event);
			if (removeListener != null) {
				removeListener.onRemove(which);
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
