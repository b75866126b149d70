// Stand-in for Flutter's FlutterFragmentActivity (the Flutter embedding is not served here): an
// Activity that creates its FlutterEngine in onCreate and, as the real host does, registers the
// app's plugins through io.flutter.plugins.GeneratedPluginRegistrant.registerWith(engine).
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    /** The app's registrant is found by name, as the embedding does: the app may have none. */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (ReflectiveOperationException e) {
            Log.w("FlutterFragmentActivity", "No plugins registered", e);
        }
    }
}
