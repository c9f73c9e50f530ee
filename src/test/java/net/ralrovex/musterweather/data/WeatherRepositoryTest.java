/*
 * Tests WeatherRepository directly, without the UI: reordering, repeated fetches, falling back to
 * a stored answer, adding an already listed name, and retrying after a server error. Each test
 * saves cities first and builds a new repository that reads them. fetch calls fetchData and waits
 * until the Result listener records either the list of cities or "failed".
 */
package net.ralrovex.musterweather.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.ralrovex.musterweather.AppTestBase;

import org.junit.Test;

public class WeatherRepositoryTest extends AppTestBase {
    /**
     * Collects what a fetch reports: the cities, or "failed".
     */
    static class Result implements WeatherRepository.WeatherDataFetchListener {
        /**
         * Stays null until a list or a failure is reported, which is what ends the waits on it.
         */
        Object value;

        /**
         * Reports for a single city are ignored, so they never end a wait.
         */
        public void onFetchDone(City city) {
        }

        public void onFetchDone(List<City> cities) {
            value = cities;
        }

        public void onFetchFailed() {
            value = "failed";
        }
    }

    private static Object fetch(WeatherRepository repository) {
        Result result = new Result();
        repository.fetchData(result, false);
        return waitFor(() -> result.value);
    }

    private static List<String> names(WeatherRepository repository) {
        List<String> names = new ArrayList<>();
        for (City c : repository.getAllCities()) {
            names.add(c.getName());
        }
        return names;
    }

    @Test
    public void changeOrderMovesACityAndKeepsTheOrder() {
        // As saved after a sensor city came first: it shares order number 0 with the next one.
        saveCities("S:X:1:1:0:true", "A:X:1:1:0:false", "B:X:1:1:1:false", "C:X:1:1:2:false");
        WeatherRepository repository = new WeatherRepository(app);
        // changeOrder(3, 1) takes C from index 3 and puts it at index 1, shifting A and B down to
        // give S, C, A, B.
        repository.changeOrder(3, 1);
        assertEquals(List.of("S", "C", "A", "B"), names(repository));
        repository.changeOrder(1, 3);
        assertEquals(List.of("S", "A", "B", "C"), names(repository));
        // Moving a city onto its own place changes nothing, and a new repository reads the same
        // order back, so the order was saved.
        repository.changeOrder(2, 2);
        assertEquals(List.of("S", "A", "B", "C"), names(new WeatherRepository(app)));
    }

    @Test
    public void aNewFetchReplacesTheForecast() {
        saveCities(LJUBLJANA + ":0:false");
        WeatherRepository repository = new WeatherRepository(app);
        fetch(repository);
        // The second fetch must replace the days and hours rather than append to them, leaving 7
        // and 48 instead of 14 and 96.
        fetch(repository);
        assertEquals(7, repository.getByOrdinal(0).getWeatherDays().size());
        assertEquals(48, repository.getByOrdinal(0).getWeatherHours().size());
    }

    @Test
    public void unreachableServerFallsBackToTheStoredAnswer() throws Exception {
        saveCities(LJUBLJANA + ":0:false");
        // The first fetch stores an answer, and only after that is the server address made
        // unreachable.
        fetch(new WeatherRepository(app));
        System.setProperty(SERVER_URL, unreachableUrl());

        WeatherRepository repository = new WeatherRepository(app);
        // The fallback reports a list of cities, not a failure.
        assertTrue(fetch(repository) instanceof List);
        assertNotNull(repository.getByOrdinal(0).getCurrentWeather());

        // A sensor city put first since then has no stored answer; the others keep theirs.
        saveCities(LIMA + ":0:true", LJUBLJANA + ":1:false");
        repository = new WeatherRepository(app);
        fetch(repository);
        // Lima, now the sensor city at position 0, gets no current weather; Ljubljana at position
        // 1 still gets its stored answer, as its zone Etc/GMT-1 shows.
        assertNull(repository.getByOrdinal(0).getCurrentWeather());
        assertEquals("Etc/GMT-1", repository.getByOrdinal(1).getTimezoneId());
    }

    @Test
    public void addingAListedNameFetchesThatCity() {
        saveCities(LJUBLJANA + ":0:false", LIMA + ":1:false");
        WeatherRepository repository = new WeatherRepository(app);
        Result result = new Result();
        // Adding a name that is already listed adds no second row, and only that city is fetched,
        // so Lima's weather stays null.
        repository.addCity("Ljubljana", result);
        waitFor(() -> result.value);
        assertEquals(List.of("Ljubljana", "Lima"), names(repository));
        assertNotNull(repository.getByOrdinal(0).getCurrentWeather());
        assertNull(repository.getByOrdinal(1).getCurrentWeather());
    }

    @Test
    public void serverErrorIsRetriedOnceThenFailsWithoutAStoredAnswer() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back below to build the URL.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Status 500 with a length of -1, which sends no body.
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        try {
            System.setProperty(SERVER_URL, "http://127.0.0.1:" + failing.getAddress().getPort() + "/");
            saveCities(LJUBLJANA + ":0:false");
            assertEquals("failed", fetch(new WeatherRepository(app)));
            // Two requests are expected, the first one and a single retry, and then failure, since
            // there is no stored answer.
            assertEquals(2, requests.get());
        } finally {
            // Stopping the server in finally means a failed assertion does not leave it running.
            failing.stop(0);
        }
    }
}
