/*
 * Static helpers for the screens: a connectivity check, forward and reverse lookups through the
 * platform Geocoder, and the choice of a raw clip resource for a weather type. An IOException from
 * the Geocoder is printed and turned into a null or empty result rather than thrown.
 */
package net.ralrovex.musterweather.common;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.List;

import net.ralrovex.musterweather.R;
import net.ralrovex.musterweather.data.Weather;

public class Helpers {

    public static boolean hasActiveInternetConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is up, and that counts as offline.
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * The first place the Geocoder finds for the name, or null when it finds none.
     */
    public static Location parseLocation(String name, Context context) {
        try {
            // Asks for at most one match, so only the best-ranked place is used.
            List<Address> addresses = new Geocoder(context).getFromLocationName(name, 1);
            if (addresses != null && !addresses.isEmpty()) {
                // "Geocoder" is only the provider name of this Location; it carries just latitude
                // and longitude, with no time or accuracy.
                Location location = new Location("Geocoder");
                location.setLatitude(addresses.get(0).getLatitude());
                location.setLongitude(addresses.get(0).getLongitude());
                return location;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * {name, country} of the place at the point; empty texts when the Geocoder knows none.
     */
    public static String[] getLocationInfo(double lat, double lon, Context context) {
        // Starts with empty texts so callers get two entries even on failure; a found address can
        // still leave either entry null when it has no locality or country name.
        String[] info = {"", ""};
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(lat, lon, 1);
            if (addresses != null && !addresses.isEmpty()) {
                info[0] = addresses.get(0).getLocality();
                info[1] = addresses.get(0).getCountryName();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * The weather's clip: one a type, with clear skies at 5 degrees or below in their winter
     * form, as Weather.Type.getBackgroundFromEnum splits them.
     */
    public static int getAnimationRes(Weather.Type type, double temperature, Context context) {
        // Only CLEAR looks at the temperature: 5.0 picks the winter clip and 5.1 the normal one.
        // Any type not listed falls to the partly cloudy clip, and a null type throws
        // NullPointerException from the switch.
        switch (type) {
            case CLEAR:
                return temperature > 5 ? R.raw.anim_clear : R.raw.anim_clear_winter;
            case RAIN:
                return R.raw.anim_rain;
            case SNOW:
                return R.raw.anim_snow;
            case SLEET:
                return R.raw.anim_sleet;
            case WIND:
                return R.raw.anim_wind;
            case FOG:
                return R.raw.anim_fog;
            case CLOUDY:
                return R.raw.anim_cloudy;
            case STORM:
                return R.raw.anim_storm;
            default:
                return R.raw.anim_partly_cloudy;
        }
    }

    /**
     * A fixed clip that does not depend on the weather; CityActivityTest expects it to play after
     * a day slot is tapped, before that day's clip.
     */
    public static int getTimeMachineAnimationRes(Context context) {
        return R.raw.anim_time_machine;
    }
}
