/*
 * Drives the city list screen under Robolectric. Each test saves cities through the base class,
 * starts the list, and acts on it with clicks, menu items, shadowed dialogs, location fixes or raw
 * touch events. It then checks both the rows shown and what lands in shared preferences. Waits
 * poll the UI until an async fetch or redraw shows the expected state, so the assertions after
 * them see settled rows. Saved city strings end in an order number and a flag that is true for the
 * city found from the device's location.
 */
package net.ralrovex.musterweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.AutoCompleteTextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.ralrovex.musterweather.data.WeatherRepository;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LocationsActivityTest extends AppTestBase {
    @Test
    public void listShowsEachCityWithItsForecast() throws Exception {
        // Order numbers 0 and 1 put Ljubljana in the first row and Lima in the second.
        saveCities(LJUBLJANA + ":0:false", LIMA + ":1:false");
        LocationsActivity activity = startList(2);

        View row = rows(activity).getChildAt(0);
        // The expected temperature is read back from the answer stored under DATA_LAST_REQUEST,
        // whose first entry goes with the first city, so the test does not depend on one fixed
        // server value.
        double answered = new JSONArray(prefs().getString("DATA_LAST_REQUEST", "")).getJSONObject(0)
                .getJSONObject("current").getDouble("temperature");
        // %.0f rounds to whole degrees, so a stored 12.6 must show as 13°C.
        assertEquals(String.format("%.0f°C", answered), text(row, R.id.temperature));
        assertEquals("Ljubljana", text(row, R.id.location));
        assertEquals("Slovenia", text(row, R.id.country));
        // The row's clock shows the time in the city's own zone; Etc/GMT-1 is one hour ahead of
        // UTC, because Etc names invert the sign.
        SimpleDateFormat local = new SimpleDateFormat("HH:mm");
        local.setTimeZone(TimeZone.getTimeZone("Etc/GMT-1"));
        // Either the current minute or the one before is accepted, since the minute can turn
        // between drawing the row and this check.
        assertTrue(text(row, R.id.timestamp).equals(local.format(new Date()))
                || text(row, R.id.timestamp).equals(local.format(new Date(System.currentTimeMillis() - 60000))));
        assertEquals("Peru", text(rows(activity).getChildAt(1), R.id.country));

        // Opening the list with saved cities is also expected to show a dialog titled
        // widget_alert_title, which is the latest one shown.
        assertEquals(app.getString(R.string.widget_alert_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void addCityGeocodesNamesAndShowsIt() {
        LocationsActivity activity = startList(0);
        // Ljub is only a prefix; the positive button must turn it into the full name Ljubljana
        // through geocoding.
        AlertDialog dialog = typeCity(activity, "Ljub");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog closing shows that the name was accepted; the row only appears once that
        // city's data has been fetched.
        waitFor(() -> !dialog.isShowing());
        waitFor(() -> rows(activity).getChildCount() == 1);
        assertEquals("Ljubljana", text(rows(activity).getChildAt(0), R.id.location));
        // The saved string holds the geocoded name together with its country, as
        // Ljubljana:Slovenia.
        assertTrue(prefs().getString("net.ralrovex.musterweather.SAVED_CITIES", "").contains("Ljubljana:Slovenia"));
    }

    @Test
    public void addCityReportsUnknownNamesAndOffline() {
        LocationsActivity activity = startList(0);
        AlertDialog dialog = typeCity(activity, "Atlantis");
        // The shadow's view is the dialog's custom view, which here is the city text field.
        AutoCompleteTextView input = (AutoCompleteTextView) shadowOf(dialog).getView();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait ends as soon as getError gives a non-null error.
        waitFor(() -> input.getError());
        assertEquals(app.getString(R.string.error_invalid_city), input.getError().toString());
        // For an unknown name the dialog stays open, so the user can correct the text.
        assertTrue(dialog.isShowing());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the add button only shows a toast and is not expected to open the
        // dialog.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.findViewById(R.id.add_button).performClick();
        assertEquals(app.getString(R.string.enable_to_add_city), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the add-city dialog and types the name into its field.
     */
    private static AlertDialog typeCity(LocationsActivity activity, String name) {
        activity.findViewById(R.id.add_button).performClick();
        // The latest dialog is taken to be the one this click opened, so nothing else may open a
        // dialog in between.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((AutoCompleteTextView) shadowOf(dialog).getView()).setText(name);
        return dialog;
    }

    @Test
    public void addCityDialogSuggestsPlaces() {
        AutoCompleteTextView input = (AutoCompleteTextView) shadowOf(typeCity(startList(0), "li")).getView();
        // Exactly one suggestion is expected for "li", shown as name and country.
        waitFor(() -> input.getAdapter().getCount() == 1);
        assertEquals("Lima, Peru", input.getAdapter().getItem(0));
    }

    @Test
    public void longPressRemovesACityButOnlyExplainsTheSensorOne() {
        // Lima carries the true flag, marking it as the sensor city in row 0; Ljubljana is an
        // ordinary city in row 1.
        saveCities(LIMA + ":0:true", LJUBLJANA + ":1:false");
        LocationsActivity activity = startList(2);

        // The long-click listener is called directly instead of through a touch; for the sensor
        // row it only explains, with delete_location_from_sensor, and removes nothing.
        rows(activity).getOnItemLongClickListener().onItemLongClick(rows(activity), rows(activity).getChildAt(0), 0, 0);
        AlertDialog explanation = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.delete_location_from_sensor), shadowOf(explanation).getMessage().toString());
        explanation.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // For the ordinary row, confirming the dialog removes the city from both the list and the
        // saved string.
        rows(activity).getOnItemLongClickListener().onItemLongClick(rows(activity), rows(activity).getChildAt(1), 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> rows(activity).getChildCount() == 1);
        assertEquals("Lima", text(rows(activity).getChildAt(0), R.id.location));
        assertFalse(prefs().getString("net.ralrovex.musterweather.SAVED_CITIES", "").contains("Ljubljana"));
    }

    @Test
    public void myLocationPutsTheSensorCityFirst() {
        saveCities(LJUBLJANA + ":0:false");
        LocationsActivity activity = startList(1);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled here, because with it disabled the menu item asks for
        // location services instead, as the next test shows.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        shadowOf(activity).clickMenuItem(R.id.action_getMyLocation);
        // A fix near Lima, at latitude -12.1 and longitude -77.0, is fed to the listener that the
        // menu item registered.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-12.1);
        fix.setLongitude(-77.0);
        shadowOf(lm).simulateLocation(fix);
        // Waits for two rows and for the first row's temperature to lose its "--" placeholder,
        // which shows that the sensor city has been fetched.
        waitFor(() -> rows(activity).getChildCount() == 2 && !text(rows(activity).getChildAt(0), R.id.temperature).startsWith("--"));
        View first = rows(activity).getChildAt(0);
        assertEquals("Lima", text(first, R.id.location));
        // location_based marks the row of the sensor city.
        assertEquals(View.VISIBLE, first.findViewById(R.id.location_based).getVisibility());

        // One listener takes the fixes while the list shows, and none once it is left.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        // Pausing must unregister the listener, so no fixes arrive while the screen is not shown.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        assertEquals(0, shadowOf(lm).getLocationUpdateListeners().size());
    }

    @Test
    public void myLocationAsksForLocationServicesOrANetwork() {
        LocationsActivity activity = startList(0);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(activity).clickMenuItem(R.id.action_getMyLocation);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.location_services), shadowOf(dialog).getTitle().toString());
        // Its positive button opens the system's location source settings.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, waitFor(() -> shadowOf(activity).getNextStartedActivity()).getAction());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, the same menu item gives the enable_to_add_city toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        shadowOf(activity).clickMenuItem(R.id.action_getMyLocation);
        assertEquals(app.getString(R.string.enable_to_add_city), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unitToggleChangesTheRowsAndIsKept() {
        saveCities(LJUBLJANA + ":0:false");
        LocationsActivity activity = startList(1);
        // Parses the shown Celsius value, so "13°C" gives 13.
        double celsius = Double.parseDouble(text(rows(activity).getChildAt(0), R.id.temperature).replace("°C", ""));

        shadowOf(activity).clickMenuItem(R.id.action_use_farenheit);
        waitFor(() -> text(rows(activity).getChildAt(0), R.id.temperature).endsWith("°F"));
        double fahrenheit = Double.parseDouble(text(rows(activity).getChildAt(0), R.id.temperature).replace("°F", ""));
        // Both values are shown rounded to whole degrees, so the error can reach 0.5 times 1.8
        // plus 0.5, which is 1.4. For example, 12.6°C shows as 13 and converts to 54.68°F, which
        // shows as 55, while 13 * 9 / 5 + 32 gives 55.4.
        assertEquals(celsius * 9 / 5 + 32, fahrenheit, 1.5);

        // A new list started afterwards still shows °F, so the choice is stored rather than held
        // only in the first activity.
        LocationsActivity next = startList(1);
        assertTrue(text(rows(next).getChildAt(0), R.id.temperature).endsWith("°F"));
    }

    @Test
    public void clockToggleChangesTheRowsAndIsKept() {
        saveCities(LJUBLJANA + ":0:false");
        LocationsActivity activity = startList(1);
        // The default clock is the 24-hour form with two digits each, as 09:05.
        assertTrue(text(rows(activity).getChildAt(0), R.id.timestamp).matches("\\d\\d:\\d\\d"));

        shadowOf(activity).clickMenuItem(R.id.action_hour_format);
        // The 12-hour form allows a one-digit hour followed by AM or PM, as 9:05 AM.
        waitFor(() -> text(rows(activity).getChildAt(0), R.id.timestamp).matches("\\d{1,2}:\\d\\d [AP]M"));

        // A fresh list keeps the 12-hour form, so this choice is stored too.
        LocationsActivity next = startList(1);
        assertTrue(text(rows(next).getChildAt(0), R.id.timestamp).matches("\\d{1,2}:\\d\\d [AP]M"));
    }

    @Test
    public void pullToRefreshFetchesAgain() throws Exception {
        saveCities(LJUBLJANA + ":0:false");
        LocationsActivity activity = startList(1);
        showStale(activity);

        pull(activity);
        // Any value other than 99 means the row was rebuilt from data fetched again.
        waitFor(() -> !text(rows(activity).getChildAt(0), R.id.temperature).equals("99°C"));
        // The spinner must be stopped once the fetch has ended.
        assertFalse(((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
    }

    @Test
    public void pullToRefreshWithTheServerDownUsesTheStoredAnswerOrSaysItFailed() throws Exception {
        saveCities(LJUBLJANA + ":0:false");
        LocationsActivity activity = startList(1);
        showStale(activity);
        // The next fetches go to an address that cannot be reached.
        System.setProperty(SERVER_URL, unreachableUrl());

        pull(activity);
        // Even with the server down the 99 is replaced, using the answer stored under
        // DATA_LAST_REQUEST.
        waitFor(() -> !text(rows(activity).getChildAt(0), R.id.temperature).equals("99°C"));

        // commit writes at once, so the next pull finds no stored answer and has to report
        // updating_error.
        prefs().edit().remove("DATA_LAST_REQUEST").commit();
        pull(activity);
        waitFor(() -> app.getString(R.string.updating_error).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Puts a temperature in the first row that no answer gives.
     */
    private static void showStale(LocationsActivity activity) {
        // Changing the shared repository's model in place and then telling the adapter redraws the
        // row without any fetch.
        WeatherRepository.getInstance(activity).getAllCities().get(0).getCurrentWeather().setTemperature(99);
        ((BaseAdapter) rows(activity).getAdapter()).notifyDataSetChanged();
        waitFor(() -> text(rows(activity).getChildAt(0), R.id.temperature).equals("99°C"));
    }

    /**
     * What the layout does when a pull ends: it calls its refresh listener (its spinner's animation,
     * which leads there, does not run without a screen).
     */
    private static void pull(LocationsActivity activity) throws Exception {
        // getDeclaredField reaches SwipeRefreshLayout's private listener field; it throws
        // NoSuchFieldException if the class has no field of that name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_container))).onRefresh();
    }

    @Test
    public void droppingARowByItsHandleSavesTheNewOrder() {
        saveCities(LJUBLJANA + ":0:false", LIMA + ":1:false");
        LocationsActivity activity = startList(2);
        // Edit mode shows each row's move_button, which is the drag handle.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        // Waits for layout, so the handle has a width and real coordinates.
        waitFor(() -> rows(activity).getChildAt(1).findViewById(R.id.move_button).getWidth() > 0);

        View handle = rows(activity).getChildAt(1).findViewById(R.id.move_button);
        int[] list = new int[2];
        int[] at = new int[2];
        rows(activity).getLocationInWindow(list);
        handle.getLocationInWindow(at);
        // Touch points must be in the list's own frame: the handle's window position minus the
        // list's, plus half the handle's size, gives the handle's centre.
        float x = at[0] - list[0] + handle.getWidth() / 2f;
        float y = at[1] - list[1] + handle.getHeight() / 2f;
        // Every event shares the down time t, and the event time grows by 100 ms per step.
        long t = SystemClock.uptimeMillis();
        rows(activity).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Moving to y = 10, near the top of the list, and lifting there drops row 1 onto position
        // 0.
        rows(activity).dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, 10, 0));
        rows(activity).dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 10, 0));

        waitFor(() -> text(rows(activity).getChildAt(0), R.id.location).equals("Lima"));
        // The new order must reach both the repository and the preferences.
        assertEquals("Lima", WeatherRepository.getInstance(app).getByOrdinal(0).getName());
        assertTrue(prefs().getString("net.ralrovex.musterweather.SAVED_CITIES", "").startsWith(";Lima"));

        // Leaving edit mode must hide every handle again with GONE.
        shadowOf(activity).clickMenuItem(R.id.action_edit);
        waitFor(() -> rows(activity).getChildAt(0).findViewById(R.id.move_button).getVisibility() == View.GONE
                && rows(activity).getChildAt(1).findViewById(R.id.move_button).getVisibility() == View.GONE);
    }
}
