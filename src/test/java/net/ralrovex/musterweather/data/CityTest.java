package net.ralrovex.musterweather.data;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;

public class CityTest {
    private static final String ZONE = "Etc/GMT-2";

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
        assertFalse(city.isInDaytime(at(6, 29)));
        assertTrue(city.isInDaytime(at(6, 30)));
        assertTrue(city.isInDaytime(at(12, 0)));
        assertTrue(city.isInDaytime(at(19, 45)));
        assertFalse(city.isInDaytime(at(19, 46)));
        assertFalse(city.isInDaytime(at(23, 0)));
        assertTrue(city(null, null).isInDaytime(at(23, 0)));

        assertTrue(city(at(0, 0), at(23, 59)).isDaytime());
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 1);
        Date sunrise = later.getTime();
        later.add(Calendar.HOUR_OF_DAY, 1);
        assertFalse(city(sunrise, later.getTime()).isDaytime());
        assertTrue(city(null, null).isDaytime());
    }
}
