/*
 * A loading screen that waits on a background thread until a network is connected, then routes the
 * user. When the launching intent carries a widget id, set by the widget's click handler, it
 * fetches that widget's city and opens CityActivity. Without one it opens LocationsActivity.
 * Either route finishes this activity. Crash reporting starts in onCreate, and each resume sends
 * an analytics screen view.
 */
package net.ralrovex.musterweather;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;

import io.fabric.sdk.android.Fabric;

import java.util.List;

import net.ralrovex.musterweather.data.City;
import net.ralrovex.musterweather.data.WeatherRepository;

public class LoadingActivity extends AppCompatActivity
{
	private ProgressBar progress;
	private TextView error;
	LocationManager mLocationManager;

	private Tracker mTracker;
	GoogleApiClient mGoogleApiClient;
	/**
	 * -1 means no widget id came with the intent, as when the add-city page launches this
	 * activity.
	 */
	private int wId = -1;
	/**
	 * Waits for a connection; interrupted in onDestroy, it ends without routing.
	 */
	private Thread waitForNetwork;

	private boolean isNetworkAvailable()
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
		setContentView(R.layout.activity_loading);

		App application = (App) getApplication();
		mTracker = application.getDefaultTracker();


		// Read before the thread starts, because the thread chooses its route from wId.
		wId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
		progress = (ProgressBar) findViewById(R.id.progressBar);
		error = (TextView) findViewById(R.id.introImage);

		// Polls once a second until a network is connected, showing the no-network text meanwhile
		// from the UI thread. If the sleep is interrupted, the wait ends without routing.
		waitForNetwork = new Thread()
		{
			@Override
			public void run()
			{
				final TextView noNetwork = (TextView) findViewById(R.id.introImage);

				try
				{
					while (!isNetworkAvailable())
					{
						// Views may only be changed on the UI thread, so visibility is set through
						// runOnUiThread on every poll.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								noNetwork.setVisibility(View.VISIBLE);
							}
						});
						Thread.sleep(1000);
					}
				}
				catch (Exception e)
				{
					return;
				}

				// Routing runs on the background thread, which calls widgetClicked or
				// startActivity directly.
				if (wId != -1)
					widgetClicked(wId);
				else
					startActivity();
			}
		};
		waitForNetwork.start();
	}

	@Override
	protected void onDestroy()
	{
		waitForNetwork.interrupt();
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		mTracker.setScreenName(getClass().getSimpleName());

		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		super.onResume();
	}

	/**
	 * Opens the city list and finishes, so Back does not return to the loading screen.
	 */
	protected void startActivity()
	{
		Intent intent = new Intent(this, LocationsActivity.class);
		startActivity(intent);
		finish();
	}

	protected void widgetClicked(final int wId)
	{
		// A general fetch whose callbacks do nothing; routing does not wait for it.
		WeatherRepository.getInstance(this).fetchData(new WeatherRepository.WeatherDataFetchListener()
		{
			@Override
			public void onFetchDone(List<City> cities)
			{

			}

			@Override
			public void onFetchDone(City city)
			{

			}

			@Override
			public void onFetchFailed()
			{

			}
		});

		// Only a successful widget fetch opens CityActivity with WIDGET_CLICKED set and finishes.
		// On failure the loading screen stays.
		WeatherRepository.getInstance(this).fetchDataWidget(wId, new WeatherRepository.WeatherDataFetchListener()
		{
			@Override
			public void onFetchDone(List<City> cities)
			{

			}

			@Override
			public void onFetchDone(City city)
			{
					Intent in = new Intent(LoadingActivity.this, CityActivity.class);
					in.putExtra(CityActivity.WIDGET_CLICKED, true);
					startActivity(in);
					finish();
			}

			@Override
			public void onFetchFailed()
			{

			}
		});
	}
}
