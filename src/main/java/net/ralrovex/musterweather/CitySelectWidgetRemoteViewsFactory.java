/*
 * Serves the rows of a widget's city-picking list: onDataSetChanged reloads the cities from
 * WeatherRepository, and getViewAt builds each row as a city name with a click fill-in that
 * carries the row's position and this factory's widget id. The cities list starts empty, so
 * getCount is zero until onDataSetChanged has run.
 */
package net.ralrovex.musterweather;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.LinkedList;
import java.util.List;

import net.ralrovex.musterweather.data.City;
import net.ralrovex.musterweather.data.WeatherRepository;

/**
 * One row a saved city (the sensor one left out) for a widget's city list. A row's click fills in
 * its "position" and the widget id, which DailyWeatherWidget.onReceive binds to that widget.
 */
public class CitySelectWidgetRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {
    private Context context;
    /**
     * Widget whose list this factory fills; it is INVALID_APPWIDGET_ID when the service intent
     * carried no id, and each row's click then passes that value on.
     */
    private int appWidgetId;
    private List<City> cities = new LinkedList<>();

    public CitySelectWidgetRemoteViewsFactory(Context context, Intent intent) {
        this.context = context;
        this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDataSetChanged() {
        // Replaces the whole list, so getCount and getViewAt see the repository's cities as of the
        // last reload, and row positions index into this list.
        cities = WeatherRepository.getInstance(context).getCities();
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public int getCount() {
        return cities.size();
    }

    @Override
    public RemoteViews getViewAt(int position) {
        RemoteViews row = new RemoteViews(context.getPackageName(), R.layout.widget_city_item);
        row.setTextViewText(R.id.city_name, cities.get(position).getName());
        Intent fillIn = new Intent();
        // Only the position and the widget id are filled in per row; the rest of the click intent
        // comes from the template that the widget sets on the list.
        fillIn.putExtra("position", position);
        fillIn.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        row.setOnClickFillInIntent(R.id.city_name, fillIn);
        return row;
    }

    @Override
    public RemoteViews getLoadingView() {
        // Null lets the host show its default loading view.
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when cities are added or reordered, which is why
        // hasStableIds answers false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
