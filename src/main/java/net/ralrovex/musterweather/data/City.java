/*
 * Holds one city's name, country, location, time zone, order number, fromSensor flag, sun times,
 * current reading and two lists of Weather entries. The two lists grow one entry at a time through
 * the add methods, which recreate a list that was set to null. isDaytime and isInDaytime judge day
 * or night only by hour and minute against the stored sunrise and sunset, read in the city's time
 * zone, and report daytime when either sun time is missing. The custom serialisation hooks carry
 * the platform Location alongside the default fields.
 */
package net.ralrovex.musterweather.data;

import android.location.Location;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

/**
 * serialised with default Java serialisation, so every non-transient field that is set, including
 * each Weather in both lists, must itself be serialisable or writing the City fails. The platform
 * Location is not, so writeObject and readObject carry its provider, latitude and longitude.
 */
public class City implements Serializable {
    private String name;
    private String country;
    
    private transient Location location;
    
    /**
     * Starts empty, so a new City returns an empty list rather than null; setWeatherDays(null) can
     * still make it null, and addWeatherDays handles that case.
     */
    private List<Weather> weatherDays = new LinkedList<>();
    private List<Weather> weatherHours = new LinkedList<>();
    
    private Weather currentWeather;
    private Date sunrise, sunset;
    
    private String timezoneId;
    
    private int orderNumber;
    
    private boolean fromSensor;

    public List<Weather> getWeatherDays() {
        return weatherDays;
    }

    public void setWeatherDays(List<Weather> weatherDays) {
        this.weatherDays = weatherDays;
    }
    
    /**
     * Appends in call order, so the list keeps whatever order the caller adds days in; nothing
     * here sorts entries or drops duplicates.
     */
    public void addWeatherDays(Weather w) {
        if (weatherDays == null) {
            weatherDays = new LinkedList<>();
        }
        
        weatherDays.add(w);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public Weather getCurrentWeather() {
        return currentWeather;
    }

    public void setCurrentWeather(Weather currentWeather) {
        this.currentWeather = currentWeather;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
    
    /**
     * the default field-by-field form is read and written, then the location. No serialVersionUID
     * is declared, so renaming or retyping a field makes previously saved cities unreadable.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException,
            IOException {
        in.defaultReadObject();
        // Must read exactly the one extra object that writeObject wrote after the default fields,
        // in the same order, or the stream falls out of step. A null array means the city had no
        // location when it was saved.
        Object[] loc = (Object[]) in.readObject();
        if (loc != null) {
            // Only the provider, latitude and longitude come back, and the two casts work because
            // writeObject boxed the doubles into Double inside the array; accuracy, altitude, time
            // and any other Location data stay unset after loading.
            location = new Location((String) loc[0]);
            location.setLatitude((Double) loc[1]);
            location.setLongitude((Double) loc[2]);
        }
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // The array layout is provider, latitude, longitude, which matches the indexes readObject
        // uses.
        out.writeObject(location == null ? null
                : new Object[] {location.getProvider(), location.getLatitude(), location.getLongitude()});
    }

    public Date getSunrise() {
        return sunrise;
    }

    public void setSunrise(Date sunrise) {
        this.sunrise = sunrise;
    }

    public Date getSunset() {
        return sunset;
    }

    public void setSunset(Date sunset) {
        this.sunset = sunset;
    }

    /**
     * The current time counts as day when its hour lies strictly between the two hours, or it is
     * in the sunrise hour at or after the sunrise minute, or in the sunset hour at or before the
     * sunset minute. Example with sunrise 06:40 and sunset 19:15: 06:39 is night, 06:40 and 19:15
     * are day, and 19:16 is night. The calendar dates of sunrise and sunset play no part.
     */
    public boolean isDaytime() {
        boolean daytime = true;
        
        if ((sunrise != null) && (sunset != null)) {
            // TimeZone.getTimeZone falls back to GMT for an id it does not recognise, so a wrong
            // timezoneId shifts the hours rather than failing.
            Calendar sunriseCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
            Calendar sunsetCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
            Calendar currentCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
            
            sunriseCalendar.setTime(sunrise);
            sunsetCalendar.setTime(sunset);

            if (((currentCalendar.get(Calendar.HOUR_OF_DAY) > sunriseCalendar.get(Calendar.HOUR_OF_DAY)) 
                    && (currentCalendar.get(Calendar.HOUR_OF_DAY) < sunsetCalendar.get(Calendar.HOUR_OF_DAY))) 
                    || ((currentCalendar.get(Calendar.HOUR_OF_DAY) == sunriseCalendar.get(Calendar.HOUR_OF_DAY)) 
                    && (currentCalendar.get(Calendar.MINUTE) >= sunriseCalendar.get(Calendar.MINUTE))) 
                    || ((currentCalendar.get(Calendar.HOUR_OF_DAY) == sunsetCalendar.get(Calendar.HOUR_OF_DAY)) 
                    && (currentCalendar.get(Calendar.MINUTE) <= sunsetCalendar.get(Calendar.MINUTE)))) {
                daytime = true;
            } else {
                daytime = false;
            }
        }

        return daytime;
    }
    
    /**
     * Uses the same rule as isDaytime, but applies it to the hour and minute of the given date
     * instead of the current clock, so only the time of day of date matters and entries from any
     * day can be checked.
     */
    public boolean isInDaytime(Date date) {
        boolean daytime = true;
        
        if ((sunrise != null) && (sunset != null)) {
            Calendar sunriseCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
            Calendar sunsetCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
            Calendar currentCalendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneId));
            currentCalendar.setTime(date);
            
            sunriseCalendar.setTime(sunrise);
            sunsetCalendar.setTime(sunset);

            if (((currentCalendar.get(Calendar.HOUR_OF_DAY) > sunriseCalendar.get(Calendar.HOUR_OF_DAY)) 
                    && (currentCalendar.get(Calendar.HOUR_OF_DAY) < sunsetCalendar.get(Calendar.HOUR_OF_DAY))) 
                    || ((currentCalendar.get(Calendar.HOUR_OF_DAY) == sunriseCalendar.get(Calendar.HOUR_OF_DAY)) 
                    && (currentCalendar.get(Calendar.MINUTE) >= sunriseCalendar.get(Calendar.MINUTE))) 
                    || ((currentCalendar.get(Calendar.HOUR_OF_DAY) == sunsetCalendar.get(Calendar.HOUR_OF_DAY)) 
                    && (currentCalendar.get(Calendar.MINUTE) <= sunsetCalendar.get(Calendar.MINUTE)))) {
                daytime = true;
            } else {
                daytime = false;
            }
        }

        return daytime;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public void setTimezoneId(String timezoneId) {
        this.timezoneId = timezoneId;
    }

    public boolean isFromSensor() {
        return fromSensor;
    }

    public void setFromSensor(boolean fromSensor) {
        this.fromSensor = fromSensor;
    }
    
      public List<Weather> getWeatherHours() {
        return weatherHours;
    }

    public void setWeatherHours(List<Weather> weatherHours) {
        this.weatherHours = weatherHours;
    }
    
    /**
     * Like addWeatherDays, it recreates the list if it was set to null and appends in call order.
     */
    public void addWeatherHours(Weather w) {
        if (weatherHours == null) {
            weatherHours = new LinkedList<>();
        }
        
        weatherHours.add(w);
    }
}
