/*
 * Exercises DailyWeatherWidget against Robolectric's AppWidgetManager, extended by HostWidgets so
 * that full and partial updates reach the widget view the way a home screen applies them. The
 * tests create widgets and wait on the main looper until the outer ViewFlipper shows the page they
 * expect. They then read and click views: paging the hourly forecast, opening the app through
 * LoadingActivity, binding a city from the widget's list service, and deleting the widget. The
 * last test calls the widget's FetchListener directly with a hand-built City to check how hours
 * are split into pages of four.
 */
package net.ralrovex.musterweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.ViewFlipper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.ralrovex.musterweather.data.City;
import net.ralrovex.musterweather.data.Weather;
import net.ralrovex.musterweather.data.WeatherRepository;

import com.android.internal.widget.IRemoteViewsFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = DailyWeatherWidgetTest.HostWidgets.class)
public class DailyWeatherWidgetTest extends AppTestBase {
    /**
     * A home screen's side of the updates that Robolectric leaves out: an update for the provider
     * replaces each of its widgets, and a partial one is applied onto the widget as it stands.
     */
    @Implements(AppWidgetManager.class)
    public static class HostWidgets extends ShadowAppWidgetManager {
        @Implementation
        protected void updateAppWidget(ComponentName provider, RemoteViews views) {
            // Turns the provider-wide update into an update of every widget id of that provider.
            updateAppWidget(getAppWidgetIds(provider), views);
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int id, RemoteViews views) {
            // reapply runs the partial actions on the existing view and keeps what earlier updates
            // set.
            views.reapply(RuntimeEnvironment.getApplication(), getViewFor(id));
        }
    }

    private ShadowAppWidgetManager widgets() {
        return shadowOf(AppWidgetManager.getInstance(app));
    }

    private View widget(int id) {
        return widgets().getViewFor(id);
    }

    private int page(int id, int flipper) {
        // Index of the page a ViewFlipper shows; for view_flipper the tests wait for 2 when cities
        // are saved and 0 when none are.
        return ((ViewFlipper) widget(id).findViewById(flipper)).getDisplayedChild();
    }

