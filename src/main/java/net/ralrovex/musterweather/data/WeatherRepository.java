/*
 * Keeps the app's list of cities and their forecasts, saves the list in SharedPreferences, and
 * gets forecasts by POSTing coordinates to "forecast/all" through Network. getInstance creates one
 * shared repository. Its constructor rebuilds the city list from a saved string, and changeOrder,
 * addCity, addCurrentLocation and removeCity write the list back through saveCities. fetchData
 * sends every city and maps response entry i onto city i. It keeps the raw response so a failed
 * request can fall back to it. addCity and addCurrentLocation resolve the location on a background
 * thread, insert the city, then fetch only that city. Widget methods store one city per widget id
 * under prefixed keys and fetch it separately, with a cached response of its own.
 */
package net.ralrovex.musterweather.data;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import net.ralrovex.musterweather.DailyWeatherWidget;
import net.ralrovex.musterweather.common.Helpers;
import net.ralrovex.musterweather.network.DataFetchedListener;
import net.ralrovex.musterweather.network.Network;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherRepository {

    /**
     * The shared repository. getInstance builds it from the first Context it receives, and later
     * calls return it unchanged, whatever context they pass.
     */
    private static WeatherRepository instance;

    public static WeatherRepository getInstance(Context ctx)
    {
        if (instance == null)
        {
            instance = new WeatherRepository(ctx);
        }
        return instance;
    }

    private Context context;
    private SharedPreferences preferences;
    private List<City> cities;

    /**
     * Loaded from preferences in the constructor and written back by setUseFarenheit.
     */
    private boolean useFarenheit;

    /**
     * Set true after a successful network fetch in fetchData, addCity or addCurrentLocation. Once
     * it is true, fetchData(listener) answers from memory. The cache fallback in dataFetchedError
     * does not set it, so the next fetch tries the network again.
     */
    private boolean dataFetched = false;

    /**
     * Set only by addCurrentLocation when it inserts a new sensor city. Nothing in this class
     * resets it.
     */
    private boolean locationBasedFirst = false;

    /**
     * The widget keys are prefixes. The widget id is appended to each, so widget 7 stores its city
     * under "WIDGET_CITY_7".
     */
    private static String WIDGET_CITY_KEY = "WIDGET_CITY_";
    public static String WIDGET_HOUR_QUARTS_KEY = "WIDGET_HOUR_QUARTS_";
    public static String WIDGET_HOURS_CURRENT_KEY = "WIDGET_HOURS_CURRENT_";
    public static String WIDGET_LAST_REQUEST_KEY = "WIDGET_LAST_REQUEST_";
    /**
     * Holds the raw JSON of the last successful fetchData response. LAST_REQUEST_FROM_SENSOR_KEY
     * records whether city 0 was a sensor city at that moment, which the fallback needs to line
     * entries up again.
     */
    public static String DATA_LAST_REQUEST_KEY = "DATA_LAST_REQUEST";
    public static String LAST_REQUEST_FROM_SENSOR_KEY = "LAST_REQUEST_FROM_SENSOR";

    /**
     * Static and written from addCurrentLocation's background thread. Each call resets it to
     * false, and it becomes true only when a new city is actually inserted.
     */
    public static boolean CityAddSuccessfully = false;

    /**
     * The city most recently delivered by fetchDataWidget, from either the network or the widget's
     * cached response.
     */
    private City lastWidgetCity;
    public City getLastWidgetCity()
    {
        return lastWidgetCity;
    }

    public WeatherRepository(Context context)
    {
        this.context = context;
        this.preferences = context.getSharedPreferences("net.ralrovex.musterweather.PREFERENCES", Context.MODE_PRIVATE);
        this.useFarenheit = this.preferences.getBoolean("net.ralrovex.musterweather.USE_FARENHEIT", false);
        this.cities = new LinkedList<City>();

        // Each saved city is "name:country:lon:lat:order:fromSensor", and cities are joined with
        // ';'. Because saveCities starts the string with ';', the first token is empty. Its split
        // gives one field, so the length check skips it, just as it skips an empty saved string.
        String savedCitiesStr = preferences.getString("net.ralrovex.musterweather.SAVED_CITIES", "");
        String[] savedCities = savedCitiesStr.split(";");

        for (String savedCity : savedCities) {
            String[] cityArr = savedCity.split(":");
            if (cityArr.length == 6) {
                Location loc = new Location("Saved");
                // Longitude comes before latitude in the saved order, matching saveCities.
                loc.setLongitude(Double.parseDouble(cityArr[2]));
                loc.setLatitude(Double.parseDouble(cityArr[3]));

                City city = new City();
                city.setName(cityArr[0]);
                city.setCountry(cityArr[1]);
                city.setLocation(loc);
                city.setOrderNumber(Integer.parseInt(cityArr[4]));

                // The flag was written with %b, so only the exact text "true" marks a sensor city.
                if (cityArr[5].equals("true"))
                {
                    city.setFromSensor(true);
                }
                else
                {
                    city.setFromSensor(false);
                }

                this.cities.add(city);
            }
        }
    }

    /**
     * from and to are list positions, and the order numbers are first set to match them: an added
     * sensor city and removed cities leave them apart. Moving from 3 to 1 in 0..3 gives the moved
     * city 1, turns positions 1 and 2 into 2 and 3, and the sort restores the sequence 0,1,2,3.
     */
    public void changeOrder(int from, int to)
    {
        for (int i=0; i<cities.size(); i++)
            cities.get(i).setOrderNumber(i);

        City toMove = cities.get(from);
        toMove.setOrderNumber(to);

        if (from > to)
        {
            for (int i=to; i<from; i++)
                cities.get(i).setOrderNumber(cities.get(i).getOrderNumber() + 1);
        }
        else
        {
            for (int i=from+1; i<=to; i++)
                cities.get(i).setOrderNumber(cities.get(i).getOrderNumber() - 1);
        }

        // After the shifts every order number is distinct and small, so subtracting them cannot
        // overflow and the sort yields a single order.
        Collections.sort(cities, new Comparator<City>() {
            @Override
            public int compare(City o1, City o2) {
                return o1.getOrderNumber() - o2.getOrderNumber();
            }
        });

        // Persists the new order, including the renumbered order fields.
        saveCities();
    }

    /**
     * onFetchDone(City) is used by fetchDataWidget for a single widget city. onFetchDone(List) is
     * used by the fetches that cover the main list.
     */
    public interface WeatherDataFetchListener
    {
        void onFetchDone(City currentCity);
        void onFetchDone(List<City> listCities);
        void onFetchFailed();
    }

    /**
     * Returns a new list without sensor cities, so indexes here can differ from getByOrdinal,
     * which counts the sensor city.
     */
    public List<City> getCities() {

        List<City> cts = new LinkedList<City>();
        for (City c : this.cities)
        {
            if (!c.isFromSensor())
                cts.add(c);
        }

        return cts;
    }

    /**
     * Returns the live list itself, so callers see later inserts and reorders, and any changes
     * they make affect the repository.
     */
    public List<City> getAllCities()
    {
        return cities;
    }

    public City getByOrdinal(int i)
    {
        return cities.get(i);
    }

    public void fetchData(final WeatherDataFetchListener listener)
    {
        // Uses the in-memory data if a fetch has already succeeded.
        fetchData(listener, true);
    }

    public void fetchData(final WeatherDataFetchListener listener, boolean useCache)
    {
        // A cache hit calls the listener right away on the caller's thread, with no request.
        if (useCache && dataFetched) {
            listener.onFetchDone(cities);
        } else {
            Network.getInstance(context).makePostRequest(new DataFetchedListener() {
                @Override
                public String getTag() {
                    return WeatherRepository.class.getName();
                }

                @Override
                public String getUrlPath() {
                    return "forecast/all";
                }

                @Override
                public String getPostBody() {

                    // The body is a JSON array of {"lat","lon"} objects in list order. The
                    // response is read positionally, so entry i is applied to cities.get(i).
                    JSONArray body = new JSONArray();
                    for (final City ct : cities) {
                        JSONObject jCity = new JSONObject();
                        try {
                            jCity.put("lat", ct.getLocation().getLatitude());
                            jCity.put("lon", ct.getLocation().getLongitude());
                            body.put(jCity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    return body.toString();
                }

                @Override
                public void dataFetchedSuccess(JSONArray json) {
                    // The raw response is stored before parsing, together with whether city 0 was
                    // a sensor city. A later failed request can then reuse it and realign entries
                    // if the sensor city has since appeared or gone.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(DATA_LAST_REQUEST_KEY, json.toString());

                    if (cities.size() > 0)
                        editor.putBoolean(LAST_REQUEST_FROM_SENSOR_KEY, cities.get(0).isFromSensor());

                    editor.apply();

                    // Each entry has its own try, so a malformed entry leaves that city's earlier
                    // weather in place and the remaining entries are still parsed.
                    for (int i = 0; i < json.length(); i++) {
                        try {
                            JSONObject jCity = json.getJSONObject(i);
                            final City city = cities.get(i);

                            deserializeCity(jCity, city);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    dataFetched = true;
                    listener.onFetchDone(cities);

                }

                @Override
                public void dataFetchedError(int error, String body) {

                    // With nothing saved, lastReq is "", and new JSONArray("") throws, which ends
                    // in onFetchFailed.
                    String lastReq = preferences.getString(DATA_LAST_REQUEST_KEY, "");
                    boolean wasFromSensor = preferences.getBoolean(LAST_REQUEST_FROM_SENSOR_KEY, false);

                    try {

                        JSONArray json = new JSONArray(lastReq);

                        // i walks the cached response and j walks the current cities. If the cache
                        // was stored while a sensor city was first, but the first city no longer
                        // is one, cached entry 0 is skipped so the remaining entries still line up
                        // with their cities. A sensor city first that the cache was stored
                        // without has no entry, so j starts past it.
                        boolean sensorAdded = cities.size() > 0 && cities.get(0).isFromSensor()
                                && !wasFromSensor;
                        // Example: the cache was stored for [Sensor, A, B] and the list is now [A,
                        // B], so wasFromSensor is true and sensorAdded is false. At i=0 and j=0, A
                        // is not a sensor city, so the entry is skipped; then i=1 goes to A and
                        // i=2 to B. In the other direction, a cache for [A, B] and a list [S, A,
                        // B] start j at 1, and S gets no weather.
                        for (int i = 0, j = sensorAdded ? 1 : 0; i < json.length(); i++) {
                            JSONObject jCity = json.getJSONObject(i);
                            final City city = cities.get(j);

                            if (i == 0 && !(city.isFromSensor()) && wasFromSensor)
                            {
                                // Cached sensor entry has no matching city anymore, skip it
                            }
                            else
                            {
                                deserializeCity(jCity, city);

                                j++;
                            }
                        }

                        // The listener receives cities updated from cached data, but dataFetched
                        // stays false.
                        listener.onFetchDone(cities);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception ends here, including a cities.get(j) past the end of the
                        // list. Cities updated before the throw keep the cached weather.
                        listener.onFetchFailed();
                    }
                }
            });
        }
    }

    public void addCity(final String location, final WeatherDataFetchListener listener)
    {
        (new AsyncTask<Void, Void, Boolean>() {
            // The city to fetch: the new one, or the listed one of the same name.
            private City target;

            @Override
            protected Boolean doInBackground(Void... voids) {

                // Both checks run off the main thread because doInBackground runs on a worker
                // thread.
                if (!Helpers.hasActiveInternetConnection(context))
                {
                    return false;
                }

                Location loc = Helpers.parseLocation(location, context);
                if (loc == null)
                {
                    return false;
                }

                // Index 0 of the result is used as the name and index 1 as the country, both here
                // and in addCurrentLocation.
                String[] nameSplit = Helpers.getLocationInfo(loc.getLatitude(), loc.getLongitude(), context);

                final City city = new City();
                city.setName(nameSplit[0]);
                city.setCountry(nameSplit[1]);
                city.setLocation(loc);
                // The order number equals the current size, so a new city sorts after all existing
                // ones.
                city.setOrderNumber(cities.size());

                // Same name-only check as in addCurrentLocation: a match skips the insert, but the
                // fetch in onPostExecute still runs, for the listed city.
                target = city;
                boolean contains = false;
                for (City c : cities) {
                    if (city.getName().equals(c.getName())) {
                        contains = true;
                        target = c;
                    }
                }

                if (!contains) {
                    // The shared list is changed here on the background thread, before the network
                    // request starts.
                    cities.add(city);
                    saveCities();
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean update) {
                super.onPostExecute(update);
                // false means no connection or no parsed location. No request is made, and nothing
                // was added.
                if (!update) {
                    listener.onFetchFailed();
                } else {
                    Network.getInstance(context).makePostRequest(new DataFetchedListener() {
                        @Override
                        public String getTag() {
                            return WeatherRepository.class.getName();
                        }

                        @Override
                        public String getUrlPath() {
                            return "forecast/all";
                        }

                        @Override
                        public String getPostBody() {

                            // The body holds only target, so the response's entry 0 belongs to it.
                            JSONArray body = new JSONArray();
                            JSONObject jCity = new JSONObject();
                            try {
                                jCity.put("lat", target.getLocation().getLatitude());
                                jCity.put("lon", target.getLocation().getLongitude());
                                body.put(jCity);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return body.toString();
                        }

                        @Override
                        public void dataFetchedSuccess(JSONArray json) {

                            try {
                                // Only entry 0 is read. If parsing fails, onFetchDone is still
                                // called, and target keeps whatever weather it had.
                                JSONObject jCity = json.getJSONObject(0);

                                deserializeCity(jCity, target);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // After this, fetchData(listener) answers from memory, including
                            // cities that this request did not refresh.
                            dataFetched = true;
                            listener.onFetchDone(cities);
                        }

                        @Override
                        public void dataFetchedError(int error, String body) {

                            // Unlike fetchData, there is no cached fallback here. A city inserted
                            // in doInBackground stays in the list and stays saved.
                            listener.onFetchFailed();

                        }
                    });
                }

            }
        }).execute();
    }

    public void setUseFarenheit(boolean useFarenheit)
    {
        this.useFarenheit = useFarenheit;
        // apply() writes the preference asynchronously, while the field changes at once.
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("net.ralrovex.musterweather.USE_FARENHEIT", useFarenheit);
        editor.apply();
    }

    public boolean getUseFarenheit()
    {
        return useFarenheit;
    }

    public void addCurrentLocation(final Location location, final  WeatherDataFetchListener listener)
    {
        (new AsyncTask<Void, Void, Boolean>() {
            // The city to fetch: the new one at index 0, or the listed one of the same name.
            private City target;

            @Override
            protected Boolean doInBackground(Void... voids) {

                // A null location fails before any network check.
                if (location == null)
                {
                    return false;
                }

                if (!Helpers.hasActiveInternetConnection(context))
                {
                    return false;
                }

                String[] nameSplit = Helpers.getLocationInfo(location.getLatitude(), location.getLongitude(), context);

                final City city = new City();
                city.setName(nameSplit[0]);
                city.setCountry(nameSplit[1]);
                city.setLocation(location);
                // It will be inserted at index 0. The other cities keep their old order numbers
                // until changeOrder renumbers them from their positions.
                city.setOrderNumber(0);
                city.setFromSensor(true);

                CityAddSuccessfully = false;

                // Duplicates are detected by name only. A matching name skips the insert but still
                // returns true, so onPostExecute still starts the fetch, for the listed city.
                target = city;
                boolean contains = false;
                for (City c : cities) {
                    if (city.getName().equals(c.getName())) {
                        contains = true;
                        target = c;
                    }
                }

                if (!contains) {
                    // If there is a sensor from the beginning, get rid of it
                    try
                    {
                        // On an empty list, get(0) throws, the empty catch swallows it, and the
                        // new city is simply inserted. Otherwise an existing sensor city at index
                        // 0 is replaced rather than kept alongside the new one.
                        if (cities.get(0).isFromSensor())
                            cities.remove(0);
                    }
                    catch (Exception e)
                    {

                    }
                    cities.add(0, city);
                    locationBasedFirst = true;
                    saveCities();
                    CityAddSuccessfully = true;
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean update) {
                super.onPostExecute(update);
                if (!update) {
                    listener.onFetchFailed();
                } else {
                    Network.getInstance(context).makePostRequest(new DataFetchedListener() {
                        @Override
                        public String getTag() {
                            return WeatherRepository.class.getName();
                        }

                        @Override
                        public String getUrlPath() {
                            return "forecast/all";
                        }

                        @Override
                        public String getPostBody() {

                            JSONArray body = new JSONArray();
                            JSONObject jCity = new JSONObject();
                            try {
                                jCity.put("lat", target.getLocation().getLatitude());
                                jCity.put("lon", target.getLocation().getLongitude());
                                body.put(jCity);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            return body.toString();
                        }

                        @Override
                        public void dataFetchedSuccess(JSONArray json) {

                            try {
                                JSONObject jCity = json.getJSONObject(0);

                                deserializeCity(jCity, target);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            dataFetched = true;
                            listener.onFetchDone(cities);
                        }

                        @Override
                        public void dataFetchedError(int error, String body) {

                            listener.onFetchFailed();

                        }
                    });
                }

            }
        }).execute();

    }

    public boolean isLocationBasedFirst() {
        return locationBasedFirst;
    }

    /**
     * Reads "current", "meta", "daily.data" and "hourly.data". A missing key throws JSONException
     * midway, leaving the city partly updated; for example, the current weather is set before the
     * daily data is read.
     */
    private void deserializeCity(JSONObject jCity, City city) throws JSONException
    {
        JSONObject jCur = jCity.getJSONObject("current");
        JSONObject jMeta = jCity.getJSONObject("meta");

        Weather current = new Weather();
        current.setType(Weather.Type.getFromString(jCur.getString("icon")));
        // API times are seconds since the epoch and Date takes milliseconds, so a time of 60
        // becomes 60000 ms.
        current.setDate(new Date(jCur.getLong("time") * 1000));
        current.setTemperature(jCur.getDouble("temperature"));

        city.setCurrentWeather(current);
        city.setTimezoneId(jMeta.getString("timezone"));

        JSONArray dataDaily = jCity.getJSONObject("daily").getJSONArray("data");
        // A fetch replaces the days and hours of the one before.
        city.setWeatherDays(new LinkedList<Weather>());

        for (int j = 0; j < dataDaily.length(); j++) {
            JSONObject jW = dataDaily.getJSONObject(j);
            Weather w = new Weather();
            w.setType(Weather.Type.getFromString(jW.getString("icon")));
            w.setDate(new Date(jW.getLong("time") * 1000));
            w.setTemperatureMax(jW.getDouble("temperatureMax"));
            w.setTemperatureMin(jW.getDouble("temperatureMin"));
            // A daily entry has no single temperature, so its maximum is used as its temperature.
            w.setTemperature(w.getTemperatureMax());

            city.addWeatherDays(w);

            // The first day also provides sunrise, sunset and today's min/max for the current
            // weather.
            if (j == 0) {
                city.setSunrise(new Date(jW.getLong("sunriseTime") * 1000));
                city.setSunset(new Date(jW.getLong("sunsetTime") * 1000));

                current.setTemperatureMax(jW.getDouble("temperatureMax"));
                current.setTemperatureMin(jW.getDouble("temperatureMin"));
            }
        }

        JSONArray dataHourly = jCity.getJSONObject("hourly").getJSONArray("data");
        // Same replacement for the hourly list as for the days above.
        city.setWeatherHours(new LinkedList<Weather>());

        for (int j = 0; j < dataHourly.length(); j++) {
            JSONObject jW = dataHourly.getJSONObject(j);
            Weather w = new Weather();
            w.setType(Weather.Type.getFromString(jW.getString("icon")));
            w.setDate(new Date(jW.getLong("time") * 1000));
            w.setTemperature(jW.getDouble("temperature"));

            city.addWeatherHours(w);
        }
    }

    private void saveCities()
    {
        String savedCities = "";
        for (int i=0; i<cities.size(); i++)
        {
            City city = cities.get(i);
            // Each city adds ";" plus its fields, so two cities give
            // ";A:X:lon:lat:0:false;B:Y:lon:lat:1:true". Double.toString is used for the
            // coordinates because its output does not depend on locale and Double.parseDouble
            // reads it back in the constructor.
            savedCities = String.format("%s;%s:%s:%s:%s:%d:%b", savedCities, city.getName(), city.getCountry(),  Double.toString(city.getLocation().getLongitude()),
                                    Double.toString(city.getLocation().getLatitude()), city.getOrderNumber(), city.isFromSensor());
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("net.ralrovex.musterweather.SAVED_CITIES", savedCities);
        editor.apply();
    }

    public void removeCity(City c)
    {
        // Removes every entry for which City.equals matches c. The i-- keeps the index on the
        // element that slid into the freed slot, so adjacent matches are not skipped. Order
        // numbers of the remaining cities keep their gaps until changeOrder renumbers them.
        if (cities.size() > 0) {

            for (int i = 0; i < cities.size(); i++) {
                if (c.equals(cities.get(i))) {
                    cities.remove(i);
                    i--;
                }
            }
        }

        // Saves even when nothing was removed.
        saveCities();
    }

    public boolean userHasWidgets()
    {
        // True when at least one DailyWeatherWidget instance is placed.
        int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, DailyWeatherWidget.class));
        if (ids.length > 0)
            return true;
        else
            return false;
    }

    public void addWidgetCity(int id, City city)
    {
        // The widget format is "name:country:lon:lat:fromSensor", five fields with no order
        // number. It replaces any city stored earlier for this id.
        String cs = String.format("%s:%s:%s:%s:%b", city.getName(), city.getCountry(),  Double.toString(city.getLocation().getLongitude()),
                Double.toString(city.getLocation().getLatitude()), city.isFromSensor());
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(WIDGET_CITY_KEY+id, cs);
        editor.apply();
    }

    public void removeWidgetCity(int id)
    {
        // Clears the widget's city and its two hour-related entries together.
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(WIDGET_CITY_KEY + id);
        editor.remove(WIDGET_HOUR_QUARTS_KEY + id);
        editor.remove(WIDGET_HOURS_CURRENT_KEY + id);
        editor.apply();
    }

    public boolean widgetCityExists(int id)
    {
        return preferences.contains(WIDGET_CITY_KEY+id);
    }

    public void fetchDataWidget(final int id, final WeatherDataFetchListener listener)
    {
        String cs = preferences.getString(WIDGET_CITY_KEY+id, "");
        // With no stored city, the listener fails at once, synchronously, and no request is made.
        if (cs == null || cs.isEmpty())
        {
            listener.onFetchFailed();
        }
        else
        {
            // The field positions follow addWidgetCity: 0 is the name, 1 the country, 2 the
            // longitude, 3 the latitude and 4 the sensor flag.
            String[] cityArr = cs.split(":");
            Location loc = new Location("Saved");
            loc.setLongitude(Double.parseDouble(cityArr[2]));
            loc.setLatitude(Double.parseDouble(cityArr[3]));

            final City city = new City();
            city.setName(cityArr[0]);
            city.setCountry(cityArr[1]);
            city.setLocation(loc);
            // A widget city is standalone and never enters the main list, so its order number is
            // simply 0.
            city.setOrderNumber(0);
            if (cityArr[4].equals("true"))
            {
                city.setFromSensor(true);
            }
            else
            {
                city.setFromSensor(false);
            }

            Network.getInstance(context).makePostRequest(new DataFetchedListener() {
                @Override
                public String getTag() {
                    return WeatherRepository.class.getName();
                }

                @Override
                public String getUrlPath() {
                    return "forecast/all";
                }

                @Override
                public String getPostBody() {

                    JSONArray body = new JSONArray();
                    JSONObject jCity = new JSONObject();
                    try {
                        jCity.put("lat", city.getLocation().getLatitude());
                        jCity.put("lon", city.getLocation().getLongitude());
                        body.put(jCity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    return body.toString();
                }

                @Override
                public void dataFetchedSuccess(JSONArray json) {
                    // Cached per widget id, so each widget falls back to its own last response.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString(WIDGET_LAST_REQUEST_KEY + id, json.toString());
                    editor.apply();

                    // Every entry is parsed into the same city and reported separately, so n
                    // entries produce n callbacks. A failing entry produces onFetchFailed, and the
                    // loop goes on to the next one.
                    for (int i = 0; i < json.length(); i++) {
                        try {
                            JSONObject jCity = json.getJSONObject(i);
                            deserializeCity(jCity, city);

                            // Set before the callback, so the listener can already read the city
                            // through getLastWidgetCity.
                            lastWidgetCity = city;
                            listener.onFetchDone(city);
                        } catch (Exception e) {
                            e.printStackTrace();
                            listener.onFetchFailed();
                        }
                    }
                }

                @Override
                public void dataFetchedError(int error, String body) {

                    // With no cached response, "" fails to parse and the listener gets
                    // onFetchFailed.
                    String lastReq = preferences.getString(WIDGET_LAST_REQUEST_KEY + id, "");

                    try {

                        JSONArray json = new JSONArray(lastReq);

                        for (int i = 0; i < json.length(); i++) {
                            JSONObject jCity = json.getJSONObject(i);

                            deserializeCity(jCity, city);

                            lastWidgetCity = city;
                            listener.onFetchDone(city);
                        }
                    } catch (Exception e) {
                        listener.onFetchFailed();
                    }
                }
            });
        }
    }
}
