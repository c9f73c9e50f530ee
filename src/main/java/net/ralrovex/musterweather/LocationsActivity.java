/*
 * Shows the saved cities as a reorderable list of cards, each with temperature, weather icon,
 * background and the city's local time. City data comes from the WeatherRepository singleton
 * through WeatherDataFetchListener callbacks. Each successful fetch refills the one `cities` list
 * that the adapter wraps, then notifies the adapter. A network-provider location listener adds the
 * device's current location while the activity is in the foreground. The options menu toggles
 * units, clock format and edit mode. onPause stops location updates and redraws any home-screen
 * widgets. A static flag reports whether an instance exists between onCreate and onDestroy.
 */
package net.ralrovex.musterweather;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.software.shell.fab.ActionButton;
import com.terlici.dragndroplist.DragNDropListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import net.ralrovex.musterweather.common.ElementAdapter;
import net.ralrovex.musterweather.common.PlacesAutoCompleteAdapter;
import net.ralrovex.musterweather.data.City;
import net.ralrovex.musterweather.data.Weather;
import net.ralrovex.musterweather.data.WeatherRepository;
import net.ralrovex.musterweather.views.AlertDialogBuilder;

public class LocationsActivity extends AppCompatActivity {

    private ActionButton addButton;
    private DragNDropListView citiesListView;
    protected Toolbar toolbar;
    protected ActionBar actionBar;

    private List<City> cities;
    private ElementAdapter citiesAdapter;
    /**
     * Read by the row binder and the scroll listener, and flipped by the edit menu item. While
     * true, rows show move handles and hide temperature and icon, and the add button no longer
     * reacts to scrolling.
     */
    protected boolean isEditMode = false;
    private Activity activity;
    /**
     * Static, so it is shared by every instance. It is set in onCreate and cleared in onDestroy.
     */
    private static boolean isAlive = false;
    private SwipeRefreshLayout swipeContainer;
    private Tracker mTracker;
    /**
     * Index of the first visible row at the last scroll event handled outside edit mode; starts at
     * 0. Comparing against it tells scroll direction.
     */
    private int mLastFirstVisibleItem;
    /**
     * The one listener registered for location updates; onPause removes it and onResume registers
     * a new one.
     */
    private LocationListener locationListener;
    /**
     * Key in the PREFERENCES file. It only advances on starts where the repository reports no
     * widgets.
     */
    private static String START_COUNTER = "net.ralrovex.START_COUNTER"; // app start count
    /**
     * True from the moment any instance runs onCreate until an instance runs onDestroy.
     */
    public static boolean isAlive()
    {
        return isAlive;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_locations);
        isAlive = true;

        // Kept so anonymous listeners can pass this activity as a Context without qualifying
        // `this`.
        activity = this;
        App application = (App) getApplication();
        mTracker = application.getDefaultTracker();

