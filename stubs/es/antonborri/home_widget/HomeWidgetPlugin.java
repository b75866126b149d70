// Stand-in for the home_widget Flutter plugin (not served here): the preferences its Dart side writes.
package es.antonborri.home_widget;

import android.content.Context;
import android.content.SharedPreferences;

public final class HomeWidgetPlugin {
    private HomeWidgetPlugin() {}

    public static SharedPreferences getData(Context context) {
        return context.getSharedPreferences("HomeWidgetPreferences", Context.MODE_PRIVATE);
    }
}
