/*
 * Runs a home-screen widget that shows one stored city's current conditions and a paged strip of
 * hourly forecasts. An update binds each widget id to a city in the WeatherRepository, shows a
 * loading page and asks the repository to fetch. The FetchListener callback then rebuilds the
 * whole widget: the header, the colors, pages of four hours, and the click handlers for paging,
 * refreshing and picking a city. Paging state lives in shared preferences keyed by widget id: the
 * page count and the current page, which the listener resets and onReceive reads on each previous
 * or next click. Deleting a widget drops its city binding.
 */
package net.ralrovex.musterweather;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import net.ralrovex.musterweather.data.City;
import net.ralrovex.musterweather.data.Weather;
import net.ralrovex.musterweather.data.WeatherRepository;

public class DailyWeatherWidget extends AppWidgetProvider
{
    /**
     * The order of these constants must match the children of view_flipper in the layout, because
     * each ordinal is passed as the child index to setDisplayedChild.
     */
    private enum Views
    {
        ADD_CITY,
        CITY_LOADING,
        DISPLAY_CITY,
        NETWORK_ERROR
    }

    /**
     * Custom broadcast actions that the previous and next buttons send back to this provider.
     * onReceive matches them with equals.
     */
    private static String ACTION_PREVIOUS = "net.ralrovex.musterweather.ACTION_PREVIOUS";
    private static String ACTION_NEXT = "net.ralrovex.musterweather.ACTION_NEXT";
    /**
     * Action sent by tapping the widget body or the no-connection views. onReceive refreshes every
     * widget of this provider when it receives it.
     */
    private static String ACTION_REFRESH = "Refresh";
    BroadcastReceiver _broadcastReceiver;
    /**
     * Name of the shared-preferences file that holds the temperature-unit flag. The boolean key
     * inside it starts with a lower-case letter.
     */
    private static String USEFARENHEIT = "UseFarenheit";


    private SimpleDateFormat _sdfWatchTime = new SimpleDateFormat("HH:mm");

    /**
     * Set to true for a widget id once FetchListener has drawn its weather.
     */
    HashMap<Integer, Boolean> displayed = new HashMap<>();


    /**
     * Rebuilds every widget id the system passes in. One without a city is bound to the first
     * stored city.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        final int N = appWidgetIds.length;

        for (int i = 0; i < N; i++)
        {
            updateAppWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    /**
     * With no stored cities, the widget shows the add-city page. Otherwise it binds the first city
     * to a widget that has none, keeps a chosen one, and starts a fetch; the fetch callback draws
     * the weather later.
     */
    protected void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
        WeatherRepository wr = WeatherRepository.getInstance(context);

        // A bound city is kept as it is. The first stored city is used only for a widget id that
        // has no binding yet.
        if (wr.getAllCities().size() > 0)
        {
            City city = wr.getAllCities().get(0);
            if (!wr.widgetCityExists(appWidgetId))
                wr.addWidgetCity(appWidgetId, city);
            // Issues a full update that shows the loading page. The partial update below adds the
            // refresh handlers on top of it, so it has to come afterwards, or the full update
            // would replace them.
            displayCityWeather(context, appWidgetManager, appWidgetId);
            // This layout only carries click handlers, so it is merged into appWidgetId's views
            // rather than replacing them.
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.daily_weather_widget);

            // onReceive handles this action by refreshing every widget of this provider, not just
            // this id.
            Intent refresh = new Intent(context, DailyWeatherWidget.class);
            refresh.setAction(ACTION_REFRESH);
            refresh.putExtra("widgetID", appWidgetId);
            PendingIntent refreshIntent = PendingIntent.getBroadcast(context, 0, refresh, 0);

