/*
 * Gives each widget collection request a CitySelectWidgetRemoteViewsFactory built from the
 * application context and the request's intent.
 */
package net.ralrovex.musterweather;

import android.content.Intent;
import android.widget.RemoteViewsService;

public class CitySelectWidgetService extends RemoteViewsService {
    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new CitySelectWidgetRemoteViewsFactory(this.getApplicationContext(), intent);
    }
}
