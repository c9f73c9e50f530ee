/*
 * Backs a drag-and-drop list with an ArrayAdapter over the caller's list. getView inflates the
 * layout only when no recycled row is given and hands every row to the mapper for binding.
 * onItemDrop moves the dropped item within the adapter, then persists the same move through
 * WeatherRepository.changeOrder. The drop passes only positions, so the adapter's order and the
 * repository's order must match.
 */
package net.ralrovex.musterweather.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.terlici.dragndroplist.DragNDropAdapter;
import com.terlici.dragndroplist.DragNDropListView;

import java.util.List;

import net.ralrovex.musterweather.data.WeatherRepository;

/**
 * Shows the given list, one inflated row an item that the mapper binds. It is the list view's
 * drag-and-drop adapter: a drop moves the row and saves the new order in the repository.
 */
public class ElementAdapter<T> extends ArrayAdapter<T> implements DragNDropAdapter {

    /**
     * Fills a row view from its item; it is called for recycled rows too, so it must set every
     * field it uses.
     */
    public interface ViewObjectMapper {
        void bindObjectToView(Object object, View view);
    }

    private final int layout;
    private final ViewObjectMapper mapper;
    /**
     * View id of the handle by which DragNDropListView lets the user drag a row.
     */
    private final int dragHandler;

    public ElementAdapter(Context context, int layout, List<T> items, ViewObjectMapper mapper, int dragHandler) {
        super(context, layout, items);
        this.layout = layout;
        this.mapper = mapper;
        this.dragHandler = dragHandler;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layout, parent, false);
        }
        mapper.bindObjectToView(getItem(position), view);
        return view;
    }

    @Override
    public int getDragHandler() {
        return dragHandler;
    }

    @Override
    public void onItemDrop(DragNDropListView parent, View view, int startPosition, int endPosition, long id) {
        T item = getItem(startPosition);
        // Stops remove and insert from each refreshing the list; the final notifyDataSetChanged
        // redraws once and also turns notify-on-change back on.
        setNotifyOnChange(false);
        remove(item);
        // After the removal, endPosition counts in the shortened list, e.g. moving item 0 to 2 in
        // [A, B, C] gives [B, C, A].
        insert(item, endPosition);
        WeatherRepository.getInstance(getContext()).changeOrder(startPosition, endPosition);
        notifyDataSetChanged();
    }
}
