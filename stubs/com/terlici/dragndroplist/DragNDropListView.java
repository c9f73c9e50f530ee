// Replacement for terlici's drag-and-drop list (not served here): a ListView where a touch that
// starts on a row's drag handle drags that row, and lifting it hands the adapter the start and
// end positions.
package com.terlici.dragndroplist;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

public class DragNDropListView extends ListView {
    private DragNDropAdapter adapter;
    private int startPosition = INVALID_POSITION;
    private View dragged;

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragNDropAdapter(DragNDropAdapter adapter) {
        this.adapter = adapter;
        setAdapter(adapter);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                int position = pointToPosition(x, y);
                View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                View handle = row == null ? null : row.findViewById(adapter.getDragHandler());
                if (handle != null && handle.isShown()) {
                    Rect bounds = new Rect();
                    handle.getHitRect(bounds);
                    offsetDescendantRectToMyCoords((View) handle.getParent(), bounds);
                    if (bounds.contains(x, y)) {
                        startPosition = position;
                        dragged = row;
                        getParent().requestDisallowInterceptTouchEvent(true);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (startPosition != INVALID_POSITION) {
                    dragged.setTranslationY(y - dragged.getTop() - dragged.getHeight() / 2f);
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (startPosition != INVALID_POSITION) {
                    dragged.setTranslationY(0);
                    int endPosition = pointToPosition(x, y);
                    if (endPosition == INVALID_POSITION) {
                        endPosition = y < 0 ? getFirstVisiblePosition() : getLastVisiblePosition();
                    }
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        adapter.onItemDrop(this, dragged, startPosition, endPosition, getItemIdAtPosition(startPosition));
                    }
                    startPosition = INVALID_POSITION;
                    dragged = null;
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }
}
