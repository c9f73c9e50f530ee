/*
 * Shows one city's weather: the large temperature, the city's local time, and up to seven forecast
 * slots, with an animation clip for the selected slot. onCreate binds the views, then init picks
 * the city from the intent, sets up the action bar, loads the selected day's clip and wires the
 * listeners, then bindData fills in text and icons. Tapping a slot first plays a time-machine
 * clip, and when that clip ends the player listener loads the chosen day's clip. onPause tears the
 * player down and onResume reloads whichever clip was active, while every screen view and tap is
 * reported through the app's shared Tracker.
 */
package net.ralrovex.musterweather;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dd.crop.TextureVideoView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.ralrovex.musterweather.common.Helpers;
import net.ralrovex.musterweather.data.City;
import net.ralrovex.musterweather.data.Weather;
import net.ralrovex.musterweather.data.WeatherRepository;

public class CityActivity extends AppCompatActivity {
    /**
     * Intent extra key. When true, init takes the city from the repository's last widget city
     * instead of an ordinal, and onResume sends a widget-open event.
     */
    public static String WIDGET_CLICKED = "net.ralrovex.musterweather.WIDGET_CLICKED";
    private boolean isWidgetClicked = false;
    protected Toolbar toolbar;
    protected ActionBar actionBar;

    private City city;

    private Tracker mTracker;

    private TextView temperature;
    private TextView timestamp;
    private TextView placeName;
    private TextView country;
    private TextView weatherDescriptionToday;
    private TextView selectedName;
    private ImageView selectedIcon;
    private TextView timeMachine;
    private RelativeLayout replay;
    private RelativeLayout replay_bottom;
    /**
     * Parallel arrays of seven entries each: index 0 is today and 1 to 6 are forecast slots, and
     * bindViews fills every index from that slot's views.
     */
    private View[] day;
    private TextView[] dayName;
    private ImageView[] typeIcon;
    private TextView[] dayTempLow;
    private TextView[] dayTempHigh;
    private Activity activity;

    private TextureVideoView animView;