        // Order matters: init dereferences the views found by bindViews, and updateCities writes
        // into the list and adapter that init creates.
        bindViews();
        init();
        updateCities();
        // onResume calls this again; getLocationBased unregisters the previous listener first, so
        // only one stays registered.
        getLocationBased(false);
    }

    /**
     * Registers a fresh network-provider listener with zero minimum time and distance. Each fix is
     * handed to the repository as the current location, and the list is refreshed on success. When
     * the flag is true, a progress dialog is shown. It is hidden on fetch success or failure, or
     * on any provider status or enable/disable callback, so it can close without a location being
     * found.
     */
    private void getLocationBased(final boolean show_locationservices_dialog)
    {
        // Created on every call but only shown when the flag is set; every hide call checks the
        // same flag.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        if (show_locationservices_dialog)
        {
            progressDialog.setTitle(R.string.action_getMyLocation);
            progressDialog
                    .setMessage(getResources().getString(R.string.progress_wait));
            progressDialog.show();
        }

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Without this, calling again (onCreate then onResume) would leave the old listener
        // registered while the field no longer refers to it, so onPause could not remove it.
        if (locationListener != null)
            locationManager.removeUpdates(locationListener);
        locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                // Called when a new location is found by the network location provider.
                try {
                    // A NullPointerException from this call is caught and printed, so the callback
                    // does not crash; the list is then not refreshed for that fix.
                    WeatherRepository.getInstance(activity).addCurrentLocation(location, new WeatherRepository.WeatherDataFetchListener() {
                        @Override
                        public void onFetchDone(List<City> items) {
                            if (show_locationservices_dialog)
                                progressDialog.hide();
                            updateCities();
                        }
                        @Override
                        public void onFetchDone(City item) {
                        }
                        @Override
                        public void onFetchFailed() {
                            if (show_locationservices_dialog)
                                progressDialog.hide();
                        }
                    });
                } catch (NullPointerException np)
                {
                    np.printStackTrace();
                }
            }

            // Any status change ends the wait dialog, even though no location was delivered.
            public void onStatusChanged(String provider, int status, Bundle extras) {
                if (show_locationservices_dialog)
                    progressDialog.hide();
            }

            public void onProviderEnabled(String provider) {
                if (show_locationservices_dialog)
                    progressDialog.hide();
            }

            public void onProviderDisabled(String provider) {
                if (show_locationservices_dialog)
                    progressDialog.hide();
            }
        };

        // No Looper is passed, so callbacks run on the calling thread's looper, here the UI
        // thread, which lets them touch views.
        locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
    }

    @Override
    protected void onResume()
    {
        // Sends one screen-view hit named after this class on every resume.
        mTracker.setScreenName(getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // Re-registers the listener that onPause removed.
        getLocationBased(false);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
        updateWidgets();
    }

    @Override
    protected void onDestroy()
    {
        isAlive = false;
        super.onDestroy();
    }

    private void bindViews() {
        addButton = (ActionButton) findViewById(R.id.add_button);
        citiesListView = (DragNDropListView) findViewById(R.id.cities_list);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
    }

    private void init() {
        // This exact instance is handed to the adapter. Refreshes clear and refill it instead of
        // reassigning it, so the adapter keeps seeing the same list.
        cities = new LinkedList<>();
        //Toolbar
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
        }
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new field and autocomplete adapter are built on every tap, so no text carries
                // over between dialogs.
                final AutoCompleteTextView input = new AutoCompleteTextView(activity);
                PlacesAutoCompleteAdapter adapter = new PlacesAutoCompleteAdapter(activity, R.layout.autocomplete_list_item);
                input.setAdapter(adapter);

                // Offline, the dialog is never shown and a long toast appears instead.
                if (isNetworkAvailable()) {
                AlertDialogBuilder alert = new AlertDialogBuilder(activity);

                alert.setTitle(R.string.add_city_title);

                alert.setView(input);

                alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    // One flag per dialog. It ignores repeat OK taps while an addCity fetch is
                    // pending and is reset on success or failure, so the user can try again with
                    // corrected text.
                    private boolean clicked = false;

                    public void onClick(final DialogInterface dialog, int whichButton) {
                        if (!clicked) {
                            clicked = true;
                            Editable value = input.getText();
                            final String cityName = value.toString();
                            WeatherRepository.getInstance(activity).addCity(cityName, new WeatherRepository.WeatherDataFetchListener() {
                                @Override
                                public void onFetchDone(List<City> items) {
                                    HitBuilders.EventBuilder labelBuilder = new HitBuilders.EventBuilder()
                                            .setCategory("Click")
                                            .setAction("Add")
                                            .setLabel("City: " + cityName);
                                    mTracker.send(labelBuilder.build());

                                    updateCities();
                                    // Dismissed only after a successful add; on failure the dialog
                                    // stays open with the error shown.
                                    dialog.dismiss();
                                    clicked = false;
                                }

                                @Override
                                public void onFetchDone(City item){

                                }

                                @Override
                                public void onFetchFailed() {
                                    // Connectivity is rechecked at failure time. If it was lost,
                                    // the offline message is shown; otherwise the name is reported
                                    // as invalid.
                                    if (!isNetworkAvailable()) {
                                        input.setError(getString(R.string.enable_to_add_city));
                                    }
                                    else {
                                        input.setError(getString(R.string.error_invalid_city));
                                    }
                                    clicked = false;
                                }
                            });
                        }
                    }
                });

                alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
                alert.show();
                } else
                {
                    Toast.makeText(activity, R.string.enable_to_add_city, Toast.LENGTH_LONG).show();
                }
            }
        });

        // The mapper fills an item_city row from a City. The trailing id is the move button, whose
        // visibility the mapper toggles in edit mode.
        citiesAdapter = new ElementAdapter(activity, R.layout.item_city, cities, new ElementAdapter.ViewObjectMapper() {
            @Override
            public void bindObjectToView(Object object, View view) {

                City c = (City) object;
                // The Holder is cached in the view's tag, so recycled rows skip the findViewById
                // lookups.
                Holder h = (Holder) view.getTag();
                if (h == null) {
                    h = new Holder();
                    h.temperature = (TextView) view.findViewById(R.id.temperature);
                    h.name = (TextView) view.findViewById(R.id.location);
                    h.country = (TextView) view.findViewById(R.id.country);
                    h.background = (ImageView) view.findViewById(R.id.background);
                    h.icon = (ImageView) view.findViewById(R.id.typeIcon);
                    h.tintHolder = view.findViewById(R.id.tintHolder);
                    h.timestamp = (TextView) view.findViewById(R.id.timestamp);
                    h.location = (ImageView) view.findViewById(R.id.location_based);
                    h.move = (ImageView) view.findViewById(R.id.move_button);
                    view.setTag(h);
                }
                // With no current weather and no forecast days, the row shows "--°" and clear-sky
                // art; 21D is the temperature passed for picking the background.
                if (c.getWeatherDays().size() == 0 && c.getCurrentWeather() == null) {
                    h.temperature.setText("--°");
                    h.icon.setImageResource(Weather.Type.getIconFromEnum(Weather.Type.CLEAR, !c.isDaytime()));
                    h.background.setImageResource(Weather.Type.getBackgroundFromEnum(Weather.Type.CLEAR, 21D));
                } else {
                    Weather w;
                    // Current weather wins; the first forecast day is the fallback. `temp` below
                    // uses the same source.
                    if (c.getCurrentWeather() == null)
                        w = c.getWeatherDays().get(0);
                    else
                        w = c.getCurrentWeather();
                    double temp = c.getCurrentWeather() == null ? c.getWeatherDays().get(0).getTemperature() : c.getCurrentWeather().getTemperature();
                    if (WeatherRepository.getInstance(activity).getUseFarenheit()) {
                        // Converts Celsius to Fahrenheit, and %.0f rounds to whole degrees: 20°C
                        // gives 20*9/5+32 = 68, shown as "68°F", and 21.6 in Celsius mode shows
                        // "22°C". Only the text is converted. The background below still receives
                        // w.getTemperature() as stored.
                        temp = (temp * 9 / 5) + 32;
                        h.temperature.setText(String.format("%.0f°F", temp));
                    } else {
                        h.temperature.setText(String.format("%.0f°C", temp));
                    }
                    h.icon.setImageResource(Weather.Type.getIconFromEnum(w.getType(), !c.isDaytime()));
                    h.background.setImageResource(Weather.Type.getBackgroundFromEnum(w.getType(), w.getTemperature()));
                }
                h.name.setText(c.getName());
                h.country.setText(c.getCountry());

                // Reads the 12-hour preference on every bind and formats the current instant in
                // the city's zone. The same moment shows as "14:05" or "2:05 PM". Rows with no
                // zone id show "--:--".
                if (c.getTimezoneId() != null && !c.getTimezoneId().isEmpty()) {
                    boolean useAMPMFormat  = activity.getSharedPreferences("net.ralrovex.musterweather.TIME_CLOCK_FORMAT", Context.MODE_PRIVATE)
                            .getBoolean("net.ralrovex.musterweather.TIME_CLOCK_FORMAT", false);
                    if (!useAMPMFormat) {
                        hourFormat = new SimpleDateFormat("HH:mm");
                    } else {
                        hourFormat = new SimpleDateFormat("h:mm a");
                    }
                    // Zone ids that TimeZone does not recognise fall back to GMT.
                    hourFormat.setTimeZone(TimeZone.getTimeZone(c.getTimezoneId()));
                    h.timestamp.setText(hourFormat.format(new Date()));
                } else {
                    h.timestamp.setText("--:--");
                }

                // Sensor-based rows never get a move handle. Temperature and icon become INVISIBLE
                // rather than GONE, so the row layout keeps its spacing in edit mode.
                h.move.setVisibility(isEditMode && !c.isFromSensor() ? View.VISIBLE : View.GONE);
                h.temperature.setVisibility(isEditMode ? View.INVISIBLE : View.VISIBLE);
                h.icon.setVisibility(isEditMode ? View.INVISIBLE : View.VISIBLE);
                h.location.setVisibility(c.isFromSensor() ? View.VISIBLE : View.INVISIBLE);

                // The tint over the background follows the city's day/night state.
                if (c.isDaytime()) {
                    h.tintHolder.setBackgroundResource(R.color.tint_day);
                } else {
                    h.tintHolder.setBackgroundResource(R.color.tint_night);
                }
            }

            class Holder {
                ImageView background;
                TextView temperature;
                TextView name;
                ImageView move;
                TextView country;
                ImageView delete;
                View deleteHolder;
                ImageView icon;
                View tintHolder;
                TextView timestamp;
                ImageView location;
            }

            // Each bind reassigns this before formatting, so the initial pattern is never used for
            // output.
            private SimpleDateFormat hourFormat = new SimpleDateFormat("HH:mm");
        }, R.id.move_button);

        citiesListView.setDragNDropAdapter(citiesAdapter);

        citiesListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position indexes the repository's getAllCities() list, not the local
                // `cities` list.
                final City city = WeatherRepository.getInstance(activity).getAllCities().get(i);
                // Sensor-based locations cannot be deleted here; the user only gets an explanatory
                // dialog.
                if (city.isFromSensor()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.delete_location);
                    builder.setMessage(R.string.delete_location_from_sensor);
                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(R.string.delete_location);
                    builder.setMessage(R.string.delete_selected_location);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removes the city from the repository, then refetches so the list
                            // reflects the removal, and logs the event.
                            WeatherRepository.getInstance(activity).removeCity(city);
                            updateCities();
                            HitBuilders.EventBuilder labelBuilder = new HitBuilders.EventBuilder()
                                    .setCategory("Click")
                                    .setAction("Remove")
                                    .setLabel("City: " + city.getName());
                            mTracker.send(labelBuilder.build());
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                // Returning true marks the long click as consumed, so the item click listener does
                // not also fire.
                return true;
            }
        });

        citiesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                // Rows without current weather ignore taps. Otherwise CityActivity opens with the
                // row position as an extra, and the tapped view is the shared element named
                // "element".
                if (cities.get(position).getCurrentWeather() != null) {
                    HitBuilders.EventBuilder labelBuilder = new HitBuilders.EventBuilder()
                            .setCategory("Click")
                            .setAction("Open")
                            .setLabel("City: " + cities.get(position).getName());
                    mTracker.send(labelBuilder.build());
                    ActivityOptionsCompat activityOptions = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, view, "element");
                    Intent intent = new Intent(activity, CityActivity.class);
                    intent.putExtra("net.ralrovex.musterweather.CITY_CLICKED", position);
                    ActivityCompat.startActivity(activity, intent, activityOptions.toBundle());
                }
            }
        });

        citiesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scrolling down hides the add button and scrolling up shows it. For example,
                // first row 2→3 hides it and 3→1 shows it. In edit mode nothing changes and the
                // last index is not updated.
                if (!isEditMode) {
                    if (firstVisibleItem > mLastFirstVisibleItem) {
                        if (!addButton.isHidden()) {
                            addButton.hide();
                        }
                    } else if (firstVisibleItem < mLastFirstVisibleItem) {
                        if (addButton.isHidden()) {
                            addButton.show();
                        }
                    }
                    mLastFirstVisibleItem = firstVisibleItem;
                }
            }
        });

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh replaces the list on success and always stops the spinner;
                // failure also shows a short toast.
                WeatherRepository.getInstance(activity).fetchData(new WeatherRepository.WeatherDataFetchListener() {
                    @Override
                    public void onFetchDone(List<City> items) {
                        cities.clear();
                        cities.addAll(items);
                        citiesAdapter.notifyDataSetChanged();
                        swipeContainer.setRefreshing(false);
                    }

                    @Override
                    public void onFetchDone(City item) {
                    }

                    @Override
                    public void onFetchFailed() {
                        swipeContainer.setRefreshing(false);
                        Toast.makeText(activity, R.string.updating_error, Toast.LENGTH_SHORT).show();
                    }
                }, false);
            }
        });
        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The widget hint is only considered when the repository reports that the user has no
        // widgets.
        if (!WeatherRepository.getInstance(activity).userHasWidgets())
        {
            // widget hint alert, shown every fifth start
            SharedPreferences settings =
                    getSharedPreferences("net.ralrovex.musterweather.PREFERENCES", Context.MODE_PRIVATE);
            int counter = settings.getInt(START_COUNTER, 0);
            // The counter is read before it is incremented, so starts with values 0, 5, 10 … 45
            // show the hint, ten times in all; from 50 on it never shows.
            if (counter % 5 == 0 && counter < 50)
                new AlertDialogBuilder(activity).setTitle(R.string.widget_alert_title).setMessage(R.string.widget_alert)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    }).show();
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(START_COUNTER, counter + 1);
            editor.apply();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Items at positions 1 and 2 are retitled, so the unit and clock entries must sit there in
        // menu_locations. Each title names the option the user would switch to.
        getMenuInflater().inflate(R.menu.menu_locations, menu);
        if (WeatherRepository.getInstance(activity).getUseFarenheit()){
            menu.getItem(1).setTitle(R.string.action_use_celsius);
        } else {
            menu.getItem(1).setTitle(R.string.action_use_farenheit);
        }
        boolean useAMPMFormat  = getSharedPreferences("net.ralrovex.musterweather.TIME_CLOCK_FORMAT", Context.MODE_PRIVATE)
            .getBoolean("net.ralrovex.musterweather.TIME_CLOCK_FORMAT", false);
        if (useAMPMFormat) {
            menu.getItem(2).setTitle(R.string.action_time_clock_24h);
        } else {
            menu.getItem(2).setTitle(R.string.action_time_clock_12h);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch (id)
        {
            case R.id.action_getMyLocation:
                // A connection is required first. A provider check that throws counts as disabled,
                // and then the user is offered the system location settings.
                if (isNetworkAvailable()) {
                    LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
                    boolean enabled = false;
                    try {
                        enabled = service
                                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                    } catch (Exception ex) {
                    }
                    if (enabled) {
                        // Passing true shows the progress dialog until a fix is handled or the
                        // provider state changes.
                        getLocationBased(true);
                    } else {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
                        dialog.setTitle(R.string.location_services);
                        dialog.setMessage(R.string.enable_location_services);
                        dialog.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent myIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                activity.startActivity(myIntent);
                            }
                        });
                        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });

                        dialog.show();
                    }
                } else {
                    Toast.makeText(this, R.string.enable_to_add_city, Toast.LENGTH_LONG).show();
                }
                break;

            //change degrees
            case R.id.action_use_farenheit:
                // Flips the repository's unit flag and persists it synchronously under
                // "useFarenheit" in the "UseFarenheit" file. The title then offers the other unit,
                // and rebinding redraws every temperature.
                if (WeatherRepository.getInstance(activity).getUseFarenheit()) {
                    WeatherRepository.getInstance(activity).setUseFarenheit(false);
                    item.setTitle(R.string.action_use_farenheit);
                    SharedPreferences mPrefs = getSharedPreferences("UseFarenheit", MODE_PRIVATE);
                    SharedPreferences.Editor mEditor = mPrefs.edit();
                    mEditor.putBoolean("useFarenheit", false);
                    mEditor.commit();
                } else {
                    WeatherRepository.getInstance(activity).setUseFarenheit(true);
                    item.setTitle(R.string.action_use_celsius);
                    SharedPreferences mPrefs = getSharedPreferences("UseFarenheit", MODE_PRIVATE);
                    SharedPreferences.Editor mEditor = mPrefs.edit();
                    mEditor.putBoolean("useFarenheit", true);
                    mEditor.commit();
                }
                citiesAdapter.notifyDataSetChanged();
                break;
            case R.id.action_hour_format:
                // Stores the inverse of the current 12-hour flag. The new title offers the format
                // just left: going from 12h to 24h makes the title offer 12h. updateCities then
                // rebinds the rows with the new pattern.
                SharedPreferences preferences = getSharedPreferences("net.ralrovex.musterweather.TIME_CLOCK_FORMAT", Context.MODE_PRIVATE);
                boolean useAMPMFormat  = preferences.getBoolean("net.ralrovex.musterweather.TIME_CLOCK_FORMAT", false);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("net.ralrovex.musterweather.TIME_CLOCK_FORMAT", !useAMPMFormat);
                editor.commit();
                item.setTitle(useAMPMFormat ? R.string.action_time_clock_12h : R.string.action_time_clock_24h);
                updateCities();
                break;
            case R.id.action_edit:
                // Rebinding applies the edit-mode visibility rules to every row.
                isEditMode = !isEditMode;
                citiesAdapter.notifyDataSetChanged();
                break;
            default:
                result = super.onOptionsItemSelected(item);

        }
        return result;
    }

    /**
     * True only when there is an active network and it reports being connected; no network yields
     * false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }


    /**
     * Looks up every DailyWeatherWidget instance and runs the provider's onUpdate directly with
     * this activity as context; does nothing when there are none.
     */
    private void updateWidgets() {
        AppWidgetManager appWidgetManger = AppWidgetManager.getInstance(getApplicationContext());
        int[] widgetIds = appWidgetManger.getAppWidgetIds(new ComponentName(this, DailyWeatherWidget.class));
        if (widgetIds.length > 0) {
            DailyWeatherWidget myWidget = new DailyWeatherWidget();
            myWidget.onUpdate(this, appWidgetManger, widgetIds);
        }
    }

    /**
     * On success the contents of `cities` are replaced in place and the adapter is notified.
     * Failures are ignored, so the list keeps its previous rows.
     */
    private void updateCities() {
        WeatherRepository.getInstance(activity).fetchData(new WeatherRepository.WeatherDataFetchListener() {
            @Override
            public void onFetchDone(List<City> items) {
                cities.clear();
                cities.addAll(items);
                citiesAdapter.notifyDataSetChanged();
            }

            @Override
            public void onFetchDone(City item) {

            }

            @Override
            public void onFetchFailed() {

            }
        });
    }


}
