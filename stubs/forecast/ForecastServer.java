// Stand-in for the forecast server (not to be had here): answers a POST of [{"lat":…, "lon":…}, …]
// to /forecast/all with one forecast a place, in the same order, computed from the place and the
// clock: a time zone from the longitude, temperatures from the latitude, the season and the hour,
// weather icons and daylight from the place and the day. A body it can't read gets 400.
package forecast;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ForecastServer {
    private static final String[] ICONS = {"clear-day", "partly-cloudy-day", "cloudy", "rain", "wind", "fog"};
    private static final long HOUR = 3600;

    private final HttpServer server;

    /**
     * Starts on 127.0.0.1 at the given port (0 takes a free one).
     */
    public ForecastServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/forecast/all", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                int status = 200;
                String answer;
                try {
                    JSONArray places = new JSONArray(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    JSONArray forecasts = new JSONArray();
                    long now = new Date().getTime() / 1000;
                    for (int i = 0; i < places.length(); i++) {
                        JSONObject place = places.getJSONObject(i);
                        forecasts.put(forecast(place.getDouble("lat"), place.getDouble("lon"), now));
                    }
                    answer = forecasts.toString();
                } catch (JSONException e) {
                    status = 400;
                    answer = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
                }
                byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        });
        server.start();
    }

    /**
     * The base URL the app's server setting takes.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        System.out.println(new ForecastServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).getUrl());
    }

    static JSONObject forecast(double lat, double lon, long now) throws JSONException {
        int offset = (int) Math.round(lon / 15);
        // Etc/GMT zones count the other way: Etc/GMT-1 is one hour east of Greenwich.
        String zone = offset == 0 ? "Etc/GMT" : String.format("Etc/GMT%+d", -offset);
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone(zone));
        day.setTimeInMillis(now * 1000);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        long midnight = day.getTimeInMillis() / 1000;

        JSONObject current = weather(lat, lon, offset, now);
        current.put("time", now);

        JSONArray daily = new JSONArray();
        for (int d = 0; d < 7; d++) {
            long start = midnight + d * 24 * HOUR;
            double daylight = daylightHours(lat, start);
            JSONObject w = weather(lat, lon, offset, start + 12 * HOUR);
            w.remove("temperature");
            w.put("time", start);
            w.put("temperatureMax", temperature(lat, offset, start + 15 * HOUR));
            w.put("temperatureMin", temperature(lat, offset, start + 3 * HOUR));
            w.put("sunriseTime", start + Math.round((12 - daylight / 2) * HOUR));
            w.put("sunsetTime", start + Math.round((12 + daylight / 2) * HOUR));
            daily.put(w);
        }

        JSONArray hourly = new JSONArray();
        for (int h = 0; h < 48; h++) {
            long time = now - now % HOUR + h * HOUR;
            JSONObject w = weather(lat, lon, offset, time);
            w.put("time", time);
            hourly.put(w);
        }

        return new JSONObject()
                .put("meta", new JSONObject().put("timezone", zone))
                .put("current", current)
                .put("daily", new JSONObject().put("data", daily))
                .put("hourly", new JSONObject().put("data", hourly));
    }

    /**
     * Icon and temperature at a time: the icon follows the place and the quarter of the local day,
     * rain turns to snow below freezing and clear skies get their night form outside daylight.
     */
    private static JSONObject weather(double lat, double lon, int offset, long time) throws JSONException {
        long local = time + offset * HOUR;
        long dayIndex = Math.floorDiv(local, 24 * HOUR);
        double hour = Math.floorMod(local, 24 * HOUR) / (double) HOUR;
        double temperature = temperature(lat, offset, time);
        String icon = ICONS[(int) Math.floorMod((long) (lat * 13 + lon * 7) + dayIndex * 5 + (long) (hour / 6), ICONS.length)];
        double daylight = daylightHours(lat, time);
        boolean night = hour < 12 - daylight / 2 || hour > 12 + daylight / 2;
        if (icon.equals("rain") && temperature < 0) {
            icon = "snow";
        } else if (night && icon.endsWith("-day")) {
            icon = icon.replace("-day", "-night");
        }
        return new JSONObject().put("icon", icon).put("temperature", Math.round(temperature * 10) / 10.0);
    }

    /**
     * Warmer near the equator and in the hemisphere's summer, warmest at 15:00 local time.
     */
    private static double temperature(double lat, int offset, long time) {
        long local = time + offset * HOUR;
        double hour = Math.floorMod(local, 24 * HOUR) / (double) HOUR;
        double mean = 27 - 0.4 * Math.abs(lat) + 0.2 * lat * season(time);
        return mean + 5 * Math.sin(2 * Math.PI * (hour - 9) / 24);
    }

    /**
     * Hours of daylight: 12 at the equator, longer in the hemisphere's summer.
     */
    private static double daylightHours(double lat, long time) {
        double hours = 12 + 8 * Math.sin(Math.toRadians(lat)) * season(time);
        return Math.max(1, Math.min(23, hours));
    }

    /**
     * 1 at the northern summer's height (mid-July), -1 at its winter's.
     */
    private static double season(long time) {
        double days = time / (24.0 * HOUR);
        return Math.cos(2 * Math.PI * (days - 196) / 365.25);
    }
}
