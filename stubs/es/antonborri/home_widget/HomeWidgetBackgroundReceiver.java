// Stand-in for the home_widget plugin's HomeWidgetBackgroundReceiver (not served here). The real one
// wakes the Flutter side to refresh the widget data; no Dart code runs here, so it only logs the uri.
package es.antonborri.home_widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import io.flutter.Log;

public class HomeWidgetBackgroundReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("HomeWidgetBackgroundReceiver", "background update " + intent.getData());
    }
}
