/*
 * Drives CityActivity through the real city list and repository. Cities saved in preferences are
 * loaded from the ForecastServer, a row click yields the intent that opens the city, and the tests
 * then read the shown texts, the forecast slots, and the clip given to the TextureVideoView's
 * MediaPlayer. Clip checks compare DataSources built from android.resource URIs and reach the
 * private mediaPlayer field by reflection.
 */
package net.ralrovex.musterweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import com.dd.crop.TextureVideoView;

import java.lang.reflect.Field;
import java.time.Duration;

import net.ralrovex.musterweather.common.Helpers;
import net.ralrovex.musterweather.data.City;
import net.ralrovex.musterweather.data.Weather;
import net.ralrovex.musterweather.data.WeatherRepository;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

public class CityActivityTest extends AppTestBase {
    /**
     * Today's slot plus six day slots, in screen order; all of them must show when the forecast
     * has enough days.
     */
    private static final int[] SLOTS = {R.id.dayToday, R.id.day0, R.id.day1, R.id.day2, R.id.day3, R.id.day4, R.id.day5};

    @Test
    public void rowOpensItsCityWithForecastAndClip() throws Exception {
        saveCities(LJUBLJANA + ":0:false", LIMA + ":1:false");
        LocationsActivity list = startList(2);
        // Clicks the second row, position 1 with id 1, which is the second saved city, Lima.
        rows(list).performItemClick(rows(list).getChildAt(1), 1, 1);
        Intent open = shadowOf(list).getNextStartedActivity();
        // Building from the captured intent opens the screen with the same extras the list sent.
        ActivityController<CityActivity> screen = Robolectric.buildActivity(CityActivity.class, open).setup();
        CityActivity activity = screen.get();

        // Ordinal 1 is the second saved city, Lima, by now filled with the server's forecast.
        City lima = WeatherRepository.getInstance(app).getByOrdinal(1);
        assertEquals("Lima", activity.getSupportActionBar().getTitle());
        assertEquals("Lima", text(activity.getWindow().getDecorView(), R.id.place_name));
        assertEquals("Peru", text(activity.getWindow().getDecorView(), R.id.country));
        // The temperature is rounded to whole degrees, e.g. 18.6 shows as "19°C".
        assertEquals(String.format("%.0f°C", lima.getCurrentWeather().getTemperature()),
                text(activity.getWindow().getDecorView(), R.id.temperature));
        // Only the HH:mm shape is checked, since the time comes from the data.
        assertTrue(text(activity.getWindow().getDecorView(), R.id.timestamp).matches("\\d\\d:\\d\\d"));
        for (int slot : SLOTS) {
            assertEquals(View.VISIBLE, activity.findViewById(slot).getVisibility());
        }
        Weather now = lima.getCurrentWeather();
        assertEquals(clip(Helpers.getAnimationRes(now.getType(), now.getTemperature(), app)), source(activity));
        waitFor(() -> player(activity).isPlaying());
        // Back from another app, the clip is loaded and plays again.
        screen.pause().stop().restart().start().resume();
        // The player is checked for null first, since the clip is set up again on return.
        waitFor(() -> player(activity) != null && player(activity).isPlaying());
        assertEquals(clip(Helpers.getAnimationRes(now.getType(), now.getTemperature(), app)), source(activity));

        // Home in the action bar finishes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());

        // A city with three days of forecast hides the other slots.
        while (lima.getWeatherDays().size() > 3) {
            // Works on the repository's own City object, which the next activity reads.
            lima.getWeatherDays().remove(3);
        }
        CityActivity fewer = Robolectric.buildActivity(CityActivity.class, open).setup().get();
        // With three days, dayToday, day0 and day1 show, and day2 through day5 are hidden.
        assertEquals(View.VISIBLE, fewer.findViewById(R.id.day1).getVisibility());
        assertEquals(View.GONE, fewer.findViewById(R.id.day2).getVisibility());
        assertEquals(View.GONE, fewer.findViewById(R.id.day5).getVisibility());
    }

    @Test
    public void slotTapPlaysTheTimeMachineThenThatDay() throws Exception {
        saveCities(LJUBLJANA + ":0:false");
        startList(1);
        // Started without an intent; the assertions below use the first city, Ljubljana.
        ActivityController<CityActivity> screen = Robolectric.buildActivity(CityActivity.class).setup();
        CityActivity activity = screen.get();
        // Index 2 of the day list belongs to slot day1, because dayToday takes index 0 and day0
        // index 1.
        Weather day = WeatherRepository.getInstance(app).getByOrdinal(0).getWeatherDays().get(2);

        activity.findViewById(R.id.day1).performClick();
        // The lifecycle round trip happens while the time machine runs, and its clip must still be
        // playing after resume.
        screen.pause().stop().restart().start().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.time_machine).getVisibility());
        assertEquals(clip(Helpers.getTimeMachineAnimationRes(app)), source(activity));

        // Two seconds of looper time let the 1000 ms time-machine clip end and the tapped day's
        // clip take over.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_machine).getVisibility());
        assertEquals(clip(Helpers.getAnimationRes(day.getType(), day.getTemperature(), app)), source(activity));
        // The day view shows the day's maximum, not a current temperature.
        assertEquals(String.format("%.0f°C", day.getTemperatureMax()), text(activity.getWindow().getDecorView(), R.id.temperature));
    }

    private DataSource clip(int raw) {
        // The android.resource URI of a raw resource, matching the data source the player is
        // expected to hold.
        return DataSource.toDataSource(app, Uri.parse("android.resource://" + app.getPackageName() + "/" + raw));
    }

    private static MediaPlayer player(CityActivity activity) {
        try {
            // mediaPlayer is private in TextureVideoView and can be null before a clip is set up.
            Field f = TextureVideoView.class.getDeclaredField("mediaPlayer");
            f.setAccessible(true);
            return (MediaPlayer) f.get(activity.findViewById(R.id.anim_view));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static DataSource source(CityActivity activity) {
        return shadowOf(player(activity)).getDataSource();
    }
}
