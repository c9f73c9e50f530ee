// Replacement for terlici's drag-and-drop list (not served here): the adapter that the list asks
// for the drag handle's view id and hands each drop to.
package com.terlici.dragndroplist;

import android.view.View;
import android.widget.ListAdapter;

public interface DragNDropAdapter extends ListAdapter {
    int getDragHandler();

    void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id);
}