    /**
     * Slot index: 0 means the city's current weather, any other value means
     * getWeatherDays().get(selectedDay).
     */
    private int selectedDay = 0;
    /**
     * True from playTimeMachine until the time-machine clip ends; onVideoEnd and onResume use it
     * to decide which clip to load.
     */
    private boolean playingTimeMachine = false;
    private boolean isVisible = false;
    private boolean isVideoReady = false;
    /**
     * Set only by onPause, so the first onResume after onCreate skips reloading, because init has
     * already loaded the clip.
     */
    private boolean fillOnStart = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_city);
        isWidgetClicked = getIntent().getBooleanExtra(WIDGET_CLICKED, false);
        activity = this;

        // Obtain the shared Tracker instance.
        App application = (App) getApplication();
        mTracker = application.getDefaultTracker();

        // The arrays must exist before bindViews, which writes into them by index.
        day = new View[7];
        dayName = new TextView[7];
        typeIcon = new ImageView[7];
        dayTempLow = new TextView[7];
        dayTempHigh = new TextView[7];

        // Order matters: init needs toolbar, animView and the day views from bindViews, and
        // bindData needs the city and actionBar that init sets.
        bindViews();
        init();
        bindData();
    }


    @Override
    protected void onResume() {
        mTracker.setScreenName(this.getClass().getSimpleName());
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        // isWidgetClicked is never reset, so the widget-open event goes out on every resume of
        // this activity, not only the first.
        if (isWidgetClicked) {
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                    .setCategory("Widget click")
                    .setAction("Open")
                    .setLabel("City: " + city.getName());
            mTracker.send(eventBuilder.build());
        }
        // onPause tore the player down, so a return to the screen loads its clip again.
        if (fillOnStart) {
            // A pause in the middle of the time machine restarts that clip from its beginning, and
            // its end still leads to the selected day's clip.
            if (playingTimeMachine)
                playTimeMachine();
            else
                playSelectedDay();
        }
        super.onResume();
    }

    // находим вьюхи
    private void bindViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        animView = (TextureVideoView) findViewById(R.id.anim_view);
        temperature = (TextView) findViewById(R.id.temperature);
        replay = (RelativeLayout) findViewById(R.id.replay_animation);
        replay_bottom = (RelativeLayout) findViewById(R.id.replay_animation_bottom_layout);
        timeMachine = (TextView) findViewById(R.id.time_machine);
        timestamp = (TextView) findViewById(R.id.timestamp);
        placeName = (TextView) findViewById(R.id.place_name);
        weatherDescriptionToday = (TextView) findViewById(R.id.type_icon_text_today);
        country = (TextView) findViewById(R.id.country);

        day[0] = findViewById(R.id.dayToday);
        dayName[0] = (TextView) findViewById(R.id.day_name_today);
        typeIcon[0] = (ImageView) findViewById(R.id.type_icon_today);
        dayTempLow[0] = (TextView) findViewById(R.id.day_temp_low_today);
        dayTempHigh[0] = (TextView) findViewById(R.id.day_temp_high_today);

        day[1] = findViewById(R.id.day0);
        dayName[1] = (TextView) findViewById(R.id.day_name_0);
        typeIcon[1] = (ImageView) findViewById(R.id.type_icon_0);
        dayTempLow[1] = (TextView) findViewById(R.id.day_temp_low_0);
        dayTempHigh[1] = (TextView) findViewById(R.id.day_temp_high_0);

        day[2] = findViewById(R.id.day1);
        dayName[2] = (TextView) findViewById(R.id.day_name_1);
        typeIcon[2] = (ImageView) findViewById(R.id.type_icon_1);
        dayTempLow[2] = (TextView) findViewById(R.id.day_temp_low_1);
        dayTempHigh[2] = (TextView) findViewById(R.id.day_temp_high_1);

        day[3] = findViewById(R.id.day2);
        dayName[3] = (TextView) findViewById(R.id.day_name_2);
        typeIcon[3] = (ImageView) findViewById(R.id.type_icon_2);
        dayTempLow[3] = (TextView) findViewById(R.id.day_temp_low_2);
        dayTempHigh[3] = (TextView) findViewById(R.id.day_temp_high_2);

        day[4] = findViewById(R.id.day3);
        dayName[4] = (TextView) findViewById(R.id.day_name_3);
        typeIcon[4] = (ImageView) findViewById(R.id.type_icon_3);
        dayTempLow[4] = (TextView) findViewById(R.id.day_temp_low_3);
        dayTempHigh[4] = (TextView) findViewById(R.id.day_temp_high_3);

        day[5] = findViewById(R.id.day4);
        dayName[5] = (TextView) findViewById(R.id.day_name_4);
        typeIcon[5] = (ImageView) findViewById(R.id.type_icon_4);
        dayTempLow[5] = (TextView) findViewById(R.id.day_temp_low_4);
        dayTempHigh[5] = (TextView) findViewById(R.id.day_temp_high_4);

        day[6] = findViewById(R.id.day5);
        dayName[6] = (TextView) findViewById(R.id.day_name_5);
        typeIcon[6] = (ImageView) findViewById(R.id.type_icon_5);
        dayTempLow[6] = (TextView) findViewById(R.id.day_temp_low_5);
        dayTempHigh[6] = (TextView) findViewById(R.id.day_temp_high_5);

    }


    private void init() {
        if (isWidgetClicked == false) {
            // With no extra the ordinal falls back to 0.
            int ordinal = getIntent().getIntExtra("net.ralrovex.musterweather.CITY_CLICKED", 0);
            city = WeatherRepository.getInstance(activity).getByOrdinal(ordinal);
        } else {
            city = WeatherRepository.getInstance(activity).getLastWidgetCity();
        }

        if (toolbar != null) {
            setSupportActionBar(toolbar);
            actionBar = getSupportActionBar();
        }
        actionBar.setDisplayHomeAsUpEnabled(true);

        // selectedDay is still 0 here, so this loads the clip and temperature for the current
        // weather.
        playSelectedDay();


        animView.setListener(new TextureVideoView.MediaPlayerListener() {
            @Override
            public void onVideoPrepared() {
                // Playback starts only once the source is prepared; this covers both the day clips
                // and the time-machine clip.
                isVideoReady = true;
                animView.play();
            }

            @Override
            public void onVideoEnd() {
                // Only the end of the time-machine clip triggers a switch; a day clip ending
                // leaves the player as it is.
                if (playingTimeMachine) {

                    playingTimeMachine = false;
                    timeMachine.setVisibility(View.INVISIBLE);
                    playSelectedDay();
                }
            }
        });

        // A tap on a forecast slot selects that day and plays the time machine on the way to it.
        for (int i = 0; i < day.length; i++) {
            // The loop variable is copied to a final local so the anonymous listener can capture
            // that slot's value.
            final int slot = i;
            day[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // selectedDay is set first so the analytics label carries the new slot and
                    // playTimeMachine highlights the right button.
                    selectedDay = slot;
                    sendDayChange();
                    playTimeMachine();
                }
            });
        }

        replay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Replays whatever source is loaded; the event label always names the selected
                // day's weather type, even if the time-machine clip is the one loaded.
                animView.play();
                Weather w = null;
                if (selectedDay == 0) {
                    w = city.getCurrentWeather();
                } else {
                    w = city.getWeatherDays().get(selectedDay);
                }
                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                        .setCategory("Click")
                        .setAction("Replay animation")
                        .setLabel("Animation: " + w.getType().toString());
                mTracker.send(eventBuilder.build());
            }
        });
        replay_bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                animView.play();
                Weather w = null;
                if (selectedDay == 0) {
                    w = city.getCurrentWeather();
                } else {
                    w = city.getWeatherDays().get(selectedDay);
                }
                HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                        .setCategory("Click")
                        .setAction("Replay animation")
                        .setLabel("Animation: " + w.getType().toString());
                mTracker.send(eventBuilder.build());
            }
        });

    }


    // заполняем данными
    private void bindData() {
        actionBar.setTitle(city.getName());
        double temp = city.getCurrentWeather().getTemperature();
        if (WeatherRepository.getInstance(activity).getUseFarenheit()) {
            // Celsius to Fahrenheit: 20 gives 9 * 20 / 5 + 32 = 68, and %.0f prints "68°F".
            temp = (9 * temp / 5) + 32;
            temperature.setText(String.format("%.0f°F", temp));
        } else {
            temperature.setText(String.format("%.0f°C", temp));
        }

        // The preferences file and its key share one name; a missing or false value means 24-hour
        // HH:mm, true means h:mm with AM/PM.
        final SharedPreferences sPref = activity.getSharedPreferences("net.ralrovex.musterweather.TIME_CLOCK_FORMAT", Activity.MODE_PRIVATE);
        SimpleDateFormat format;
        if (sPref.getBoolean("net.ralrovex.musterweather.TIME_CLOCK_FORMAT", false) == false) {
            format = new SimpleDateFormat("HH:mm");
        } else {
            format = new SimpleDateFormat("h:mm aa");
        }
        // The clock shows the current time in the city's own time zone, not the device's.
        format.setTimeZone(TimeZone.getTimeZone(city.getTimezoneId()));
        timestamp.setText(format.format(new Date()));

        placeName.setText(city.getName());
        country.setText(city.getCountry());

        // Slots past the size of getWeatherDays are hidden with GONE: with five days, slots 5 and
        // 6 disappear. Slot 0 is shown only when the list holds at least one day.
        for (int i = 0; i < day.length; i++) {
            if (i < city.getWeatherDays().size()) {
                Weather w = null;
                // Slot 0 prefers the current weather and falls back to the first day entry when
                // none is present.
                if (i == 0 && city.getCurrentWeather() != null) {
                    w = city.getCurrentWeather();
                } else {
                    w = city.getWeatherDays().get(i);
                }

                double wtempL = w.getTemperatureMin();
                double wtempH = w.getTemperatureMax();
                if (WeatherRepository.getInstance(activity).getUseFarenheit()) {
                    wtempL = (9 * wtempL / 5) + 32;
                    wtempH = (9 * wtempH / 5) + 32;
                }

                dayTempHigh[i].setText(String.format("%.0f°", wtempH));
                dayTempLow[i].setText(String.format("%.0f°", wtempL));

                // The night variant of the icon is used only for slot 0 and only when the city is
                // not in daytime.
                typeIcon[i].setImageResource(Weather.Type.getIconFromEnum(w.getType(), i == 0 && city.isDaytime() == false));

                if (i != 0) {
                    SimpleDateFormat outFormat = new SimpleDateFormat("EEEE");
                    String dayN = outFormat.format(w.getDate());
                    // Forecast slots show the first two characters of the weekday name, e.g.
                    // "Monday" becomes "Mo"; slot 0 shows the full name plus the weather
                    // description.
                    dayName[i].setText(dayN.substring(0, 2));
                } else {
                    SimpleDateFormat outFormat = new SimpleDateFormat("EEEE");
                    String dayN = outFormat.format(w.getDate());
                    dayName[i].setText(dayN);
                    weatherDescriptionToday.setText(Weather.Type.getStringResource(w.getType()));
                }
            } else {
                day[i].setVisibility(View.GONE);
            }
        }

        AdView mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);
    }


    private void playSelectedDay() {
        Weather w = null;
        if (selectedDay == 0) {
            w = city.getCurrentWeather();
        } else {
            // The large temperature is replaced with the selected day's value, overriding the
            // current-weather value that bindData wrote.
            w = city.getWeatherDays().get(selectedDay);
        }
        double temp = w.getTemperature();
        if (WeatherRepository.getInstance(activity).getUseFarenheit()) {
            temp = (9 * temp / 5) + 32;
            temperature.setText(String.format("%.0f°F", temp));
        } else {
            temperature.setText(String.format("%.0f°C", temp));
        }

        // The clip is picked from the weather type and the stored temperature, never the
        // Fahrenheit-converted one, and is addressed as an android.resource URI inside this
        // package.
        String uriPath = "android.resource://" + activity.getPackageName() + "/" + Helpers.getAnimationRes(w.getType(), w.getTemperature(), activity);
        Uri uri = Uri.parse(uriPath);
        isVideoReady = false;
        animView.setDataSource(activity, uri);
        animView.requestFocus();
    }


    private void playTimeMachine() {
        for (int i = 0; i < day.length; i++) {
            // Marks only the selected slot with the active background and resets every other slot,
            // so one button stays highlighted.
            day[i].setBackgroundResource(i == selectedDay ? R.drawable.active_weather_button : R.drawable.weather_button);
        }
        playingTimeMachine = true;
        timeMachine.setVisibility(View.VISIBLE);
        // The time-machine clip is the same for every slot; the day-specific clip follows only
        // after it ends.
        String uriPath = "android.resource://" + activity.getPackageName() + "/" + Helpers.getTimeMachineAnimationRes(activity);
        Uri uri = Uri.parse(uriPath);
        animView.setDataSource(activity, uri);
        animView.requestFocus();
    }

    private void sendDayChange() {
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder()
                .setCategory("Click")
                .setAction("Day change")
                .setLabel("Day: " + selectedDay);
        mTracker.send(eventBuilder.build());
    }

    @Override
    protected void onDestroy() {
        animView.onDestroy();

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The player is torn down on every pause, and onDestroy calls it again when the activity
        // finishes. onResume loads the clip again.
        animView.onDestroy();
        fillOnStart = true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        // When no LocationsActivity is alive, one is started before finishing so that up
        // navigation still lands on a screen.
        if (!LocationsActivity.isAlive()) {
            startActivity(new Intent(this, LocationsActivity.class));
        }
        finish();
        return super.onSupportNavigateUp();
    }


}
