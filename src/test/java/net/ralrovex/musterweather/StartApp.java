package net.ralrovex.musterweather;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app as its user does, with two saved cities: the launcher's intent, then the screen it
 * routes to, whose title and rows are printed. Run: mvn -q test -Dtest=StartApp
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() {
        saveCities(LJUBLJANA + ":0:false", LIMA + ":1:false");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        Intent next = waitFor(() -> shadowOf(loading).getNextStartedActivity());
        LocationsActivity screen = Robolectric.buildActivity(LocationsActivity.class, next).setup().get();
        ListView list = rows(screen);
        waitFor(() -> list.getChildCount() == 2 && !text(list.getChildAt(1), R.id.temperature).startsWith("--"));

        System.out.println("== " + screen.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println(text(row, R.id.location) + ", " + text(row, R.id.country) + "  "
                    + text(row, R.id.temperature) + "  " + text(row, R.id.timestamp));
        }
    }
}
