// Stand-in for drag-sort-listview (not on a reachable registry): a ListView that reports drag-to-reorder gestures.
package com.mobeta.android.dslv;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.ListView;

/**
 * While drag is enabled, a touch that goes down on an item row picks that item up: the row follows
 * the finger, drag(from, to) is reported each time the finger enters another item's row, and
 * drop(from, to) when the finger lifts. Positions count adapter items only (header rows excluded).
 * The list does not move data itself: the listener does, then refreshes the adapter.
 */
public class DragSortListView extends ListView {
    public interface DropListener {
        void drop(int from, int to);
    }

    public interface DragListener {
        void drag(int from, int to);
    }

    public interface RemoveListener {
        void remove(int which);
    }

    public interface DragSortListener extends DropListener, DragListener, RemoveListener {
    }

    private boolean dragEnabled = true;
    private DragSortListener listener;
    private int dragFrom = -1;
    private int dragTo = -1;
    private float downY;
    private View draggedRow;

    public DragSortListView(Context context) {
        super(context);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isDragEnabled() {
        return dragEnabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
        if (!enabled) finishDrag(false);
    }

    public void setDragSortListener(DragSortListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) startDrag(event);
        return dragFrom >= 0 || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragFrom < 0) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (draggedRow != null) draggedRow.setTranslationY(event.getY() - downY);
                int to = itemAt(event.getY());
                if (to >= 0 && to != dragTo) {
                    int previous = dragTo;
                    dragTo = to;
                    if (listener != null) listener.drag(previous, to);
                }
                break;
            case MotionEvent.ACTION_UP:
                finishDrag(true);
                break;
            case MotionEvent.ACTION_CANCEL:
                finishDrag(false);
                break;
            default:
                break;
        }
        return true;
    }

    private void startDrag(MotionEvent event) {
        if (!dragEnabled || dragFrom >= 0) return;
        int item = itemAt(event.getY());
        if (item < 0 || !isItemRow(event.getY())) return;
        dragFrom = item;
        dragTo = item;
        downY = event.getY();
        draggedRow = getChildAt(item + getHeaderViewsCount() - getFirstVisiblePosition());
        ViewParent parent = getParent();
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);
    }

    private void finishDrag(boolean drop) {
        if (dragFrom < 0) return;
        int from = dragFrom;
        int to = dragTo;
        dragFrom = -1;
        dragTo = -1;
        if (draggedRow != null) draggedRow.setTranslationY(0f);
        draggedRow = null;
        if (drop && listener != null) listener.drop(from, to);
    }

    /** Row position under y, using layout bounds (the dragged row's offset is ignored); -1 if none. */
    private int rowAt(float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (y >= child.getTop() && y < child.getBottom()) return getFirstVisiblePosition() + i;
        }
        return -1;
    }

    private boolean isItemRow(float y) {
        int row = rowAt(y);
        return row >= getHeaderViewsCount() && row < getCount() - getFooterViewsCount();
    }

    /** Item position (headers excluded) under y, clamped to the items; -1 if over no row or no items. */
    private int itemAt(float y) {
        int row = rowAt(y);
        int items = getCount() - getHeaderViewsCount() - getFooterViewsCount();
        if (row < 0 || items <= 0) return -1;
        return Math.max(0, Math.min(items - 1, row - getHeaderViewsCount()));
    }
}
