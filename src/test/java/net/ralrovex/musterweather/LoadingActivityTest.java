package net.ralrovex.musterweather;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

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
}