    @Test
    public void updateDrawsTheFirstCityPagesAndOpensTheAppOnIt() {
        saveCities(LJUBLJANA + ":0:false", LIMA + ":1:false");
        // Each full update builds the widget afresh, as a home screen does when it redraws.
        widgets().setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets().createWidget(DailyWeatherWidget.class, R.layout.daily_weather_widget);
        // Page 2 of view_flipper appears once the forecast has arrived and been drawn.
        waitFor(() -> page(id, R.id.view_flipper) == 2);

        assertEquals("Ljubljana", text(widget(id), R.id.city_name));
        assertTrue(text(widget(id), R.id.temperature).endsWith("°C"));
        SimpleDateFormat date = new SimpleDateFormat("EEEE, d. MMM");
        // Etc/GMT-1 is UTC+1 despite its sign, so near midnight the expected date can differ from
        // the device's day.
        date.setTimeZone(TimeZone.getTimeZone("Etc/GMT-1"));
        assertEquals(date.format(new Date()), text(widget(id), R.id.date));
        ViewFlipper pages = (ViewFlipper) widget(id).findViewById(R.id.weather_list);
        // Twelve pages of four hours each cover 48 hours.
        assertEquals(12, pages.getChildCount());
        // The first cell of the first page is labelled "now" instead of an hour.
        assertEquals(app.getString(R.string.now), text(pages.getChildAt(0), R.id.time_1));

        // next and previous step the hour pages through partial updates, which HostWidgets applies
        // to the live view.
        widget(id).findViewById(R.id.next).performClick();
        waitFor(() -> page(id, R.id.weather_list) == 1);
        widget(id).findViewById(R.id.previous).performClick();
        waitFor(() -> page(id, R.id.weather_list) == 0);
        // Paging leaves the header's city in place.
        assertEquals("Ljubljana", text(widget(id), R.id.city_name));

        // A second widget leaves the first one as it is.
        int second = widgets().createWidget(DailyWeatherWidget.class, R.layout.daily_weather_widget);
        // Creating a second widget triggers an update for the provider, and the first widget must
        // still show its city.
        waitFor(() -> page(second, R.id.view_flipper) == 2);
        assertEquals("Ljubljana", text(widget(id), R.id.city_name));

        // A click on the forecast opens LoadingActivity with this widget's id, which then starts
        // CityActivity flagged as opened from a widget.
        widget(id).findViewById(R.id.weather_list).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(id, open.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, open).setup().get();
        Intent city = waitFor(() -> shadowOf(loading).getNextStartedActivity());
        assertTrue(city.getBooleanExtra(CityActivity.WIDGET_CLICKED, false));
        CityActivity screen = Robolectric.buildActivity(CityActivity.class, city).setup().get();
        assertEquals("Ljubljana", text(screen.getWindow().getDecorView(), R.id.place_name));

        widgets().getAppWidgetProviderFor(id).onReceive(app,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        // Deleting the widget drops the city bound to its id from the repository.
        assertFalse(WeatherRepository.getInstance(app).widgetCityExists(id));
    }

    @Test
    public void withoutCitiesTheWidgetAsksForOneAndOpensTheApp() {
        int id = widgets().createWidget(DailyWeatherWidget.class, R.layout.daily_weather_widget);
        // With no cities saved, the widget stays on page 0.
        waitFor(() -> page(id, R.id.view_flipper) == 0);
        widget(id).findViewById(R.id.widget_layer).performClick();
        assertEquals(LoadingActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cityListRowBindsThatCityToTheWidget() throws Exception {
        // Three cities are saved, the first with the sensor flag true; the list has two rows, and
        // row 1 is Lima.
        saveCities(LJUBLJANA + ":0:true", LJUBLJANA.replace("Ljubljana", "Ptuj") + ":1:false", LIMA + ":2:false");
        // Applied afresh into a host view, as a home screen does; a list adapter needs that host.
        widgets().setAlwaysRecreateViewsDuringUpdate(true);
        int id = widgets().createWidget(DailyWeatherWidget.class, R.layout.daily_weather_widget);
        waitFor(() -> page(id, R.id.view_flipper) == 2);

        // What a home screen does with the widget's list: binds the service it names and taps a row.
        ListView list = (ListView) widget(id).findViewById(R.id.city_list);
        // getRemoteViewsServiceIntent is not public on the adapter, so it is called by reflection
        // to get the service intent the widget set for its list.
        Intent service = ReflectionHelpers.callInstanceMethod(list.getAdapter(), "getRemoteViewsServiceIntent");
        // Binding CitySelectWidgetService and wrapping its binder gives the same factory interface
        // a home screen talks to.
        IRemoteViewsFactory rows = IRemoteViewsFactory.Stub.asInterface(
                Robolectric.buildService(CitySelectWidgetService.class, service).create().get().onBind(service));
        // The count is read only after onDataSetChanged has loaded the cities.
        rows.onDataSetChanged();
        assertEquals(2, rows.getCount());
        View row = rows.getViewAt(1).apply(app, list);
        assertEquals("Lima", text(row, R.id.city_name));
        // Reads the fill-in intent stored on the row's tag, as the framework does for a clicked
        // row. It is then sent through the list's click template, which is kept as the list's tag,
        // so the row's extras are merged in.
        Intent fillIn = ((RemoteViews.RemoteResponse) row.getTag(com.android.internal.R.id.fillInIntent)).getLaunchOptions(row).first;
        ((PendingIntent) list.getTag()).send(app, 0, fillIn);
        // The binding arrives through a broadcast, so the test waits until the header shows Lima.
        waitFor(() -> "Lima".equals(text(widget(id), R.id.city_name)));
    }

    @Test
    public void hoursFromTheCurrentOneAreGroupedInWholePagesOfFour() {
        int id = widgets().createWidget(DailyWeatherWidget.class, R.layout.daily_weather_widget);
        // A hand-built city with ten clear hours, temperatures 0 to 9, starting one hour before
        // the current one.
        City city = new City();
        city.setName("Ljubljana");
        city.setTimezoneId("Etc/GMT-1");
        Calendar hour = Calendar.getInstance();
        // Only the minutes are zeroed; the seconds and milliseconds stay as they are now.
        hour.set(Calendar.MINUTE, 0);
        // The first hour, temperature 0, is already past, and the current hour has temperature 1.
        hour.add(Calendar.HOUR_OF_DAY, -1);
        for (int i = 0; i < 10; i++) {
            Weather w = new Weather();
            w.setType(Weather.Type.CLEAR);
            w.setTemperature(i);
            w.setDate(hour.getTime());
            city.addWeatherHours(w);
            hour.add(Calendar.HOUR_OF_DAY, 1);
        }
        // Calls the inner FetchListener as a finished fetch would, drawing this city into widget
        // id.
        new DailyWeatherWidget().new FetchListener(app, AppWidgetManager.getInstance(app), id).onFetchDone(city);

        ViewFlipper pages = (ViewFlipper) widget(id).findViewById(R.id.weather_list);
        // Nine hours from now on, temperatures 1 to 9, make two whole pages of four (1–4 and 5–8),
        // and hour 9 is left out.
        assertEquals(2, pages.getChildCount());
        // The page count is also stored for each widget under WIDGET_HOUR_QUARTS_KEY plus the
        // widget id.
        assertEquals(2, prefs().getInt(WeatherRepository.WIDGET_HOUR_QUARTS_KEY + id, 0));
        assertEquals("1°", text(pages.getChildAt(0), R.id.temp_1));
        assertEquals("5°", text(pages.getChildAt(1), R.id.temp_1));
        // Page 2, slot 4 is the eighth hour from now, with temperature 8.
        assertEquals("8°", text(pages.getChildAt(1), R.id.temp_4));

        // Three hours from now on make no whole page; the header shows the current weather.
        city.setWeatherHours(city.getWeatherHours().subList(0, 4));
        // The kept hours have temperatures 0 to 3, so only 1, 2 and 3 are current or later, and
        // the current weather is the last of them, 3.
        city.setCurrentWeather(city.getWeatherHours().get(3));
        new DailyWeatherWidget().new FetchListener(app, AppWidgetManager.getInstance(app), id).onFetchDone(city);
        // Three hours fill no page, so the list is emptied rather than showing a partial page.
        assertEquals(0, ((ViewFlipper) widget(id).findViewById(R.id.weather_list)).getChildCount());
        // The header takes the city's current weather, 3, rounded as "3°C".
        assertEquals("3°C", text(widget(id), R.id.temperature));
    }
}