            // All three targets get the same intent, so tapping the error view, its text or the
            // widget body starts a refresh.
            views.setOnClickPendingIntent(R.id.no_connection_view, refreshIntent);
            views.setOnClickPendingIntent(R.id.no_connection_view_textView, refreshIntent);
            views.setOnClickPendingIntent(R.id.widget_holder, refreshIntent);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, views);
        }
        else
        {
            // city not found - show add city message
            displayNoSelectedCity(context, appWidgetManager, appWidgetId);
        }

    }

    /**
     * Fully replaces the widget with the add-city page. Tapping it opens LoadingActivity with no
     * widget id extra, so that activity routes to the city list rather than to a city screen.
     * Using appWidgetId as the request code keeps one PendingIntent per widget.
     */
    protected void displayNoSelectedCity(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.daily_weather_widget);

        views.setDisplayedChild(R.id.view_flipper, Views.ADD_CITY.ordinal());

        Intent intent = new Intent(context, LoadingActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_layer, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Puts the widget on the loading page and asks for this widget's bound city. The listener
     * carries the context, the manager and the id so the result is drawn onto the right widget.
     */
    protected void displayCityWeather(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
    {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.daily_weather_widget);
        views.setDisplayedChild(R.id.view_flipper, Views.CITY_LOADING.ordinal());

        WeatherRepository.getInstance(context).fetchDataWidget(appWidgetId, new FetchListener(context, appWidgetManager, appWidgetId));


        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    /**
     * An inner class, so the callback can record into the provider's displayed map. It holds
     * everything onFetchDone needs to redraw one widget.
     */
    public class FetchListener implements WeatherRepository.WeatherDataFetchListener
    {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        /**
         * onFetchDone reassigns this field to the unit and clock-format files. After one callback
         * it no longer refers to the paging preferences opened in the constructor.
         */
        private SharedPreferences preferences;

        FetchListener(Context context, AppWidgetManager appWidgetManager, int appWidgetId)
        {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            // The same preferences file that onReceive reads for the page count and the current
            // page.
            preferences = context.getSharedPreferences("net.ralrovex.musterweather.PREFERENCES", Context.MODE_PRIVATE);
        }

        /**
         * The widget reacts only to the single-city callback; the list form does nothing here.
         */
        @Override
        public void onFetchDone(List<City> cities)
        {

        }

        @Override
        public void onFetchDone(City city)
        {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.daily_weather_widget);
            views.setDisplayedChild(R.id.view_flipper, Views.DISPLAY_CITY.ordinal());

            // Tapping the list or the layer opens LoadingActivity with this widget id. That
            // activity fetches again and then opens CityActivity.
            Intent intent = new Intent(context, LoadingActivity.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.weather_list, pendingIntent);
            views.setOnClickPendingIntent(R.id.widget_layer, pendingIntent);
            List<Weather> weathers = city.getWeatherHours();
            List<Weather[]> weatherQuarts = new ArrayList<>();

            // create quart hours
            int count = 0;
            for (int i = 0; i < weathers.size(); i++)
            {
                Calendar now = Calendar.getInstance();
                Calendar time = Calendar.getInstance();
                time.setTime(weathers.get(i).getDate());

                // Skips hours that are already past but keeps the entry in the current clock hour.
                // At 14:20, a 14:00 entry stays, 13:00 is skipped and 15:00 stays. The check
                // compares only the hour of day, not the date.
                if (now.after(time) && !(now.get(Calendar.HOUR_OF_DAY) == time.get(Calendar.HOUR_OF_DAY)))
                    continue;

                Weather[] w;
                // count runs 0 to 3, and a new four-slot array starts each time it is 0. With 10
                // kept entries, pages hold entries 0-3 and 4-7, and a third page holds 8 and 9
                // with count left at 2. That third page is removed below.
                if (count == 0)
                {
                    w = new Weather[4];
                    weatherQuarts.add(w);
                }
                else
                {
                    w = weatherQuarts.get(weatherQuarts.size() - 1);
                }
                w[count] = weathers.get(i);
                if (count == 3)
                    count = 0;
                else
                    count++;
            }

            // drop the last, incomplete quart
            if (count != 0)
                weatherQuarts.remove(weatherQuarts.size() - 1);


            // Clears the list container before the pages below are added to it.
            views.removeAllViews(R.id.weather_list);
            boolean first = true;
            LinkedList<RemoteViews> lists = new LinkedList<>();
            Editor editor = preferences.edit();
            // Stores the page count and resets the current page to 0. onReceive uses these so
            // previous stops at page 0 and next stops at count - 1.
            editor.putInt(WeatherRepository.WIDGET_HOUR_QUARTS_KEY + appWidgetId, weatherQuarts.size());
            editor.putInt(WeatherRepository.WIDGET_HOURS_CURRENT_KEY + appWidgetId, 0);
            editor.apply();

            // The first slot of the first page counts as the current conditions for the header.
            // Without a whole page, the city's current weather does.
            Weather now = weatherQuarts.isEmpty() ? city.getCurrentWeather() : weatherQuarts.get(0)[0];
            // From here, preferences points at the unit file; a missing flag means Celsius.
            preferences = context.getSharedPreferences(USEFARENHEIT, Context.MODE_PRIVATE);
            boolean useFahrenheit = preferences.getBoolean("useFarenheit", false);
            double temperature = now.getTemperature();

            if (useFahrenheit)
            {
                // 20 °C becomes 20 * 9 / 5 + 32 = 68 °F. %.0f rounds to whole degrees.
                temperature = (temperature * 9) / 5 + 32;
                views.setTextViewText(R.id.temperature, String.format("%.0f°F", temperature));
            }
            else
                views.setTextViewText(R.id.temperature, String.format("%.0f°C", temperature));

            // The header icon, the character and the background use the city's current daytime
            // state. The hourly icons below instead use isInDaytime for each slot's own time.
            views.setImageViewResource(R.id.city_icon, Weather.Type.getWidgetIconFromEnum(now.getType(), !city.isDaytime()));
            // The unconverted Celsius temperature is passed, so the character chosen does not
            // depend on the unit setting.
            views.setImageViewResource(R.id.character, Weather.Type.getWidgetCharacterFromEnum(now.getType(),
                    now.getTemperature(),
                    !city.isDaytime()));


            views.setTextViewText(R.id.city_name, city.getName());
            // The location marker is shown only for a city that came from the device's sensor.
            if (city.isFromSensor())
                views.setViewVisibility(R.id.imgLocationIdentificator, View.VISIBLE);
            else
                views.setViewVisibility(R.id.imgLocationIdentificator, View.GONE);
            final SimpleDateFormat sdf;
            SimpleDateFormat smallSdf;
            // The file name and the key are the same string. A missing flag means 24-hour times.
            preferences = context.getSharedPreferences("net.ralrovex.musterweather.TIME_CLOCK_FORMAT", Context.MODE_PRIVATE);
            final boolean use12hFormat = preferences.getBoolean("net.ralrovex.musterweather.TIME_CLOCK_FORMAT", false);
            // In 12-hour mode the slot format drops the minutes, so a 15:00 slot reads "3 PM"
            // while the clock reads "3:00 PM".
            if (!use12hFormat)
            {
                sdf = new SimpleDateFormat("HH:mm");
                smallSdf = new SimpleDateFormat("HH:mm");
            }
            else
            {
                sdf = new SimpleDateFormat("h:mm aa");
                smallSdf = new SimpleDateFormat("h aa");
            }
            // The header clock shows the current moment in the device's default time zone, because
            // sdf gets no zone.
            views.setTextViewText(R.id.tbxTime, sdf.format(new Date()));



            // Sets the background drawable through setInt, since RemoteViews cannot call
            // setBackgroundResource directly.
            views.setInt(R.id.widget_holder, "setBackgroundResource", Weather.Type.getWidgetBackgroundFromEnum(now.getType(),
                    now.getTemperature(),
                    !city.isDaytime()));

            // Each four-slot array becomes one view_hours_page page. The first page's first slot
            // shows the "now" string instead of a time.
            for (Weather[] v : weatherQuarts)
            {
                RemoteViews remoteViews = new RemoteViews(this.context.getPackageName(), R.layout.view_hours_page);

                if (first)
                {
                    remoteViews.setTextViewText(R.id.time_1, this.context.getString(R.string.now));
                    first = false;
                }
                else
                {
                    remoteViews.setTextViewText(R.id.time_1, smallSdf.format(v[0].getDate()));
                }
                // smallSdf keeps this zone across iterations, and the first page's time_1 is the
                // "now" label. So every slot time that gets formatted uses the city's zone.
                smallSdf.setTimeZone(TimeZone.getTimeZone(city.getTimezoneId()));
                remoteViews.setTextViewText(R.id.time_2, smallSdf.format(v[1].getDate()));
                remoteViews.setTextViewText(R.id.time_3, smallSdf.format(v[2].getDate()));
                remoteViews.setTextViewText(R.id.time_4, smallSdf.format(v[3].getDate()));


                // The day or night choice for each icon comes from that slot's own date.
                remoteViews.setImageViewResource(R.id.icon_1, Weather.Type.getWidgetIconFromEnum(v[0].getType(),
                        !city.isInDaytime(v[0].getDate())));
                remoteViews.setImageViewResource(R.id.icon_2, Weather.Type.getWidgetIconFromEnum(v[1].getType(),
                        !city.isInDaytime(v[1].getDate())));
                remoteViews.setImageViewResource(R.id.icon_3, Weather.Type.getWidgetIconFromEnum(v[2].getType(),
                        !city.isInDaytime(v[2].getDate())));
                remoteViews.setImageViewResource(R.id.icon_4, Weather.Type.getWidgetIconFromEnum(v[3].getType(),
                        !city.isInDaytime(v[3].getDate())));


                if (useFahrenheit)
                {
                    // Each slot is converted on its own and rounded by %.0f. 21.4 °C gives 70.52,
                    // shown as "71°".
                    remoteViews.setTextViewText(R.id.temp_1, String.format("%.0f°", v[0].getTemperature() * 9 / 5 + 32));
                    remoteViews.setTextViewText(R.id.temp_2, String.format("%.0f°", v[1].getTemperature() * 9 / 5 + 32));
                    remoteViews.setTextViewText(R.id.temp_3, String.format("%.0f°", v[2].getTemperature() * 9 / 5 + 32));
                    remoteViews.setTextViewText(R.id.temp_4, String.format("%.0f°", v[3].getTemperature() * 9 / 5 + 32));
                }
                else
                {
                    remoteViews.setTextViewText(R.id.temp_1, String.format("%.0f°", v[0].getTemperature()));
                    remoteViews.setTextViewText(R.id.temp_2, String.format("%.0f°", v[1].getTemperature()));
                    remoteViews.setTextViewText(R.id.temp_3, String.format("%.0f°", v[2].getTemperature()));
                    remoteViews.setTextViewText(R.id.temp_4, String.format("%.0f°", v[3].getTemperature()));
                }

                views.addView(R.id.weather_list, remoteViews);
                // Kept in lists so the footer color, decided only after the header, can be set on
                // each page.
                lists.add(remoteViews);
            }

            // Full weekday, day of month and short month, in the city's zone. It shows "--" when
            // the city has no zone id.
            SimpleDateFormat sdfDate = new SimpleDateFormat("EEEE, d. MMM");

            if (city.getTimezoneId() != null && !city.getTimezoneId().isEmpty())
            {
                sdfDate.setTimeZone(TimeZone.getTimeZone(city.getTimezoneId()));
                views.setTextViewText(R.id.date, sdfDate.format(new Date()));
            }
            else
            {
                views.setTextViewText(R.id.date, "--");
            }

            int footerTextColor = Color.WHITE;
            int textColor = Color.WHITE;

            // Header text turns black only in daytime when the current type is not rain, storm or
            // sleet. The location icon switches to its dark variant along with it.
            if (city.isDaytime() && (now.getType() != Weather.Type.RAIN && now.getType() != Weather.Type.STORM && now.getType() != Weather.Type.SLEET))
            {
                textColor = Color.BLACK;
                views.setImageViewResource(R.id.imgLocationIdentificator, R.drawable.ic_location);
            }
            else
            {
                views.setImageViewResource(R.id.imgLocationIdentificator, R.drawable.ic_location_white);
            }

            views.setViewVisibility(R.id.city_icon, View.VISIBLE);
            views.setTextColor(R.id.temperature, textColor);
            views.setTextColor(R.id.city_name, textColor);
            views.setTextColor(R.id.date, textColor);
            views.setTextColor(R.id.tbxTime, textColor);

            // Footer text turns black only in daytime, either for snow or for clear, wind, partly
            // cloudy, cloudy or fog below 6 °C. A clear daytime hour at 5 °C gets black text; at 6
            // °C it stays white.
            if (city.isDaytime()
                    && (now.getType() == Weather.Type.SNOW
                    || (
                     (now.getType() == Weather.Type.CLEAR ||
                        now.getType() == Weather.Type.WIND ||
                        now.getType() == Weather.Type.PARTLY_CLOUDY ||
                        now.getType() == Weather.Type.CLOUDY ||
                        now.getType() == Weather.Type.FOG)
                        && now.getTemperature() < 6)))
                footerTextColor = Color.BLACK;

            for (RemoteViews v : lists)
            {
                v.setTextColor(R.id.time_1, footerTextColor);
                v.setTextColor(R.id.time_2, footerTextColor);
                v.setTextColor(R.id.time_3, footerTextColor);
                v.setTextColor(R.id.time_4, footerTextColor);

                v.setTextColor(R.id.temp_1, footerTextColor);
                v.setTextColor(R.id.temp_2, footerTextColor);
                v.setTextColor(R.id.temp_3, footerTextColor);
                v.setTextColor(R.id.temp_4, footerTextColor);
            }


            // Previous and next share the request code appWidgetId but differ in action, so they
            // stay separate PendingIntents. Each one carries the widget id that onReceive pages.
            Intent previous = new Intent(this.context, DailyWeatherWidget.class);
            previous.setAction(ACTION_PREVIOUS);
            previous.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent previousIntent = PendingIntent.getBroadcast(this.context, appWidgetId, previous, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.previous, previousIntent);

            Intent next = new Intent(this.context, DailyWeatherWidget.class);
            next.setAction(ACTION_NEXT);
            next.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            PendingIntent nextIntent = PendingIntent.getBroadcast(this.context, appWidgetId, next, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.next, nextIntent);

            // The data URI keeps each widget's list intent apart, so each gets its own factory.
            Intent cityList = new Intent(this.context, CitySelectWidgetService.class);
            cityList.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            cityList.setData(Uri.parse(cityList.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.city_list, cityList);
            // Template for taps on city list items: a broadcast with no action. onReceive's
            // fallback branch expects the merged fill-in intent to carry a "position" extra.
            PendingIntent selectCity = PendingIntent.getBroadcast(this.context, appWidgetId,
                    new Intent(this.context, DailyWeatherWidget.class), PendingIntent.FLAG_UPDATE_CURRENT);
            views.setPendingIntentTemplate(R.id.city_list, selectCity);

            DailyWeatherWidget.this.displayed.put(appWidgetId, true);
            // The full update replaces the loading page that displayCityWeather set.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }

        @Override
        public void onFetchFailed()
        {

        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // -1 when the intent carries no widget id.
        int wId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        SharedPreferences preferences = context.getSharedPreferences("net.ralrovex.musterweather.PREFERENCES", Context.MODE_PRIVATE);

        // Dispatches by action: refresh, page back, page forward. Any other intent is treated as a
        // city pick from the list.
        if (ACTION_REFRESH.equals(intent.getAction()))
        {
            // The refresh happens only while a network is connected.
            if (isNetworkAvailable(context))
            {
                int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));
                if (ids.length > 0)
                    onUpdate(context, appWidgetManager, ids);
            }
        }
        else if (ACTION_PREVIOUS.equals(intent.getAction()))
        {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.daily_weather_widget);
            // Moves back one page and shows it with a partial update of weather_list's displayed
            // child, so current 2 becomes 1. At page 0 nothing happens.
            int current = preferences.getInt(WeatherRepository.WIDGET_HOURS_CURRENT_KEY + wId, 0);
            if (current > 0)
            {
                current--;
                Editor editor = preferences.edit();
                editor.putInt(WeatherRepository.WIDGET_HOURS_CURRENT_KEY + wId, current);
                editor.apply();
                views.setDisplayedChild(R.id.weather_list, current);
                appWidgetManager.partiallyUpdateAppWidget(wId, views);
            }
        }
        else if (ACTION_NEXT.equals(intent.getAction()))
        {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.daily_weather_widget);
            int current = preferences.getInt(WeatherRepository.WIDGET_HOURS_CURRENT_KEY + wId, 0);
            // The count defaults to 1, so with no stored count, current 0 < 0 is false and next
            // does nothing. With 3 pages, current 2 stays at 2.
            int count = preferences.getInt(WeatherRepository.WIDGET_HOUR_QUARTS_KEY + wId, 1);
            if (current < count - 1)
            {
                current++;
                Editor editor = preferences.edit();
                editor.putInt(WeatherRepository.WIDGET_HOURS_CURRENT_KEY + wId, current);
                editor.apply();
                views.setDisplayedChild(R.id.weather_list, current);
                appWidgetManager.partiallyUpdateAppWidget(wId, views);
            }
        }
        else
        {
            if (isNetworkAvailable(context))
            {
                // System widget broadcasts have no position, so they get -1, skip this branch and
                // reach super.onReceive below.
                int pos = intent.getIntExtra("position", -1);
                if (pos != -1)
                {
                    WeatherRepository wr = WeatherRepository.getInstance(context);
                    // pos indexes the repository's getCities list. The pick rebinds this widget
                    // and redraws it.
                    City city = wr.getCities().get(pos);
                    wr.addWidgetCity(wId, city);
                    updateAppWidget(context, AppWidgetManager.getInstance(context), wId);
                }
            }
        }

        // Always called, so standard widget broadcasts still reach onUpdate and onDeleted.
        super.onReceive(context, intent);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds)
    {
        // Removes the city binding of each widget the user deleted.
        for (int id : appWidgetIds)
        {
            WeatherRepository.getInstance(context).removeWidgetCity(id);
        }
        super.onDeleted(context, appWidgetIds);
    }

    private boolean isNetworkAvailable(Context context)
    {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        // A null active network means no connection at all.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
