/*
 * Shared setup for the app's Robolectric tests. Before each test it publishes a shared
 * ForecastServer's URL under a system property, grants coarse location, gives every media source a
 * fixed length, clears the WeatherRepository and Network singletons, and refills PLACES, which the
 * shadow Geocoder reads. Helpers then save cities in preferences, start the city list, and run the
 * main looper until a condition holds. The server is static and lives for the whole JVM, while the
 * repository and network are rebuilt for each test.
 */
package net.ralrovex.musterweather;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import forecast.ForecastServer;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.ralrovex.musterweather.data.WeatherRepository;
import net.ralrovex.musterweather.network.Network;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app under Robolectric against the forecast stand-in, with a device whose Geocoder
 * knows the places in PLACES.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestBase.PlacesGeocoder.class)
public abstract class AppTestBase {
    /**
     * System property key that setUpApp sets to the server URL before each test, overwriting any
     * value an earlier test left.
     */
    protected static final String SERVER_URL = "net.ralrovex.musterweather.SERVER_URL";
    /**
     * Created by the first test only and shared by every later one in the same JVM.
     */
    static ForecastServer server;
    /**
     * Read by PlacesGeocoder; setUpApp refills it, so changes one test makes do not reach the
     * next.
     */
    static final List<Address> PLACES = new ArrayList<>();

    protected Application app;

    @Before
    public void setUpApp() throws Exception {
        if (server == null) {
            server = new ForecastServer(0);
        }
        System.setProperty(SERVER_URL, server.getUrl());
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // Every clip reports a length of 1000 ms and a preparation delay of 0 ms, so
                // preparing a MediaPlayer succeeds for any resource.
                return new ShadowMediaPlayer.MediaInfo(1000, 0);
            }
        });
        // The app's singletons outlive a test's application.
        for (Class<?> c : new Class<?>[] {WeatherRepository.class, Network.class}) {
            // Each listed class must declare a static field named instance; nulling it makes the
            // next getInstance build against this test's application.
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        PLACES.clear();
        // Given as latitude, then longitude, while the city strings below list longitude before
        // latitude.
        PLACES.add(place("Ljubljana", "Slovenia", 46.05, 14.51));
        PLACES.add(place("Lima", "Peru", -12.05, -77.04));
    }

    /**
     * Format is name:country:lon:lat; callers append :order:sensor, e.g. LIMA + ":1:false".
     */
    protected static final String LJUBLJANA = "Ljubljana:Slovenia:14.51:46.05";
    protected static final String LIMA = "Lima:Peru:-77.04:-12.05";

    /**
     * Saves cities as the app does, each "name:country:lon:lat" with its order number and sensor
     * flag.
     */
    protected void saveCities(String... cities) {
        // Each entry gets a leading semicolon, so two cities give ";A;B" and no cities give an
        // empty string.
        String saved = "";
        for (String city : cities) {
            saved += ";" + city;
        }
        // commit writes synchronously, so an activity started right after reads these cities.
        prefs().edit().putString("net.ralrovex.musterweather.SAVED_CITIES", saved).commit();
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences("net.ralrovex.musterweather.PREFERENCES", Context.MODE_PRIVATE);
    }

    /**
     * Starts the city list and waits until each of its n rows shows a temperature.
     */
    LocationsActivity startList(final int n) {
        final LocationsActivity activity = Robolectric.buildActivity(LocationsActivity.class).setup().get();
        // A temperature starting with "--" marks a row still without data; only the last row is
        // checked, and with n zero only an empty list is awaited.
        waitFor(() -> rows(activity).getChildCount() == n && (n == 0 || !text(rows(activity).getChildAt(n - 1), R.id.temperature).startsWith("--")));
        return activity;
    }

    /**
     * A URL on this machine where nothing listens.
     */
    protected static String unreachableUrl() throws IOException {
        // Port 0 lets the system pick a free port, and closing the socket on return leaves nothing
        // listening there.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    static ListView rows(Activity activity) {
        return (ListView) activity.findViewById(R.id.cities_list);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static Address place(String name, String country, double lat, double lon) {
        Address a = new Address(Locale.US);
        a.setLocality(name);
        a.setCountryName(country);
        a.setAddressLine(0, name + ", " + country);
        a.setLatitude(lat);
        a.setLongitude(lon);
        return a;
    }

    /**
     * Runs the main looper until the value is there (not null, not false), for at most 15 s.
     */
    protected static <T> T waitFor(Supplier<T> value) {
        // Each of the 1500 rounds advances the looper clock by 20 ms and sleeps 10 ms of real
        // time, so a timeout spends 30 s of looper time and 15 s of wall time.
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            T v = value.get();
            // Only null and Boolean.FALSE mean "not yet"; any other value, including 0 or an empty
            // string, counts as done and is returned.
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        // fail throws, so the return below is never reached.
        fail("timed out");
        return null;
    }

    /**
     * The device's geocoding service: names match PLACES by their start, points the nearest place.
     */
    @Implements(Geocoder.class)
    public static class PlacesGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) throws IOException {
            List<Address> found = new ArrayList<>();
            for (Address a : PLACES) {
                // A case-insensitive prefix match on the address line "name, country", so "li"
                // finds Lima and Ljubljana, but "peru" finds nothing.
                if (found.size() < max && a.getAddressLine(0).toLowerCase().startsWith(name.toLowerCase())) {
                    found.add(a);
                }
            }
            return found;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) throws IOException {
            // Starts from the first place, so an empty PLACES throws, and ties keep the earlier
            // place.
            Address nearest = PLACES.get(0);
            for (Address a : PLACES) {
                // Plain distance in degrees with no wrap at the date line; from (0, 0), Ljubljana
                // is about 48.3 away and Lima 78.0, so Ljubljana wins.
                if (Math.hypot(a.getLatitude() - lat, a.getLongitude() - lon)
                        < Math.hypot(nearest.getLatitude() - lat, nearest.getLongitude() - lon)) {
                    nearest = a;
                }
            }
            List<Address> found = new ArrayList<>();
            found.add(nearest);
            // Returns exactly one address, whatever max asks for.
            return found;
        }
    }
}
