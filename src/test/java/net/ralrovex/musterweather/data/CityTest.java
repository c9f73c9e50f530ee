/*
 * Tests City's daytime checks and its Java serialization. Sunrise, sunset and probe times are all
 * built in the fixed zone Etc/GMT-2, two hours ahead of UTC, which is also the city's zone. As a
 * result they read the same hour and minute there, whatever the machine's zone.
 */
package net.ralrovex.musterweather.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class CityTest {
    private static final String ZONE = "Etc/GMT-2";

    /**
     * Gives today's date at the given hour and minute in ZONE. Seconds and milliseconds stay those
     * of the moment of the call, so two calls give the same minute but slightly different
     * instants.
     */
    private static Date at(int hour, int minute) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone(ZONE));
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTime();
    }

    private static City city(Date sunrise, Date sunset) {
        City city = new City();
        city.setTimezoneId(ZONE);
        city.setSunrise(sunrise);
        city.setSunset(sunset);
        return city;
    }

    @Test
    public void daytimeRunsFromSunriseToSunsetInTheCitysZone() {
        City city = city(at(6, 30), at(19, 45));
        // Both bounds count as daytime at minute level: 6:29 and 19:46 fall outside, while 6:30
        // and 19:45 fall inside.
        assertFalse(city.isInDaytime(at(6, 29)));
        assertTrue(city.isInDaytime(at(6, 30)));
        assertTrue(city.isInDaytime(at(12, 0)));
        assertTrue(city.isInDaytime(at(19, 45)));
        assertFalse(city.isInDaytime(at(19, 46)));
        assertFalse(city.isInDaytime(at(23, 0)));
        // A city with no sunrise and no sunset counts as being in daytime.
        assertTrue(city(null, null).isInDaytime(at(23, 0)));

        // isDaytime uses the current time, which a window from 0:00 to 23:59 today is expected to
        // contain.
        assertTrue(city(at(0, 0), at(23, 59)).isDaytime());
        // A window that starts an hour from now and ends two hours from now lies wholly in the
        // future, so the present is not daytime.
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 1);
        Date sunrise = later.getTime();
        later.add(Calendar.HOUR_OF_DAY, 1);
        assertFalse(city(sunrise, later.getTime()).isDaytime());
        assertTrue(city(null, null).isDaytime());
    }

    @Test
    public void aCityIsWrittenAndReadBackWithItsLocation() throws Exception {
        City city = city(at(6, 30), at(19, 45));
        Location location = new Location("Saved");
        location.setLatitude(46.05);
        location.setLongitude(14.51);
        city.setLocation(location);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The city must be serializable together with its Location, whose coordinates and the
        // sunset must come back unchanged.
        new ObjectOutputStream(bytes).writeObject(city);

        City read = (City) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(46.05, read.getLocation().getLatitude(), 0);
        assertEquals(14.51, read.getLocation().getLongitude(), 0);
        assertEquals(city.getSunset(), read.getSunset());
    }
}
