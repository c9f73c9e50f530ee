/*
 * Checks that the loading screen, started from the launcher's intent under Robolectric, hands over
 * to the city list. With no active network it shows its intro image and starts nothing until a
 * connection is set again. The second test also builds a second loading screen and destroys it
 * while offline, then checks that restoring the connection starts nothing from that closed screen.
 */
package net.ralrovex.musterweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoadingActivityTest extends AppTestBase {
    @Test
    public void launcherRoutesToCityList() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        Intent next = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(LocationsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void offlineShowsTheTextAndWaitsForAConnection() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that this same connection can be put back later; setting null as the active
        // network info is how the shadow reports being offline.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        final LoadingActivity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.introImage).getVisibility() == View.VISIBLE);
        // The pause gives the screen time to route by mistake; a null next activity afterwards
        // shows that nothing was started while offline.
        Thread.sleep(1500);
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A screen closed while offline routes nowhere once a connection comes.
        LoadingActivity closed = Robolectric.buildActivity(LoadingActivity.class).setup().pause().stop().destroy().get();

        // Restoring the connection is the only change, so the city list that starts next must come
        // from the screen left waiting.
        shadowOf(cm).setActiveNetworkInfo(connected);
        Intent next = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(LocationsActivity.class.getName(), next.getComponent().getClassName());
        // Waiting the same time again gives the destroyed screen a chance to route before the
        // check that it started nothing.
        Thread.sleep(1500);
        assertNull(shadowOf(closed).getNextStartedActivity());
    }
}
